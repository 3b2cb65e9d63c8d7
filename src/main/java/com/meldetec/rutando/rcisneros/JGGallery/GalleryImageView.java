/*
 * A gallery cell: a FrameLayout inflated from a layout that holds a zoomable image view and an
 * info panel. Callers give it a recyclable drawable, which it shows and marks recycled when it is
 * replaced. They also give it an ImageItem, whose text the info panel displays.
 */
package com.meldetec.rutando.rcisneros.JGGallery;

import android.content.Context;
import android.widget.FrameLayout;

import com.meldetec.library.extensions.JGTouchImageView;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGView_05.CardImageInfo;
import com.meldetec.rutando.rcisneros.R;

public class GalleryImageView extends FrameLayout {

    /**
     * Looked up once in initViews and null if the layout lacks that id, in which case the setters
     * skip it.
     */
    private JGTouchImageView imageView;
    private CardImageInfo imageInfo;
    private BitmapManager.RecyclableBitmapDrawable imageDrawable; // Si se proporciona, se utiliza para mostrar un recurso gráfico concreto

    public GalleryImageView(Context context) {
        super(context);
        this.initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.gallery_image_view, this);

        imageView = (JGTouchImageView)findViewById(R.id.imageViewScaled);
        imageInfo = (CardImageInfo)findViewById(R.id.cardImageInfo);
    }

    public BitmapManager.RecyclableBitmapDrawable getImageDrawable() {
        return imageDrawable;
    }

    /**
     * Flags the drawable it held before as recycled, then takes the new one. Passing null clears
     * the image and still recycles the old drawable.
     */
    public void setImageDrawable(BitmapManager.RecyclableBitmapDrawable drawable) {
        if (imageDrawable != null)
            imageDrawable.setRecycled(true);
        imageDrawable = drawable;
        if (imageView != null)
            imageView.setImageDrawable(drawable);
    }

    /**
     * Forwards the item to the info panel, which does the displaying.
     */
    public void setImageInfo(ImageItem info) {
        if (imageInfo != null)
            imageInfo.setImageInfo(info);
    }

}
