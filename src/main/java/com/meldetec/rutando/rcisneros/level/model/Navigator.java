/*
 * Represents one program entry read from the database, shared through a static cache and loaded in
 * three levels that callers retain and release. Level zero reads the record row (localized texts,
 * class types, colors, image handles and ';'-joined child id lists), level one resolves those ids
 * into cached child Navigator and Area objects, and level two loads the four images either
 * synchronously or through a LoadTask whose listeners are told when it finishes. Levels are
 * selected by bitmask 1, 2 and 4, loaded in that order and released in reverse, since each depends
 * on data read by the one below. Cache access is serialized on the cache object, instance state on
 * the Navigator itself.
 */
package com.meldetec.rutando.rcisneros.level.model;

import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.LoadTask;
import com.meldetec.rutando.rcisneros.level.RetainableResource;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class Navigator extends RetainableResource<Integer> {
    /**
     * Shared by all instances and constructed with 20; every lookup and insert runs inside
     * synchronized(cache), and getOrLoad also locks the found Navigator inside that block.
     */
    private static final ItemCache<Integer, Navigator> cache = new ItemCache<Integer, Navigator>(20);
    /**
     * Selects which SQL shape the query builders emit: true reads children from the SubProgram
     * link table, false from Program rows whose id_parent points back. It is static and read
     * without locking, so it should be set before queries are built.
     */
    public static boolean useNewSchema = false;

    private boolean enabled;
    private String text;
    private String shortText;
    private String longText;
    private int classType;
    private int classHeadType;

    private int color;
    private int textColor;
    private boolean inLinks;

    private int[] subprogramIds;
    private ArrayList<Navigator> subprograms;
    private int[] areaIds;
    private ArrayList<Area> areas;

    private ArrayList<Area> linkedAreas;

    private ImageResource iconRes;
    private ImageResource backRes;
    private ImageResource backOnRes;
    private ImageResource backOnResAlt;

    /**
     * Bitmask of image handles loaded at level two: 1 icon, 2 backOn, 4 back, 8 backOnAlt.
     * releaseLevelThree reads it to decide which handles to release, then resets it to 0.
     */
    private int loadMask = 0;
    /**
     * Non-null while an asynchronous image load started by startLoad is running; cleared by
     * onTaskFinished, or by unloadLevel when it cancels the task.
     */
    private LoadTask pendingLoad;

    public Navigator(Integer resource) {
        super(resource);
    }

    // ================== STATIC UTILITIES ==================

    public static String buildProgramQuery(int id) {
        // Both variants return one Program row plus two extra columns, subprograms and areas, each
        // a ';'-joined id list in orden order, e.g. "12;7;30", which parseSubprogramIds and
        // parseAreaIds split back apart.
        return useNewSchema ? "SELECT *, (SELECT group_concat(id_subprogram, ';') FROM (SELECT id_subprogram FROM SubProgram WHERE SubProgram.id_program = Program.id_program ORDER BY orden) ) AS subprograms, (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas FROM [Program] WHERE id_program = " + id :
                "SELECT *, (SELECT group_concat(id_program, ';') FROM (SELECT id_program FROM Program AS prg WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms, (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas FROM [Program] WHERE id_program = " + id;
    }

    public static String buildChildrenQuery(int id) {
        // Returns every child row of program id in orden order, with the same two id-list columns
        // as buildProgramQuery, so each row can be handed to readRecord or getOrLoad. Only the
        // new-schema variant selects subProgram.inLinks, taken from the link row.
        return useNewSchema ?
                String.format("SELECT program.*, (SELECT group_concat(id_subprogram, ';') FROM (SELECT id_subprogram FROM SubProgram WHERE SubProgram.id_program = Program.id_program ORDER BY orden) ) AS subprograms, (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas, subProgram.inLinks, subProgram.orden FROM program INNER JOIN subprogram ON program.id_program = subprogram.id_subprogram WHERE subProgram.id_program = %d ORDER BY subProgram.orden", id) :
                String.format("SELECT *, (SELECT group_concat(id_program, ';') FROM (SELECT id_program FROM Program AS prg WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms, (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas FROM [Program] WHERE id_parent = %d ORDER BY orden", id);
    }

    // Maps a program class name to its numeric type; -1 if unknown.
    private static int parseClass(String strClass) {
        int program;
        // Lowercasing makes the match case-insensitive: "HEAD_Turistico" becomes "head_turistico"
        // and maps to 102. Each head type is its program type plus 100.
        switch (strClass.toLowerCase()) {
            case "prg_letter":
                program = 1;
                break;
            case "prg_turistico":
                program = 2;
                break;
            case "head_letter":
                program = 101;
                break;
            case "head_turistico":
                program = 102;
                break;
            case "prg_main":
                program = 0;
                break;
            case "head_main":
                program = 100;
                break;
            default:
                program = -1;
                break;
        }
        return program;
    }

    private static Navigator retainIfPresent(Navigator res) {
        // Calls tryRetain(0) on a cached instance before handing it out; freshly built instances
        // do not pass through here.
        if (res != null) res.tryRetain(0);
        return res;
    }

    public static Navigator get(Integer resource) {
        synchronized (cache) {
            return retainIfPresent(cache.get(resource));
        }
    }

    /**
     * A miss builds and loads the Navigator while still holding the cache lock, so no other thread
     * can insert a second copy of the same id meanwhile. openedDb is checked only on a miss; a
     * cached hit is returned even when it is null.
     */
    public static Navigator getOrOpen(Integer resource, JGDatabase openedDb) {
        synchronized (cache) {
            Navigator navigator = retainIfPresent(cache.get(resource));
            if (navigator == null) {
                if (openedDb == null) throw new NullPointerException("openedDb == null");
                navigator = new Navigator(resource);
                navigator.load(openedDb);
                cache.put(resource, navigator);
            }
            return navigator;
        }
    }

    /**
     * On a miss, builds from the current row of backedRs. On a hit the cached instance is
     * refreshed in place: releaseLevelOne drops its image holds and id arrays, then readRecord
     * re-reads every field from the row, under the instance's own lock so no synchronized method
     * sees a half-updated record. A null backedRs fails on either path.
     */
    public static Navigator getOrLoad(Integer resource, CursorReader backedRs) {
        synchronized (cache) {
            Navigator navigator = retainIfPresent(cache.get(resource));
            if (navigator == null) {
                if (backedRs == null) throw new NullPointerException("backedRs == null");
                navigator = new Navigator(resource);
                navigator.load(backedRs);
                cache.put(resource, navigator);
            } else {
                synchronized (navigator) {
                    navigator.releaseLevelOne();
                    navigator.readRecord(backedRs);
                }
            }
            return navigator;
        }
    }

    public static synchronized void setCacheEnabled(boolean enabled) { cache.setEnabled(enabled);
    }

    // ================== INSTANCE METHODS ==================

    private void parseSubprogramIds(String csvIds) {
        // For example "12;7;30" gives {12, 7, 30}; an empty string leaves the array null rather
        // than empty, which loadSubprograms treats as no children. A non-numeric entry makes
        // Integer.valueOf throw NumberFormatException.
        if (csvIds.length() > 0) {
            String[] subprogramIdsStr = csvIds.split(";");
            int count = subprogramIdsStr.length;
            this.subprogramIds = new int[count];
            for (int i = 0; i < count; i++) {
                subprogramIds[i] = Integer.valueOf(subprogramIdsStr[i]);
            }
        } else {
            subprogramIds = null;
        }
    }

    /**
     * Same rules as parseSubprogramIds, for area ids; null here makes loadAreas skip building
     * areas and linkedAreas.
     */
    private void parseAreaIds(String csvIds) {
        if (csvIds.length() > 0) {
            String[] areaIdsStr = csvIds.split(";");
            int count = areaIdsStr.length;
            this.areaIds = new int[count];
            for (int i = 0; i < count; i++) {
                areaIds[i] = Integer.valueOf(areaIdsStr[i]);
            }
        } else {
            areaIds = null;
        }
    }

    /**
     * Each child comes from the shared cache via getOrOpen, so a child already cached is reused
     * and retained rather than loaded again; list order follows subprogramIds.
     */
    private void loadSubprograms(JGDatabase openedDb) {
        if (subprogramIds != null) {
            subprograms = new ArrayList<>(subprogramIds.length);
            for (int id : subprogramIds) {
                Navigator p = Navigator.getOrOpen(id, openedDb);
                subprograms.add(p);
            }
        }
    }

    /**
     * linkedAreas keeps, in the same order, only those areas whose isLinked is true; both lists
     * are left untouched when areaIds is null.
     */
    private void loadAreas(JGDatabase openedDb) {
        if (areaIds != null) {
            areas = new ArrayList<>(areaIds.length);
            linkedAreas = new ArrayList<>(areaIds.length);
            for (int id : areaIds) {
                Area area = Area.getOrOpen(id, openedDb);
                areas.add(area);
                if (area.isLinked()) linkedAreas.add(area);
            }
        }
    }

    /**
     * Only checks presence; unlike get it does not call tryRetain on the found entry.
     */
    public static boolean isCached(int id) {
        synchronized (cache) {
            return cache.get(id) != null;
        }
    }

    @Override
    public synchronized void loadLevel(int level, LoadListener listener) {
        if ((level & 1) != 0) {
            if (doRetain(0)) loadLevelOne();
            notifyLoaded(listener, 0);
        }
        if ((level & 2) != 0) {
            if (doRetain(1)) loadLevelTwo();
            notifyLoaded(listener, 1);
        }
        if ((level & 4) != 0) {
            if (doRetain(2)) {
                Log.d("BDProgram", "loading program " + resource);
                if (listener != null) {
                    // True means a task was started, so returning skips notifyLoaded until the
                    // images arrive; false means nothing was queued and the fall-through notifies
                    // at once.
                    if (startLoad(listener)) return;
                } else {
                    loadLevelThree();
                }
            } else if (pendingLoad != null) {
                if (listener != null) {
                    pendingLoad.getListeners().add(listener);
                    return;
                } else {
                    Log.e("RCisneros", getClass().getSimpleName() + " - " + resource + " - Try to load level while program load pending");
                }
            }
            notifyLoaded(listener, 2);
        }
    }

    @Override
    public synchronized void load(JGDatabase db, int level) {
        if (db == null) throw new NullPointerException("db == null");
        if ((level & 1) != 0) { if (doRetain(0)) loadBase(db); }
        if ((level & 2) != 0) { if (doRetain(1)) loadReferences(db); }
        if ((level & 4) != 0) { if (doRetain(2)) loadResources(db); }
    }

    @Override
    public synchronized void load(CursorReader rs, int level) {
        if (rs == null) throw new NullPointerException("rs == null");
        if ((level & 1) != 0) { if (doRetain(0)) readRecord(rs);  }
        if ((level & 2) != 0) { if (doRetain(1)) loadReferences(rs.getDatabase()); }
        if ((level & 4) != 0) { if (doRetain(2)) loadResources(rs.getDatabase()); }
    }

    @Override
    public synchronized void onTaskFinished(LoadTask task) {
        if (task == pendingLoad) {
            loadMask |= 15;
            for (LoadListener listener : task.getListeners()) {
                listener.onLoaded(this, 2);
            }
            pendingLoad = null;
        }
    }

    /**
     * Runs with the instance lock held, from loadLevel. Each queueIfNotLoaded call's return value
     * is ORed into loadMask, with the same bit per image as loadResources. Returns true only when
     * at least one image was queued and a LoadTask was started with this first listener; later
     * listeners join through loadLevel.
     */
    protected boolean startLoad(LoadListener listener) {
        ArrayDeque<Resource> resToLoad = new ArrayDeque<>();
        loadMask = queueIfNotLoaded(iconRes, resToLoad, 1) |
                queueIfNotLoaded(backRes, resToLoad, 4) |
                queueIfNotLoaded(backOnRes, resToLoad, 2) |
                queueIfNotLoaded(backOnResAlt, resToLoad, 8);
        if (resToLoad.size() > 0) {
            pendingLoad = new LoadTask(1, this, listener);
            pendingLoad.execute(resToLoad);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void unloadLevel(int level, LoadListener listener) {
        int realLevel = computeMask(level);

        if ((realLevel & 4) != 0) {
            if (doRelease(2)) {
                if (pendingLoad != null) {
                    pendingLoad.cancelIfPending();
                    pendingLoad = null;
                }
                releaseLevelThree();

            } else if (pendingLoad != null && listener != null) {
                pendingLoad.getListeners().remove(listener);
            }

            notifyUnloaded(listener, 2);
        }

        if ((realLevel & 2) != 0) {
            if (doRelease(1)) releaseLevelTwo();
            notifyUnloaded(listener, 1);
        }

        if ((realLevel & 1) != 0) {
            if (doRelease(0)) releaseLevelOne();
            notifyUnloaded(listener, 0);
        }
    }

    /**
     * Runs buildProgramQuery for this id; when no row matches, the fields keep their previous
     * values.
     */
    protected void loadBase(JGDatabase db) {
        CursorReader basePr = db.query(Navigator.buildProgramQuery(resource));
        if (basePr.moveToNext()) readRecord(basePr);
        basePr.close();
    }

    protected void readRecord(CursorReader basePr) {
        // Text columns are looked up under keys localized by JGTextManager. textShort holds
        // "long|short": "Main Entrance|Entrance" gives longText "Main Entrance" and shortText
        // "Entrance", while "Main Entrance" alone sets both to it. "Main Entrance|" also sets
        // both, since split drops trailing empty strings.
        JGTextManager tm = JGTextManager.getInstance();
        text = basePr.getStringByName(tm.localizedKey("text"));
        String sText = basePr.getStringByName(tm.localizedKey("textShort"));
        if (sText.length() > 0) {
            String[] split = sText.split("\\|");
            if (split.length > 1) {
                longText = split[0];
                shortText = split[1];
            } else {
                longText = split[0];
                shortText = longText;
            }
        } else {
            longText = "";
            shortText = "";
        }
        // Unknown class strings become -1 through parseClass.
        classType = parseClass(basePr.getStringByName("class"));
        classHeadType = parseClass(basePr.getStringByName("classHead"));
        color = basePr.getIntByName("color");
        textColor = basePr.getIntByName("textColor");
        // Passes true as the default; the old-schema children query selects no inLinks column.
        inLinks = basePr.getBoolean("inLinks", true);

        // The four image handles are looked up by stored id here, but their images are loaded only
        // at level two through loadResources or startLoad.
        iconRes = (ImageResource) Resource.getLegacy(basePr.getLongByName("icon_res"), 0, 0, true);
        backRes = (ImageResource) Resource.getLegacy(basePr.getLongByName("back_res"), 0, 0, true);
        backOnRes = (ImageResource) Resource.getLegacy(basePr.getLongByName("backOn_res"), 0, 0, true);
        backOnResAlt = (ImageResource) Resource.getLegacy(basePr.getLongByName("backOnAlt_res"), 0, 0, true);

        // The id arrays are replaced, not merged; loadReferences can resolve children only after
        // this has run.
        parseAreaIds(basePr.getStringByName("areas"));
        parseSubprogramIds(basePr.getStringByName("subprograms"));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void loadReferences(JGDatabase db) {
        loadSubprograms(db);
        loadAreas(db);
    }

    /**
     * Synchronous path: each loadInto call's returned bit is ORed into loadMask, using the same
     * bit per image as startLoad so releaseLevelThree matches either path.
     */
    protected void loadResources(JGDatabase db) {
        loadMask = loadInto(iconRes, db, 1) |
                loadInto(backRes, db, 4) |
                loadInto(backOnRes, db, 2) |
                loadInto(backOnResAlt, db, 8);
    }

    @Override
    public int getLevelCount() {
        return 3;
    }

    @Override
    public int getAllLevelsMask() {
        return 7;
    }

    public ArrayList<Area> getLinkedAreas() {
        return linkedAreas;
    }

    protected void loadLevelOne() {
        // Database index 1 is fetched, opened for this call and closed afterwards; if it is
        // missing or fails to open, nothing is loaded and no error is raised.
        final JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadBase(db);
            db.close();
        }
    }

    protected void loadLevelTwo() {
        final JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadReferences(db);
            db.close();
        }
    }

    protected void loadLevelThree() {
        final JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadResources(db);
            db.close();
        }
    }
    /**
     * Releases level 1 of each image handle and clears the id arrays, so a later level-zero load
     * starts from a fresh record.
     */
    protected void releaseLevelOne() {
        releaseItemLevel(iconRes, 1);
        releaseItemLevel(backRes, 1);
        releaseItemLevel(backOnRes, 1);
        releaseItemLevel(backOnResAlt, 1);

        subprogramIds = null;
        areaIds = null;
    }

    protected void releaseLevelTwo() {
        // Releases level 1 of every child Navigator and Area obtained through getOrOpen, then
        // drops all three lists so a later level-one load rebuilds them.
        if (subprograms != null) releaseAll(subprograms.iterator(), 1);
        if (areas != null) releaseAll(areas.iterator(), 1);

        areas = null;
        subprograms = null;
        linkedAreas = null;
    }

    /**
     * Releases level 2 only of handles whose bit is set in loadMask; resetting it to 0 means a
     * repeated call releases nothing until images are loaded again.
     */
    protected void releaseLevelThree() {
        releaseItemLevelIf(iconRes, 2, loadMask, 1);
        releaseItemLevelIf(backRes, 2, loadMask, 4);
        releaseItemLevelIf(backOnRes, 2, loadMask, 2);
        releaseItemLevelIf(backOnResAlt, 2, loadMask, 8);
        loadMask = 0;
    }
}
