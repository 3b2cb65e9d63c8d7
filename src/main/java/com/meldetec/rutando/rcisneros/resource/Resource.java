/*
 * Loads resources stored as rows of a resources_ext table, either as an inline blob or as an
 * external file, and keeps one instance per Source in a registry. Callers obtain instances through
 * getResource or getLegacy, which build the subclass matching the Source type and retain level 0.
 * The data level (index 1, mask bit 2) is loaded by loadLevel, load or restoreFromCache, and
 * released by unloadLevel. Subclasses turn the bytes or file into their own form in onBytesReady
 * or onFileReady, then wrap it in a CacheEntry kept in a shared LRU cache for later restores. An
 * entry is marked in use while attached and can only be evicted after release.
 */
package com.meldetec.rutando.rcisneros.resource;

import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.RetainableResource;

import java.io.File;
import java.util.Locale;

public  abstract class Resource extends RetainableResource<Source>
{
	/**
	 * Holds one live instance per Source; obtain looks up and inserts entries under this object's
	 * lock.
	 */
	private  final static RetainableResource.Registry<Source,Resource> resources=new RetainableResource.Registry<>(100);
	/**
	 * Shared by all subclasses; its maximum starts at 1 until setCacheSize raises it.
	 */
	private  static ResourceCache cache=new ResourceCache(1);
	
	/**
	 * Package-visible so subclasses can read and fill them: data holds a blob, file holds an
	 * external file, and scale comes from the record.
	 */
	float scale;
	byte data[];
	File file;

	/**
	 * A type of 3 gives null, and any type not listed falls back to BytesResource.
	 */
	private  static Resource create(Source resource,boolean cacheable)
	{
		switch(resource.getType())
		{
			case 0:
				return new ImageResource(resource,cacheable);
			case 2:
				return new TextResource(resource,cacheable);
			case 5:
				return new HtmlResource(resource,cacheable);
			case 6:
				return new AliasResource(resource,cacheable);
			case 3:
				Log.e("RCisneros","loading an generic resource xml type,  resource: "+resource.toString());
				return null;
			case 7:
				return new PointListLoader(resource,cacheable);
			case 8:
				return new ZoomLevelLoader(resource,cacheable);
			case 10:
                return new ScaleLoader(resource,cacheable);
            case 1:
                return new AudioResource(resource, cacheable);
            case 11:
                return new FileResource(resource, cacheable);
            case 9:
                return new PathLoader(resource);
		}
		return new BytesResource(resource,cacheable);
	}

	/**
	 * Legacy resources live in the fixed databases: database n gives collection -1-n (0 is
	 * database 1) and type is the Source type. Id 0, or database 2, gives null. The id must not be
	 * null, because the comparison unboxes it.
	 */
	public  static Resource getLegacy(Long id,int database,int type,boolean cacheable)
	{
		// Example: collection -2 resolves through getDatabase to database 5. Database 2 would map
		// to -3, which getDatabase cannot resolve.
		if(id!=0 && database!=2)
			 return obtain(new Source(id,-1-database,type),cacheable);
		return null;
	}
	
	public static Resource getResource(Long id,int collection,int type,boolean cacheable)
	{
		// Id 0 means no resource, so nothing is registered.
		if(id==0)
			return null;
	
		return obtain(new Source(id, collection, type),cacheable);
		
	}
	
	private static Resource obtain(final Source resource,boolean cacheable)
	{
		synchronized (resources)
		{
			Resource r=resources.get(resource);
			if(r==null)
			{
				// create returns null for type 3, and nothing is registered then, so the lookup is
				// repeated on every request.
				r=create(resource, cacheable);

                if(r==null)
                    return null;

				resources.put(resource, r);
			}

			// Each caller takes a level-0 retain through tryRetain, whether the instance is new or
			// reused.
			r.tryRetain(0);
			return r;
		}
	}

	/**
	 * Becomes false for good once createCacheEntry yields null, so later restores skip the cache.
	 */
	private boolean cacheable;
	/**
	 * Set from the record's external column or by storeExternal. True means the data lives in the
	 * file given by getResourceFile.
	 */
	boolean external=false;
	private boolean downloadable;
	/**
	 * True once the record's flags have been read, which lets later loads of external resources
	 * skip the query.
	 */
	private boolean initialized;
	
	public Resource(Source data,boolean cacheable)
	{
		super(data);
		
		this.cacheable=cacheable;
		this.initialized=false;
	}
	
	private  void loadFromDatabase(JGDatabase db)
	{
		if(initialized && external)
			loadFileFromDatabase(db);
		else
		{
			// The data column is fetched even for external rows, where readRecord ignores it.
			CursorReader cursor = db.query(String.format(Locale.ENGLISH,"SELECT external, downloadable, type, scale, data FROM resources_ext WHERE id_resource = %d",resource.getId()));
			if(cursor.moveToNext())
				readRecord(cursor);
			cursor.close();
		}
	}
	
	private  void readRecord(CursorReader reader)
	{
		initialized     = true;
		external 		= reader.getBoolean(0);
		downloadable	= reader.getBoolean(1);

		scale=reader.getFloat(3);
		// External rows fetch the file through the cursor's database. Inline rows hand the blob to
		// onBytesReady, which may convert or export it, before it is cached.
		if(external)
			loadFileFromDatabase(reader.getDatabase());
		else
		{
			data=reader.getBlob(4);
			file=null;

			// A null blob skips both callbacks, so nothing is built or cached.
			if(data!=null)
			{
				onBytesReady();
				attachCacheEntry();
			}
		}
	}

	private  void loadFileFromDatabase(JGDatabase db)
	{
		data=null;
		file=db.getResourceFile(resource.getId());

		// If the file is missing, no callback runs and no entry is created.
		if(file.exists())
		{
			onFileReady();
			attachCacheEntry();
		}
	}
	
	public static synchronized int evictCache() 
	{
		return cache.evictAllCountingFreed();
	}
	
	public static synchronized int freeCache(int needed)
	{
		int freed=cache.reduceSizeBy(needed);
		// Also shrinks the cache maximum by needed, capped at 512 KiB. For example, needed
		// 2,000,000 lowers it by 524,288, and needed 1000 lowers it by 1000.
		adjustCacheSize(-Math.min(512*1024, needed));
		return freed;
	}

	public static synchronized void setCacheSize(int maxSize) 
	{
		cache.setMaxSize(maxSize);
	}
 
	public  static void evictById(int id)
	{
		synchronized (resources)
		{
			// Every resource of the collection loses its data level and is flagged evicted, which
			// keeps canLoadMore true for it.
			for(Resource r:resources.values())
			{
				if(id==r.resource.getCollectionId())
				{

					r.clearLevel(1);
					r.evicted=true;
				}

			}
			
			resources.purge(false);
		}
	}

	private  synchronized static void adjustCacheSize(int offset) 
	{
		Log.e("BDResource","changing cache size from "+cache.maxSize()+" to "+(cache.maxSize()+offset));
		
		cache.setMaxSize(cache.maxSize()+offset);
	}

	@Override
	public synchronized void loadLevel(int mask, LoadListener listener)
    {
		// Mask bit 1 is level 0 and bit 2 is level 1. Initialization runs only when doRetain
		// reports it, and listeners are notified either way.
		if((mask&1)!=0)
        {
			if(doRetain(0))
				initLevelOne();

            notifyLoaded(listener, 0);
        }

        if((mask&2)!=0)
        {
            if(doRetain(1))
                initLevelTwo();

            notifyLoaded(listener, 1);
        }
    }
	
	@Override
    public synchronized void unloadLevel(int mask,LoadListener listener)
    {
		int bits=computeMask(mask);
		
		// Levels are released in reverse order, the data level before level 0.
		if((bits&2)!=0)
		{
			if(doRelease(1))
				releaseLevelTwo();
			
			notifyUnloaded(listener, 1);
		}
		
		if((bits&1)!=0)
        {
            if (doRelease(0))
                releaseLevelOne();

            notifyUnloaded(listener, 0);
        }
    }

	@Override
    protected synchronized boolean canLoadMore()
	{
		// Evicted resources always report that they can load more, even when the base class says
		// no.
		return evicted || super.canLoadMore();
	}

	@Override
	public  int getLevelCount() 
	{
		return 2;
	}

	@Override
	public int getAllLevelsMask()
	{
		return 3;
	}

    // lifecycle callbacks

    protected void onFileReady() {}          // level 2
    protected void onBytesReady() {}         // level 2
	protected void onStorageChanged(boolean external) {} // level 2
	protected void attachEntry(ResourceCache.CacheEntry entry) {}
	protected  ResourceCache.CacheEntry createCacheEntry()
	{ return null; }
	/**
	 * Runs right after onBytesReady or onFileReady, once the subclass holds its converted form.
	 */
	private  void attachCacheEntry() {

		if(cacheable)
		{
			cacheEntry=createCacheEntry();
			cacheable=(cacheEntry!=null);

			if(cacheable)
			{
				// False marks the entry as in use, so ResourceCache.canEvict refuses it until
				// releaseLevelTwo flags it loaded.
				cacheEntry.setLoaded(false);
				cache.put(resource, cacheEntry);
			}
		}
	}

	private  void initLevelOne() {}
	private  void initLevelTwo()
	{
		JGDatabase db=getDatabase();
		
		if(db==null)
			return;

        // Resources already known to be external go straight to the file without opening the
        // database.
        if(initialized && external)
            loadFileFromDatabase(db);
        else if(db.open())
		{
            loadFromDatabase(db);
			db.close();
		}
	}
	private  void releaseLevelOne() {}

	private  void releaseLevelTwo()
	{
		// Subclasses drop their own references first. The cache entry is then marked as evictable
		// and handed back to the cache, which keeps the object itself.
		onStorageChanged(external);
		
		if(cacheEntry!=null)
		{
			cacheEntry.setLoaded(true);
			cacheEntry=null;
		}

		file = null;
		data = null;
	}

    private ResourceCache.CacheEntry cacheEntry;
	private boolean evicted=false;

	private JGDatabase getDatabase()
	{
		// Negative ids are fixed databases: -1 gives database 1, -2 gives database 5, and anything
		// else gives null. Non-negative ids are per-collection databases.
		if(resource.getCollectionId()<0)
		{
			switch(-resource.getCollectionId()-1)
			{
				case 0:
					return DatabaseManager.getInstance().getDatabase(1);
                case 1:
                    return DatabaseManager.getInstance().getDatabase(5);
                }
				return null;
        }

        return DatabaseManager.getInstance().getCollectionDatabase(7, resource.getCollectionId());
    }

    @Override
    public synchronized void load(JGDatabase db, int mask) {
        if ((mask & 1) != 0)
            Log.e("RCisneros", "Try to load init level for resource " + resource + " with db");

        // The caller's database is used as it is, without being opened or closed.
        if ((mask & 2) != 0 && doRetain(1))
            loadFromDatabase(db);
    }

    @Override
    public synchronized void load(CursorReader cursor, int mask)
    {
        // Level 0 cannot be loaded this way, so the request is only logged.
        if((mask & 1) != 0)
           Log.e("RCisneros","Try to load init level for resource " + resource +" with rs");

        if ((mask & 2) != 0 && doRetain(1))
            readRecord(cursor);
    }

	/**
	 * Returns true when the data level is usable, after taking a retain on it; callers pair this
	 * with a later release. A cache hit marks the entry as in use and hands it to attachEntry, so
	 * the subclass restores its fields.
	 */
	public synchronized boolean restoreFromCache()
	{
		if(isLoaded(1))
		{	
			doRetain(1);
			return true;
		}
			
		if(cacheable)
		{
			cacheEntry=(ResourceCache.CacheEntry)cache.get(resource);
			if(cacheEntry!=null)
			{
				cacheEntry.setLoaded(false);

				doRetain(1);
				attachEntry(cacheEntry);

				return true;
			}
		}
		
		return false;
	}

	/* secondary resource API */

	final void initMetadata()
	{
		// Reads only the flags, without the data column, so callers such as getImageItem can learn
		// external cheaply.
		if(!initialized)
		{
			JGDatabase db = getDatabase();
			if(db!=null && db.open())
			{
				CursorReader cursor=db.query(String.format(Locale.ENGLISH,"SELECT external, downloadable, type, scale FROM resources_ext WHERE id_resource = %d",resource.getId()));
				if(cursor.moveToNext())
				{
					external 		= cursor.getBoolean(0);
					downloadable	= cursor.getBoolean(1);
					scale=cursor.getFloat(3);
				}
				cursor.close();
				db.close();
			}

			// Set even when no database or row was found, so the query is never retried and the
			// flags keep their defaults.
			initialized =true;
		}
	}

	/* subclasses utilities */

    File resolveFile() {

        File result=null;

        // Prefers the file already loaded; otherwise it derives the path from the database without
        // checking that it exists.
        if(file == null) {

            JGDatabase db=getDatabase();
            if (db != null)
                result = db.getResourceFile(resource.getId());
        } else
            result=file;

        return result;
    }

    /**
     * Exports the blob to its file and switches the resource to external, so later loads read the
     * file directly. Without a database nothing changes and file keeps its value.
     */
    void storeExternal()
    {
        JGDatabase db=getDatabase();
        if(db!=null) {
            db.exportResource(resource.getId());
            initialized=true;
            external=true;
            file=db.getResourceFile(resource.getId());
        }

    }

    String describe() {
		return " resource: "+resource.toString();
	}
}
