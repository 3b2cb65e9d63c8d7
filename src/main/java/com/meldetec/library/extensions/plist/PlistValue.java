package com.meldetec.library.extensions.plist;

/**
 * A value read from a plist: each type converts itself to the three forms the settings are read in.
 */
public interface PlistValue {
    String asString();

    boolean asBoolean();

    int asInt();
}
