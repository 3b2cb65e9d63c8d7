/*
 * Checks how JGUrl turns https deep links into the app's own link strings, and how it resolves a
 * link's ids against a loaded catalogue. The helper `link` gives `JGUrl.fromUri` a URI on a fixed
 * host together with the path token "tok". The first test needs no catalogue. The second loads the
 * sample catalogue through ProjectStoreTest, then checks validity and parameters and round-trips a
 * link through a Parcel.
 */
package com.meldetec.rutando.rcisneros.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.manager.project.ProjectStoreTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Deep links as the intro and main activities receive them: https://<host>/<pathToken>/...
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JGUrlTest {

    /**
     * The second test hands this rule to ProjectStoreTest.loadSampleCatalogue so that ids can be
     * resolved.
     */
    @Rule
    public final AppStart app = new AppStart();

    private static JGUrl link(String path) {
        return JGUrl.fromUri(Uri.parse("https://rutas.example.com" + path), "tok");
    }

    @Test
    public void turnsDeepLinksIntoAppLinks() {
        JGUrl guide = link("/tok/guia/12");
        // The test expects a guide link to report type 5 and a show-code link to report type 9.
        assertEquals("showguide://12", guide.getUrlString());
        assertEquals(5, guide.getType());
        assertEquals("showguide://12?program=3", link("/app/tok/programa/3/guia/12").getUrlString());
        JGUrl code = link("/tok/show/ABC");
        assertEquals("show://ABC", code.getUrlString());
        assertEquals(9, code.getType());

        // A bare token, an unrecognised section such as "tienda" and a wrong token each make
        // fromUri return null rather than a JGUrl.
        assertNull(link("/tok"));
        assertNull(link("/tok/tienda/12"));
        assertNull(link("/other/guia/12"));
    }

    @Test
    public void resolvesTheIdsOfALinkAgainstTheLoadedCatalogue() throws Exception {
        ProjectStoreTest.loadSampleCatalogue(app);

        // guide 12 is in the catalogue but not downloaded in its version: it only opens its download
        JGUrl pending = link("/tok/programa/3/guia/12");
        // valid(null) is false for a guide that is not downloaded, yet the link still keeps both
        // its program and guide ids as parameters.
        assertFalse(pending.valid(null));
        assertTrue(pending.isGuideOnly());
        assertEquals("3", pending.getParams().get("program"));
        assertEquals("12", pending.getParams().get("guide"));

        JGUrl downloaded = link("/tok/guia/1");
        assertTrue(downloaded.valid(null));
        assertEquals("1", downloaded.getParams().get("guide"));

        // An unknown guide keeps no parameters, and what follows the link in a parcel still
        // reads back.
        JGUrl unknown = link("/tok/guia/99");
        assertFalse(unknown.valid(null));
        // Writing an int after the link checks that createFromParcel reads exactly what
        // writeToParcel wrote; if it read too much or too little, 42 would not read back.
        Parcel parcel = Parcel.obtain();
        unknown.writeToParcel(parcel, 0);
        parcel.writeInt(42);
        // The read position is rewound to 0 so that the link is read from the start of what was
        // written.
        parcel.setDataPosition(0);
        assertEquals("showguide://99", JGUrl.CREATOR.createFromParcel(parcel).getUrlString());
        assertEquals(42, parcel.readInt());
    }
}
