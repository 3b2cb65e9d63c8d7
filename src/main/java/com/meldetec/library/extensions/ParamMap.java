/*
 * A String-to-String map with typed getters: entries come from a Uri's query parameters or a flat
 * key/value array, and each getter parses the stored text when called, falling back to the default
 * only when the key is absent.
 */
package com.meldetec.library.extensions;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;

public class  ParamMap extends StringMap<String> {

	public ParamMap() {
	}

	public ParamMap(int size) {
		super(size);
	}


	public ParamMap(int size, float factor) {
		super(size, factor);
	}


    /**
     * Each query name is stored with the value getQueryParameter returns for it, so a repeated
     * name ends up as a single entry.
     */
    public static ParamMap fromUri(Uri url){
		ParamMap params = new ParamMap();
		String k;
		for (Iterator<String> i = url.getQueryParameterNames().iterator(); i.hasNext(); params.put(k, url.getQueryParameter(k)))
			k = i.next();

		return params;
	}

    public static ParamMap fromArray(String[] s ){
		ParamMap params = new ParamMap();
		// Reads the array as key, value pairs, so its length must be even; with an odd length the
		// last s[i+1] read falls outside the array.
		for (int i=0, t=s.length; i < t; i+=2)
			params.put(s[i], s[i+1]);
		return params;	}

	/**
	 * A present but non-numeric value throws NumberFormatException, because the default only
	 * covers a missing key.
	 */
	public double getDouble(String key, double defaultValue){
		final String s = get(key);
		return s != null ? Double.parseDouble(s) : defaultValue;
	}

	public float getFloat(String key, float defaultValue){
		final String s = get(key);
		return s != null ? Float.parseFloat(s) : defaultValue;
	}

	public int getInt(String key, int defaultValue){
		final String s = get(key);
		return s != null ? Integer.parseInt(s) : defaultValue;
	}

	public long getLong(String key, long defaultValue){
		final String s = get(key);
		return s != null ? Long.parseLong(s) : defaultValue;
	}
	public String getString(String key){
		return get(key);
	}

	public String getStringOrDefault(String key, String defaultValue){
		final String s = get(key);
		return s == null ? defaultValue : s;
	}
	/**
	 * Booleans are stored as integers: "0" gives false, "1" or "-3" give true, and "true" throws
	 * NumberFormatException.
	 */
	public boolean getBoolean(String key, boolean _default){
		final String s = get(key);
		return  s != null ? Integer.parseInt(s) != 0 : _default;
	}

	/**
	 * Flattens the map back into the key, value layout that fromArray reads, in the map's
	 * iteration order.
	 */
	public String[] toArray() {
		String[] array = new String[size()*2];
		int i = 0;
		for (Map.Entry<String, String> entry : entrySet()) {
			array[i++] = entry.getKey();
			array[i++] = entry.getValue();
		}
		return array;
	}

	public int getIntOrZero(String string) {
		return getInt(string, 0);
	}
}
