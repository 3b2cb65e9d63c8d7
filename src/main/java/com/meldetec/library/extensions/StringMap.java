/*
 * Case-insensitive keys come from put, get, containsKey and remove, which each run the key through
 * toKey before calling HashMap. putAll and add go through put, so iterating the map returns the
 * lower-cased forms. Keys that are not Strings pass through unchanged.
 */
package com.meldetec.library.extensions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HashMap with String keys compared without case: keys are stored lower-cased, so "idUser" and
 * "iduser" name the same entry.
 */
public class StringMap<V> extends HashMap<String, V> {

    public StringMap() {
    }

    public StringMap(int capacity) {
        super(capacity);
    }

    public StringMap(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    /**
     * Lower-cases with Locale.ENGLISH so a key's form doesn't depend on the device's locale. A
     * null key is not a String, so it stays null.
     */
    private static Object toKey(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ENGLISH) : key;
    }

    public V add(String key, V value) {
        return put(key, value);
    }

    @Override
    public V put(String key, V value) {
        return super.put((String) toKey(key), value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> map) {
        // Each entry goes through the overridden put so its key is lower-cased too.
        for (Map.Entry<? extends String, ? extends V> entry : map.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    @Override
    public V get(Object key) {
        return super.get(toKey(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(toKey(key));
    }

    @Override
    public V remove(Object key) {
        return super.remove(toKey(key));
    }
}
