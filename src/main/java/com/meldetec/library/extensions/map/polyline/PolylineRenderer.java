/*
 * Draws a polyline as cached texture tiles and blends its line style by zoom. buildTileBuilders
 * makes one TileBuilder per integer zoom from the entries in levels, and it must run before draw.
 * setLevels matters before that call, because the stroke width it sets becomes the builders'
 * margin. draw takes the tiles near the view from the builder for the requested zoom, caches new
 * ones in TextureCache, repaints them as needed and hands them to MapRenderer. Stops parsed by
 * setLevels are blended in interpolateAt on an exponential curve in zoom, and xAt's result becomes
 * the painter's stroke width.
 */
package com.meldetec.library.extensions.map.polyline;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.geo.TileConverter;
import com.meldetec.library.extensions.geo.TileRect;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

public class PolylineRenderer {

    private ArrayList<Point> points;
    private ArrayList<com.meldetec.library.extensions.map.polyline.ZoomLevel> levels;

    private boolean disabled = false;

    private int firstZoom;

    private int firstLevel;

    private BoundingBox extent = new BoundingBox();

    private ArrayList<TileBuilder> tileBuilders;

    private BoundingBox lastBounds;

    private ArrayDeque<Tile> pending;

    private ArrayList<Tile> visibleTiles;

    private ArrayList<ZoomLevel> zoomLevels = null;
    private ZoomLevel state;

    private int levelIndex;

    private double fieldScale, deltaB, deltaC, deltaD;

    private int colorOverride;

    private int solidColor;
    private int translucentColor;

    private TileConverter transformer;

    private float strokeWidth;

    public PolylineRenderer(ArrayList<Point> points, ArrayList<com.meldetec.library.extensions.map.polyline.ZoomLevel> levels) {

        lastBounds = new BoundingBox();

        pending = new ArrayDeque<Tile>();

        visibleTiles = new ArrayList<Tile>();

        state = new ZoomLevel();

        // An empty list becomes null so computeExtent skips it. firstZoom is the zoom of the first
        // levels entry, or 0 when there is none.
        this.points = (points != null && points.size() > 0 ? points : null);
        this.levels = levels;

        this.firstZoom = (levels != null && levels.size() > 0 ? levels.get(0).zoom : 0);

        computeExtent();

        updateStrokeWidth();
    }

    // States

    private static class ZoomLevel implements Comparable {
        private float zoom;

        private float offsetX;
        private float offsetY;
        private float strokeWidth;

        public ZoomLevel() {
            zoom = 0.0f;

            offsetX = 6.0f;
            offsetY = offsetX;

            strokeWidth = 10.0f;
        }

        public ZoomLevel(String record) {
            parse(record);
        }

        public void copyFrom(ZoomLevel other) {
            offsetX = other.offsetX;
            offsetY = other.offsetY;

            strokeWidth = other.strokeWidth;

            zoom = other.zoom;
        }

        /**
         * A record reads offsetX|zoom|strokeWidth|offsetY. Missing fields give zoom 0 and copy
         * offsetX into strokeWidth and offsetY, so "4|12" means offsetX, strokeWidth and offsetY
         * of 4 at zoom 12.
         */
        public void parse(String record) {

            String[] tokens = record.split("\\|");

            this.offsetX = Float.parseFloat(tokens[0]);
            this.zoom = (tokens.length > 1 ? Float.parseFloat(tokens[1]) : 0.0f);
            this.strokeWidth = (tokens.length > 2 ? Float.parseFloat(tokens[2]) : offsetX);
            this.offsetY = (tokens.length > 3 ? Float.parseFloat(tokens[3]) : offsetX);
        }

        public int compareZoom(ZoomLevel state) {

            if (zoom < state.zoom) {
                return -1;
            } else if (zoom > state.zoom) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compareTo(Object obj) {
            return compareZoom((ZoomLevel)obj);
        }
    }

    /**
     * Precomputes the span interpolateAt uses for a pair of stops. From zoom 10 to 12, fieldScale
     * is 2^2 - 1 = 3; stops of equal zoom give 0.
     */
    private void setRange(ZoomLevel origin, ZoomLevel target)  {

        fieldScale = Math.pow(2.0, target.zoom - origin.zoom) - 1.0;

        deltaB = target.offsetX - origin.offsetX;
        deltaC = target.offsetY - origin.offsetY;
        deltaD = target.strokeWidth - origin.strokeWidth;
    }

    /**
     * Clamps zoom into the built range, so zooms below firstLevel use the first builder and zooms
     * past the end use the last.
     */
    private TileBuilder getTileBuilder(int zoom) {

        if (zoom < firstLevel) {
            return tileBuilders.get(0);
        } else if (zoom - firstLevel >= tileBuilders.size()) {
            return tileBuilders.get(tileBuilders.size() - 1);
        } else {
            return tileBuilders.get(zoom - firstLevel);
        }
    }

    private void updateStrokeWidth() {

        if (zoomLevels == null) {
            strokeWidth = state.strokeWidth * 2.0f;
        } else {
            strokeWidth = 0.0f;

            for (ZoomLevel z : zoomLevels) {
                if (z.strokeWidth > strokeWidth) {
                    strokeWidth = z.strokeWidth;
                }
            }

            strokeWidth = strokeWidth * 2.0f;
        }
    }

    /**
     * The extent is seeded from the first point so the union starts from real coordinates. With no
     * points the extent stays as constructed, and the TileConverter is still built over it.
     */
    private void computeExtent() {

        if (points != null && points.size() > 0) {

            extent.minX = points.get(0).getLongitude();
            extent.minY = points.get(0).getLatitude();

            extent.maxX = extent.minX;
            extent.maxY = extent.minY;

            for (Point p : points) {
                extent.expandToInclude(p.getLongitude(), p.getLatitude());
            }
        }

        transformer = new TileConverter(extent);
    }

    /**
     * Moves levelIndex step by step from its last position toward the pair of stops around zoom,
     * then resets the span. With stops at 8, 12 and 16 and levelIndex 0, zoom 13 moves it to 1
     * (range 12 to 16), and a following zoom 11 moves it back to 0. Past the last stop no range is
     * set, since there is no next stop. At least two stops are needed, which setLevels ensures.
     */
    private void updateLevel(double zoom) {

        if (levelIndex > 0 && zoomLevels.get(levelIndex).zoom >= zoom) {

            do {
                levelIndex = levelIndex - 1;
            }
            while (levelIndex > 0 && zoomLevels.get(levelIndex).zoom > zoom);

            setRange(zoomLevels.get(levelIndex), zoomLevels.get(levelIndex + 1));

        } else if (levelIndex < zoomLevels.size() - 1 && zoomLevels.get(levelIndex + 1).zoom < zoom) {

            do {
                levelIndex = levelIndex + 1;
            }
            while (levelIndex < zoomLevels.size() - 1 && zoomLevels.get(levelIndex + 1).zoom < zoom);

            if (levelIndex < zoomLevels.size() - 1) {
                setRange(zoomLevels.get(levelIndex), zoomLevels.get(levelIndex + 1));
            }
        }
    }

    // Interpolation

    public float getCurrentX() {
        return state.offsetX;
    }

    public void interpolateAt(double zoom) {

        if (zoomLevels != null) {

            updateLevel(zoom);

            // At the last stop, or at or below the first, the stop is copied unchanged, so the
            // style is clamped outside the stops.
            if (levelIndex == zoomLevels.size() - 1 || (levelIndex == 0 && zoomLevels.get(0).zoom >= zoom)) {

                state.copyFrom(zoomLevels.get(levelIndex));

            } else {

                // Each value moves by the factor (2^(zoom - z0) - 1) / (2^(z1 - z0) - 1), which is
                // 0 at z0 and 1 at z1. Example: z0 8, z1 12 and offsetX going from 2 to 17 give
                // fieldScale 15; at zoom 10 the factor is 3/15 = 0.2, so offsetX is 5.
                state.offsetX = zoomLevels.get(levelIndex).offsetX + (float)(deltaB * ((Math.pow(2.0, zoom - zoomLevels.get(levelIndex).zoom) - 1.0) / fieldScale));
                state.offsetY = zoomLevels.get(levelIndex).offsetY + (float)(deltaC * ((Math.pow(2.0, zoom - zoomLevels.get(levelIndex).zoom) - 1.0) / fieldScale));

                state.strokeWidth = zoomLevels.get(levelIndex).strokeWidth + (float)(deltaD * ((Math.pow(2.0, zoom - zoomLevels.get(levelIndex).zoom) - 1.0) / fieldScale));
            }
        }
    }

    // Color

    public void setColor(int color) {

        // The low 24 RGB bits are kept and the alpha is forced. Color 0x336699 gives 0xFF336699
        // here and 0xC0336699 for the translucent color that draw uses.
        this.solidColor = 0xFF << 24 | color & 0xFFFFFF;
        this.colorOverride = -1;
        this.translucentColor = 0xC0 << 24 | color & 0xFFFFFF;
    }

    public void buildTileBuilders(TextureCache cache, float min, float max, float scale) {

        if (levels == null) {
            throw new NullPointerException("levels == null");
        }

        // Builders start at floor(min) but never below firstZoom, and one is made per zoom up to
        // the ceiling of max plus a term from scale. Example: min 10.3, max 15, scale 1 and
        // firstZoom 8 give firstLevel 10 and six builders, for zooms 10 to 15.
        firstLevel = Math.max((int)Math.floor(min), firstZoom);

        int zoomSpan = (int)Math.ceil(max + (Math.log(scale) * MathConstants.LOG2_E)) - firstLevel + 1;

        tileBuilders = new ArrayList<TileBuilder>(zoomSpan);

        // levels is walked as one entry per zoom starting at firstZoom, and the last entry is
        // repeated once the entries run out.
        int level = Math.min(firstLevel - firstZoom, levels.size() - 1);

        for (int zoom = 0; zoom < zoomSpan; zoom++) {

            // The resolution halves with each zoom step.
            double resolution = (scale * 156543.03392804097) / Math.pow(2.0, firstLevel + zoom);

            tileBuilders.add(new TileBuilder(cache, levels.get(level), resolution, strokeWidth * scale, transformer));

            if (level < levels.size() - 1) {
                level++;
            }
        }
    }

    // Render

    public void draw(MapRenderer renderer, TextureCache cache, Painter painter, int zoom, boolean reset) {

        if (disabled || !extent.intersects(renderer.getBounds())) {
            return;
        }

        BoundingBox bounds = renderer.getBounds();

        // While the map moves, tiles are collected again only once the view leaves lastBounds.
        // Otherwise the previous visibleTiles are reused.
        if (!reset && renderer.isMoving()) {
            if (!lastBounds.containsBox(bounds)) {
                reset = true;
            }
        }

        if (reset) {

            TileRect tileBounds = transformer.toTileRect(bounds, zoom);

            tileBounds.expand(0.0, 0.0);

            transformer.toBounds(tileBounds, lastBounds);

            visibleTiles.clear();

            getTileBuilder(zoom).collectTiles(tileBounds, visibleTiles);
        }

        pending.clear();

        int processed = 0;

        // Tiles not yet cached go to the front, so they are the ones put into the cache below
        for (Tile tile : visibleTiles) {

            if (tile.intersects(bounds)) {

                if (cache.get(tile.getTileId()) != null) {
                    pending.add(tile);
                } else {
                    // Example: cached A followed by uncached B and C gives the order C, B, A, with
                    // processed 2.
                    pending.push(tile);
                    processed++;
                }
            }
        }

        if (pending.size() > 0) {

            int saved = 0;

            // mapScale is the resolution at zoom over the current map resolution. The same value
            // is passed to drawTileSet and divides the stroke width from xAt.
            float mapScale = (float) (renderer.zoomToResolution(zoom) / renderer.getResolution());

            float width = xAt(renderer.getZoom()) / mapScale;

            painter.setColor(translucentColor);

            painter.setStrokeWidth(width);
            painter.setAntiAlias(false);

            for (Tile tile : pending) {

                if (saved < processed) {
                    cache.put(tile.getTileId(), tile);
                }

                tile.render(painter, renderer);

                renderer.drawTileSet(tile, mapScale);

                saved++;
            }
        }
    }

    // Update

    public void setLevels(String text) {

        // Several ;-separated records replace the stops and restart at stop 0. A single record
        // only updates state and leaves zoomLevels as it was. Null or empty text removes the
        // stops.
        if (text != null && text.length() > 0) {

            String[] tokens = text.split(";");

            if (tokens.length == 1) {
                state.parse(tokens[0]);

            } else {

                if (zoomLevels == null) {
                    zoomLevels = new ArrayList<ZoomLevel>(tokens.length);
                } else {
                    zoomLevels.clear();
                    zoomLevels.ensureCapacity(tokens.length);
                }

                for (String t : tokens) {
                    zoomLevels.add(new ZoomLevel(t));
                }

                Collections.sort(zoomLevels);

                levelIndex = 0;

                setRange(zoomLevels.get(0), zoomLevels.get(1));
            }

        } else {
            zoomLevels = null;
        }

        updateStrokeWidth();
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public float xAt(double desiredZoom) {
        interpolateAt(desiredZoom);
        return getCurrentX();
    }
}
