/*
 * Builds a case-insensitive map from one XML property-list dict element, read from a pull parser.
 * Each child pair is a key element followed by a value element. Integer, string, real, boolean and
 * nested dict values are wrapped as PlistValue objects. Value elements of any other type are
 * logged and skipped along with their key. The typed getters look up the lowercased key and fall
 * back to the caller's default when the map or entry is absent.
 */
package com.meldetec.library.extensions.plist;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistDict implements PlistValue {
    /**
     * Keys are stored lowercased. The field stays null when no entry was kept, and every getter
     * treats that as an empty dict.
     */
    private HashMap<String, PlistValue> values;

    /**
     * The parser must sit on the dict start tag, or require throws. On return it sits on the
     * matching dict end tag, which lets an enclosing PlistDict or PlistLoader loop continue from
     * there.
     */
    public PlistDict(XmlPullParser parser) throws IOException, XmlPullParserException {
        PlistValue currentValue;
        Vector<String> keys = new Vector<>(1);
        Vector<PlistValue> arrayValues = new Vector<>(1);
        parser.require(XmlPullParser.START_TAG, null, "dict");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Every child start tag is assumed to be a key, and readKey leaves the parser on the
            // value's start tag that follows it.
            String key = readKey(parser);
            currentValue = null;
            switch (parser.getName()) {
                case "integer":
                    currentValue = new PlistInteger(parser);
                    break;
                case "string":
                    currentValue = new PlistString(parser);
                    break;
                case "real":
                    currentValue = new PlistReal(parser);
                    break;
                case "boolean":
                    // Reads the element text, so <boolean>TRUE</boolean> yields true and any other
                    // text, or an empty element, yields false.
                    currentValue = new PlistBoolean(new PlistString(parser).asString().equalsIgnoreCase("true"));
                    break;
                case "true":
                    currentValue = new PlistBoolean(true);
                    // The empty <true/> element is reported as a start tag followed by an end tag,
                    // so nextTag moves onto its end tag, matching where the other value
                    // constructors leave the parser.
                    parser.nextTag();
                    break;
                case "false":
                    currentValue = new PlistBoolean(false);
                    parser.nextTag();
                    break;
                case "dict":
                    currentValue = new PlistDict(parser);
                    break;
                default:
                    Log.w("JGSettingsManager","skip plist Item " + parser.getName());
                    // The key of a skipped value is dropped too, so a lookup of that key returns
                    // the getter's default.
                    skipElement(parser);
                    break;
            }
            if (currentValue != null) {
                keys.add(key);
                arrayValues.add(currentValue);
            }
        }
        // A repeated key overwrites the earlier value, since later puts replace earlier ones.
        if (keys.size()>0) {
            int len = arrayValues.size();
            // A load factor of 1 gives a threshold at least as large as len, so filling the map
            // never triggers a resize.
            values = new HashMap<>(len, 1.0f);
            for (int i = 0; i < len; i++) {
                values.put(keys.get(i), arrayValues.get(i));
            }
        }
    }

    /**
     * Handles both <key>name</key> and an empty <key/>, which yields an empty key. In both cases
     * the parser ends on the next start tag, which is the value element.
     */
    private String readKey(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "key");
        String key = "";
        if (parser.next() == XmlPullParser.TEXT) {
            key = parser.getText();
            parser.nextTag();
        }
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return key.toLowerCase();
    }

    /**
     * Counts nesting depth from the current start tag until its matching end tag has been
     * consumed. For example, <array><a/></array> goes to depth 1, 2, 1, 0.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    @Override
    public String asString() {
        return null;
    }

    @Override
    public boolean asBoolean() {
        return false;
    }

    @Override
    public int asInt() {
        return 0;
    }

    /**
     * If the entry is a string that is not a plain integer, PlistString.asInt throws
     * NumberFormatException to the caller.
     */
    public int getInt(String  key, int defaultValue) {
        int ret = defaultValue;
        if (values != null) {
            PlistValue val = values.get(key.toLowerCase());
            if (val != null) {
                ret = val.asInt();
            }

        }
        return ret;
    }

    public PlistDict getDict(String  key) {
        PlistDict ret = null;
        if (values != null) {
            PlistValue val = values.get(key.toLowerCase());
            if (val instanceof PlistDict) {
                ret = (PlistDict) val;
            }
        }
        return ret;
    }

    public String getString(String  key, String defaultValue) {
        String ret = defaultValue;
        if (values != null) {
            PlistValue val = values.get(key.toLowerCase());
            if (val != null) {
                // A key that holds a nested dict returns null here rather than the default,
                // because PlistDict.asString returns null.
                ret = val.asString();
            }
        }
        return ret;
    }

    public boolean getBoolean(String  key,boolean defaultValue) {
        boolean ret = defaultValue;
        if (values != null) {
            PlistValue val = values.get(key.toLowerCase());
            if (val != null) {
                ret = val.asBoolean();
            }
        }
        return ret;
    }

}
