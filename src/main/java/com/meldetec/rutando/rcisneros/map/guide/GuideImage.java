package com.meldetec.rutando.rcisneros.map.guide;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

/**
 * One image of a guide's preview, from a Senda_Images row of the project database.
 */
public class GuideImage
{
    private ImageResource image;

    public GuideImage(CursorReader aCursor)
    {
        image = (ImageResource) Resource.getLegacy(aCursor.getLongByName("image_res"), 0, 0, true);
    }

    public void release()
    {
        if (image != null) image.release();
        image = null;
    }
}
