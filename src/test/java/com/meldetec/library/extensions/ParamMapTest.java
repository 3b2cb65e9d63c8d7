/*
 * Checks that ParamMap reads the query of a URI and a flat array of alternating keys and values,
 * and converts values to int, long and boolean.
 */
package com.meldetec.library.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParamMapTest {

    @Test
    public void readsTheQueryOfAUri() {
        // The host 12 is not a parameter, so the size counts only the two query pairs.
        ParamMap params = ParamMap.fromUri(Uri.parse("showguide://12?program=3&openType=1"));
        assertEquals(3, params.getInt("program", 0));
        // The lookup ignores case: opentype finds openType, and its value 1 reads as true.
        assertEquals(1, params.getInt("opentype", 0));
        assertTrue(params.getBoolean("openType", false));
        assertEquals(2, params.size());
    }

    @Test
    public void arrayRoundTripKeepsEveryPair() {
        ParamMap params = ParamMap.fromArray(new String[]{"guide", "12", "card", "p1"});
        // toArray followed by fromArray keeps every pair, and the value 12 parses as a long.
        ParamMap copy = ParamMap.fromArray(params.toArray());
        assertEquals("p1", copy.getString("card"));
        assertEquals(12L, copy.getLong("guide", 0));
    }
}
