package com.meldetec.library.extensions.map.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.meldetec.library.extensions.geo.TileKey;

import org.junit.Test;

public class TileCacheTest {

    /** Adds a tile as TileMapLayer does: an empty entry first, its bytes when the source loads them. */
    private TileCache.Entry load(TileCache cache, int x) {
        TileCache.Entry entry = cache.createEntry(new TileKey(x, 0, 15));
        cache.put(entry);
        entry.setData(new byte[100]);
        return entry;
    }

    @Test
    public void oldestTilesGoWhenTheBytesPassTheLimit() {
        TileCache cache = new TileCache(250, 10);
        TileCache.Entry a = load(cache, 0);
        a.setPriority(7);
        TileCache.Entry b = load(cache, 1);
        TileCache.Entry c = load(cache, 2);

        // The third tile pushes the cache past 250 bytes: the oldest goes, and its texture id is
        // handed back for reuse.
        assertNull(a.getData());
        assertNull(cache.get(a.getKey()));
        assertEquals(7, cache.acquireId());
        assertNotNull(cache.get(b.getKey()));

        // Reading b made c the oldest.
        TileCache.Entry d = load(cache, 3);
        assertNull(cache.get(c.getKey()));
        assertNotNull(cache.get(b.getKey()));
        assertNotNull(cache.get(d.getKey()));
    }

    @Test
    public void aTileWhoseBytesArriveLastKeepsThemAndTheOldestLoadedOneGoes() {
        TileCache cache = new TileCache(250, 10);
        TileCache.Entry late = cache.createEntry(new TileKey(9, 0, 15));
        cache.put(late);
        TileCache.Entry b = load(cache, 1);
        load(cache, 2);

        late.setData(new byte[100]);
        assertNotNull(late.getData());
        assertNull(cache.get(b.getKey()));
        // only the bytes still held are counted, so the next tile leaves the late one in place
        TileCache.Entry d = load(cache, 3);
        assertNotNull(cache.get(late.getKey()));
        assertNotNull(cache.get(d.getKey()));
    }
}
