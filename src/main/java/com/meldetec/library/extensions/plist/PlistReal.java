/*
 * Wraps a plist real element as a double. asInt, asBoolean and asString convert it on demand.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistReal implements PlistValue {


    private final double value;

    /**
     * Leaves the parser on the real end tag. An empty element gives 0, and text that is not a
     * number throws NumberFormatException.
     */
    public PlistReal(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.next() == XmlPullParser.TEXT) {
            value = Double.parseDouble(parser.getText());
            parser.nextTag();
        } else {
            value = 0;
        }
    }

    @Override
    public String asString() {
        // Uses Double's text form, so a value of 5 returns "5.0".
        return String.valueOf(value);
    }

    @Override
    public boolean asBoolean() {
        return value != 0;
    }

    @Override
    public int asInt() {
        // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return (int) value;
    }
}
