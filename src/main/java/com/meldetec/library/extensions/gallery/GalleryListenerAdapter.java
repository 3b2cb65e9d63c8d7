package com.meldetec.library.extensions.gallery;

/**
 * A GalleryListener that does nothing; subclasses override what they need.
 */
public class GalleryListenerAdapter implements GalleryListener {

    @Override
    public void onScrolled(float offset, Object previous, Object current, Object next) {
    }
}
