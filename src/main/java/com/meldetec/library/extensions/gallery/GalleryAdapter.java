package com.meldetec.library.extensions.gallery;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Adapter of a JGGalleryView. Besides binding the pages, it hears when the gallery gives a view
 * back and when it releases or restores its views.
 */
public abstract class GalleryAdapter extends BaseAdapter {

    /**
     * Called when the gallery stops showing a view; the view may be bound again later.
     */
    public void recycleView(View view, int viewType) {
    }

    public void onViewsReleased() {
    }

    public void onViewsRestored() {
    }
}
