/*
 * Callbacks from a PoiMinicardView for its close button and for taps on the card.
 */
package com.meldetec.rutando.rcisneros.JGView_00;

import com.meldetec.rutando.rcisneros.map.guide.Poi;

public interface PoiMinicardListener {

    public void onCloseClicked(PoiMinicardView poiCardView);
    public void onCardClicked(PoiMinicardView poiCardView, Poi poi);
}
