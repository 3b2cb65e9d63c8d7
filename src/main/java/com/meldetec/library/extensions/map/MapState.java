/*
 * Holds the requested center, zoom, rotation and screen size and pushes them into a MapViewState.
 * This happens at once while autoUpdate is on, or in batches between beginUpdate and endUpdate.
 * Setters raise change flags that flushPending applies. While snapping is on and the view has a
 * width, updateView keeps the view inside the current MapArea: it moves to another area when the
 * view leaves this one and caps the max zoom by the area's children. setAreas filters, links and
 * prunes areas before choosing the current one. predictView runs the same logic on a copy to
 * forecast center and zoom.
 */
package com.meldetec.library.extensions.map;

import android.graphics.PointF;
import android.util.Pair;

import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.geo.MercatorPoint;

import java.util.ArrayList;
import java.util.Iterator;

public class MapState
{
	private MercatorPoint center; // where the view should center to
	private double zoom;
	private float rotation;
	
	private MapViewState view; // view takes the values from center when flushed
	
	private boolean sizeChanged;
	private boolean centerChanged;
	private boolean zoomChanged;
	private boolean rotationChanged;
	
	private float viewWidth;
	private float viewHeight;
	
	//half width and half height for screen <--> map conversion
	private float halfWidth;
	private float halfHeight;
	
	private boolean snapToArea;
	private boolean centerLocked;
	private MercatorPoint savedCenter;

	private boolean viewChanged;
	private boolean clamped;
	private boolean animating;
	private boolean snapping;
	
	private double maxZoom;
	private double minZoom;
	
	private double baseResolution;
	
	private int lockDepth = 0; //0 = no lock
	private boolean autoUpdate;
	
	private boolean areasSet;
	private boolean overlapping;
	private ArrayList<MapArea> areas;
	private boolean hasAreas;
	private MapArea currentArea;
	
	/**
	 * Flushes other if it is mid-batch, so the copied view includes its pending changes. The areas
	 * list and currentArea are shared by reference, and the copy always starts with autoUpdate on.
	 */
	public MapState(MapState other) {		
		if (!other.autoUpdate)
		{
			other.flush();
		}
		
		center = new MercatorPoint(other.center.mercatorX, other.center.mercatorY);
		savedCenter = new MercatorPoint(other.savedCenter.mercatorX, other.savedCenter.mercatorY);
		centerLocked = other.centerLocked;
		
		rotation = other.rotation;
		zoom = other.zoom;
		areasSet = false;
		autoUpdate = true;
		
		viewHeight = other.viewHeight;
		viewWidth = other.viewWidth;
		halfHeight = other.halfHeight;
		halfWidth = other.halfWidth;
		
		snapToArea = other.snapToArea;
		snapping = other.snapping;
		
		hasAreas = other.hasAreas;
		
		if (hasAreas) {
			areas = other.areas;
			overlapping = other.overlapping;
			currentArea = other.currentArea;	
		}
	
		minZoom = other.minZoom;
		maxZoom = other.maxZoom;
		baseResolution = other.baseResolution;
		
		view = new MapViewState(other.view);	
	}
	
	public MapState() {
		center = new MercatorPoint(0d, 0d);
		savedCenter = new MercatorPoint(0d, 0d);
		
		clamped = false;
		animating = false;
		viewChanged = false;
		areasSet = false;
		autoUpdate = true;
		overlapping = false;
		areas = null;
		hasAreas = false;
		currentArea = null;
		
		viewWidth = 0f;
		viewHeight = 0f;
		halfHeight = 0f;
		halfWidth = 0f;
		
		maxZoom = 28;
		minZoom = 0;
		
		// resolutionAt(z) divides this by 2^z, and MapArea pads its bounds with the same constant
		// over 2^(z+8).
		baseResolution = 4.007501668557849E07 / 256;
		centerLocked = false;
		// currentArea is still null here, so snapping stays false and refreshArea does nothing.
		setSnapToArea(false);
		view = new MapViewState(new MercatorPoint(0d, 0d), viewWidth, viewHeight, 0d, 256, 0f);
	}
	
	/**
	 * Limits are re-applied only when the area actually changes; refreshArea clears currentArea
	 * first to force that.
	 */
	private void setCurrentArea (MapArea area) {
		if (currentArea != area) {
			currentArea = area;			

			applyAreaLimits(area, view);
		}
	}
	
	private void applyAreaLimits(MapArea area, MapViewState viewState) {
		if (isSnapping()) {
			double max = Math.min(area.getMaxZoom(), this.maxZoom);
			// Lowest zoom at which the view still fits inside the area on both axes. Ratios of
			// 1000 (width) and 2000 (height) give res = base/1000, so at that zoom one pixel spans
			// 1000 map units.
			double res = baseResolution / Math.min(currentArea.getWidth() / viewWidth, currentArea.getHeight() / viewHeight);
			
			double min = Math.log(res) * MathConstants.INV_LN2;
			// Keeps the minimum zoom no higher than the new maximum zoom.
			if (min > max)
				min = max;

			viewState.setMaxZoom(max);
			viewState.setMinZoom(min);
			viewState.setTargetZoom(zoom);
		} else {
			viewState.setMaxZoom(this.maxZoom);
			viewState.setMinZoom(this.minZoom);
			viewState.setTargetZoom(zoom);
		}
	}
	
	/**
	 * Copies coordinates into the own center rather than keeping the caller's point; a locked
	 * center also updates savedCenter.
	 */
	private void setTargetCenter(MercatorPoint center) {
		centerChanged = true;
		this.center.mercatorX = center.mercatorX;
		this.center.mercatorY = center.mercatorY;
		
		if (centerLocked)
		{
			savedCenter.mercatorX = this.center.mercatorX;
			savedCenter.mercatorY = this.center.mercatorY;
		}
		
		if (autoUpdate) {
			flushPending();
			updateView(false);
		}
	}
	
	/**
	 * Does nothing unless forced or snapping; setAreas forces it once currentArea is set.
	 */
	private void updateView(boolean force) {		
		if (!(force || isSnapping()))
			return;
		
		viewChanged = false;
		clamped = false;
		
		boolean constrain;
		
		// First preference is an area that fully contains the view, then one that contains the
		// view's center (still constrained). If neither exists, the nearest area center wins.
		if (!currentArea.containsView(view)) {
			constrain = true;
			if (overlapping) {
				boolean found = false;
				for (MapArea area : areas) {
					if (area.containsView(view)) {
						setCurrentArea(area);					
						found = true;
						constrain = false;
						break;
					} else if (area.containsPoint(view.getCenter())) {
						setCurrentArea(area);
						found = true;
						break;
					}
				}

				if (!found) {		
					//search for the closest
					double dist, min = 9e20;
					MapArea closest = areas.get(0);
					for (MapArea area : areas) { 
						dist = area.getCenter().squaredDistanceTo(view.getCenter());
						if (dist < min) {
							min = dist;
							closest = area;
						}
					}
					setCurrentArea(closest);
				}
			}		
		
			if (constrain) {
				viewChanged = true;
				currentArea.constrain(view, centerLocked, view.isLogScale());		
			}
		}
		
		// Child areas can raise or lower the zoom cap. In log scale it is only ever raised.
		if (currentArea.hasChildren()) {
			double maxZoom = Math.min(currentArea.maxZoomFor(view), this.maxZoom);
			if (Math.abs(maxZoom - view.getMaxZoom()) > 0.0001 && (!view.isLogScale() || maxZoom > view.getMaxZoom())) {
				view.setMaxZoom(maxZoom);
				view.refresh();
			} 
			clamped = zoom > maxZoom;	
		}
	}

	
	/**
	 * A full-containment match ends the scan. Otherwise the first area containing the center is
	 * kept, and the nearest area center is the last resort.
	 */
	private MapArea findBestArea() {
		MapArea pivot = null;
		
		for (MapArea area : areas) {
			if (area.containsView(view)) {
				pivot = area;
				break;
			} else if (pivot == null && area.containsPoint(view.getCenter())) {
				pivot = area;
			}
		}
		
		if (pivot == null) {		
			//search for the closest
			double dist, min = 9e20;
			for (MapArea area : areas) { 
				dist = area.getCenter().squaredDistanceTo(view.getCenter());
				if (dist < min) {
					min = dist;
					pivot = area;
				}
			}
		}
		
		return pivot;
	}
	
	private void refreshArea() {
		if (isSnapping()) {
			MapArea current = currentArea;
			currentArea = null;
			setCurrentArea(current);
		}
	}
	private void markSizeChanged() {
		sizeChanged = true;
		if (autoUpdate)
		{ 
			flushPending();
			updateView(false);
		}
	}
	
	private void markZoomChanged() {
		zoomChanged = true;
		if (autoUpdate)
		{ 
			flushPending();
			updateView(false);
		}
	}
	
	private void markRotationChanged() {
		rotationChanged = true;
		if (autoUpdate){
			flushPending();
			updateView(false);
		}
	}
	
	/**
	 * Returns whether anything was pending. The size change comes last so refreshArea recomputes
	 * limits with the view's new screen size.
	 */
	private boolean flushPending() {
		boolean pending = centerChanged || rotationChanged || zoomChanged || sizeChanged;
		
		if (centerChanged) {
			view.setCenter(center);
			centerChanged = false;
		}
		if (rotationChanged) {
			view.setRotation(rotation);
			rotationChanged = false;
		}
		if (zoomChanged) {
			view.setTargetZoom(zoom);
			zoomChanged = false;
		}

		if (sizeChanged) {
			view.setScreenSize(viewWidth, viewHeight);
			refreshArea();
			sizeChanged = false;
		}
		
		return pending;
	}

	public MercatorPoint getCenter() {
		return view.getCenter();
	}
	
	public MercatorPoint screenToMap (PointF screenPoint, MercatorPoint destination) {
		return view.fromScreenInto(screenPoint, halfWidth, halfHeight, destination);
	}
	
	public MercatorPoint translatePoint (MercatorPoint mapPoint, float dx, float dy) {
		return view.translateBy(mapPoint, dx, dy);
	}

	/**
	 * Compares against the stored target before clamping. Clamping to minZoom..maxZoom is skipped
	 * in log scale.
	 */
	public void setZoom(double zoom) {
		if (this.zoom != zoom) {
			if (!view.isLogScale()) {
				//clamp to the zoom limits
				if (zoom < minZoom)
					zoom = minZoom;
				else if (zoom > maxZoom)
					zoom = maxZoom;
			}
			
			this.zoom = zoom;
			markZoomChanged();	
		}
	}
	
	public void setRotation(float rotation) { 
		this.rotation = rotation; 
		markRotationChanged();
	}
	
	public void setViewSize (float width, float height) {
		if (viewHeight != height || viewWidth != width) {
			viewHeight = height;
			viewWidth = width;
			
			halfWidth = width * 0.5f;
			halfHeight = height * 0.5f;
			
			markSizeChanged();
		}
	}
	
	/**
	 * Compares with the view's current center, not with any pending target.
	 */
	public void setCenter(MercatorPoint center) {		
		if (!center.equals(view.getCenter()))
			setTargetCenter(center);
	}
	
	/**
	 * Keeps only areas whose level range overlaps minZoom..maxZoom; with maxZoom 12, an area
	 * spanning levels 14..18 is dropped. The rest are linked and covered ones removed, and if none
	 * remain the method recurses with null to reset.
	 */
	public void setAreas (ArrayList<MapArea> areas) {
		areasSet = true;
		hasAreas = areas != null && areas.size() > 0;
		
		if (hasAreas) {
			//exclude non-visible areas
			this.areas = new ArrayList<MapArea>(areas.size());
			for (MapArea item : areas) {
				if (maxZoom >= item.getMinLevel() && minZoom <= item.getMaxLevel()) {
					this.areas.add(item);
				}
			}
			
			for (MapArea area : this.areas) {
				area.linkChildren(this.areas);
			}
			
			//discard fully covered areas
			Iterator<MapArea> it = this.areas.iterator();
			while (it.hasNext()) {
				if (it.next().isCovered()) {
					it.remove();
				}
			}

			overlapping = this.areas.size() > 1;
			if (this.areas.isEmpty()) {
				setAreas(null);
				return;
			}

			if (overlapping) {
				setCurrentArea(findBestArea());
			} else {
				setCurrentArea(this.areas.get(0));
			}
			// Re-evaluates snapping now that currentArea is non-null.
			setSnapToArea(snapToArea);
			
			updateView(true);
		} else {
			this.areas = null;
			overlapping = false;
			currentArea = null;
			snapping = false;
		}
	}
	
	public void setCenterLocked(boolean locked) {
		centerLocked = locked;
		
		if (centerLocked) {
			savedCenter.mercatorX = center.mercatorX;
			savedCenter.mercatorY = center.mercatorY;
		}
	}
	
	public boolean isVisibleAt (MercatorPoint point, double zoomLevel) {		
		return view.getBounds().scale(zoomLevel).contains(point);
	}
	
	/**
	 * Works on a copy whose view limits reset to 0..28. Center and zoom are set while the copy's
	 * view is paused, and area logic runs only if the copy is snapping.
	 */
	public Pair<MercatorPoint, Double> predictView (MercatorPoint center, double zoom) {
		//predicts the map state for a certain center and zoom
		
		MapState state = new MapState(this);
		
		state.reset();
		state.view.pause();
		
		state.view.setCenter(center);
		state.view.setTargetZoom(zoom);
		
		state.view.resume();
		
		if (state.isSnapping())
			state.updateView(false);
		
		return new Pair<MercatorPoint,Double>(state.getCenter(), Double.valueOf(state.getZoom()));
	}
	
	public void setResolution(double resolution) {
		if (resolution != view.getResolution()) {			
			// Zoom is log2(base / resolution); a resolution of base/1024 yields zoom 10.
			setZoom(Math.log(baseResolution / resolution) * MathConstants.INV_LN2);
		}
	}
	
	public void panBy(float distanceX, float distanceY) {
		setTargetCenter(view.screenOffsetToCoords(distanceX, distanceY)); 
	}
	
	public void setSnapToArea(boolean status) {
		snapToArea = status;	
		snapping = currentArea != null && snapToArea;
		
		refreshArea();
	}
	
	public boolean isCenterLocked() {
		return centerLocked;
	}
	
	/**
	 * Without areas every point counts as visible. Otherwise the current area is tested first,
	 * then the others.
	 */
	public boolean isPointVisible(MercatorPoint point) {
		boolean found;
		
		if (hasAreas) {
			found = currentArea.containsPoint(point);
			if (!found && overlapping) {	
				for (MapArea area : areas) {
					if (area != currentArea &&
						area.containsPoint(point))
					{
						found = true;
						break;
					}					
				}
			}
		} else {
			found = true;
		}
		
		return found;
	}
		
	public float getRotation()
	{
		return rotation;
	}

	/**
	 * Only raises the view's minimum; a lower value leaves the view's limit as it was.
	 */
	public void setMinZoom(double minZoom) {
		this.minZoom = minZoom;
		if (view.getMinZoom() < minZoom)
			view.setMinZoom(minZoom);
	}
	
	public double getZoom()
	{
		return view.getZoom();
	}

	public void setMaxZoom(double maxZoom) {
		this.maxZoom = maxZoom;
		if (view.getMaxZoom() > maxZoom)
			view.setMaxZoom(maxZoom);
	}
	
	public double getResolution() {
		return view.getResolution();
	}
	
	public double resolutionAt(double zoom) {
		return baseResolution / Math.pow(2, zoom);
	}
	
	/**
	 * Requires a non-zero width, which applyAreaLimits divides by, so area logic waits until the
	 * view has been sized.
	 */
	public boolean isSnapping() {
		return snapping && viewWidth > 0d;
	}

	public double getMinZoom() {
		return minZoom;
	}
	
	public double getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Calls nest through lockDepth; each must be matched by endUpdate.
	 */
	public void beginUpdate() {
		//begins an update cycle for the view state
		//while an update cycle has not been ended
		//changes are not applied to the view

		if (lockDepth == 0) {
			sizeChanged = false;
			// Clears the pending flags at the first begin call; nested calls keep them.
			rotationChanged = false;
			centerChanged = false;
			zoomChanged = false;
		}
		autoUpdate = false;
		
		//view will be locked at the first begin call
		//and unlocked at the last end call
		if (lockDepth == 0)
			view.pause();
		lockDepth++;
	}

	/**
	 * The view is refreshed only when a change was pending.
	 */
	public void flush() {
		if (flushPending())
		{
			view.refresh();
			
			if (isSnapping())
				updateView(false);		
		} 	
	}
	/**
	 * Every endUpdate flushes, but only the outermost one resumes the view and restores
	 * autoUpdate.
	 */
	public void endUpdate() {
		flush();
		lockDepth--;
		
		if (lockDepth == 0) {
			view.resume();
			autoUpdate = true;
		}
	}

	public MapViewState getView() {
		return view;
	}

	/**
	 * Resets only the view's limits; this object's minZoom and maxZoom are untouched.
	 */
	public void reset() {
		view.setMaxZoom(28);
		view.setMinZoom(0);
	}
}
