/*
 * Holds one polyline vertex read from the x, y, z, dh, d, p and a attributes. interpolate produces
 * an intermediate vertex at a chosen heightDelta, and TileBuilder uses that to cut segments where
 * a tile piece ends.
 */
package com.meldetec.library.extensions.map.polyline;

import com.meldetec.library.extensions.AttributeReader;

public class Point {

    protected double longitude;
    protected double latitude;

    protected float altitude;
    protected float heightDelta;
    protected float distance;
    protected float pitch;
    protected float bearing;

    public Point() {
    }

    public Point(AttributeReader attrs) {

        longitude = attrs.getDouble("x", 0.0);
        latitude = attrs.getDouble("y", 0.0);

        altitude = attrs.getFloat("z", 0.0f);

        // dh and d pass -1 as the reader's fallback, where the other attributes pass 0.
        heightDelta = attrs.getFloat("dh", -1.0f);
        distance = attrs.getFloat("d", -1.0f);
        pitch = attrs.getFloat("p", 0.0f);

        // degrees to radians
        bearing = (float)(attrs.getDouble("a", 0.0) * 0.017453292519943295);
    }

    public static Point interpolate(Point p0, Point p1, float heightDelta) {
        return interpolate(p0, p1, heightDelta, new Point());
    }

    /**
     * A passed point is filled in and returned, so callers can reuse one object; null yields a new
     * point.
     */
    public static Point interpolate(Point p0, Point p1, float heightDelta, Point point) {

        if (point == null) {
            point = new Point();
        }

        // heightDelta acts as the parameter along the segment. With p0 at 10, p1 at 30 and a
        // target of 15, f is 0.25, so each blended field lies a quarter of the way from p0 to p1.
        // Equal heightDeltas leave a zero divisor.
        float f = (heightDelta - p0.heightDelta) / (p1.heightDelta - p0.heightDelta);

        point.longitude = p0.longitude + (p1.longitude - p0.longitude) * f;
        point.latitude = p0.latitude + (p1.latitude - p0.latitude) * f;
        point.altitude = p0.altitude + (p1.altitude - p0.altitude) * f;
        point.heightDelta = heightDelta;
        point.distance = p0.distance + (p1.distance - p0.distance) * f;
        // Pitch and bearing are taken from p1 rather than blended.
        point.pitch = p1.pitch;
        point.bearing = p1.bearing;

        return point;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getHeightDelta() {
        return heightDelta;
    }

    public float getDistance() {
        return distance;
    }
}
