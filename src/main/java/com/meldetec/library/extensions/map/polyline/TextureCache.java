package com.meldetec.library.extensions.map.polyline;

import android.opengl.GLES20;

import com.meldetec.library.extensions.b.LruCache;

import java.util.ArrayList;

/**
 * LRU cache of tiles keyed by tile id. When a tile leaves the cache, its GL texture name is
 * queued. deleteTextures releases the queue later and needs a current GL
 * context.
 */
public class TextureCache extends LruCache<Integer, Tile> {

    protected int limit = 0;

    private int idCounter = 0;

    private ArrayList<Integer> texturesToDelete;

    public TextureCache() {
        this(15, 512);
    }

    public TextureCache(int capacity, int limit) {
        super(capacity);

        this.limit = limit;
        this.idCounter = 0;

        texturesToDelete = new ArrayList<Integer>();
    }

    public void recycle(boolean now) {
        trimToSize(-1, true);

        if (now) {
            deleteTextures();
        } else {
            // Without "now", the queued names are dropped and glDeleteTextures is never called for
            // them.
            texturesToDelete.clear();
        }
    }

    @Override
    protected void entryRemoved(boolean evicted, Integer key, Tile oldValue, Tile newValue) {

        // Texture 0 means none. Resetting it also invalidates every piece of the tile, so the
        // tile is redrawn if it is used again.
        if (oldValue != null && oldValue.getTexture() != 0) {
            texturesToDelete.add(oldValue.getTexture());

            oldValue.setTexture(0);
        }
    }

    public int getLimit() {
        return limit;
    }

    public int nextId() {
        // Ids run 1..Integer.MAX_VALUE and never reach 0 or go negative: at MAX_VALUE the
        // remainder is 0, so the next id is 1.
        idCounter = (idCounter % Integer.MAX_VALUE) + 1;
        return idCounter;
    }

    public void deleteTextures() {

        if (texturesToDelete.size() > 0) {

            int[] textures = new int[texturesToDelete.size()];

            for (int i = 0; i < texturesToDelete.size(); i++) {
                textures[i] = texturesToDelete.get(i);
            }

            texturesToDelete.clear();

            GLES20.glDeleteTextures(textures.length, textures, 0);
        }
    }

}
