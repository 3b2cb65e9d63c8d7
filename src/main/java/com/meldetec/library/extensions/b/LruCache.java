/*
 * Keeps key-value pairs up to a total weight and evicts the least recently used ones first. A
 * HashMap finds entries by key, while a doubly linked chain of Entry nodes records recency: get
 * and put move or add a node at head, and trimToSize walks from tail toward head, removing
 * evictable entries until the total weight fits. All map, chain and counter changes happen while
 * holding the cache's own monitor. put calls entryRemoved for a replaced value after releasing
 * that lock, whereas evictions call it from inside the synchronized trimToSize. Subclasses shape
 * behaviour through sizeOf, canEvict, isRecycled and entryRemoved.
 */
package com.meldetec.library.extensions.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Thread-safe LRU cache that keeps at most maxSize units of weight, as measured by sizeOf.
 * Entries are chained from tail (least recently used) to head (most recently used). Subclasses can
 * hook entryRemoved, sizeOf and canEvict.
 */
public class LruCache<K, V>
{
    protected static class Entry<K, V>
    {
        private V value;
        private K key;

        /**
         * prev points toward the tail (older entries) and next toward the head (newer entries), as
         * addToHead sets them.
         */
        Entry<K, V> prev, next;

        //------------------------------------------------------------------------------------------------------------------
        public Entry(K key, V value)
        {
            this.value = value;
            this.key = key;
        }

        //------------------------------------------------------------------------------------------------------------------
        @Override
        public boolean equals(final Object o) {
            return value != null && value.equals(o);
        }

        //------------------------------------------------------------------------------------------------------------------
        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------

    private Entry<K, V> head;
    /**
     * Oldest entry; head and tail are null together when the chain is empty.
     */
    private Entry<K, V> tail;

    /**
     * Maps each key to its chain node; every removal updates both the map and the chain so they
     * hold the same nodes.
     */
    private final HashMap<K, Entry<K, V>> map;
    /**
     * Sum of sizeOf over all entries, not the entry count. With the default weight of 1 the two
     * are equal.
     */
    private int size;
    private int maxSize;
    private int putCount;
    private int evictionCount;
    /**
     * hitCount and missCount feed the hit rate reported by toString.
     */
    private int hitCount;
    private int missCount;

    //------------------------------------------------------------------------------------------------------------------
    public LruCache(final int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // Initial capacity 0; the HashMap resizes itself as entries are added.
        this.map = new HashMap<K, Entry<K, V>>(0, 0.75f);
        this.head = null;
        this.tail = null;
    }

    //Double linked list operations

    //------------------------------------------------------------------------------------------------------------------
    private void moveToHead(Entry<K, V> entry)
    {
        // The head is already most recent, and unlinking and re-adding it would give the same
        // chain.
        if (entry == head) return;
        unlink(entry);
        addToHead(entry);
    }

    //------------------------------------------------------------------------------------------------------------------
    private void addToHead(Entry<K, V> entry)
    {
        // The old head's next gets the new node; on an empty chain the node also becomes the tail.
        if (head != null)
            head.next = entry;
        else tail = entry;

        entry.prev = head;
        entry.next = null;

        head = entry;
    }

    //------------------------------------------------------------------------------------------------------------------
    private void unlink(Entry<K, V> entry)
    {
        // Bridges the neighbours around the node: no next means it was the head, no prev means it
        // was the tail, so those ends move inward. For a single-node chain both ends become null.
        if (entry.next != null) entry.next.prev = entry.prev;
        else head = entry.prev;

        if (entry.prev != null) entry.prev.next = entry.next;
        else tail = entry.next;

        // Clearing the node's own links lets addToHead reuse it, as moveToHead does.
        entry.prev = null;
        entry.next = null;
    }

    /**
     * Evict All
     *
     * @return the evicted size freed.
     */
    public final int evictAllCountingFreed()
    {
        int oldsize = size;
        // Target -1 without forcing removes every entry canEvict accepts and keeps the refused
        // ones; the drop in total weight is returned.
        trimToSize(-1, false);
        return oldsize - size;
    }

    //------------------------------------------------------------------------------------------------------------------
    public final V get(final K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        V result = null;
        Entry<K, V> entry;
        synchronized (this) {
            entry = map.get(key);
            if (entry != null && isRecycled(key, entry.value)) {
                // A value recycled behind the cache's back is dropped and counts as a miss.
                map.remove(key);
                unlink(entry);
                // Uses the current sizeOf result, so it must match what put added for this entry.
                size -= sizeOf(key, entry.value);
                entry = null;
            }
            if (entry != null) {
                // A hit makes the entry most recent, so it becomes the last candidate for
                // eviction.
                moveToHead(entry);
                hitCount++;
                result = entry.value;
            } else {
                missCount++;
            }
        }
        return result;
    }

    //------------------------------------------------------------------------------------------------------------------
    public final V put(final K key, final V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        Entry<K, V> oldValue;
        // Built before taking the lock; only the map and chain updates need it.
        final Entry<K, V> newValue = new Entry<K, V>(key, value);
        synchronized (this) {
            ++putCount;
            // Example with default weight: replacing a key takes size from 5 to 6, then back to 5
            // once the old node's weight is removed.
            size += sizeOf(key, value);
            oldValue = map.put(key, newValue);
            if (oldValue != null) {
                unlink(oldValue);
                // The old weight is recomputed with the same key, so sizeOf must return the same
                // result for the same key and value.
                size -= sizeOf(key, oldValue.value);
            }
            // The new node becomes head whether the key was new or replaced, so a replaced key
            // also counts as recently used.
            addToHead(newValue);
        }
        if (oldValue != null) {
            // Called after the lock is released, with evicted=false and the new value.
            entryRemoved(false, key, oldValue.value, value);
        }
        // Example: maxSize 3 with entries weighing 1, a fourth put makes size 4 and the tail entry
        // is evicted if canEvict allows.
        trimToSize(maxSize, false);
        return oldValue != null ? oldValue.value : null;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setMaxSize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }

        boolean reduce;
        synchronized (this) {
            // Only a smaller limit can leave the cache over budget, so raising it skips trimming.
            reduce = maxSize < this.maxSize;
            this.maxSize = maxSize;
        }
        // si hemos reducido el tamaño, vamos a purgar elementos
        if (reduce) trimToSize(maxSize, false);
    }

    //------------------------------------------------------------------------------------------------------------------
    protected synchronized void trimToSize(final int maxSize, final boolean forceall) {
        // Starts at the oldest entry and steps toward head via next, which is read before unlink
        // clears it.
        Entry<K, V> curEntry = tail;
        if (tail == null) return;
        while (size > maxSize) {
            Entry<K, V> nextEntry = curEntry.next;
            // Entries canEvict refuses are skipped, not removed, so the loop can reach the head
            // with size still above maxSize and stop there.
            if (forceall || canEvict(curEntry.key, curEntry.value)) {
                map.remove(curEntry.key);
                unlink(curEntry);
                size -= sizeOf(curEntry.key, curEntry.value);
                evictionCount++;
                // Runs inside this synchronized method, holding the cache's lock, with newValue
                // null.
                entryRemoved(true, curEntry.key, curEntry.value, null);
            }
            if (nextEntry != null) {
                curEntry = nextEntry;
            } else {
                break;
            }
        }

        // A negative total, or a nonzero total with no entries, means sizeOf returned different
        // values for the same entry at different times.
        if (size < 0 || (map.isEmpty() && size != 0)) {
            throw new IllegalStateException(getClass().getName() + ".sizeOf() is reporting inconsistent results!");
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Entry removed.
     *
     * @param evicted  the evicted
     * @param key      the key
     * @param oldValue the old value
     * @param newValue the new value
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }

    /**
     * Reduce size by
     *
     * @param amount the amount
     * @return the size freed.
     */
    public synchronized int reduceSizeBy(final int amount)
    {
        int oldsize = size;
        // Target is current minus amount: size 10 and amount 4 trims to 6 and returns 4, or less
        // if canEvict refuses some entries.
        trimToSize(oldsize - amount, false);
        return oldsize - size;
    }

    //------------------------------------------------------------------------------------------------------------------
    protected int sizeOf(K key, V value) {
        // Default weight 1 makes size count entries. Overrides must return the same value for the
        // same key and value each time, or the size checks in trimToSize can throw.
        return 1;
    }

    //------------------------------------------------------------------------------------------------------------------
    public final void evictAll() {
        // Target -1 with forcing removes every entry regardless of canEvict, since any size of 0
        // or more exceeds -1; entryRemoved is called for each one.
        trimToSize(-1, true);
    }

    //------------------------------------------------------------------------------------------------------------------
    public final synchronized int size() {
        return size;
    }

    //------------------------------------------------------------------------------------------------------------------
    protected boolean canEvict(K key, V value) {
        // Returning false keeps an entry through trimming.
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------
    protected boolean isRecycled(K key, V value) {
        // Checked by get: true makes get drop the entry and report a miss.
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * A snapshot of the values, most recently used first.
     */
    public final synchronized List<V> values() {
        ArrayList<V> values = new ArrayList<V>(map.size());
        // Walks from head along prev, the reverse of trimToSize's order; the result is a new
        // ArrayList, so later cache changes do not alter it.
        for (Entry<K, V> entry = head; entry != null; entry = entry.prev)
            values.add(entry.value);
        return values;
    }

    //------------------------------------------------------------------------------------------------------------------
    public final synchronized int maxSize() {
        return maxSize;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public final synchronized String toString() {
        int accesses = hitCount + missCount;
        // Integer percentage, truncated: 2 hits and 1 miss gives 66, and no accesses gives 0
        // instead of dividing by zero.
        int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format(Locale.ENGLISH, "JGLruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                maxSize, hitCount, missCount, hitPercent);
    }

}
