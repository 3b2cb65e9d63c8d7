package com.meldetec.library.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Texts of the app by key, the language of its data and the dialogs and toasts that show texts.
 * A key is the name of a string resource, so the texts are translated like any other resource.
 * Data columns in several languages carry the language as a suffix: "titulo" becomes "titulo_es".
 */
public class JGTextManager {

	private static final String TAG = "JGTextManager";

	private static JGTextManager instance;

	private final Context context;

	/**
	 * Resource id of each key looked up so far; 0 marks a key without a text.
	 */
	private final HashMap<String, Integer> ids = new HashMap<String, Integer>();

	private final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/**
	 * Language of the data texts, e.g. "es". It starts as the device's language.
	 */
	private String language = Locale.getDefault().getLanguage();

	/**
	 * Languages the app's data texts come in; null until they are known.
	 */
	private List<String> textLanguages;

	private JGTextManager(Context context) {
		this.context = context;
	}

	/**
	 * keys holds the app's text keys as static String constants; a key without a string resource
	 * is logged here and later shown as the key itself.
	 */
	public static void initialize(Context context, Class<?> keys) {
		instance = new JGTextManager(context.getApplicationContext());
		for (Field field : keys.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				try {
					String key = (String) field.get(null);
					if (instance.getId(key) == 0) Log.w(TAG, "No text for key " + key);
				} catch (IllegalAccessException e) {
					Log.e(TAG, "Cannot read key " + field.getName());
				}
			}
		}
	}

	public static JGTextManager getInstance() {
		return instance;
	}

	private synchronized int getId(String key) {
		Integer id = ids.get(key);
		if (id == null) {
			id = context.getResources().getIdentifier(key, "string", context.getPackageName());
			ids.put(key, id);
		}
		return id;
	}

	// Texts

	public String getTextOrDefault(String key, String defaultValue) {
		int id = getId(key);
		return id != 0 ? context.getString(id) : defaultValue;
	}

	/**
	 * A key without a text gives the key itself.
	 */
	public String getText(String key) {
		return getTextOrDefault(key, key);
	}

	public String getString(int resId) {
		return context.getString(resId);
	}

	/**
	 * Reads the text of the key as a number.
	 */
	public int getInt(String key, int defaultValue) {
		String text = getTextOrDefault(key, null);
		return text != null ? Integer.parseInt(text.trim()) : defaultValue;
	}

	/**
	 * Fonts are read from assets/fonts/; a missing font gives null.
	 */
	public synchronized Typeface getTypeface(String name) {
		Typeface typeface = typefaces.get(name);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
				typefaces.put(name, typeface);
			} catch (RuntimeException e) {
				Log.w(TAG, "No font " + name);
			}
		}
		return typeface;
	}

	// Languages

	public String getLanguage() {
		return language;
	}

	/**
	 * The suffix of the data columns in the current language: "_es" for "es".
	 */
	public String getLanguageSuffix() {
		return "_" + language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * The device's language if offered, else the first one offered; with none, the current one.
	 */
	public String bestLanguage(List<String> offered) {
		String device = Locale.getDefault().getLanguage();
		if (offered.contains(device)) return device;
		return offered.isEmpty() ? language : offered.get(0);
	}

	/**
	 * Takes the best of the offered languages as the current one.
	 */
	public void setLanguages(List<String> offered) {
		setLanguage(bestLanguage(offered));
	}

	public void setTextLanguages(List<String> languages) {
		textLanguages = languages;
		setLanguages(languages);
	}

	/**
	 * Language codes of the given codes or tags ("es-ES" gives "es"), each once.
	 */
	public List<String> toLanguages(List<String> codes) {
		List<String> languages = new ArrayList<String>(codes.size());
		for (String code : codes) {
			String lang = code.trim().toLowerCase(Locale.ENGLISH).split("[-_]")[0];
			if (lang.length() > 0 && !languages.contains(lang)) languages.add(lang);
		}
		return languages;
	}

	/**
	 * The language codes of the given tags that the data texts come in (all of them while those
	 * are not known).
	 */
	public List<String> filterLanguages(List<String> codes) {
		List<String> languages = toLanguages(codes);
		if (textLanguages != null) languages.retainAll(textLanguages);
		return languages;
	}

	/**
	 * The column (or attribute) of the given name in the current language: "titulo" gives
	 * "titulo_es".
	 */
	public String localizedKey(String name) {
		return name + getLanguageSuffix();
	}

	/**
	 * Puts the current language suffix in place of each "%@".
	 */
	public static String localize(String text) {
		return text.replace("%@", instance.getLanguageSuffix());
	}

	// Formatting

	/**
	 * Metres below 1000 ("850 m"), kilometres with one decimal from 1000 up ("1.5 km").
	 */
	public static String formatDistance(float metres) {
		return metres < 1000 ? String.format(Locale.getDefault(), "%d m", Math.round(metres))
				: String.format(Locale.getDefault(), "%.1f km", metres / 1000);
	}

	/**
	 * A route's length and time: "12.5 km · 3:20 h".
	 */
	public String formatDistance(float km, int minutes) {
		return String.format(Locale.getDefault(), "%.1f km · %d:%02d h", km, minutes / 60, minutes % 60);
	}

	public String formatElevation(float metres) {
		return String.format(Locale.getDefault(), "%d m", Math.round(metres));
	}

	/**
	 * Latitude first, in degrees: "40.41678, -3.70379".
	 */
	public String formatCoordinates(double longitude, double latitude) {
		return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
	}

	/**
	 * Replaces each token with the value that follows it: {"$x", "3", "$y", "7"}.
	 */
	public static String replaceParams(String template, String[] tokenValuePairs) {
		for (int i = 0; i + 1 < tokenValuePairs.length; i += 2)
			template = template.replace(tokenValuePairs[i], tokenValuePairs[i + 1]);
		return template;
	}

	/**
	 * Adds a name and its value to a list for replaceTokens.
	 */
	public static List<String> addReplacement(String name, String value, List<String> replacements) {
		replacements.add(name);
		replacements.add(value);
		return replacements;
	}

	/**
	 * Replaces "$[name]" with its value for each name, value pair of the list.
	 */
	public static String replaceTokens(String template, List<String> replacements) {
		String[] pairs = replacements.toArray(new String[replacements.size()]);
		for (int i = 0; i < pairs.length; i += 2)
			pairs[i] = "$[" + pairs[i] + "]";
		return replaceParams(template, pairs);
	}

	/**
	 * Name, value pairs as a URL query: "url=http%3A%2F%2F...".
	 */
	public static String encodeParams(String[] nameValuePairs) {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			if (query.length() > 0) query.append('&');
			query.append(Uri.encode(nameValuePairs[i])).append('=').append(Uri.encode(nameValuePairs[i + 1]));
		}
		return query.toString();
	}

	/**
	 * Reads the whole stream as UTF-8; the caller closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static Spannable toSpannable(String text) {
		return new SpannableString(text);
	}

	public static Spannable fromHtml(String html) {
		return new SpannableString(Html.fromHtml(html));
	}

	// Dialogs and toasts: the message is the text of a key, its tokens replaced by the values
	// that follow them ({"$[guide]", name}).

	/**
	 * An alert with one button, which calls listener.
	 */
	public void showAlert(String key, DialogInterface.OnClickListener listener, Activity activity, String... tokenValuePairs) {
		new AlertDialog.Builder(activity)
				.setMessage(replaceParams(getText(key), tokenValuePairs))
				.setPositiveButton(android.R.string.ok, listener)
				.setCancelable(false)
				.show();
	}

	/**
	 * A question with an accept and a cancel button.
	 */
	public void showAlert(String key, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
			Activity activity, String... tokenValuePairs) {
		new AlertDialog.Builder(activity)
				.setMessage(replaceParams(getText(key), tokenValuePairs))
				.setPositiveButton(android.R.string.ok, positive)
				.setNegativeButton(android.R.string.cancel, negative)
				.setCancelable(false)
				.show();
	}

	/**
	 * A toast; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	public void showMessage(String key, Context context, int duration, String... tokenValuePairs) {
		Toast.makeText(context, replaceParams(getText(key), tokenValuePairs), duration).show();
	}

	/**
	 * A toast whose text is a format ("%s") for the given values.
	 */
	public void showFormattedMessage(String key, Context context, int duration, Object... args) {
		Toast.makeText(context, String.format(getText(key), args), duration).show();
	}
}
