package com.meldetec.rutando.rcisneros;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.b.LruCache;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.sensors.LocationSensorManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.cache.MapListenerAdapter;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.level.RetainableResource;
import com.meldetec.rutando.rcisneros.level.model.Area;
import com.meldetec.rutando.rcisneros.level.model.Navigator;
import com.meldetec.rutando.rcisneros.manager.project.ProjectStore;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.resource.Resource;

import org.junit.rules.TestRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ContentServer;

/**
 * Test rule for the app as a phone runs it: before each test the content server replacement serves the
 * sample data (stubs/data) from a fresh work dir on the plist's address (ContentServer.DEFAULT_PORT, the
 * server url of appData.plist), the phone's shared storage is mounted, its player plays any audio and
 * nothing of an earlier app is left; the app then starts as Robolectric creates the manifest's application
 * (MainApp), on classes with {@code @LazyApplication(ON)} the first time the test asks for it, so after the
 * server. After the test the server stops, the screens opened here close and the app's state is cleared
 * again. Also the waits and the screens tests open.
 */
public final class AppStart implements TestRule {

    public final TemporaryFolder folder = new TemporaryFolder();
    public ContentServer server;
    /** The server's work dir: db/ holds the SQLite files it serves. */
    public File serverDir;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Robolectric's ShadowActivity turns Activity.onBackPressed into finish(); this shadow keeps the
     * platform's own back (pop the fragment back stack, else leave), which JGMainActivity.reset relies on.
     * Use with @Config(shadows = AppStart.PlatformBack.class).
     */
    @Implements(Activity.class)
    public static class PlatformBack extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            reflector(ActivityBack.class, activity).onBackPressed();
        }
    }

    @ForType(Activity.class)
    interface ActivityBack {
        @Direct
        void onBackPressed();
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return folder.apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                // the phone plays any audio file, 30 s long
                ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
                clear();
                serverDir = folder.newFolder("server");
                server = new ContentServer(ContentServer.DEFAULT_PORT, new File("stubs/data"), serverDir);
                server.start();
                try {
                    test.evaluate();
                } finally {
                    server.stop();
                    for (ActivityController<?> controller : opened)
                        controller.pause().stop().destroy();
                    clear();
                }
            }
        }, description);
    }

    /**
     * The app's singletons and model caches outlive a test in Robolectric's sandbox: the last app's store
     * lets go of its data, the caches of guides, areas, programs and resources and the resources' registry
     * are emptied and the singletons dropped, so that the next test starts from scratch. Runs within a
     * test: before the first test of a sandbox there is no main looper, and RouteCache's static Handler
     * needs it.
     */
    private static void clear() throws Exception {
        if (ProjectManager.isInstanceCreated()) {
            Method releaseData = ProjectStore.class.getDeclaredMethod("releaseData");
            releaseData.setAccessible(true);
            releaseData.invoke(ProjectManager.getInstance().getProjectStore());
        }
        for (Class<?> type : new Class<?>[]{RouteCache.class, Area.class, Navigator.class, Resource.class})
            ((LruCache<?, ?>) field(type, "cache").get(null)).evictAll();
        ((RetainableResource.Registry<?, ?>) field(Resource.class, "resources").get(null)).purge(true);
        for (Class<?> type : new Class<?>[]{ProjectManager.class, DatabaseManager.class, AppLogger.class, BitmapManager.class,
                LocationSensorManager.class})
            field(type, "instance").set(null, null);
        field(AppConfig.class, "preferences").set(null, null);
        AppConfig.singleGuide = false;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper while the app's threads work, until the condition holds (30 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 0, condition);
    }

    /** Like waitFor, with the main looper's clock running on by that step each round. */
    public static void waitFor(String what, int step, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            pass(step);
        }
        pass(0);
    }

    /** Time passes for the app: its main looper runs on in steps of 50 ms while its threads work. */
    public static void pass(int millis) throws InterruptedException {
        int t = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis)));
            Thread.sleep(5);
        } while ((t += 50) < millis);
    }

    /** Lets the screen transitions (300 ms animators), list fades and loads end. */
    public static void settle() throws InterruptedException {
        pass(1600);
    }

    /**
     * The app starts (MainApp, as Robolectric creates the manifest's application) and this waits for its
     * first sync: the catalogue update installed and loaded, the news imported. Returns its ProjectManager.
     */
    public ProjectManager start() throws Exception {
        RuntimeEnvironment.getApplication();
        waitFor("first sync", () -> server.getRequestCount("downloadOkNews") == 1
                && !AppConfig.getPreferences().contains("checkServerData"));
        return ProjectManager.getInstance();
    }

    /** Opens the main screen with that intent and lets its first screens settle. */
    public ActivityController<JGMainActivity> open(Intent intent) throws InterruptedException {
        ActivityController<JGMainActivity> controller = Robolectric.buildActivity(JGMainActivity.class, intent).setup();
        opened.add(controller);
        settle();
        return controller;
    }

    /**
     * Keeps guide downloads waiting at their first step: the app asks its listeners before it downloads
     * over a mobile network, and this one leaves the question open.
     */
    public static void holdDownloads() {
        ProjectManager.getInstance().addListener(new MapListenerAdapter() {
            @Override
            public boolean onItemTouched(ProjectManager manager, RouteCache item) {
                return true;
            }
        });
    }

    /**
     * Starts the app, downloads the sample guide (guide 1, stubs/data/guide-1.sql), opens the main screen
     * and taps the guide, the first of its list: the guide map opens and loads its POI layer, accesses and
     * reference map.
     */
    public JGMainActivity openGuide() throws Exception {
        ProjectManager manager = start();
        RouteCache guide = manager.getProjectStore().getRouteById(1);
        manager.enqueueDownload(guide);
        waitFor("guide downloaded", () -> server.getRequestCount("downloadedExtraGuide") == 1 && guide.getMiniCard() == null);

        JGMainActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), JGMainActivity.class)).get();
        ((ViewGroup) activity.findViewById(R.id.guideList)).getChildAt(0).performClick();
        settle();
        Fragment guideMap = activity.getFragmentManager().findFragmentByTag("GuideFragment");
        View view = guideMap.getView();
        waitFor("guide loaded", 50, () -> view.findViewById(R.id.btnShowPOIList).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.btnShowLinks).isEnabled()
                && view.findViewById(R.id.btnMapRef).getVisibility() == View.VISIBLE);
        // the map's GL surface reports its size in DIP, as the GL thread does once the view is laid out
        JGMapView map = view.findViewById(R.id.mapView);
        float density = activity.getResources().getDisplayMetrics().density;
        map.onSizeChanged(map.getWidth() / density, map.getHeight() / density);
        return activity;
    }

    /**
     * Taps the POI on the open guide map (as the map does once it has picked it), then its minicard:
     * returns the screen that opens.
     */
    public static Fragment openFromMinicard(JGMainActivity activity, String poiId, String screen) throws InterruptedException {
        GuideMap map = activity.getMapItem(1);
        activity.releaseMapItem(map);
        ((JGMapView) activity.findViewById(R.id.mapView)).selectItem(map.getPoi(poiId).getFeature());
        settle();
        activity.findViewById(R.id.minicardView).performClick();
        settle();
        return activity.getFragmentManager().findFragmentByTag(screen);
    }
}
