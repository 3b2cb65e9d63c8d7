/*
 * Wraps the text of a plist string element. asBoolean and asInt parse that text on each call.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistString implements PlistValue {
    private final String value;

    /**
     * Leaves the parser on the string end tag. An empty element stores the empty string.
     */
    public PlistString(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        } else {
            value = "";
        }
    }



    @Override
    public String asString() {
            return value;
    }

    @Override
    public boolean asBoolean() {
        // Only "true" in any letter case gives true. Every other text gives false.
        return Boolean.parseBoolean(value);
    }

    @Override
    public int asInt() {
        // Throws NumberFormatException for text that is not a plain integer, such as "1.5" or an
        // empty string.
        return Integer.parseInt(value);
    }
}
