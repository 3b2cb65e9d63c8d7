package com.meldetec.library.extensions.map.polyline;

import java.util.ArrayList;

/**
 * One simplification level of a route: the points of the route drawn from this zoom on.
 */
public class ZoomLevel implements Comparable<ZoomLevel> {

    public int zoom;
    public ArrayList<Point> points;

    /**
     * vertexCount is the expected number of points.
     */
    public ZoomLevel(int zoom, int vertexCount) {
        this.zoom = zoom;
        points = new ArrayList<Point>(vertexCount);
    }

    public void addPoint(Point point) {
        points.add(point);
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    /**
     * A line needs two points.
     */
    public boolean isValid() {
        return points.size() > 1;
    }

    /**
     * Number of point references held.
     */
    public int byteSize() {
        return points.size();
    }

    @Override
    public int compareTo(ZoomLevel other) {
        return zoom - other.zoom;
    }
}
