/*
 * Drives JGGalleryView with a three-page adapter at a fixed 200 x 100 size and records each
 * selection the listener reports as "position:item". Scrolling is animated, so every scroll call
 * is followed by settle before the next one. The expected lists show that setup reports page 0,
 * and that scrolling stops at the ends unless the gallery is circular, in which case it wraps.
 */
package com.meldetec.library.extensions.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JGGalleryViewTest {

    /** Three pages tagged with their names. */
    private static class PageAdapter extends GalleryAdapter {
        /**
         * Each page view is tagged with its name, and getItem returns the same name for the
         * listener.
         */
        private final String[] pages = {"a", "b", "c"};

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object getItem(int position) {
            return pages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused, and a new one is made only when none is given.
            View page = view != null ? view : new View(parent.getContext());
            page.setTag(pages[position]);
            return page;
        }
    }

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<Object> selected = new ArrayList<>();

    private JGGalleryView newGallery(boolean circular) {
        JGGalleryView gallery = new JGGalleryView(RuntimeEnvironment.getApplication());
        // Circular mode is set before the adapter, so the first layout already uses it.
        gallery.setCircular(circular);
        gallery.setGalleryListener(new GalleryListenerAdapter() {
            @Override
            public void onPageSelected(int position, Object item) {
                selected.add(position + ":" + item);
            }
        });
        gallery.setAdapter(new PageAdapter());
        // The gallery is measured and laid out by hand at 200 x 100 because it is not attached to
        // a window.
        gallery.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 200, 100);
        return gallery;
    }

    private static void settle() {
        // Runs the main looper through 600 ms of virtual time so the page animation and its
        // selection callback finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void pagesThroughAdapter() {
        JGGalleryView gallery = newGallery(false);
        // On page 0 without circular mode, this scroll reports nothing.
        gallery.scrollToPreviousPage();
        settle();
        gallery.scrollToNextPage();
        settle();
        gallery.scrollToNextPage();
        settle();
        // The third next starts on the last page, so it reports nothing.
        gallery.scrollToNextPage();
        settle();
        gallery.scrollToPreviousPage();
        settle();
        // Without circular mode there is nothing before the first page or after the last.
        assertEquals(List.of("0:a", "1:b", "2:c", "1:b"), selected);
    }

    @Test
    public void circularGalleryWrapsAround() {
        JGGalleryView gallery = newGallery(true);
        // In circular mode, previous from page 0 wraps to page 2, and next from page 2 returns to
        // page 0.
        gallery.scrollToPreviousPage();
        settle();
        gallery.scrollToNextPage();
        settle();
        assertEquals(List.of("0:a", "2:c", "0:a"), selected);
    }
}
