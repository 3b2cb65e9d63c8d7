package com.meldetec.library.extensions;

import java.util.HashMap;

/**
 * Hands out one shared instance for each distinct value, so repeated keys read from a database
 * don't each keep their own copy.
 */
public class StringInterner<T> {

    private final HashMap<T, T> values = new HashMap<T, T>();

    public T intern(T value) {
        if (value == null) return null;
        T shared = values.get(value);
        if (shared == null) {
            values.put(value, value);
            shared = value;
        }
        return shared;
    }
}
