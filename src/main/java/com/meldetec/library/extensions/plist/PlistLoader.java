/*
 * Loads a plist XML document from an app asset or an input stream into a process-wide PlistLoader
 * whose root is a PlistDict. The typed getters delegate to that root and return the caller's
 * default when nothing was loaded. Each load replaces the shared instance, so getInstance returns
 * null until the first loadFromAsset or loadFromStream call.
 */
package com.meldetec.library.extensions.plist;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistLoader {
    private PlistDict root = null;
    // We don't use namespaces
    private static final String ns = null;
    /**
     * Shared instance that every load overwrites. Callers holding an older reference keep reading
     * the older data.
     */
    static private PlistLoader instance = null;

    static public PlistLoader getInstance() {
        return instance;
    }

    /**
     * A missing asset is only logged. A null stream is then passed on, which yields a loader with
     * no root, so every getter returns its default.
     */
    static public  void loadFromAsset(Context context,String assetName) {
        InputStream plistInput = null;
        try {
            plistInput = context.getAssets().open(assetName);
        } catch (IOException e) {
            Log.e("JGSettingsManager", "Input PList Asset " + assetName + " not exist");
        }
        // The stream is read fully by the constructor before it is closed below.
        loadFromStream(plistInput);
        if (plistInput != null) {
            try {
                plistInput.close();
            } catch (IOException e) {
                Log.e("JGSettingsManager", "Error in close plist Data ");
            }
        }


    }
    static public  void loadFromStream(InputStream plistInput) {
        instance = new PlistLoader(plistInput);
    }

    /**
     * Parse failures are logged and swallowed. root is assigned only after the whole dict has been
     * built, so a failure inside the root dict leaves it null.
     */
    public PlistLoader(InputStream plistData) {
        if (plistData != null) {
            try {
                parse(plistData);
            } catch (IOException e) {
                Log.e("JGSettingsManager", "Input IO PList exception");
            } catch (XmlPullParserException e) {
                Log.e("JGSettingsManager", "Input PList incorrect");
            } catch (NumberFormatException e) {
                Log.e("JGSettingsManager", "Input PList incorrect");
            }
        }

    }

    public int getInt(String  key, int defaultValue) {
        int ret = defaultValue;
        if (root != null) {
            ret = root.getInt(key, defaultValue);
        }
        return ret;
    }

    /**
     * Returns null when nothing is loaded, when the key is absent, or when the key holds a value
     * that is not a dict.
     */
    public PlistDict getDict(String key ) {
        PlistDict ret = null;
        if (root != null) {
            ret = root.getDict(key);
        }
        return ret;
    }

    public String getString(String key, String defaultValue) {
        String ret = defaultValue;
        if (root != null) {
            ret = root.getString(key, defaultValue);
        }
        return ret;
    }

    public boolean getBoolean(String  key,boolean defaultValue) {
        boolean ret = defaultValue;
        if (root != null) {
            ret = root.getBoolean(key, defaultValue);
        }
        return ret;
    }

    /**
     * Namespace processing is off, and the null namespace passed to require matches any namespace.
     * The null encoding in setInput lets the parser detect the encoding itself.
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, "plist");
        // Scans the direct children of the plist element. If more than one dict is present, the
        // last one becomes root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "dict":
                    root = new PlistDict(parser);
                    break;
            }
        }
    }

}
