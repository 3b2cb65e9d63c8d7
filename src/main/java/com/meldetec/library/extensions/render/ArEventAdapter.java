/*
 * Gives every ARListener callback an empty default, so a listener subclass overrides only the
 * events it needs.
 */
package com.meldetec.library.extensions.render;

import java.util.ArrayList;

public abstract class ArEventAdapter implements ARListener {
	@Override
	public void onFrame(JGARView view) {
	}

	@Override
	public void onOrientationChanged(JGARView view, float azimuth, float tilt) {
	}

	@Override
	public void onItemsFound(JGARView view, ArrayList<ARItem> items) {
	}

	@Override
	public void onBusyChanged(JGARView view, boolean busy) {
	}

	@Override
	public boolean onItemTouched(JGARView view, ARItem item) {
		// The default touch handler does nothing and reports true.
		return true;
	}

	@Override
	public void onZoomChanged(JGARView view, float minZoom, float maxZoom) {
	}
	@Override
	public void onItemsHidden(JGARView view, ArrayList<ARItem> items) {
	}
}
