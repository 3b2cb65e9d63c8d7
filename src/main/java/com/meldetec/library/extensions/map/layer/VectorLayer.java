/*
 * Draws point features as atlas sprites, bucketing each one into zoom columns from floor(minZoom)
 * to floor(maxZoom). The first update after attaching registers as the image list's listener and
 * starts loading it on the GL view, and onLoaded later unregisters and asks for a redraw. Each
 * update picks the column for the floor of the map zoom, collects its features into feats and
 * draws them; hitTest searches only feats. onActiveChanged clears the registration, so the next
 * update loads again.
 */
package com.meldetec.library.extensions.map.layer;

import android.graphics.PointF;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.opengl.ImageListGL;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.content.poi.ZoomColumn;
import com.meldetec.library.extensions.map.objects.poi.ZoomIntervalPoi;

import java.util.ArrayList;
import java.util.ListIterator;

public class VectorLayer extends MapLayer implements ImageListGL.Listener {
    private boolean registered;
    private ImageListGL source;
    private int startZoom;
    private int endZoom;
    /**
     * Number of zoom columns: zooms 3.7 to 18.2 give startZoom 3, endZoom 18 and 16 columns.
     */
    private int range;
    private ZoomColumn[] items;
    private float width;
    /**
     * Features collected in the most recent update; hitTest searches only these.
     */
    private ArrayList<ZoomIntervalPoi> feats;
    private boolean loaded;

    public VectorLayer(ImageListGL imageList, double minZoom, double maxZoom, int initialZoom,
            float iconWidth) {
        registered = false;
        source = imageList;
        startZoom = (int) Math.floor(minZoom);
        endZoom = (int) Math.floor(maxZoom);
        range = endZoom - startZoom + 1;
        items = new ZoomColumn[range];
        feats = new ArrayList<ZoomIntervalPoi>();
        loaded = false;

        width = iconWidth;

        for (int i = 0; i < range; i++) {
            items[i] = new ZoomColumn(startZoom + i);
        }
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public MapObject hitTest(MercatorPoint p, MapRenderer map) {
        if (getVisible() && feats.size() != 0) {
            PointF px;
            ListIterator<ZoomIntervalPoi> itr;
            ZoomIntervalPoi item;

            px = map.geoToPixels(p);
            // Walks last to first, so the last-collected feature that contains the pixel wins.
            itr = feats.listIterator(feats.size());

            while (itr.hasPrevious()) {
                item = itr.previous();

                if (item.containsPoint(px)) {
                    return item;
                }
            }
        }

        return null;
    }

    @Override
    public void onLoaded(ImageListGL imageList) {
        // One-shot: the listener is removed once loading finishes.
        imageList.setListener(null);

        loaded = true; 

        if (map != null) {
            map.requestRedraw();
        }
    }

    /**
     * Adds the feature to each column from floor(minZoom) up to but excluding ceil(maxZoom),
     * clamped to the range. With startZoom 10, a 12.5 to 15.2 feature lands in columns 2 to 5,
     * zooms 12 to 15; a feature ending below startZoom gets max below min and goes nowhere.
     */
    public void addFeature(ZoomIntervalPoi feat) {
        int min, max;

        min = Math.max((int) Math.floor(feat.getMinZoom()) - startZoom, 0);
        max = Math.min((int) Math.ceil(feat.getMaxZoom()) - startZoom, range);

        for (int i = min; i < max; i++) {
            items[i].addFeature(feat);
        }
    }

    @Override
    public synchronized boolean update(int drawMode) {
        if (!getReady() && map != null) {
            int idx;

            if (changed) {
                changed = false;
            }

            // The first update after attaching, or after onActiveChanged, loads the image list on
            // the map's GL view and resets loaded until onLoaded fires.
            if (!registered) {
                loaded = false;
                source.setListener(this);
                source.load(map.getGlView());

                registered = true;
            }
            
            // The zoom is clamped to the column range, so zooms outside the range reuse the
            // first or last column.
            idx = (int) Math.floor(map.getZoom()) - startZoom;

            if (idx < 0) {
                idx = 0;
            } else if (idx >= items.length) {
                idx = items.length - 1;
            }

            // feats is rebuilt on every update, so it holds only the current column's features.
            feats.clear();
            items[idx].collectFeatures(map, feats);

            if (feats.size() > 0) {
                map.drawAtlasSprites(feats, width);
            }
        }

        return true;
    }

    @Override
    public void onActiveChanged(boolean active) {
        // The next update registers and loads the image list again.
        registered = false;
    }
}
