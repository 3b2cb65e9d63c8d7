/*
 * Gives empty bodies to seven of GuideListener's callbacks, from load finished through the access,
 * icon, route, POI and panorama layers to the map reference. A listener class can then extend it
 * and write only the events it reacts to.
 */
package com.meldetec.rutando.rcisneros.map.guide;

import com.meldetec.library.extensions.map.layer.GroupLayer;
import com.meldetec.library.extensions.map.layer.VectorLayer;
import com.meldetec.library.extensions.opengl.ImageListGL;

/**
 * A GuideListener whose events do nothing, so subclasses override only what they need.
 */
public abstract class GuideListenerAdapter implements GuideListener
{
    /**
     * A body added here would run for every subclass that does not override the event.
     */
    @Override
    public void onLoadFinished(GuideMap guide) {}

    @Override
    public void onAccessesLoaded(GuideMap guide) {}

    @Override
    public void onIconLayerLoaded(GuideMap guide, VectorLayer iconLayer) {}

    @Override
    public void onRoutesLoaded(GuideMap guide, GroupLayer overlay) {}

    @Override
    public void onPoiLayerLoaded(GuideMap guide, VectorLayer poiLayer) {}

    @Override
    public void onPanoLayerLoaded(GuideMap guide, ImageListGL panoLayer) {}

    @Override
    public void onMapRefLoaded(GuideMap guide, MapRef mapRef) {}
}
