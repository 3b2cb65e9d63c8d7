/*
 * Mirrors an ARCamera: each updateFrom copies only the values that differ, caches cos and sin of
 * the changed angles, and sets change flags per group. When the camera point or range changes, it
 * rebuilds a bounding box around the point and the tile range at level 18 that covers it. Callers
 * run updateFrom, then read the flags, hasChanges and the cached values.
 */
package com.meldetec.library.extensions.render;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.geo.TileRange;

public class PoseState extends ARCamera {
	private float rollCos;
	private float rollSin;
	private double angleCos;
	private double angleSin;
	private double tiltCos;
	private double tiltSin;
	private boolean rotationChanged;
	private boolean positionChanged;
	private boolean imageChanged;
	private boolean scaleChanged;
	private boolean zChanged;
	private float opacity = 0.0f;
	private BoundingBox transform;
	private TileRange projection;
	
	public PoseState() {
		super();
		// These start values make the first updateFrom with any other range, altitude or
		// verticalRange mark them as changed.
		range = 0.0f;
		altitude = -1f;
		zChanged = false;
		transform = new BoundingBox();
		projection = new TileRange();
		verticalRange = -1000.0f;
	}

	public void updateFrom(ARCamera camera) {
		// Reset on every call so the flag reports only this update. The other flags, except
		// zChanged, are reassigned below.
		rotationChanged = false;
		if (lastHorizontal != camera.lastHorizontal) {
			lastHorizontal = camera.lastHorizontal;
			angleCos = Math.cos(MathConstants.HEADING_OFFSET - lastHorizontal);
			angleSin = Math.sin(MathConstants.HEADING_OFFSET - lastHorizontal);
			rotationChanged = true;
		}
		if (lastVertical != camera.lastVertical) {
			lastVertical = camera.lastVertical;
			tiltCos = Math.cos(lastVertical);
			tiltSin = Math.sin(lastVertical);
			rotationChanged = true;
		}
		imageChanged = !cameraPoint.equals(camera.cameraPoint);
		if (imageChanged) {
			cosFactor = camera.cosFactor;
			cameraPoint.copyFrom(camera.cameraPoint);
		}
		// Range changes of 0.0001 or less are ignored and trigger no rebuild.
		scaleChanged = Math.abs(range - camera.range) > 0.0001;
		if (scaleChanged) range = camera.range;
		positionChanged = baseX != camera.baseX || baseY != camera.baseY;
		if (positionChanged) {
			baseX = camera.baseX;
			baseY = camera.baseY;
		}
		// zChanged is recomputed only while dirty is set; otherwise it keeps its previous value,
		// which is why hasChanges also checks dirty.
		if (dirty) {
			zChanged = Math.abs(altitude - camera.altitude) > 0.0001;
			if (zChanged) {
				altitude = camera.altitude;
			}
		}
		// Example: range 1000 with cosFactor 0.5 passes 2000 to setAroundPoint. cosFactor is only
		// taken when the camera point changes.
		if (scaleChanged || imageChanged) {
			transform.setAroundPoint(cameraPoint, range / cosFactor);
			projection.setFromBounds(transform, 18);
		}
		if (verticalRange != camera.verticalRange) {
			verticalRange = camera.verticalRange;
			rollCos = (float)Math.cos(verticalRange);
			rollSin = (float)Math.sin(verticalRange);
			rotationChanged = true;
		}
	}
	
	public void setOpacity(float value) {
		opacity = value;
	}
	public float getOpacity() {
		return opacity;
	}
	public double getAngleCos() {
		return angleCos;
	}
	public double getAngleSin() {
		return angleSin;
	}
	public double getTiltCos() {
		return tiltCos;
	}
	public double getTiltSin() {
		return tiltSin;
	}
	public boolean isRotationChanged() {
		return rotationChanged;
	}
	public boolean isPositionChanged() {
		return positionChanged;
	}
	public boolean isImageChanged() {
		return imageChanged;
	}
	public boolean isScaleChanged() {
		return scaleChanged;
	}
	public boolean isZChanged() {
		return zChanged;
	}
	public BoundingBox getTransform() {
		return transform;
	}
	public TileRange getProjection() {
		return projection;
	}
	public boolean hasChanges() {
		return rotationChanged || positionChanged || imageChanged
				|| scaleChanged || (dirty && zChanged);
	}
	public float getRollCos() {
		return rollCos;
	}
	public float getRollSin() {
		return rollSin;
	}
}
