/*
 * Wraps a plist integer element as a long. asInt, asBoolean and asString convert it on demand.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistInteger implements PlistValue {

    private final long value;

    /**
     * Entered on the integer start tag and leaves the parser on its end tag. An empty element
     * gives 0, and text that is not a number throws NumberFormatException.
     */
    public PlistInteger(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.next() == XmlPullParser.TEXT) {
            value = Long.parseLong(parser.getText());
            parser.nextTag();
        } else {
            value = 0;
        }
    }

    @Override
    public String asString() {
        return String.valueOf(value);
    }

    @Override
    public boolean asBoolean() {
        return value != 0;
    }

    @Override
    public int asInt() {
        // The narrowing cast keeps only the low 32 bits, so 4294967297 becomes 1.
        return (int) value;
    }
}
