/*
 * Renders one stretch of a polyline into its own rectangle of a tile texture. build turns the
 * points into pixel offsets from the extent's center and sizes a Rect from the extent, resolution
 * and margin. Tile.addPiece then places that Rect with setPosition, and draw paints the path
 * centered in it. Orientation comes from the extent's shape and decides which side of the Rect
 * counts as the piece's length when pieces are stacked. A dirty flag and the last rounded painter
 * scale limit repainting to pieces that were invalidated or whose scale changed.
 */
package com.meldetec.library.extensions.map.polyline;

import android.graphics.Path;
import android.graphics.Rect;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.MercatorPoint;

import java.util.ArrayList;
import java.util.Iterator;

public class PathPiece {

    private BoundingBox extent;
    private MercatorPoint origin;

    private Path path;

    private Rect bounds;

    private int orientation;
    private int lastScale;

    private boolean dirty;
    private boolean visible;

    private PathPiece(BoundingBox gextent) {

        extent = new BoundingBox(gextent);

        origin = gextent.center();

        dirty = true;

        lastScale = -1;

        visible = false;

        // Wider than tall gives 0; taller or square gives 1. Tile only stacks pieces of equal
        // orientation.
        orientation = (extent.width() > extent.height() ? 0 : 1);
    }

    public static PathPiece build(ArrayList<Point> points, BoundingBox gextent, double resolution, int limit, float margin) {

        PathPiece piece = new PathPiece(gextent);

        double invResolution = 1.0 / resolution;

        // The 4 extra pixels go on the stacking axis, the side getLength reports. Example:
        // resolution 10, an extent of 1000 by 200 and margin 8 give orientation 0 and a 108 by 32
        // Rect, and each side is capped at limit.
        if (piece.orientation == 0) {
            piece.bounds = new Rect(0,0, Math.min(limit, (int)Math.ceil(piece.extent.width() * invResolution + margin)), Math.min(limit, (int)Math.ceil(piece.extent.height() * invResolution + margin) + 4));
        } else {
            piece.bounds = new Rect(0,0, Math.min(limit, (int)Math.ceil(piece.extent.width() * invResolution + margin) + 4), Math.min(limit, (int)Math.ceil(piece.extent.height() * invResolution + margin)));
        }

        Path path = new Path();

        // Fewer than two points leave the path empty.
        if (points.size() > 1) {

            Point p0 = null;

            for (Iterator<Point> it = points.listIterator(); it.hasNext(); ) {

                Point p = it.next();

                // Coordinates are relative to the extent's center, which draw maps to the Rect
                // center. Y is taken as origin minus latitude because pixel rows grow downward.
                if (p0 == null) {
                    path.moveTo((float)((p.getLongitude() - piece.origin.mercatorX) * invResolution), (float)((piece.origin.mercatorY - p.getLatitude()) * invResolution));
                } else {
                    path.lineTo((float)((p.getLongitude() - piece.origin.mercatorX) * invResolution), (float)((piece.origin.mercatorY - p.getLatitude()) * invResolution));
                }

                p0 = p;
            }
        }

        piece.path = path;

        return piece;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setPosition(int x, int y) {
        this.bounds.offsetTo(x, y);
    }

    public boolean intersects(BoundingBox bounds) {
        visible = extent.intersects(bounds);
        return visible;
    }

    public boolean draw(Painter painter) {

        boolean updated = false;

        int scale = Math.round(painter.getScale());

        // A piece is repainted after invalidate, or when the rounded painter scale differs from
        // the scale it was last drawn at.
        if (dirty || lastScale != scale) {

            lastScale = scale;

            painter.setClipRect(bounds);
            painter.drawPath(path, bounds.exactCenterX(), bounds.exactCenterY());

            dirty = false;

            updated = true;
        }

        return updated;
    }

    public BoundingBox getExtent() {
        return extent;
    }

    public MercatorPoint getOrigin() {
        return origin;
    }

    public boolean isVisible() {
        return visible;
    }

    public Rect getBounds() {
        return bounds;
    }

    public int getLength() {
        return (orientation == 0 ? bounds.height() : bounds.width());
    }

    public void invalidate() {
        dirty = true;
    }
}
