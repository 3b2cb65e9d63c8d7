package com.meldetec.rutando.rcisneros.map.guide;

import com.meldetec.library.extensions.map.layer.GroupLayer;
import com.meldetec.library.extensions.map.layer.VectorLayer;
import com.meldetec.library.extensions.opengl.ImageListGL;

/**
 * Events arrive through GuideMap.notifyListeners on the thread that runs the task's callbacks. A
 * listener added after some events have fired is sent those events at once, with onLoadFinished
 * last.
 */
public interface GuideListener
{
    // Event that indicates that the whole guide has been loaded
    public void onLoadFinished(GuideMap guide);

    // Event that indicates that the accesses have been loaded
    public void onAccessesLoaded(GuideMap guide);

    // Event that indicates that the cartography icon layer has been loaded
    public void onIconLayerLoaded(GuideMap guide, VectorLayer iconLayer);

    // Event that indicates that the overlay containing all routes has been loaded
    public void onRoutesLoaded(GuideMap guide, GroupLayer overlay);

    // Event that indicates that the POI layer has been loaded
    public void onPoiLayerLoaded(GuideMap guide, VectorLayer poiLayer);

    // Registrar el pano layer
    public void onPanoLayerLoaded(GuideMap guide, ImageListGL panoLayer);

    // Registrar la referencia del mapa
    public void onMapRefLoaded(GuideMap guide, MapRef mapRef);
}
