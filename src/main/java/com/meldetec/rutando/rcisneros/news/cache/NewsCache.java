/*
 * Loads news banners from a news database into memory and decides which of them are shown and in
 * what order. Loading first applies any pending update database (id 6) to the main one (id 5),
 * then reads from id 5, or from id 4 as a fallback when 5 is absent. After the news rows, it reads
 * the package tables into per-type groups, and refreshItems uses the purchase selection to
 * activate groups and set each item's order and enabled flag. The state field tracks idle,
 * loading, installed and updating phases, and installFile only runs while idle or loading.
 */
package com.meldetec.rutando.rcisneros.news.cache;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.StringMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;
import com.meldetec.rutando.rcisneros.background.BackgroundNews;
import com.meldetec.rutando.rcisneros.user.model.PurchaseList;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Data cache for News using database
 */
public class NewsCache {
	
	/** Base data type */
	public static final Integer TYPE_BASE = 0;
	/** Extra data type */
	public static final Integer TYPE_EXTRA = 1;
	public static final Integer INVALID = -1;
	
	/**
	 * Unboxed keys for the outer groups SparseArray, where 0 holds base packages and 1 holds extra
	 * packages.
	 */
	private static final int BASE_TYPE = TYPE_BASE;
	private static final int EXTRA_TYPE = TYPE_EXTRA;
	
	/**
	 * 0 idle, 1 loading, 2 update installed, 3 updating; isBusy reports any nonzero value.
	 */
	private int state = 0;
	
	/**
	 * News keyed by their id; rebuilt only when a load includes the base type.
	 */
	private SparseArray<BackgroundNews> items = new SparseArray<BackgroundNews>();
	/**
	 * A database version below this forces timestamp back to 0 during load.
	 */
	private int minVersion = 2;
	/**
	 * Stays -1 until the database info supplies a version or detectStyle derives one.
	 */
	private int version = -1;
	private String fields = JGTextManager.localize(PlistLoader.getInstance().getString("newsFields", ""));
	
	/**
	 * Milliseconds, taken from the info "timestamp" in seconds, so 1.5 becomes 1500.
	 */
	private long timestamp = 0L;
	/**
	 * Outer key is the package type; inner key is the package id from the paquetes rows.
	 */
	private SparseArray<SparseArray<PackageGroup>> groups;
	/**
	 * Maps package codes to package ids; null when the package tables are missing.
	 */
	private StringMap<Integer> packageIndex;
	private PurchaseList selection;
	/**
	 * True when database 5 was absent and load read database 4 instead.
	 */
	private boolean fallback;
	
	/**
	 * Shared list of image columns; buildQueries refills it in place, and the merge in
	 * performUpdate passes its current contents.
	 */
	private ArrayList<JGDatabase.Column> queries = new ArrayList<JGDatabase.Column>(1);
	
	/**
	 * Creates a new news cache
	 */
	public NewsCache() {
		queries.add(BackgroundNews.imageColumn);
		selection = null;
		
		// Both type buckets exist from the start, so groups.get for base or extra never returns
		// null in loadPackages or refreshItems.
		groups = new SparseArray<SparseArray<PackageGroup>>(2);
		groups.put(BASE_TYPE, new SparseArray<PackageGroup>());
		groups.put(EXTRA_TYPE, new SparseArray<PackageGroup>());
		
		// A null delta means a full load, reading news items and packages together.
		load(null);
		
		// memory cache for the banner images
		final int BANNER_CACHE = 60<<20;
		final float BANNER_PRC = 0.35f;
		
		// The cache is static on BackgroundNews, and evictCache measures against that same
		// instance.
		BackgroundNews.drawableCache = new BitmapManager.BitmapLruCache<>(MemoryManager.getInstance().suggestSize(BANNER_PRC, BANNER_CACHE));
	}
	
	private int detectStyle(JGDatabase db) {
		// Returns 2 when fondo has a bannerType column for the current language suffix, 1 when it
		// only has style, and 0 otherwise.
		return db.hasColumn("fondo", "bannerType" + JGTextManager.getInstance().getLanguageSuffix()) ? 2 : (db.hasColumn("fondo", "style") ? 1 : 0);
	}
	
	// builds the image columns for each language
	private ArrayList<JGDatabase.Column> buildQueries(List<String> languages) {
		// Clearing and reseeding stops repeated calls from piling up columns; callers get back the
		// same shared list, which the next call changes.
		queries.clear();
		queries.add(BackgroundNews.imageColumn);
		
		for (String item: languages) {
			// Each language adds two columns by filling the "%@" placeholder, so two languages
			// give five columns in total.
			queries.add(BackgroundNews.buttonImageColumn.replace("%@", item));
			queries.add(BackgroundNews.buttonOnImageColumn.replace("%@", item));
		}
		
		return queries;
	}
	
	private List<String> parseLanguages(String value) {
		ArrayList<String> languages = new ArrayList<String>();
		
		if (value != null && value.length() > 0) {
			// "es-ES;en-GB" yields two entries; null or empty input passes an empty list to the
			// filter.
			Collections.addAll(languages, value.split(";"));
		}
		
		return JGTextManager.getInstance().filterLanguages(languages);
	}
	
	private void writeTimestamps(JGDatabase db, Set<Object> delta) {
		// Fallback databases skip the cleanup. Otherwise it runs on a full load or when the base
		// type changed.
		if (!fallback) {
			Date current = new Date();
			Calendar calendar = new GregorianCalendar();
			TimeZone zone = calendar.getTimeZone();
			
			calendar.setTime(current);
			
			if (delta == null || delta.contains(TYPE_BASE)) {
				db.execSQL(BackgroundNews.buildDeleteQuery(true), new Object[]{Double.valueOf(current.getTime() * 0.001)});
				// The first delete binds the current UTC time in seconds, this one the local time;
				// at UTC+1 the offset adds 3600 seconds.
				db.execSQL(BackgroundNews.buildDeleteQuery(false), new Object[]{(current.getTime() + zone.getOffset(calendar.getTimeInMillis())) * 0.001});
			}
		}
	}
	
	private ParamMap readVersionInfo(JGDatabase db) {
		ParamMap versionInfo = db.getInfo();
		
		if (versionInfo != null) {
			// A null info leaves version and timestamp as they were.
			version = versionInfo.getInt("version", -1);
			int struct = versionInfo.getInt("struct", -1);
			// The stored timestamp is kept only when the info's struct equals the app's
			// newsVersion; otherwise it is 0.
			timestamp = getNewsVersion() == struct ? (long)(versionInfo.getDouble("timestamp", 0.0) * 1000.0) : 0L;
		}
		
		return versionInfo;
	}
	
	private ArrayList<JGDatabase.Column> buildQueriesFor(String literal) {
		return buildQueries(parseLanguages(literal));
	}
	
	private void load(Set<Object> delta) {
		JGDatabase db;
		
		fallback = false;
		
		// The pending update is merged into database 5 before that database is read below.
		if (DatabaseManager.getInstance().getDatabase(6).exists()) {
			if (delta != null) {
				delta.addAll(performUpdate());
			} else {
				performUpdate();
			}
		}
		
		db = DatabaseManager.getInstance().getDatabase(5);
		
		if (db == null || !db.exists()) {
			fallback = true;
			db = DatabaseManager.getInstance().getDatabase(4);
			
			// With neither database present, items, groups and version keep their previous
			// contents.
			if (!db.exists()) return;
		}
		
		String languages = PlistLoader.getInstance().getString("newsLanguages", "es-ES");

		if (db.open()) {
			String plistLanguages;
			
			writeTimestamps(db, delta);
			// Only the main database's info supplies languages; the fallback always uses the plist
			// list.
			plistLanguages = !fallback ? (String)readVersionInfo(db).get("languages") : null;
			
			List<String> langList = parseLanguages(plistLanguages != null && plistLanguages.length() > 0 ? plistLanguages : languages);
			
			// Languages must be set before getLanguage is used below to build the image keys.
			JGTextManager.getInstance().setLanguages(langList);
			buildQueries(langList);
			
			// An info without a version gets one detected from the schema and written back.
			if (version == -1) {
				version = detectStyle(db);
				db.setInfo("version", Integer.toString(version));
			}
			if (version < minVersion) timestamp = 0L;
			
			if (delta == null || delta.contains(TYPE_BASE)) {
				CursorReader cursor;
				JGDatabase.BlobColumn buttonImageKey = BackgroundNews.buttonImageColumn.replace("%@", JGTextManager.getInstance().getLanguage());
				JGDatabase.BlobColumn buttonOnImageKey = BackgroundNews.buttonOnImageColumn.replace("%@", JGTextManager.getInstance().getLanguage());
				
				// Items are cleared only here, so a delta without the base type keeps the old
				// items and only re-evaluates their packages.
				items.clear();
				cursor = db.query(BackgroundNews.buildSelectQuery(version));
				
				if (cursor.isValid()) {
					while (cursor.moveToNext()) {
						BackgroundNews news = new BackgroundNews(cursor, 1, fallback, version);
						news.setImageKeys(buttonOnImageKey, buttonImageKey);
						
						// A duplicate id replaces the earlier row.
						items.put((Integer) news.getId(), news);
					}
				}
				cursor.close();
			}
			// Packages are reloaded whatever the delta contains.
			loadPackages(db);
			
			db.close();
		}
	}
	
	private void loadPackages(JGDatabase db) {
		SparseIntArray priorities = null;
		
		packageIndex = null;
		groups.get(BASE_TYPE).clear();
		groups.get(EXTRA_TYPE).clear();
		
		// Without both tables, groups stay empty and refreshItems is not called, so items keep
		// their previous enabled and order values.
		if (db.hasTable("paquetes_idx") && db.hasTable("paquetes")) {
			CursorReader idxCursor;
			
			if (db.hasColumn("paquetes_idx", "prioridad")) {
				// has priority data
				priorities = new SparseIntArray();
			}
			
			// The prioridad column is selected only when it exists, so column index 2 is read only
			// in that case.
			idxCursor = db.query(String.format("SELECT id_paquete, cod_paquete%s FROM paquetes_idx", priorities != null ? ", prioridad" : ""));
			packageIndex = new StringMap<Integer>(idxCursor.getCount());
			
			while (idxCursor.moveToNext()) {
				packageIndex.add(idxCursor.getString(1), idxCursor.getInt(0));
				if (priorities != null) priorities.put(idxCursor.getInt(0), idxCursor.getInt(2));
			}
			idxCursor.close();
			
			CursorReader packCursor = db.query("SELECT type, id_paquete, id_item, activo FROM paquetes");
			
			while (packCursor.moveToNext()) {
				// Rows whose type is neither 0 nor 1 find no bucket and are skipped.
				SparseArray<PackageGroup> typePackages = groups.get(packCursor.getInt(0));
				
				if (typePackages != null) {
					Integer packageId = packCursor.getInt(1);
					PackageGroup group = typePackages.get(packageId);
					
					if (group == null) {
						group = new PackageGroup();
						// A package id missing from the index gets the SparseIntArray default of
						// 0.
						group.priority = priorities != null ? priorities.get(packageId) : 0;
						
						typePackages.put(packageId, group);
					}
					
					group.addItem(new PackageItem(packCursor.getInt(2), packCursor.getInt(3)));
				}
			}
			
			packCursor.close();
			
			// update item states
			refreshItems();
		}
	}
	
	// updates items using current selection
	private void refreshItems() {
		// Every item starts enabled with order 0, and only base packages can then change that.
		for (int i = 0; i < items.size(); i++) {
			BackgroundNews news = items.valueAt(i);
			
			news.setEnabled(true);
			news.setOrder(0);
		}
		
		SparseArray<PackageGroup> typePackages = groups.get(BASE_TYPE);
		
		for (int i = 0; i < typePackages.size(); i++) {
			typePackages.valueAt(i).active = false;
			// Priorities are zeroed here, so the sort below orders groups by timestamp alone.
			typePackages.valueAt(i).priority = 0;
			typePackages.valueAt(i).timestamp = 0L;
		}
		
		if (selection != null && !selection.isEmpty()) {
			for (PurchaseList.Purchase purchase: selection.getPurchases()) {
				PackageGroup group = null;
				// Purchase ids are package codes; codes with no index entry, or no base group, are
				// ignored.
				Integer id = packageIndex != null ? packageIndex.get(purchase.getId()) : null;
				
				if (id != null) {
					group = typePackages.get(id);
				}
				
				if (group != null) {
					group.active = true;
					group.timestamp = purchase.getTimestamp();
				}
			}
		}
		
		ArrayList<PackageGroup> sorted = new ArrayList<PackageGroup>(typePackages.size());
		for (int i = 0; i < typePackages.size(); i++) sorted.add(typePackages.valueAt(i));
		
		// Inactive groups keep timestamp 0, so they sort before purchased ones.
		Collections.sort(sorted);
		
		// Order counts every group, active or not: for inactive A, then B at 100 and C at 200, B's
		// items get 2 and C's get 3.
		int order = 1;
		for (PackageGroup group: sorted) {
			for (PackageItem item: group.getItems()) {
				BackgroundNews news = items.get(item.itemId);
				
				if (news != null) {
					// In an active group an item is enabled when its activo value is nonzero. In
					// an inactive group only activo 1 disables it. An item in several groups takes
					// the values of the last group in sorted order.
					if (group.active) {
						news.setOrder(order);
						news.setEnabled(item.enabled != 0);
					} else {
						news.setOrder(0);
						if (item.enabled == 1) news.setEnabled(false);
					}
				}
			}
			order++;
		}
	}
	
	/**
	 * Gets app news version
	 * 
	 * @return version of the app news
	 */
	public int getNewsVersion() {
		// Compared with the info "struct" value in readVersionInfo.
		return PlistLoader.getInstance().getInt("newsVersion", 0);
	}
	
	/**
	 * Reloads news cache
	 * 
	 * @param delta object to fill with modified components
	 */
	public void reload(Set<Object> delta) {
		load(delta);
		
		state = 0;
	}
	
	/**
	 * Updates current selection and refresh packages activation.
	 * 
	 * @param newSelection items
	 * @return true if the selection has changed, false otherwise
	 */
	public boolean setSelection(PurchaseList newSelection) {
		boolean newValue = false;
		
		// An unchanged purchase list returns false without refreshing; the first call always
		// copies.
		if (selection != null && selection.matchesList(newSelection.getPurchases())) {
			return newValue;
		} else {
			// A private copy stops later edits to the caller's list from affecting the next
			// comparison.
			selection = new PurchaseList(newSelection);
			newValue = true;
		}
		
		// update items
		refreshItems();
		
		return newValue;
	}
	
	/**
	 * Imports news file as external resource
	 * 
	 * @param source database file
	 * @return true if the updates loads correctly, false otherwise
	 */
	public synchronized boolean importFile(File source) {
		boolean imported = false;
		// The source is opened only to read its info languages, which pick the image columns
		// copied into database 5.
		JGDatabase db = new JGDatabase(source);
		
		JGDatabase target = DatabaseManager.getInstance().getDatabase(5);
		
		if (target != null) {
			imported = JGDatabase.importFrom(source, target, true, buildQueriesFor(db.getInfo().getStringOrDefault("languages", "")));
		}
		
		return imported;
	}
	
	/**
	 * Gets current database version.
	 * 
	 * @return current version or -1 if the database doesn't exist
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * Installs an update file as a news file
	 * 
	 * @param source database file
	 * @return true if the updates loads correctly, false otherwise
	 */
	public synchronized boolean installFile(File source) {
		boolean updated = false;
		
		// After a successful install, state 2 blocks further installs until reload, markIdle or
		// performUpdate resets it.
		if (state <= 1) {
			JGDatabase target = DatabaseManager.getInstance().getDatabase(6);
			
			if (target != null) {
				// The installed file becomes database 6, which the next load applies through
				// performUpdate.
				if (target.install(source)) {
					state = 2;
					updated = true;
				}
			}
		}
		return updated;
	}
	
	/**
	 * Gets the news fields
	 * 
	 * @return news fields
	 */
	public String getFields() {
		return fields;
	}
	
	/**
	 * Gets active (enabled) items from cache
	 * 
	 * @return list of active items
	 */
	public ArrayList<BackgroundNews> getActiveItems() {
		// Only enabled items are returned, sorted by BackgroundNews' own ordering.
		ArrayList<BackgroundNews> activeItems = new ArrayList<BackgroundNews>(items.size());
		
		for (int i = 0; i < items.size(); i++) {
			BackgroundNews item = items.valueAt(i);
			
			if (item.getEnabled()) {
				activeItems.add(item);
			}
		}
		
		Collections.sort(activeItems);
		return activeItems;
	}
	
	/**
	 * Gets cached timestamp
	 * 
	 * @return timestamp in milliseconds
	 */
	public synchronized long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Tells whether the cache is busy
	 * 
	 * @return true if the news are busy
	 */
	public boolean isBusy() {
		return state != 0;
	}
	
	/**
	 * Tells the cache that the news are loading
	 */
	public void markLoading() {
		state = 1;
	}
	
	/**
	 * Tells the cache that the process to load news has
	 * finished or cancelled
	 */
	public void markIdle() {
		state = 0;
	}
	
	/**
	 * Tells the cache that it's updating the contents
	 */
	public void markUpdating() {
		state = 3;
	}
	
	/**
	 * 
	 * @return is the cache using a fallback database?
	 */
	public boolean isFallback() {
		return fallback;
	}
	
	/**
	 * Flushes banner images and return freed memory
	 * @return freed bytes
	 */
	public int evictCache() {
		int oldSize = BackgroundNews.drawableCache.size();
		
		BackgroundNews.drawableCache.evictAllCountingFreed();
		// The size drop across the eviction is reported as freed.
		return oldSize - BackgroundNews.drawableCache.size();
	}
	
	/**
	 * Applies the installed update file to the news database
	 * 
	 * @return set filled with the modified data types
	 */
	public Set<Object> performUpdate() {
		JGDatabase newBundle, oldNews;
		Set<Object> events = new HashSet<Object>(2);
		
		// State stays 3 for the whole transfer and returns to 0 at the end.
		state = 3;
		
		oldNews = DatabaseManager.getInstance().getDatabase(6);
		newBundle = DatabaseManager.getInstance().getDatabase(5);
		
		// transfers the changes
		if (AppConfig.getPreferences().getBoolean("updateFullVersionNews", true)) {
			if (newBundle != null) {
				oldNews.prepareForCopy();
				// Columns are built from the update database's languages, which replaces the
				// shared queries list.
				JGDatabase.copy(oldNews, newBundle, true, buildQueriesFor(oldNews.getInfo().getStringOrDefault("languages", "")));
			}
			// all data types have changed
			events.add(TYPE_BASE);
			events.add(TYPE_EXTRA);
		} else {
			newBundle.merge(oldNews, true, queries, events, true, true);
			// merge reports the changed tables; a changed Fondo table is a base change
			if (events.contains("fondo")) events.add(TYPE_BASE);
			oldNews.deleteFile();
		}
		
		// Removing the key makes the next call read the default true again unless it is set once
		// more.
		AppConfig.getPreferences().edit().remove("updateFullVersionNews").apply();
		
		state = 0;
		return events;
	}
	
	private class PackageItem {
		/**
		 * Item id and activo value from one paquetes row.
		 */
		private int itemId;
		private int enabled;
		
		PackageItem(int itemId, int enabled) {
			this.itemId = itemId;
			this.enabled = enabled;
		}
	}
	
	private class PackageGroup implements Comparable {
		/**
		 * Keyed by item id, so a repeated item in a package replaces the earlier one.
		 */
		SparseArray<PackageItem> items = new SparseArray<PackageItem>();
		private boolean active = false;
		private int priority = 0;
		private long timestamp = 0L;
		
		PackageGroup() {
			
		}
		
		// sort by priority first
		public int compareWith(PackageGroup another) {
			// Ascending by priority, then by timestamp; priorities 1 and 3 give -2, so the first
			// group sorts earlier.
			return priority == another.priority ? (another.timestamp == timestamp ? 0 : (timestamp > another.timestamp ? 1 : -1)) : priority - another.priority;
		}
		
		/*package*/ List<PackageItem> getItems() {
			// Items come out in ascending item id order, as SparseArray keeps its keys sorted.
			ArrayList<PackageItem> result = new ArrayList<PackageItem>(items.size());
			
			for (int i = 0; i < items.size(); i++) {
				result.add(items.valueAt(i));
			}
			
			return result;
		}
		
		/*package*/ void addItem(PackageItem item) {
			items.put(item.itemId, item);
		}
		
		@Override
		public int compareTo(Object arg0) {
			// Called by Collections.sort in refreshItems; the argument is always another
			// PackageGroup.
			return compareWith((PackageGroup)arg0);
		}
	}
}
