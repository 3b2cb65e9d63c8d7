package com.meldetec.library.extensions.map.items;

import com.meldetec.library.extensions.map.MapStateTracker;
import com.meldetec.library.extensions.map.objects.MapObject;

/**
 * Called on every frame before a map object is drawn.
 */
public interface MapObjectListener {
    void onMapChanged(MapObject item, MapStateTracker tracker);
}
