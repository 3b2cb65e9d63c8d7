/*
 * Runs JGMapView without a GL surface: showMap calls the renderer's surface and frame callbacks
 * directly on the test thread, then each test adds a layer and draws another frame. The tests
 * cover tiles loaded from a map database around the view, a tap on a POI icon taken from an atlas,
 * and a route polyline drawn into textures only once it is in view.
 */
package com.meldetec.library.extensions.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.map.cache.Tile;
import com.meldetec.library.extensions.map.cache.TileCache;
import com.meldetec.library.extensions.map.items.MapItemView;
import com.meldetec.library.extensions.map.layer.GroupLayer;
import com.meldetec.library.extensions.map.layer.TileMapLayer;
import com.meldetec.library.extensions.map.layer.VectorLayer;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.map.objects.poi.ZoomIntervalPoi;
import com.meldetec.library.extensions.map.polyline.Point;
import com.meldetec.library.extensions.map.polyline.PolylineRenderer;
import com.meldetec.library.extensions.map.polyline.TextureCache;
import com.meldetec.library.extensions.map.polyline.ZoomLevel;
import com.meldetec.library.extensions.map.source.DatabaseTileSource;
import com.meldetec.library.extensions.opengl.ImageListCacheCreator;
import com.meldetec.library.extensions.opengl.ImageListGL;
import com.meldetec.library.extensions.opengl.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JGMapViewTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds every item the listener reports as tapped, in order.
     */
    private final ArrayList<MapObject> tapped = new ArrayList<>();

    /** Sets the map up as GuideFragment does and draws one frame the way the GL thread would. */
    private JGMapView showMap(MercatorPoint center, double zoom, int width, int height) {
        // The start view is set as pending before any surface exists. The surface callbacks then
        // give the renderer its size, and rendering is enabled only after restoreState, just
        // before the first frame is drawn by hand.
        JGMapView map = new JGMapView(context);
        map.setDrawMode(3);
        map.stopRendering();
        map.setPendingView(center, zoom);
        map.setListener(new MapEventListener() {
            @Override
            public int onItemTapped(JGMapView view, MapObject item) {
                tapped.add(item);
                return 0;
            }

            @Override
            public MapItemView createItemView(JGMapView view, final MapObject item) {
                // Each item view takes the tapped item's position as its geoCenter.
                return new MapItemView(view.getContext()) {{ geoCenter = item.getPosition(); }};
            }
        });
        // The GL arguments are null because the callbacks are called directly and no GL context
        // exists.
        map.renderer.onSurfaceCreated(null, null);
        map.renderer.onSurfaceChanged(null, width, height);
        map.restoreState(2);
        map.setRenderingEnabled(true);
        map.renderer.onDrawFrame(null);
        return map;
    }

    private void tap(JGMapView map, PointF point) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap. Idling the main looper
        // afterwards runs any tap handling posted to it.
        map.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void frameLoadsTheTilesAroundTheViewFromTheDatabase() throws Exception {
        // A guide's map database holds every zoom 3 tile as a PNG.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every tile shares one 16 x 16 PNG, so a load counts only if its bytes equal these.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        final byte[] png = out.toByteArray();
        File file = new File(context.getCacheDir(), "map.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (tileKey INTEGER PRIMARY KEY, image BLOB)");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // All 64 zoom 3 tiles (8 x 8) are stored under their packed keys.
                db.execSQL("INSERT INTO tiles VALUES (?, ?)", new Object[]{TileKey.packKey(x, y, 3), png});
            }
        }
        db.close();

        // The list is synchronized because loadTile runs on the background loader.
        final List<Long> loaded = Collections.synchronizedList(new ArrayList<Long>());
        DatabaseTileSource source = new DatabaseTileSource(new JGDatabase(file)) {
            @Override
            public boolean loadTile(Tile tile, int attempt) {
                // A key is recorded only when the tile is found and its data equals the stored
                // PNG.
                boolean found = super.loadTile(tile, attempt);
                if (found && Arrays.equals(png, tile.getData())) loaded.add(tile.getKey());
                return found;
            }
        };
        // A single area covers the whole world from zoom 0 to zoom 18.
        ArrayList<MapArea> areas = MapArea.parse("<areas><area xmin=\"-20037508\" ymin=\"-20037508\""
                + " xmax=\"20037508\" ymax=\"20037508\" zmin=\"0\" zmax=\"18\"/></areas>", 1f);
        TileCache cache = new TileCache(30 * 60000, 30);

        // The view is 300 x 200 DIP around the middle of tile (4, 3): it shows tiles 3 to 5 of
        // row 3, and the rows above and below are fetched as well.
        JGMapView map = showMap(new MercatorPoint(2504688.54, 2504688.54), 3, 300, 200);
        // The centre used above, 2504688.54, is 4.5 tile widths of 5009377.09 m east of the west
        // edge and 3.5 tile widths south of the north edge, which is the middle of tile (4, 3).
        map.addLayer(new TileMapLayer(source, areas, null, cache));
        map.renderer.onDrawFrame(null);

        // Tiles load one at a time in the background.
        for (long end = System.currentTimeMillis() + 5000; loaded.size() < 9 && System.currentTimeMillis() < end; ) {
            // The wait polls for up to five seconds until the nine tiles of the 3 x 3 block have
            // arrived.
            Thread.sleep(10);
        }
        HashSet<Long> expected = new HashSet<>();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Tiles outside columns 3 to 5 and rows 2 to 4 must not be in the cache.
                if (x >= 3 && x <= 5 && y >= 2 && y <= 4) expected.add(TileKey.packKey(x, y, 3));
                else assertNull(cache.get(TileKey.packKey(x, y, 3)));
            }
        }
        // The keys are compared as sets because the tiles may load in any order.
        assertEquals(expected, new HashSet<>(loaded));
    }

    @Test
    public void tapOnPoiSelectsIt() {
        // The icon atlas is built and read back as GuideMap does with its cache files.
        File atlas = new File(context.getCacheDir(), "poimap");
        // The 32 x 24 icon is saved into a 256 x 256 atlas file and read back. readInfo must
        // succeed before getEntry finds the sprite.
        ImageListCacheCreator creator = new ImageListCacheCreator(atlas, 256, 256);
        creator.addBitmap(new Sprite("icon", 0, 0, 0, 1f), Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        creator.save();
        ImageListGL icons = new ImageListGL(atlas);
        assertTrue(icons.readInfo());
        Sprite icon = icons.getEntry("icon");
        // The height read back is 24, so the sprite keeps its bitmap size.
        assertEquals(24f, icon.getHeight(), 0f);

        // The POI is shown from zoom 0 to zoom 28, which includes the view's zoom 8.
        ZoomIntervalPoi poi = new ZoomIntervalPoi(new MercatorPoint(-300000, 4900000), 0, 28);
        poi.setIcon(icon);
        poi.setUserData("poi");
        VectorLayer layer = new VectorLayer(icons, 0, 28, 1, 1f);
        layer.setVisible(true);
        layer.addFeature(poi);

        // The view is centred 100 km west and 100 km north of the POI, so the POI stays inside the
        // 400 x 400 view.
        JGMapView map = showMap(new MercatorPoint(-400000, 5000000), 8, 400, 400);
        map.addLayer(layer);
        map.renderer.onDrawFrame(null);

        // geoToScreen uses the frame just drawn to find the POI's point on screen.
        PointF onPoi = map.renderer.geoToScreen(poi.getPosition());
        // 40 px to the right of the POI is expected to miss the icon, so nothing is tapped.
        tap(map, new PointF(onPoi.x + 40, onPoi.y));
        assertTrue(tapped.isEmpty());

        // 10 px right and 8 px up is expected to land on the icon.
        tap(map, new PointF(onPoi.x + 10, onPoi.y - 8));
        assertEquals(1, tapped.size());
        assertSame(poi, tapped.get(0));
        // After the tap, the POI is hidden and the map has two child views.
        assertTrue(poi.isHidden());
        assertEquals(2, map.getChildCount());
    }

    @Test
    public void routeInViewIsDrawnIntoTextures() throws Exception {
        // A route's vertices as ScaleLoader reads them, all in one level from zoom 12 on.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<nver v=\"1\">"
                + "<pt x=\"0\" y=\"0\" z=\"620\" dh=\"0\" d=\"0\" a=\"90\"/>"
                + "<pt x=\"400\" y=\"0\" z=\"650\" dh=\"400\"/>"
                + "<pt x=\"400\" y=\"300\" z=\"700\" dh=\"700\" d=\"9\"/></nver>"));
        parser.nextTag();
        AttributeReader reader = new AttributeReader(parser);
        ZoomLevel level = new ZoomLevel(12, 3);
        while (reader.isTag("pt", false)) {
            level.addPoint(new Point(reader));
            reader.advance();
        }
        // The level counts as valid once its three points have been added.
        assertTrue(level.isValid());
        Point middle = level.getPoints().get(1);
        // The middle point's dh of 400 becomes its height delta.
        assertEquals(400f, middle.getHeightDelta(), 0f);
        assertEquals(-1f, middle.getDistance(), 0f);

        ArrayList<ZoomLevel> levels = new ArrayList<>();
        levels.add(level);
        PolylineRenderer route = new PolylineRenderer(level.getPoints(), levels);
        route.setLevels("4|12;8|16");
        route.setColor(0x3366FF);
        TextureCache textures = new TextureCache(16, 256);
        route.buildTileBuilders(textures, 10, 18, 1f);
        GroupLayer routes = new GroupLayer(textures);
        routes.addLayer(route);

        // At zoom 15 the view is centred 100 km west of the route, which spans x 0 to 400 and y 0
        // to 300, so the route is out of view.
        JGMapView map = showMap(new MercatorPoint(-100000, 0), 15, 400, 400);
        map.addLayer(routes);
        map.renderer.onDrawFrame(null);
        // No texture is made while the route is out of view.
        assertEquals(0, textures.size());

        map.moveTo(new MercatorPoint(200, 150), 15, 2);
        map.renderer.onDrawFrame(null);
        // With the view centred on the route's middle point (200, 150), one texture is made.
        assertEquals(1, textures.size());
    }
}
