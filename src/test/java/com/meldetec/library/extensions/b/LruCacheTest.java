/*
 * Tests LruCache through a subclass that weighs each entry by its text length and can refuse to
 * evict an entry or report one as recycled. Each subclass records the keys removed by eviction, so
 * the tests can check which entry went, how large the cache is and what a later get returns.
 */
package com.meldetec.library.extensions.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LruCacheTest {

    /** Weighs entries by their string length, keeps "pinned" ones and treats "dead" ones as recycled. */
    private static class TextCache extends LruCache<Integer, String> {
        /**
         * Only removals flagged as evictions are recorded, so replacing a value adds nothing here.
         */
        final List<Integer> removed = new ArrayList<>();

        TextCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Integer key, String value) {
            return value.length();
        }

        @Override
        protected boolean canEvict(Integer key, String value) {
            return !value.startsWith("pinned");
        }

        @Override
        protected boolean isRecycled(Integer key, String value) {
            return value.startsWith("dead");
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, String oldValue, String newValue) {
            if (evicted) removed.add(key);
        }
    }

    @Test
    public void evictsLeastRecentlyUsedBySize() {
        TextCache cache = new TextCache(10);
        cache.put(1, "aaaa");
        cache.put(2, "bbbb");
        // Reading 1 makes 2 the least recently used entry. Adding 3 brings the size to 12 of 10,
        // so 2 is evicted and 8 remains.
        cache.get(1);
        cache.put(3, "cccc");
        assertNull(cache.get(2));
        assertEquals("aaaa", cache.get(1));
        assertEquals(8, cache.size());
        assertEquals(List.of(2), cache.removed);
    }

    @Test
    public void keepsEntriesItMayNotEvictAndDropsRecycledOnes() {
        TextCache cache = new TextCache(10);
        cache.put(1, "pinned");
        cache.put(2, "dead");
        // A recycled entry reads as absent and is dropped, so the size falls from 10 to 6.
        assertNull(cache.get(2));
        assertEquals(6, cache.size());
        cache.put(3, "cccc");
        // Adding d makes 11 of 10. The pinned entry may not be evicted, so 3 goes instead, leaving
        // 6 + 1 = 7.
        cache.put(4, "d");
        assertEquals("pinned", cache.get(1));
        assertNull(cache.get(3));
        assertEquals(7, cache.size());
    }
}
