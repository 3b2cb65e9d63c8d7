/*
 * Adapts the untyped LruCache callbacks to Source keys and CacheEntry values. Each entry's weight
 * comes from size(), eviction is allowed only while isLoaded() is true, and release() is called on
 * an entry when it is removed.
 */
package com.meldetec.rutando.rcisneros.resource;

import com.meldetec.library.extensions.b.LruCache;

public class ResourceCache extends LruCache
{
	public static abstract class CacheEntry
	{
		protected int size() { return 0; }
		protected void setLoaded(boolean loaded) {}
		/**
		 * Default entries count as zero and always report loaded, so canEvict always allows them
		 * to go.
		 */
		protected boolean isLoaded() { return true; }
		protected void release() {}
	}

	public ResourceCache(int maxSizeInBytes) {

		super(maxSizeInBytes);
	}

	protected int sizeOf(Source key, CacheEntry entry) {
		return entry.size();
	}

	protected void onRemoved(boolean evicted, Source key, CacheEntry oldEntry, CacheEntry newEntry) {
		if(oldEntry!=null)
			oldEntry.release();
	}

	@Override
	protected void entryRemoved(boolean evicted, Object key, Object oldEntry, Object newEntry) {
		onRemoved(evicted, (Source)key, (CacheEntry)oldEntry, (CacheEntry)newEntry);
	}

	@Override
	protected int sizeOf(Object key, Object entry) {
		return sizeOf((Source)key, (CacheEntry)entry);
	}

	protected boolean canEvict(Source key, CacheEntry item) {
		return item.isLoaded();
	}

	@Override
	protected boolean canEvict(Object key, Object item) {
		return canEvict((Source)key, (CacheEntry)item);
	}
}
