/*
 * Identifies a map tile by column, row and zoom level. setZoom moves a key between levels with bit
 * shifts, the zoom-changing copy constructor relies on it, and packKey folds the three numbers
 * into one long.
 */
package com.meldetec.library.extensions.geo;

/**
 * Tesela: coordenadas Tile+Zoom
 */
public class TileKey {
    public int zoom;
    public int tileX;
    public int tileY;

    //------------------------------------------------------------------------------------------------------------------
    public TileKey(int tx, int ty, int z) {
        tileX = tx;
        tileY = ty;
        zoom = z;
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Constructor de copia
     *
     * @param t the t
     */
    public TileKey(TileKey t) {
        this(t.tileX, t.tileY, t.zoom);
    }

    //------------------------------------------------------------------------------------------------------------------
    public TileKey(TileKey t, int newZoom) {
        this(t.tileX, t.tileY, t.zoom);
        this.setZoom(newZoom);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public static long packKey(int tileX, int tileY, int zoom) {
        // Zoom starts at bit 56, tileX at bit 28 and tileY at bit 0; for tile numbers 0 to 2^28-1
        // these fields do not overlap.
        long result = (((long) zoom) << 56) | (((long) tileX) << 28) | ((long) tileY);
        return result;
    }

    public long toLong() {
        return packKey(tileX, tileY, zoom);
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setZoom(int newZoom) {
        if (newZoom != zoom) {
            int absdiff;
            // Coarser levels shift right, giving the ancestor: (5,6) at zoom 3 becomes (1,1) at
            // zoom 1. Finer levels shift left, giving the top-left descendant: (10,12) at zoom 4.
            if (zoom > newZoom) {
                absdiff = zoom - newZoom;
                tileX >>>= (absdiff);
                tileY >>>= (absdiff);
            } else {
                absdiff = newZoom - zoom;
                tileX <<= (absdiff);
                tileY <<= (absdiff);
            }

            zoom = newZoom;
        }
    }

}
