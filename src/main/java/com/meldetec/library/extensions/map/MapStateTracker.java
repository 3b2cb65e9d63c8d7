/*
 * Compares each new map view state with a private copy of the previous one and exposes the result
 * as zoom, rotation and position change flags plus zoom-limit flags. The change flags start true,
 * so the first state reads as a full change. getScale, getCos and getSin read the copy, so
 * setState must be called before them.
 */
package com.meldetec.library.extensions.map;

public class MapStateTracker {
	private MapViewState mapState = null;
    private boolean belowMaxZoom = false;
    private boolean aboveMinZoom = false;
    private boolean positionChanged = false;
    private boolean zoomChanged = false;
    private boolean rotationChanged = false;
    private double scale;
    private float density;

    public MapStateTracker(){
        // Density 1 leaves the cosine-based scale undivided.
        this(1f);
    }

	public MapStateTracker(float density) {
        scale = 1.f;
        this.density = density;
        positionChanged = true;
        zoomChanged = true;
        rotationChanged = true;
	}
	
	public void setState(MapViewState newState) {
		// The first call only copies and sets the zoom-limit flags. The change flags keep their
		// initial true.
		if (mapState == null) {
            mapState = new MapViewState();
            mapState.copyFrom(newState);
            scale = mapState.getCenter().cosLatitude() / density;
            // Limits use a 0.001 tolerance: with max 18 and zoom 17.9995 the difference is 0.0005,
            // so belowMaxZoom is false.
            belowMaxZoom = newState.getMaxZoom() - newState.getZoom() > 0.001;
            aboveMinZoom = newState.getZoom() - newState.getMinZoom() > 0.001;
        } else {
            zoomChanged = !mapState.hasSameZoom(newState);
            rotationChanged = !mapState.hasSameRotation(newState);

            // A rotation change also counts as a position change
            if (rotationChanged) {
                positionChanged = true;
            } else {
                // hasSameState compares map width, height and center, so a resize also counts as a
                // position change.
                positionChanged = !mapState.hasSameState(newState);
            }
            // Copied only after the comparisons, which need the previous values.
            mapState.copyFrom(newState);

            // Recalculate the scale when the zoom or the position changes
            if (zoomChanged || positionChanged) {
                scale = mapState.getCenter().cosLatitude() / density;
            }
            belowMaxZoom = newState.getMaxZoom() - newState.getZoom() > 0.001;
            aboveMinZoom = newState.getZoom() - newState.getMinZoom() > 0.001;
        }
	}

    public boolean isPositionChanged() {
        return positionChanged;
    }

    public boolean isZoomChanged() {
        return zoomChanged;
    }

    public boolean isRotationChanged() {
        return rotationChanged;
    }

    public double getScale() {
        // Multiplies the density-adjusted latitude cosine by the current resolution.
        return scale * mapState.getResolution();
    }

    public double getCos() {
        return mapState.getCos();
    }


    public double getSin() {
        return mapState.getSin();
    }

    public MapViewState getState() {
        return mapState;
    }

    public boolean isBelowMaxZoom() {
        return belowMaxZoom;
    }

    public boolean isAboveMinZoom() {
        return aboveMinZoom;
    }
}
