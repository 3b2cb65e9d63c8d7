/*
 * Keeps the app's local project data, news cache, signed-in user and guide downloads in step with
 * a remote server. start() loads settings and the user from database 0 on serverQueue, loads the
 * project store and then asks the server for app info; that leads to a login, and once the user is
 * loaded, to repeated server data checks. The progress of a project or news update is kept in
 * shared-preference keys, so that resumeUpdate can pick up the right step after each request or
 * after a restart. Guide downloads run one at a time on downloadQueue, with each guide's
 * GuideDownload result code choosing the stage that dispatchDownload resumes, and the
 * pendingDownloads monitor guarding the queue fields. Listener callbacks are usually posted to the
 * main looper through handler, though a few fire directly on the calling thread.
 */
package com.meldetec.rutando.rcisneros.cache;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.JGMessageManager;
import com.meldetec.rutando.rcisneros.news.cache.NewsCache;
import com.meldetec.rutando.rcisneros.manager.project.ProjectStore;
import com.meldetec.rutando.rcisneros.guidemap.download.DownloadAdapter;
import com.meldetec.rutando.rcisneros.guidemap.download.GroupDownloadListener;
import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload;
import com.meldetec.rutando.rcisneros.guidemap.download.GuideMapDownloader;
import com.meldetec.rutando.rcisneros.guidemap.download.HttpRequest;
import com.meldetec.rutando.rcisneros.guidemap.download.ServerConnection;
import com.meldetec.rutando.rcisneros.guidemap.download.ServerConnectionListener;
import com.meldetec.rutando.rcisneros.guidemap.download.ServerResponse;
import com.meldetec.rutando.rcisneros.user.model.CurrentUser;
import com.meldetec.rutando.rcisneros.user.model.PurchaseList;
import com.meldetec.rutando.rcisneros.user.model.SubscriptionList;
import com.meldetec.rutando.rcisneros.user.model.User;
import com.meldetec.rutando.rcisneros.user.model.UserListener;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.poi.card.PoiCard;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Implements ServerConnectionListener so that requestQueue can report connectivity through
 * onStatusChanged once start() registers it, and UserListener so that finishDataLoad can attach
 * this object to the loaded user.
 */
public class ProjectManager implements ServerConnectionListener, UserListener {

    /**
     * True only when the stored idInstall is something other than "0"; in requestAppInfo it makes
     * a failed request wait two minutes before retrying instead of two seconds.
     */
    private boolean installRegistered;
    /**
     * Sent as the "id" parameter of every server request; forced to "0" when the install is not
     * registered, and replaced when applyServerInfo receives a different id.
     */
    private String installId;
    /**
     * Brand, model and serial joined into one string and cut to 80 characters by initDeviceInfo,
     * then sent with the app info request.
     */
    private String deviceInfo;
    /**
     * Scale bucket from 1 to 4 produced by computeScaleFactor from scale, sent as "escala" in
     * requestAppInfo.
     */
    private int deviceScale;

    /**
     * Read from the stored settings and raised to at least 1.1 by loadLocalState; applyServerInfo
     * compares it with the version the server reports.
     */
    private float appVersion;

    private DatabaseManager databaseManager;
    /**
     * Every HttpRequest in this class goes through this connection, which also supplies the
     * network type, the online state, the app id and path expansion for map URLs.
     */
    private ServerConnection requestQueue;
    private ProjectStore projectStore;
    private NewsCache newsStore;
    private CurrentUser sessionManager;
    private JGMessageManager messageManager;
    /**
     * Bound to the main looper, so posted listener callbacks and delayed retries run on the UI
     * thread rather than on the serial executors.
     */
    private Handler handler;
    /**
     * Redeem code held while the server is not yet active but the device is connected;
     * enableServer replays it, and saveState and restoreState carry it across instance-state
     * bundles.
     */
    private String pendingApplyCode;
    /**
     * Single shared instance; getInstance returns null until createInstance has run.
     */
    private static ProjectManager instance = null;
    /**
     * Last state reported by onStatusChanged, or the snapshot taken in start(); 1 counts as
     * connected, and 0 while in offline mode makes the published state UNKNOWN. Declared volatile
     * because the executors and the listener thread both read it.
     */
    private volatile int connectionState;

    /**
     * Lets the message manager restore at most once: the first restoreState call clears it even
     * when its bundle is null.
     */
    private boolean restoreNeeded;
    /**
     * When false, finished and failed guide downloads are not enqueued on messageManager, though
     * listeners are still told of errors.
     */
    private boolean broadcastEnabled;

    public static ProjectManager getInstance()
    {
        return instance;
    }

    /**
     * Only the first call builds the instance, so the scale given to later calls is ignored.
     */
    public static void createInstance(float scale)
    {
        if (instance == null)
            instance = new ProjectManager(scale);
    }

    public static boolean isInstanceCreated()
    {
        return instance != null;
    }

    /**
     * Screen scale from the constructor; loadLocalState replaces it with the stored "scale"
     * setting when there is one, or stores this value when there is none.
     */
    private float scale;

    /**
     * One of the NEWS_ constants; setNewsState changes it and notifies only on a real change.
     */
    private int newsState;

    /**
     * Only builds the collaborators and resets the flags; nothing is read from disk or sent to the
     * server until start() is called.
     */
    public ProjectManager(float scale)
    {
        super();
        this.scale = scale;
        handler = new Handler(Looper.getMainLooper());
        databaseManager = DatabaseManager.getInstance();
        requestQueue = new ServerConnection(AppConfig.serverName);
        newsStore = new NewsCache();
        projectStore = new ProjectStore();
        messageManager = new JGMessageManager();

        broadcastEnabled = true;
        restoreNeeded = true;

        sessionManager = new CurrentUser();
        listeners = new ArrayList<>();

        this.serverActive = false;
        started = false;
        waitingNetwork = false;
        this.projectState = INITIAL;
        this.newsState = NEWS_READY;
        // Starting equal to projectState means that notifyReadyState will only post once the state
        // really changes from INITIAL.
        this.publishedState = this.projectState;
        // Two separate serial executors: server and update work runs one task at a time on
        // serverQueue, and guide download stages run one at a time on downloadQueue, so the two
        // flows never block each other.
        serverQueue = new SerialExecutor("serverManagerQueue");
        downloadQueue = new SerialExecutor("downloadsQueue");
        this.activeDownload = null;
        pendingDownloads = new ArrayDeque<>();
        // Wi-Fi-only preference read once here; it affects the connection value chosen for data
        // downloads and whether getReadyItem asks the user about mobile data.
        onlyWifi = AppConfig.getPreferences().getBoolean("onlyWifi", false);
        this.waitingForRetry = false;
        insufficientSpace = false;
        downloadActive = false;
        queueRunning = false;
        acceptingDownloads = true;
        removingGuide = false;
        // sessionActive starts out false, so this call changes it and runs tryStartSync(false);
        // that returns false at once because the session is now active and the call is not forced.
        setSessionActive(true);
    }

    /**
     * Synchronized on this, like tryStartSync and the deferral check in applyProjectUpdate, so the
     * decision to reload or to defer a project reload always sees one value of sessionActive.
     */
    public synchronized void setSessionActive(boolean active)
    {
        if (sessionActive != active) {
            sessionActive = active;
            // Runs only on a real change; when the session goes inactive, a project update that
            // was deferred (store state 2) can start reloading here.
            tryStartSync(false);
        }
    }

    public void redeemCode(final String code)
    {
        // Queued on serverQueue so the redeem request is ordered after any login or server work
        // already waiting there.
        serverQueue.execute(new Runnable() {
            @Override
            public void run() {
                redeemCodeRequest(code);
            }
        });
    }

    public JGMessageManager getMessageManager()
    {
        return messageManager;
    }

    /**
     * Guarda el estado del gestor de mensajes y el código pendiente de aplicar
     * @param instanceState estado donde se guardan los datos
     */
    public void saveState(Bundle instanceState)
    {
        // A null bundle is ignored, so nothing is saved.
        if (instanceState != null) {
            messageManager.saveState(instanceState);
            instanceState.putString("pendingApplyCode", pendingApplyCode);
        }
    }

    /**
     * Restaura los datos en el orden en que deben restaurarse
     * @param instanceState datos previamente almacenados
     */
    public void restoreState(Bundle instanceState)
    {
        if (restoreNeeded) {
            // The message manager is restored only on the first call, and only when that first
            // bundle is not null.
            if (instanceState != null)
                messageManager.restoreState(instanceState);
            restoreNeeded = false;
        }
        if (instanceState != null) {
            // Every non-null bundle overwrites the pending code, which becomes null when the
            // bundle has no "pendingApplyCode" entry.
            pendingApplyCode = instanceState.getString("pendingApplyCode");
        }
    }

    public void addFavorite(RouteCache guide)
    {
        // Favorites need a loaded user; with no user the call does nothing.
        User user = sessionManager.getUser();
        if (user != null)
            if (user.addFavGuide(guide.getId())) {
                guide.setHighlighted(true);
                // Moves the guide within the project store's favorite area so the list order
                // follows the user's favorites.
                projectStore.moveFavoriteArea(guide.getId());
                JGDatabase db = databaseManager.getDatabase(0);
                // When database 0 cannot be opened, the in-memory favorite and highlight stay
                // changed but no row is written.
                if (db.open()) {
                    ContentValues values = new ContentValues(2);
                    values.put("id_guia", guide.getId());
                    values.put("id_user", user.getIdUser());
                    db.insert("favorites", values);
                    db.close();
                }
            }
    }

    public void removeFavorite(RouteCache guide)
    {
        User user = sessionManager.getUser();
        // Mirrors addFavorite: the database row is removed only when removeFavGuide reports that
        // the id was present.
        if (user != null)
            if (user.removeFavGuide(guide.getId())) {
                guide.setHighlighted(false);
                projectStore.refreshFavoriteArea(guide.getId());
                JGDatabase db = databaseManager.getDatabase(0);
                if (db.open()) {
                    // Deletes only the row for this guide and this user, with both ids bound as
                    // parameters.
                    db.delete("favorites", "id_guia = ? AND id_user = ?", new String[]{String.valueOf(guide.getId()), String.valueOf(user.getIdUser())});
                    db.close();
                }
            }
    }

    public void setBroadcastEnabled(boolean enabled)
    {
        broadcastEnabled = enabled;
    }

    //region Project State
    private static final int INITIAL = 0;
    /**
     * Project states published to listeners through onIndexChanged. UNKNOWN is never stored in
     * projectState; notifyReadyState only uses it for the published value.
     */
    private static final int LOADING = 1;
    private static final int OFFLINE = 2;
    private static final int READY = 3;
    private static final int RELOADING = 4;
    private static final int FAILED = -1;
    private static final int UNKNOWN = -2;

    /**
     * News states passed to listeners through onSelectionChanged.
     */
    private static final int NEWS_READY = 1;
    private static final int NEWS_UPDATING = 2;
    private static final int NEWS_CHANGED = 3;

    /**
     * projectState is the internal state, while publishedState is the last value sent to
     * listeners, which can differ from it while offline.
     */
    private int projectState;
    private int publishedState;
    //endregion

    private boolean offlineMode;

    /**
     * Set once by enableServer after a user is loaded; every delayed retry checks it before
     * resubmitting, so no server traffic is repeated before then.
     */
    private boolean serverActive;
    /**
     * Makes start() run its loading work only once.
     */
    private boolean started;
    /**
     * Set by getReadyItem whenever it finds no connection; onStatusChanged clears it on
     * reconnecting and resumes the active download.
     */
    private boolean waitingNetwork;
    /**
     * Read by tryStartSync and applyProjectUpdate: while the session is active, a new project
     * database is not reloaded at once.
     */
    private boolean sessionActive;
    /**
     * When true, applyNewsUpdate installs the news file without marking news as changed or
     * refreshing it.
     */
    private boolean newsLoaded;

    private SerialExecutor serverQueue;

    /**
     * Also used as a lock object by getDownloadItem.
     */
    private final SerialExecutor downloadQueue;
    /**
     * Set in applyUserData when the user has an install code; when false, processDownloadQueue
     * only updates the map downloader flag and starts nothing.
     */
    private boolean queueRunning;
    /**
     * Guide whose download is in progress; cleared when it installs, is cancelled or is dropped by
     * a forced reload.
     */
    private RouteCache activeDownload;
    /**
     * FIFO of guides waiting to download. Its monitor guards this queue together with
     * activeDownload and downloadActive.
     */
    private final ArrayDeque<RouteCache> pendingDownloads;
    private boolean onlyWifi;
    /**
     * Set when the user's answer to the mobile-data prompt leaves the download needing connection
     * 3; after that, getRetryType and getReadyItem stop asking again.
     */
    private boolean waitingForRetry;
    /**
     * True while the active download needs a higher connection value than
     * requestQueue.getNetworkType() reports; in that case the download is not dispatched until
     * checkStorageSpace runs again.
     */
    private boolean insufficientSpace;
    /**
     * True while activeDownload is being worked on; at most one guide downloads at a time.
     */
    private boolean downloadActive;
    /**
     * Toggled by setEnabled; GuideMapDownloader is enabled only while this is true, no download is
     * active and no guide is being removed.
     */
    private boolean acceptingDownloads;
    /**
     * True only while removeGuide deletes files, so the map downloader stays disabled during the
     * deletion.
     */
    private boolean removingGuide;

    // offline without connection is published as unknown
    private void notifyReadyState()
    {
        final int state;
        // Example: offline mode with connectionState 0 publishes UNKNOWN (-2) whatever
        // projectState holds; once the connection comes back, onStatusChanged calls this again and
        // projectState is published.
        if (offlineMode && connectionState == 0)
            state = UNKNOWN;
        else
            state = projectState;
        if (publishedState != state) {
            publishedState = state;
            // The posted loop reads the publishedState field when it runs, not the local state, so
            // listeners see the latest value if it changed again before the post ran.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (MapListener listener : listeners)
                        listener.onIndexChanged(ProjectManager.this, publishedState);
                }
            });
        }
    }

    private synchronized void setProjectState(int state)
    {
        // Repeated calls with the same state send nothing.
        if (projectState != state) {
            projectState = state;
            notifyReadyState();
        }
    }

    /**
     * Timestamp of a project database installed while its reload was deferred. applyServerData
     * takes the larger of this and the store's own timestamp, so the same version is not fetched
     * again. For example, a store at 100 with dataTimestamp 120 and a server at 120 gives max 120,
     * which is not below 120, so no download is requested. startDataCheck resets it to 0.
     */
    private int dataTimestamp = 0;

    /**
     * Kept as one shared runnable, so runServerCheck queues the same task object each time.
     */
    private Runnable checkServerTask = new Runnable() {
        @Override
        public void run() {
            checkServerData();
        }
    };

    private void startDataCheck()
    {
        // Reset first because after a full reload the store's own timestamp covers the deferred
        // version.
        dataTimestamp = 0;
        // After a successful load, favorites and purchase filters are applied again without
        // forcing the download queue to reload (force false); newsChanged true makes the user's
        // purchases and subscriptions be applied whatever their valid flags say.
        if (projectStore.load(true)) {
            finishDataLoad(false, true);
            setProjectState(READY);
        } else
            setProjectState(FAILED);
    }

    private final ArrayList<MapListener> listeners;

    /**
     * A new listener gets the current published state right away on the calling thread; later
     * changes arrive through handler.
     */
    public synchronized void addListener(MapListener listener)
    {
        listeners.add(listener);
        if (listener != null)
            listener.onIndexChanged(this, publishedState);
    }

    public synchronized boolean removeListener(MapListener listener)
    {
        return listeners.remove(listener);
    }

    /**
     * Posts on every call with no deduplication; setNewsState does the change check, while
     * applyPackageFilter calls this directly.
     */
    private void notifyNewsState(final int newsState, final Set<Object> guideFilter)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MapListener listener : listeners)
                    listener.onSelectionChanged(ProjectManager.this, newsState, guideFilter);
            }
        });
    }

    private synchronized void setNewsState(int newsState, Set<Object> guideFilter)
    {
        if (this.newsState != newsState) {
            this.newsState = newsState;
            notifyNewsState(newsState, guideFilter);
        }
    }

    public synchronized int getNewsState()
    {
        return newsState;
    }

    public NewsCache getNewsStore()
    {
        return newsStore;
    }

    private void refreshNews()
    {
        // newsStore.reload fills this set, and it goes to listeners as the guide filter of the
        // NEWS_READY notification.
        Set<Object> ids = new HashSet<Object>();
        newsStore.reload(ids);
        setNewsState(NEWS_READY, ids);
    }

    public ProjectStore getProjectStore()
    {
        return projectStore;
    }

    public ServerConnection getServerConnection()
    {
        return requestQueue;
    }

    /**
     * Chooses the next update step from the stored preference keys. A pending project update
     * always goes before news; within each, a stored download code means the update-info request
     * has already succeeded and the file download comes next. With neither pending, the check flag
     * is cleared and the next server check is scheduled.
     */
    private void resumeUpdate(SharedPreferences settings)
    {
        if (settings.contains("projectDataVersion")) {   // data update
            // Marks the store as loading, so applyServerData (which needs store state 0) does not
            // queue another project version while this one is in progress.
            projectStore.markLoading();
            if (settings.contains("dataDownloadCode"))
                downloadProjectData(settings);
            else
                requestDataUpdateInfo(settings);
        } else if (settings.contains("newsDataVersion")) { // news update
            // News is marked as updating before the request so listeners can show progress.
            setNewsState(NEWS_UPDATING, null);
            newsStore.markLoading();
            if (settings.contains("newsDownloadCode"))
                downloadNewsData(settings);
            else
                checkNewsUpdate(settings);
        } else {
            SharedPreferences.Editor editor = AppConfig.getPreferences().edit();
            editor.remove("checkServerData");
            editor.apply();
            // Polls again after 10 seconds in offline mode, or after AppConfig.requestTimeout
            // otherwise; runServerCheck does nothing unless the server is active.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runServerCheck();
                }
            }, offlineMode ? 10000L : AppConfig.requestTimeout);
        }
    }

    /**
     * Upgrade steps are cumulative: each block runs when the old version is below its number.
     * Example: oldVersion 4 runs the blocks for 5, 6 and 7. All steps share one transaction, and
     * the stored "version" becomes the plist "dataVersion", with "6" when it is missing. When
     * beginTransaction fails, nothing is changed.
     */
    private void upgradeDatabase(JGDatabase db, int oldVersion)
    {
        if (db.beginTransaction()) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE download ADD COLUMN programId TEXT");
                db.execSQL("ALTER TABLE download ADD COLUMN areaId TEXT");
                db.execSQL("ALTER TABLE download ADD COLUMN routeData INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE download ADD COLUMN connection INTEGER DEFAULT 0");
                ContentValues values = new ContentValues(1);
                // Download rows that existed before the upgrade get connection 1, while rows added
                // later take the column default of 0.
                values.put("connection", 1);
                db.update("download", values, null);
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE download ADD COLUMN extraSize INTEGER DEFAULT 0");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE guias ADD COLUMN removed BOOL DEFAULT 0");
                db.execSQL("ALTER TABLE download ADD COLUMN purchasesSize INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE download ADD COLUMN purchases TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE download ADD COLUMN pendingPurchases TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE download ADD COLUMN downloadedPurchases BOOL DEFAULT 1");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE download ADD COLUMN action TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE users ADD COLUMN purchases TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE guias ADD COLUMN card TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE guias ADD COLUMN openType INTEGER DEFAULT 0");
                db.execSQL("CREATE TABLE packages (id_guia INTEGER NOT NULL, " +
                        "id_package TEXT NOT NULL, size INTEGER NOT NULL, " +
                        "downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package))");
            }
            if (oldVersion < 6) {
                db.execSQL(String.format(Locale.ENGLISH,"ALTER TABLE guias ADD COLUMN cardType INTEGER DEFAULT %d", 0));
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE guias ADD COLUMN deferred BOOL DEFAULT 0");
            }
            db.setSetting("version", PlistLoader.getInstance().getString("dataVersion", "6"));
            db.commitTransaction();
        }
    }

    // drops guides whose map database is missing and checks the remaining maps
    private void cleanMapCache()
    {
        JGDatabase db = databaseManager.getDatabase(0);
        if (db == null || !db.open())
            return;
        // Collects each map id that has guides; the SparseArray keeps one slot per distinct id.
        CursorReader cursor = db.query("SELECT DISTINCT map FROM guias WHERE map >= 0");
        SparseArray<ArrayList<Pair<Integer, String>>> maps = new SparseArray<>(cursor.getCount());
        while (cursor.moveToNext())
            maps.put(cursor.getInt(0), new ArrayList<Pair<Integer, String>>());
        cursor.close();
        for (int i = 0; i < maps.size(); i++) {
            int key = maps.keyAt(i);
            // When a map's database file does not exist, every guide row that uses that map is
            // deleted.
            JGDatabase mapDb = databaseManager.openDatabase(8, databaseManager.buildDatabaseName(8, key));
            if (mapDb == null || !mapDb.exists())
                db.delete("guias", "map = " + key, null);
        }
        // Re-reads the remaining rows; their map ids also passed the map >= 0 filter, so each one
        // has a list from the first query.
        cursor = db.query("SELECT map, id_guia, base FROM guias WHERE map >= 0");
        while (cursor.moveToNext())
            maps.get(cursor.getInt(0)).add(new Pair<Integer, String>(cursor.getInt(1), cursor.getString(2)));
        cursor.close();
        db.close();
        // Every map id found by the first query is registered with GuideMapDownloader, including
        // maps whose guide rows were just deleted.
        for (int i = 0; i < maps.size(); i++)
            GuideMapDownloader.registerGuide(maps.keyAt(i));
    }

    private void requestAppInfo()
    {
        // The current project timestamp and news count are sent so the server can judge what the
        // device already has; appVersion is always sent as 1.1 here.
        HashMap<String, String> params = HttpRequest.createParams(new String[]{"tipo", "getApp", "id", installId,
                "idApp", requestQueue.getAppId(), "escala", String.valueOf(deviceScale), "device", deviceInfo,
                "versionData", String.valueOf(projectStore.getTimestamp()),
                "osVersion", String.valueOf(Build.VERSION.SDK_INT), "news", String.valueOf(newsStore.getActiveItems().size()),
                "appVersion", String.valueOf(1.1F)});
        HttpRequest request = new HttpRequest(0, 1, params);
        request.setErrorCode(0);
        request.setListener(new DownloadAdapter() {
            @Override
            public void onSuccess(HttpRequest request, ServerResponse response) {
                applyServerInfo(response);
            }

            @Override
            public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
                // Only causes 3 and 4 are retried; any other cause drops the request. The delay is
                // 5 seconds for HTTP 408 or 409, two minutes for a registered install and 2
                // seconds otherwise. Example: an unregistered install that gets HTTP 500 with
                // cause 4 tries again after 2 seconds.
                if (cause == 4 || cause == 3) {
                    long timeout;
                    if (error == HttpURLConnection.HTTP_CLIENT_TIMEOUT || error == HttpURLConnection.HTTP_CONFLICT)
                        timeout = 5000;
                    else if (installRegistered)
                        timeout = 120000;
                    else
                        timeout = 2000;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The same request object is resubmitted directly on the main thread,
                            // without going through serverQueue or checking serverActive.
                            requestQueue.submit(request);
                        }
                    }, timeout);
                }
            }
        });
        requestQueue.submit(request);
    }

    private void applyServerInfo(ServerResponse response)
    {
        ParamMap settings = new ParamMap();
        String id = response.getString("id", installId);
        // A new install id from the server is kept in memory and queued to be written to the
        // settings.
        if (!id.equals(installId)) {
            settings.put("idInstall", id);
            installId = id;
        }
        float serverVersion = response.getFloat("version", appVersion);
        // Example: a local 1.1 against a server 1.2 differs by 0.1, which is over 0.01, so
        // listeners get onAttached, and the setting written is the local appVersion, not the
        // server's. A server 1.105 would count as equal.
        if (Math.abs(serverVersion - appVersion) > 0.01) {
            settings.put("appVersion", String.valueOf(appVersion));
            for (MapListener listener : listeners)
                listener.onAttached(this);
        }
        // Database 0 is written only when something changed.
        if (settings.size() > 0) {
            JGDatabase db = databaseManager.getDatabase(0);
            if (db != null)
                db.setSettings(settings);
        }
        // Every listener gets onDetached after each app info response, whether or not the version
        // differed.
        for (MapListener listener : listeners)
            listener.onDetached(this);
        if (AppConfig.dataCacheEnabled)
            syncIfAvailable();
    }

    private void checkServerData()
    {
        // The check flag still being set means an update was in progress, possibly from before a
        // restart, so it resumes instead of asking the server again.
        if (AppConfig.getPreferences().contains("checkServerData"))
            resumeUpdate(AppConfig.getPreferences());
        else {
            // Removes any half-recorded versions before a fresh check; the check flag is already
            // absent on this branch.
            clearDataPrefs();
            // Running time and news timestamp are kept in milliseconds and sent in seconds, for
            // example 12500 ms sent as 12.5.
            HashMap<String, String> params = HttpRequest.createParams(new String[]{"tipo", "checkServerData",
                    "id", installId, "versionData", String.valueOf(projectStore.getTimestamp()),
                    "runningTime", String.valueOf(AppLogger.getInstance().getRunningTime() * 0.001),
                    "timeStamp", String.valueOf(newsStore.getTimestamp() * 0.001)});
            HttpRequest request = new HttpRequest(0, 1, params);
            // Pending logs go out with the check as a multipart "data" field; the returned offset
            // lets applyServerData delete exactly the logs that were sent.
            final Pair<Long, String> logData = AppLogger.getInstance().exportLogsXml();
            if (logData.first >= 0) {
                request.setMultipart(true);
                request.putParam("data", logData.second);
            }
            request.setErrorCode(0);
            request.setListener(new DownloadAdapter() {
                @Override
                public void onSuccess(final HttpRequest request, final ServerResponse response) {
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyServerData(response, logData.first);
                        }
                    });
                }

                @Override
                public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
                    // Every failure is retried after requestTimeout through serverQueue, but only
                    // while the server is active.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (serverActive)
                                serverQueue.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestQueue.submit(request);
                                    }
                                });
                        }
                    }, AppConfig.requestTimeout);
                }
            });
            requestQueue.submit(request);
        }
    }

    private void applyServerData(ServerResponse server, long offset)
    {
        // Local logs up to the sent offset are deleted only when the server confirms it received
        // them with "data" true.
        if (offset >= 0 && server.getBoolean("data", false))
            AppLogger.getInstance().deleteUpTo(offset);
        SharedPreferences.Editor editor = AppConfig.getPreferences().edit();
        // A new project version is only considered while the store is idle (state 0), so an update
        // already marked loading is not queued twice.
        if (projectStore.getState() == 0) {
            int version = server.getInt("versionData", projectStore.getTimestamp());
            // Downloads when the store has no data, or when the server version is newer than both
            // the loaded and the deferred timestamps.
            if (projectStore.hasNoData() || Math.max(projectStore.getTimestamp(), dataTimestamp) < version) {
                boolean compatible = server.getBoolean("compatibleData", false);
                editor.putBoolean("checkServerData", true);
                editor.putInt("projectDataVersion", version);
                editor.putBoolean("projectCompatibleVersion", compatible);
                projectStore.markLoading();
            }
        }
        // News is checked only when its storage is available and no news update is already running.
        if (!newsStore.isBusy() && databaseManager.isStorageAvailable(5)) {
            // The server sends seconds and the cache keeps milliseconds: 12.5 becomes 12500.
            long timeStamp = (long) (server.getDouble("timestampNews", 0.0) * 1000.0);
            if (newsStore.getTimestamp() < timeStamp) {
                editor.putBoolean("checkServerData", true);
                editor.putLong("newsDataVersion", timeStamp);
                newsStore.markLoading();
            }
        }
        // apply() updates the in-memory preferences at once, so resumeUpdate sees the keys just
        // written and picks the project step first when both were set.
        editor.apply();
        resumeUpdate(AppConfig.getPreferences());
    }

    private void requestDataUpdateInfo(final SharedPreferences settings)
    {
        int version = settings.getInt("projectDataVersion", 0);
        boolean compatible = settings.getBoolean("projectCompatibleVersion", false);
        HashMap<String, String> params = HttpRequest.createParams(new String[]{"tipo", "updateInfoData",
                "id", installId, "fromDataVersion", String.valueOf(projectStore.getTimestamp()),
                "toDataVersion", String.valueOf(version), "compatible", compatible ? "1" : "0"});
        HttpRequest request = new HttpRequest(0, 1, params);
        request.setErrorCode(0);
        request.setListener(new DownloadAdapter() {
            @Override
            public void onSuccess(final HttpRequest request, final ServerResponse response) {
                serverQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        // "@" is used as the marker for a download code that is not ready yet: the
                        // same request is sent again after 10 seconds while the server is active.
                        if (response.getString("codDescarga", "@").equals("@"))
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (serverActive)
                                        serverQueue.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestQueue.submit(request);
                                            }
                                        });
                                }
                            }, 10000L);
                        else {
                            // Once the code, size and full-version flag are stored, a restart can
                            // go straight to downloadProjectData through resumeUpdate.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("dataDownloadCode", response.getString("codDescarga", ""));
                            editor.putInt("dataDownloadSize", response.getInt("tamDescarga", 0));
                            editor.putBoolean("dataFullVersion", response.getBoolean("isFullVersion", true));
                            editor.apply();
                            downloadProjectData(settings);
                        }
                    }
                });
            }

            @Override
            public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
                // Causes other than 3 and 4 drop both updates and resume, which schedules a later
                // check. Cause 4 with error 3 drops them and checks again at once. Everything else
                // is retried later.
                if (cause != 4 && cause != 3)
                    clearUpdatePrefs(true, true, false);
                else if (cause == 4 && error == 3)
                    clearUpdatePrefs(true, true, true);
                else
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (serverActive)
                                serverQueue.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestQueue.submit(request);
                                    }
                                });
                        }
                    }, offlineMode ? 10000L : AppConfig.requestTimeout);
            }
        });
        requestQueue.submit(request);
    }

    private void requestLogin(final User user, boolean restart)
    {
        HashMap<String, String> params;
        // A restart logs in with the stored user id and pass code; otherwise it uses the login
        // name and guest password. loginSession chooses the first form whenever getPass is not
        // empty.
        if (restart)
            params = HttpRequest.createParams(new String[]{"tipo", "loginUser", "id", installId, "user", String.valueOf(user.getIdUser()), "cod", user.getPass()});
        else
            params = HttpRequest.createParams(new String[]{"tipo", "loginUser", "id", installId, "login", user.getLogin(), "pass", user.getGuestPass()});

        HttpRequest request = new HttpRequest(0, 1, params);
        request.setErrorCode(0);
        request.setListener(new DownloadAdapter() {
            @Override
            public void onSuccess(HttpRequest request, final ServerResponse response) {
                serverQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        applyUserData(response, user);
                    }
                });
            }

            @Override
            public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
                boolean retry = true;
                // Cause 4 with error 11 or 12 stops; errors 14 or 15 on a code login switch the
                // same request to login and password before retrying; other cause 4 errors and
                // cause 3 retry; any other cause stops. Retries wait 20 seconds.
                if (cause == 4) {
                    if (error != 11 && error != 12) {
                        // fall back to login and password when the stored code is rejected
                        if ((error == 14 || error == 15) && request.hasParam("user")) {
                            request.removeParam("user");
                            request.removeParam("cod");
                            request.putParam("login", user.getLogin());
                            request.putParam("pass", user.getGuestPass());
                        }
                    } else
                        retry = false;
                } else if (cause != 3)
                    retry = false;
                if (retry)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestQueue.submit(request);
                        }
                    }, 20000L);
            }
        });
        requestQueue.submit(request);
    }

    private void applyUserData(ServerResponse server, User user)
    {
        // The server response updates the user before anything reads the install code from it.
        user.updateFromServer(server);
        // Downloads may run only when the user has an install code; finishDataLoad below reads
        // this flag.
        queueRunning = user.getInstallCode() != null;
        user.save(databaseManager.getDatabase(0));
        // setUser's result decides whether the download queue is rebuilt from the database (force)
        // or only resumed.
        finishDataLoad(sessionManager.setUser(user), false);
        if (user.isLoaded())
            enableServer();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The current user is read when the post runs, so listeners get the session's user
                // at that time, not necessarily the argument.
                User currentUser = sessionManager.getUser();
                for (MapListener listener : listeners)
                    listener.onStateChanged(ProjectManager.this, currentUser);
            }
        });
    }

    private boolean syncIfAvailable()
    {
        if (sessionManager.getUser() != null) {
            loginSession(sessionManager.getUser());
            return true;
        } else
            return false;
    }

    private void clearDataPrefs()
    {
        // Removes only these five keys; newsDownloadCode, newsFullVersion and newsDownloadSize
        // stay.
        AppConfig.getPreferences().edit().
                remove("projectDataVersion").
                remove("projectCompatibleVersion").
                remove("dataDownloadCode").
                remove("dataDownloadSize").
                remove("newsDataVersion").
                apply();
    }

    /**
     * Resets the stored progress of either update and sets its store back to idle so a later check
     * can queue it again. With forceCheck the check flag is dropped and a server check runs now;
     * otherwise resumeUpdate continues with whatever is still pending. Example: clearing only the
     * project while newsDataVersion remains makes resumeUpdate move on to the news step.
     */
    private void clearUpdatePrefs(boolean clearProject, boolean clearNews, boolean forceCheck)
    {
        SharedPreferences settings = AppConfig.getPreferences();
        if (clearProject) {
            settings.edit().
                    remove("projectDataVersion").
                    remove("projectCompatibleVersion").
                    remove("dataDownloadCode").
                    remove("dataFullVersion").
                    remove("dataDownloadSize").
                    apply();
            projectStore.markIdle();
        }
        if (clearNews) {
            settings.edit().
                    remove("newsDataVersion").
                    remove("newsDownloadCode").
                    remove("newsFullVersion").
                    remove("newsDownloadSize").
                    apply();
            newsStore.markIdle();
        }
        if (forceCheck) {
            settings.edit().
                    remove("checkServerData").
                    apply();
            runServerCheck();
        } else
            resumeUpdate(settings);
    }

    private void applyProjectUpdate(File file)
    {
        boolean startCheck = true;
        // In offline mode the file is imported and loaded at once, because there is no usable data
        // to keep showing.
        if (offlineMode) {
            if (projectStore.importDatabase(file)) {
                setProjectState(RELOADING);
                // Offline mode ends only when the imported data loads.
                offlineMode = !projectStore.load(false);
            } else
                offlineMode = true;
            if (!offlineMode) {
                setProjectState(LOADING);
                // Forced finish, so the download queue is rebuilt against the freshly loaded data.
                finishDataLoad(true, true);
                setProjectState(READY);
                clearUpdatePrefs(true, false, false);
            } else
                clearUpdatePrefs(true, true, true);
        } else if (projectStore.loadDatabaseFile(file)) {
            // Keeps whether the installed file was a full version, then clears the project keys so
            // resumeUpdate moves on.
            AppConfig.getPreferences().edit().
                    putBoolean("updateFullVersion", AppConfig.getPreferences().getBoolean("dataFullVersion", true)).
                    remove("projectDataVersion").
                    remove("projectCompatibleVersion").
                    remove("dataFullVersion").
                    remove("dataDownloadCode").
                    remove("dataDownloadSize").
                    apply();
            // Same monitor as setSessionActive and tryStartSync: with the session inactive, the
            // reload starts now; otherwise it waits until the session ends.
            synchronized (this) {
                if (!sessionActive)
                    setProjectState(RELOADING);
                else
                    startCheck = false;
            }
            if (startCheck)
                startDataCheck();
            else
                dataTimestamp = DatabaseManager.getInstance().getDatabase(2).getSettings().getInt("timestamp", 0);
            resumeUpdate(AppConfig.getPreferences());
        } else {
            // A file that fails to load is deleted so the next try downloads it again from the
            // start.
            if (!file.delete())
                Log.w("JGProjectManager", "unable to delete update file :" + file.getAbsolutePath());
            clearUpdatePrefs(true, false, false);
        }
    }

    private void finishDataLoad(boolean force, boolean newsChanged)
    {
        // Without a user, nothing is applied, including the forced queue rebuild.
        User user = sessionManager.getUser();
        if (user != null) {
            user.setListener(this);
            final int[] guides = user.getFavGuideIds();
            RouteCache.highlightGuides(guides);
            projectStore.reorderFavoriteArea(guides);
            // With newsChanged, purchases and subscriptions are always reapplied; otherwise each
            // is passed only when the user marks it valid, and a null skips that part of
            // applyPackageFilter.
            final PurchaseList purchases = newsChanged || user.isPurchasesValid() ? user.getPurchases() : null;
            final SubscriptionList levels = newsChanged || user.isSubscriptionValid() ? user.getSubscriptions() : null;
            applyPackageFilter(purchases, levels);
            user.invalidate();
            synchronized (pendingDownloads) {
                // A forced finish drops every queued guide and fails the active download with
                // 10006, which handleDownloadError cancels without any message, then reloads the
                // queue from the download table.
                if (force) {
                    pendingDownloads.clear();
                    if (downloadActive) {
                        postDownloadError(activeDownload, 10006);
                        activeDownload = null;
                        downloadActive = false;
                        GuideMapDownloader.setDownloadEnabled(acceptingDownloads);
                    }
                    loadDownloads(user);
                } else if (queueRunning && !downloadActive && pendingDownloads.size() > 0)
                    downloadQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            processDownloadQueue();
                        }
                    });
            }
        }
    }

    private void applyNewsUpdate(File file, String code)
    {
        boolean refresh = true;
        // Confirms the news download to the server first, with no listener, so its result is not
        // checked.
        final HashMap<String, String> params = HttpRequest.createParams(new String[]{"tipo", "downloadOkNews", "id", installId, "codDescarga", code});
        final HttpRequest request = new HttpRequest(0, 1, params);
        requestQueue.submit(request);
        // A fallback news store imports and reloads at once, then sends changed and ready in turn;
        // setNewsState skips either one that matches the current state.
        if (newsStore.isFallback()) {
            newsStore.importFile(file);
            newsStore.reload(null);
            setNewsState(NEWS_CHANGED, null);
            setNewsState(NEWS_READY, null);
            clearUpdatePrefs(false, true, false);
        } else if (newsStore.installFile(file)) {
            AppConfig.getPreferences().edit().
                    putBoolean("updateFullVersionNews", AppConfig.getPreferences().getBoolean("newsFullVersion", true)).
                    remove("newsDataVersion").
                    remove("newsFullVersion").
                    remove("newsDownloadCode").
                    remove("newsDownloadSize").
                    apply();
            synchronized (this) {
                // Unless news was already loaded, listeners see NEWS_CHANGED and refreshNews below
                // sets it back to NEWS_READY with the reloaded ids.
                if (!newsLoaded) {
                    setNewsState(NEWS_CHANGED, null);
                    newsStore.markUpdating();
                } else
                    refresh = false;
            }
            if (refresh)
                refreshNews();
            resumeUpdate(AppConfig.getPreferences());
        } else {
            // A file that fails to install is deleted, and both updates are dropped.
            if (!file.delete())
                Log.w("JGProjectManager", "unable to delete news update file :" + file.getAbsolutePath());
            clearUpdatePrefs(true, true, false);
        }
    }

    private void loginSession(User user)
    {
        // An empty pass code means the user has never got one, so the first login uses login and
        // guest password.
        requestLogin(user, user.getPass().length() > 0);
    }

    private void applyDataLoad(ServerResponse server)
    {
        // Runs on the redeem code's success; the response updates and saves the user, and its
        // parameters go to listeners with state 0.
        User user = sessionManager.getUser();
        user.updateFromServer(server);
        user.save(databaseManager.getDatabase(0));
        notifyGuideSettings(0, server.getParams());
        applyPackageFilter(user.isPurchasesValid() ? user.getPurchases() : null, user.isSubscriptionValid() ? user.getSubscriptions() : null);
        user.invalidate();
    }

    private void notifyGuideSettings(final int state, final ParamMap settings)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MapListener listener : listeners)
                    listener.onStyleChanged(ProjectManager.this, state, settings);
            }
        });
    }

    private void notifyInvalidDownload(int type, int size)
    {
        // Called directly on the request listener's thread rather than posted; type 0 is used for
        // project data and 1 for news, along with the expected size.
        for (MapListener listener : listeners)
            listener.onPositionChanged(this, type, size);
    }

    private void downloadProjectData(SharedPreferences settings)
    {
        // Listeners see OFFLINE while the first project data downloads.
        if (offlineMode) {
            setProjectState(OFFLINE);
        }
        final int size = settings.getInt("dataDownloadSize", 0);
        // A null directory ends both updates without a request.
        File dir = databaseManager.getDirectory(1, size);
        if (dir == null) {
            clearUpdatePrefs(true, true, false);
            return;
        }
        String codDownload = settings.getString("dataDownloadCode", "");
        final File tempFile = new File(dir, codDownload + ".tmp");
        // Partial files are resumed. Example: a size of 3 MB with 1 MB already on disk leaves 2
        // MB, which is over 1 MiB, so connection 2 is asked for unless offline or Wi-Fi-only; when
        // nothing is pending, the file is applied directly.
        long pendingBytes = size - tempFile.length();
        if (pendingBytes > 0) {
            final HashMap<String, String> params = HttpRequest.createParams(new String[]{"tipo", "downloadData", "id", installId, "codDescarga", codDownload});
            int connection;
            if (offlineMode)
                connection = 1;
            else if (onlyWifi)
                connection = 3;
            else if (pendingBytes > 1024 * 1024)
                connection = 2;
            else
                connection = 1;
            HttpRequest request = new HttpRequest(1, connection, params);
            request.setErrorCode(0);
            request.setOutputFile(tempFile);
            request.setResume(true);
            request.setListener(new DownloadAdapter() {
                @Override
                public void onProgress(HttpRequest request, float progress) {
                    for (MapListener listener : listeners)
                        listener.onScaleChanged(ProjectManager.this, progress);
                }

                @Override
                public void onSuccess(HttpRequest request, final ServerResponse response) {
                    // The response keeps its file, which applyProjectUpdate then reads from
                    // tempFile.
                    response.setKeepFile(true);
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyProjectUpdate(tempFile);
                        }
                    });
                }

                @Override
                public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
                    if (cause == 4 || cause == 3) {
                        // On cause 4 the partial file is deleted so the next attempt starts from
                        // zero.
                        if (cause == 4 && tempFile.exists() && !tempFile.delete())
                            Log.e("JGServerManger", "unable to delete file " + tempFile.getAbsolutePath());
                        if (cause == 4 && error == 3)
                            clearUpdatePrefs(true, true, true);
                        else
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (serverActive)
                                        serverQueue.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestQueue.submit(request);
                                            }
                                        });
                                }
                            }, offlineMode ? 10000L : AppConfig.requestTimeout);
                    } else {
                        // Cause 6 tells listeners the download was invalid before both updates are
                        // dropped.
                        if (cause == 6)
                            notifyInvalidDownload(0, size);
                        clearUpdatePrefs(true, true, false);
                    }
                }

                @Override
                public boolean onBeforeSend(HttpRequest request) {
                    return offlineMode;
                }
            });
            requestQueue.submit(request);
        } else
            applyProjectUpdate(tempFile);
    }

    private void checkNewsUpdate(final SharedPreferences settings)
    {
        if (settings.contains("newsDataVersion")) {
            // The scale bucket and the field list let the server build news for this device;
            // timestamps go in seconds.
            final HashMap<String, String> params = HttpRequest.createParams(new String[]{"tipo", "updateInfoNews",
                    "id", installId, "scale", String.valueOf(computeScaleFactor(BitmapManager.getInstance().getScale())),
                    "fromTimeStamp", String.valueOf(newsStore.getTimestamp() * 0.001),
                    "toTimeStamp", String.valueOf(settings.getLong("newsDataVersion", 0L) * 0.001),
                    "fields", newsStore.getFields()});
            HttpRequest request = new HttpRequest(0, 1, params);
            request.setMultipart(true);
            request.setErrorCode(5);
            request.setListener(new DownloadAdapter() {
                @Override
                public void onSuccess(final HttpRequest request, final ServerResponse response) {
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            String code = response.getString("codDescarga", "@");
                            // "@" again marks a download code that is not ready, retried after 10
                            // seconds while the server is active.
                            if (code.equals("@"))
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (serverActive)
                                            serverQueue.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestQueue.submit(request);
                                                }
                                            });
                                    }
                                }, 10000L);
                            else {
                                settings.edit().
                                        putString("newsDownloadCode", code).
                                        putInt("newsDownloadSize", response.getInt("tamDescarga", 0)).
                                        putBoolean("newsFullVersion", response.getBoolean("isFullVersion", true)).
                                        apply();
                                downloadNewsData(settings);
                            }
                        }
                    });
                }

                @Override
                public void onError(HttpRequest request, int cause, int error, ParamMap params) {
                    // Any failure of the info request drops both pending updates and resumes,
                    // which schedules a later check.
                    clearUpdatePrefs(true, true, false);
                }
            });
            requestQueue.submit(request);
        } else {
            // With no news version stored, resumeUpdate decides the next step instead.
            resumeUpdate(settings);
        }
    }

    private void downloadNewsData(SharedPreferences settings)
    {
        final int size = settings.getInt("newsDownloadSize", 0);
        // News files go in directory type 5, where space for the expected size must be available.
        File dir = databaseManager.getDirectory(5, size);
        if (dir == null) {
            clearUpdatePrefs(true, true, false);
            return;
        }
        final String code = settings.getString("newsDownloadCode", "");
        // The "_n" suffix keeps the news temp file apart from a project temp file with the same
        // code.
        final File tempFile = new File(dir, code + "_n.tmp");
        long pendingBytes = size - tempFile.length();
        if (pendingBytes > 0) {
            final HashMap<String, String> params = HttpRequest.createParams(new String[]{"tipo", "downloadNews", "id", installId, "codDescarga", code});
            int connection;
            // Same connection choice as project data, except there is no offline case.
            if (onlyWifi)
                connection = 3;
            else if (pendingBytes > 1024 * 1024)
                connection = 2;
            else
                connection = 1;
            HttpRequest request = new HttpRequest(1, connection, params);
            request.setErrorCode(0);
            request.setOutputFile(tempFile);
            request.setResume(true);
            request.setListener(new DownloadAdapter() {
                @Override
                public void onSuccess(final HttpRequest request, final ServerResponse response) {
                    response.setKeepFile(true);
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyNewsUpdate(tempFile, code);
                        }
                    });
                }

                @Override
                public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
                    // News downloads are not retried: causes 3 and 4 drop both updates, forcing a
                    // check only on cause 4 with error 3, which also deletes the partial file.
                    if (cause == 4 || cause == 3) {
                        if (cause == 4)
                            if (tempFile.exists() && !tempFile.delete())
                                Log.e("JGServerManger", "unable to delete file " + tempFile.getAbsolutePath());
                        clearUpdatePrefs(true, true, cause == 4 && error == 3);
                    } else {
                        if (cause == 6)
                            notifyInvalidDownload(1, size);
                        clearUpdatePrefs(true, true, false);
                    }
                }
            });
            requestQueue.submit(request);
        } else
            applyNewsUpdate(tempFile, code);
    }

    public boolean isConnected()
    {
        // Only state 1 counts as connected.
        return connectionState == 1;
    }

    @Override
    public synchronized void onStatusChanged(ServerConnection manager, int state)
    {
        // Synchronized and run only on a real change of state.
        if (state != connectionState) {
            connectionState = state;
            // The published state depends on the connection while offline, so it is computed
            // again.
            if (offlineMode)
                notifyReadyState();
            if (waitingNetwork && state == 1) {
                // The active download resumes only when downloads may run, one is active and it is
                // not held back by its connection value.
                if (queueRunning && downloadActive && !insufficientSpace)
                    dispatchDownload(activeDownload);
                waitingNetwork = false;
            }
            // Listeners get onVisibilityChanged with the new connected flag on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (MapListener listener : listeners)
                        listener.onVisibilityChanged(ProjectManager.this, isConnected());
                }
            });
        }
    }

    private void handleDownloadError(RouteCache guide, int status)
    {
        switch (status) {
            // Statuses 15 and 16 trigger a new login and leave the download in place rather than
            // cancelling it.
            case 15:
            case 16:
                syncIfAvailable();
                break;
            default:
                // Every other status cancels the guide on downloadQueue; 10006, used for a forced
                // reload, is cancelled silently.
                cancelDownload(guide);
                if (status != 10006) {
                    if (broadcastEnabled) {
                        Bundle data = new Bundle();
                        data.putInt("guideId", guide.getId());
                        data.putInt("errorType", status);
                        messageManager.enqueue(1, data);
                    }
                    for (MapListener listener : listeners)
                        listener.onItemChanged(this, guide, status);
                }
                break;
        }
    }

    public void applyPackageFilter(PurchaseList purchases, SubscriptionList subscriptions)
    {
        if (purchases != null) {
            projectStore.applyPackageFilter(purchases);
            // When the news selection changes, listeners get changed then ready directly, without
            // updating newsState.
            if (newsStore.setSelection(purchases)) {
                notifyNewsState(NEWS_CHANGED, null);
                notifyNewsState(NEWS_READY, null);
            }
        }
        if (subscriptions != null)
            RouteCache.updateSubscriptions(subscriptions);
    }

    private void loadDownloads(User user)
    {
        JGDatabase db = databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            // Only rows of this user that are not cancelled, ordered by priority and then id; the
            // user id is a number joined into the SQL.
            final String query = "SELECT * FROM download WHERE canceled = 0 AND idUser = " + user.getIdUser() + " ORDER BY priority, id";
            CursorReader cursor = db.query(query);
            if (cursor.isValid()) {
                GuideDownload[] items = new GuideDownload[cursor.getCount()];
                int itemCount = 0;
                while (cursor.moveToNext())
                    items[itemCount++] = new GuideDownload(cursor);
                cursor.close();
                boolean enabled = queueRunning;
                // attachGuides turns the download rows into guides, and they join the queue in
                // query order.
                final ArrayList<RouteCache> guides = RouteCache.attachGuides(items);
                synchronized (pendingDownloads) {
                    pendingDownloads.addAll(guides);
                }
                // When downloads may run, the queue is processed inline; finishDataLoad already
                // holds the pendingDownloads lock here, and Java monitors are reentrant.
                if (enabled)
                    processDownloadQueue();
            }
            db.close();
        }
    }

    private void redeemCodeRequest(String code)
    {
        User user = sessionManager.getUser();
        // Needs an active server and a user; with a connection but no active server, the code
        // waits in pendingApplyCode, and with no connection, listeners get state 5 with no
        // parameters.
        if (serverActive && user != null) {
            final HashMap<String, String> params = HttpRequest.createParams(new String[]{"tipo", "consumeRedeemCode", "id", installId, "idUser", String.valueOf(user.getIdUser()), "install_code", String.valueOf(user.getInstallCode()), "redeem_code", code});
            HttpRequest request = new HttpRequest(0, 1, params);
            request.setListener(new DownloadAdapter() {
                // The same listener stays on the resubmitted request, so the count is shared
                // across attempts.
                private int remaining = 3;

                @Override
                public void onSuccess(HttpRequest request, final ServerResponse response) {
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyDataLoad(response);
                        }
                    });
                }

                @Override
                public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
                    boolean retry = true;
                    // Example: three failures with cause 3 leave 2, then 1, then 0, so the request
                    // is sent three times in all.
                    remaining--;
                    boolean canRetry = remaining > 0;
                    if (cause == 4) {
                        // Errors 43 to 46 report states 1 to 4 to listeners with the error
                        // parameters and stop retrying.
                        if (error >= 43 && error <= 46) {
                            switch (error) {
                                case 43:
                                    notifyGuideSettings(1, params);
                                    return;
                                case 44:
                                    notifyGuideSettings(2, params);
                                    return;
                                case 45:
                                    notifyGuideSettings(3, params);
                                    return;
                                case 46:
                                    notifyGuideSettings(4, params);
                                    return;
                                default:
                                    return;
                            }
                        }
                        // Other cause 4 errors retry while attempts remain; causes other than 3
                        // and 4 never retry.
                        retry = canRetry;
                    } else if (canRetry) {
                        if (cause != 3)
                            retry = false;
                    } else
                        retry = canRetry;
                    if (retry)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestQueue.submit(request);
                            }
                        }, 2000L);
                }
            });
            requestQueue.submit(request);
        } else if (connectionState == 1)
            pendingApplyCode = code;
        else
            notifyGuideSettings(5, null);
    }

    public void adjustMemory(long desiredSize)
    {
        // Memory freed by the news cache counts towards the goal, and the project store frees the
        // rest. Example: asking for 10 MB when news frees 4 MB asks the store for 6 MB. The value
        // is truncated to int.
        if (newsStore != null)
            desiredSize -= newsStore.evictCache();

        // Nothing is asked of the project store when news eviction alone met or exceeded the goal.
        if (desiredSize > 0 && projectStore != null) {
            projectStore.freeCache((int) desiredSize);
        }
    }

    public void freeMemory()
    {
        if (newsStore != null)
            newsStore.evictCache();
        // Only the project store's freed amount is logged.
        if (projectStore != null)
            Log.d("Memory", String.format("freed %d memory", projectStore.evictCache()));
    }

    /**
     * Starts a data reload when there is a pending update and the session is not active, or when forced
     */
    public synchronized boolean tryStartSync(boolean force)
    {
        // Example: with the session inactive, no offline mode and a store in state 2, RELOADING is
        // set before the reload is queued, so a second call while it is still queued returns
        // false.
        if (projectState != RELOADING && (force || !sessionActive) && !offlineMode && projectStore.getState() == 2) {
            setProjectState(RELOADING);
            serverQueue.execute(new Runnable() {
                @Override
                public void run() {
                    startDataCheck();
                }
            });
            return true;
        }
        return false;
    }

    private void runServerCheck()
    {
        // Server checks only run after enableServer; before that, this is a no-op.
        if (serverActive)
            serverQueue.execute(checkServerTask);
    }

    private void enableServer()
    {
        // Runs once: the first server check is queued and any redeem code that was waiting is
        // replayed.
        if (!serverActive) {
            serverActive = true;
            runServerCheck();
            if (pendingApplyCode != null) {
                redeemCodeRequest(pendingApplyCode);
                pendingApplyCode = null;
            }
        }
    }

    //region Downloads management

    private void cancelDownloadItem(final RouteCache guide)
    {
        final GuideDownload miniCard = guide.getMiniCard();
        // Only a download whose cancel() succeeds is torn down. hasCodDownload is read before the
        // map is dropped, and files are cleaned after the lock is dropped.
        if (miniCard != null && miniCard.cancel()) {
            boolean deleteData;
            synchronized (pendingDownloads) {
                deleteData = miniCard.hasCodDownload();
                miniCard.setMap(null);
                // Freeing the active slot starts the next queued guide at once, still under the
                // lock.
                if (activeDownload == guide) {
                    activeDownload = null;
                    downloadActive = false;
                    processDownloadQueue();
                } else if (pendingDownloads.contains(guide)) {
                    pendingDownloads.remove(guide);
                    // A waiting guide's removal shifts the queue positions of those behind it.
                    renumberDownloads();
                }
            }
            if (deleteData)
                cleanupDownload(miniCard);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Listeners get the cancelled guide together with its download through
                    // onItemAdded on the main thread.
                    for (MapListener listener : listeners)
                        listener.onItemAdded(ProjectManager.this, guide, miniCard);
                }
            });
        }
    }

    private void processDownloadQueue()
    {
        synchronized (pendingDownloads) {
            // While downloads may not run, only the map downloader's flag is updated, from
            // acceptingDownloads alone.
            if (!queueRunning)
                GuideMapDownloader.setDownloadEnabled(acceptingDownloads);
            else {
                if (!downloadActive && pendingDownloads.size() > 0) {
                    GuideDownload download = null;
                    // Guides without a download object are polled off and dropped until one has a
                    // download or the queue is empty.
                    while (download == null && pendingDownloads.size() > 0) {
                        activeDownload = pendingDownloads.poll();
                        download = activeDownload.getMiniCard();
                    }
                    renumberDownloads();
                    if (download != null) {
                        downloadActive = true;
                        // A new download (result 0) starts at stage 1, so dispatchDownload begins
                        // with the package request.
                        if (download.getResult() == 0)
                            download.setResult(1);
                        // The download waits when it needs a higher connection value than the
                        // network offers; for example, connection 3 on a network of type 2 is held
                        // back.
                        insufficientSpace = activeDownload.getMiniCard().getConnection() > requestQueue.getNetworkType();
                        if (!insufficientSpace)
                            dispatchDownload(activeDownload);
                    }
                }
                // The map downloader is enabled only while no guide downloads and none is being
                // removed.
                GuideMapDownloader.setDownloadEnabled(acceptingDownloads && !downloadActive && !removingGuide);
            }
        }
    }

    public synchronized void setEnabled(boolean enabled)
    {
        // Takes the same lock as the download queue code so the downloader flag matches the queue
        // state.
        synchronized (pendingDownloads) {
            if (acceptingDownloads != enabled) {
                acceptingDownloads = enabled;
            }
            GuideMapDownloader.setDownloadEnabled(acceptingDownloads && !downloadActive && !removingGuide);
        }
    }

    public boolean enqueueDownload(RouteCache guide)
    {
        // Needs a guide and a signed-in user; otherwise false.
        if (guide != null && sessionManager.getUser() != null) {
            GuideDownload download = null;
            boolean queued;
            synchronized (pendingDownloads) {
                // Duplicates are detected by guide id, both in the queue and in the active slot.
                queued = isDownloadQueued(guide);
                if (!queued) {
                    // New downloads start with the current retry type: -1 while the user may still
                    // be asked about mobile data, otherwise 3.
                    download = GuideDownload.create(guide, sessionManager.getUser(), getRetryType());
                    pendingDownloads.add(guide);
                }
                // When idle, the queue is processed on downloadQueue; otherwise the new download's
                // status shows its place, for example 3 when it joins two waiting guides.
                if (!downloadActive)
                    downloadQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            processDownloadQueue();
                        }
                    });
                else if (download != null)
                    download.setStatus(pendingDownloads.size());
            }
            // True when the guide was already queued or a new download was created.
            return queued || download != null;
        }
        return false;
    }

    public void cancelDownload(final RouteCache guide)
    {
        // Cancelling goes through downloadQueue so it cannot interleave with a stage of the same
        // guide.
        if (guide != null)
            downloadQueue.execute(new Runnable() {
                @Override
                public void run() {
                    cancelDownloadItem(guide);
                }
            });
    }

    public void deleteGuide(final RouteCache guide)
    {
        // Only guides in state 4 or 5 that are removable now are deleted; setWaiting runs at once
        // and the file work runs on downloadQueue.
        if (guide != null && guide.isRemovableNow() && (guide.getState() == 4 || guide.getState() == 5)) {
            guide.setWaiting();
            downloadQueue.execute(new Runnable() {
                @Override
                public void run() {
                    removeGuideFromDb(guide);
                }
            });
        }
    }

    private void applyDownloadResponse(RouteCache guide, ServerResponse response)
    {
        // The package response is applied only while the download can go on, and the next stage is
        // downloading the map file.
        GuideDownload item = getReadyItem(guide);
        if (item != null) {
            item.updateFromResponse(response);
            downloadMapFile(guide);
        }
    }

    private void postDownloadError(final RouteCache guide, final int cause)
    {
        // Errors are handled on the main thread, where listeners are notified.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleDownloadError(guide, cause);
            }
        });
    }

    private GuideDownload getDownloadItem(RouteCache guide)
    {
        // The guide's download is read under the downloadQueue lock; a null guide gives null.
        synchronized (downloadQueue) {
            return guide == null ? null : guide.getMiniCard();
        }
    }

    private boolean checkStorageSpace(RouteCache guide)
    {
        // Sets insufficientSpace and dispatches when the network satisfies the download's
        // connection value; returns whether it was dispatched.
        insufficientSpace = guide.getMiniCard().getConnection() > requestQueue.getNetworkType();
        if (!insufficientSpace)
            dispatchDownload(guide);
        return !insufficientSpace;
    }

    /**
     * The result code is the stage to resume: -1 cancels, 1 requests package info, 3 downloads the
     * map file, 4 starts the guide download, 5 the map package and 6 installs. A guide or download
     * that is missing moves on to the next queued guide; any other code does nothing.
     */
    private void dispatchDownload(RouteCache guide)
    {
        if (guide != null && guide.getMiniCard() != null)
            switch (guide.getMiniCard().getResult()) {
                case -1:
                    cancelDownloadItem(guide);
                    break;
                case 1:
                    startPackageDownload(guide);
                    break;
                case 3:
                    downloadMapFile(guide);
                    break;
                case 4:
                    startGuideDownload(guide);
                    break;
                case 5:
                    downloadMapPackage(guide);
                    break;
                case 6:
                    installGuide(guide);
                    break;
                default:
                    break;
            }
        else
            processDownloadQueue();
    }

    // returns null when the download can't go on now (no network or waiting for the user to accept mobile data)
    private GuideDownload getReadyItem(final RouteCache guide)
    {
        final GuideDownload download = getDownloadItem(guide);
        // Recomputed on every call, so a stage reached while offline leaves waitingNetwork set for
        // onStatusChanged to resume from.
        waitingNetwork = !isConnected();
        if (download == null || download.getResult() == -1 || waitingNetwork)
            return null;
        // A download created with retry type -1 on a network below type 3 stops here until the
        // user decides.
        if (download.getConnection() == -1 && requestQueue.getNetworkType() < 3) {
            if (!waitingForRetry && !onlyWifi) {
                // The callback clears itself and then, on downloadQueue and unless cancelled,
                // records whether the answer kept connection 3 and dispatches again if the network
                // now allows.
                download.setCallback(new Runnable() {
                    @Override
                    public void run() {
                        download.setCallback(null);
                        downloadQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (download.getResult() != -1) {
                                    waitingForRetry = download.getConnection() == 3;
                                    checkStorageSpace(guide);
                                }
                            }
                        });
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first listener whose onItemTouched returns true handles the prompt;
                        // if none does, the download is allowed on connection 1.
                        for (MapListener listener : listeners)
                            if (listener.onItemTouched(ProjectManager.this, guide))
                                return;
                        download.setConnection(1);
                    }
                });
            } else {
                // With Wi-Fi only or a prompt already answered, the download needs connection 3
                // and is held back.
                download.setConnection(3);
                insufficientSpace = true;
            }
            return null;
        }
        return download;
    }

    private int getRetryType()
    {
        // -1 lets getReadyItem ask about mobile data; once Wi-Fi-only is set or a prompt has been
        // answered, new downloads need connection 3.
        return (!onlyWifi && !waitingForRetry) ? -1 : 3;
    }

    private void startPackageDownload(final RouteCache guide)
    {
        GuideDownload item = getReadyItem(guide);
        if (item != null) {
            HttpRequest request = item.guideInfoRequest(installId, sessionManager.getUser());
            request.setListener(new ApplyDownloadHandler(guide));
            requestQueue.submit(request);
        }
    }

    private void downloadMapFile(final RouteCache guide)
    {
        GuideDownload item = getReadyItem(guide);
        if (item != null) {
            int size = item.getSize();
            // Map files go in directory type 7, which needs room for the download size; no
            // directory fails with 10001.
            File dir = databaseManager.getDirectory(7, size);
            if (dir == null) {
                postDownloadError(guide, 10001);
                return;
            }
            File file = new File(dir, item.getCodDownload() + ".tmp");
            // A partial file resumes downloading; a complete one skips straight to reporting the
            // data as downloaded.
            if (size - file.length() > 0) {
                HttpRequest request = item.guideDownloadRequest(installId, sessionManager.getUser(), file);
                request.setListener(new GuideFileHandler(guide, item, file));
                requestQueue.submit(request);
            } else
                downloadGuideData(guide);
        }
    }

    private class GuideFileHandler extends GuideRequestHandler {
        final GuideDownload download;
        final File tempFile;

        GuideFileHandler(RouteCache guide, GuideDownload download, File file) {
            super(guide);
            this.download = download;
            this.tempFile = file;
        }

        @Override
        public void onGuideResponse(ServerResponse response, RouteCache guide) {
            // A null response comes from a cancelled request, and in that case nothing moves on.
            if (response != null) {
                // Attaches the file to the download so ensureDataFile can reuse it instead of
                // rebuilding the path.
                download.setFile(tempFile);
                response.setKeepFile(true);
                downloadGuideData(guide);
            }
        }

        @Override
        public boolean onBeforeSend(HttpRequest request) {
            return true;
        }

        @Override
        public void onProgress(HttpRequest request, float progress) {
            // Progress is written straight to the download on the reporting thread.
            download.setProgress(progress);
        }
    }

    final void downloadGuideData(final RouteCache guide)
    {
        GuideDownload item = getReadyItem(guide);
        if (item != null) {
            // Reports to the server that the guide data arrived; the response then marks it done.
            HttpRequest request = item.downloadedRequest(installId, sessionManager.getUser());
            request.setListener(new MarkGuideDoneHandler(guide));
            requestQueue.submit(request);
        }
    }

    private class MarkGuideDoneHandler extends GuideRequestHandler {
        MarkGuideDoneHandler(RouteCache guide) {
            super(guide);
        }

        @Override
        public void onGuideResponse(ServerResponse response, RouteCache guide) {
            // Runs even for a cancelled request; getReadyItem inside markGuideDone stops a
            // download whose result is -1.
            markGuideDone(guide);
        }
    }

    @SuppressLint("HardwareIds")
    private void initDeviceInfo()
    {
        deviceInfo = String.format("%s %s (%s)", Build.BRAND, Build.MODEL, Build.SERIAL);
        // Longer strings are cut to their first 80 characters.
        if (deviceInfo.length() > 80)
            deviceInfo = deviceInfo.substring(0, 80);
        deviceScale = computeScaleFactor(scale);
    }

    private void initAfterLoad()
    {
        // Finishes guide removals and cancelled downloads before cleanMapCache checks the map
        // databases.
        cleanRemovedGuides();
        cleanCanceledDownloads();
        cleanMapCache();
    }

    final void markGuideDone(RouteCache guide)
    {
        GuideDownload item = getReadyItem(guide);
        if (item != null) {
            // Records the data stage as complete before the purchases stage starts.
            item.markDataDownloaded();
            startGuideDownload(guide);
        }
    }

    private void startGuideDownload(final RouteCache guide)
    {
        final GuideDownload item = getReadyItem(guide);
        if (item != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress updates to the download run on the main thread.
                    item.setPurchasesProgress(0.0F);
                }
            });
            requestGuideDownload(guide);
        }
    }

    private void requestGuideDownload(final RouteCache guide)
    {
        // Every stage checks getReadyItem again, so a disconnect or a cancel between stages stops
        // the chain.
        final GuideDownload item = getReadyItem(guide);
        if (item != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    item.setPurchasesProgress(1.0F);
                }
            });
            // Reports that purchases were downloaded; FinishGuideDownloadHandler then moves on to
            // the map package.
            HttpRequest request = item.downloadedPurchasesRequest(installId, sessionManager.getUser());
            request.setListener(new FinishGuideDownloadHandler(guide));
            requestQueue.submit(request);
        }
    }

    private class FinishGuideDownloadHandler extends GuideRequestHandler {
        FinishGuideDownloadHandler(RouteCache guide) {
            super(guide);
        }

        @Override
        public void onGuideResponse(ServerResponse response, RouteCache guide) {
            finishGuideDownload(guide);
        }
    }

    final void finishGuideDownload(RouteCache guide)
    {
        GuideDownload item = getReadyItem(guide);
        if (item != null) {
            // Records the purchases stage as done before the map package stage.
            item.markPurchasesDownloaded();
            downloadMapPackage(guide);
        }
    }

    private void downloadMapPackage(final RouteCache guide)
    {
        final GuideDownload download = getReadyItem(guide);
        if (download != null) {
            // Without extra data, or when it is unknown, the map package is skipped and the extra
            // stage is reported at once.
            if (!download.hasExtraData() || download.isExtraUnknown()) {
                completeGuideDownload(guide);
                return;
            }
            File dir = databaseManager.getDirectory(8, 0);
            if (dir == null) {
                postDownloadError(guide, 10001);
                return;
            }
            // The map directory is created when missing; failing to create it ends the download
            // with 10005.
            if (!dir.exists() && !dir.mkdirs()) {
                postDownloadError(guide, 10005);
                return;
            }
            if (ensureDataFile(guide)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        download.setProgress(1.0F);
                    }
                });
                final GuideMapDownloader mapDownloader = openTempDatabase(guide);
                // The map downloader is built from the temp database's settings and must report
                // status 0 to go on.
                if (mapDownloader == null || mapDownloader.getStatus() != 0) {
                    postDownloadError(guide, 10004);
                    return;
                }
                mapDownloader.setProgressListener(new GroupDownloadListener() {
                    @Override
                    public void onGroupChanged(GuideMapDownloader group) {
                        // Completion of the map group continues on downloadQueue with the
                        // extra-data report.
                        downloadQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                completeGuideDownload(guide);
                            }
                        });
                    }

                    @Override
                    public void onGroupProgress(GuideMapDownloader group, float progress) {
                        download.setExtraProgress(progress);
                    }

                    @Override
                    public void onGroupStatus(GuideMapDownloader group, int status) {
                        // Any group status other than 1 fails the download with 10004.
                        if (status != 1)
                            postDownloadError(guide, 10004);
                    }
                });
                // The download holds the map downloader so installGuide can read its areas and map
                // id.
                download.setMap(mapDownloader);
                HttpRequest request = download.mapRequest(installId);
                request.setListener(new DownloadAdapter() {
                    @Override
                    public void onSuccess(HttpRequest request, final ServerResponse response) {
                        // Map and package URLs from the response are expanded by the connection
                        // before the downloader starts them with the download's connection value.
                        mapDownloader.start(requestQueue.expandPath(response.getString("urlMap", "")),
                                requestQueue.expandPath(response.getString("urlPackage", null)),
                                requestQueue, download.getConnection(), 2);
                    }

                    @Override
                    public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
                        // Cause 4 ends the download with 10004 right away; any other failure
                        // resends the map request after 60 seconds.
                        if (cause == 4)
                            handleDownloadError(guide, 10004);
                        else
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestQueue.submit(request);
                                }
                            }, 60000L);
                    }
                });
                requestQueue.submit(request);
            }
        }
    }

    private boolean ensureDataFile(RouteCache guide)
    {
        // After a restart the download may have no file, so it is rebuilt from the download code
        // in directory 7 and must exist, or the download fails with 10002.
        if (guide.getMiniCard().getFile() == null) {
            File dir = databaseManager.getDirectory(7, 0);
            if (dir == null) {
                postDownloadError(guide, 10001);
                return false;
            }
            File file = new File(dir, guide.getMiniCard().getCodDownload() + ".tmp");
            if (!file.exists()) {
                postDownloadError(guide, 10002);
                return false;
            }
            guide.getMiniCard().setFile(file);
        }
        return true;
    }

    private GuideMapDownloader openTempDatabase(RouteCache guide)
    {
        JGDatabase db = databaseManager.openDatabase(7, databaseManager.buildResourcePath(7, guide.getMiniCard().getCodDownload() + ".tmp"));
        if (db != null && db.exists()) {
            return new GuideMapDownloader(db.getSettings());
        } else {
            // A null database means the storage is not available (10001); a missing file gives
            // 10002.
            postDownloadError(guide, db == null ? 10001 : 10002);
            return null;
        }
    }

    /**
     * Base for the stage listeners: responses are handed to downloadQueue, a cancelled request
     * calls onGuideResponse with null, and errors either retry the current stage or end it.
     */
    abstract class GuideRequestHandler extends DownloadAdapter {
        private final RouteCache guide;

        GuideRequestHandler(RouteCache guide) {
            this.guide = guide;
        }

        @Override
        public void onSuccess(HttpRequest request, final ServerResponse response) {
            downloadQueue.execute(new Runnable() {
                @Override
                public void run() {
                    onGuideResponse(response, guide);
                }
            });
        }

        abstract public void onGuideResponse(ServerResponse response, RouteCache guide);

        @Override
        public void onCancelled(HttpRequest request) {
            onSuccess(request, null);
        }

        @Override
        public void onError(final HttpRequest request, int cause, int error, ParamMap params) {
            switch (cause) {
                case 3: {
                    // Cause 3 dispatches the same stage again after 60 seconds, or after 5 seconds
                    // for HTTP 408 or 409, which redoes any stage skipped because getReadyItem
                    // returned null.
                    long timeout = 60000L;
                    if (error == HttpURLConnection.HTTP_CLIENT_TIMEOUT || error == HttpURLConnection.HTTP_CONFLICT)
                        timeout = 5000L;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadQueue.execute(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchDownload(guide);
                                }
                            });
                        }
                    }, timeout);
                    break;
                }
                case 4:
                    // Cause 4 passes the server error on as the status, so 15 and 16 lead to a new
                    // login.
                    handleDownloadError(guide, error);
                    break;
                default:
                    handleDownloadError(guide, -1);
                    break;
            }
        }
    }

    private class ApplyDownloadHandler extends GuideRequestHandler {

        ApplyDownloadHandler(RouteCache guide) {
            super(guide);
        }

        @Override
        public void onGuideResponse(ServerResponse response, RouteCache guide) {
            applyDownloadResponse(guide, response);
        }
    }

    private void completeGuideDownload(final RouteCache guide)
    {
        final GuideDownload item = getReadyItem(guide);
        if (item != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    item.setExtraProgress(1.0F);
                }
            });
            // Reports that the extra data arrived; a non-null response then runs
            // finishGuideUpdate.
            HttpRequest request = item.downloadedExtraRequest(installId, sessionManager.getUser());
            request.setListener(new FinishGuideUpdateHandler(guide));
            requestQueue.submit(request);
        }
    }

    private class FinishGuideUpdateHandler extends GuideRequestHandler {
        FinishGuideUpdateHandler(RouteCache guide) {
            super(guide);
        }

        @Override
        public void onGuideResponse(ServerResponse response, RouteCache guide) {
            // A cancelled request (null response) does not install anything.
            if (response != null)
                finishGuideUpdate(guide);
        }
    }

    final void finishGuideUpdate(RouteCache guide)
    {
        GuideDownload download = getReadyItem(guide);
        if (download != null) {
            // Records the extra stage as done before installing.
            download.markExtraDownloaded();
            installGuide(guide);
        }
    }

    //region Load local data

    private boolean loadLocalState()
    {
        // When database 0 cannot be opened, one repair is attempted; failing that, loading stops
        // and start() publishes FAILED.
        JGDatabase db = databaseManager.getDatabase(0);
        if (!db.open()) {
            if (!db.repair()) {
                AppLogger.log(1001, "", "irreparable");
                return false;
            }
            AppLogger.log(1001);
        }
        installRegistered = false;
        String idUser;
        int version;
        ParamMap params = db.getSettings();
        // Empty settings mean a new database: idUser "0" and version 1, so every upgrade step
        // runs.
        if (params.size() > 0) {
            installId = params.getStringOrDefault("idInstall", "0");
            installRegistered = !installId.equals("0");
            appVersion = params.getFloat("appVersion", 0.0F);
            // Older stored versions are raised to 1.1 and written back.
            if (appVersion < 1.1f) {
                appVersion = 1.1f;
                db.setSetting("appVersion", String.valueOf(appVersion));
            }
            float scale = params.getFloat("scale", -1.0F);
            // A negative value means no scale is stored yet, so the constructor's scale is saved;
            // otherwise the stored value replaces it.
            if (scale < 0)
                db.setSetting("scale", String.valueOf(this.scale));
            else
                this.scale = scale;
            idUser = params.getStringOrDefault("idUser", "0");
            version = params.getInt("version", 0);
        } else {
            idUser = "0";
            version = 1;
        }
        // Upgrades only when the stored version is below the plist's "dataVersion".
        if (version < PlistLoader.getInstance().getInt("dataVersion", 0))
            upgradeDatabase(db, version);
        if (!installRegistered)
            installId = "0";
        // The user id is stored as text and parsed as a long; Long.parseLong throws
        // NumberFormatException on text that is not a number.
        sessionManager.loadUser(db, Long.parseLong(idUser));
        db.close();
        initDeviceInfo();
        return true;
    }
    //endregion

    private int computeScaleFactor(float dpi)
    {
        // Scales of 1.9 and above round to the nearest whole number, capped at 4: 2.6 gives 3, 5.0
        // gives 4. From 1.4 it gives 2, so a 1.5 screen gets the larger images. Below 1.4 gives 1.
        return dpi < 1.9 ? (dpi < 1.4 ? 1 : 2) : (dpi < 4.0F ? Math.round(dpi) : 4);
    }

    //region Installation

    private void installGuide(RouteCache guide)
    {
        // Installing also needs the download to be ready; otherwise the stage is left for a later
        // dispatch.
        GuideDownload item = getReadyItem(guide);
        if (item == null)
            return;
        File oldGuide;
        String filename = item.getId() + ".db";
        boolean appendIcons;
        JGDatabase db;
        JGDatabase oldDb;
        File dir = databaseManager.getDirectory(7, 0);
        if (dir == null) {
            postDownloadError(guide, 10001);
            return;
        }
        if (guide.getBase().isEmpty())
            oldDb = null;
        else
            oldDb = databaseManager.openDatabase(7, databaseManager.buildResourcePath(7, guide.getBase()));
        // A partial update can only merge into an existing guide database, so without a base it
        // fails with 10007.
        if (oldDb == null && !item.isFullVersion()) {
            postDownloadError(guide, 10007);
            return;
        }
        // A full version replacing an existing guide deletes the old database and row once the new
        // one is in place.
        boolean attachMap = item.isFullVersion() && oldDb != null;
        oldGuide = new File(dir, guide.getMiniCard().getCodDownload() + ".tmp");
        if (oldGuide.exists()) {
            if (item.isFullVersion()) {
                // A full version is installed from the temp file under the item id name and always
                // loads icons.
                db = JGDatabase.install(oldGuide, new File(dir, filename), true, null);
                appendIcons = true;
            } else if (oldDb != null) {
                JGDatabase dbTemp = new JGDatabase(oldGuide);
                HashSet<Object> tables = new HashSet<>();
                // A partial version is merged into the old database and the temp file is deleted;
                // icons load only when the merge touched the "iconos" table.
                db = oldDb.merge(dbTemp, true, null, tables, false, false) ? oldDb : null;
                dbTemp.deleteFile();
                appendIcons = tables.contains("iconos");
            } else {
                db = null;
                appendIcons = true;
            }
            if (db == null) {
                postDownloadError(guide, 10002);
                return;
            }
        } else {
            // With no temp file, an earlier install step already placed the database, so the full
            // file or the old base is opened.
            if (item.isFullVersion()) {
                db = databaseManager.openDatabase(7, databaseManager.buildResourcePath(7, filename));
                appendIcons = true;
            } else {
                db = oldDb;
                appendIcons = true;
            }
        }
        if (db != null && db.exists()) {
            ParamMap params = null;
            if (db.open()) {
                // loadSettings also works out and stores openType and cardType; a null result
                // fails with 10003.
                params = loadSettings(db);
                if (params == null) {
                    postDownloadError(guide, 10003);
                    return;
                }
                db.setSetting("dataversion", String.valueOf(item.getToVersion()));
                if (appendIcons)
                    GuideMap.loadIcons(db, guide.getId());
                db.close();
            }
            if (params == null) {
                postDownloadError(guide, 10003);
                return;
            }
            // Map tiles of this download are kept, taken from the map downloader when the download
            // still holds it, or otherwise from the guide's "area" and "map" settings.
            if (item.hasCodDownload() && !item.isExtraUnknown()) {
                GuideMapDownloader map = item.getMap();
                if (map != null)
                    GuideMapDownloader.retainGuideTiles(map.getAreas(), map.getMapId(), item);
                else
                    GuideMapDownloader.retainGuideTiles(GuideMapDownloader.parseAreas(params.getStringOrDefault("area", "")), params.getInt("map", 0), item);
            }
            if (!item.isExtraUnknown())
                GuideMapDownloader.releaseGuideTiles(guide.getId());
            if (attachMap && oldDb.exists())
                oldDb.deleteFile();
            JGDatabase global = databaseManager.getDatabase(0);
            if (global.open()) {
                if (global.beginTransaction()) {
                    // One guide row built from the guide database's settings, with defaults where
                    // a setting is missing, such as zMax 28.
                    ContentValues values = new ContentValues(18);
                    values.put("id_guia", params.getInt("idGuia", item.getItemId()));
                    values.put("zMin", params.getStringOrDefault("zMin", "0"));
                    values.put("zMax", params.getStringOrDefault("zMax", "28"));
                    values.put("zOrig", params.getStringOrDefault("zOrig", "0"));
                    values.put("xOrig", params.getStringOrDefault("xOrig", "0"));
                    values.put("yOrig", params.getStringOrDefault("yOrig", "0"));
                    values.put("tipo", params.getStringOrDefault("tipo", "0"));
                    values.put("area", params.getStringOrDefault("area", "<xml></xml>"));
                    values.put("map", params.getStringOrDefault("map", "0"));
                    values.put("timeStamp", item.getCreatedTime());
                    values.put("dataVersion", item.getToVersion());
                    values.put("defaultPerfil", params.getBoolean("perfil", false));
                    values.put("showPerfil", params.getBoolean("showPerfil", true));
                    values.put("card", params.getStringOrDefault("defaultCard", ""));
                    values.put("cardType", params.getInt("cardType", -1));
                    values.put("openType", params.getInt("openType", -1));
                    values.put("added", true);
                    values.put("removed", false);
                    values.put("removable", true);
                    values.put("retainedTiles", true);
                    // A full version sets the new base file and replaces the row, deleting it
                    // first when it replaces an older guide; a partial version only updates the
                    // existing row.
                    if (item.isFullVersion()) {
                        values.put("base", filename);
                        if (attachMap)
                            global.delete("guias", "id_guia = " + item.getItemId(), null);
                        global.replace("guias", values);
                    } else
                        global.update("guias", values, "id_guia = " + item.getItemId());
                    // The download row is deleted in the same transaction, so a committed install
                    // never leaves it behind.
                    global.delete("download", "id = " + item.getId(), null);
                    global.commitTransaction();
                }
                global.close();
            }
            guide.saveMiniCardStatus();
            final Bundle data = new Bundle();
            data.putInt("guideId", guide.getId());
            if (broadcastEnabled)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageManager.enqueue(0, data);
                    }
                });
            synchronized (pendingDownloads) {
                // Frees the active slot and starts the next guide, under the queue lock.
                activeDownload = null;
                downloadActive = false;
                processDownloadQueue();
            }
        } else
            postDownloadError(guide, db == null ? 10001 : 10002);
    }

    private ParamMap loadSettings(JGDatabase db)
    {
        ParamMap params = null;
        if (db.open()) {
            params = db.getSettings();
            // getIntOrZero counts a missing "map" as 0, giving openType 0; only a negative map
            // gives openType 1.
            int openType = params.getIntOrZero("map") >= 0 ? 0 : 1;
            params.put("openType", String.valueOf(openType));
            db.setSetting("openType", params.getString("openType"));
            // For openType 1 with a default card, a cardType of -1 is worked out from the card by
            // PoiCard.readViewType and written back.
            if (openType == 1) {
                String defaultCard = params.getStringOrDefault("defaultCard", "");
                if (!defaultCard.isEmpty()) {
                    int cardType = params.getInt("cardType", -1);
                    params.put("cardType", String.valueOf(cardType == -1 ? PoiCard.readViewType(defaultCard, db) : cardType));
                    db.setSetting("cardType", params.getString("cardType"));
                }
            }
            db.close();
        }
        // Null only when the database could not be opened.
        return params;
    }

    //endregion

    //region Remove & Cancel Download

    private void removeGuideFromDb(RouteCache guide)
    {
        JGDatabase db = databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            ContentValues values = new ContentValues(1);
            // The row is marked removed before the files are deleted, so cleanRemovedGuides can
            // finish an interrupted removal at the next start.
            values.put("removed", true);
            db.update("guias", values, "id_guia = " + String.valueOf(guide.getId()));
            db.close();
            removeGuide(guide.getId(), guide.getBase());
            guide.resetStatus();
            guide.clearCardInfo();
        }
    }

    private void cleanRemovedGuides()
    {
        JGDatabase db = databaseManager.getDatabase(0);
        if (db == null || !db.open())
            return;
        // Finishes removals marked in the guide table, using each row's id and base file.
        CursorReader cursor = db.query("SELECT id_guia, base FROM guias WHERE removed");
        while (cursor.moveToNext())
            removeGuide(cursor.getInt(0), cursor.getString(1));
        cursor.close();
        db.close();
    }

    private void removeGuide(final int guideId, String base)
    {
        // While deleting, the map downloader is disabled through setEnabled; it is turned back on
        // afterwards.
        removingGuide = true;
        setEnabled(acceptingDownloads);
        JGDatabase db = databaseManager.openDatabase(7, databaseManager.buildResourcePath(7, base));
        if (db.exists())
            db.deleteFile();
        GuideMapDownloader.releaseGuideTiles(guideId);
        db = databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            db.delete("guias", "id_guia = " + guideId, null);
            db.close();
        }
        removingGuide = false;
        setEnabled(acceptingDownloads);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners get onLevelChanged with the removed guide id on the main thread.
                for (MapListener listener : listeners)
                    listener.onLevelChanged(ProjectManager.this, guideId);
            }
        });
    }

    private void cleanCanceledDownloads()
    {
        JGDatabase db = databaseManager.getDatabase(0);
        if (db == null || !db.open())
            return;
        // Each cancelled download has its temp file deleted and its row removed.
        CursorReader cursor = db.query("SELECT * FROM download WHERE canceled = 1");
        SparseIntArray removedMaps = new SparseIntArray();
        while (cursor.moveToNext()) {
            GuideDownload miniCard = new GuideDownload(cursor);
            if (miniCard.getCodDownload() != null) {
                JGDatabase installTiles = databaseManager.openDatabase(7, databaseManager.buildResourcePath(7, miniCard.getCodDownload() + ".tmp"));
                if (installTiles.exists()) {
                    if (miniCard.hasExtraData() && miniCard.isRetainedExtra()) {
                        GuideMapDownloader map = new GuideMapDownloader(installTiles.getSettings());
                        // A map's temp database is deleted only once, even when several cancelled
                        // downloads share its map id.
                        if (removedMaps.get(map.getMapId(), 0) == 0) {
                            map.deleteTempDatabase();
                            removedMaps.put(map.getMapId(), 1);
                        }
                    }
                    installTiles.deleteFile();
                }
            }
            db.execSQL("DELETE FROM download WHERE id = " + miniCard.getId());
        }
        cursor.close();
        db.close();
        // Maps whose temp data was deleted are registered again with GuideMapDownloader.
        if (removedMaps.size() > 0)
            for (int i = 0; i < removedMaps.size(); i++)
                GuideMapDownloader.registerGuide(removedMaps.keyAt(i));
        GuideMapDownloader.setDownloadEnabled(acceptingDownloads && !downloadActive && !removingGuide);
    }

    private void cleanupDownload(GuideDownload miniCard)
    {
        // Tiles kept for this download are released only when it had reached a download code.
        if (miniCard.hasCodDownload())
            GuideMapDownloader.releaseGuideTiles(miniCard.getItemId());
        if (miniCard.getCodDownload() != null) {
            JGDatabase tempDb = databaseManager.openDatabase(7, databaseManager.buildResourcePath(7, miniCard.getCodDownload() + ".tmp"));
            if (tempDb.exists())
                tempDb.deleteFile();
        }
        JGDatabase db = databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            // The download row is deleted last, after its files.
            db.execSQL("DELETE FROM download WHERE id = " + miniCard.getId());
            db.close();
        }
    }

    private void renumberDownloads()
    {
        // Numbers waiting guides from 1 in queue order, skipping any without a download: with
        // three guides where the middle one has none, the statuses are 1 and 2. Callers hold the
        // pendingDownloads lock.
        int counter = 1;
        for (RouteCache guide : pendingDownloads) {
            GuideDownload miniDownload = guide.getMiniCard();
            if (miniDownload != null)
                miniDownload.setStatus(counter++);
        }
    }

    private boolean isDownloadQueued(RouteCache guide)
    {
        for (RouteCache queued : pendingDownloads)
            if (queued.getId().equals(guide.getId()))
                return true;
        // The active download counts as queued, so a guide in progress is never added again.
        return activeDownload != null && activeDownload.getId().equals(guide.getId());
    }
    //endregion

    public void start()
    {
        // Only the first call does anything.
        if (!started) {
            started = true;
            // LOADING is published at once, while the loading work runs on serverQueue.
            setProjectState(LOADING);
            projectStore.markLoading();
            serverQueue.execute(new Runnable() {
                @Override
                public void run() {
                    if (loadLocalState()) {
                        initAfterLoad();
                        // A failed store load sets offline mode, so an update can later be
                        // imported through applyProjectUpdate.
                        offlineMode = !projectStore.load(true);
                        // Takes the connection state before registering for changes, so the first
                        // published offline state uses a real value.
                        connectionState = requestQueue.isOnline();
                        requestQueue.setListener(ProjectManager.this);
                        if (!offlineMode) {
                            finishDataLoad(true, true);
                            setProjectState(READY);
                        } else {
                            // Offline mode publishes UNKNOWN when there is no connection, or
                            // otherwise LOADING.
                            notifyReadyState();
                        }
                        if (AppConfig.dataCacheEnabled)
                            requestAppInfo();
                    } else
                        setProjectState(FAILED);
                }
            });
        }
    }
}
