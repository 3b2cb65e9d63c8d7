package com.meldetec.library.extensions.opengl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Atlases as the guide map's layers read them: an info file and one image file per page.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageListGLTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** An info file with one page of the given entry count and nothing after the page's size. */
    private File info(String name, int entries) throws IOException {
        File file = folder.newFile(name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(1);
            out.writeInt(1);
            out.writeInt(entries);
            out.writeInt(64);
            out.writeInt(64);
        }
        return file;
    }

    @Test
    public void damagedAtlasFilesAreNotTakenForLoadedOnes() throws Exception {
        // the page promises an entry that the file cuts off, so the atlas must be rendered again
        assertFalse(new ImageListGL(info("cut", 1)).readInfo());

        // a page whose image can't be decoded is skipped, as a missing one is (the decoder gives
        // null for it, as on a phone)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File file = info("undecodable", 0);
        Files.write(new File(file.getPath() + ".0").toPath(), new byte[]{1, 2, 3});
        ImageListGL atlas = new ImageListGL(file);
        assertTrue(atlas.readInfo());
        atlas.load(null);
    }
}
