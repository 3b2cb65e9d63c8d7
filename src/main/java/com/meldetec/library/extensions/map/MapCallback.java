package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.map.objects.MapObject;

/**
 * What MapRenderer asks of the view that hosts it. getCoords and onSizeChanged run on the GL
 * thread, onFrameDrawn on the main thread.
 */
public interface MapCallback {

    /** Returns the map state to draw the next frame with. */
    MapState getCoords();

    /** The surface size, in DIP. */
    void onSizeChanged(float width, float height);

    /** Called after each frame is drawn. */
    void onFrameDrawn(MapStateTracker stateTracker);

    /** Asks for another frame; true when data the renderer waited for has arrived. */
    void requestRender(boolean newFrame);

    /** Offers an object found at a picked point; false lets the search go on. */
    boolean selectItem(MapObject item);
}
