/*
 * Draws a grid of raster map tiles, choosing each frame which cached tiles cover the view and
 * loading missing ones one at a time. update turns the map bounds into a tile range and pads it.
 * When the padded range, zoom or visibility changes, update rebuilds the per-cell state grid in
 * refreshTiles and sorts the tiles into drawn and queued lists in classifyTiles. Queued tiles are
 * fetched and decoded on a static SerialExecutor, and each result is posted to the GL view's event
 * queue, where onTileLoaded draws it and drainQueue starts the next. Tiles from another level can
 * be kept in per-cell slot lists as placeholders until their cells are covered at the current
 * zoom.
 */
package com.meldetec.library.extensions.map.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.geo.TilePoint;
import com.meldetec.library.extensions.geo.TileRange;
import com.meldetec.library.extensions.map.MapArea;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.map.cache.Tile;
import com.meldetec.library.extensions.map.cache.TileCache;
import com.meldetec.library.extensions.map.source.TileSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

public class TileMapLayer extends MapLayer {
    /**
     * Static, so every TileMapLayer shares it; loadInBackground submits each tile fetch and decode
     * here.
     */
    private static SerialExecutor logger = new SerialExecutor("TileMapLayerQueue");

    private boolean readyToShow;
    /**
     * Forces a full rebuild on the next update; set by onActiveChanged and cleared after
     * classifyTiles.
     */
    private boolean needsFullUpdate;

    /**
     * Tile areas sorted by descending maximum level and tried in that order by refreshTiles.
     */
    private ArrayList<MapArea> sources;
    /**
     * tileCount, columns and rows describe the grid built from lastRect; a cell index is column
     * plus row times columns.
     */
    private int tileCount;
    private int columns;
    private int rows;

    /**
     * Decode target shared with the background task; applyBitmap uploads it and decodeOptions
     * reuses it for the next decode.
     */
    private Bitmap bitmap;
    private int requestId;
    /**
     * True from the moment a background load is submitted until drainQueue finds nothing to load,
     * so processQueue does not start a second load while one runs.
     */
    private boolean busy;
    private Bitmap defaultBitmap;

    private TileSource store;
    private TileCache tileSet;

    /**
     * Tile range covering the visible map bounds at zoom.
     */
    private TileRange viewRect;
    /**
     * Padded range the cell grid was last built from; every cell index is an offset from its minX
     * and minY.
     */
    private TileRange lastRect;
    /**
     * Padded range computed on each update and compared with lastRect to detect a change.
     */
    private TileRange pendingRect;
    /**
     * Tiles waiting for a background load, retained ones first; emptied on every rebuild.
     */
    private final ArrayDeque<Tile> pendingTiles;

    private int zoom;

    /**
     * True when the areas filled every cell of the grid in refreshTiles.
     */
    private boolean complete;
    /**
     * Retained tiles queued but not yet drawn; update reports the layer unfinished while this is
     * above 0.
     */
    private int pendingCount;
    
    /**
     * Placeholder lists, one for each cell that has one; TileState.slot indexes into this list.
     */
    private final ArrayList<ArrayList<Tile>> tiles;
    /**
     * Per-cell result of MapArea.fillTiles, where -1 marks a cell no area filled; it only grows,
     * so it can be longer than tileCount.
     */
    private byte[] mTiles;

    /**
     * Tiles for every key the areas filled, in fill order.
     */
    private final ArrayList<Tile> visibleTiles;
    /**
     * Tiles passed to map.drawTiles on each update; onTileLoaded and prioritize insert into it by
     * level.
     */
    private final ArrayList<Tile> drawnTiles;
    /**
     * One state per grid cell, indexed like mTiles; only the first tileCount entries belong to the
     * current grid.
     */
    private ArrayList<TileState> states;
    /**
     * Set by classifyTiles when retained tiles were queued, and cleared once the map has been
     * notified.
     */
    private boolean notifyPending;

    public TileMapLayer(TileSource source, ArrayList<MapArea> aSources, Bitmap defaultImage,
                        TileCache aTileSet) {

        // Runs before tileSet is assigned and while map is null, so it releases nothing; it only
        // zeroes requestId and sets needsFullUpdate.
        onActiveChanged(false);

        needsFullUpdate = true;
        defaultBitmap = defaultImage;

        store = source;
        busy = false;
        // -1 means no zoom chosen yet, so the first update takes the map's zoom even when the map
        // is not zooming.
        zoom = -1;
        if (aSources != null && aSources.size() > 0) {
            sources = new ArrayList<MapArea>(aSources);

            if (sources.size() > 1) {
                // Highest maximum level first, so areas with maxima 14 and 18 are ordered 18, then
                // 14.
                Collections.sort(sources, new Comparator() {
                    private int compareAreas(MapArea a, MapArea b) {
                        return b.getMaxLevel() - a.getMaxLevel();
                    }

                    @Override
                    public int compare(Object a, Object b) {
                        return compareAreas((MapArea) a, (MapArea) b);
                    }
                });
            }
        } else {
            sources = new ArrayList<MapArea>(1);
        }

        tileSet = aTileSet;
        
        viewRect = new TileRange();
        lastRect = new TileRange();
        pendingRect = new TileRange();

        pendingTiles = new ArrayDeque<Tile>();
        tiles = new ArrayList<ArrayList<Tile>>();
        drawnTiles = new ArrayList<Tile>();
        mTiles = new byte[64];
        states = new ArrayList<TileState>();
        visibleTiles = new ArrayList<Tile>();

        pendingCount = 0;
    }

    /**
     * slot indexes a placeholder list in tiles, loaded means the cell lies inside viewRect, and
     * marked means a drawn tile at the current or a coarser level already covers the cell.
     */
    private class TileState {
        public int slot;
        public boolean loaded;
        public boolean marked;

        public TileState() {
            reset();
        }

        public void reset() {
            slot = -1;
            loaded = false;
            marked = false;
        }

        /**
         * loaded is kept because updateVisibility has just set it for this grid.
         */
        public void clearSlot() {
            slot = -1;
            marked = false;
        }
    }

    /**
     * Marks every visible cell that a drawn tile with key source covers, which also releases any
     * placeholders there. A tile at the current zoom covers one cell, a coarser tile covers a
     * square 2^diff cells wide (4 by 4 when two levels coarser), and a finer tile marks nothing.
     */
    private void markTiles(TileKey source) {
        TileKey corner, key;
        int zoomDiff, width;

        if (zoom == source.zoom) {
            if (viewRect.containsTile(source)) {
                // Row-major index: with lastRect min (100, 200) and 5 columns, tile (102, 201) is
                // 2 + 5 * 1 = 7.
                markSlot(source.tileX - lastRect.minX + columns * (source.tileY - lastRect.minY));
            }
        } else if (zoom > source.zoom) {
            zoomDiff = zoom - source.zoom;
            width = 1 << zoomDiff;
            // corner is the source expressed at the current zoom, and the loops step width cells
            // right and down from it.
            corner = new TileKey(source, zoom);
            key = new TileKey(corner);

            for (int i = 0; i < width; i++) {
                key.tileY = corner.tileY + i;

                for (int j = 0; j < width; j++) {
                    key.tileX = corner.tileX + j;

                    if (viewRect.containsTile(key)) {
                        markSlot((key.tileX - lastRect.minX) + (key.tileY - lastRect.minY) * columns);
                    }
                }
            }
        }
    }

    // Pads the range by one tile on each side where the view reaches the outer half of the edge tile
    private void updatePendingRect(TilePoint topLeft, TilePoint bottomRight) {
        // With viewRect.minX 10, a topLeft.x of 10.3 gives 0.3 <= 0.5, so minX becomes 9, while
        // 10.7 leaves it at 10; on the max side a fraction of 0.5 or more adds one.
        pendingRect.minX = viewRect.minX + ((topLeft.x - viewRect.minX <= 0.5) ? -1 : 0);
        pendingRect.minY = viewRect.minY + ((topLeft.y - viewRect.minY <= 0.5) ? -1 : 0);
        pendingRect.maxX = viewRect.maxX + ((bottomRight.x - viewRect.maxX < 0.5) ? 0 : 1);
        pendingRect.maxY = viewRect.maxY + ((bottomRight.y - viewRect.maxY < 0.5) ? 0 : 1);
        pendingRect.zoom = viewRect.zoom;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public MapObject hitTest(MercatorPoint p, MapRenderer renderer) {
        return null;
    }

    @Override
    public synchronized boolean update(int drawMode) {
        int requiredTiles;
        boolean canDraw;
        boolean zoomChanged;
        int mapZoom;

        // A ready or detached layer skips all work and reports itself finished.
        if (!getReady() && map != null) {
            canDraw = true;
            requiredTiles = 0;

            if (changed) {
                changed = false;
            }

            if (requestId == 0 && defaultBitmap != null) {
                reset();
            }

            // Switches to the next level 0.2 early: 12.1 gives ceil(11.9) = 12, while 12.3 gives
            // ceil(12.1) = 13.
            mapZoom = (int) Math.ceil(map.getZoomLevel() - 0.2);
            zoomChanged = false;

            // The level follows the map only on the first update or while the map is zooming;
            // otherwise the last level is kept.
            if (zoom < 0 || map.isZooming()) {
                if (zoom != mapZoom) {
                    zoom = mapZoom;
                    zoomChanged = true;
                }
            }

            BoundingBox bounds = map.getBounds();
            // The top-left tile corner takes bounds.maxY and the bottom-right corner takes minY,
            // so tile y runs opposite to Mercator y.
            TilePoint topLeft = TilePoint.fromMercator(bounds.minX, bounds.maxY, zoom);
            TilePoint bottomRight = TilePoint.fromMercator(bounds.maxX, bounds.minY, zoom);

            viewRect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, zoom);
            updatePendingRect(topLeft, bottomRight);

            // A moved or resized padded range is handled like a zoom change and forces
            // refreshTiles.
            if (!zoomChanged) {
                zoomChanged = !lastRect.equals(pendingRect);
            }

            // Short-circuit: updateVisibility, which rewrites the loaded flags, runs only when
            // neither flag already forces a rebuild.
            if (needsFullUpdate || zoomChanged || updateVisibility()) {
                // lastRect must hold the new range before refreshTiles, which sizes the grid from
                // it.
                lastRect.copyFrom(pendingRect);

                clearPending();

                if (zoomChanged) {
                    // refreshTiles resets every cell, so visibility is recomputed and the old
                    // placeholder lists are dropped right after it.
                    requiredTiles = refreshTiles();
                    updateVisibility();

                    tiles.clear();
                } else {
                    // The grid is unchanged, so only the placeholder slots are dropped; the loaded
                    // flags from updateVisibility stay.
                    clearSlots();
                }

                classifyTiles(drawMode);
                needsFullUpdate = false;
            }

            // On each update the drawn tiles are stamped as used in a new cache tick.
            tileSet.tick();
            for (Tile t : drawnTiles) {
                tileSet.touch((TileCache.Entry) t);
            }

            if (zoomChanged) {
                // Room is made only after a rebuild, sized by the loads refreshTiles counted.
                tileSet.makeRoomFor(requiredTiles);
            }

            map.drawTiles(drawnTiles);
            // False while retained tiles are still outstanding.
            canDraw = pendingCount == 0;
        }
        else {
            canDraw = true;
        }

        return canDraw;
    }

    private void reset() {
    }

    @Override
    public void onActiveChanged(boolean active) {
        ArrayList<Integer> textureItems;

        if (tileSet != null) {
            // Texture ids are deleted through map only when active, which setMap passes as true
            // while the previous map is still attached.
            textureItems = tileSet.releaseAll();
            if (active && textureItems.size() > 0) {
                map.deleteTextures(textureItems);
            }
        }

        // requestId is deleted through the old map in the same way and then zeroed.
        if (active && requestId != 0) {
            map.deleteTexture(requestId);
        }

        requestId = 0;
        needsFullUpdate = true;
    }

    /**
     * Grows states to at least amount entries and never shrinks it, so entries past tileCount keep
     * stale values.
     */
    private void ensureStates(int amount) {
        int i, max;

        if (states.size() < amount) {
            max = amount - states.size();
            states.ensureCapacity(amount);

            for (i = 0; i < max; i++) {
                states.add(new TileState());
            }
        }
    }

    /**
     * Marks a cell as covered and drops its placeholder list, which can remove placeholders from
     * drawnTiles.
     */
    private void markSlot(int idx) {
        TileState state;

        state = states.get(idx);
        state.marked = true;

        if (state.slot != -1) {
            releaseSlot(idx);
        }
    }

    /**
     * Rebuilds the grid for lastRect and returns how many tiles need loading: 3 new entries plus 2
     * cached entries still below STATE_PRIORITY give 5.
     */
    private int refreshTiles() {
        int loads, tilesLeft, i, lastTile;
        TileCache.Entry cachedTile;

        loads = 0;

        columns = lastRect.width();
        rows = lastRect.height();
        tileCount = lastRect.count();

        // A 10 by 8 grid needs 80 cells and replaces the initial 64-byte array; smaller grids
        // reuse it.
        if (tileCount > mTiles.length) {
            mTiles = new byte[tileCount];
        }

        ensureStates(tileCount);

        Arrays.fill(mTiles, 0, tileCount, (byte) -1);

        for (i = 0; i < tileCount; i++) {
            states.get(i).reset();
        }

        ArrayList<TileKey> keys = new ArrayList<TileKey>(tileCount);
        tilesLeft = tileCount;
        complete = false;

        for (MapArea source : sources) {
            // Areas below their minimum level or not touching the range are skipped; fillTiles
            // returns how many cells it filled and adds their keys.
            if (zoom >= source.getMinLevel() && source.intersectsTile(lastRect)) {
                lastTile = source.fillTiles(mTiles, lastRect, keys);
                tilesLeft -= lastTile;

                // Stops once no cell is left unfilled, so areas with lower maximum levels are not
                // consulted.
                if (tilesLeft <= 0) {
                    complete = true;
                    break;
                }
            }
        }

        // The previous tiles lose retained before the list is replaced, so tiles that leave the
        // view are no longer treated as retained.
        tileSet.tick();
        for (Tile tile : visibleTiles) {
            tile.setRetained(false);
        }

        visibleTiles.clear();

        for (TileKey t : keys) {
            cachedTile = tileSet.get(t.toLong());

            if (cachedTile == null) {
                // A missing key gets a new cache entry, so every key has a tile object that tracks
                // its state.
                cachedTile = tileSet.createEntry(t);
                tileSet.put(cachedTile);
                loads++;
            } else {
                // Counts both new entries and cached entries that are not yet drawable, and the
                // cache makes room for the result.
                if (cachedTile.getState() < Tile.STATE_PRIORITY) {
                    loads++;
                }
            }

            // pending allows loadBitmap and applyBitmap to upload data for this tile.
            cachedTile.setPending(true);
            visibleTiles.add(cachedTile);
        }

        return loads;
    }

    private void clearSlots() {
        tiles.clear();
        for (int i = 0; i < tileCount; i++) {
            states.get(i).clearSlot();
        }
    }

    /**
     * Sets each cell's loaded flag to whether the cell lies inside viewRect and returns true if
     * any flag changed; padding cells inside lastRect but outside viewRect end up false.
     */
    private boolean updateVisibility() {
        boolean changed = false;
        boolean visible;
        TileKey key = new TileKey(lastRect.minX, lastRect.minY, lastRect.zoom);

        for (int i = 0; i < rows; i++) {
            key.tileX = lastRect.minX;
            // Cells are stored row by row, so row i starts at i * columns.
            int idx = i * columns;
            
            for (int j = 0; j < columns; j++) {
                visible = key.tileX >= viewRect.minX && key.tileX <= viewRect.maxX &&
                          key.tileY >= viewRect.minY && key.tileY <= viewRect.maxY;
                if (states.get(idx + j).loaded != visible) {
                    states.get(idx + j).loaded = visible;
                    changed = true;
                }

                key.tileX++;
            }
            key.tileY++;
        }

        return changed;
    }

    /**
     * Returns true when no visible cell is unfilled. It walks viewRect's cells through their
     * offset into lastRect's grid and stops at the first loaded cell whose mTiles entry is -1.
     */
    private boolean isViewCovered() {
        int row, col, idx, rowStart, width, height, offsetX, offsetY;
        boolean contains;

        contains = false;
        idx = 0;

        offsetX = viewRect.minX - lastRect.minX;
        offsetY = viewRect.minY - lastRect.minY;
        width = viewRect.width();
        height = viewRect.height();

        for (row = 0; row < height; row++) {
            rowStart = (row + offsetY) * columns;

            for (col = 0; col < width; col++) {
                idx = rowStart + col + offsetX;

                if (idx < 0 || idx >= tileCount) {
                    idx = 0;
                }

                if (states.get(idx).loaded && mTiles[idx] == -1) {
                    break;
                }
            }

            // An inner break leaves col below width, which ends the outer loop too; row then stays
            // below height and the result is false.
            if (col < width) {
                break;
            }
        }

        contains = row == height;

        return contains;
    }

    /**
     * Sorts visibleTiles into tiles drawn now and tiles queued for loading, and counts the
     * outstanding retained tiles in pendingCount.
     */
    private void classifyTiles(int drawMode) {
        Tile newTile;
        int pendingMod;
        ArrayList<Tile> oldSorted;

        ArrayList<Tile> zoomTiles = new ArrayList<Tile>();
        ArrayDeque<Tile> sourceTiles = new ArrayDeque<Tile>();
        ArrayDeque<Tile> loadedTiles = new ArrayDeque<Tile>();
        ArrayList<Tile> loadingTiles = new ArrayList<Tile>();
        ListIterator<Tile> visIter;
        boolean started;

        // drawMode selects the work done: at 1 or less loads are requested, at 2 or less bitmaps
        // are decoded, and above 2 old tiles are kept as placeholders.
        pendingMod = drawMode == 0 ? 0 : 1;

        started = false;

        pendingCount = 0;

        // Copy of the previous frame's drawn tiles, kept only in placeholder mode for prioritize.
        oldSorted = drawMode > 2 ? new ArrayList<Tile>(drawnTiles) : null;

        drawnTiles.clear();

        visIter = visibleTiles.listIterator(visibleTiles.size());

        // Tiles below state 2 still need data from the source; tiles in state 4 can be drawn
        while (visIter.hasPrevious()) {
            newTile = visIter.previous();

            // Retained means the tile covers at least one visible cell; a non-retained tile is
            // never drawn here, only queued.
            newTile.setRetained(isTileReady(newTile));

            if (newTile.getState() < Tile.STATE_PRIORITY) {
                // Breaking out of this labelled block skips the queueing and pendingCount once the
                // tile has become drawable.
                style:
                if (newTile.isRetained()) {
                    if (drawMode <= 1 && newTile.getState() < Tile.STATE_LOADED) {
                        if (!started) {
                            // The batch is opened lazily, so endBatch is called only when at least
                            // one load was requested.
                            store.beginBatch();
                            started = true;
                        }

                        store.requestLoad(newTile, pendingMod);
                    }

                    if (newTile.getState() >= Tile.STATE_LOADED) {
                        if (drawMode <= 2 && newTile.getState() <= Tile.STATE_PRIORITY) {
                            // Decoding here can raise the tile to STATE_PRIORITY in the same
                            // frame, which is checked next.
                            loadBitmap((TileCache.Entry) newTile);
                        }
                        
                        // A tile that became drawable is drawn at once and covers its cells, so no
                        // placeholders are assigned to them.
                        if (newTile.getState() == Tile.STATE_PRIORITY) {
                            drawnTiles.add(newTile);
                            markTiles(newTile.getSource());
                            break style;
                        }
                    }

                    if (newTile.getState() < Tile.STATE_LOADED) {
                        // Rank 0 tiles go to the back of their deque and other ranks to the front,
                        // so non-zero ranks are fetched earlier.
                        if (store.sourceRank(newTile) == 0) {
                            sourceTiles.add(newTile);
                        } else {
                            sourceTiles.push(newTile);
                        }
                    } else {
                        zoomTiles.add(newTile);
                    }

                    // Counts retained tiles that are not yet drawable; update returns false until
                    // onTileLoaded brings this back to 0.
                    pendingCount++;
                } else {
                    // Non-retained tiles are queued behind retained ones but are not counted.
                    if (newTile.getState() < Tile.STATE_LOADED) {
                        if (store.sourceRank(newTile) == 0) {
                            loadedTiles.add(newTile);
                        } else {
                            loadedTiles.push(newTile);
                        }
                    } else {
                        loadingTiles.add(newTile);
                    }
                }
            } else {
                if (newTile.isRetained()) {
                    // A drawable tile outside the view is neither drawn nor queued.
                    drawnTiles.add(newTile);
                }
            }
        }

        if (started) {
            store.endBatch();
        }

        readyToShow = complete || isViewCovered();

        if (pendingCount > 0 && drawMode > 2) {
            // Old tiles are kept as placeholders only while retained tiles are missing and
            // drawMode is above 2.
            prioritize(oldSorted);
        }

        // Queue order: retained loaded tiles, retained unloaded tiles, non-retained loaded tiles,
        // then non-retained unloaded tiles.
        pendingTiles.addAll(zoomTiles);
        pendingTiles.addAll(sourceTiles);

        pendingTiles.addAll(loadingTiles);
        pendingTiles.addAll(loadedTiles);

        if (pendingTiles.size() > 0) {
            // The map is notified only when retained tiles were outstanding.
            notifyPending = pendingCount > 0;
            processQueue();
        }
    }

    /**
     * Reuses previous-frame tiles at STATE_PRIORITY from another level as placeholders: each one
     * is placed in the cells it overlaps inside viewRect and merged into drawnTiles by level.
     */
    private void prioritize(ArrayList<Tile> sortedTiles) {
        ArrayDeque<Tile> sortOrder;
        ListIterator<Tile> itr;
        Tile nTile;
        int xOffset, yOffset;
        TileKey key;
        TileRange sRange;
        boolean added;
        int minX, maxX, minY, maxY;

        if (sortedTiles != null && sortedTiles.size() != 0) {
            sortOrder = new ArrayDeque<Tile>(sortedTiles.size());
            itr = sortedTiles.listIterator(sortedTiles.size());

            while (itr.hasPrevious()) {
                added = false;
                
                nTile = itr.previous();

                // Tiles not yet drawable, or already at the current zoom, have no placeholder
                // role.
                if (nTile.getState() != Tile.STATE_PRIORITY || nTile.getZoom() == zoom) {
                    continue;
                }

                // Resets the slot count; assignSlot adds one for each cell list the tile joins and
                // releaseSlot removes one.
                nTile.setSlot(0);

                // An old finer tile maps to the single cell that contains it at the current zoom.
                if (zoom <= nTile.getZoom()) {
                    key = new TileKey(nTile.getSource(), zoom);

                    if (viewRect.containsTile(key)) {
                        xOffset = key.tileX - lastRect.minX;
                        yOffset = key.tileY - lastRect.minY;

                        if (assignSlot(nTile, yOffset, xOffset)) {
                            added = true;
                        }
                    }
                } else {
                    // An old coarser tile covers a square size + 1 cells wide, clipped to
                    // viewRect; two levels coarser gives size 3 and a 4 by 4 square.
                    int size = (1 << (zoom - nTile.getZoom())) - 1;
                    key = new TileKey(nTile.getSource(), zoom);
                    sRange = new TileRange(key.tileX, key.tileY,
                                           key.tileX + size, key.tileY + size, zoom);

                    if (sRange.intersects(viewRect)) {
                        sRange = sRange.intersection(viewRect);

                        minX = sRange.minX - lastRect.minX;
                        maxX = sRange.maxX - lastRect.minX;
                        minY = sRange.minY - lastRect.minY;
                        maxY = sRange.maxY - lastRect.minY;

                        for (int i = minY; i <= maxY; i++) {
                            for (int j = minX; j <= maxX; j++) {
                                // The break leaves only the column loop, so the tile joins at most
                                // one cell per row of the clipped square.
                                if (assignSlot(nTile, i, j)) {
                                    added = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (added) {
                    // Pushing while walking the copy backward leaves sortOrder in the copy's
                    // forward order.
                    sortOrder.push(nTile);
                }
            }

            if (sortOrder.size() > 0) {
                ArrayList<Tile> oldTiles = new ArrayList<Tile>(drawnTiles);
                drawnTiles.ensureCapacity(oldTiles.size() + sortOrder.size());

                drawnTiles.clear();

                for (Tile tile : oldTiles) {
                    // Placeholders of a lower level than the current drawn tile go in before it,
                    // so drawn [13, 13] with placeholders [12, 14] becomes [12, 13, 13, 14].
                    while (sortOrder.size() > 0 && tile.getZoom() > sortOrder.getFirst().getZoom()) {
                        drawnTiles.add(sortOrder.poll());
                    }

                    drawnTiles.add(tile);
                }

                if (sortOrder.size() > 0) {
                    drawnTiles.addAll(sortOrder);
                }
            }
        }
    }

    /**
     * Adds tile to the placeholder list of the cell at (xOffset, yOffset) unless a drawn tile
     * already covers that cell. An existing list whose last tile is below the current zoom accepts
     * no more tiles; the return value tells whether the tile was added.
     */
    private boolean assignSlot(Tile tile, int yOffset, int xOffset) {
        ArrayList<Tile> tileSlot;
        boolean added;
        int size;
        TileState state;

        size = xOffset + yOffset * columns;
        state = states.get(size);
        added = false;

        if (!state.marked) {
            if (state.slot == -1) {
                state.slot = tiles.size();
                tileSlot = new ArrayList<Tile>(1);

                tiles.add(tileSlot);
            } else {
                tileSlot = tiles.get(state.slot);

                if (tileSlot.get(tileSlot.size() - 1).getZoom() < zoom) {
                    return false;
                }
            }

            tile.setSlot(tile.getSlot() + 1);
            tileSlot.add(tile);

            added = true;
        }

        return added;
    }

    /**
     * Decides whether a tile covers any visible cell at the current zoom: its own cell at the same
     * level, its containing cell when it is finer, or any visible cell of its 2^diff square when
     * it is coarser.
     */
    private boolean isTileReady(Tile tile) {
        TileKey key;
        TileKey key2;
        int width;
        
        boolean ready = false;
        int xOffset;

        if (zoom == tile.getZoom()) {
            // Only a negative index is rejected here; cells are indexed row-major from lastRect's
            // corner.
            xOffset = (tile.getTileY() - lastRect.minY) * columns + tile.getTileX() - lastRect.minX;

            if (xOffset >= 0 && states.get(xOffset).loaded) {
                ready = true;
            }
        } else if (zoom < tile.getZoom()) {
            key = new TileKey(tile.getSource(), zoom);
            xOffset = (key.tileY - lastRect.minY) * columns + key.tileX - lastRect.minX;

            ready = states.get(xOffset).loaded;
        } else {
            // Shift binds more loosely than minus, so this is 1 << (zoom - tile level); two levels
            // coarser gives 4.
            width = 1 << zoom - tile.getZoom();
            key = new TileKey(tile.getSource(), zoom);
            key2 = new TileKey(key);

            for (int i = 0; i < width; i++) {
                key2.tileY = key.tileY + i;

                for (int j = 0; j < width; j++) {
                    key2.tileX = key.tileX + j;

                    // Only cells inside viewRect are looked up, which keeps the index inside the
                    // grid built from the padded range.
                    if (viewRect.containsTile(key2)) {
                        xOffset = (key2.tileY - lastRect.minY) * columns + key2.tileX - lastRect.minX;

                        if (states.get(xOffset).loaded) {
                            ready = true;
                            break;
                        }
                    }
                }

                if (ready) {
                    break;
                }
            }
        }

        return ready;
    }

    /**
     * Starts draining only when no background load is running; a running load continues the queue
     * itself through onTileLoaded.
     */
    private void processQueue() {
        if (!busy) {
            drainQueue();
        }
    }

    /**
     * Uploads the shared background-decoded bitmap to a new texture id when the tile has data, is
     * pending and the layer has no pending change; otherwise it stores priority 0.
     */
    private void applyBitmap(TileCache.Entry tile) {
        int priority;

        priority = 0;

        if (tile.getData() != null && tile.isPending()) {
            if (bitmap != null && !changed) {
                priority = map.updateTexture(bitmap, tileSet.acquireId());
            }
        }

        tile.setPriority(priority);
    }

    /**
     * Same as applyBitmap, but decodes the tile's bytes on the calling thread; classifyTiles uses
     * it.
     */
    private void loadBitmap(TileCache.Entry tile) {
        byte[] data;
        int priority;
        Bitmap decoded;

        priority = 0;

        data = tile.getData();

        if (data != null && tile.isPending()) {
            decoded = BitmapFactory.decodeByteArray(data, 0, data.length);

            if (decoded != null && !changed) {
                priority = map.updateTexture(decoded, tileSet.acquireId());
            }
        }

        tile.setPriority(priority);
    }

    /**
     * Runs one tile's fetch and decode off the GL thread and hands the result back to the GL
     * thread through queueEvent.
     */
    private void loadInBackground(final Tile tile) {
        busy = true;

        logger.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data;

                if (tile != null) {
                    // The tile is requested here if it is still unloaded.
                    if (tile.getState() < Tile.STATE_LOADED) {
                        store.requestLoad(tile, 0);
                    }

                    if (tile.getData() != null) {
                        data = tile.getData();
                        // Decodes into the shared field and reuses the previous bitmap through
                        // decodeOptions.
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions());
                    }
                }

                // Holding the layer lock keeps the map check and the hand-off consistent with
                // setMap; when the layer is detached, no callback is queued.
                synchronized (TileMapLayer.this) {
                    if (map != null) {
                        map.getGlView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                onTileLoaded(tile);
                            }
                        });
                    }
                }
            }
        });

    }

    private void onTileLoaded(Tile tile) {
        // A tile that became drawable in the meantime is not uploaded again.
        if (tile != null && tile.getState() < Tile.STATE_PRIORITY) {
            applyBitmap((TileCache.Entry) tile);

            if (tile.isRetained()) {
                int index = drawnTiles.size();

                for (int i = 0; i < drawnTiles.size(); i++) {
                    // Inserts before the first drawn tile of a higher level, keeping drawnTiles
                    // in ascending level order.
                    if (drawnTiles.get(i).getZoom() > tile.getZoom()) {
                        index = i;
                        break;
                    }
                }

                // The newly drawn tile lowers the outstanding count and covers its cells, which
                // releases their placeholders.
                pendingCount--;
                drawnTiles.add(index, tile);
                markTiles(tile.getSource());
            }
        }


        // Each completion starts the next load, so tiles are processed one at a time.
        drainQueue();
    }

    /**
     * Pops tiles until one is not yet drawable and starts its background load; drawable tiles are
     * dropped. An empty queue ends the chain, notifies the map and clears busy.
     */
    private void drainQueue() {
        Tile t;
        boolean done;

        done = false;

        while (pendingTiles.size() > 0) {
            t = pendingTiles.pop();

            if (t.getState() < Tile.STATE_PRIORITY) {
                // The first non-retained tile means all retained tiles ahead of it have been
                // processed, so the map is notified then.
                notifyMapIfPending(!t.isRetained());
                done = true;
                loadInBackground(t);
                break;
            }
        }

        if (!done) {
            notifyMapIfPending(true);
            busy = false;
        }
    }

    /**
     * Calls removeVisibleLayer on the map at most once per classify pass, only when force is true
     * and a notification is owed.
     */
    private void notifyMapIfPending(boolean force) {
        if (notifyPending && force) {
            notifyPending = false;

            synchronized (this) {
                if (map != null) {
                    map.removeVisibleLayer(this);
                }
            }
        }
    }

    /**
     * Drops cell i's placeholder list: each tile in it loses one slot count and leaves drawnTiles
     * when the count reaches 0; indexes outside the grid are ignored.
     */
    private void releaseSlot(int i) {
        ArrayList<Tile> slot;
        TileState state;

        if (i >= 0 && i < tileCount) {
            state = states.get(i);
            if (state.slot != -1) {
                slot = tiles.get(state.slot);

                for (Tile tile : slot) {
                    tile.setSlot(tile.getSlot() - 1);

                    if (tile.getSlot() == 0) {
                        drawnTiles.remove(tile);
                    }
                }

                state.slot = -1;
                slot.clear();
            }
        }
    }

    private void clearPending() {
        pendingTiles.clear();
    }

    private BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inMutable lets the decoded bitmap serve as inBitmap for the next decode, and
        // inSampleSize 1 decodes at full size.
        opts.inMutable = true;
        opts.inSampleSize = 1;

        if (bitmap != null) {
            opts.inBitmap = bitmap;
        }

        return opts;
    }
}
