/*
 * Callbacks through which a ProjectManager reports events to its observers: being attached or
 * detached, changes of index, scale, level and center position, touches on a RouteCache, selection
 * and style updates, user state, added or changed items and visibility. Every method receives the
 * manager that raised the event, so one listener can serve several managers.
 */
package com.meldetec.rutando.rcisneros.cache;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.user.model.User;

import java.util.Set;

public interface MapListener {
	void onAttached(ProjectManager manager);
	void onDetached(ProjectManager manager);

    void onIndexChanged(ProjectManager manager, int index);
    void onScaleChanged(ProjectManager manager, float scale);
    void onLevelChanged(ProjectManager manager, int level);
    void onPositionChanged(ProjectManager manager, final int x, final int y);

    /**
     * The only callback with a result; its boolean goes back to the caller.
     */
    boolean onItemTouched(ProjectManager manager, RouteCache touchedPath);

	void onSelectionChanged(ProjectManager manager, int scope, Set<Object> points);

	void onStyleChanged(ProjectManager manager, int feature, ParamMap styles);

	void onStateChanged(ProjectManager manager, User user);
	void onItemChanged(ProjectManager manager, RouteCache item, int apply);
	void onItemAdded(ProjectManager manager, RouteCache item, GuideDownload guide);
	void onVisibilityChanged(ProjectManager manager, boolean visible);
}
