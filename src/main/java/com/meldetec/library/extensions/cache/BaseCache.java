/*
 * Turns LruCache's typed entryRemoved and canEvict hooks into final methods that forward to
 * Object-typed hooks a subclass may override. Both hooks do nothing special by default: the
 * removal hook is empty and the value test allows eviction.
 */
package com.meldetec.library.extensions.cache;

import com.meldetec.library.extensions.b.LruCache;

/**
 * LruCache with untyped hooks: onEntryRemoved and canEvict(value). While disabled, nothing is
 * evicted.
 */
public class BaseCache<K, V> extends LruCache<K, V> {

    private boolean enabled = true;

    public BaseCache(int maxSize) {
        super(maxSize);
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected final void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        onEntryRemoved(evicted, key, oldValue, newValue);
    }

    @Override
    protected final boolean canEvict(K key, V value) {
        // The key is not passed on, so a subclass decides from the value alone, and only while the
        // cache is enabled.
        return enabled && canEvict(value);
    }

    protected void onEntryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
    }

    protected boolean canEvict(Object value) {
        return true;
    }
}
