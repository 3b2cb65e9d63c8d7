/*
 * Checks how guide areas are read from their XML and used. MapArea.parse turns each area element
 * into an area with bounds, zoom range, margin and clip flag, and containsPoint tests Mercator
 * points against the bounds widened by the margin. A MapState holding the parsed areas is checked
 * for snapping when no area's zoom range reaches the map's maximum zoom.
 */
package com.meldetec.library.extensions.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldetec.library.extensions.geo.MercatorPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapAreaTest {

    @Test
    public void areasParseFromTheGuideXmlAndHoldTheirPointsWithTheMargin() {
        // As in column Guias.area: other elements and a rotated area's corners are passed over.
        ArrayList<MapArea> areas = MapArea.parse("<areas>"
                + "<area xmin=\"0\" ymin=\"0\" xmax=\"1000\" ymax=\"1000\" zmin=\"10\" zmax=\"16\" radio=\"5\" clip=\"true\"/>"
                + "<info/>"
                + "<area xmin=\"5000\" ymin=\"5000\" xmax=\"6000\" ymax=\"6000\">"
                + "<rect xtl=\"5000\" ytl=\"6000\" xtr=\"6000\" ytr=\"6000\" xbl=\"5000\" ybl=\"5000\" xbr=\"6000\" ybr=\"5000\"/></area>"
                + "<area xmin=\"-3000\" ymin=\"-3000\" xmax=\"-2000\" ymax=\"-2000\"/>"
                + "</areas>", 2f);

        // Only three of the four child elements are areas; the info element adds nothing to the
        // list.
        assertEquals(3, areas.size());
        MapArea area = areas.get(0);
        assertTrue(area.isClip());
        // The third area has no clip attribute, so it reads as not clipping.
        assertFalse(areas.get(2).isClip());
        assertTrue(area.containsPoint(new MercatorPoint(500, 500)));
        // 5 px at density 2 is 10 px at zoom 10, about 1529 m.
        assertTrue(area.containsPoint(new MercatorPoint(2500, 500)));
        // 2600 lies 1600 m past xmax 1000, beyond the 1529 m margin, while 2500 lay 1500 m past
        // it.
        assertFalse(area.containsPoint(new MercatorPoint(2600, 500)));
        assertTrue(areas.get(2).containsPoint(new MercatorPoint(-2500, -2500)));
        // 500, 500 lies 2500 m past this area's xmax of -2000.
        assertFalse(areas.get(2).containsPoint(new MercatorPoint(500, 500)));
    }

    @Test
    public void areasOutsideTheMapsZoomRangeLeaveItWithoutAnAreaToSnapTo() {
        MapState state = new MapState();
        state.setMaxZoom(10);
        state.setSnapToArea(true);
        state.setAreas(MapArea.parse("<areas>"
                + "<area xmin=\"0\" ymin=\"0\" xmax=\"1000\" ymax=\"1000\" zmin=\"12\" zmax=\"16\"/>"
                + "</areas>", 1f));

        // The map stops at zoom 10 and the only area starts at 12, so snapping stays off although
        // it was asked for.
        assertFalse(state.isSnapping());
    }
}
