package com.meldetec.library.extensions.geo;

    /**
     * Un rango de teselas.
     * Esta clase no verifica intervalos.
     */
    public class TileRange {
	    public int zoom;
        /**
         * All bounds are inclusive tile indices at zoom.
         */
        public int minX;
        public int maxX;
        public int minY;
        public int maxY;

    //Constructors
    //------------------------------------------------------------------------------------------------------------------
    public TileRange() {
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;
        zoom = 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    public TileRange(int minX, int minY, int maxX, int maxY, int zoom) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.zoom = zoom;
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * range tile
     *
     * @param r       the r
     * @param newZoom the new zoom
     */
    public TileRange(TileRange r, int newZoom) {
        this.minX = r.minX;
        this.minY = r.minY;
        this.maxX = r.maxX;
        this.maxY = r.maxY;
        this.zoom = r.zoom;
        this.setZoom(newZoom);
    }

    //------------------------------------------------------------------------------------------------------------------
    public TileRange(TileRect r) {
        //los bordes son tangentes... esto tiene sentido??
        minX = (int) Math.floor(r.minX);
        minY = (int) Math.floor(r.minY);
        // floor for the minimum and ceil(max - 1) for the maximum, so a rectangle edge that falls
        // exactly on a tile boundary excludes the next tile. For example, maxX 5.0 gives 4, and
        // 5.2 gives 5.
        maxX = (int) Math.ceil(r.maxX - 1.0d);
        maxY = (int) Math.ceil(r.maxY - 1.0d);
        zoom = r.zoom;
    }

    // Methods
    //------------------------------------------------------------------------------------------------------------------
    public static TileRange fromBounds(double minX, double minY, double maxX, double maxY, int zoom) {
        // Rows count down from the top, so minY comes from maxY and maxY from minY. The maximums
        // use ceil without the -1 that setFromBounds applies, so they can end one tile further
        // out.
        return new TileRange(
                (int) Math.floor((2.0037508342789244E07 + minX) * MathConstants.ZOOM_SCALES[zoom]),
                (int) Math.floor((2.0037508342789244E07 - maxY) * MathConstants.ZOOM_SCALES[zoom]),
                (int) Math.ceil((2.0037508342789244E07 + maxX) * MathConstants.ZOOM_SCALES[zoom]),
                (int) Math.ceil((2.0037508342789244E07 - minY) * MathConstants.ZOOM_SCALES[zoom]),
                zoom);
    }

    /**
     * intersection
     *
     * @param r1 the r1
     * @param r2 the r2
     * @return the tile range
     */
    public static TileRange intersection(TileRange r1, TileRange r2) {
        TileRange b1;
        TileRange b2;
        // The range at the finer zoom is reduced to the coarser zoom. The result is expressed at
        // the coarser zoom.
        if (r1.zoom != r2.zoom)
            if (r1.zoom < r2.zoom) {
                b1 = r1;
                b2 = new TileRange(r2, r1.zoom);
            } else {
                b1 = new TileRange(r1, r2.zoom);
                b2 = r2;
            }
        else {
            b1 = r1;
            b2 = r2;
        }

        // When the ranges don't overlap, the result has min > max, and width, height and count are
        // then zero or negative.
        return new TileRange(
                Math.max(b1.minX, b2.minX), Math.max(b1.minY, b2.minY),
                Math.min(b1.maxX, b2.maxX), Math.min(b1.maxY, b2.maxY), b1.zoom);
    }

    /**
     * intersects
     *
     * @param r1 the r1
     * @param r2 the r2
     * @return true, if successful
     */
    public static boolean intersects(TileRange r1, TileRange r2) {
        TileRange b1;
        TileRange b2;
        if (r1.zoom != r2.zoom) {
            if (r1.zoom < r2.zoom) {
                b1 = r1;
                b2 = new TileRange(r2, r1.zoom);
            } else {
                b1 = new TileRange(r1, r2.zoom);
                b2 = r2;
            }
        } else {
            b1 = r1;
            b2 = r2;
        }

        // Inclusive on every edge, so ranges that share a row or column intersect.
        return ((b1.minX <= b2.maxX) && (b1.maxX >= b2.minX)) && ((b1.minY <= b2.maxY) && (b1.maxY >= b2.minY));
    }

    /**
     * contains - esta rango contiene a otro?
     *
     * @param r1 the r1
     * @param r2 the r2
     * @return true, if successful
     */
    public static boolean contains(TileRange r1, TileRange r2) {
        TileRange b1;
        TileRange b2;

        if (r1.zoom != r2.zoom) {
            if (r1.zoom < r2.zoom) {
                b1 = r1;
                b2 = new TileRange(r2, r1.zoom);
            } else {
                b1 = new TileRange(r1, r2.zoom);
                b2 = r2;
            }
        } else {
            b1 = r1;
            b2 = r2;
        }
        return ((b1.minX <= b2.minX) && (b1.maxX >= b2.maxX) && (b1.minY <= b2.minY) && (b1.maxY >= b2.maxY));
    }

    /**
     * width
     *
     * @return the int
     */
    public int width() {
        return maxX - minX + 1;
    }

    //------------------------------------------------------------------------------------------------------------------
    public TileRange intersection(TileRange anotherRange) {
        return TileRange.intersection(this, anotherRange);
    }

    /**
     * setZoom
     *
     * @param newZoom the new zoom
     */
    public void setZoom(int newZoom) {
        if (newZoom != zoom) {
            int absdiff;
            if (zoom > newZoom) {
                absdiff = zoom - newZoom;
                // Zooming out uses >>>, which assumes non-negative indices.
                minX >>>= (absdiff);
                minY >>>= (absdiff);
                maxX >>>= (absdiff);
                maxY >>>= (absdiff);
            } else {
                // Zooming in keeps full coverage. min 3 with diff 2 becomes 12, and max 3 becomes
                // ((3 + 1) << 2) - 1 = 15. So tiles 12..15 are exactly the children.
                absdiff = newZoom - zoom;
                minX <<= (absdiff);
                minY <<= (absdiff);
                // última tesela hija de la tesela máxima
                maxX = ((maxX + 1) << absdiff) - 1;
                maxY = ((maxY + 1) << absdiff) - 1;
            }

            zoom = newZoom;
        }
    }

    /**
     * setFromBounds
     *
     * @param b       the b
     * @param newZoom the new zoom
     */
    public void setFromBounds(BoundingBox b, int newZoom) {
        zoom = newZoom;
        minX = (int) Math.floor((b.minX + 2.0037508342789244E07) * MathConstants.ZOOM_SCALES[zoom]);
        minY = (int) Math.floor((2.0037508342789244E07 - b.maxY) * MathConstants.ZOOM_SCALES[zoom]);
        // Subtracting 1 before ceil makes max the last tile the box actually touches.
        maxX = (int) Math.ceil((b.maxX + 2.0037508342789244E07) * MathConstants.ZOOM_SCALES[zoom] - 1);
        maxY = (int) Math.ceil((2.0037508342789244E07 - b.minY) * MathConstants.ZOOM_SCALES[zoom] - 1);
    }

    /**
     * contains tile
     *
     * @param t the tile
     * @return true, if successful
     */
    public boolean containsTile(TileKey t) {
        // A finer tile is reduced to its ancestor at this range's zoom before the check.
        if (t.zoom != zoom) t = new TileKey(t, zoom);
        return ((t.tileX >= minX && t.tileX <= maxX) && (t.tileY >= minY && t.tileY <= maxY));
    }

    /**
     * Height
     *
     * @return the int
     */
    public int height() {
        return maxY - minY + 1;
    }

    /**
     * set
     *
     * @param minX the min x
     * @param minY the min y
     * @param maxX the max x
     * @param maxY the max y
     * @param zoom the zoom
     */
    public void set(double minX, double minY, double maxX, double maxY, int zoom) {
        // Same rounding as the TileRect constructor: floor the minimums and ceil(max - 1) the
        // maximums.
        this.zoom = zoom;
        this.minX = (int) Math.floor(minX);
        this.minY = (int) Math.floor(minY);

        //los bordes son tangentes... esto tiene sentido??
        this.maxX = (int) Math.ceil(maxX - 1);
        this.maxY = (int) Math.ceil(maxY - 1);
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * intersects
     *
     * @param anotherRange the another range
     * @return true, if successful
     */
    public boolean intersects(TileRange anotherRange) {
        return TileRange.intersects(this, anotherRange);
    }

    /**
     * count
     *
     * @return the int
     */
    public int count() {
        // Bounds are inclusive. X 2..4 and Y 1..1 give 3 tiles.
        return (maxX - minX + 1) * (maxY - minY + 1);
    }

    /**
     * contains
     *
     * @param anotherRange the another range
     * @return true, if successful
     */
    public boolean contains(TileRange anotherRange) {
        return TileRange.contains(this, anotherRange);
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * copyFrom
     *
     * @param r the r
     */
    public void copyFrom(TileRange r) {
        minX = r.minX;
        minY = r.minY;
        maxX = r.maxX;
        maxY = r.maxY;
        zoom = r.zoom;
    }

    /**
     * Check equals
     *
     * @param another the another
     * @return true, if successful
     */
    @Override
    public boolean equals(Object another) {
        // zoom is not compared, so ranges with the same indices at different zooms are equal.
        return (another instanceof TileRange) && (((TileRange) another).minX == minX) && (((TileRange) another).minY == minY) && (((TileRange) another).maxX == maxX) && (((TileRange) another).maxY == maxY);
    }

    @Override
    public int hashCode() {
        // zoom is left out to stay consistent with equals.
        int h = minX;
        h = 31 * h + minY;
        h = 31 * h + maxX;
        h = 31 * h + maxY;
        return h;
    }

}
