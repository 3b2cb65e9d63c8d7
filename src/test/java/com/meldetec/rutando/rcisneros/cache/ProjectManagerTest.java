package com.meldetec.rutando.rcisneros.cache;

import static com.meldetec.rutando.rcisneros.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.background.BackgroundNews;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ContentServer;

/**
 * The server jobs of ProjectManager, each from the app's start against the content server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private ContentServer server;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        context = RuntimeEnvironment.getApplication();
        server = AppStart.startServer(folder.newFolder("server"));
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    private static String query(int database, String sql) {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(database);
        String value = null;
        if (db.open()) {
            CursorReader cursor = db.query(sql);
            if (cursor.moveToNext())
                value = cursor.getString(0);
            cursor.close();
            db.close();
        }
        return value;
    }

    /** Starts the app and waits for the first sync: the catalogue update installed, the news imported. */
    private ProjectManager startAndSync() throws Exception {
        AppStart.startApp(context, server);
        final ProjectManager manager = ProjectManager.getInstance();
        // the update cycle ends when the news are in: its flag is cleared
        waitFor("first sync", () -> server.getRequestCount("downloadOkNews") == 1
                && !AppConfig.getPreferences().contains("checkServerData"));
        assertEquals(2, manager.getProjectStore().getState());
        return manager;
    }

    @Test
    public void firstStartRegistersLogsInAndAppliesTheCatalogue() throws Exception {
        final ProjectManager manager = startAndSync();
        assertEquals(1, server.getRequestCount("getApp"));
        assertEquals(1, server.getRequestCount("loginUser"));
        // the install id the server assigned and the user code it handed out are stored
        assertEquals("1", DatabaseManager.getInstance().getDatabase(0).getSettings().getString("idInstall"));
        assertFalse(query(0, "SELECT pass FROM users WHERE idUser = 0").isEmpty());
        assertEquals("1", query(0, "SELECT COUNT(*) FROM users"));

        // the catalogue waits in its update database until the intro screen asks for it
        assertEquals(0, manager.getProjectStore().getTimestamp());
        assertTrue(manager.tryStartSync(true));
        waitFor("catalogue loaded", () -> manager.getProjectStore().getState() == 0 && manager.getProjectStore().getTimestamp() > 0);
        RouteCache guide = manager.getProjectStore().getRouteById(1);
        assertEquals(Integer.valueOf(1), guide.getId());
    }

    @Test
    public void newsUpdateListsItsItemsInTheCurrentLanguage() throws Exception {
        ProjectManager manager = startAndSync();
        List<String> texts = new ArrayList<>();
        for (BackgroundNews news : manager.getNewsStore().getActiveItems())
            texts.add(news.getText().toString());
        // the expired item is gone and the premium one waits for its package
        assertEquals(Arrays.asList("Descubre la ruta del Mudéjar", "Bienvenido a Cisneros"), texts);
    }

    @Test
    public void usageLogIsSentAndThenCleared() throws Exception {
        startAndSync();
        assertTrue(server.getReceivedLogEntries() > 0);
        waitFor("log cleared", () -> "0".equals(query(3, "SELECT COUNT(*) FROM log")));
    }

    @Test
    public void guideDownloadRunsItsStepsWithMapTilesAndInstallsTheGuide() throws Exception {
        final ProjectManager manager = startAndSync();
        manager.tryStartSync(true);
        waitFor("catalogue loaded", () -> manager.getProjectStore().getTimestamp() > 0);
        RouteCache guide = manager.getProjectStore().getRouteById(1);

        assertTrue(manager.enqueueDownload(guide));
        waitFor("guide installed", () -> "1".equals(query(0, "SELECT COUNT(*) FROM guias WHERE id_guia = 1"))
                && guide.getMiniCard() == null);
        for (String step : new String[]{"getDownloadInfoGuide", "downloadGuide", "downloadedGuide",
                "downloadedPurchasesGuide", "urlMapDownload", "downloadedExtraGuide"})
            assertEquals(step, 1, server.getRequestCount(step));
        assertTrue(server.getRequestCount("pkg") + server.getRequestCount("tile") > 0);
        assertEquals("0", query(0, "SELECT COUNT(*) FROM download"));

        String base = query(0, "SELECT base FROM guias WHERE id_guia = 1");
        File external = context.getExternalFilesDir(null);
        assertTrue(new File(external, "guide/" + base).isFile());
        // the installed guide keeps its tiles: each one is retained
        JGDatabase map = new JGDatabase(new File(external, "map/datosCarto.db"));
        map.open();
        CursorReader tiles = map.query("SELECT COUNT(*), MIN(retainCount) FROM tilesInfo WHERE isNullData = 0");
        tiles.moveToNext();
        assertTrue(tiles.getInt(0) > 0);
        assertEquals(1, tiles.getInt(1));
        tiles.close();
        map.close();
    }

    @Test
    public void invalidRedeemCodeReportsItsResultCode() throws Exception {
        ProjectManager manager = startAndSync();
        final AtomicInteger result = new AtomicInteger(-1);
        manager.addListener(new MapListenerAdapter() {
            @Override
            public void onStyleChanged(ProjectManager manager, int feature, ParamMap style) {
                result.set(feature);
            }
        });
        manager.redeemCode("VOID-0001");
        waitFor("redeem result", () -> result.get() != -1);
        assertEquals(1, result.get());
    }

    @Test
    public void refusedLoginStops() throws Exception {
        // the guest password the app sends is not the server's
        AppStart.startApp(context, server, "<string>anonimo</string>", "<string>otra</string>");
        waitFor("login refused", () -> server.getRequestCount("loginUser") == 1);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertEquals(1, server.getRequestCount("loginUser"));
        assertEquals(0, server.getRequestCount("checkServerData"));
        assertEquals("", query(0, "SELECT pass FROM users WHERE idUser = 0"));
    }
}
