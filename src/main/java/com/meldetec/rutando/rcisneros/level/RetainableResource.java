/*
 * Base for objects that wrap a resource, which also serves as their id, and count how often each
 * level is held. When getLevelCount is positive, retains are counted per level; otherwise only a
 * bitmask of held levels is kept, and in both modes retainMask has a bit set while a level is
 * held. retain and release go through the subclass's loadLevel and unloadLevel. ItemCache retains
 * entries when stored and releases them when replaced or removed, Registry keeps one shared
 * instance per key, and the static releaseAll helpers release each element and then clear the
 * collection.
 */
package com.meldetec.rutando.rcisneros.level;

import android.util.Log;

import com.meldetec.library.extensions.cache.BaseCache;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.resource.Resource;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class RetainableResource<T> implements TaskCallback, Retainable {

    public static class ItemCache<K, T extends RetainableResource<K>>
            extends BaseCache<K, T> {

        public ItemCache(int maxSize) {
            super(maxSize);
        }

        protected void onItemChanged(boolean evicted,
                                     K oldId, T oldItem, T newItem) {
            // The new entry is retained before the old one is released, so an entry stored again
            // over itself never drops to zero in between.
            if (newItem != null)
                newItem.retain();
            if (oldItem != null)
                oldItem.release();
        }

        @Override
        protected void onEntryRemoved(boolean evicted, Object key,
                                      Object oldValue, Object newValue) {
            onItemChanged(evicted, (K) key, (T) oldValue, (T) newValue);
        }

        protected boolean isReusable(T item) {
            // Only entries with fewer than two total retains may be evicted; for example, an item
            // with a total of 1 can go, one with 2 cannot.
            return item.canLoadMore();
        }

        @Override
        protected boolean canEvict(Object value) {
            return isReusable((T) value);
        }
    }

    /**
     * One shared instance per key; purge drops the entries whose level 0 is no longer retained,
     * or every entry when all is set.
     */
    public static class Registry<K, V extends RetainableResource<?>> extends HashMap<K, V> {

        public Registry(int capacity) {
            super(capacity);
        }

        public void purge(boolean all) {
            // Removal goes through the iterator, so entries can be dropped while the values are
            // being walked.
            Iterator<V> iterator = values().iterator();
            while (iterator.hasNext()) {
                V value = iterator.next();
                if (all || !value.isLoaded(0))
                    iterator.remove();
            }
        }
    }

    public static void releaseAll(Iterator iterator, int levelMask) {
        if (iterator != null) {
            while (iterator.hasNext()) {
                ((RetainableResource) iterator.next()).releaseLevel(levelMask);
            }
        }
    }

    public static void releaseAll(List list) {
        // Mask 1 stands for level 0's bit, the same value retain passes.
        releaseAll(list, 1);
    }

    public static void releaseAll(List list, int levelMask) {
        if (list != null) {
            releaseAll(list.iterator(), levelMask);
            // The list is cleared after release so it no longer holds items it has released.
            list.clear();
        }
    }

    public static void releaseAll(Map map) {
        releaseAll(map, 1);
    }

    public static void releaseAll(Map map, int levelMask) {
        if (map != null) {
            releaseAll(map.values().iterator(), levelMask);
            map.clear();
        }
    }

    /**
     * Null when getLevelCount is zero or less, which switches every method to mask-only tracking.
     */
    private final int[] levelCounts;
    /**
     * In counting mode, the sum of all level counts; in mask mode, it rises only when a bit is
     * newly set and falls only when a set bit is cleared.
     */
    private int totalRetains;

    private int retainMask;
    private boolean ready;

    protected T resource;

    /**
     * A null item turns the ready mask into 0; otherwise the item is restored from its cache or
     * loaded from db at level 2, and the mask is returned unchanged.
     */
    protected int loadInto(Resource item, JGDatabase db, int readyMask) {
        if (item != null) {
            if (!item.restoreFromCache())
                item.load(db, 2);
        }
        else
            readyMask = 0;

        return readyMask;
    }

    protected int queueIfNotLoaded(Resource item, ArrayDeque<Resource> readyQueue,
                                   int readyMask) {
        // Unlike loadInto, a null item leaves the mask as is; only an item that cannot be restored
        // is queued and clears the mask.
        if (item != null && !item.restoreFromCache()) {
            readyQueue.add(item);
            readyMask = 0;
        }

        return readyMask;
    }

    public RetainableResource(T resource) {
        this.resource = resource;

        // getLevelCount runs before any subclass constructor body, so it must not depend on
        // subclass fields.
        final int levelCount = this.getLevelCount();
        if (levelCount > 0) {
            this.levelCounts = new int[levelCount];
            for (int i = 0; i < levelCount; ++i) {
                this.levelCounts[i] = 0;
            }
        } else
            this.levelCounts = null;

        this.totalRetains = 0;

        this.reset();
    }

    public T getResource() {
        return this.resource;
    }

    /**
     * The wrapped resource doubles as the identity key.
     */
    public T getId() {
        return this.resource;
    }

    protected void reset() {
        this.retainMask = 0;
        this.ready = false;
    }

    protected int computeMask(int levelMask) {
        // Evaluates to retainMask & levelMask, the requested levels already held; for example, a
        // request of 0b101 with retainMask 0b100 gives 0b100.
        return ((~levelMask) ^ this.retainMask) & levelMask;
    }

    public synchronized boolean isLoaded(int level) {
        return this.levelCounts != null? this.levelCounts[level] > 0
                : (1 << level & this.retainMask) != 0;
    }

    protected synchronized boolean canLoadMore() {
        return this.totalRetains < 2;
    }

    protected synchronized boolean tryRetain(int level) {
        // Synchronized wrapper; doRetain itself takes no lock.
        return this.doRetain(level);
    }

    protected boolean doRetain(int level) {
        boolean retained = false;
        if (this.levelCounts != null) {
            if (level < this.levelCounts.length) {
                ++this.totalRetains;
                ++this.levelCounts[level];
                // Returns true only for the first retain of a level, count 0 to 1; a second
                // retain, count 1 to 2, returns false and leaves the mask as it is.
                if (this.levelCounts[level] <= 1) {
                    this.retainMask |= 1 << level;
                    retained = true;
                }
            }
            else
                Log.e("RCisneros", this.getClass().getSimpleName() + ": Try to load "
                        + "an invalid level: " + level);
        }
        else {
            // In mask mode, repeat retains of a held level do not raise the total, and the call
            // always returns true.
            if ((1 << level & this.retainMask) == 0)
                ++this.totalRetains;
            this.retainMask |= 1 << level;
            retained = true;
        }

        return retained;
    }

    public final void retain() {
        loadLevel(1, null);
    }

    public void load(JGDatabase db) {
        load(db, 1);
    }

    public void load(CursorReader reader) {
        load(reader, 1);
    }

    public final void retainLevel(int level) {
        loadLevel(level, null);
    }

    protected boolean doRelease(int level) {
        final boolean released;
        if (this.levelCounts != null) {
            if (level < this.levelCounts.length) {
                --this.totalRetains;
                --this.levelCounts[level];
                // Reports a release once the count reaches zero; a count below zero is logged but
                // the bit is still cleared.
                if (this.levelCounts[level] <= 0) {
                    if (this.levelCounts[level] < 0)
                        Log.e("RCisneros", this.getClass().getSimpleName() + ": "
                                + "Retained count for level " + level + " less than 0");

                    // XOR with the all-levels mask clears this level's bit; for example, with all
                    // levels 0b111 and level 1, the mask 0b101 turns retainMask 0b011 into 0b001,
                    // and any bits outside the all-levels mask are dropped too.
                    this.retainMask &= (1 << level) ^ this.getAllLevelsMask();
                    released = true;
                } else
                    released = false;
            } else {
                Log.e("RCisneros", this.getClass().getSimpleName() + ": Try to free "
                        + "an invalid level: " + level);
                released = false;
            }
        }
        else {
            if ((1 << level & this.retainMask) != 0)
                --this.totalRetains;
            this.retainMask &= (1 << level) ^ this.getAllLevelsMask();
            released = true;
        }

        return released;
    }

    public final void release() {
        unloadLevel(1, null);
    }

    public final void releaseLevel(int level) {
        unloadLevel(level, null);
    }

    public synchronized void clearLevel(int level) {
        // Is it counting retains per level?
        if (this.levelCounts != null) {
            // Collapses a count above 1 down to 1 and takes the surplus off the total, so that one
            // further release can drop the level to zero; for example, a count of 3 lowers the
            // total by 2.
            if (this.levelCounts[level] > 1) {
                this.totalRetains -= this.levelCounts[level] - 1;
                this.levelCounts[level] = 1;
            }
        }
        this.unloadLevel(1 << level, null);
    }

    protected void releaseItemLevel(Resource item, int level) {
        if (item != null)
            item.releaseLevel(level);
    }

    protected void releaseItemLevelIf(Resource item, int level,
                                      int checkMask, int matchMask) {
        if (item != null) {
            // Releases only when the two masks share at least one bit.
            if ((checkMask & matchMask) != 0)
                item.releaseLevel(level);
        }
    }

    protected void notifyLoaded(LoadListener listener, int level) {
        if (listener != null)
            listener.onLoaded(this, level);
    }

    protected void notifyUnloaded(LoadListener listener, int level) {
        if (listener != null)
            listener.onUnloaded(this, level);
    }

    @Override
    public synchronized void onTaskFinished(LoadTask task) {

    }
}
