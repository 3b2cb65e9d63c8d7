/*
 * Holds one background news row: its text, category, priority, active window, optional link and up
 * to three images (main, button, button-on). These load in two retainable levels. Level 0 (mask
 * bit 1) reads the row from a cursor, or by id from a database picked by the GMT flag. Level 1
 * (mask bit 2) takes images from the shared drawableCache, or decodes missing ones from blob
 * columns, either synchronously or in a LoadTask when a LoadListener is given. The task's result
 * returns through applyLoadResult, which notifies queued listeners and the BackgroundListener.
 * unloadLevel cancels that task and releases images before clearing row data; instances sort by
 * order, then by a priority-weighted random key.
 */
package com.meldetec.rutando.rcisneros.background;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.Global.JGUrlLink;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager.ImageSize;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager.RecyclableBitmapDrawable;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.RetainableResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class BackgroundNews extends RetainableResource<Integer> implements Comparable
{
    /**
     * Shared by every instance and keyed by long: the news id for the main image, and offset ids
     * for the button images. It must be assigned before images are loaded, because
     * loadMissingImages and LoadTask dereference it without a check.
     */
    public static BitmapManager.BitmapLruCache<Long> drawableCache;

    private static Random random = new Random();

    public static final JGDatabase.BlobColumn imageColumn = new JGDatabase.BlobColumn("Fondo", "image", "id_fondo", "f_%s");
    public static final JGDatabase.BlobColumn buttonImageColumn = new JGDatabase.BlobColumn("Fondo", "imageBtn%@", "id_fondo", "b_%s_%@_on");
    public static final JGDatabase.BlobColumn buttonOnImageColumn = new JGDatabase.BlobColumn("Fondo", "imageBtnOn%@", "id_fondo", "b_%s_%@_off");

    private int priority;
    private int order;
    private int sortKey;
    private Boolean enabled;

    private Date startDate;
    private Date endDate;

    private Spannable text;
    private String category;
    private int level;

    private String drawableName;
    private JGUrlLink link;
    private Boolean linked;

    /**
     * Picks the database for by-id reloads and blob reads: 4 for GMT rows, 5 for local-time rows.
     */
    private int databaseIndex;

    /**
     * Cached sizes measured from the blobs, so a later reload skips the measuring pass; clear()
     * drops them.
     */
    private ImageSize imageBitmap;
    private ImageSize buttonBitmap;
    private ImageSize buttonOnBitmap;

    /**
     * Set only through setImageKeys; linked news needs them before level 1 loads, because every
     * button blob read uses them.
     */
    private JGDatabase.BlobColumn buttonImageKey;
    private JGDatabase.BlobColumn buttonOnImageKey;

    private BackgroundListener listener;
    private LoadTask loadTask;
    private RecyclableBitmapDrawable imageEntry;
    private RecyclableBitmapDrawable buttonEntry;
    private RecyclableBitmapDrawable buttonOnEntry;

    /**
     * Column 0 is taken as the resource id. linkLevel decides whether readRow reads the link
     * columns (1 and up) and the drawable name column (2 and up), so it must match the columns the
     * cursor's query selected.
     */
    public BackgroundNews(CursorReader cursor, int loadLevels, boolean isGMT, int linkLevel)
    {
        super(cursor.getInt(0));
        this.level = linkLevel;
        this.databaseIndex = isGMT ? 4 : 5;
        load(cursor, loadLevels);
    }

    /**
     * The caller binds the cutoff to the single ? placeholder; rows whose end is at or before it,
     * with the given GMT flag, are removed.
     */
    public static String buildDeleteQuery(boolean isGmt)
    {
        return "DELETE FROM Fondo WHERE fin <= ? AND isGMT = " + (isGmt ? "1" : "0");
    }

    /**
     * Close failures are only logged, so callers continue with the next image.
     */
    private void closeStream(InputStream is)
    {
        try
        {
            if(is != null)
                is.close();
        }
        catch(IOException e)
        {
            Log.e("BDBackgroundNews", "error closing file");
        }
    }

    /**
     * Runs on the UI thread from onPostExecute or onCancelled. A result is used only if its task
     * is still the current one; unloadLevel nulls loadTask when it cancels, so a stale or
     * cancelled run changes nothing. Null slots keep any entry already present. Pending
     * LoadListeners hear about level 1, and the BackgroundListener is called here only in the
     * position-flag case that load(BackgroundListener) deferred.
     */
    private synchronized void applyLoadResult(RecyclableBitmapDrawable[] drawables, LoadTask task)
    {
        if(task == loadTask)
        {
            if(drawables != null)
            {
                if(drawables[0] != null)
                    imageEntry = drawables[0];

                if(drawables[1] != null)
                    buttonEntry = drawables[1];

                if(drawables[2] != null)
                    buttonOnEntry = drawables[2];

                for(LoadListener pending : loadTask.pending)
                    pending.onLoaded(this, 1);

                if(listener != null && link != null && link.hasPositionFlag())
                    listener.onLoaded(this);
            }

            loadTask = null;
        }
    }

    /**
     * An empty name yields 0 without a lookup; otherwise the name is resolved as a drawable in the
     * app's package, where Android also returns 0 for an unknown name.
     */
    private int getDrawableId(Context context)
    {
        return drawableName.length() > 0 ? context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName()) : 0;
    }

    /**
     * The stream is consumed and always closed here, even if reading throws, so callers open a
     * fresh blob stream to decode the actual bitmap.
     */
    private ImageSize decodeBitmap(InputStream is)
    {
        try
        {
            if(is != null)
                return BitmapManager.getInstance().readSize(is);
            else
                return null;
        }
        finally
        {
            closeStream(is);
        }
    }

    /**
     * The news store's version number is passed as the load level, so 0, 1 or any other value
     * picks one of the three column sets.
     */
    private void loadFromDatabase(JGDatabase db)
    {
        CursorReader cursor = db.query(buildSelectByIdQuery(ProjectManager.getInstance().getNewsStore().getVersion()), new String[]{String.valueOf(resource)});
        if(cursor.moveToNext())
            readRow(cursor);
        cursor.close();
    }

    /**
     * Column indexes follow buildSelectQuery and buildSelectByIdQuery: 0 id, 1 start, 2 end, 3 GMT
     * flag, 4 text, 5 category, 6 priority, 7 to 10 link parts, 11 drawable name. Missing dates
     * default to the cursor's min and max dates, so the active window is open-ended.
     */
    private void readRow(CursorReader cursor)
    {
        boolean isGMT = cursor.getBoolean(3);
        startDate = cursor.getDate(1, CursorReader.minDate);
        endDate = cursor.getDate(2, CursorReader.maxDate);
        // Local-time rows get both dates shifted, each by the zone offset at that instant. In a
        // UTC+1 zone that adds 3,600,000 ms.
        if(!isGMT)
        {
            Calendar calendar = new GregorianCalendar();
            java.util.TimeZone timeZone = calendar.getTimeZone();

            calendar.setTime(startDate);
            long startTime = calendar.getTimeInMillis();
            startTime += timeZone.getOffset(calendar.getTimeInMillis());
            startDate = new Date(startTime);

            calendar.setTime(endDate);
            long endTime = calendar.getTimeInMillis();
            endTime += timeZone.getOffset(calendar.getTimeInMillis());
            endDate = new Date(endTime);
        }

        text = JGTextManager.toSpannable(cursor.getString(4));
        category = cursor.getString(5);
        priority = cursor.getInt(6);
        // Each reread resets enabled and order, so earlier setEnabled and setOrder calls are lost.
        enabled = true;
        order = 0;

        if(level >= 1)
        {
            String url = cursor.getString(7);
            if(!JGTextManager.isNullOrEmpty(url))
                link = new JGUrlLink(url, cursor.getString(8), cursor.getString(9), cursor.getInt(10));
        }

        // linked decides whether the two button images are needed at all.
        linked = link != null && link.hasPositionFlag();
        drawableName = level >= 2 ? cursor.getString(11) : "";
        computeSortKey();
    }

    /**
     * Each %@ becomes the current language suffix, so text, category, url, info, btn and
     * bannerType come from that language's columns. Level 0 yields 7 columns, level 1 yields 11,
     * and any other level yields 12.
     */
    public static String buildSelectQuery(int loadLevel)
    {
        switch(loadLevel)
        {
            case 0:
                return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad FROM Fondo".replace("%@", JGTextManager.getInstance().getLanguageSuffix());
            case 1:
                return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style FROM Fondo".replace("%@", JGTextManager.getInstance().getLanguageSuffix());
            default:
                return "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style, bannerType%@ FROM Fondo".replace("%@", JGTextManager.getInstance().getLanguageSuffix());
        }
    }

    /**
     * Same column sets as buildSelectQuery, restricted to one id bound to the ? placeholder.
     */
    public static String buildSelectByIdQuery(int loadLevel)
    {
        switch(loadLevel)
        {
            case 0:
                return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad FROM Fondo WHERE id_fondo = ?".replace("%@", JGTextManager.getInstance().getLanguageSuffix());
            case 1:
                return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style FROM Fondo WHERE id_fondo = ?".replace("%@", JGTextManager.getInstance().getLanguageSuffix());
            default:
                return "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style, bannerType%@ FROM Fondo WHERE id_fondo = ?".replace("%@", JGTextManager.getInstance().getLanguageSuffix());
        }
    }

    // offset keeps button images apart from the main image in the shared cache
    private static Long buttonCacheKey(int newsId)
    {
        // For news id 7 this gives 4294967303, and the button-on key gives 8589934599, while the
        // main image uses key 7.
        return 0x1_0000_0000L + newsId;
    }

    private static Long buttonOnCacheKey(int newsId)
    {
        return 0x2_0000_0000L + newsId;
    }

    private JGDatabase getDatabase()
    {
        return DatabaseManager.getInstance().getDatabase(databaseIndex);
    }

    private void reloadFromDatabase()
    {
        JGDatabase db = getDatabase();
        // The database is closed only if open() succeeded; if it fails, the row fields keep their
        // previous values.
        if(db != null && db.open())
        {
            loadFromDatabase(db);
            db.close();
        }
    }

    // true only when every needed image was found in the cache
    private boolean loadFromCache()
    {
        // Returns true only if every needed entry was found. Unlinked news needs the main image: 0
        // becomes -1 on a hit. Linked news needs all three: 2 minus 3 hits gives -1, while 2 hits
        // leave 0 and return false. Hits found before a false return stay in the entry fields, so
        // later loading fetches only the missing ones. A null cache always returns false.
        int countdown = linked ? 2 : 0;

        if(drawableCache != null)
        {
            imageEntry = drawableCache.get((long) (Integer) resource);
            if(imageEntry != null)
            {
                // A cache hit is marked as in use again, undoing the recycled flag set by
                // releaseImages.
                imageEntry.setRecycled(false);
                countdown--;
            }

            if(linked)
            {
                buttonEntry = drawableCache.get(buttonCacheKey((Integer) resource));
                if(buttonEntry != null)
                {
                    buttonEntry.setRecycled(false);
                    countdown--;
                }
                buttonOnEntry = drawableCache.get(buttonOnCacheKey((Integer) resource));
                if(buttonOnEntry != null)
                {
                    buttonOnEntry.setRecycled(false);
                    countdown--;
                }
            }
        }

        return countdown < 0;
    }

    /**
     * Synchronous counterpart of LoadTask, run on the caller's thread when no LoadListener waits.
     * Each image is measured first if its size is unknown, then decoded from a second stream into
     * the cache. Only the main image gets a sample size computed.
     */
    private void loadMissingImages()
    {
        JGDatabase db = getDatabase();
        if(db != null)
        {
            if(imageEntry == null)
            {
                if(imageBitmap == null)
                {
                    imageBitmap = decodeBitmap(db.openBlob(String.valueOf(resource), imageColumn));
                    BitmapManager.getInstance().calculateSampleSize(imageBitmap, 1.0f, 1.0f, true);
                }

                if(imageBitmap != null)
                {
                    InputStream is = db.openBlob(String.valueOf(resource), imageColumn);
                    imageEntry = drawableCache.loadFromStream((long) (Integer) resource, is, imageBitmap);
                    closeStream(is);
                }
            }

            if(linked && buttonEntry == null)
            {
                if(buttonBitmap == null)
                    buttonBitmap = decodeBitmap(db.openBlob(String.valueOf(resource), buttonImageKey));

                if(buttonBitmap != null)
                {
                    InputStream is = db.openBlob(String.valueOf(resource), buttonImageKey);
                    buttonEntry = drawableCache.loadFromStream(buttonCacheKey((Integer) resource), is, buttonBitmap);
                    closeStream(is);
                }
            }

            if(linked && buttonOnEntry == null)
            {
                if(buttonOnBitmap == null)
                    buttonOnBitmap = decodeBitmap(db.openBlob(String.valueOf(resource), buttonOnImageKey));

                if(buttonOnBitmap != null)
                {
                    InputStream is = db.openBlob(String.valueOf(resource), buttonOnImageKey);
                    buttonOnEntry = drawableCache.loadFromStream(buttonOnCacheKey((Integer) resource), is, buttonOnBitmap);
                    closeStream(is);
                }
            }
        }
    }

    /**
     * Entries are flagged recycled and dropped from this object; loadFromCache clears the flag if
     * the same entries are fetched again.
     */
    private void releaseImages()
    {
        if(imageEntry != null)
        {
            imageEntry.setRecycled(true);
            imageEntry = null;
        }

        if(buttonEntry != null)
        {
            buttonEntry.setRecycled(true);
            buttonEntry = null;
        }

        if(buttonOnEntry != null)
        {
            buttonOnEntry.setRecycled(true);
            buttonOnEntry = null;
        }
    }

    /**
     * Higher order sorts first; on equal order, the higher sortKey comes first. For example, with
     * equal orders and sort keys 5000 here and 3000 on the other, the result is -2000, so this
     * news comes first.
     */
    public int compareOrder(BackgroundNews other)
    {
        if(other.order == order)
            return other.sortKey - sortKey;
        else
            return other.order - order;
    }

    public Drawable getDrawable(Context context)
    {
        return ViewUtils.getDrawableRes(context, getDrawableId(context));
    }

    @Override
    public synchronized void loadLevel(int loadLevels, LoadListener listener)
    {
        // Bit 1 is the row level. Only when doRetain(0) returns true is the row re-read by id; the
        // listener is notified either way.
        if((loadLevels & 1) != 0)
        {
            if(doRetain(0))
                reloadFromDatabase();
            notifyLoaded(listener, 0);
        }

        if((loadLevels & 2) != 0)
        {
            if(doRetain(1))
            {
                if(! loadFromCache())
                {
                    // With a listener, missing images load in a LoadTask. Each flag is 1 for an
                    // image still missing after the cache lookup. The method returns without
                    // notifying, because applyLoadResult notifies pending listeners when the task
                    // finishes.
                    if(listener != null)
                    {
                        loadTask = new LoadTask();
                        loadTask.pending.add(listener);
                        loadTask.execute(imageEntry == null ? 1 : 0, linked && buttonEntry == null ? 1 : 0, linked && buttonOnEntry == null ? 1 : 0);
                        return;
                    }
                    else
                        loadMissingImages();
                }
            }
            else if(loadTask != null)
            {
                if(listener != null)
                {
                    loadTask.pending.add(listener);
                    return;
                }
                else
                    Log.e("RCisneros", this.getClass().getSimpleName() + " - " + resource + " - Try to load level while background load pending");
            }

            notifyLoaded(listener, 1);
        }
    }

    /**
     * Note the parameter order: onKey becomes the button-on column and btnKey the plain button
     * column.
     */
    public void setImageKeys(JGDatabase.BlobColumn onKey, JGDatabase.BlobColumn btnKey)
    {
        buttonImageKey = btnKey;
        buttonOnImageKey = onKey;
    }

    /**
     * Synchronous load: row and images are read on the caller's thread, with no LoadTask.
     */
    @Override
    public synchronized void load(JGDatabase db, int loadLevels)
    {
        if((loadLevels & 1) != 0 && doRetain(0))
            loadFromDatabase(db);
        if((loadLevels & 2) != 0 && doRetain(1))
        {
            if(! loadFromCache())
                loadMissingImages();
        }
    }

    @Override
    public synchronized void load(CursorReader cursor, int loadLevels)
    {
        if((loadLevels & 1) != 0 && doRetain(0))
            readRow(cursor);
        if((loadLevels & 2) != 0 && doRetain(1))
        {
            if(! loadFromCache())
                loadMissingImages();
        }
    }

    /**
     * The listener is called at once unless the link has the position flag and level 1 is not
     * loaded yet. In that case it waits for applyLoadResult, which calls it once the button images
     * arrive.
     */
    public synchronized void load(BackgroundListener listener)
    {
        this.listener = listener;
        if(this.listener != null && (link == null || !link.hasPositionFlag() || isLoaded(1)))
            this.listener.onLoaded(this);
    }

    public void setEnabled(Boolean isEnabled)
    {
        enabled = isEnabled;
    }

    /**
     * The start is exclusive and the end inclusive: a testDate equal to startDate is inactive, and
     * one equal to endDate is active.
     */
    public boolean isActiveAt(Date testDate)
    {
        return (!testDate.after(endDate) && testDate.after(startDate));
    }

    @Override
    public synchronized void unloadLevel(int loadLevels, LoadListener listener)
    {
        // Images are released before row data. A released level 1 cancels any running task and
        // nulls it, so its late result is ignored. If level 1 stays retained, only this listener
        // is dropped from the pending queue so it gets no callback.
        loadLevels = computeMask(loadLevels);

        if((loadLevels & 2) != 0)
        {
            if(doRelease(1))
            {
                if(loadTask != null)
                {
                    loadTask.cancel(false);
                    loadTask = null;
                }
                releaseImages();
            }
            else if(loadTask != null && listener != null)
                loadTask.pending.remove(listener);
            notifyUnloaded(listener, 1);
        }

        if((loadLevels & 1) != 0)
        {
            if(doRelease(0))
                clear();
            notifyUnloaded(listener, 0);
        }
    }

    @Override
    public int compareTo(Object another)
    {
        return compareOrder((BackgroundNews)another);
    }

    @Override
    public int getLevelCount()
    {
        return 2;
    }

    @Override
    public int getAllLevelsMask()
    {
        return 3;
    }

    public Spannable getText()
    {
        return text;
    }
    public String getCategory()
    {
        return category;
    }

    public void setOrder(int value)
    {
        order = value;
    }

    public BitmapDrawable getImage()
    {
        return imageEntry;
    }
    public BitmapDrawable getButtonOnImage()
    {
        return buttonOnEntry;
    }
    public BitmapDrawable getButtonImage()
    {
        return buttonEntry;
    }

    public JGUrlLink getLink()
    {
        return link;
    }
    public boolean hasLink()
    {
        return link != null;
    }

    public Boolean getEnabled()
    {
        return enabled;
    }

    /**
     * Only row data, measured sizes and the link are dropped; linked, drawableName, priority,
     * order and sortKey keep their values until the next readRow.
     */
    protected void clear()
    {
        text = null;
        category = null;
        startDate = null;
        endDate = null;
        imageBitmap = null;
        buttonBitmap = null;
        buttonOnBitmap = null;
        link = null;
    }

    /**
     * Priority fills the bits above the low 10, and a random value from 0 to 1023 fills those low
     * bits. Priority 3 gives 3072 to 4095 and priority 2 gives 2048 to 3071, so higher
     * non-negative priority always sorts first, while equal priorities are shuffled.
     */
    public void computeSortKey()
    {
        sortKey = (priority << 10) + random.nextInt(1 << 10);
    }

    /**
     * Executed with three 0 or 1 flags for the main, button and button-on images. pending holds
     * the LoadListeners that wait for level 1.
     */
    private class LoadTask extends AsyncTask<Integer, Void, RecyclableBitmapDrawable[]>
    {
        private final ArrayDeque<LoadListener> pending = new ArrayDeque<LoadListener>(1);

        protected void deliverResult(RecyclableBitmapDrawable[] result)
        {
            applyLoadResult(result, this);
        }

        /**
         * Runs on a worker thread. Cached sizes are read without the lock, but new sizes are
         * written under it so other loaders can reuse them. Cancellation is checked between steps,
         * so a cancelled run returns whatever it has decoded, and applyLoadResult then discards
         * it.
         */
        protected RecyclableBitmapDrawable[] loadInBackground(Integer... loadFlags)
        {
            JGDatabase db = getDatabase();
            RecyclableBitmapDrawable drawables[] = {null, null, null};

            if(db == null || isCancelled())
                return drawables;

            if(loadFlags[0] != 0)
            {
                ImageSize bitmapSize = imageBitmap;
                if(bitmapSize == null)
                {
                    bitmapSize = decodeBitmap(db.openBlob(String.valueOf(resource), imageColumn));
                    // Only a measured main-image size is stored, so a missing blob is measured
                    // again next time.
                    if(bitmapSize != null)
                    {
                        BitmapManager.getInstance().calculateSampleSize(bitmapSize, 1.0f, 1.0f, true);
                        synchronized(BackgroundNews.this)
                        {
                            imageBitmap = bitmapSize;
                        }
                    }
                }

                if(bitmapSize != null && !isCancelled())
                {
                    InputStream is = db.openBlob(String.valueOf(resource), imageColumn);
                    drawables[0] = drawableCache.loadFromStream(Long.valueOf((Integer)resource), is, bitmapSize);
                    closeStream(is);
                }
            }

            if(loadFlags[1] != 0 && !isCancelled())
            {
                ImageSize bitmapSize = buttonBitmap;
                if(bitmapSize == null)
                {
                    bitmapSize = decodeBitmap(db.openBlob(String.valueOf(resource), buttonImageKey));
                    // The button sizes are stored even when null; a null size still leads to a new
                    // measurement on the next load.
                    synchronized(BackgroundNews.this)
                    {
                        buttonBitmap = bitmapSize;
                    }
                }

                if(!isCancelled() && bitmapSize != null)
                {
                    InputStream is = db.openBlob(String.valueOf(resource), buttonImageKey);
                    drawables[1] = drawableCache.loadFromStream(buttonCacheKey((Integer)resource), is, bitmapSize);
                    closeStream(is);
                }
            }

            if(loadFlags[2] != 0 && !isCancelled())
            {
                ImageSize bitmapSize = buttonOnBitmap;
                if(bitmapSize == null)
                {
                    bitmapSize = decodeBitmap(db.openBlob(String.valueOf(resource), buttonOnImageKey));
                    synchronized(BackgroundNews.this)
                    {
                        buttonOnBitmap = bitmapSize;
                    }
                }

                if(!isCancelled() && bitmapSize != null)
                {
                    InputStream is = db.openBlob(String.valueOf(resource), buttonOnImageKey);
                    drawables[2] = drawableCache.loadFromStream(buttonOnCacheKey((Integer)resource), is, bitmapSize);
                    closeStream(is);
                }
            }

            return drawables;
        }

        protected void deliverCancel(RecyclableBitmapDrawable[] result)
        {
            applyLoadResult(null, this);
        }

        @Override
        protected RecyclableBitmapDrawable[] doInBackground(Integer... params)
        {
            return loadInBackground(params);
        }

        @Override
        protected void onCancelled(RecyclableBitmapDrawable[] result)
        {
            deliverCancel(result);
        }

        @Override
        protected void onPostExecute(RecyclableBitmapDrawable[] result)
        {
            deliverResult(result);
        }
    }
}
