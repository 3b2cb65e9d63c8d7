package com.meldetec.rutando.rcisneros;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import stubs.ContentServer;

/**
 * Test helper: starts the content server replacement (stubs.ContentServer) on a free port of 127.0.0.1
 * and the app's pieces in the order MainApp.onCreate starts them, with the plist's server url pointed at
 * that port (the asset's plist with the port replaced, loaded before anything reads it).
 */
public final class AppStart {

    private AppStart() {
    }

    public static ContentServer startServer(File workDir) throws IOException {
        ContentServer server = new ContentServer(0, new File("stubs/data"), workDir);
        server.start();
        return server;
    }

    /**
     * MainApp.onCreate, step by step. replacements: pairs of plist text and the text that replaces it.
     */
    public static void startApp(Context context, ContentServer server, String... replacements) throws Exception {
        // MainApp reads R.dimen.server_scale here.
        float serverScale = 1f;
        startStorage(context, plistFor(context, server, replacements));
        AppLogger.log(0);
        BitmapManager.initialize(context);
        JGTextManager.initialize(context, AppText.TextKeys.class);
        ProjectManager.createInstance(serverScale);
        ProjectManager.getInstance().setBroadcastEnabled(!AppConfig.singleGuide);
        ProjectManager.getInstance().start();
        ProjectManager.getInstance().getServerConnection().start(context);
    }

    /** MainApp.onCreate up to the logger: memory, configuration, plist, databases and logger. */
    public static void startStorage(Context context, InputStream plist) throws Exception {
        resetSingletons();
        // Guides, maps and live news are kept on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MemoryManager.initialize();
        AppConfig.init(3, context);
        PlistLoader.loadFromStream(plist);
        AppConfig.singleGuide = PlistLoader.getInstance().getBoolean("singleGuide", false);
        DatabaseManager.init(context);
        AppLogger.initialize();
    }

    /** The asset appData.plist with the server url of the given server and the given replacements. */
    public static InputStream plistFor(Context context, ContentServer server, String... replacements) throws IOException {
        String plist;
        try (InputStream in = context.getAssets().open("appData.plist")) {
            plist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        plist = plist.replace("http://127.0.0.1:" + ContentServer.DEFAULT_PORT + ContentServer.PREFIX, server.getBaseUrl());
        for (int i = 0; i < replacements.length; i += 2)
            plist = plist.replace(replacements[i], replacements[i + 1]);
        return new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper while the app's threads work, until the condition holds (30 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The app's singletons outlive a test in Robolectric's sandbox; each start begins without them. */
    private static void resetSingletons() throws Exception {
        clear(ProjectManager.class, "instance");
        clear(DatabaseManager.class, "instance");
        clear(AppLogger.class, "instance");
        clear(BitmapManager.class, "instance");
        clear(AppConfig.class, "preferences");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
