/*
 * Holds a guide's map reference row: its bounding box, its route id and a map image resource. The
 * image is held only while getDrawable reads it.
 */
package com.meldetec.rutando.rcisneros.map.guide;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

public class MapRef
{
    private BoundingBox bounds;
    private int routeId;
    private ImageResource mapRefTile;

    public MapRef(CursorReader aCursor, int aGuideId)
    {
        bounds = new BoundingBox(aCursor.getDoubleByName("xmin_ref"), aCursor.getDoubleByName("ymin_ref"), aCursor.getDoubleByName("xmax_ref"), aCursor.getDoubleByName("ymax_ref"));
        routeId = aCursor.getIntByName("routeId");
        mapRefTile = (ImageResource) Resource.getResource(aCursor.getLongByName("mapa_ref_res"), aGuideId, 0, true);
    }

    /**
     * Pairs with releaseBitmap. It restores the tile from cache, or retains level 2 when that
     * fails; a null tile is skipped.
     */
    private void acquireBitmap()
    {
        if (mapRefTile != null)
        {
            if (!mapRefTile.restoreFromCache()) mapRefTile.retainLevel(2);
        }
    }

    /**
     * Releases level 2 whether acquireBitmap restored or retained the tile.
     */
    private void releaseBitmap()
    {
        if (mapRefTile != null) mapRefTile.releaseLevel(2);
    }

    public BoundingBox getBounds()
    {
        return bounds;
    }

    /**
     * Holds level 2 only around getDrawable and releases it afterwards. Returns null when the row
     * had no map resource.
     */
    public BitmapDrawable getDrawable()
    {
        BitmapDrawable retValue;
        acquireBitmap();
        retValue = mapRefTile != null ? mapRefTile.getDrawable() : null;
        releaseBitmap();
        return retValue;
    }
}
