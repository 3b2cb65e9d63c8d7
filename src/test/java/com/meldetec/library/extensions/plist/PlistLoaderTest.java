/*
 * Checks PlistLoader, a singleton that reads an XML property list from an app asset or a stream
 * and answers typed lookups by key, each with a default. getInstance is read after each load to
 * get the values just loaded.
 */
package com.meldetec.library.extensions.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlistLoaderTest {

    @Test
    public void loadsTheAppSettingsFromTheAsset() {
        PlistLoader.loadFromAsset(RuntimeEnvironment.getApplication(), "appData.plist");
        PlistLoader plist = PlistLoader.getInstance();
        // Each default passed here differs from the expected value, so a passing assertion shows
        // the value came from the file.
        assertFalse(plist.getBoolean("singleGuide", true));
        assertEquals(7, plist.getInt("dataVersion", 0));
        assertEquals("text", plist.getDict("server").getString("text_url", null));
    }

    @Test
    public void readsEachTypeAndIgnoresKeyCase() {
        String xml = "<plist><dict><key>Count</key><integer>3</integer><key>ratio</key><real>1.5</real>"
                + "<key>on</key><boolean>TRUE</boolean><key>list</key><array><string>x</string></array>"
                + "<key>name</key><string>guia</string></dict></plist>";
        PlistLoader.loadFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        PlistLoader plist = PlistLoader.getInstance();
        assertEquals(3, plist.getInt("COUNT", 0));
        // A real is returned by getString as its text.
        assertEquals("1.5", plist.getString("ratio", null));
        // The upper case TRUE still reads as true.
        assertTrue(plist.getBoolean("on", false));
        assertEquals("guia", plist.getString("name", null));
        // An array is not a string, so getString falls back to the null default.
        assertNull(plist.getString("list", null));
    }
}
