package com.meldetec.library.extensions.geo;

/**
 * Un punto Pseudo Mercator Optimizado (para el montaje de las teselas de los mapas)
 */
public class MercatorPoint {

    public double mercatorX;
    public double mercatorY;

    /**
     * Mercator Point
     *
     * @param x the x
     * @param y the y
     */
    public MercatorPoint(double x, double y) {
        this.mercatorX = x;
        this.mercatorY = y;
    }

    /**
     * Mercator Point (copia)
     *
     * @param p the p
     */
    public MercatorPoint(MercatorPoint p) {
        this.mercatorX = p.mercatorX;
        this.mercatorY = p.mercatorY;
    }

    //------------------------------------------------------------------------------------------------------------------
    public static MercatorPoint fromLatLon(double llon, double llat) {
        // 111319.49079327358 is 2.0037508342789244E07 / 180, so lon 180 maps to x =
        // 2.0037508342789244E07. The y formula mirrors the inverse used in GeoPoint.fromMercator.
        MercatorPoint result = new MercatorPoint(111319.49079327358 * llon,
                2.0037508342789244E07 - (0.5 - Math.log(Math.tan(MathConstants.QUARTER_PI + 0.5 * llat * 0.017453292519943295)) / MathConstants.MERCATOR_SCALE) * 4.007501668557849E07);
        return result;
    }

    /**
     * Extract From Pixel
     *
     * @param pixl the pixl
     * @param pixt the pixt
     * @param zoom the zoom
     * @return the mercator point
     */
    public static MercatorPoint fromPixel(double pixl, double pixt, int zoom) {
        // Pixel x counts from the left edge at x = -2.0037508342789244E07. Pixel y counts downward
        // from the top edge at y = 2.0037508342789244E07. zoom must be a valid index into
        // ZOOM_SCALES, or an ArrayIndexOutOfBoundsException is thrown.
        double x = (pixl / MathConstants.ZOOM_SCALES[zoom]) - 2.0037508342789244E07;
        double y = 2.0037508342789244E07 - (pixt / MathConstants.ZOOM_SCALES[zoom]);
        return new MercatorPoint(x, y);
    }

    /**
     * Cos Latitude
     *
     * @return the double
     */
    public double cosLatitude() {
        // Same y to latitude conversion as GeoPoint.fromMercator, returning only the absolute
        // cosine.
        double exe = MathConstants.MERCATOR_OFFSET - MathConstants.MERCATOR_SCALE * ((2.0037508342789244E07 - mercatorY) / 4.007501668557849E07);

        double eexe = Math.exp(exe);
        double eexe_1 = Math.exp(-exe);
        double sinh = (eexe - eexe_1) * 0.5;
        double latRad = Math.atan(sinh);
        return Math.abs(Math.cos(latRad));
    }

    /**
     * Sets the From Lat Lon
     *
     * @param lonlat the lonlat
     */
    public void setFromLatLon(GeoPoint lonlat) {
        // Takes its input from a GeoPoint, unlike set(), which stores raw values.
        this.mercatorX = lonlat.longitude * 111319.49079327358;
        this.mercatorY = 2.0037508342789244E07 - (0.5 - Math.log(Math.tan(MathConstants.QUARTER_PI + lonlat.latitude * 0.5 * 0.017453292519943295)) / MathConstants.MERCATOR_SCALE) * 4.007501668557849E07;
    }

    /**
     * Copy From
     *
     * @param p the p
     */
    public void copyFrom(MercatorPoint p) {
        this.mercatorX = p.mercatorX;
        this.mercatorY = p.mercatorY;
    }

    /**
     * ContainsAny - siempre devuelve false
     *
     * @param points the points
     * @return false
     */
    public boolean containsAny(MercatorPoint[] points) {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    public GeoPoint toLatLon() {
        return GeoPoint.fromMercator(mercatorX, mercatorY);
    }

    /**
     * Setter
     *
     * @param llon the llon
     * @param llat the llat
     */
    public void set(double llon, double llat) {
        // Values are stored as they are, with no projection, whatever the parameter names say.
        this.mercatorX = llon;
        this.mercatorY = llat;
    }

    /**
     * isNear - Si un punto está suficientemente cerca del punto indicado.
     *
     * @param destination the destination
     * @return true, if is near
     */
    public boolean isNear(MercatorPoint destination) {
        // The tolerance is in projected units and is checked per axis. equals relies on it.
        double delta = 0.0001;
        return ((Math.abs(mercatorX - destination.mercatorX) < delta) && (Math.abs(mercatorY - destination.mercatorY) < delta));
    }

    /**
     * squaredDistanceTo - obtiene la distancia al cuadrado
     *
     * @param destination the destination
     * @return the double
     */
    public double squaredDistanceTo(MercatorPoint destination) {
        // The square root is skipped, which is enough when only comparing distances.
        double difX = mercatorX - destination.mercatorX;
        double difY = mercatorY - destination.mercatorY;
        return (difX * difX) + (difY * difY);
    }

    /**
     * distanceTo - obtiene la distancia en Mercator
     *
     * @param destination the destination
     * @return the double
     */
    public double distanceTo(MercatorPoint destination) {
        return Math.sqrt(squaredDistanceTo(destination));
    }

    /**
     * distancia Mercator corregida por el coseno de la latitud media
     *
     * @param destination the destination
     * @return the double
     */
    public double correctedDistanceTo(MercatorPoint destination) {
        // Scales the projected distance by the cosine of the two points' average latitude.
        return distanceTo(destination) * cosMeanLatitude(destination);
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Cos(medium latitude)
     *
     * @param destination the destination
     * @return the double
     */
    public double cosMeanLatitude(MercatorPoint destination) {
        double exe1 = MathConstants.MERCATOR_OFFSET - MathConstants.MERCATOR_SCALE * ((2.0037508342789244E07 - mercatorY) / 4.007501668557849E07);
        double exe2 = MathConstants.MERCATOR_OFFSET - MathConstants.MERCATOR_SCALE * ((2.0037508342789244E07 - destination.mercatorY) / 4.007501668557849E07);

        double eexe1 = Math.exp(exe1);
        double ieexe1 = Math.exp(-exe1);
        double laty1 = Math.atan((eexe1 - ieexe1) * 0.5d);

        double eexe2 = Math.exp(exe2);
        double ieexe2 = Math.exp(-exe2);
        double laty2 = Math.atan((eexe2 - ieexe2) * 0.5d);

        // The average is taken over latitudes in radians, not over y values.
        double latyMean = (laty1 + laty2) * 0.5d;
        return Math.abs(Math.cos(latyMean));
    }

    /**
     * Translate
     *
     * @param xi the xi
     * @param xy the xy
     */
    public void translate(double xi, double xy) {
        this.mercatorX += xi;
        this.mercatorY += xy;
    }

    /**
     * Equals check
     */
    @Override
    public boolean equals(Object another) {

        return (another instanceof MercatorPoint) && this.isNear((MercatorPoint) another);

    }
}
