/*
 * Installs the sample guide where the app keeps its guide databases, records it in the app
 * database as the install step does, then builds a GuideMap for guide 1 and checks what it reads
 * and loads: areas, POIs, the main route, the accesses, the map reference and one POI's card with
 * its images and panoramas. Setup writes the guias row before calling new GuideMap(1), and the
 * first test checks areas and zMin straight after construction, before any loading starts. load()
 * starts the loading and runs the main looper until the finished callback arrives, and @After
 * releases the guide.
 */
package com.meldetec.rutando.rcisneros.map.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.map.layer.GroupLayer;
import com.meldetec.library.extensions.map.layer.VectorLayer;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;
import com.meldetec.rutando.rcisneros.poi.card.PoiCard;
import com.meldetec.rutando.rcisneros.poi.card.PoiImageCard;
import com.meldetec.rutando.rcisneros.poi.card.PoiVideoList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample guide (stubs/data/guide-1.sql) installed as ProjectManager.installGuide leaves it,
 * then loaded by GuideMap. Robolectric's locale is English, so the guide's texts are read in en.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GuideMapTest {

    @Rule
    public final AppStart app = new AppStart();

    private GuideMap guide;

    /**
     * Each test gets a fresh GuideMap, so the managers are initialised and the guide is copied and
     * recorded again every time.
     */
    @Before
    public void installSampleGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MemoryManager.initialize();
        DatabaseManager.init(context);
        PlistLoader.loadFromAsset(context, "appData.plist");
        BitmapManager.initialize(context);
        JGTextManager.initialize(context, Object.class);
        // These are static fields, so they are set here before each GuideMap is built rather than
        // left at whatever an earlier test set.
        AppConfig.maxTextureWidth = 1024;
        AppConfig.maxTextureHeight = 1024;
        GuideMap.mapScale = 1;
        GuideMap.baseScale = 1;

        // The guide database as the server replacement builds it from its SQL
        DatabaseManager manager = DatabaseManager.getInstance();
        // The copy's name, 1.db, must match the base value written into the guias row below, and
        // the id 1 must match the id later given to the GuideMap.
        File guideFile = new File(manager.getDirectory(7, 0), "1.db");
        // REPLACE_EXISTING lets the copy overwrite a 1.db left by an earlier test in the same
        // directory.
        Files.copy(new File(app.serverDir, "db/guide-1.db").toPath(), guideFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // The install step: icon caches and the guias row from the guide's settings
        JGDatabase db = new JGDatabase(guideFile);
        assertTrue(db.open());
        ParamMap settings = db.getSettings();
        // Icons are cached from the guide database while it is still open, and before it is
        // closed.
        GuideMap.loadIcons(db, 1);
        db.close();
        ContentValues values = new ContentValues();
        // These eight settings are copied as strings from the guide's own settings into guias
        // columns of the same names.
        for (String key : new String[]{"zMin", "zMax", "zOrig", "xOrig", "yOrig", "tipo", "area", "map"})
            values.put(key, settings.getString(key));
        values.put("id_guia", 1);
        values.put("base", "1.db");
        values.put("showPerfil", true);
        JGDatabase app = manager.getDatabase(0);
        assertTrue(app.open());
        // The app database is opened only for this write and closed again before the GuideMap is
        // created.
        app.replace("guias", values);
        app.close();

        guide = new GuideMap(1);
    }

    @After
    public void release() {
        guide.release();
    }

    /**
     * Records the name of each callback in the order it arrives and keeps the layers and map
     * reference it is given, so a test can check both the call order and the objects.
     */
    private static class Events extends GuideListenerAdapter {
        final List<String> names = new ArrayList<>();
        VectorLayer poiLayer;
        GroupLayer routes;
        MapRef mapRef;

        @Override public void onPoiLayerLoaded(GuideMap guide, VectorLayer layer) { names.add("pois"); poiLayer = layer; }
        @Override public void onMapRefLoaded(GuideMap guide, MapRef ref) { names.add("mapRef"); mapRef = ref; }
        @Override public void onAccessesLoaded(GuideMap guide) { names.add("accesses"); }
        @Override public void onRoutesLoaded(GuideMap guide, GroupLayer overlay) { names.add("routes"); routes = overlay; }
        /**
         * A null icon layer is recorded as "no icons", so the expected list tells a missing layer
         * apart from a missing callback.
         */
        @Override public void onIconLayerLoaded(GuideMap guide, VectorLayer layer) { names.add(layer != null ? "icons" : "no icons"); }
        @Override public void onLoadFinished(GuideMap guide) { names.add("finished"); }
    }

    /**
     * Polls at most 500 times with a 10 ms sleep each, so about five seconds, running the main
     * looper's pending tasks each round so that work posted to the main thread can run. It returns
     * even when "finished" never arrived; the caller's assertions then fail on the recorded names.
     */
    private Events load() throws InterruptedException {
        Events events = new Events();
        guide.addListener(events);
        guide.startLoading();
        for (int i = 0; i < 500 && !events.names.contains("finished"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void loadsPoisRouteAccessesAndMapReferenceOfTheSampleGuide() throws Exception {
        // These run before startLoading, on what the constructor read from the guias row and the
        // guide database.
        assertEquals(1, guide.getAreas().size());
        assertEquals(1, guide.getVisibleAreas().size());
        assertEquals(12, guide.getZMin(), 0);
        assertTrue(guide.hasService(8192));

        Events events = load();
        // The full sequence is compared, so any added, missing or reordered callback fails the
        // test.
        assertEquals(List.of("pois", "mapRef", "accesses", "routes", "icons", "finished"), events.names);
        assertNotNull(events.poiLayer);
        assertNotNull(events.routes);

        Poi museum = guide.getPoi("p1");
        assertEquals("Water Museum", museum.getTitle());
        assertTrue(museum.hasTarget());
        assertEquals("f1", museum.getTarget());
        assertEquals(0, museum.getTargetId());
        assertEquals(2, museum.getReferenceCount());
        assertEquals(-540700, museum.getLocation().mercatorX, 0.01);
        assertEquals(museum, museum.getFeature().getUserData());
        assertNotNull(museum.getIcon(4).getBitmap());
        // p2's card is a panorama, p3's card has no English text and p4 has no location
        assertEquals(1, guide.getPoi("p2").getTargetId());
        assertTrue(guide.getPoi("p3").isHidden());
        assertTrue(guide.getPoi("p4").isHidden());
        assertEquals(2, guide.getPois(new Poi.PoiFilter(true)).size());
        assertEquals(List.of(guide.getPoi("p2")), guide.getPois(new Poi.PanoPoiFilter(true)));
        assertEquals(0, guide.getPois(new Poi.CustomPoiFilter(false)).size());

        GuideState route = guide.getMainRoute();
        assertEquals(1, route.getId());
        assertNotNull(route.getRenderer());
        assertTrue(route.isReady());
        // the POIs along the route's path
        assertEquals(2, guide.getPois(new Poi.CustomPoiFilter(true)).size());

        assertEquals(1, guide.getAccesses().size());
        assertEquals("Access from the car park", guide.getAccesses().get(0).getName());
        assertEquals(museum, guide.getAccesses().get(0).getPoi());

        assertEquals(-542125.92, events.mapRef.getBounds().minX, 0.01);
        assertNotNull(events.mapRef.getDrawable());
    }

    @Test
    public void cardOfAPoiReadsItsTextsImagesAndPanoramas() throws Exception {
        // The card is read after a full load, which has already cached the guide's icons and data.
        load();
        Context context = RuntimeEnvironment.getApplication();
        PoiCard card = new PoiCard(context, 1, "F1", guide.getLanguageFilter());
        assertEquals("Water Museum", card.getTitle());
        assertEquals(-4.8572, card.getLocation().longitude, 1e-6);
        assertEquals(2, card.getImageCount());
        PoiImageCard image = card.getImages().get(0);
        assertEquals("Mill room", image.getTitle());
        assertEquals("Town archive", image.getAuthor());
        assertTrue(card.getMetadata().getHtml().contains("Museo del Agua"));
        assertNotNull(card.getIcon());
        assertFalse(card.hasPanorama());

        ArrayList<PoiVideoList> panos = PoiCard.getPanos("f2", 1);
        assertEquals(2, panos.size());
        PoiVideoList pano = panos.get(0);
        assertEquals("View from the lookout", pano.getSubtitle());
        // A panorama has six face images, and each must exist as a file on disk.
        assertEquals(6, pano.getPanorama().length);
        for (File face : pano.getPanorama())
            assertTrue(face.isFile());
        assertEquals(1, pano.getItemType());
        assertTrue(pano.isExcluded("p4"));
        assertNotNull(pano.getOffset("p1"));
        assertEquals(-541500, pano.getCameraPoint().mercatorX, 0.01);
    }
}
