/*
 * Holds one boolean read from a plist and converts it for settings code: the text "true" or
 * "false", the value itself, or 1 and 0.
 */
package com.meldetec.library.extensions.plist;

/**
 * A plist boolean (&lt;true/&gt;, &lt;false/&gt; or &lt;boolean&gt;text&lt;/boolean&gt;).
 */
public class PlistBoolean implements PlistValue {

    /**
     * Final, so every conversion of one instance gives the same answer.
     */
    private final boolean value;

    public PlistBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public String asString() {
        return String.valueOf(value);
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    @Override
    public int asInt() {
        return value ? 1 : 0;
    }
}
