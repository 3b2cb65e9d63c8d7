/*
 * Draws a list of polyline renderers in list order into the map, sharing one texture cache and one
 * Painter sized from that cache's limit. Each update runs only while the layer is not ready and
 * has a map. It rounds the map zoom, treats a zoom change or the inherited changed flag as a
 * change, and passes that flag to every renderer with blending on. insertLayer ignores duplicates
 * and clamps the index, and onActiveChanged forwards to the cache.
 */
package com.meldetec.library.extensions.map.layer;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.polyline.PolylineRenderer;
import com.meldetec.library.extensions.map.polyline.TextureCache;
import com.meldetec.library.extensions.map.polyline.Painter;

import java.util.ArrayList;

public class GroupLayer extends MapLayer {

    private ArrayList<PolylineRenderer> layers;

    private TextureCache source;
    private Painter grid;
    private int zoom;

    public GroupLayer(TextureCache textureCache) {
        layers = new ArrayList<PolylineRenderer>();

        setSource(textureCache);
    }

    private void setSource(TextureCache textureCache) {
        // A null cache is replaced, so source is never null afterwards; -1 means no zoom seen yet,
        // so the first update normally counts as a change.
        source = textureCache != null ? textureCache : new TextureCache();
        zoom = -1;

        // Needs source set first, since the Painter is sized from its limit.
        grid = new Painter(source.getLimit());
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public MapObject hitTest(MercatorPoint p, MapRenderer map) {
        return null;
    }

    public void addLayer(PolylineRenderer polylineRenderer) {
        insertLayer(polylineRenderer, layers.size());
    }

    public void insertLayer(PolylineRenderer polylineRenderer, int anIndex) {
        // A renderer already in the list is ignored; with 3 layers, index 7 becomes 3 (append) and
        // -2 becomes 0.
        if (!layers.contains(polylineRenderer)) {
            if (anIndex < 0) {
                anIndex = 0;
            } else if (anIndex > layers.size()) {
                anIndex = layers.size();
            }

            layers.add(anIndex, polylineRenderer);
        }
    }

    @Override
    public synchronized boolean update(int drawMode) {
        if (!getReady() && map != null) {
            boolean layerChanged;
            int mapZoom;

            layerChanged = this.changed;
            // Rounds to the nearest level, so 12.4 gives 12 and 12.5 gives 13.
            mapZoom = (int) Math.round(map.getZoomLevel());

            if (zoom != mapZoom) {
                zoom = mapZoom;
                layerChanged = true;
            }

            map.setBlending(true);
            
            for (PolylineRenderer renderer : layers) {
                renderer.draw(map, source, grid, zoom, layerChanged);
            }

            map.setBlending(false);
            // Textures of tiles the cache evicted while drawing are deleted here, on the GL thread.
            source.deleteTextures();

            // Cleared only after every renderer has received the flag.
            if (this.changed) {
                this.changed = false;
            }
        }

        return true;
    }

    @Override
    public void onActiveChanged(boolean active) {
        source.recycle(active);
    }
}
