/*
 * Decodes a resource into a bitmap drawable, optionally downsampled to a size set through setSize
 * before loading. The source frame size is read first. applyRequestedSize may then swap in a
 * smaller frame while keeping the original in previousFrame, and the bitmap is decoded at that
 * frame. While a downsample is in effect the raw bytes are kept, so getScaledDrawable can decode
 * again at the original frame.
 */
package com.meldetec.rutando.rcisneros.resource;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager.BitmapLruCache;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager.ImageSize;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager.RecyclableBitmapDrawable;

public class ImageResource extends Resource
{
	private RecyclableBitmapDrawable holder=null;
	private ImageSize frame=null,previousFrame=null;
	private int requestedWidth=0,requestedHeight=0;
	
	public ImageResource(Source data, boolean cacheable)
	{
		super(data, cacheable);
	}
	
	private void applyRequestedSize()
	{
		if(frame!=null)
		{
			// Both dimensions must be nonzero to downsample. If downsampledTo gives null, the
			// request is cleared so later calls skip it.
			if(requestedWidth!=0 && requestedHeight!=0)
			{
				ImageSize newFrame = frame.downsampledTo(requestedWidth, requestedHeight);

				if(newFrame!=null)
				{
					previousFrame = frame;
					frame = newFrame;
					return;
				}

				requestedWidth=0;
				requestedHeight=0;
			}

			// A null previousFrame marks that the loaded bitmap is already at the source frame.
			previousFrame = null;
		}
	}
	
	private BitmapDrawable loadScaledDrawable()
	{
		// External resources decode from the file on each call, and retained bytes decode from
		// memory. With neither, the holder that was already loaded is returned.
		return (external) ?
						// file
				BitmapLruCache.loadBitmap(file,previousFrame) :
						// memory
				(data!=null) ?
								// first loading
						BitmapLruCache.loadBitmap(data,previousFrame) :
								// cache
						holder;
	}
	
	public void setSize(int width,int height)
	{
		// Resizes only when a frame is known and both width and height change. Going from 100x100
		// to 200x100 just stores the new request. The current holder is not decoded again here.
		boolean swap=(frame!=null) && (requestedWidth!=width) && (requestedHeight!=height);
		
		requestedWidth=width;
		requestedHeight=height;
		
		if(swap)
		{
            if(previousFrame!=null)
			    frame=previousFrame;

			applyRequestedSize();
		}	
	}
    
    private static class ImageEntry extends ResourceCache.CacheEntry
    {
        private RecyclableBitmapDrawable holder;
		private byte[] data = null;

        ImageEntry(RecyclableBitmapDrawable holder, byte[] data)
        {
			this.holder=holder;
			this.data=data;
        }

		@Override
        protected int size()
        {
			// Counts the bitmap's allocation plus any source bytes kept for rescaling.
			int size=holder.getAllocatedBytes();

			if(data!=null)
				size+=data.length;

			return size;
        }

        @Override
        protected void setLoaded(boolean loaded)
        {
			// The loaded flag maps onto the drawable's recycled flag, which ResourceCache.canEvict
			// reads through isLoaded.
			holder.setRecycled(loaded);
        }

        @Override
        protected boolean isLoaded() {
            return holder.isRecycled();
        }

		@Override
		protected void release () {
			BitmapLruCache.recycle(holder);
		}
    }

	@Override
	protected void attachEntry(ResourceCache.CacheEntry entry)
	{
		holder=((ImageEntry)entry).holder;
		data=((ImageEntry)entry).data;
	}

	@Override
	protected void onStorageChanged(boolean external)
	{
		holder=null;
	}

	@Override
	protected void onBytesReady()
	{
		if(frame==null)
		{
			frame = BitmapManager.getInstance().readSize(data);
			applyRequestedSize();
		}

		holder = BitmapLruCache.loadBitmap(data, frame);
		// Bytes are kept only while a downsample is active, for getScaledDrawable's decode at the
		// original frame.
		if(previousFrame==null)
			data=null;
	}

	@Override
	protected void onFileReady()
	{
        if(frame==null)
        {
            frame = BitmapManager.getInstance().readSize(file);
            applyRequestedSize();
        }

		holder = BitmapLruCache.loadBitmap(file,frame);
	}

	@Override
	protected ResourceCache.CacheEntry createCacheEntry()
	{
		return this.holder != null ? new ImageEntry(holder, data) : null;
	}

	public ImageItem getImageItem()
	{
        // The metadata is read first, so external is known without loading any data.
        initMetadata();
		return external ? new ImageItem(resolveFile()) : new ImageItem(resource.getId());
	}
	
	public float getScale()
	{
		return scale;
	}
	
	public BitmapDrawable getDrawable()
	{
		return this.holder;
	}

	public BitmapDrawable getScaledDrawable()
	{
        return (previousFrame==null) ? this.holder : loadScaledDrawable();
	}

}
