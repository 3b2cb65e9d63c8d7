/*
 * Opens the full-screen gallery through JGMainActivity.showGallery with two images. The first
 * comes from a PNG file written out from the catalogue database's blob for resource 101; the
 * second is given only by resource id 110 and is read from that same database. `shown` reads the
 * GalleryImageView the ViewSwitcher currently displays. The test checks the decoded width, the
 * title and the page indicator before and after a leftward swipe. The shadow declared below makes
 * ViewAnimator run platform code, so the switcher's current and next views agree.
 */
package com.meldetec.rutando.rcisneros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.JGGallery.GalleryImageView;
import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The full-screen gallery the main screen opens, with an image from a file and one from a database blob.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "es-rES", shadows = JGGalleryActivityTest.PlatformViewAnimator.class)
public class JGGalleryActivityTest {

    /**
     * Robolectric's ShadowViewAnimator keeps its own displayed child, which ViewSwitcher.getNextView does not
     * read; without its methods the platform's ViewAnimator runs.
     */
    @Implements(ViewAnimator.class)
    public static class PlatformViewAnimator extends ShadowViewGroup {
    }

    /**
     * The rule provides the temporary folder, the app start and the activity controller this test
     * uses.
     */
    @Rule
    public final AppStart app = new AppStart();

    /** The image blob of the catalogue's resource id, written to a file. */
    private File imageFile(JGDatabase database, long id) throws Exception {
        File file = app.folder.newFile("image.png");
        // The database must open and the row must exist; both are asserted, so a missing resource
        // fails here rather than writing an empty file.
        assertTrue(database.open());
        CursorReader cursor = database.query("SELECT data FROM resources_ext WHERE id_resource = ?", String.valueOf(id));
        assertTrue(cursor.moveToNext());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Column 0 is the data column selected above; its raw bytes become the file's content.
            out.write(cursor.getBlob(0));
        }
        // The cursor is closed before the database that produced it.
        cursor.close();
        database.close();
        return file;
    }

    private static GalleryImageView shown(JGGalleryActivity gallery) {
        // After a swipe, getCurrentView returns the switcher's other child, so this helper always
        // reads the image on screen.
        return (GalleryImageView) ((ViewSwitcher) gallery.findViewById(R.id.imageSwitcher)).getCurrentView();
    }

    private static int shownWidth(JGGalleryActivity gallery) throws Exception {
        // Images decode asynchronously, so the test waits for a drawable before reading its width.
        AppStart.waitFor("image decoded", () -> shown(gallery).getImageDrawable() != null);
        return shown(gallery).getImageDrawable().getBitmap().getWidth();
    }

    private static String shownTitle(JGGalleryActivity gallery) {
        // The title is the first child of the image's info card.
        return ((TextView) ((LinearLayout) shown(gallery).findViewById(R.id.cardImageInfo)).getChildAt(0)).getText().toString();
    }

    @Test
    public void showsAFileImageThenSwipesToADatabaseImage() throws Exception {
        app.start();
        JGMainActivity main = app.open(new Intent(RuntimeEnvironment.getApplication(), JGMainActivity.class)).get();
        // Database 1 is the catalogue. showGallery gets this same database so that the id-only
        // item can be loaded from it.
        JGDatabase catalogue = DatabaseManager.getInstance().getDatabase(1);
        ImageItem fromFile = new ImageItem(imageFile(catalogue, 101));
        fromFile.setTitle("Agua");
        ImageItem fromBlob = new ImageItem(110);
        fromBlob.setTitle("Rutas libres");
        // Index 0 makes the gallery open at the file image.
        main.showGallery(new ImageItem[]{fromFile, fromBlob}, catalogue, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        JGGalleryActivity gallery = Robolectric.buildActivity(JGGalleryActivity.class, intent).setup().get();
        // The two images decode to widths of 96 and 320, which tells them apart after the swipe.
        assertEquals(96, shownWidth(gallery));
        assertEquals("Agua", shownTitle(gallery));

        swipeLeft(gallery);
        assertEquals(320, shownWidth(gallery));
        assertEquals("Rutas libres", shownTitle(gallery));
        LinearLayout indicator = (LinearLayout) gallery.findViewById(R.id.imageIndicator);
        // After the swipe, only the second dot of the page indicator is selected.
        assertFalse(indicator.getChildAt(0).isSelected());
        assertTrue(indicator.getChildAt(1).isSelected());
    }

    private static void swipeLeft(JGGalleryActivity gallery) {
        // A drag from x=300 through 150 to 20 at a fixed y=200 over 80 ms, 280 px to the left,
        // moves the gallery on to the next image.
        long down = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 200, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 150, 200, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 20, 200, 0));
    }
}
