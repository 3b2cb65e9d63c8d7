/*
 * Abstract base that implements both minicard callbacks as no-ops, so a listener overrides only
 * the ones it needs.
 */
package com.meldetec.rutando.rcisneros.JGView_00;

import com.meldetec.rutando.rcisneros.map.guide.Poi;

public abstract class PoiMinicardListenerAdapter implements PoiMinicardListener {

    @Override
    public void onCloseClicked(PoiMinicardView poiCardView) {
    }

    @Override
    public void onCardClicked(PoiMinicardView poiCardView, Poi poi) {
    }
}
