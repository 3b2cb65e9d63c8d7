package com.meldetec.library.extensions.geo;

/**
 * Define una caja de mercadores para una serie de objetos
 */
public class BoundingBox {

    /**
     * A default box is the single point (0, 0), so growing it with expandToInclude or unionWith
     * always keeps the origin inside.
     */
    public double minX;  //coordenada X mínima
    public double minY;  //coordenada Y mínima
    public double maxX;  //coordenada X máxima
    public double maxY;  //coordenada Y máxima

    //Constructor
    //------------------------------------------------------------------------------------------------------------------
    public BoundingBox() {
        minX = 0.0;
        minY = 0.0;
        maxX = 0.0;
        maxY = 0.0;
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Bounding Box
     *
     * @param minX the min x
     * @param minY the min y
     * @param maxX the max x
     * @param maxY the max y
     */
    public BoundingBox(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    //------------------------------------------------------------------------------------------------------------------
    public BoundingBox(BoundingBox p) {
        this.minX = p.minX;
        this.minY = p.minY;
        this.maxX = p.maxX;
        this.maxY = p.maxY;
    }

    //Methods
    //------------------------------------------------------------------------------------------------------------------
    public MercatorPoint topLeft() {
        // Top-left uses maxY, so y grows upward here.
        return new MercatorPoint(minX, maxY);
    }

    /**
     * Scale
     *
     * @param scaleFactor the scale factor
     */
    public BoundingBox scale(double scaleFactor) {
        // Each side moves out by scaleFactor times the extent. Width 100 with factor 0.1 moves
        // each side by 10, giving width 120. A negative factor shrinks the box.
        double mcenterX = scaleFactor * (maxX - minX);
        double mcenterY = scaleFactor * (maxY - minY);
        return new BoundingBox(
                minX - mcenterX,
                minY - mcenterY,
                maxX + mcenterX,
                maxY + mcenterY);
    }

    //------------------------------------------------------------------------------------------------------------------
    public void expandToInclude(double lx, double ly) {
        // The else branches assume minX <= maxX and minY <= maxY. A value below the minimum is
        // then never above the maximum.
        if (lx < minX) minX = lx;
        else {
            if (lx > maxX) maxX = lx;
        }
        if (ly < minY) minY = ly;
        else {
            if (ly > maxY) maxY = ly;
        }
    }

    public void set(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setAroundPoint(MercatorPoint center, double radius) {
        minX = center.mercatorX - radius;
        minY = center.mercatorY - radius;
        maxX = center.mercatorX + radius;
        maxY = center.mercatorY + radius;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setFromPoints(MercatorPoint[] ppoints) {
        // A null or empty array leaves the box unchanged. Otherwise the first point resets the box
        // before the rest are added.
        if ((ppoints != null) && (ppoints.length > 0)) {
            minX = ppoints[0].mercatorX;
            minY = ppoints[0].mercatorY;
            maxX = minX;
            maxY = minY;
            for (int j = 1; j < ppoints.length; j++) {
                expandToInclude(ppoints[j].mercatorX, ppoints[j].mercatorY);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Contains
     */
    public boolean contains(MercatorPoint p) {
        // Edges count as inside.
        return !((p.mercatorX < minX) || (p.mercatorX > maxX) || (p.mercatorY < minY) || (p.mercatorY > maxY));

    }

    public boolean intersects(BoundingBox b) {
        // Comparisons are strict, so boxes that only share an edge don't intersect.
        return (b.maxX > minX) && (b.minX < maxX) && (b.minY < maxY) && (b.maxY > minY);
    }

    //------------------------------------------------------------------------------------------------------------------
    public MercatorPoint center() {
        return new MercatorPoint((maxX + minX) * 0.5, (maxY + minY) * 0.5);
    }

    //------------------------------------------------------------------------------------------------------------------
    public BoundingBox inset(double r) {
        // An r larger than half the width or height gives min > max.
        return new BoundingBox(
                minX + r,
                minY + r,
                maxX - r,
                maxY - r);
    }

    //------------------------------------------------------------------------------------------------------------------
    public boolean containsBox(BoundingBox r) {
        // Inclusive: a box equal to this one is contained.
        return (!(r.minX < minX) && !(r.maxX > maxX) && !(r.maxY > maxY) && !(r.minY < minY));
    }

    /**
     * width
     *
     * @return the double
     */
    public double width() {
        return maxX - minX;
    }

    /**
     * Copy From
     *
     * @param r the r
     */
    public void copyFrom(BoundingBox r) {
        minX = r.minX;
        minY = r.minY;
        maxX = r.maxX;
        maxY = r.maxY;
    }

    /**
     * height
     *
     * @return the double
     */
    public double height() {
        return maxY - minY;
    }

    /**
     * Union With
     *
     * @param b the b
     */
    public void unionWith(BoundingBox b) {
        // Grows this box in place. The argument is not changed.
        if (this.minX > b.minX) this.minX = b.minX;
        if (this.maxX < b.maxX) this.maxX = b.maxX;
        if (this.minY > b.minY) this.minY = b.minY;
        if (this.maxY < b.maxY) this.maxY = b.maxY;
    }

    /**
     * @param b the b
     * @return true, if approximately equal
     */
    public boolean approxEquals(BoundingBox b) {
        // Each edge must match within 0.0001 units. equals uses this.
        double HU = 0.0001d;
        return Math.abs(b.minX - this.minX) < HU && Math.abs(b.maxX - this.maxX) < HU &&
                Math.abs(b.minY - this.minY) < HU && Math.abs(b.maxY - this.maxY) < HU;
    }

    /**
     * Equals check
     *
     * @param another the another
     */
    @Override
    public boolean equals(Object another) {
        return (another instanceof BoundingBox) && this.approxEquals((BoundingBox) another);
    }

    /**
     * Hash code consistent with the tolerance-based equals: boxes that are approximately equal
     * must share a hash, and tolerance equality has no finer grouping, so all boxes share one.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
