/*
 * Keeps a resource's raw bytes as they are, and is the fallback subclass for any type
 * Resource.create does not list. Blob data is used directly, while file data is read whole into
 * memory; either way the array becomes the cache entry.
 */
package com.meldetec.rutando.rcisneros.resource;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class BytesResource extends Resource
{
	
	public BytesResource(Source bdResource, boolean cacheable)
	{
		super(bdResource, cacheable);
	}

    @Override
    protected void attachEntry(ResourceCache.CacheEntry entry)
    {
        // Restores the array from a cache hit, so nothing is read again.
        data=((BytesEntry)entry).data;
    }


	@Override
	protected void onFileReady() {

		FileInputStream is=null;
		int fileSize;

		try
		{
			fileSize=(int)file.length();

			data=new byte[fileSize];

			is=new FileInputStream(file);

			// A short read is only logged, and the array keeps its full length with any unread
			// tail left as zeros.
			if(is.read(data, 0, fileSize)!=fileSize)
				Log.e("RCisneros",resource.toString()+" - inconsistent data read compared with fileSize");

		} catch (IOException e)
		{
			e.printStackTrace();
			// Null data makes createCacheEntry return null, so a failed load is never cached.
			data=null;
		} finally
		{
			if(is!=null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

    private static class BytesEntry extends ResourceCache.CacheEntry
    {
        private byte[] data;
        private boolean loaded;

        BytesEntry(byte[] data)
        {
            this.data = data;
        }

        @Override
        protected int size() {
            // The cache weight is the byte count itself.
            return data.length;
        }

        @Override
        protected void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        @Override
        protected boolean isLoaded() {
            return loaded;
        }
    }

	@Override
	protected ResourceCache.CacheEntry createCacheEntry()
	{
		return data != null ? new BytesEntry(data) : null;
	}
	
}
