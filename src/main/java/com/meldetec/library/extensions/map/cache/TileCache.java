/*
 * Caches tile entries by key under a byte-size limit and a limit on pinned entries, using a map
 * plus two intrusive doubly linked lists: an LRU list and a pending list of PRIORITY entries.
 * Entries come from createEntry as inner objects, so each state change calls onStateChanged, which
 * adjusts totalSize and pinnedCount, relinks the entry and trims. Eviction works from the tails:
 * trimSize drops data and trimPinned clears priority. Freed priority ids are pooled for acquireId,
 * and tick advances the clock that moveToFront stamps into generations.
 */
package com.meldetec.library.extensions.map.cache;

import android.support.v4.util.LongSparseArray;

import com.meldetec.library.extensions.geo.TileKey;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class TileCache {

    private final LongSparseArray<Entry> entries;
    /**
     * Most recently touched entry; following newerLru walks toward tail, and olderLru walks back
     * toward head.
     */
    private Entry head = null;
    private Entry tail = null;
    private Entry pendingHead = null;
    private Entry pendingTail = null;
    private int maxCount;
    private int clock;
    /**
     * Recycled priority ids used as a stack: the last id freed is the first one acquireId returns.
     */
    private ArrayDeque<Integer> freeIds;
    private int totalSize = 0;
    private int maxSize;
    private int pinnedCount = 0;

    public TileCache(int max, int maxCount) {
        this.entries = new LongSparseArray<>(100);
        this.maxSize = max;
        this.maxCount = maxCount;
        this.clock = 0;
        this.freeIds = new ArrayDeque<>();
    }

    public Entry createEntry(TileKey tileKey) { return new Entry(tileKey); }

    /**
     * The generation test reads the LRU head, not pendingHead. When useLru is set, the entry has
     * just become head with the same generation, so only the pending-only call from onStateChanged
     * can reach insertByGeneration.
     */
    private void touch(Entry entry, boolean usePend, boolean useLru) {

        if(useLru) {
            moveToFront(entry);
        }

        if(usePend) {
            if(pendingHead != null && head.generation > entry.generation) {
                insertByGeneration(entry);
            }
            else if(entry != pendingHead) {
                addToPending(entry);
            }
        }
    }

    /**
     * The clock is stamped even when the entry is already head. The tail check below makes the
     * first entry of an empty list both head and tail.
     */
    private void moveToFront(Entry entry) {

        entry.generation = clock;
        if(entry != head) {

            if(entry.olderLru != null) {
                entry.olderLru.newerLru = entry.newerLru;
            }

            if(entry.newerLru != null) {
                entry.newerLru.olderLru = entry.olderLru;
            } else if(entry == tail) {
                tail = entry.olderLru;
            }

            if(tail == null) {
                tail = entry;
            }

            if(head != null) {
                head.olderLru = entry;
            }

            entry.olderLru = null;
            entry.newerLru = head;
            head = entry;
        }
    }

    private void addToPending(Entry entry) {

        if (entry.olderPending != null) {
            entry.olderPending.newerPending = entry.newerPending;
        }

        if (entry.newerPending != null) {
            entry.newerPending.olderPending = entry.olderPending;
        } else if (entry == pendingTail) {
            pendingTail = entry.olderPending;
        }

        if (pendingTail == null) {
            pendingTail = entry;
        }

        if (pendingHead != null) {
            pendingHead.olderPending = entry;
        }

        entry.olderPending = null;
        entry.newerPending = pendingHead;
        entry.pending = true;
        pendingHead = entry;
    }

    /**
     * Expects generations to fall from pendingHead onward. It stops at the first entry no newer
     * than this one and links the entry just before it, or at the tail if none is found. Example:
     * 9, 7, 4 with an entry of 5 gives 9, 7, 5, 4.
     */
    private void insertByGeneration(Entry entry) {

        Entry insert = pendingHead;
        entry.pending = true;

        while (insert != null && insert.generation > entry.generation) {
            insert = insert.newerPending;
        }

        if (entry.olderPending != null) {
            entry.olderPending.newerPending = entry.newerPending;
        }

        if (entry.newerPending != null) {
            entry.newerPending.olderPending = entry.olderPending;
        } else if (entry == pendingTail) {
            pendingTail = entry.olderPending;
        }

        if (insert == null) {

            if (pendingTail != null) {
                pendingTail.newerPending = entry;
            }
            entry.olderPending = pendingTail;
            entry.newerPending = null;
            pendingTail = entry;
        }
        else {

            entry.olderPending = insert.olderPending;
            if (entry.olderPending != null) {
                entry.olderPending.newerPending = entry;
            }
            entry.newerPending = insert;
            insert.olderPending = entry;
            if (insert == pendingHead) {
                pendingHead = entry;
            }
        }
    }

    /**
     * A hit moves the entry to the LRU front and, if it is pinned, to the pending front; a miss
     * returns null and changes nothing.
     */
    public Entry get(long key) {

        Entry entry = entries.get(key);
        if(entry != null) {
            touch(entry, entry.getState() == Tile.STATE_PRIORITY, true);
        }
        return entry;
    }

    public void put(Entry entry) {

        if(entry != null) {

            boolean hasPriority = entry.getState() == Tile.STATE_PRIORITY;

            // A state of at least LOADED covers both LOADED and PRIORITY, so only entries holding
            // data can push totalSize over the limit.
            if(entry.getState() >= Tile.STATE_LOADED) {

                // Size and pin were already counted by onStateChanged when the state was set.
                // Trimming happens before this entry is linked, so the new entry cannot be evicted
                // by its own put.
                if(totalSize > maxSize)  {
                    trimSize(maxSize);
                }
                if(hasPriority) {
                    if(pinnedCount > maxCount) {
                        trimPinned(maxCount);
                    }
                }
            }
            entries.put(entry.getKey(), entry);
            touch(entry, hasPriority, true);
        }
    }

    public void touch(Entry entry) {

        if(entry != null) {
            touch(entry, entry.getState() == Tile.STATE_PRIORITY, true);
        }
    }

    private void trimSize(int maxSize) {

        Entry current;
        // Ends when totalSize fits or the list is empty; pinned tail entries lose their data and
        // their pin as well.
        while(totalSize > maxSize && (current = tail) != null) {

            // Dropping data moves the entry to EMPTY, which through onStateChanged releases its size
            // and unlinks it from the LRU list. Zero-size entries are unlinked directly. Either way
            // the tail advances.
            if(current.getSize() > 0) {
                current.setData(null);
            }
            else {
                detach(current, false, true);
            }
        }
    }

    private void trimPinned(int maxCount) {

        Entry current;
        while(pinnedCount > maxCount && (current = pendingTail) != null) {

            // Unpinning an entry that has data moves it to LOADED, which only leaves the pending
            // list, so it stays cached. One without data goes to EMPTY and leaves the map too. A
            // retained tail stops the trim even above the limit.
            if(!current.isRetained()) {
                current.setPriority(0);
            }
            else {
                break;
            }
        }
    }

    public void tick() {

        clock++;
        // The limit is 1000 below Integer.MAX_VALUE. Past it, subtracting the tail's generation
        // from every entry and from clock keeps their order with room to grow. Example: tail
        // 2147400000 and clock 2147482648 become 0 and 82648.
        if(clock <= 2147482647) {
            return;
        }

        Entry current = tail;
        if(current != null) {

            int minGeneration = current.generation;
            for (int c = 0; c < entries.size(); c++) {
                current = entries.valueAt(c);
                current.generation -= minGeneration;
            }
            clock -= minGeneration;
        }
        else {
            clock = 0;
        }
    }

    public int acquireId() { return freeIds.size() > 0 ? freeIds.pop() : 0; }

    public void makeRoomFor(int count) {

        // Trims against a lowered limit so that count new pins fit under maxCount. Example:
        // maxCount 10, pinnedCount 9 and count 3 unpin from the pending tail until 7 remain or a
        // retained entry stops it.
        int newMax = maxCount - count;
        if(newMax < pinnedCount) {
            trimPinned(newMax);
        }
    }

    private void recycleId(Integer priority) {

        if(priority != 0) {
            freeIds.push(priority);
        }
    }

    /**
     * resetPriority skips the callback, so ids are gathered here and pinnedCount is zeroed in
     * bulk. The result lists the ids taken from pinned entries, then every pooled id, and the pool
     * ends empty. Entries stay in the LRU list and the map.
     */
    public ArrayList<Integer> releaseAll() {

        ArrayList<Integer> ids = new ArrayList<>();
        Entry current;
        while((current = pendingHead) != null) {

            if(current.getPriority() != 0) {
                ids.add(current.getPriority());
            }
            current.resetPriority();
            pendingHead = current.newerPending;
            current.newerPending = null;
            current.olderPending = null;
        }

        pendingTail = null;
        pinnedCount = 0;
        ids.addAll(freeIds);
        freeIds.clear();
        return ids;
    }

    /**
     * Leaving the LRU list also removes the entry from the map, which is how eviction happens. The
     * cleared links let a later relink treat the entry as unlinked.
     */
    private void detach(Entry entry, boolean usePend, boolean useLru) {

        if(usePend) {

            if(entry == pendingHead) {
                pendingHead = entry.newerPending;
            }

            if(entry == pendingTail) {

                pendingTail = entry.olderPending;

                if(entry.olderPending != null) {
                    entry.olderPending.newerPending = null;
                }
            }

            else {

                if (entry.olderPending != null) {
                    entry.olderPending.newerPending = entry.newerPending;
                }

                if (entry.newerPending != null) {
                    entry.newerPending.olderPending = entry.olderPending;
                }
            }

            entry.pending = false;
            entry.newerPending = null;
            entry.olderPending = null;
        }

        if(useLru) {

            if(entry == head) {
                head = entry.newerLru;
            }

            if(entry == tail) {

                tail = entry.olderLru;

                if(entry.olderLru != null) {
                    entry.olderLru.newerLru = null;
                }
            }

            else {

                if(entry.olderLru != null) {
                    entry.olderLru.newerLru = entry.newerLru;
                }

                if(entry.newerLru != null) {
                    entry.newerLru.olderLru = entry.olderLru;
                }
            }

            entry.olderLru = null;
            entry.newerLru = null;
            entries.remove(entry.getKey());
        }
    }

    /**
     * Runs before Entry stores the new state, so getState still gives oldState, and data and
     * priority are whatever Tile has not yet changed.
     */
    private void onStateChanged(Entry entry, int state, int oldState) {

        if (oldState < state) {

            if(state == Tile.STATE_LOADED) {
                totalSize += entry.getSize();
                // The entry that just got its data becomes the newest, so trimming can't drop it
                // halfway through its own state change.
                moveToFront(entry);
                trimSize(maxSize);
            }
            else if (state == Tile.STATE_PRIORITY) {
                // The pin is counted and trimmed before the entry is linked, so an unlinked entry
                // cannot be picked by the walk from pendingTail. The pending-only touch leaves its
                // LRU position alone.
                pinnedCount++;
                trimPinned(maxCount);
                if(entry.newerPending == null && entry.olderPending == null) {
                    touch(entry, true, false);
                }
            }
        }
        else {

            // keepSize true means the size is subtracted and the entry leaves the LRU list and the
            // map. Example: a pinned 4096-byte tile set to no data returns its id, lowers
            // pinnedCount by one and totalSize by 4096, and leaves both lists.
            boolean prioritized = oldState == Tile.STATE_PRIORITY;
            boolean keepSize = false;

            if(prioritized) {
                recycleId(entry.getPriority());
                pinnedCount--;
                keepSize = state < Tile.STATE_LOADED;
            }
            else if(oldState == Tile.STATE_LOADED) {
                keepSize = true;
            }

            if(keepSize) {
                totalSize -= entry.getSize();
            }

            detach(entry, prioritized, keepSize);
        }
    }

    public class Entry extends Tile {

        private Entry newerLru = null;
        private Entry olderLru = null;
        private Entry newerPending = null;
        private Entry olderPending = null;
        private int generation;
        boolean pending = false;

        Entry(TileKey tileKey) {
            super(tileKey);
        }

        @Override
        protected void setState(int state) {

            if(state != this.state) {
                // Notifying first means this entry still reports its old state during
                // onStateChanged and during any trim that it triggers.
                onStateChanged(this, state, this.state);
                this.state = state;
            }
        }

        public void setPending(boolean pending) { this.pending = pending; }
        public boolean isPending() { return pending; }
    }
}
