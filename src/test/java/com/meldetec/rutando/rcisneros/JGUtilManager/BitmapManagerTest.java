/*
 * Initialises MemoryManager and then BitmapManager, writes a 6×4 red PNG to a temporary file and
 * decodes it through the manager. The test checks the size, a pixel and mutability. It then
 * recycles the bitmap and expects createBitmap for the same 6×4 size to hand back that very
 * object.
 */
package com.meldetec.rutando.rcisneros.JGUtilManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BitmapManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodesAnImageFile() throws Exception {
        // MemoryManager is initialised before BitmapManager, the order this test relies on.
        MemoryManager.initialize();
        BitmapManager.initialize(RuntimeEnvironment.getApplication());
        BitmapManager manager = BitmapManager.getInstance();

        Bitmap source = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        File file = folder.newFile("red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Bitmap bitmap = manager.decodeBitmap(file, null);
        assertEquals(6, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        // Pixel (3, 2) lies inside the 6×4 image, so it must be the red the source was filled
        // with.
        assertEquals(Color.RED, bitmap.getPixel(3, 2));
        // A decoded bitmap is mutable, so it can go back to the pool and be handed out again.
        assertTrue(bitmap.isMutable());
        manager.recycleBitmap(bitmap);
        // assertSame requires the same object, not an equal one: a bitmap recycled at 6×4 is
        // reused for a request of the same size.
        assertSame(bitmap, manager.createBitmap(6, 4));
    }
}
