package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.items.MapItemView;
import com.meldetec.library.extensions.map.objects.MapObject;

/**
 * Map and interaction events of a JGMapView. Every method does nothing by default.
 */
public class MapEventListener {

    /**
     * An item was selected. Returns how its view is brought into sight: 0 only checks it, 1 pans
     * the map until the view fits, other values leave the map alone.
     */
    public int onItemTapped(JGMapView view, MapObject item) {
        return 0;
    }

    public void onItemDeselected(JGMapView view, MapObject item) {
    }

    public void onLongTap(MercatorPoint position) {
    }

    /** Called after each frame is drawn. */
    public void onMapEvent(JGMapView view, MapStateTracker update) {
    }

    /** The view shown for a selected item; with null the item is not selected. */
    public MapItemView createItemView(JGMapView view, MapObject item) {
        return null;
    }
}
