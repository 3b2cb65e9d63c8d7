package com.meldetec.library.extensions.gallery;

/**
 * Hears a JGGalleryView scroll, change page and start or stop its slide show.
 */
public interface GalleryListener {

    /**
     * @param offset Scrolling offset in pages, positive while moving toward the next page
     */
    void onScrolled(float offset, Object previous, Object current, Object next);

    default void onPageSelected(int position, Object item) {
    }

    /**
     * @param state 0 stopped, 1 paused, 2 playing
     */
    default void onSlideShowStateChanged(int state) {
    }
}
