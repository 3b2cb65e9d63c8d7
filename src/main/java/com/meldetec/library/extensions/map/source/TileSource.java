package com.meldetec.library.extensions.map.source;

import com.meldetec.library.extensions.map.cache.Tile;

/**
 * Where a tile layer gets the image bytes of its tiles.
 */
public abstract class TileSource {

    public abstract int getMaxAttempts(Tile tile);

    public abstract boolean open();

    /**
     * Fills the tile's data; false when this attempt found none.
     */
    public abstract boolean loadTile(Tile tile, int attempt);

    public abstract void close();

    /**
     * Tries to load the tile from the given attempt on, until one succeeds or getMaxAttempts is
     * reached, so a first attempt at or past the maximum loads nothing.
     */
    public void requestLoad(Tile tile, int firstAttempt) {
        for (int attempt = firstAttempt; attempt < getMaxAttempts(tile); attempt++) {
            if (loadTile(tile, attempt)) break;
        }
    }

    /**
     * Keeps the source open across the loads up to endBatch.
     */
    public void beginBatch() {
        open();
    }

    public void endBatch() {
        close();
    }

    /**
     * Tiles of a non-zero rank are fetched before the others; every tile ranks 0 here.
     */
    public int sourceRank(Tile tile) {
        return 0;
    }
}
