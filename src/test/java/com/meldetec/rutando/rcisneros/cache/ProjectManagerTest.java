/*
 * Robolectric tests that start the app against a local content server and check the server jobs
 * ProjectManager runs: registration and login, the catalogue load, news, the usage log upload, a
 * guide download with map tiles, a catalogue update, code redemption and a refused login.
 * app.start() runs the start and returns the manager. Results are read back through the server's
 * request counters and work files, and through the app's databases with the query helper.
 * Background work is awaited with waitFor or by idling the main looper, so checks run only after
 * the asynchronous jobs end. serveChangedData restarts the server on edited data in the middle of
 * a test.
 */
package com.meldetec.rutando.rcisneros.cache;

import static com.meldetec.rutando.rcisneros.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.background.BackgroundNews;
import com.meldetec.rutando.rcisneros.level.model.Area;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import stubs.ContentServer;

/**
 * The server jobs of ProjectManager, each from the app's start against the content server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "es-rES")
public class ProjectManagerTest {

    @Rule
    public final AppStart app = new AppStart();

    /**
     * Returns the first column of the first row that sql yields on the database with that index,
     * or null when the database does not open or the query returns no rows; the database is closed
     * after each query.
     */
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

    /** The server restarts on a copy of the sample data with that file changed, keeping its work dir. */
    private void serveChangedData(String name, UnaryOperator<String> change) throws Exception {
        // The copy is made in a new folder under the rule's temporary folder, so the stub data in
        // stubs/data is never edited.
        File data = app.folder.newFolder("data");
        for (File file : new File("stubs/data").listFiles())
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        Path changed = new File(data, name).toPath();
        // The change function receives the file's whole text and returns the text to write back.
        Files.writeString(changed, change.apply(Files.readString(changed)));
        // The old server is stopped before the new one binds the same default port; passing
        // app.serverDir keeps the work directory, so files written by earlier requests are still
        // there.
        app.server.stop();
        app.server = new ContentServer(ContentServer.DEFAULT_PORT, data, app.serverDir);
        app.server.start();
    }

    @Test
    @Config(qualifiers = "+hdpi")
    public void firstStartRegistersLogsInAndAppliesTheCatalogue() throws Exception {
        final ProjectManager manager = app.start();
        assertEquals(1, app.server.getRequestCount("getApp"));
        // the install is registered with its device's image scale: 2 on this 1.5 density screen
        assertTrue(Files.readString(new File(app.serverDir, "state.properties").toPath()).contains("|2\n"));
        assertEquals(1, app.server.getRequestCount("loginUser"));
        // the install id the server assigned and the user code it handed out are stored
        assertEquals("1", DatabaseManager.getInstance().getDatabase(0).getSettings().getString("idInstall"));
        // User 0 is the one the login stored; a non-empty pass shows the handed-out code was
        // saved, and the count of 1 shows no other user row was added.
        assertFalse(query(0, "SELECT pass FROM users WHERE idUser = 0").isEmpty());
        assertEquals("1", query(0, "SELECT COUNT(*) FROM users"));

        // with no catalogue at the first start, the downloaded one is loaded at once
        assertTrue(manager.getProjectStore().getTimestamp() > 0);
        RouteCache guide = manager.getProjectStore().getRouteById(1);
        assertEquals(Integer.valueOf(1), guide.getId());
    }

    @Test
    public void newsUpdateListsItsItemsInTheCurrentLanguage() throws Exception {
        ProjectManager manager = app.start();
        List<String> texts = new ArrayList<>();
        for (BackgroundNews news : manager.getNewsStore().getActiveItems())
            texts.add(news.getText().toString());
        // the expired item is gone and the premium one waits for its package
        assertEquals(Arrays.asList("Descubre la ruta del Mudéjar", "Bienvenido a la comarca"), texts);
    }

    @Test
    public void usageLogIsSentAndThenCleared() throws Exception {
        app.start();
        assertTrue(app.server.getReceivedLogEntries() > 0);
        // The log is cleared after the upload, off the test thread, so the count in database 3 is
        // polled until it reaches 0 instead of being read once.
        waitFor("log cleared", () -> "0".equals(query(3, "SELECT COUNT(*) FROM log")));
    }

    @Test
    public void guideDownloadRunsItsStepsWithMapTilesAndInstallsTheGuide() throws Exception {
        final ProjectManager manager = app.start();
        RouteCache guide = manager.getProjectStore().getRouteById(1);

        assertTrue(manager.enqueueDownload(guide));
        // The wait ends only when guide 1 has a row in guias and its minicard reference is null.
        waitFor("guide installed", () -> "1".equals(query(0, "SELECT COUNT(*) FROM guias WHERE id_guia = 1"))
                && guide.getMiniCard() == null);
        // Each step of the guide download must be requested exactly once.
        for (String step : new String[]{"getDownloadInfoGuide", "downloadGuide", "downloadedGuide",
                "downloadedPurchasesGuide", "urlMapDownload", "downloadedExtraGuide"})
            assertEquals(step, 1, app.server.getRequestCount(step));
        // Either package or tile requests count as map data being fetched.
        assertTrue(app.server.getRequestCount("pkg") + app.server.getRequestCount("tile") > 0);
        // An empty download table shows that the queue entry was removed once the download
        // finished.
        assertEquals("0", query(0, "SELECT COUNT(*) FROM download"));

        String base = query(0, "SELECT base FROM guias WHERE id_guia = 1");
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The guide's file sits under the external files directory at guide/ plus the base name
        // stored in its guias row.
        assertTrue(new File(external, "guide/" + base).isFile());
        // the installed guide keeps its tiles: each one is retained
        JGDatabase map = new JGDatabase(new File(external, "map/datosCarto.db"));
        map.open();
        CursorReader tiles = map.query("SELECT COUNT(*), MIN(retainCount) FROM tilesInfo WHERE isNullData = 0");
        tiles.moveToNext();
        assertTrue(tiles.getInt(0) > 0);
        // A minimum of 1 means that no tile holding data was left with a retain count of 0.
        assertEquals(1, tiles.getInt(1));
        tiles.close();
        map.close();
    }

    @Test
    public void raisedCatalogueReachesTheLoadedGuidesWhenTheStoreReloads() throws Exception {
        final ProjectManager manager = app.start();
        RouteCache guide = manager.getProjectStore().getRouteById(1);
        assertTrue(manager.enqueueDownload(guide));
        // The wait also needs state 4 before the catalogue changes, so the state of 5 checked
        // later is a change that came after the new catalogue.
        waitFor("guide installed", () -> guide.getMiniCard() == null && guide.getState() == 4);

        // the server's catalogue goes to version 2: guide 1 and its package retitled, the guide's data raised
        serveChangedData("catalogue.sql", sql -> sql + "UPDATE settings SET value = '2' WHERE key = 'timestamp';\n"
                + "UPDATE Senda SET title_es = 'Agua clara', dataVersion = 2 WHERE id_senda = 1;\n"
                + "UPDATE Area SET title_es = 'Gratis' WHERE id_area = 1;\n");

        // the next check downloads it; the intro, shown again, reloads the store with it
        ShadowLooper.idleMainLooper(AppConfig.requestTimeout, TimeUnit.MILLISECONDS);
        // tryStartSync(true) is retried until it returns true. Idling the main looper for the
        // request timeout first lets delayed work due within that time run.
        waitFor("catalogue 2 applied", () -> manager.tryStartSync(true));
        // The timestamp 2 written by the appended SQL marks the reload; only after it are the
        // route title, the guide's state and the area title compared with the new values.
        waitFor("store reloaded", () -> manager.getProjectStore().getTimestamp() == 2);
        assertEquals("Agua clara", manager.getProjectStore().getRouteById(1).getTitle());
        assertEquals(5, guide.getState());
        // Area.getById is a static lookup, so the retitled package shows there as well as in the
        // store.
        assertEquals("Gratis", Area.getById(1).getTitle());
    }

    @Test
    public void invalidRedeemCodeReportsItsResultCode() throws Exception {
        ProjectManager manager = app.start();
        final AtomicInteger result = new AtomicInteger(-1);
        // The redeem result arrives through onStyleChanged, whose feature argument is recorded as
        // the result code; -1 means that no result has come yet.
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
        // the guest password the app sends (the plist's invitadoPass) is not the server's
        serveChangedData("users.txt", users -> users.replace("anonimo", "otra"));
        // Getting the application triggers the start that LazyApplication deferred, so the app
        // logs in against the server that was already changed.
        RuntimeEnvironment.getApplication();
        waitFor("login refused", () -> app.server.getRequestCount("loginUser") == 1);
        // Twenty rounds of five seconds of looper time with short real sleeps give any delayed
        // retry time to run. A single login request and no checkServerData request then show that
        // the start stopped after the refusal.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertEquals(1, app.server.getRequestCount("loginUser"));
        assertEquals(0, app.server.getRequestCount("checkServerData"));
        // The guest's stored pass stays empty because no login succeeded.
        assertEquals("", query(0, "SELECT pass FROM users WHERE idUser = 0"));
    }
}
