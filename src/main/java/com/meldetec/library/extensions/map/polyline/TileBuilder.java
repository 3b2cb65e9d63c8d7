/*
 * Cuts one level's polyline into PathPieces whose extents fit a texture, and packs them into
 * Tiles. buildTiles walks the points with advanceCursor, which stops where the covered extent
 * would exceed limitSpan and places an interpolated cut point there. That cut point ends one piece
 * and starts the next. When a piece no longer fits, the current tile is stored and, given a
 * transformer, inserted into the quadtree that collectTiles queries. If level.isValid() is false,
 * no tiles are built and collectTiles adds nothing.
 */
package com.meldetec.library.extensions.map.polyline;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.QuadTreeNode;
import com.meldetec.library.extensions.geo.TileConverter;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.geo.TileRect;

import java.util.ArrayList;

public class TileBuilder {

    private QuadTreeNode<Tile> index;

    private ArrayList<Tile> tiles;

    public TileBuilder(TextureCache cache, ZoomLevel level, double resolution, float margin, TileConverter transformer) {

        if (level.isValid()) {

            tiles = new ArrayList<Tile>();

            // Without a transformer there is no index, and collectTiles returns every tile.
            index = (transformer != null ? new QuadTreeNode<Tile>(new TileKey(0,0, transformer.getZoom())) : null);

            buildTiles(cache, level, resolution, margin, transformer);
        }
    }

    /**
     * A position along the points. index is the last whole point used, and interpolated says the
     * piece ended inside the segment after it. distance is that cut's heightDelta, and bounds is
     * the extent covered.
     */
    private class Cursor2 {

        private BoundingBox bounds;

        private int index;
        private boolean interpolated;
        private float distance;

        public Cursor2() {

            bounds = new BoundingBox();

            index = 0;

            interpolated = false;

            distance = 0.0f;
        }
    }

    // Advances along the points until the covered extent exceeds limitSpan; when it does,
    // the cut position is interpolated on the overflowing segment.
    private Cursor2 advanceCursor(double startX, double startY, ArrayList<Point> points, boolean interpolated, int index, double limitSpan, float minDistance, Cursor2 cursor) {

        BoundingBox gbounds = new BoundingBox(startX, startY, startX, startY);

        Point point = null;

        cursor.bounds.set(startX, startY, startX, startY);

        final int count = points.size() - 1;

        boolean overflow = false;

        while (index < count) {

            point = points.get(index + 1);

            gbounds.expandToInclude(point.getLongitude(), point.getLatitude());

            if (gbounds.width() > limitSpan || gbounds.height() > limitSpan) {
                overflow = true;
                break;
            }

            cursor.bounds.copyFrom(gbounds);

            index = index + 1;
        }

        // With no overflow the rest of the line fits, so the cursor ends on the last point.
        if (!overflow) {

            cursor.bounds.copyFrom(gbounds);

            cursor.index = count;
            cursor.interpolated = false;
            cursor.distance = points.get(count).getHeightDelta();

        } else {

            Point left = points.get(index);

            // heightDelta is treated as the parameter along the segment, as in Point.interpolate,
            // so dx is the share of distance at which the span limit is reached. Example:
            // limitSpan 100 and bounds x from 0 to 80, with left at x 80 and heightDelta 200 and
            // point at x 130 and 250. The cut is at x 100, so dx = 50 * 20 / 50 = 20.
            float distance = point.getHeightDelta() - left.getHeightDelta();

            float dx = distance;

            if (gbounds.width() > limitSpan) {

                if (point.getLongitude() > cursor.bounds.maxX) {
                    dx = (float)(distance * (cursor.bounds.minX + limitSpan - left.getLongitude()) / (point.getLongitude() - left.getLongitude()));
                } else {
                    dx = (float)(distance * (cursor.bounds.maxX - limitSpan - left.getLongitude()) / (point.getLongitude() - left.getLongitude()));
                }

                // dx is capped at the segment's own span.
                if (!(dx < distance)) {
                    dx = distance;
                }
            }

            if (gbounds.height() > limitSpan) {

                float dy;

                if (point.getLatitude() > cursor.bounds.maxY) {
                    dy = (float)(distance * (cursor.bounds.minY + limitSpan - left.getLatitude()) / (point.getLatitude() - left.getLatitude()));
                } else {
                    dy = (float)(distance * (cursor.bounds.maxY - limitSpan - left.getLatitude()) / (point.getLatitude() - left.getLatitude()));
                }

                // When both axes overflow, the earlier cut wins.
                if (dy < dx) {
                    dx = dy;
                }
            }

            // A cut less than minDistance past left is replaced by one on the previous segment,
            // placed minDistance before left. If that segment is shorter than 2 * minDistance, its
            // midpoint is used instead.
            if (dx < minDistance) {

                index = index - 1;

                Point previous = points.get(index);

                distance = left.getHeightDelta() - previous.getHeightDelta();

                if (distance > 2 * minDistance) {
                    dx = minDistance;
                } else {
                    dx = (float)(0.5 * distance);
                }

                cursor.distance = left.getHeightDelta() - dx;

            } else {
                cursor.distance = left.getHeightDelta() + dx;
            }

            cursor.index = index;
            cursor.interpolated = true;
        }

        return cursor;
    }

    private void buildTiles(TextureCache cache, ZoomLevel level, double resolution, float margin, TileConverter transformer) {

        ArrayList<Point> points = level.points;

        Point current = points.get(0);

        ArrayList<Point> segments = new ArrayList<Point>();

        final int last = points.size() - 1;

        // limitSpan is the texture limit minus the margin, in map units. With resolution 2, limit
        // 512 and margin 20 it is 984, and minDistance is 40.
        double limitSpan = resolution * (cache.getLimit() - margin);

        float minDistance = (float)(resolution * margin);

        Cursor2 cursor = new Cursor2();

        int zoom = 0;

        if (transformer != null) {
            zoom = transformer.getZoom();
        }

        Tile tile = new Tile(cache.nextId(), cache.getLimit());

        // Runs until a cursor reaches the last point without a cut, so a level with a single point
        // builds no tile.
        while (cursor.index != last || cursor.interpolated) {

            boolean forwardOld = cursor.interpolated;

            int indexOld = cursor.index;

            cursor = advanceCursor(current.getLongitude(), current.getLatitude(), points, forwardOld, indexOld, limitSpan, minDistance, cursor);

            int pointCount = cursor.index - indexOld;

            segments.clear();
            segments.ensureCapacity(pointCount + 1 + (cursor.interpolated ? 1 : 0));

            segments.add(current);

            if (pointCount > 0) {
                segments.addAll(points.subList(indexOld + 1, cursor.index + 1));
            }

            // The cut point ends this piece and becomes current, so the next piece starts exactly
            // there.
            if (cursor.interpolated) {
                current = Point.interpolate(points.get(cursor.index), points.get(cursor.index + 1), cursor.distance);

                segments.add(current);

            } else {
                current = points.get(cursor.index);
            }

            // cursor.bounds stops short of the overflowing point, so it is widened to include the
            // new end point.
            cursor.bounds.expandToInclude(current.getLongitude(), current.getLatitude());

            PathPiece piece = PathPiece.build(segments, cursor.bounds, resolution, cache.getLimit(), margin);

            // A refused piece closes the current tile, and a new tile always accepts its first
            // piece.
            if (!tile.addPiece(piece)) {

                tiles.add(tile);

                if (transformer != null) {
                    index.insert(tile, transformer.toTileRect(tile.getExtent(), zoom), level.zoom);
                }

                tile = new Tile(cache.nextId(), cache.getLimit());

                tile.addPiece(piece);
            }
        }

        // The loop stores a tile only when a piece is refused, so the last tile is stored here.
        if (tile.getPieceCount() > 0) {

            tiles.add(tile);

            if (transformer != null) {
                index.insert(tile, transformer.toTileRect(tile.getExtent(), zoom), level.zoom);
            }
        }
    }

    /**
     * Appends without clearing, so the caller clears visibleTiles first.
     */
    public void collectTiles(TileRect bounds, ArrayList<Tile> visibleTiles) {

        if (index != null) {
            index.query(bounds, visibleTiles);
        } else if (tiles != null) {
            visibleTiles.addAll(tiles);
        }
    }
}
