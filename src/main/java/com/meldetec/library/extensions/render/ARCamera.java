/*
 * Holds the state of an AR camera: a Mercator center point with the cosine of its latitude,
 * altitude, horizontal and vertical range, a screen base point and the last orientation offsets.
 * cosFactor is refreshed whenever the center is set and divides the range in getScaledRange, while
 * updateZoomOrientation records offsets and reports whether either changed.
 */
package com.meldetec.library.extensions.render;

import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.library.extensions.geo.MercatorPoint;

public class ARCamera {
    protected float baseX;
    public float getBaseX() {
        return baseX;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    /**
     * Establece el punto del centro de la cámara
     * @param center El centro de la cámara en lat/lon
     */
    public void setCameraPoint(GeoPoint center) {
        // The constant converts degrees to radians, and the absolute value keeps cosFactor
        // non-negative.
        cosFactor=Math.abs(Math.cos(center.latitude * 0.017453292519943295));
        cameraPoint.setFromLatLon(center);
    }

    /**
     * Establece el punto del centro de la cámara
     * @param center El centro de la cámara en coordenadas globales
     */
    public void setCameraPoint(MercatorPoint center) {

        // The cosine comes from the Mercator point itself, so both overloads leave cosFactor
        // matching the stored center.
        cosFactor=center.cosLatitude();
        cameraPoint.copyFrom(center);

    }

    protected MercatorPoint cameraPoint;

    protected double cosFactor;

    protected float pitchOffset;


    protected float altitude; // altura de la cámara


    protected float baseY;
    protected float range;
    protected float verticalRange;

    protected boolean dirty;
    protected float lastHorizontal;
    protected float lastVertical;

    public void setRange(float range) {
        this.range = range;
    }

    public void setBase(float x, float y){
        this.baseX=x;
        this.baseY=y;
    }

    public ARCamera() {
        this.cameraPoint = new MercatorPoint(0.0,0.0);
        this.cosFactor = 1;
        this.pitchOffset = 0;
        this.altitude = 0;
        this.verticalRange = 0;
        this.range =1000;
        this.dirty=false;
        // The -100000 sentinels differ from any real offset, so the first updateZoomOrientation
        // call reports a change.
        this.lastHorizontal=-100000;
        this.lastVertical=-100000;
        setBase(-100000, -100000);
    }

    public float getBaseY() {
        return baseY;
    }

    /**
     * Selecciona el alcance vertical permitido
     * @param verticalRange El alcance vertical
     */
    public void setVerticalRange(float verticalRange) {
        this.verticalRange = verticalRange;
    }

    public float getRange() {
        return range;
    }

    /**
     * Stretches the range by 1/cos(latitude); at latitude 60 degrees cosFactor is 0.5, so a range
     * of 1000 becomes 2000.
     */
    public double getScaledRange() {
        return range/ cosFactor;
    }

    public float getLastHorizontal() {
        return lastHorizontal;
    }

    /**
     * Stores each offset that differs from the last one and returns true if either did; passing
     * the same pair again returns false.
     */
    public boolean updateZoomOrientation(float desiredHorizontalOffset, float desiredVerticalOffset) {
        boolean result=false;
        if (this.lastHorizontal != desiredHorizontalOffset) {
            result=true;
            this.lastHorizontal = desiredHorizontalOffset;

        }
        if (this.lastVertical != desiredVerticalOffset) {
            result=true;
            this.lastVertical = desiredVerticalOffset;

        }
        return result;
    }

    public double getCosFactor() {
        return cosFactor;
    }

    public float getVerticalRange() {
        return verticalRange;
    }
}
