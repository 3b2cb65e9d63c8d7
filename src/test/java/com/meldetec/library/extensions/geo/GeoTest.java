/*
 * Checks the projection and tile maths of the geo package: the spherical Mercator round trip, tile
 * ranges built from Mercator bounds and counted from the north-west, and how tile keys pack and
 * scale between zooms.
 */
package com.meldetec.library.extensions.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoTest {

    @Test
    public void projectsLatLonToMercatorAndBack() {
        // Longitude comes first. -3.7038 gives x of about -412306 m, and the reverse projection
        // returns both values within 1e-9.
        MercatorPoint p = MercatorPoint.fromLatLon(-3.7038, 40.4168);
        assertEquals(-412305.6, p.mercatorX, 1);
        assertEquals(4926700.0, p.mercatorY, 100);
        GeoPoint back = p.toLatLon();
        assertEquals(-3.7038, back.longitude, 1e-9);
        assertEquals(40.4168, back.latitude, 1e-9);
    }

    @Test
    public void tileRangeCoversTheBoundsFromTheTopLeft() {
        // The whole world at zoom 2 is 4x4 tiles, counted from the north-west corner.
        double half = 2.0037508342789244E07;
        // half is half the width of the Mercator world in metres.
        TileRange world = new TileRange();
        world.setFromBounds(new BoundingBox(-half, -half, half, half), 2);
        assertEquals(0, world.minX);
        assertEquals(3, world.maxX);
        assertEquals(16, world.count());
        // The north-east quarter of the world is tiles x 2..3, y 0..1.
        TileRange ne = TileRange.fromBounds(1, 1, half, half, 2);
        // The bounds from (1, 1) to (half, half) cover the north-east quarter. Rows count down
        // from the north, so the range starts at row 0.
        assertEquals(2, ne.minX);
        assertEquals(0, ne.minY);
        // At zoom 3, x 5 and y 2 fall in zoom-2 tile (2, 1), inside the range, while x 3 falls in
        // column 1, outside it.
        assertTrue(ne.containsTile(new TileKey(5, 2, 3)));
        assertFalse(ne.containsTile(new TileKey(3, 2, 3)));
    }

    @Test
    public void tileKeysPackAndChangeZoom() {
        // The zoom is packed at bit 56, x at bit 28 and y in the low 28 bits.
        assertEquals((15L << 56) | (16000L << 28) | 12000L, TileKey.packKey(16000, 12000, 15));
        // Going from zoom 2 to zoom 4 multiplies the coordinates by 4, so (3, 5) becomes (12, 20).
        TileKey child = new TileKey(new TileKey(3, 5, 2), 4);
        assertEquals(12, child.tileX);
        assertEquals(20, child.tileY);
    }
}
