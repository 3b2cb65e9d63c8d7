/*
 * Base for map layers, holding visibility, a ready flag, the attached renderer and a changed flag
 * that subclasses consume in update. setMap marks the layer changed and calls onActiveChanged
 * before switching maps, so subclasses can release resources through the map they are leaving.
 */
package com.meldetec.library.extensions.map.layer;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.map.MapRenderer;

public abstract class MapLayer {
    protected boolean visible;
    protected boolean ready;
    protected MapRenderer map;

    /**
     * Set by setMap and cleared by subclasses at the start of their next update.
     */
    protected boolean changed;

    public abstract int getType();
    public abstract MapObject hitTest(MercatorPoint p, MapRenderer map);

    public final synchronized void setMap(MapRenderer map) {
        // A repeated call with the same map keeps any pending change and fires no callback.
        if (this.map != map) {
            this.changed = true;
            // Runs before this.map is replaced, so active is true when a previous map is still
            // attached and subclasses delete their textures through it.
            onActiveChanged(this.map != null);

            this.map = map;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    /**
     * Subclasses return false while they still have work outstanding, as TileMapLayer does with
     * pending tiles.
     */
    public abstract boolean update(int drawMode);

    public abstract void onActiveChanged(boolean active);

    public boolean getVisible() {
        return visible;
    }

    public boolean getReady() {
        return ready;
    }
}
