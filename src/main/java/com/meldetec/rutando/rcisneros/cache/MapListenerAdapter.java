/*
 * Gives every MapListener callback an empty body, so a subclass overrides only the events it cares
 * about and ignores the rest.
 */
package com.meldetec.rutando.rcisneros.cache;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.user.model.User;

import java.util.Set;

public abstract class MapListenerAdapter implements MapListener {
	@Override
	public void onAttached(ProjectManager manager) {}
	@Override
	public void onDetached(ProjectManager manager) {}

	@Override
	public void onIndexChanged(ProjectManager manager, int index) {}
	@Override
	public void onScaleChanged(ProjectManager manager, float scale) {}
	@Override
	public void onLevelChanged(ProjectManager manager, int level) {}
	@Override
	public void onPositionChanged(ProjectManager manager, int centerX, int centerY) {}

	@Override
	public boolean onItemTouched(ProjectManager manager, RouteCache item) {
		return false;
	}
	@Override
	public void onSelectionChanged(ProjectManager manager, int scope, Set<Object> points) {}
	@Override
	public void onStyleChanged(ProjectManager manager, int feature, ParamMap style) {}

	@Override
	public void onStateChanged(ProjectManager manager, User user) {}
	@Override
	public void onItemAdded(ProjectManager manager, RouteCache item, GuideDownload guide) {}
	@Override
	public void onItemChanged(ProjectManager manager, RouteCache item, int property) {}
	@Override
	public void onVisibilityChanged(ProjectManager manager, boolean visible) {}
}
