/*
 * Loads in two levels through RetainableResource. Level 0 reads the links row into groupId, text,
 * areaId and the image object. Level 1 loads that image synchronously, from database 1 or a given
 * database, or in a LoadTask when loadLevel gets a listener. While that task runs, pendingLoad
 * holds it and later listeners join it. onTaskFinished completes the level and notifies them, and
 * unloadLevel cancels the task.
 */
package com.meldetec.rutando.rcisneros.level.model;

import android.graphics.drawable.Drawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.LoadTask;
import com.meldetec.rutando.rcisneros.level.RetainableResource;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

import java.util.ArrayDeque;

/**
 * A link of the links table of database 1: a text ("title\nsubtitle"), an image and the area it
 * opens. Level 0 is the row, level 1 the image, loaded asynchronously when a listener is given.
 */
public class GuideItem extends RetainableResource<Integer> {

    private String groupId;
    private String text;
    private int areaId;
    private ImageResource image;

    /**
     * Level bits held on the image. They are set by loadInto or queueIfNotLoaded, or-ed with 1
     * when the task finishes, passed to releaseItemLevelIf on unload and then zeroed.
     */
    private int imageMask = 0;
    /**
     * The running image task. It is null when none runs, after it finishes, or after unloadLevel
     * cancels it.
     */
    private LoadTask pendingLoad;

    public GuideItem(Integer resource) {
        super(resource);
    }

    private void readRecord(CursorReader rs) {
        groupId = rs.getStringByName("groupId");
        text = rs.getStringByName(JGTextManager.getInstance().localizedKey("text"));
        areaId = rs.getIntByName("id_area");
        // Level 0 only obtains the image resource for image_res; level 1 then loads it with
        // loadInto or through a task.
        image = (ImageResource) Resource.getLegacy(rs.getLongByName("image_res"), 0, 0, true);
    }

    /**
     * Returns true when a task was started; the listener is then told from onTaskFinished.
     */
    private boolean startLoad(LoadListener listener) {
        ArrayDeque<Resource> resToLoad = new ArrayDeque<>();
        imageMask = queueIfNotLoaded(image, resToLoad, 1);
        // An empty queue means queueIfNotLoaded found nothing to fetch, so no task starts and
        // loadLevel notifies the listener at once.
        if (resToLoad.size() > 0) {
            pendingLoad = new LoadTask(1, this, listener);
            pendingLoad.execute(resToLoad);
            return true;
        }
        return false;
    }

    private void loadBase(JGDatabase db) {
        CursorReader rs = db.query("SELECT * FROM links WHERE id_link = " + resource);
        if (rs.moveToNext()) readRecord(rs);
        rs.close();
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
            imageMask = loadInto(image, db, 1);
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
            if (doRetain(1)) {
                // Without a listener the image loads synchronously. With one, a started task takes
                // over the notification, and the early return skips the notifyLoaded call below.
                if (listener == null)
                    loadLevelTwo();
                else if (startLoad(listener))
                    return;
            } else if (pendingLoad != null && listener != null) {
                pendingLoad.getListeners().add(listener);
                return;
            }
            notifyLoaded(listener, 1);
        }
    }

    @Override
    public synchronized void load(JGDatabase db, int loadMask) {
        if ((loadMask & 1) != 0 && doRetain(0)) loadBase(db);
        if ((loadMask & 2) != 0 && doRetain(1)) imageMask = loadInto(image, db, 1);
    }

    @Override
    public synchronized void load(CursorReader rs, int loadMask) {
        if ((loadMask & 1) != 0 && doRetain(0)) readRecord(rs);
        if ((loadMask & 2) != 0 && doRetain(1)) imageMask = loadInto(image, rs.getDatabase(), 1);
    }

    @Override
    public synchronized void onTaskFinished(LoadTask task) {
        // A task that is no longer pendingLoad, because unloadLevel cancelled and cleared it, is
        // ignored, so its result neither sets imageMask nor reaches listeners.
        if (task == pendingLoad) {
            imageMask |= 1;
            for (LoadListener listener : task.getListeners())
                listener.onLoaded(this, 1);
            pendingLoad = null;
        }
    }

    @Override
    public synchronized void unloadLevel(int levelMask, LoadListener listener) {
        int mask = computeMask(levelMask);
        if ((mask & 2) != 0) {
            if (doRelease(1)) {
                // Clearing pendingLoad after the cancel makes onTaskFinished ignore the task if it
                // still completes.
                if (pendingLoad != null) {
                    pendingLoad.cancelIfPending();
                    pendingLoad = null;
                }
                releaseItemLevelIf(image, 2, imageMask, 1);
                imageMask = 0;
            } else if (pendingLoad != null && listener != null)
                pendingLoad.getListeners().remove(listener);
            // When the level is still held, this listener was first removed from the pending task,
            // so it gets only this unload notice and no later load callback.
            notifyUnloaded(listener, 1);
        }
        // Level 1 is handled first because releaseItemLevelIf needs the image, which level 0 sets
        // to null below.
        if ((mask & 1) != 0) {
            if (doRelease(0)) {
                releaseItemLevel(image, 1);
                image = null;
            }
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

    public String getGroupId() {
        return groupId;
    }

    public String getText() {
        return text;
    }

    /**
     * The image, while level 1 is loaded.
     */
    public Drawable getImage() {
        // Null once level 0 is released, since unloadLevel clears image there.
        return image != null ? image.getDrawable() : null;
    }

    /**
     * The area the link opens, as cached (not retained).
     */
    public Area getArea() {
        // No database read happens, so an area missing from Area's cache gives null.
        return Area.getById(areaId);
    }
}
