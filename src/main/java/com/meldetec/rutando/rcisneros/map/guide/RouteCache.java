/*
 * Keeps one shared object per guide id, holding the guide's catalogue row, its card and version
 * fields, and its lazily loaded preview media, and reports state changes to listeners on the main
 * thread. Static entry points look up or build instances under the cache lock. getOrCreate and
 * getOrCreateFromCursor fill new guides from the database or from a positioned cursor, while
 * refreshAll, updateTexts, updateSubscriptions and attachGuides push card fields, thumb keys,
 * navigation state and downloads onto guides already cached. loadLevel and unloadLevel take a
 * mask: bit 1 is the row, bit 2 the thumb loaded through a LoadTask, and bit 4 the preview media.
 * Changes to status, miniCard, tracking, thumb keys and card version go through updateState, which
 * derives displayState.
 */
package com.meldetec.rutando.rcisneros.map.guide;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload;
import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownloadListener;
import com.meldetec.rutando.rcisneros.user.model.SubscriptionList;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.LoadTask;
import com.meldetec.rutando.rcisneros.level.RetainableResource;
import com.meldetec.rutando.rcisneros.level.model.Area;
import com.meldetec.rutando.rcisneros.level.model.GuidePackage;
import com.meldetec.rutando.rcisneros.resource.AudioResource;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.PointListLoader;
import com.meldetec.rutando.rcisneros.resource.Resource;
import com.meldetec.rutando.rcisneros.resource.TextResource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The resource key is the guide id, and instances are shared through the static cache, so a change
 * made through one holder is seen by every other holder.
 */
public class RouteCache extends RetainableResource<Integer> implements GuideDownloadListener {
    /**
     * Most static methods lock on this object itself while they look up, insert or walk its
     * values.
     */
    private static final ItemCache<Integer, RouteCache> cache = new ItemCache<>(40);

    public static synchronized void setCacheEnabled(boolean enabled) {
        cache.setEnabled(enabled);
    }

    /**
     * Listener callbacks from setDisplayState are posted here, so they run on the main thread
     * whichever thread changed the state.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the list itself; addListener skips a listener that is already
     * present.
     */
    private final ArrayList<DownloadItemListener> listeners = new ArrayList<>(1);

    /**
     * Read from the status column and written back by saveStatus; updateState derives displayState
     * from it.
     */
    private int status;
    /**
     * Last state reported to listeners; setDisplayState notifies only when a new value differs
     * from this one.
     */
    private int displayState;
    private int previewState;

    private float rating;
    private int difficulty;
    private float distanceKm;
    private int distanceMin;
    private float slope;
    private float minAltitude, maxAltitude;
    private String areaText;
    private int areaTextId;
    private String text;
    private String title;
    private int poisCount;
    private int textCount;
    private int audioCount;
    private int imageCount;
    private int panoCount;
    private String summary;
    private long flags;
    /**
     * -1 means no Guias row has been applied; applyStatusRow fills it, clearCardInfo restores -1,
     * and both version checks ignore -1.
     */
    private int dbDataVersion = -1;
    private int dataVersion;
    private int compatibleVersion;
    private String base = "";
    private boolean removable;
    private String card;
    private int cardType;
    /**
     * -2 after clearCardInfo or an out-of-range value in the row, otherwise 0 or 1 as resolved by
     * applyStatusRow.
     */
    private int openType;
    private boolean locked;

    private int defaultProgram;

    private ImageResource thumb;
    /**
     * 0, 1 or 2 as chosen by setPreviewMode; thumb and description are only assigned for 1 and 2.
     */
    private int previewMode;
    private Spannable description;
    private String info;
    private boolean showInfo;
    private GuideImage[] images;
    private PointListLoader profileHolder;
    private AudioResource audioHolder;
    private String thumbTitle;
    private TextResource descripHolder;
    /**
     * Set once applyMedia has read the preview row, so later loads only reload media; releaseAll
     * clears it.
     */
    private boolean previewLoaded = false;
    /**
     * Bits returned by loadInto in reloadMedia: 1 for audio, 4 for profile, 2 for description;
     * reloadPreviewResources tests them and then clears them.
     */
    private int pendingFlags;
    private int headerOrder;
    private boolean hasPreview;
    private boolean hasExtraData;
    private int extraDataType;
    private boolean highlighted;
    private boolean tracking;
    private boolean navigating;

    private GuideDownload miniCard;
    /**
     * Package keys added by updateTexts; a non-empty set makes updateState pick 2 for a guide with
     * status below 4, usable extra data and no tracking.
     */
    private HashSet<String> thumbKeys;
    private boolean hideWhenExpired;
    /**
     * The pending thumb load started by startLoad; cleared when it finishes or when level 1 is
     * released.
     */
    private LoadTask loadTask;

    /**
     * Reads the small text size only while the static value is still null; a value of 0 or less
     * leaves it null, so later constructors ask again and setPreviewMode keeps the markup's own
     * size.
     */
    public RouteCache(Integer resource) {
        super(resource);
        if (smallTextSize != null)
            return;
        int temp = JGTextManager.getInstance().getInt("guide_descrip_small", 0);
        if (temp > 0)
            smallTextSize = temp;
    }

    /**
     * Picks the state in order. An attached miniCard decides through mapStatus. Failing that,
     * status below 4 with usable extra data gives 3 when tracking, else 2 when thumb keys exist,
     * else status. Otherwise it is status, except that status 4 with a known dbDataVersion that
     * differs from dataVersion gives 5. Example: status 4, dataVersion 3 and dbDataVersion 2 give
     * 5; the same row with dbDataVersion -1 gives 4.
     */
    private void updateState() {
        // a pending download overrides the stored status
        if (miniCard != null)
            setDisplayState(mapStatus(miniCard.getResult()));
        else if (status < 4 && hasUsableExtraData())
            setDisplayState(tracking ? 3 : (hasThumbKeys() ? 2 : status));
        else
            setDisplayState(status == 4 && dbDataVersion != dataVersion && dbDataVersion != -1 ? 5 : status);
    }

    /**
     * The new and old values are copied into finals before posting, so the main-thread callback
     * reports this exact transition even if displayState changes again before it runs.
     */
    private void setDisplayState(int newState) {
        if (newState != displayState) {
            final int oldState = displayState;
            final int state = newState;
            displayState = newState;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (DownloadItemListener listener : listeners) {
                            listener.onStateChanged(RouteCache.this, state, oldState);
                        }
                    }
                }
            });
        }
    }

    /**
     * Download result 0 maps to 6 and result 6 maps to 9; every other result, -1 included, maps to
     * 7.
     */
    private int mapStatus(int downloadResult) {
        switch (downloadResult) {
            case 0:
                return 6;
            case 6:
                return 9;
            default:
                return 7;
        }
    }

    /**
     * An empty key decides by content: no image gives 0, an image without text gives 1, and an
     * image with text gives 2. Otherwise a key ending in "text" gives 2, one ending in "info"
     * gives 1, and anything else gives 0. Example: key "" with image 17 and text "abc" gives mode
     * 2.
     */
    private void setPreviewMode(String key, long image, String text) {
        if (key.length() == 0)
            if (image == 0L)
                previewMode = 0;
            else
                previewMode = text.length() == 0 ? 1 : 2;
        else if (key.endsWith("text"))
            previewMode = 2;
        else if (key.endsWith("info"))
            previewMode = 1;
        else
            previewMode = 0;
        // Mode 0 leaves thumb and description as they were.
        if (previewMode == 0)
            return;

        // Both mode 1 and mode 2 fetch the thumb image.
        thumb = (ImageResource) Resource.getLegacy(Long.valueOf(image), 0, 0, true);
        if (previewMode == 2) {
            // Only the exact attribute size='16' is rewritten; with smallTextSize 12 it becomes
            // size='12', and any other size stays as written.
            if (smallTextSize != null)
                text = text.replace("size='16'", "size='" + smallTextSize.toString() + "'");
            description = JGTextManager.fromHtml(text);
        }
    }

    /**
     * refreshAll reads the id as column 0, so id_guia must stay first; applyStatusRow reads the
     * other columns by name.
     */
    private static String allRoutesQuery = "SELECT id_guia, dataVersion, removable, base, card, cardType, openType FROM Guias";
    private static Integer smallTextSize = null;
    /**
     * Thumb bits from queueIfNotLoaded or loadInto; onTaskFinished adds bit 1, and
     * reloadLevelState passes the bits to releaseItemLevelIf before clearing them.
     */
    private int pendingLoads;

    /**
     * Returns null for an id that is not cached; a hit goes through activate, which calls
     * tryRetain(0) before it is returned.
     */
    public static RouteCache getInstance(Integer resource) {
        synchronized (cache) {
            return activate(cache.get(resource));
        }
    }

    /**
     * Lookup, load and insert all run under the cache lock, so two threads asking for the same id
     * get one instance. The database is checked only on a miss, so a cached guide can be fetched
     * with a null database.
     */
    public static RouteCache getOrCreate(Integer resource, JGDatabase database) {
        synchronized (cache) {
            RouteCache instance = activate(cache.get(resource));
            if (instance != null)
                return instance;
            if (database == null)
                throw new NullPointerException("openedDb == null");
            instance = new RouteCache(resource);
            instance.load(database);
            cache.put(resource, instance);
            return instance;
        }
    }

    /**
     * The cursor must already be positioned on this guide's row. A cached guide keeps its instance
     * and takes the row's values, so a reload after a catalogue update shows them.
     */
    public static RouteCache getOrCreateFromCursor(Integer resource, CursorReader rs) {
        // On a hit, the thumb's level 1 is released before applyRecord runs, because applyRecord
        // may assign a new thumb through setPreviewMode. The cursor is checked for null only on a
        // miss.
        synchronized (cache) {
            RouteCache instance = activate(cache.get(resource));
            if (instance != null) {
                instance.releaseItemLevel(instance.thumb, 1);
                instance.applyRecord(rs);
                return instance;
            }
            if (rs == null)
                throw new NullPointerException("backedRs == null");
            instance = new RouteCache(resource);
            instance.load(rs);
            cache.put(resource, instance);
            return instance;
        }
    }

    /**
     * Attaches each download to its cached guide; downloads without a cached guide are cancelled.
     * @param files downloads to attach
     * @return guides that received a download
     */
    public static ArrayList<RouteCache> attachGuides(GuideDownload[] files) {
        ArrayList<RouteCache> routes = new ArrayList<>(files.length);
        synchronized (cache) {
            // cnt numbers only the downloads that find a guide, in array order. With downloads for
            // ids 5, 9 and 3, where 9 is not cached, 5 gets status 1, 9 is cancelled, and 3 gets
            // status 2.
            for (int i=0, cnt=1; i<files.length; i++) {
                GuideDownload gf = files[i];
                // Read directly from the cache without activate, so no retain is taken on the
                // guide.
                RouteCache item = cache.get(gf.getItemId());
                if (item != null) {
                    gf.setStatus(cnt++);
                    item.setMiniCard(gf);
                    routes.add(item);
                } else {
                    gf.cancel();
                }
            }
        }
        return routes;
    }

    /**
     * Adds the package key to every guide matched by a subscription. An unfiltered subscription
     * marks each cached guide; any other runs its query and marks the cached ids found in column
     * 0. Nothing happens without a subscription list, and each addThumbKey call reruns
     * updateState.
     */
    public static void updateTexts(GuidePackage guidePackage, JGDatabase database) {
        CursorReader rs;
        String current = guidePackage.getKey();
        SubscriptionList subList = guidePackage.getSubscriptionList();
        ArrayList<SubscriptionList.Subscription> subscriptions = subList != null ? subList.getSubscriptions() : null;
        if (subscriptions == null)
            return;
        for (SubscriptionList.Subscription subscription: subscriptions)
        if (subscription.isUnfiltered()) {
            synchronized (cache) {
                for (RouteCache guide: cache.values())
                    guide.addThumbKey(current);
            }
        } else {
            // The query runs outside the cache lock; only walking the rows and updating guides
            // holds it.
            rs = database.query(subscription.getQuery());
            synchronized (cache) {
                while (rs.moveToNext()) {
                    RouteCache guide = cache.get(rs.getInt(0));
                    if (guide != null)
                        guide.addThumbKey(current);
                }
            }
            rs.close();
        }
    }

    /**
     * Gives cached guides navigation state 0, 1 or 2. All guides start at 0, then take the state
     * of the last active unfiltered subscription, then each later active subscription overrides
     * the state for the ids its query returns. Example: an active locked unfiltered entry followed
     * by an active unlocked filtered one makes every guide 2, then the filtered guides 1. With
     * AppConfig.ignoreSubscriptions every guide gets 0.
     */
    public static void updateSubscriptions(SubscriptionList subList) {
        List<SubscriptionList.Subscription> subscriptions = subList != null ? subList.getSubscriptions() : null;
        long time = new Date().getTime();
        int globalState = 0;
        if (!AppConfig.ignoreSubscriptions && subscriptions != null) {
            // the last active unfiltered subscription applies to every guide; only the ones after it are queried
            for (int i = subscriptions.size() - 1; i >= 0; i--) {
                SubscriptionList.Subscription subscription = subscriptions.get(i);
                if (subscription.isUnfiltered() && subscription.isActiveAt(time)) {
                    // Entries before and including the unfiltered match are dropped; if it was the
                    // last entry, the sublist is empty and no database is opened.
                    subscriptions = subscriptions.subList(i + 1, subscriptions.size());
                    globalState = subscription.isLocked() ? 2 : 1;
                    break;
                }
            }
        }
        // Every cached guide first gets the global state, which clears earlier tracking when no
        // unfiltered subscription applies.
        synchronized (cache) {
            for (RouteCache guide : cache.values())
                guide.setNavigationState(globalState);
        }
        if (!AppConfig.ignoreSubscriptions && subscriptions != null && subscriptions.size() > 0) {
            JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
            if (database != null && database.isAvailable() && database.open()) {
                for (SubscriptionList.Subscription subscription : subscriptions) {
                    if (subscription.isActiveAt(time)) {
                        int state = subscription.isLocked() ? 2 : 1;
                        CursorReader rs = database.query(subscription.getQuery());
                        synchronized (cache) {
                            while (rs.moveToNext()) {
                                RouteCache guide = cache.get(rs.getInt(0));
                                if (guide != null)
                                    guide.setNavigationState(state);
                            }
                        }
                        rs.close();
                    }
                }
                database.close();
            }
        }
    }

    /**
     * The set ignores a duplicate key, but updateState still runs.
     */
    private void addThumbKey(String thumbKey) {
        if (thumbKeys == null)
            thumbKeys = new HashSet<>(1);
        thumbKeys.add(thumbKey);
        updateState();
    }

    /**
     * Clears every cached guide's flag, then sets it for the listed ids that are cached. It calls
     * neither updateState nor any listener.
     */
    public static void highlightGuides(int[] guideIds) {
        synchronized (cache) {
            for (RouteCache guide : cache.values())
                guide.highlighted = false;
            for (int guideId : guideIds) {
                RouteCache guide = cache.get(guideId);
                if (guide != null)
                    guide.highlighted = true;
            }
        }
    }

    private void reloadLevelState() {
        releaseItemLevelIf(thumb, 2, pendingLoads, 1);
        pendingLoads = 0;
    }

    private void reloadPreviewResources() {
        releaseItemLevelIf(audioHolder, 2, pendingFlags, 1);
        releaseItemLevelIf(profileHolder, 2, pendingFlags, 4);
        releaseItemLevelIf(descripHolder, 2, pendingFlags, 2);
        pendingFlags = 0;
    }

    /**
     * Returns true only when the thumb needed loading and a LoadTask was started. The caller then
     * leaves notifying the listener to onTaskFinished.
     */
    private boolean startLoad(LoadListener listener) {
        ArrayDeque<Resource> itemsToLoad = new ArrayDeque<>();
        pendingLoads = queueIfNotLoaded(thumb, itemsToLoad, 1);
        if (itemsToLoad.size() > 0) {
            loadTask = new LoadTask(1, this, listener);
            loadTask.execute(itemsToLoad);
        }
        return itemsToLoad.size() > 0;
    }

    /**
     * A null instance passes through untouched, so cache misses still return null.
     */
    private static RouteCache activate(RouteCache instance) {
        if (instance != null)
            instance.tryRetain(0);
        return instance;
    }

    /**
     * Leaves every field unchanged when no Senda row has this id.
     */
    private void readFromDatabase(JGDatabase database) {
        CursorReader rs = database.query(buildSendaQuery((int) resource));
        if (rs.moveToNext()) {
            applyRecord(rs);
        }
        rs.close();
    }

    /**
     * Resets tracking, highlighted and navigating, so navigation state set by updateSubscriptions
     * is lost until it runs again.
     */
    private void applyRecord(CursorReader rs) {
        JGTextManager tx = JGTextManager.getInstance();
        text = rs.getStringByName(tx.localizedKey("text"));
        title = rs.getStringByName(tx.localizedKey("title"));
        areaText = rs.getStringByName(tx.localizedKey("areaText"));
        // An empty localized title falls back to the text value.
        if (title.length() == 0)
            title = text;
        areaTextId = rs.getIntByName("id_areaText");
        defaultProgram = rs.getIntByName("defaultProgram");
        flags = rs.getLongByName("flags");
        // The stored value is divided by 5; for example, 4 becomes 0.8.
        rating = ((float) rs.getFloatByName("valoracion")) / 5;
        difficulty = rs.getIntByName("dificultad");
        distanceKm = rs.getFloatByName("recorridoKm");
        distanceMin = rs.getIntByName("recorridoMin");
        slope = rs.getFloatByName("pendiente");
        minAltitude = rs.getFloatByName("cotaMinima");
        maxAltitude = rs.getFloatByName("cotaMaxima");
        // 9999 is passed as the default to getInt for the headerOrder column produced by
        // buildSendaQuery's subquery.
        headerOrder = rs.getInt("headerOrder", 9999);
        poisCount = rs.getIntByName("pois_count");
        textCount = rs.getIntByName("text_count");
        audioCount = rs.getIntByName("audio_count");
        imageCount = rs.getIntByName("image_count");
        panoCount = rs.getIntByName("pano_count");
        status = rs.getIntByName("status");
        hasExtraData = rs.getBooleanByName("extraData");
        extraDataType = rs.getIntByName("extraDataType");
        hideWhenExpired = rs.getBooleanByName("esconderSiCaduca");
        dataVersion = rs.getIntByName("dataVersion");
        compatibleVersion = rs.getIntByName("compatibleVersion");
        hasPreview = rs.getBooleanByName("hasPreview");
        previewState = -1;
        if (hasPreview) {
            String thumbLevel = rs.getStringByName("preview");
            // The preview is accepted only when the column is empty or starts with "preview_level"
            // in any letter case. Otherwise hasPreview and status are cleared.
            if (thumbLevel.length() == 0 || thumbLevel.toLowerCase().startsWith("preview_level")) {
                previewState = 0;
            } else {
                hasPreview = false;
                status = 0;
                // Assigned directly rather than through setDisplayState, so no listener hears of
                // it; updateState below may still report a later change.
                displayState = status;
            }
        }
        String key = rs.getStringByName("classThumb").toLowerCase();
        long iconInfo = rs.getLongByName("imagen_res");
        String descripString = rs.getStringByName(tx.localizedKey("descrip"));
        setPreviewMode(key, iconInfo, descripString);
        tracking = false;
        highlighted = false;
        navigating = false;
        // Runs after tracking and the other flags are reset, so the state reflects the fresh row.
        updateState();
        summary = tx.formatDistance(distanceKm, distanceMin);
    }

    /**
     * setMiniCard(null) detaches this guide as the download's listener and reruns updateState
     * before the media holders are released.
     */
    private void releaseAll() {
        setMiniCard(null);
        previewLoaded = false;
        description = null;
        if (thumbKeys != null) {
            thumbKeys.clear();
            thumbKeys = null;
        }
        releaseItemLevel(thumb, 1);
        releaseItemLevel(audioHolder, 1);
        releaseItemLevel(profileHolder, 1);
        releaseItemLevel(descripHolder, 1);
        if (images != null) {
            for (GuideImage image : images)
                image.release();
            images = null;
        }
    }

    /**
     * Reads the preview row only while previewLoaded is false; after that it only reloads media.
     * relevant defaults to 255, which enables every bit. Example: relevant 12 (4 and 8) keeps the
     * text and audio but clears the profile and images and hides the info.
     */
    private void applyMedia(CursorReader rs) {
        if (!hasPreview) {
            return;
        }
        if (!previewLoaded) {
            JGTextManager tx = JGTextManager.getInstance();
            int relevant = rs.getInt(tx.localizedKey("relevant"), 255);
            //relevant: 1-profile, 2-info, 4-text, 8-audio, 16-images
            boolean showProfile = (relevant & 1) != 0 && rs.getBooleanByName("showPerfil");
            // The profile also needs the showPerfil column to be true, not just bit 1.
            profileHolder = showProfile ? (PointListLoader) Resource.getLegacy(Long.valueOf(rs.getLongByName("perfil_res")), 0, 7, true) : null;
            boolean showAudio = (relevant & 8) != 0;
            audioHolder = showAudio ? (AudioResource) Resource.getLegacy(Long.valueOf(rs.getLongByName(tx.localizedKey("audio"))), 0, 1, false) : null;
            boolean showText = (relevant & 4) != 0;
            descripHolder = showText ? (TextResource) Resource.getLegacy(Long.valueOf(rs.getLongByName(tx.localizedKey("descrip"))), 0, 2, true) : null;
            if (descripHolder != null) {
                descripHolder.setTextMode(2);
                // thumbTitle is set only when there is a description holder.
                thumbTitle = rs.getStringByName(tx.localizedKey("title"));
            }
            boolean showImages = (relevant & 16) != 0;
            if (showImages) {
                loadImages(rs.getDatabase());
            } else
                images = null;

            showInfo = (relevant & 2) != 0 && rs.getBooleanByName("showInfo");
            if (showInfo) {
                info = rs.getStringByName(tx.localizedKey("info"));
                // An empty localized info falls back to the preview_info_title text.
                if (info.length() == 0)
                    info = tx.getText("preview_info_title");
            }

            previewLoaded = true;
        }
        // Runs on every call, including straight after the first read of the preview row.
        reloadMedia(rs.getDatabase());
    }

    private void reloadLevelFromDb(JGDatabase database) {
        pendingLoads = loadInto(thumb, database, 1);
    }

    /**
     * When no preview row exists, applyMedia does not run and previewLoaded stays false, so the
     * next call queries again.
     */
    private void loadPreviewRows(JGDatabase database) {
        if (!previewLoaded) {
            CursorReader rs = database.query(buildPreviewQuery((int) resource));
            if (rs.moveToNext())
                applyMedia(rs);
            rs.close();
        } else
            reloadMedia(database);
    }

    /**
     * Uses the same mask as loadLevel, with bit 1 for the Senda row and bit 4 for the preview; bit
     * 2, the thumb, is not handled here. Each part runs only when doRetain for its level returns
     * true.
     */
    @Override
    public void load(JGDatabase database, int level) {
        if ((level & 1) != 0 && doRetain(0))
            readFromDatabase(database);
        if ((level & 4) != 0 && doRetain(2))
            loadPreviewRows(database);
    }

    /**
     * Same as the database variant, but the given cursor must carry the columns that applyRecord
     * and applyMedia read by name.
     */
    @Override
    public void load(CursorReader rs, int level) {
        if ((level & 1) != 0 && doRetain(0))
            applyRecord(rs);
        if ((level & 4) != 0 && doRetain(2))
            applyMedia(rs);
    }

    /**
     * An openType of -1 resolves to 0 without a card and to 1 with one; values outside -1 to 1
     * become -2, so 5 gives -2.
     */
    private void applyStatusRow(CursorReader rs) {
        dbDataVersion = rs.getIntByName("dataVersion");
        removable = rs.getBooleanByName("removable");
        base = rs.getStringByName("base");
        card = rs.getStringByName("card");
        cardType = rs.getIntByName("cardType");
        int openType = rs.getIntByName("openType");
        if (isValidOpenType(openType)) {
            if (openType == -1)
                openType = card.isEmpty() ? 0 : 1;
            this.openType = openType;
        } else
            this.openType = -2;
        // Rerun because dbDataVersion decides whether status 4 shows as 5.
        updateState();
    }

    /**
     * The array is sized from getCount and filled in the query's orden order; zero rows leave
     * images null.
     */
    private void loadImages(JGDatabase database) {
        CursorReader rsImg = database.query(buildImagesQuery((int) resource));
        int count = rsImg.getCount();
        if (count > 0) {
            images = new GuideImage[count];
            int i = 0;
            while (rsImg.moveToNext())
                images[i++] = new GuideImage(rsImg);
        } else
            images = null;
        rsImg.close();
    }

    /**
     * Uses | rather than ||, so all three loads always run; the bits match the ones
     * reloadPreviewResources tests.
     */
    private void reloadMedia(JGDatabase database) {
        pendingFlags = loadInto(audioHolder, database, 1)
                | loadInto(profileHolder, database, 4)
                | loadInto(descripHolder, database, 2);
    }

    /**
     * Locale.ENGLISH keeps the id formatted with ASCII digits whatever the device locale.
     */
    private static String buildGuideQuery(int id) {
        return String.format(Locale.ENGLISH, "%s WHERE id_guia = %d", allRoutesQuery, id);
    }

    /**
     * The headerOrder subquery supplies the column that applyRecord reads.
     */
    private static String buildSendaQuery(int id) {
        return "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda WHERE id_senda = " + id;
    }

    private static String buildPreviewQuery(int id) {
        return "SELECT * FROM Senda_Preview WHERE id_senda = " + id;
    }

    private static String buildImagesQuery(int id) {
        return String.format(Locale.ENGLISH, "SELECT * FROM Senda_Images WHERE id_senda = %d ORDER BY orden", id);
    }

    /**
     * Applies Guias rows from database 0 to guides already cached; rows for ids that are not
     * cached are skipped.
     */
    public static void refreshAll() {
        JGDatabase database = DatabaseManager.getInstance().getDatabase(0);
        if (database != null && database.open()) {
            CursorReader rs = database.query(allRoutesQuery);
            synchronized (cache) {
                while (rs.moveToNext()) {
                    RouteCache guide = cache.get(rs.getInt(0));
                    if (guide != null)
                        guide.applyStatusRow(rs);
                }
            }
            rs.close();
            database.close();
        }
    }

    /**
     * Accepts -1, 0 and 1; applyStatusRow maps anything else to -2.
     */
    public static boolean isValidOpenType(int openType) {
        return openType >= -1 && openType <= 1;
    }

    /**
     * Returns 0 when the guide is not cached, 2 for display state 4 (or 5 when
     * AppConfig.singleGuide is set), and 1 otherwise. No retain is taken.
     */
    public static int getStateFor(int guideId) {
        synchronized (cache) {
            RouteCache guide = cache.get(guideId);
            if (guide == null)
                return 0;
            if (guide.displayState == 4 || (AppConfig.singleGuide && guide.displayState == 5))
                return 2;
            return 1;
        }
    }

    /**
     * The same version rule that updateState uses for state 5, but regardless of status.
     */
    public boolean isVersionMismatch() {
        return dbDataVersion != -1 && dbDataVersion != dataVersion;
    }

    /**
     * State 8 stays until the next updateState call recomputes the state.
     */
    public void setWaiting() {
        setDisplayState(8);
    }

    /**
     * Status becomes 1 with a preview, else 0, and is written to Senda before the state is
     * recomputed.
     */
    public void resetStatus() {
        status = hasPreview ? 1 : 0;
        saveStatus();
        updateState();
    }

    /**
     * Does not call updateState, so a displayed 5 remains until something recomputes the state.
     */
    public void clearCardInfo() {
        dbDataVersion = -1;
        removable = false;
        base = "";
        card = "";
        cardType = 0;
        openType = -2;
    }

    public int getOpenType() {
        return openType;
    }

    public String getCard() {
        return card;
    }

    public int getCardType() {
        return cardType;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Fills areaText lazily from the Area once and releases the Area afterwards; if no Area is
     * found, the text stays empty and the lookup repeats on the next call.
     */
    public String getAreaText() {
        if (areaText.length() == 0 && areaTextId > 0) {
            Area area = Area.getInstance(areaTextId);
            if (area != null) {
                areaText = area.getName();
                area.release();
            }
        }
        return areaText;
    }

    /**
     * Extra data counts only when its type is 1 or lower.
     */
    public boolean hasUsableExtraData() {
        return hasExtraData && extraDataType <= 1;
    }

    public int getState() {
        return displayState;
    }

    public int getAudioCount() {
        return audioCount;
    }

    public int getPoisCount() {
        return poisCount;
    }

    public int getPanoCount() {
        return panoCount;
    }

    public BitmapDrawable getPreviewDrawable() {
        return thumb != null ? thumb.getDrawable() : null;
    }

    public String getBase() {
        return base;
    }

    public boolean isRemovableNow() {
        return removable && !locked;
    }

    public int getDbDataVersion() {
        return dbDataVersion;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public boolean hasThumbKeys() {
        return thumbKeys != null && thumbKeys.size() > 0;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public GuideDownload getMiniCard() {
        return miniCard;
    }

    public int getDefaultProgram() {
        return defaultProgram;
    }

    /**
     * Status becomes 4 when the download's target version is at least dataVersion, else 5;
     * dataVersion 7 gives 4 with toVersion 7 and 5 with toVersion 6. The status is saved and the
     * Guias row reread before the download is detached, so the final updateState sees both.
     */
    public void saveMiniCardStatus() {
        if (miniCard == null)
            return;
        status = dataVersion <= miniCard.getToVersion() ? 4 : 5;
        saveStatus();
        JGDatabase database = DatabaseManager.getInstance().getDatabase(0);
        if (database != null && database.open()) {
            CursorReader rs = database.query(buildGuideQuery((int) resource));
            if (rs.moveToNext())
                applyStatusRow(rs);
            rs.close();
            database.close();
        }
        setMiniCard(null);
    }

    /**
     * Only the current task counts, so a task that unloadLevel cancelled and dropped is ignored.
     * Setting bit 1 makes reloadLevelState release the loaded thumb later.
     */
    @Override
    public synchronized void onTaskFinished(LoadTask task) {
        if (task == loadTask) {
            pendingLoads |= 1;
            for (LoadListener listener : task.getListeners())
                listener.onLoaded(this, 1);
            loadTask = null;
        }
    }

    /**
     * The previous download is unhooked before the new one is hooked, so only the attached
     * download calls back into this guide.
     */
    public void setMiniCard(GuideDownload miniCard) {
        if (this.miniCard != null)
            this.miniCard.setListener(null);
        this.miniCard = miniCard;
        if (this.miniCard != null)
            this.miniCard.setListener(this);
        updateState();
    }

    /**
     * Listeners hear the result after the state is recomputed; a result of -1 then detaches the
     * download and recomputes the state again.
     */
    @Override
    public void onResult(GuideDownload gf, int result) {
        updateState();
        synchronized (listeners) {
            for (DownloadItemListener listener : listeners)
                listener.onDownloadResult(this, gf, result);
        }
        if (result == -1)
            setMiniCard(null);
    }

    @Override
    public void onProgress(GuideDownload gf) {
        synchronized (listeners) {
            for (DownloadItemListener listener : listeners)
                listener.onDownloadProgress(this, gf, gf.getProgressBytes(), gf.getTotalSize());
        }
    }

    @Override
    public void onStatus(GuideDownload gf, int status) {
        synchronized (listeners) {
            for (DownloadItemListener listener : listeners)
                listener.onDownloadStatus(this, gf, status);
        }
    }

    /**
     * Repeated adds of the same listener are ignored, so each listener is notified once per event.
     */
    public void addListener(DownloadItemListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(DownloadItemListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Three levels, matching the mask bits 1, 2 and 4 that make up getAllLevelsMask's 7.
     */
    @Override
    public int getLevelCount() {
        return 3;
    }

    @Override
    public int getAllLevelsMask() {
        return 7;
    }

    /**
     * Releases from the top down: preview (bit 4), thumb (bit 2), then base data (bit 1). The
     * listener is told about each requested level whether or not that release took effect.
     */
    @Override
    public void unloadLevel(int levels, LoadListener listener) {
        levels = computeMask(levels);
        if ((levels & 4) != 0) {
            if (doRelease(2))
                reloadPreviewResources();
            notifyUnloaded(listener, 2);
        }
        if ((levels & 2) != 0) {
            if (doRelease(1)) {
                // A pending thumb load is cancelled and dropped first, so onTaskFinished ignores
                // it when it completes.
                if (loadTask != null) {
                    loadTask.cancelIfPending();
                    loadTask = null;
                }
                reloadLevelState();
            } else if (loadTask != null && listener != null)
                loadTask.getListeners().remove(listener);
            notifyUnloaded(listener, 1);
        }
        if ((levels & 1) != 0) {
            if (doRelease(0))
                releaseAll();
            notifyUnloaded(listener, 0);
        }
    }

    /**
     * Loads base data, then the thumb, then the preview. The thumb step returns early when a
     * LoadTask starts or is already pending and a listener is given; onTaskFinished then notifies
     * that listener, and bit 4 of this call is not processed.
     */
    @Override
    public void loadLevel(int levels, LoadListener listener) {
        if ((levels & 1) != 0) {
            if (doRetain(0))
                loadFromDatabase();
            notifyLoaded(listener, 0);
        }
        if ((levels & 2) != 0) {
            if (doRetain(1)) {
                // Without a listener, the thumb loads synchronously through the database.
                if (listener == null)
                    loadLevel();
                else if (startLoad(listener))
                    return;
            } else if (loadTask != null) {
                if (listener != null) {
                    loadTask.getListeners().add(listener);
                    return;
                }
                // With no listener to attach, this logs the situation and falls through to notify
                // level 1 at once.
                Log.e("RCisneros", this.getClass().getSimpleName() + " - " + String.valueOf(resource) + " - Try to load level while miniCard load pending");
            }
            notifyLoaded(listener, 1);
        }
        if ((levels & 4) != 0) {
            if (doRetain(2))
                loadPreviewFromDb();
            notifyLoaded(listener, 2);
        }
    }

    /**
     * Does nothing when database 1 is missing or cannot be opened.
     */
    private void loadFromDatabase() {
        JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
        if (database != null && database.open()) {
            readFromDatabase(database);
            database.close();
        }
    }

    private void loadLevel() {
        JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
        if (database != null && database.open()) {
            reloadLevelFromDb(database);
            database.close();
        }
    }

    private void loadPreviewFromDb() {
        JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
        if (database != null && database.open()) {
            loadPreviewRows(database);
            database.close();
        }
    }

    /**
     * Writes only the status column of this guide's Senda row, and does nothing when database 1
     * cannot be opened.
     */
    private void saveStatus() {
        JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
        if (database != null && database.open()) {
            database.execSQL("UPDATE Senda SET status = " + status + " WHERE id_senda = " + String.valueOf(resource));
            database.close();
        }
    }

    /**
     * State 2 sets hideWhenExpired, overwriting the value read from the row; state 1 sets
     * tracking; state 0 clears both. updateState runs only when tracking actually changes.
     */
    private void setNavigationState(int state) {
        hideWhenExpired = state == 2;
        boolean tracking = state == 1;
        if (this.tracking != tracking) {
            this.tracking = tracking;
            updateState();
        }
    }

    /**
     * Reads the field directly rather than through getAreaText, so no Area lookup happens here.
     */
    @Override
    public String toString() {
        return areaText.length() > 0 ? String.format("%s - %s", areaText, text) : text;
    }
}
