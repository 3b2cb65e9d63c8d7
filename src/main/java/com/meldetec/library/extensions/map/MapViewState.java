package com.meldetec.library.extensions.map;

import android.graphics.PointF;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.geo.MercatorPoint;

/**
 * Class to save view state information
 */
public class MapViewState {
    /** True if the state should be recalculated when changed */
    private boolean ready;
    /** Center of the screen in the map environment. */
    private MercatorPoint center = new MercatorPoint(0, 0);
    /** True if the screen is rotated. */
    private boolean rotated;
    /** Rotation in radians. The top of the screen is point up when the angle is zero */
    private float rotationAngle;
    /** <code>Math.cos(rotationAngle)</code>. It's used to optimize the refresh. */
    private double cosRotation;
    /** <code>Math.sin(rotationAngle)</code>. It's used to optimize the refresh. */
    private double sinRotation;
    /** Boundaries that contain all the screen bounds, considering the rotation */
    private BoundingBox bounds = new BoundingBox();
    /** 0 -> (0,0) , 1 -> (screenWidth, 0) , 2 -> (screenWidth, screenHeight) , 3 -> (0, screenHeight) */
    private MercatorPoint[] corners = new MercatorPoint[4];
    /** Screen width in pixels */
    private float screenWidth;
    /** Screen height in pixels */
    private float screenHeight;
    /** Zoom level */
    private double zoom;
    /** Requested zoom, before it is limited to the zoom range */
    private double targetZoom;
    /** Pixel size in Mercator coordinates */
    private double resolution;
    /**
     * Reciprocal of resolution, kept in step with it so the screen projections can multiply
     * instead of divide.
     */
    private double inverseResolution;
    /** True when the requested zoom is out of range and the log scale is used */
    private boolean clamped;
    /**
     * Zoom range applied by updateZoom; the full constructor sets it to 0..28.
     */
    private double minZoom;
    private double maxZoom;
    /**
     * With logScale an out-of-range zoom is eased by log10 instead of being cut at the limit;
     * noLogClamp then leaves it as requested.
     */
    private boolean logScale;
    private boolean noLogClamp;
    /** Pixel size at zoom 0. */
    private double worldSize;
    /**
     * Map extent covered by the screen (screen size times resolution), written only by
     * updateCorners.
     */
    private double mapWidth;
    private double mapHeight;
    /**
     * Dirty flags let setters only mark work while not ready; refresh applies it later.
     */
    private boolean boundsDirty;
    private boolean zoomDirty;

    /**
     * Leaves ready false, so setters only set the dirty flags. The corners are created here
     * because updateCorners and copyFrom write into them in place.
     */
    public MapViewState() {
        for (int j = 0; j < 4; j++) {
            corners[j] = new MercatorPoint(0, 0);
        }
    }

    /**
     * Create a new state
     * @param mp Center for the map
     * @param sw screenWidth in pixels
     * @param sh screenHeight in pixels
     * @param zoom First zoom provided
     * @param size Size in pixels of the world at zoom 0
     * @param rotationAngle 0 means the top of the screen point up
     */
    public MapViewState(MercatorPoint mp, float sw, float sh, double zoom, int size, float rotationAngle) {
        this();
        this.ready = true;
        center.mercatorX = mp.mercatorX;
        center.mercatorY = mp.mercatorY;

        // Example: size 256 gives about 156543 units per pixel at zoom 0.
        worldSize = 4.007501668557849E07 / size;

        screenWidth = sw;
        screenHeight = sh;
        this.zoom = zoom;
        targetZoom = zoom;
        // Each zoom level halves the pixel size, e.g. zoom 2 gives worldSize / 4.
        resolution = worldSize / Math.pow(2, this.zoom);
        inverseResolution = 1d / resolution;

        this.rotationAngle = rotationAngle;
        rotated = this.rotationAngle != 0;
        updateRotation();
        minZoom = 0;
        maxZoom = 28;
        logScale = false;
        noLogClamp = false;
        // ready is already true, so the bounds are computed right away.
        invalidateBounds();
    }

    /**
     * Create a new state
     * @param toCopy Object with the source of the data
     */
    @SuppressWarnings("CopyConstructorMissesField")
    public MapViewState(MapViewState toCopy) {
        this();
        copyFrom(toCopy);
        targetZoom = toCopy.targetZoom;
    }

    /**
     * Update sine and cosine after a rotation change
     */
    private void updateRotation() {
        // Sine and cosine are cached so projecting each point needs no trigonometry.
        if (rotated) {
            cosRotation = Math.cos(rotationAngle);
            sinRotation = Math.sin(rotationAngle);
        } else {
            cosRotation = 1;
            sinRotation = 0;
        }
        invalidateBounds();
    }

    /**
     * The state has changed, the screen bound will be recalculated on request
     */
    private void invalidateBounds() {
        boundsDirty = true;
        // While paused only the flag is set; refresh or resume recompute.
        if (ready) {
            updateCorners();
        }
    }

    /**
     * The state has changed, the zoom will be recalculated on request
     */
    private void invalidateZoom() {
        zoomDirty = true;
        if (ready) {
            updateZoom();
        }
    }

    /**
     * The state has changed. The bounds are recalculated now
     */
    private void updateCorners() {
        // Rotated: the four screen corners are rotated about the center and bounds becomes the
        // axis-aligned box around them. Unrotated: bounds is written directly and corners keep
        // their previous values.
        if (boundsDirty) {
            mapWidth = screenWidth * resolution;
            mapHeight = screenHeight * resolution;
            final double hMapWidth = mapWidth * 0.5f;
            final double hMapHeight = mapHeight * 0.5f;

            if (rotated) {
                corners[0].mercatorX = center.mercatorX - cosRotation * hMapWidth - sinRotation * hMapHeight;
                corners[0].mercatorY = center.mercatorY - sinRotation * hMapWidth + cosRotation * hMapHeight;
                corners[1].mercatorX = center.mercatorX + cosRotation * hMapWidth - sinRotation * hMapHeight;
                corners[1].mercatorY = center.mercatorY + sinRotation * hMapWidth + cosRotation * hMapHeight;
                corners[3].mercatorX = center.mercatorX - cosRotation * hMapWidth + sinRotation * hMapHeight;
                corners[3].mercatorY = center.mercatorY - sinRotation * hMapWidth - cosRotation * hMapHeight;
                corners[2].mercatorX = center.mercatorX + cosRotation * hMapWidth + sinRotation * hMapHeight;
                corners[2].mercatorY = center.mercatorY + sinRotation * hMapWidth - cosRotation * hMapHeight;
                bounds.setFromPoints(corners);
            } else {
                bounds.minX = center.mercatorX - hMapWidth;
                bounds.maxX = center.mercatorX + hMapWidth;
                bounds.minY = center.mercatorY - hMapHeight;
                bounds.maxY = center.mercatorY + hMapHeight;
            }
            boundsDirty = false;
        }
    }

    /**
     * The state has changed. The zoom is recalculated now
     */
    private void updateZoom() {
        if (zoomDirty) {
            double targetZoom = this.targetZoom;
            // Example with minZoom 0 and log scale: target -9 gives 0 - log10(10) = -1. With
            // maxZoom 28, target 37 gives 29. At the limit itself log10(1) = 0, so the curve has
            // no jump.
            clamped = false;

            if (targetZoom < minZoom) {
                clamped = logScale;
                if (logScale) {
                    // clamped stays true even though the value is left unchanged.
                    if (!noLogClamp) {
                        targetZoom = minZoom - Math.log10(minZoom + 1 - targetZoom);
                    }
                } else {
                    targetZoom = minZoom;
                }
            } else if (targetZoom > maxZoom) {
                clamped = logScale;
                if (logScale) {
                    if (!noLogClamp) {
                        targetZoom = maxZoom + Math.log10(targetZoom + 1 - maxZoom);
                    }
                } else {
                    targetZoom = maxZoom;
                }
            }

            // Resolution and bounds are recomputed only when the effective zoom actually changes.
            if (targetZoom != zoom) {
                this.zoom = targetZoom;
                resolution = worldSize / Math.pow(2, zoom);
                inverseResolution = 1d / resolution;
                invalidateBounds();
            }
            zoomDirty = false;
        }
    }

    public PointF toScreenPoint(MercatorPoint p, float halfScreenWidth, float halfScreenHeight, float scaleFactor) {
        return toScreen(p, halfScreenWidth, halfScreenHeight, new PointF(), scaleFactor);
    }

    /**
     * Mercator y grows north and screen y grows down, hence center minus p. Writes into out to
     * avoid an allocation per point.
     */
    public PointF toScreen(MercatorPoint p, float halfScreenWidth, float halfScreenHeight, PointF out, float scaleFactor) {
        if (rotated) {
            double x = (p.mercatorX - center.mercatorX) * inverseResolution * scaleFactor;
            double y = (center.mercatorY - p.mercatorY) * inverseResolution * scaleFactor;
            out.set((float) (cosRotation * x + sinRotation * y) + halfScreenWidth, (float) (y * cosRotation - x * sinRotation) + halfScreenHeight);
        } else {
            out.set((float) ((p.mercatorX - center.mercatorX) * inverseResolution * scaleFactor) + halfScreenWidth, (float) ((center.mercatorY - p.mercatorY) * inverseResolution * scaleFactor) + halfScreenHeight);
        }
        return out;
    }

    /**
     * Pixel offset from the center with y not flipped and no half-screen shift.
     */
    public PointF toScreenDelta(MercatorPoint p, PointF out) {
        if (rotated) {
            double x = (p.mercatorX - center.mercatorX) * inverseResolution;
            double y = (p.mercatorY - center.mercatorY) * inverseResolution;
            out.set((float) (cosRotation * x - sinRotation * y), (float) (cosRotation * y + sinRotation * x));
        } else {
            out.set((float) ((p.mercatorX - center.mercatorX) * inverseResolution), (float) ((p.mercatorY - center.mercatorY) * inverseResolution));
        }
        return out;
    }

    public MercatorPoint getCenter() {
        return center;
    }

    public MercatorPoint fromScreen(PointF screenCoordinates, float halfScreenWidth, float halfScreenHeight) {
        return fromScreenInto(screenCoordinates, halfScreenWidth, halfScreenHeight, new MercatorPoint(0, 0));
    }

    /**
     * Inverse of toScreen with scaleFactor 1.
     */
    public MercatorPoint fromScreenInto(PointF screenCoordinates, float halfScreenWidth, float halfScreenHeight, MercatorPoint out) {
        if (rotated) {
            out.set(center.mercatorX + (screenCoordinates.x - halfScreenWidth) * resolution * cosRotation + (halfScreenHeight - screenCoordinates.y) * resolution * sinRotation,
                    center.mercatorY - (screenCoordinates.x - halfScreenWidth) * resolution * sinRotation + (halfScreenHeight - screenCoordinates.y) * resolution * cosRotation);
        } else {
            out.set(center.mercatorX + (screenCoordinates.x - halfScreenWidth) * resolution,
                    center.mercatorY + (halfScreenHeight - screenCoordinates.y) * resolution);
        }
        return out;
    }

    /**
     * Get a new center location for the screen coordinates
     * @param out Point for the output
     * @param screenCoordinatesX X location relative to the center
     * @param screenCoordinatesY Y location relative to the center
     * @return out
     */
    public MercatorPoint translate(MercatorPoint out, float screenCoordinatesX, float screenCoordinatesY) {
        if (rotated) {
            out.set(center.mercatorX + screenCoordinatesX * resolution * cosRotation - screenCoordinatesY * resolution * sinRotation,
                    center.mercatorY - screenCoordinatesY * resolution * cosRotation - screenCoordinatesX * resolution * sinRotation);
        } else {
            out.set(center.mercatorX + screenCoordinatesX * resolution,
                    center.mercatorY - screenCoordinatesY * resolution);
        }
        return out;
    }

    /**
     * Get a new center location for the screen coordinates, based on the center location
     * @param centerLoc Reference point
     * @param screenCoordinatesX X location relative to the reference point
     * @param screenCoordinatesY Y location relative to the reference point
     * @param out Point for the output
     * @return out
     */
    public MercatorPoint translateInto(MercatorPoint centerLoc, float screenCoordinatesX, float screenCoordinatesY, MercatorPoint out) {
        if (rotated) {
            out.set(centerLoc.mercatorX + screenCoordinatesX * resolution * cosRotation - screenCoordinatesY * resolution * sinRotation,
                    centerLoc.mercatorY - screenCoordinatesX * resolution * sinRotation - screenCoordinatesY * resolution * cosRotation);
        } else {
            out.set(centerLoc.mercatorX + screenCoordinatesX * resolution, centerLoc.mercatorY - screenCoordinatesY * resolution);
        }
        return out;
    }

    /**
     * Set the new zoom
     * @param newZoom Requested zoom level
     */
    public void setTargetZoom(double newZoom) {
        this.targetZoom = newZoom;
        invalidateZoom();
    }

    /**
     * Update the center location with the given coordinates
     * @param x Easting
     * @param y Northing
     */
    public void setCenterCoords(double x, double y) {
        center.translate(x, y);
        invalidateBounds();
    }

    /**
     * Set the rotation angle
     * @param rotationAngle 0 -> The screen top points up
     */
    public void setRotation(float rotationAngle) {
        // Exact float comparison. rotated is false only for an angle of exactly zero.
        if (this.rotationAngle != rotationAngle) {
            this.rotationAngle = rotationAngle;
            rotated = this.rotationAngle != 0;
            updateRotation();
        }
    }

    public void setScreenSize(float width, float height) {
        if (screenHeight != height || screenWidth != width) {
            screenHeight = height;
            screenWidth = width;
            invalidateBounds();
        }
    }

    public void setCenter(MercatorPoint newCenter) {
        this.center.mercatorX = newCenter.mercatorX;
        this.center.mercatorY = newCenter.mercatorY;
        invalidateBounds();
    }

    /**
     * Applies a matrix rotation to the 4 corners of the screen, then the new corners are transformed into a {@link BoundingBox} object.
     * @param bounds Where the bounds should be written
     * @return bounds
     */
    public BoundingBox rotatedBounds(BoundingBox bounds) {
        // Rotates the stored corners about the origin, not the center, and allocates new points on
        // every call.
        MercatorPoint[] newCorner = new MercatorPoint[4];
        for (int i = 0; i < 4; i++) {
            newCorner[i] = new MercatorPoint(cosRotation * corners[i].mercatorX - sinRotation * corners[i].mercatorY, sinRotation * corners[i].mercatorX + cosRotation * corners[i].mercatorY);
        }
        bounds.setFromPoints(newCorner);
        return bounds;
    }

    public PointF toScreenPosition(MercatorPoint point) {
        return toScreenDelta(point, new PointF());
    }

    /**
     * Ignores rotation.
     */
    public PointF toScreenDeltaFlat(MercatorPoint gmp, PointF screenPosition) {
        screenPosition.set((float) ((gmp.mercatorX - center.mercatorX) * inverseResolution), (float) ((gmp.mercatorY - center.mercatorY) * inverseResolution));
        return screenPosition;
    }

    public MercatorPoint translateBy(MercatorPoint point, float deltaX, float deltaY) {
        return translateInto(point, deltaX, deltaY, new MercatorPoint(0, 0));
    }

    public boolean hasSameZoom(MapViewState mapState) {
        return zoom == mapState.zoom;
    }

    public boolean hasSameRotation(MapViewState mapState) {
        return rotationAngle == mapState.rotationAngle;
    }

    public boolean hasSameState(MapViewState mapState) {
        // Zoom is compared only through mapWidth and mapHeight, and rotation is not compared at
        // all.
        return mapWidth == mapState.mapWidth && mapHeight == mapState.mapHeight && center.equals(mapState.center);
    }

    public double getZoom() {
        return zoom;
    }

    public MercatorPoint screenOffsetToCoords(float offsetX, float offsetY) {
        return translate(new MercatorPoint(0, 0), offsetX, offsetY);
    }

    public void setMinZoom(double newMinZoom) {
        if (minZoom != newMinZoom) {
            boolean belowMinimum = targetZoom < minZoom;
            minZoom = newMinZoom;
            // Re-applies the requested zoom when it fell below the old minimum or falls below the new one.
            if (belowMinimum || targetZoom < minZoom) {
                setTargetZoom(targetZoom);
            }
        }
    }

    public double getResolution() {
        return resolution;
    }

    public void setMaxZoom(double newMaxZoom) {
        if (maxZoom != newMaxZoom) {
            // Read before the change, so a zoom at or past the old maximum is re-evaluated against
            // the new one.
            boolean atMaximum = targetZoom >= maxZoom;
            maxZoom = newMaxZoom;
            if (atMaximum || targetZoom > maxZoom) {
                setTargetZoom(targetZoom);
            }
        }
    }

    public double getMapWidth() {
        return mapWidth;
    }

    /**
     * targetZoom, logScale, noLogClamp, clamped and zoomDirty are not copied and keep this
     * object's values. Corners are copied only for a rotated source.
     */
    public void copyFrom(MapViewState mapState) {
        this.ready = mapState.ready;
        this.center.mercatorX = mapState.center.mercatorX;
        this.center.mercatorY = mapState.center.mercatorY;
        this.rotationAngle = mapState.rotationAngle;
        this.cosRotation = mapState.cosRotation;
        this.sinRotation = mapState.sinRotation;
        this.bounds.copyFrom(mapState.bounds);
        this.screenWidth = mapState.screenWidth;
        this.screenHeight = mapState.screenHeight;
        this.zoom = mapState.zoom;
        this.resolution = mapState.resolution;
        this.inverseResolution = mapState.inverseResolution;
        this.minZoom = mapState.minZoom;
        this.maxZoom = mapState.maxZoom;
        this.worldSize = mapState.worldSize;
        this.mapWidth = mapState.mapWidth;
        this.mapHeight = mapState.mapHeight;
        this.boundsDirty = mapState.boundsDirty;
        this.rotated = mapState.rotated;

        if (this.rotated) {
            for (int i = 0; i < 4; i++) {
                this.corners[i].mercatorX = mapState.corners[i].mercatorX;
                this.corners[i].mercatorY = mapState.corners[i].mercatorY;
            }
        }
    }

    public double zoomToResolution(double targetZoom) {
        return worldSize / Math.pow(2.0, targetZoom);
    }

    public double getMapHeight() {
        return mapHeight;
    }

    /**
     * Same formula scaleResolution uses to derive zoom from a resolution.
     */
    public double resolutionToZoom(double res) {
        return (Math.log(worldSize / res) * MathConstants.LOG2_FACTOR);
    }

    public double getBoundsWidth() {
        return bounds.width();
    }

    /**
     * A factor of 2 zooms out one level. Factors below 1e-7, including zero and negatives, reset
     * to maxZoom. This bypasses updateZoom: no clamping, targetZoom unchanged and bounds not
     * invalidated.
     */
    public void scaleResolution(double zoomLevel) {
        if (zoomLevel < 0.0000001) {
            zoom = maxZoom;
            resolution = worldSize / Math.pow(2.0, zoom);
            inverseResolution = 1d / resolution;
        } else {
            resolution *= zoomLevel;
            inverseResolution = 1d / resolution;
            zoom = (Math.log(worldSize / resolution) * MathConstants.LOG2_FACTOR);
        }
    }

    public double getBoundsHeight() {
        return bounds.height();
    }

    public float getRotation() {
        return rotationAngle;
    }

    public boolean isRotated() {
        return rotated;
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public boolean isLogScale() {
        return this.logScale;
    }

    public double getCos() {
        return cosRotation;
    }

    public double getSin() {
        return sinRotation;
    }

    /**
     * While paused, setters only mark state dirty.
     */
    public void pause() {
        this.ready = false;
    }

    /**
     * Zoom first: a new zoom changes resolution and marks the bounds, which updateCorners then
     * uses.
     */
    public void refresh() {
        updateZoom();
        updateCorners();
    }

    public void resume() {
        this.ready = true;
        refresh();
    }
}
