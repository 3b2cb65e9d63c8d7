/*
 * Callbacks a JGARView sends to its owner about frames, found, hidden and touched items,
 * orientation, zoom and busy state.
 */
package com.meldetec.library.extensions.render;

import java.util.ArrayList;

public interface ARListener {
    void onFrame(JGARView ARView);
    void onItemsFound(JGARView ARView, ArrayList<ARItem> items);
    boolean onItemTouched(JGARView ARView, ARItem item);
    void onItemsHidden(JGARView ARView, ArrayList<ARItem> items);
    /**
     * JGARView passes the renderer's current angles, horizontal first.
     */
    void onOrientationChanged(JGARView ARView, float horizontal, float vertical);
    void onZoomChanged(JGARView ARView, float range, float rangeVertical);

    void onBusyChanged(JGARView ARView, boolean busy);
}
