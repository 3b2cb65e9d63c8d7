package com.meldetec.rutando.rcisneros.JGView_04;

import static com.meldetec.rutando.rcisneros.AppStart.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.JGMainActivity;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;


/**
 * The guide map screen and its sub-screens: the app starts, downloads the sample guide
 * (stubs/data/guide-1.sql) from the content server replacement, and the guide is opened from the
 * main screen. Robolectric's locale is English, so the guide's texts are the English ones.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = AppStart.PlatformBack.class)
public class GuideFragmentTest {

    @Rule
    public final AppStart app = new AppStart();
    private JGMainActivity activity;
    private GuideFragment guideMap;

    /** Frames drawn for a second: the map's animations advance as the GL thread reads its state. */
    private void frames() throws InterruptedException {
        for (int t = 0; t < 1000; t += 50) {
            pass(50);
            map().getCoords();
        }
        pass(100);
    }

    private View view(int id) {
        return guideMap.getView().findViewById(id);
    }

    private JGMapView map() {
        return (JGMapView) view(R.id.mapView);
    }

    private <T> T screen(String tag) {
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Opens the downloaded sample guide's map; once the app has started, its plist (the asset
     * appData.plist) is loaded again with its texts replaced as given, as if the asset said so.
     */
    private void openGuideMap(String... plistReplacements) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String plist = new String(context.getAssets().open("appData.plist").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < plistReplacements.length; i += 2)
            plist = plist.replace(plistReplacements[i], plistReplacements[i + 1]);
        PlistLoader.loadFromStream(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));
        activity = app.openGuide();
        guideMap = screen("GuideFragment");
    }

    private static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(row instanceof TextView ? row.getId() : R.id.titleLabel);
            if (title == null)
                title = row.findViewById(R.id.descripTitle);
            if (title != null && title.getText().toString().equals(text))
                return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of the list on the screen with the given tag. */
    private void choose(String tag, String text) throws InterruptedException {
        ListView list = ((Fragment) screen(tag)).getView().findViewById(R.id.listView);
        View row = rowWithText(list, text);
        list.performItemClick(row, list.getPositionForView(row), 0);
        pass(1000);
    }

    private Poi poi(String id) {
        GuideMap guide = activity.getMapItem(1);
        activity.releaseMapItem(guide);
        return guide.getPoi(id);
    }

    /** The map keeps its view inside the guide's areas: it centres as near the point as they let it. */
    private void assertCentredOn(MercatorPoint point, double zoom) {
        MercatorPoint centre = map().getCoords().predictView(point, zoom).first;
        assertEquals(centre.mercatorX, map().getCenter().mercatorX, 1);
        assertEquals(centre.mercatorY, map().getCenter().mercatorY, 1);
    }

    /**
     * The chosen POI: the map moves to it at its zoom and selects it (then keeps its balloon in
     * sight, which may pan the map a little).
     */
    private void assertShows(Poi poi) {
        assertEquals(poi.getZoom(), map().getZoom(), 0.01);
        assertTrue(map().isCenterValid(poi.getLocation()));
        assertEquals(poi.getTitle(), ((TextView) view(R.id.minicardView).findViewById(R.id.descripTitle)).getText().toString());
    }

    @Test
    public void openingADownloadedGuideShowsItsMapWithThePois() throws Exception {
        openGuideMap();
        assertEquals("Water", ((TextView) view(R.id.bannerTitle)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.btnShowPOIList).getVisibility());
        // the sample's access and its map reference
        assertTrue(view(R.id.btnShowLinks).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.btnMapRef).getVisibility());
    }

    @Test
    public void zoomButtonsChangeTheCamera() throws Exception {
        openGuideMap();
        double initial = map().getZoom();
        view(R.id.btnZoomIn).performClick();
        frames();
        assertEquals(initial + 1, map().getZoom(), 0.01);
        view(R.id.btnZoomInit).performClick();
        frames();
        assertEquals(initial, map().getZoom(), 0.01);
        view(R.id.btnZoomIn).performClick();
        frames();
        view(R.id.btnZoomOut).performClick();
        frames();
        assertEquals(initial, map().getZoom(), 0.01);
    }

    @Test
    public void tappedPoiShowsItsMinicardWhichOpensTheCard() throws Exception {
        openGuideMap();
        view(R.id.btnGPS).performClick();
        pass(1000);
        choose("GPSFragment", "GPS simulado");

        // what a tap on the POI's icon does once the map has picked it; with the guide's audio on,
        // the POI's audio plays
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        map().selectItem(poi("p1").getFeature());
        pass(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        View minicard = view(R.id.minicardView);
        assertEquals(View.VISIBLE, minicard.getVisibility());
        assertEquals("Water Museum", ((TextView) minicard.findViewById(R.id.descripTitle)).getText().toString());
        assertTrue(((TextView) minicard.findViewById(R.id.distanceLabel)).getText().toString().matches("A [0-9.,]+ k?m"));

        minicard.performClick();
        pass(1000);
        assertNotNull(screen("CardFragment"));
    }

    @Test
    public void poiListReturnsTheChosenPoiAndTheMapCentresOnIt() throws Exception {
        openGuideMap();
        view(R.id.btnShowPOIList).performClick();
        pass(1000);
        choose("POIListFragment", "Peña lookout");
        frames();
        assertNull(screen("POIListFragment"));
        assertShows(poi("p2"));
    }

    @Test
    public void filteredListReturnsTheChosenPoiAndTheMapCentresOnIt() throws Exception {
        // the plist keys filterClass and filterParams: the filter keeps the museums
        openGuideMap("<key>filteredPOIList</key>", "<key>filterClass</key><string>BDGuidePOITypeFilter</string>"
                + "<key>filterParams</key><string>museo</string><key>filteredPOIList</key>");
        assertEquals(View.VISIBLE, view(R.id.btnFilterPOI).getVisibility());
        view(R.id.btnFilterPOI).performClick();
        pass(1000);
        ListView list = ((Fragment) screen("FilteredPOIListFragment")).getView().findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        choose("FilteredPOIListFragment", "Water Museum");
        frames();
        assertNull(screen("FilteredPOIListFragment"));
        assertShows(poi("p1"));
    }

    @Test
    public void linksListOpensTheAccess() throws Exception {
        openGuideMap();
        view(R.id.btnShowLinks).performClick();
        pass(1000);
        choose("LinkListFragment", "Access from the car park");
        assertNotNull(screen("CardFragment"));
    }

    @Test
    public void simulatedGpsShowsThePosition() throws Exception {
        openGuideMap();
        view(R.id.btnGPS).performClick();
        pass(1000);
        choose("GPSFragment", "GPS simulado");
        assertNull(screen("GPSFragment"));
        assertTrue(view(R.id.btnGPS).isSelected());
        assertEquals(View.VISIBLE, view(R.id.centerDistanceFrame).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.waitingGPSView).getVisibility());
    }

    @Test
    public void realGpsWithoutPermissionShowsThePermissionAlert() throws Exception {
        // the plist key gpsSimulated false: without the simulated mode the GPS button switches between off and real
        openGuideMap("<key>gpsSimulated</key>\n\t<true/>", "<key>gpsSimulated</key>\n\t<false/>");
        view(R.id.btnGPS).performClick();
        pass(500);
        // the system is asked for the location permission
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // the person refuses the system's permission request
        guideMap.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        pass(500);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.view_04_alert_gps_permission), shadowOf(alert).getMessage().toString());
        assertFalse(view(R.id.btnGPS).isSelected());
    }

    @Test
    public void audioToggleSwitchesPoiAudio() throws Exception {
        openGuideMap();
        View audio = view(R.id.btnAudio);
        assertTrue(audio.isSelected());
        audio.performClick();
        assertFalse(audio.isSelected());
        assertFalse(activity.findNavigationItem("GuideFragment").isAudioEnabled());
        audio.performClick();
        assertTrue(activity.findNavigationItem("GuideFragment").isAudioEnabled());
    }

    @Test
    public void mapReferenceOpensAndMovesTheMapToTheTappedPoint() throws Exception {
        openGuideMap();
        view(R.id.btnMapRef).performClick();
        pass(1000);
        View mapRef = ((ViewGroup) ((Fragment) screen("MapRefFragment")).getView().findViewById(R.id.mapRefFrame)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        float x = mapRef.getWidth() / 2f, y = mapRef.getHeight() / 2f;
        mapRef.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapRef.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(500);
        // the middle of the sample's reference map
        assertCentredOn(new MercatorPoint((-542125.92 - 539342.93) / 2, (5192789.11 + 5195194.16) / 2), map().getZoom());
    }
}
