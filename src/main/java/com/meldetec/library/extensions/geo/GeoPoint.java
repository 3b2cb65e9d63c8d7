package com.meldetec.library.extensions.geo;

/**
 * Un punto geodésico WGS84
 */
public class GeoPoint {
    /**
     * Longitude comes first everywhere in this class, including the constructor and setLonLat.
     */
    public double longitude;
    public double latitude;

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Constructor
     *
     * @param lon the lon
     * @param lat the lat
     */
    public GeoPoint(final double lon, final double lat) {
        this.longitude = lon;
        this.latitude = lat;
    }

    /**
     * Constructor desde una cadena "lon;lat"
     *
     * @param str the str
     */
    public GeoPoint(final String str) {

        // A null string, or one with fewer than two ';' parts, leaves the point at (0, 0). Extra
        // parts are ignored. A part that isn't a number throws NumberFormatException.
        if (str != null) {
            String[] coords = str.split(";");
            if (coords.length >= 2) {
                longitude = Double.parseDouble(coords[0]);
                latitude = Double.parseDouble(coords[1]);
            }
        }

    }

    /**
     * ExtractFromMercator
     *
     * @param mx the mx
     * @param my the my
     * @return the geo point
     */
    public static GeoPoint fromMercator(double mx, double my) {
        // The divisor is 2.0037508342789244E07 / 180, so mx = 2.0037508342789244E07 gives lon =
        // 180.
        double lon = mx / 111319.49079327358;
        double exe = MathConstants.MERCATOR_OFFSET - MathConstants.MERCATOR_SCALE * ((2.0037508342789244E07 - my) / 4.007501668557849E07);

        // The two exponentials give sinh(exe) by hand, and atan of that yields the latitude in
        // radians.
        double eexe = Math.exp(exe);
        double eexe_1 = Math.exp(-exe);
        double sinh = (eexe - eexe_1) * 0.5;
        double latRad = Math.atan(sinh);
        // 57.29577951308232 is 180 / PI, converting radians to degrees.
        return new GeoPoint(lon, latRad * 57.29577951308232);
    }

    /**
     * Distance To
     *
     * @param destination the destination
     * @return the double
     */
    public double distanceTo(GeoPoint destination) {
        return distanceToCoords(destination.longitude, destination.latitude);
    }

    //------------------------------------------------------------------------------------------------------------------
    public MercatorPoint toMercator() {
        return MercatorPoint.fromLatLon(longitude, latitude);
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setFromMercator(MercatorPoint mercatorPoint) {
        // Same conversion as fromMercator, but it writes into this point instead of allocating a
        // new one.
        double exe = MathConstants.MERCATOR_OFFSET - MathConstants.MERCATOR_SCALE * ((2.0037508342789244E07 - mercatorPoint.mercatorY) / 4.007501668557849E07);

        double eexe = Math.exp(exe);
        double eexe_1 = Math.exp(-exe);
        double sinh = (eexe - eexe_1) * 0.5;
        double latRad = Math.atan(sinh);

        this.longitude = mercatorPoint.mercatorX / 111319.49079327358;
        this.latitude = latRad * 57.29577951308232;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setLonLat(double lon, double lat) {
        this.longitude = lon;
        this.latitude = lat;
    }

    /**
     * Distance To Coords (haversine)
     *
     * @param lon the longitude
     * @param lat the latitude
     * @return the distance in meters
     */
    public double distanceToCoords(double lon, double lat) {
        // 0.017453292519943295 is PI / 180. The extra 0.5 takes the half-angle that the haversine
        // formula needs.
        double dLon = Math.sin((lon - this.longitude) * 0.017453292519943295 * 0.5);
        double dLat = Math.sin((lat - this.latitude) * 0.017453292519943295 * 0.5);

        double a = dLon * (Math.cos(this.latitude * 0.017453292519943295) * Math.cos(0.017453292519943295 * lat) * dLon) + dLat * dLat;
        // atan2(sqrt(a), sqrt(1 - a)) is half the central angle, and the factor turns it into
        // meters. Identical points give a = 0 and so distance 0.
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 1.2756274E07;
    }

    /**
     * isNear - Si un punto está suficientemente cerca del punto indicado.
     *
     * @param llon the llon
     * @param llat the llat
     * @return true, if is near
     */
    public boolean isNear(double llon, double llat) {
        // The tolerance is in degrees and is checked per axis, so the near region is a small
        // square, not a circle.
        double delta = 9.259259e-07;
        return (Math.abs(llon - longitude) < delta) && (Math.abs(llat - latitude) < delta);
    }

    /**
     * Are equals
     *
     * @param another the another
     * @return true, if successful
     */
    @Override
    public boolean equals(Object another) {
        // Equality is approximate: each coordinate must be within 1E-9 degrees.
        return ((another instanceof GeoPoint) &&
                Math.abs(longitude - ((GeoPoint) another).longitude) < 1E-9 &&
                Math.abs(latitude - ((GeoPoint) another).latitude) < 1E-9);
    }
}
