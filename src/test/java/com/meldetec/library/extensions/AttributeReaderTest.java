/*
 * Tests AttributeReader on small XML strings read by Android's pull parser, checking typed
 * attribute reads and how the reader walks sibling and child elements. Each test gets a parser
 * standing on the root start tag and wraps it in a reader. The tests then mix reader calls with
 * direct parser calls, so the assertions also fix where each reader method leaves the shared
 * parser.
 */
package com.meldetec.library.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AttributeReaderTest {

    /**
     * nextTag moves past the document start to the root element, so a reader built on the result
     * reads the root's attributes first.
     */
    private static XmlPullParser parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    @Test
    public void walksNestedListsAsTheLevelLoaderDoes() throws Exception {
        // The space between the two pt tags is text, not an element, and the expected "1:1" entry
        // shows it does not end the inner loop.
        XmlPullParser parser = parse("<root v='2'><niv zoom='1'><pt i='0'/> <pt i='1'/></niv><niv zoom='2'><pt i='5'/></niv></root>");
        AttributeReader r = new AttributeReader(parser);
        assertEquals(2f, r.getFloat("v", 1), 0);
        List<String> read = new ArrayList<>();
        // Each niv is visited in turn. The inner loop stops at the niv end tag, and advance then
        // moves on to the next sibling, giving "1:0", "1:1", "2:5".
        while (r.isTag("niv", false)) {
            int zoom = r.getInt("zoom", 0);
            while (r.isTag("pt", false)) {
                read.add(zoom + ":" + r.getInt("i", -1));
                r.advance();
            }
            r.advance();
        }
        assertEquals(List.of("1:0", "1:1", "2:5"), read);
        // When the loops end, the parser rests on the root's end tag, so the reader stops at the
        // parent's end without moving past it.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("root", parser.getName());
    }

    @Test
    public void findsAChildOrStopsAtTheParentsEnd() throws Exception {
        XmlPullParser parser = parse("<areas><area clip='1'><x/><rect xtl='5'/><y/></area><area/></areas>");
        AttributeReader r = new AttributeReader(parser);
        // The reader reads whichever tag the parser is on, so the parser is first moved from areas
        // to the first area.
        parser.nextTag();
        assertTrue(r.getBoolean("clip", false));
        // moveToChild passes over the x element to reach rect.
        assertTrue(r.moveToChild("rect", true));
        assertEquals(5.0, r.getDouble("xtl", 0), 0);
        // Two skips are needed to get from rect past the trailing y element to area's end tag.
        r.skip();
        r.skip();
        assertEquals("area", parser.getName());
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        parser.nextTag();
        // The second area is empty, so no rect is found and the parser stays on that area's end
        // tag.
        assertFalse(r.moveToChild("rect", true));
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
    }
}
