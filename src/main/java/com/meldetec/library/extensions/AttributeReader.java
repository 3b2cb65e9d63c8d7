package com.meldetec.library.extensions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the attributes of the element an XmlPullParser is on, with defaults for missing ones, and
 * walks elements: isTag/advance step through the children of the current element, skip and
 * endTag consume an element, nextTag and moveToChild look for a named one. The boolean argument
 * of the name tests makes them ignore case.
 */
public class AttributeReader {

    private final XmlPullParser parser;
    /**
     * True when the parser was moved onto its current tag by advance() or a failed isTag, and that
     * tag hasn't been entered yet; false when the current element is open (its children come
     * next).
     */
    private boolean fresh;

    /**
     * Doesn't touch the parser, so it may be built before the parser gets its input.
     */
    public AttributeReader(XmlPullParser parser) {
        this.parser = parser;
    }

    public String getAttribute(String name) {
        return parser.getAttributeValue(null, name);
    }

    public String getAttributeOrDefault(String name, String defaultValue) {
        String value = getAttribute(name);
        return value != null ? value : defaultValue;
    }

    public String getString(String name, String defaultValue) {
        return getAttributeOrDefault(name, defaultValue);
    }

    public int getInt(String name, int defaultValue) {
        String value = getAttribute(name);
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    public float getFloat(String name, float defaultValue) {
        String value = getAttribute(name);
        return value != null ? Float.parseFloat(value.trim()) : defaultValue;
    }

    public double getDouble(String name, double defaultValue) {
        String value = getAttribute(name);
        return value != null ? Double.parseDouble(value.trim()) : defaultValue;
    }

    /**
     * "true"/"false" in any case, or an integer where 0 is false.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        String value = getAttribute(name);
        if (value == null) return defaultValue;
        value = value.trim();
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        return Integer.parseInt(value) != 0;
    }

    private boolean named(String name, boolean ignoreCase) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG
                && (ignoreCase ? name.equalsIgnoreCase(parser.getName()) : name.equals(parser.getName()));
    }

    /**
     * Moves to the next start or end tag, passing over text.
     */
    private int nextTagEvent() throws IOException, XmlPullParserException {
        int event;
        do {
            event = parser.next();
        } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT);
        return event;
    }

    /**
     * From an open element, steps to its first child; from a tag reached by advance(), stays.
     * True when that tag is a start tag called name, which is then open; false at the parent's
     * end tag or at an element of another name.
     */
    public boolean isTag(String name, boolean ignoreCase) throws IOException, XmlPullParserException {
        if (!fresh) nextTagEvent();
        fresh = !named(name, ignoreCase);
        return !fresh;
    }

    /**
     * Finishes the current element (or, on an end tag, that tag) and moves to the next sibling's
     * start tag or the parent's end tag.
     */
    public void advance() throws IOException, XmlPullParserException {
        endTag();
        nextTagEvent();
        fresh = true;
    }

    /**
     * On a start tag, consumes the element with its children, leaving the parser on its end tag;
     * on an end tag, consumes the rest of the enclosing element up to its end tag.
     */
    public void skip() throws IOException, XmlPullParserException {
        int event = parser.getEventType();
        int depth = event == XmlPullParser.START_TAG ? parser.getDepth() : parser.getDepth() - 1;
        while (event != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || parser.getDepth() > depth))
            event = parser.next();
        fresh = false;
    }

    public void skipToEndTag() throws IOException, XmlPullParserException {
        skip();
    }

    /**
     * On a start tag, consumes the element up to its end tag; on an end tag does nothing.
     */
    public void endTag() throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG) skip();
    }

    /**
     * Moves to the next start tag called name, passing over other elements; false when an end
     * tag (or the end of the document) comes first.
     */
    public boolean nextTag(String name, boolean ignoreCase) throws IOException, XmlPullParserException {
        while (nextTagEvent() == XmlPullParser.START_TAG) {
            if (named(name, ignoreCase)) return true;
            skip();
        }
        return false;
    }

    /**
     * From the current start tag, moves to its first child called name; with none, leaves the
     * parser on the element's end tag and returns false.
     */
    public boolean moveToChild(String name, boolean ignoreCase) throws IOException, XmlPullParserException {
        return nextTag(name, ignoreCase);
    }
}
