package com.meldetec.library.extensions.map.content.poi;

import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.objects.poi.ZoomIntervalPoi;

import java.util.ArrayList;

/**
 * The POIs that can show at one whole zoom level, in the order they were added.
 */
public class ZoomColumn {

    private final int zoom;
    private final ArrayList<ZoomIntervalPoi> features = new ArrayList<ZoomIntervalPoi>();

    public ZoomColumn(int zoom) {
        this.zoom = zoom;
    }

    public void addFeature(ZoomIntervalPoi feature) {
        features.add(feature);
    }

    /**
     * Adds to out the features visible in the current view; checkVisibility also places them on
     * screen for drawing and hit tests.
     */
    public void collectFeatures(MapRenderer map, ArrayList<ZoomIntervalPoi> out) {
        for (ZoomIntervalPoi feature : features) {
            if (feature.checkVisibility(map)) out.add(feature);
        }
    }
}
