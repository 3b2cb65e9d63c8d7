package com.meldetec.rutando.rcisneros.manager.project;

import android.content.ContentValues;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.StringMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;
import com.meldetec.rutando.rcisneros.user.model.PurchaseList;
import com.meldetec.rutando.rcisneros.level.RetainableResource;
import com.meldetec.rutando.rcisneros.level.model.Area;
import com.meldetec.rutando.rcisneros.level.model.GuideItem;
import com.meldetec.rutando.rcisneros.level.model.GuidePackage;
import com.meldetec.rutando.rcisneros.level.model.Navigator;
import com.meldetec.rutando.rcisneros.resource.Resource;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the in-memory routes, areas, programs, link groups and packages read from the data
 * database (database 1), and tracks installing and updating from the package database (database
 * 2). The state values are 0 idle, 1 loading, 2 package file installed and 3 updating.
 */
public class ProjectStore {

  private Navigator primaryProgram;
  private Navigator secondaryProgram;

  //Cached routes, programs, areas, links and packages

  private ArrayList<RouteCache> routes;
  private ArrayList<Navigator> programs;
  private ArrayList<Area> areas;
  private Area favoriteArea;
  private StringMap<List<GuideItem>> linkGroups;
  private StringMap<GuidePackage> packages;

  private HashSet<String> activePackageIds;

  //Data loading state

  private int state;
  private boolean loaded;
  private boolean languagesLoaded;
  private int timestamp;

  /**
   * Initializes a new instance of the ProjectStore class.
   */
  public ProjectStore() {
    state = 0;
    loaded = false;
    languagesLoaded = false;
    timestamp = 0;
    programs = null;
    linkGroups = null;
    activePackageIds = new HashSet<>();

    // Passes 0.3 and 64 * 1024 * 1024 = 67,108,864 to suggestSize when sizing the shared Resource
    // cache.
    Resource.setCacheSize(MemoryManager.getInstance().suggestSize(0.3f, 64 * 1024 * 1024));
  }

  /**
   * Updates the status field for every route, based on the current dataVersions of routes and guides, and the content of the Senda_Preview table.
   *
   * @param db JGDatabase to use
   */
  private void updateRouteStatus(JGDatabase db) {
    // Without a Senda_Preview table every route gets hasPreview = 0, so none can start at status 1
    // below.
    if (db.hasTable("Senda_Preview")) {
      db.execSQL("UPDATE Senda SET hasPreview = EXISTS (SELECT 1 FROM Senda_Preview WHERE Senda_Preview.id_senda = Senda.id_senda)");
    } else {
      ContentValues values = new ContentValues(1);
      values.put("hasPreview", 0);
      db.update("senda", values, null);
    }

    //Force status init - no preview
    db.execSQL("UPDATE Senda SET status = 0");

    //Force status init - preview
    db.execSQL("UPDATE Senda SET status = 1 WHERE hasPreview = 1");

    JGDatabase guideDB = DatabaseManager.getInstance().getDatabase(0);
    // The guide database is attached as db1 so the queries can join across both files. It is
    // detached only when the attach succeeded.
    if (db.attach(guideDB, "db1")) {
      if (db.hasAttachedTable("guias", "db1")) {
        //downloaded and updated guide
        db.execSQL("UPDATE Senda SET status = 4 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion >= Senda.dataVersion)");
        // With forceUpdate set, outdated downloaded guides keep the 0 or 1 status from above
        // instead of 5.
        if (!AppConfig.forceUpdate) {
          //downloaded but with old version
          db.execSQL("UPDATE Senda SET status = 5 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion < Senda.dataVersion)");
        }
      }
      //Detach the guide database
      db.detach("db1");
    }
  }

  /**
   * Evaluates if a GuidePackage should be active under current app config
   *
   * @param pkg GuidePackage to evaluate
   * @return true if pkg should be active
   */
  private boolean isPackageActive(GuidePackage pkg) {
    return activePackageIds.contains(pkg.getId());
  }

  /**
   * Loads available languages from database
   *
   * @param db database to use
   */
  private void loadLanguages(JGDatabase db) {
    // Does nothing while languagesLoaded is true. reload() clears the flag after calling this, so
    // the next call reads the table again.
    if (!languagesLoaded) {
      //Load available text languages from database
      CursorReader rsTexts = db.query("SELECT code FROM Languages_v2 WHERE onlyUI = 0");
      ArrayList<String> s = new ArrayList<>(rsTexts.getCount());
      while (rsTexts.moveToNext()) {
        s.add(rsTexts.getString(0));
      }
      rsTexts.close();
      JGTextManager.getInstance().setTextLanguages(JGTextManager.getInstance().toLanguages(s));
    }
  }

  /**
   * Updates the data database from the package database, if requested
   *
   * @param fullUpdate if true, there is a new data package, overwrite old version
   * @return true if the data database could be read, reading the new timestamp from it
   */
  private boolean reloadData(boolean fullUpdate) {
    boolean result = false;
    //Prepare for update
    state = 0;

    // This is true only when a full update was requested and the package database file exists.
    // Otherwise it falls through to the existence check on the data database.
    if (fullUpdate ? DatabaseManager.getInstance().getDatabase(2).exists() : fullUpdate) {
      //Update from the package database
      updateFullDatabase();
    } else if (!DatabaseManager.getInstance().getDatabase(1).exists()) {
      //No data available
      timestamp = 0;
      // With no data database, timestamp stays 0 and load() reports false.
      return result;
    }

    //This may return false (and final state = 0)
    result = readDataTimestamp();
    return result;
  }

  /**
   * Loads every route to memory, without overwriting previous instances
   */
  private void loadRoutes(JGDatabase db) {
    //Load routes
    CursorReader rs;
    // Newer schemas take header order from HeaderSenda.orden. Older ones use id_header itself as
    // the order value. In both cases areas is a ';'-joined list of area ids.
    if (db.hasTable("HeaderSenda")) {
      //New db version
      rs = db.query("SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda");
    } else {
      //Old db version
      rs = db.query("SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, Senda.id_header AS headerOrder FROM senda");
    }
    if (routes == null) {
      routes = new ArrayList<>(rs.getCount());
    } else {
      routes.ensureCapacity(rs.getCount());
    }
    while (rs.moveToNext()) {
      // getOrCreateFromCursor reuses an existing Route for the same id instead of building a
      // second one.
      routes.add(RouteCache.getOrCreateFromCursor(rs.getIntByName("id_senda"), rs));
    }
    rs.close();

    RouteCache.refreshAll();
  }

  /**
   * Reads every area from Area table to memory, without overwriting previous instances
   */
  private void loadAreas(JGDatabase db) {
    //Load areas
    CursorReader rs = db.query("SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area]");
    if (areas == null) {
      areas = new ArrayList<>(rs.getCount());
    } else {
      areas.ensureCapacity(rs.getCount());
    }
    while (rs.moveToNext()) {
      areas.add(Area.fromCursor(rs.getIntByName("id_area"), rs));
    }
    rs.close();

    //Get favorite area
    rs = db.query("SELECT id_area FROM [Area] WHERE lower(codArea) = 'ad-fav'");
    if (rs.moveToNext()) {
      favoriteArea = Area.getById(rs.getInt(0));
    }
    rs.close();
  }

  /**
   * Reads every navigator from Navigator table to memory, without overwriting previous instances
   */
  private void loadPrograms(JGDatabase db) {
    //Load programs
    CursorReader rs = db.query(Navigator.buildChildrenQuery(0));
    if (programs == null) {
      programs = new ArrayList<>(rs.getCount());
    } else {
      programs.ensureCapacity(rs.getCount());
    }
    while (rs.moveToNext()) {
      programs.add(Navigator.getOrLoad(rs.getIntByName("id_program"), rs));
    }
    rs.close();

    //Get default program
    rs = db.query(Navigator.buildProgramQuery(-2));
    if (rs.moveToNext()) {
      primaryProgram = Navigator.getOrLoad(rs.getIntByName("id_program"), rs);
      if (primaryProgram != null) {
        primaryProgram.setEnabled(true);
      }
    }
    rs.close();

    //Get default subprogram
    rs = db.query(Navigator.buildProgramQuery(-3));
    if (rs.moveToNext()) {
      secondaryProgram = Navigator.getOrLoad(rs.getIntByName("id_program"), rs);
      if (secondaryProgram != null) {
        secondaryProgram.setEnabled(true);
      }
    }
    rs.close();
  }

  /**
   * Reads every GuideItem from links table to memory, without overwriting previous instances
   */
  private void loadLinks(JGDatabase db) {
    //Load groups/links
    if (linkGroups == null) {
      linkGroups = new StringMap<>();
    }

    if (db.hasTable("links")) {
      // Ordering by groupId, then orden, keeps each group's list in orden order as items are
      // appended.
      CursorReader rs = db.query("SELECT * FROM links ORDER BY groupId, orden");

      List<GuideItem> g;
      GuideItem item;
      while (rs.moveToNext()) {
        item = new GuideItem(rs.getIntByName("id_link"));
        item.load(rs);
        g = linkGroups.get(item.getGroupId());
        if (g == null) {
          g = new ArrayList<>();
          linkGroups.add(item.getGroupId(), g);
        }
        g.add(item);
      }
      rs.close();
    }
  }

  /**
   * Reads every GuidePackage from paquetes table to memory, without overwriting previous instances
   */
  private void loadPackages(JGDatabase db) {
    if (db.hasTable("paquetes")) {
      CursorReader rs = db.query("SELECT * FROM paquetes");
      if (packages == null) {
        packages = new StringMap<>(rs.getCount());
      }
      GuidePackage pkg;
      while (rs.moveToNext()) {
        // Package ids are lowercased. Purchase lookups through isPackageActive and
        // applyPackageFilter use this lowercased id.
        pkg = new GuidePackage(rs.getStringByName("paqueteId").toLowerCase());
        pkg.load(rs);
        // During reload() the active id set has just been cleared by releaseData, so every package
        // starts unpurchased until applyPackageFilter runs again.
        pkg.setPurchased(isPackageActive(pkg));
        packages.add(pkg.getId(), pkg);
      }
      rs.close();
      //Store package texts
      savePackages(db);
    }
  }

  /**
   * Stores the texts of every loaded package through the route texts
   */
  private void savePackages(JGDatabase db) {
    if (packages != null) {
      // With a null db, the data database is used.
      if (db == null) {
        db = DatabaseManager.getInstance().getDatabase(1);
      }
      if (db != null && db.open()) {
        for (GuidePackage pkg : packages.values()) {
          RouteCache.updateTexts(pkg, db);
        }
        db.close();
      }
    }
  }

  /**
   * Reads the timestamp value from the data database
   *
   * @return true if the data database could be opened
   */
  private boolean readDataTimestamp() {

    JGDatabase db = DatabaseManager.getInstance().getDatabase(1);

    //Open database; notify if problem ocurred
    if (db.open()) {
      // A missing timestamp property reads as 0, which hasNoData() treats as no data.
      timestamp = db.getSettings().getInt("timestamp", 0);
      db.close();
      return true;
    }

    timestamp = 0;
    return false;
  }

  /**
   * Reloads every data element. Must be called after any major interaction with database
   */
  private void reload() {
    //Full-clear to avoid problems
    releaseData();

    //Update route status and populate data
    JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
    // If the data database cannot be opened, loaded stays false and the caches stay released.
    if (db.open()) {
      updateRouteStatus(db);
      loadLanguages(db);
      languagesLoaded = false;
      //Subprograms
      Navigator.useNewSchema = db.hasTable("subProgram");
      //Data population begins
      loadRoutes(db);
      loadAreas(db);
      loadPrograms(db);
      loadLinks(db);
      loadPackages(db);
      loaded = true;
      db.close();
    }
  }

  /**
   * Dereferences every element in cache to allow garbage collection
   */
  private void releaseData() {
    RouteCache.setCacheEnabled(true);
    Area.setCacheEnabled(true);
    Navigator.setCacheEnabled(true);

    RetainableResource.releaseAll(routes);

    RetainableResource.releaseAll(areas);

    if (linkGroups != null) {
      for (List<GuideItem> g : linkGroups.values()) {
        RetainableResource.releaseAll(g);
        g.clear();
      }
      linkGroups.clear();
    }

    if (primaryProgram != null) {
      primaryProgram.release();
      primaryProgram = null;
    }

    if (secondaryProgram != null) {
      secondaryProgram.release();
      secondaryProgram = null;
    }

    RetainableResource.releaseAll(programs);

    if (packages != null) {
      RetainableResource.releaseAll(packages);
      packages.clear();
      // Setting packages to null makes loadPackages allocate a new map sized to the row count.
      packages = null;
    }

    // Purchase state is dropped here and must be reapplied with applyPackageFilter after loading.
    activePackageIds.clear();
  }

  /* Public methods */

  /**
   * Empties the resource cache
   *
   * @return the size freed
   */
  public int evictCache() {
    //extern
    return Resource.evictCache();
  }

  /**
   * Frees cached resources to make room for more elements
   *
   * @param delta how many more resources are needed
   * @return the value returned by the resource cache
   */
  public int freeCache(int delta) {
    //extern
    return Resource.freeCache(delta);
  }

  /**
   * Gets the links of a group
   *
   * @param group identifier to seek
   * @return a list of GuideItems related to group
   */
  public List<GuideItem> getLinksByGroup(String group) {
    //extern
    return linkGroups != null ? linkGroups.get(group) : null;
  }

  /**
   * Marks each loaded package purchased or not and rebuilds the active id set from scratch. If no
   * packages are loaded, the set stays empty, so a filter applied before load() has no lasting
   * effect.
   */
  public void applyPackageFilter(PurchaseList purchased) {
    activePackageIds.clear();

    if (packages != null && packages.size() > 0) {
      for (GuidePackage pkg : packages.values()) {
        pkg.setPurchased(purchased.isPurchased(pkg.getId()));

        if (pkg.isPurchased()) {
          activePackageIds.add(pkg.getId());
        }
      }
    }
  }

  /**
   * Saves the new order of favorite routes
   *
   * @param order new reordered sequence
   */
  public void reorderFavoriteArea(int[] order) {
    //extern
    if (favoriteArea != null) {
      favoriteArea.reorder(order, null);
    }

  }

  /**
   * Imports a database file into the data database
   *
   * @return True if the import succeeded
   */
  public synchronized boolean importDatabase(File dbSendas) {
    //extern
    JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
    // A null data database reports failure instead of throwing.
    return db != null && JGDatabase.importFrom(dbSendas, db, true, null);
  }

  /**
   * Reloads routes, areas and guide items from database
   *
   * @return true if routes are available
   */
  public synchronized boolean load(boolean reloadFullData) {
    //extern
    loaded = false;
    // loaded was reset above, so any failure in reloadData or in opening the database makes this
    // return false.
    if (reloadData(reloadFullData)) {
      reload();
    }
    return loaded;
  }

  /**
   * Returns the timestamp read from the data database
   *
   * @return the timestamp, or 0 if not available
   */
  public synchronized int getTimestamp() {
    return timestamp;
  }

  /**
   * Gets a Program loaded in the cache from its index position
   *
   * @param index position to seek
   * @return Program requested or null if out of bounds or not available
   */
  public Navigator getProgramAt(int index) {
    //extern
    Navigator r;
    if (programs != null && (index >= 0 && index < getProgramCount())) {
      r = programs.get(index);
      if (r != null) {
        // The returned program has been retained, so the caller must release it. getPrimaryProgram
        // and getSecondaryProgram return without retaining.
        r.retain();
      }
    } else {
      r = null;
    }
    return r;
  }

  /**
   * Installs a database file into the package database, unless an update is running
   *
   * @param packagedFile database to install
   * @return true if the database was installed
   */
  public synchronized boolean loadDatabaseFile(File packagedFile) {
    //extern
    //Do not install while updating
    if (state <= 1) {
      JGDatabase db = DatabaseManager.getInstance().getDatabase(2);
      if (db != null) {
        if (db.install(packagedFile)) {
          state = 2;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns an integer code for data files state
   *
   * @return int 0=idle, 1=loading, 2=database file installed, 3=updating data
   */
  public synchronized int getState() {
    //extern
    return state;
  }

  /**
   * Gets a Program from database using its id
   *
   * @param id of the program to seek
   * @return Program requested or null if not found
   */
  public Navigator getProgramById(int id) {
    //extern
    Navigator r;
    // Id 0 resolves to the single loaded program only when exactly one exists. Otherwise it
    // returns null.
    if (id == 0) {
      if (programs != null && programs.size() == 1) {
        r = getProgramById(programs.get(0).getId());
      } else {
        r = null;
      }
    } else {
      r = Navigator.get(id);
      // On a cache miss the program is read directly from the data database.
      if (r == null) {
        JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
        if (database.open()) {
          r = Navigator.getOrOpen(id, database);
          database.close();
        }
      }
    }
    return r;
  }

  /**
   * Sets the state of data as "loading". Should be used to lock the software before change the data file
   */
  public synchronized void markLoading() {
    //extern
    state = 1;
  }

  /**
   * Gets a Route from cache using its id
   *
   * @param id of the route to seek
   * @return Route requested or null if not found
   */
  public RouteCache getRouteById(int id) {
    //extern
    RouteCache r;
    // Id 0 never resolves to a route.
    if (id == 0) {
      r = null;
    } else {
      r = RouteCache.getInstance(id);
      if (r == null) {
        JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
        if (database.open()) {
          r = RouteCache.getOrCreate(id, database);
          database.close();
        }
      }
    }
    return r;
  }

  /**
   * Sets the state of data as "ready". Should be used to free the software when data file is updated and ready to load
   */
  public synchronized void markIdle() {
    //extern
    this.state = 0;
  }

  /**
   * Gets a Route from cache from its index position
   *
   * @param index position to seek
   * @return Route requested or null if out of bounds or not available
   */
  public RouteCache getRouteAt(int index) {
    //extern
    RouteCache route;
    if (routes != null && (index >= 0 && index < getRouteCount())) {
      route = routes.get(index);
      if (route != null) {
        // The returned route has been retained, so the caller must release it.
        route.retain();
      }
    } else {
      route = null;
    }
    return route;
  }

  /**
   * Returns a boolean to check if the database is empty yet
   *
   * @return true if database has no data
   */
  public synchronized boolean hasNoData() {
    //extern
    return timestamp == 0;
  }

  /**
   * Moves a route within the favorite area
   *
   * @param areaId to be set
   */
  public void moveFavoriteArea(int areaId) {
    //extern
    if (favoriteArea != null) {
      favoriteArea.moveTo(areaId, null);
    }
  }

  /**
   * Returns the number of Programs loaded
   *
   * @return the number of Programs loaded
   */
  public int getProgramCount() {
    //extern
    return programs != null ? programs.size() : 0;
  }

  /**
   * Forces a rebuild of favorite areas list
   *
   * @param favMax value passed to the favorite area
   */
  public void refreshFavoriteArea(int favMax) {
    //extern
    if (favoriteArea != null) {
      favoriteArea.refresh(favMax);
    }
  }

  /**
   * Gets the default Program
   *
   * @return Navigator requested or null if not found
   */
  public Navigator getPrimaryProgram() {
    //extern
    return this.primaryProgram;
  }

  /**
   * Gets the default subProgram
   *
   * @return Navigator requested or null if not found
   */
  public Navigator getSecondaryProgram() {
    //extern
    return this.secondaryProgram;
  }

  /**
   * Returns the number of Routes loaded
   *
   * @return the number of Routes loaded
   */
  public int getRouteCount() {
    //extern
    return routes != null ? routes.size() : 0;
  }


  /**
   * Reads languages available in current database
   *
   * @return True if and only if there's information for languages properly loaded into memory
   */
  public synchronized boolean reloadLanguages() {
    //extern
    languagesLoaded = false;

    JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
    //Open database; notify if problem ocurred
    if (db.exists()) {
      if (db.open()) {
        loadLanguages(db);
        languagesLoaded = true;
        db.close();
      }
    }
    return languagesLoaded;
  }

  /**
   * Copies or merges the package database into the data database
   */
  private synchronized void updateFullDatabase() {
    //Set notification
    state = 3;

    JGDatabase newDatabase = DatabaseManager.getInstance().getDatabase(2);
    JGDatabase currentDatabase = DatabaseManager.getInstance().getDatabase(1);

    // The preference defaults to true, so a full copy is made unless the key is explicitly set to
    // false.
    if (AppConfig.getPreferences().getBoolean("updateFullVersion", true)) {
      if (currentDatabase != null) {
        //Full copy
        newDatabase.prepareForCopy();

        JGDatabase.copy(newDatabase, currentDatabase, true, null);
      }
    } else {
      //Merge into the data database
      currentDatabase.merge(newDatabase, true, null, null, false, false);

      // The package database is deleted after a merge. The full copy above moves its file.
      newDatabase.deleteFile();
    }

    //Don't repeat full update
    AppConfig.getPreferences().edit().remove("updateFullVersion").apply();

    state = 0;
  }
}
