/*
 * Robolectric tests for the panorama screen of POI p2, opened from its minicard once the guide is
 * open. Because no GL thread runs, markersTowards drives the AR view's renderer by hand. It reads
 * the renderer from a private field by reflection, runs surface creation, a 400x400 surface change
 * and one frame at the given heading, then opens the item list and returns the titles of the
 * listed markers' POIs. The tests check the header texts, paging between the two panoramas,
 * opening a card from a marker, that the guide map's listener list does not grow when the screen
 * is reopened, and the video-list parser on a panorama with no faces.
 */
package com.meldetec.rutando.rcisneros.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.render.ARItem;
import com.meldetec.library.extensions.render.ArRenderer;
import com.meldetec.library.extensions.render.JGARView;
import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.JGMainActivity;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.Poi;
import com.meldetec.rutando.rcisneros.poi.card.PoiVideoList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The panoramas of the sample guide's lookout (p2), opened from its minicard on the guide map, from
 * the app's start. The GL thread does not run here: the test draws the frames of the view's renderer.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PanoFragmentTest {

    @Rule
    public final AppStart app = new AppStart();
    private JGMainActivity activity;
    private View pano;

    @Before
    public void openPano() throws Exception {
        activity = app.openGuide();
        Fragment fragment = AppStart.openFromMinicard(activity, "p2", "PanoFragment");
        assertNotNull(fragment);
        pano = fragment.getView();
    }

    private String text(int id) {
        return ((TextView) pano.findViewById(id)).getText().toString();
    }

    /** The markers in view when the panorama is turned to the heading (radians from north), as listed. */
    private List<String> markersTowards(float heading) throws Exception {
        // The renderer is read by reflection from JGARView's declared field so that its callbacks
        // can be called on the test thread.
        JGARView arView = pano.findViewById(R.id.arView);
        Field field = JGARView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        ArRenderer renderer = (ArRenderer) field.get(arView);
        // The GL arguments are null because the callbacks are called directly. The surface size is
        // set before the frame is drawn.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 400, 400);
        // The heading in radians is the first angle; the second is kept at 0.
        arView.setAngles(heading, 0);
        renderer.onDrawFrame(null);
        // Settling runs the work posted by the frame and by the list button click before the
        // adapter is read.
        AppStart.settle();
        pano.findViewById(R.id.btnShowItemList).performClick();
        AppStart.settle();
        ListAdapter list = ((ListView) pano.findViewById(R.id.listView)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(((Poi) ((ARItem) list.getItem(i)).getTag()).getTitle());
        return titles;
    }

    @Test
    public void panoramaShowsItsPoiMarkersAndAMarkerOpensItsCard() throws Exception {
        // "1/2" shows that the first of two panoramas is open.
        assertEquals("1/2", text(R.id.progressText));
        assertEquals("View from the lookout", text(R.id.bannerSubTitle));
        // south-east of the lookout lie the museum and, farther, the chapel
        List<String> markers = markersTowards(2.3f);
        assertTrue(markers.toString(), markers.contains("Water Museum") && markers.contains("San Pedro chapel"));

        // the museum's row selects its marker and shows its minicard, which opens its card
        ListView listView = pano.findViewById(R.id.listView);
        // Builds the museum's row from the adapter at its index in the returned titles and clicks
        // it.
        listView.getAdapter().getView(markers.indexOf("Water Museum"), null, listView).performClick();
        AppStart.settle();
        pano.findViewById(R.id.minicardView).performClick();
        AppStart.settle();
        Fragment card = activity.getFragmentManager().findFragmentByTag("CardFragment");
        assertNotNull(card);
        assertEquals("Water Museum", ((TextView) card.getView().findViewById(R.id.bannerTitle)).getText().toString());
    }

    @Test
    public void nextAndPreviousChangePanorama() throws Exception {
        View next = pano.findViewById(R.id.btnNext), previous = pano.findViewById(R.id.btnPrevious);
        // Previous is disabled on the first panorama, and next on the last.
        assertFalse(previous.isEnabled());

        next.performClick();
        assertEquals("2/2", text(R.id.progressText));
        assertEquals("View towards the chapel", text(R.id.bannerSubTitle));
        assertFalse(next.isEnabled());
        // this panorama lists only the chapel
        List<String> markers = markersTowards(2.3f);
        assertEquals("[San Pedro chapel]", markers.toString());

        previous.performClick();
        assertEquals("1/2", text(R.id.progressText));
        assertEquals("View from the lookout", text(R.id.bannerSubTitle));
    }

    @Test
    @Config(shadows = AppStart.PlatformBack.class)
    public void goingBackAndOpeningThePanoramaAgainLeavesNoOldScreenListeningToTheGuide() throws Exception {
        // The map item is taken and released at once; the test keeps it only to read its private
        // listeners list.
        GuideMap map = activity.getMapItem(1);
        activity.releaseMapItem(map);
        Field field = GuideMap.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(map);
        // The count with the panorama open is the baseline. After going back and opening a new
        // panorama screen, an equal count means the old screen's listener was removed and not left
        // beside the new one.
        int listening = listeners.size();

        // back to the guide map, then into a new panorama screen
        activity.onBackPressed();
        AppStart.settle();
        // assertNotSame shows that a new screen view was built rather than the old one reused.
        assertNotSame(pano, AppStart.openFromMinicard(activity, "p2", "PanoFragment").getView());
        assertEquals(listening, listeners.size());
    }

    @Test
    public void aPanoramaWithoutFacesEndsTheListInsteadOfFailingTheCard() {
        // An empty caras attribute gives an empty list instead of an exception.
        assertEquals(0, PoiVideoList.parseList("<panos><pano caras=\"\"/></panos>", 1, null, null).size());
    }
}
