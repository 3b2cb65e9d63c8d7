/*
 * Loads one guide icon's image in two retain-counted levels. Poi shares one instance per icon name
 * across all its POIs. Level 0 holds the image resource id from the iconos row. That row can come
 * from a caller's cursor, a caller's database or the guide database held by DatabaseManager. Level
 * 1 turns that id into an ImageResource whose drawable getDrawable hands out.
 */
package com.meldetec.rutando.rcisneros.map.guide;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.RetainableResource;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

/**
 * The image of one entry of a guide's iconos table. Level 0 (mask 1) is the row's image_res,
 * level 1 (mask 2) the decoded image.
 */
public class PoiIconLoader extends RetainableResource<String>
{
    private final int guideId;
    /**
     * Set by level 0 and read by loadImage, so level 1 uses whatever id level 0 left here; reset
     * to zero when level 0 is unloaded.
     */
    private long imageId;
    private ImageResource image;

    public PoiIconLoader(String iconId, int guideId)
    {
        // The icon name is the resource key that readRecord looks up in iconos.
        super(iconId);
        this.guideId = guideId;
    }

    /**
     * Loads level 0 from an iconos row whose image_res is in the given column.
     */
    public synchronized void loadSection(CursorReader aCursor, int column)
    {
        // Unlike load(CursorReader), the caller picks the column index instead of finding
        // image_res by name.
        if (doRetain(0)) imageId = aCursor.getLong(column);
    }

    public BitmapDrawable getDrawable()
    {
        // Null until level 1 has loaded, or when the resource could not be read.
        return image != null ? image.getDrawable() : null;
    }

    private void readRecord(JGDatabase database)
    {
        CursorReader cursor = database.query("SELECT image_res FROM iconos WHERE id = ?", resource);
        // With no matching row, imageId keeps its previous value.
        if (cursor.moveToNext()) imageId = cursor.getLong(0);
        cursor.close();
    }

    private void loadImage()
    {
        image = (ImageResource) Resource.getResource(imageId, guideId, 0, true);
        // The image retains its level 2 only when it cannot be restored from its cache.
        if (image != null && !image.restoreFromCache()) image.retainLevel(2);
    }

    private void releaseImage()
    {
        if (image != null)
        {
            image.releaseLevel(2);
            image.release();
            image = null;
        }
    }

    @Override
    public int getLevelCount()
    {
        return 2;
    }

    @Override
    public int getAllLevelsMask()
    {
        // Bits 1 and 2 together, covering levels 0 and 1.
        return 3;
    }

    /**
     * Level 0 is read from the guide database held by DatabaseManager; without it the icon has
     * no image.
     */
    @Override
    public synchronized void loadLevel(int levels, LoadListener listener)
    {
        // With mask 3 the row is read before the image, so loadImage sees the fresh id.
        if ((levels & 1) != 0)
        {
            if (doRetain(0))
            {
                JGDatabase database = DatabaseManager.getInstance().getCollectionDatabase(7, guideId);
                if (database != null && database.open())
                {
                    readRecord(database);
                    database.close();
                }
            }
            // The listener hears of level 0 even when the level was already held or the database
            // was unavailable.
            notifyLoaded(listener, 0);
        }
        if ((levels & 2) != 0)
        {
            if (doRetain(1)) loadImage();
            notifyLoaded(listener, 1);
        }
    }

    @Override
    public synchronized void load(JGDatabase database, int levels)
    {
        // Uses the caller's database without closing it, and notifies no listener.
        if ((levels & 1) != 0 && doRetain(0)) readRecord(database);
        if ((levels & 2) != 0 && doRetain(1)) loadImage();
    }

    @Override
    public synchronized void load(CursorReader aCursor, int levels)
    {
        if ((levels & 1) != 0 && doRetain(0)) imageId = aCursor.getLongByName("image_res");
        if ((levels & 2) != 0 && doRetain(1)) loadImage();
    }

    @Override
    public synchronized void unloadLevel(int levels, LoadListener listener)
    {
        levels = computeMask(levels);
        // Levels are released in the reverse of load order, image first, then its id.
        if ((levels & 2) != 0)
        {
            if (doRelease(1)) releaseImage();
            notifyUnloaded(listener, 1);
        }
        if ((levels & 1) != 0)
        {
            if (doRelease(0)) imageId = 0;
            notifyUnloaded(listener, 0);
        }
    }
}
