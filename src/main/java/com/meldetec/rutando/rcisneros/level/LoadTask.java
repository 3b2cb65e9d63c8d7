/*
 * Background task that loads a batch of Resource objects from a database at level 2 and reports
 * completion to its owner. execute(Collection) turns the collection into an array, doInBackground
 * opens the database, loads each item and closes it, and onPostExecute marks the task finished and
 * calls the owner's onTaskFinished. When cancelled, onCancelled releases level 2 of whatever was
 * already loaded, and the owner is not called. As with any AsyncTask, an instance can run only
 * once.
 */
package com.meldetec.rutando.rcisneros.level;

import android.os.AsyncTask;

import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.resource.Resource;

import java.util.ArrayDeque;
import java.util.Collection;

public class LoadTask extends AsyncTask<Resource, Integer, ArrayDeque<Resource>> {

    private final TaskCallback owner;
    private final int databaseType;
    private final ArrayDeque<LoadListener> listeners;
    /**
     * Becomes true only in notifyFinished; cancelIfPending reads it to tell whether a cancel can
     * still matter.
     */
    private boolean finished;

    public LoadTask(int dbType, TaskCallback parent, LoadListener listener) {
        this.databaseType = dbType;
        this.owner = parent;
        // A null listener is not added, so the deque may stay empty.
        this.listeners = new ArrayDeque<>(1);
        if (listener != null)
            this.listeners.add(listener);
        this.finished = false;
    }

    public ArrayDeque<LoadListener> getListeners() {
        return this.listeners;
    }

    protected ArrayDeque<Resource> loadItems(Resource... items) {
        final ArrayDeque<Resource> loaded = new ArrayDeque<>();
        if (items != null) {
            if (items.length > 0) {
                JGDatabase db;
                // Type 7 selects a per-collection database using the collection of items[0] for
                // the whole batch; every other type gets a shared database.
                if (this.databaseType == 7)
                    db = DatabaseManager.getInstance().getCollectionDatabase(this.databaseType, items[0].getResource().getCollectionId());
                else
                    db = DatabaseManager.getInstance().getDatabase(this.databaseType);

                // A missing database or one that fails to open yields an empty result, so nothing
                // is loaded or later released.
                if (db == null || !db.open())
                    return loaded;
                for (Resource item : items) {
                    item.load(db, 2);
                    // Each item is added after it loads, so a cancelled result still holds every
                    // item already loaded, including the one during which the cancel was noticed.
                    loaded.add(item);

                    // cancel(false) does not interrupt, so the loop checks after each item and
                    // stops early; the database is still closed afterwards.
                    if (this.isCancelled())
                        break;
                }
                db.close();
            }
        }
        return loaded;
    }

    protected void releaseItems(ArrayDeque<Resource> items) {
        if (items != null) {
            for (Resource item : items) {
                // Releases level 2, the same mask loadItems passed to load.
                item.releaseLevel(2);
            }
        }
    }

    protected void notifyFinished(ArrayDeque<Resource> loaded) {
        this.finished = true;
        if (this.owner != null)
            this.owner.onTaskFinished(this);
    }

    public void execute(Collection<Resource> items) {
        // Copies the collection into an array for the varargs AsyncTask.execute.
        final Resource array[] = new Resource[items.size()];
        items.toArray(array);
        this.execute(array);
    }

    /**
     * Returns true whenever the task has not finished, even if it was already cancelled; a running
     * load completes its current item before stopping.
     */
    public boolean cancelIfPending() {
        boolean cancelled = false;
        if (!this.finished) {
            if (!this.isCancelled())
                this.cancel(false);
            cancelled = true;
        }

        return cancelled;
    }

    @Override
    protected ArrayDeque<Resource> doInBackground(Resource... items) {
        return this.loadItems(items);
    }

    @Override
    protected void onPostExecute(ArrayDeque<Resource> loaded) {
        this.notifyFinished(loaded);
    }

    /**
     * Runs instead of onPostExecute after a cancel, so finished stays false and the owner is never
     * told.
     */
    @Override
    protected void onCancelled(ArrayDeque<Resource> loaded) {
        this.releaseItems(loaded);
    }
}
