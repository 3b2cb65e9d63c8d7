/*
 * Declares the events a guide item adapter reports to its owner: a row's selection turning on or
 * off, and a click on an action of an item.
 */
package com.meldetec.rutando.rcisneros.guide;

import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

public interface GuideAdapterListener {
    //EVENTS
    void onSelectionChanged(GuideItemAdapter adapter, int position, boolean selected);

    void onItemClick(GuideItemAdapter adapter, RouteCache item, int index);
}
