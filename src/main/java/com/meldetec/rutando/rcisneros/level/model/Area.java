package com.meldetec.rutando.rcisneros.level.model;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.RetainableResource;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import java.util.ArrayList;

/**
 * A group of guides of a program (a package on the menu screen), from the Area table of database
 * 1. Level 0 is the row, level 1 the guides of Area_Senda in their order. The favourites area
 * (codArea "ad-fav") is given its guides from the user's favourites.
 */
public class Area extends RetainableResource<Integer> {
    private static final ItemCache<Integer, Area> cache = new ItemCache<Integer, Area>(40);

    private String name;
    private String title;
    private boolean linked;
    private ArrayList<Integer> guideIds;
    private ArrayList<RouteCache> guides;

    public Area(Integer resource) {
        super(resource);
    }

    // ================== STATIC UTILITIES ==================

    private static String buildAreaQuery(int id) {
        return "SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area] WHERE id_area = " + id;
    }

    private static Area retainIfPresent(Area area) {
        if (area != null) area.tryRetain(0);
        return area;
    }

    /**
     * The cursor must be on the area's row; a cached area keeps its instance and takes the row's
     * values. The area is returned retained.
     */
    public static Area fromCursor(int id, CursorReader rs) {
        synchronized (cache) {
            Area area = retainIfPresent(cache.get(id));
            if (area == null) {
                area = new Area(id);
                area.load(rs);
                cache.put(id, area);
            } else {
                synchronized (area) {
                    area.readRecord(rs);
                    area.reloadGuides(rs.getDatabase());
                }
            }
            return area;
        }
    }

    public static Area getOrOpen(int id, JGDatabase openedDb) {
        synchronized (cache) {
            Area area = retainIfPresent(cache.get(id));
            if (area == null) {
                area = new Area(id);
                area.load(openedDb);
                cache.put(id, area);
            }
            return area;
        }
    }

    /**
     * Null when the area is not cached; a hit is returned retained.
     */
    public static Area getInstance(int id) {
        synchronized (cache) {
            return retainIfPresent(cache.get(id));
        }
    }

    /**
     * Like getInstance, but the area is not retained.
     */
    public static Area getById(int id) {
        synchronized (cache) {
            return cache.get(id);
        }
    }

    public static boolean isValidPackageId(int id) {
        return getById(id) != null;
    }

    public static synchronized void setCacheEnabled(boolean enabled) {
        cache.setEnabled(enabled);
    }

    // ================== INSTANCE METHODS ==================

    private void readRecord(CursorReader rs) {
        JGTextManager tm = JGTextManager.getInstance();
        name = rs.getStringByName(tm.localizedKey("text"));
        title = rs.getStringByName(tm.localizedKey("title"));
        if (title.length() == 0)
            title = name;
        linked = rs.getBoolean("inLinks", true);

        String ids = rs.getStringByName("guides");
        guideIds = new ArrayList<>();
        if (ids.length() > 0)
            for (String id : ids.split(";"))
                guideIds.add(Integer.valueOf(id));
    }

    private void loadBase(JGDatabase db) {
        CursorReader rs = db.query(buildAreaQuery(resource));
        if (rs.moveToNext()) readRecord(rs);
        rs.close();
    }

    private void loadGuides(JGDatabase db) {
        guides = new ArrayList<>(guideIds.size());
        for (int id : guideIds)
            guides.add(RouteCache.getOrCreate(id, db));
    }

    private void releaseGuides() {
        if (guides != null) releaseAll(guides.iterator(), 1);
        guides = null;
    }

    /**
     * Rebuilds the guide list, if loaded, from guideIds. With a null db, database 1 is used.
     */
    private void reloadGuides(JGDatabase db) {
        if (isLoaded(1)) {
            releaseGuides();
            if (db != null) loadGuides(db);
            else loadLevelTwo();
        }
    }

    protected void loadLevelOne() {
        final JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadBase(db);
            db.close();
        }
    }

    protected void loadLevelTwo() {
        final JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadGuides(db);
            db.close();
        }
    }

    @Override
    public synchronized void loadLevel(int levelMask, LoadListener listener) {
        if ((levelMask & 1) != 0) {
            if (doRetain(0)) loadLevelOne();
            notifyLoaded(listener, 0);
        }
        if ((levelMask & 2) != 0) {
            if (doRetain(1)) loadLevelTwo();
            notifyLoaded(listener, 1);
        }
    }

    @Override
    public synchronized void load(JGDatabase db, int loadMask) {
        if ((loadMask & 1) != 0 && doRetain(0)) loadBase(db);
        if ((loadMask & 2) != 0 && doRetain(1)) loadGuides(db);
    }

    @Override
    public synchronized void load(CursorReader rs, int loadMask) {
        if ((loadMask & 1) != 0 && doRetain(0)) readRecord(rs);
        if ((loadMask & 2) != 0 && doRetain(1)) loadGuides(rs.getDatabase());
    }

    @Override
    public synchronized void unloadLevel(int levelMask, LoadListener listener) {
        int mask = computeMask(levelMask);
        if ((mask & 2) != 0) {
            if (doRelease(1)) releaseGuides();
            notifyUnloaded(listener, 1);
        }
        if ((mask & 1) != 0) {
            if (doRelease(0)) guideIds = null;
            notifyUnloaded(listener, 0);
        }
    }

    @Override
    public int getLevelCount() {
        return 2;
    }

    @Override
    public int getAllLevelsMask() {
        return 3;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLinked() {
        return linked;
    }

    /**
     * The guides, while level 1 is loaded.
     */
    public ArrayList<RouteCache> getGuides() {
        return guides;
    }

    /**
     * Takes the guides in the given order (the favourites area).
     */
    public synchronized void reorder(int[] guideIds, JGDatabase db) {
        this.guideIds = new ArrayList<>(guideIds.length);
        for (int id : guideIds)
            this.guideIds.add(id);
        reloadGuides(db);
    }

    /**
     * Puts the guide first, adding it if absent (the favourites area).
     */
    public synchronized void moveTo(int guideId, JGDatabase db) {
        guideIds.remove(Integer.valueOf(guideId));
        guideIds.add(0, guideId);
        reloadGuides(db);
    }

    /**
     * Drops the guide from the list (the favourites area).
     */
    public synchronized void refresh(int guideId) {
        guideIds.remove(Integer.valueOf(guideId));
        reloadGuides(null);
    }
}
