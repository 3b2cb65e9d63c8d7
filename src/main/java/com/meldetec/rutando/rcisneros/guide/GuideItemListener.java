/*
 * Callbacks a swipe holder sends its owner: swipe start, action clicks with an action code, and
 * open state changes.
 */
package com.meldetec.rutando.rcisneros.guide;

public interface GuideItemListener {
    void onSwipeStart(SwipeGuideHolder holder);
    void onActionClick(SwipeGuideHolder holder, int action);
    void onOpenChanged(SwipeGuideHolder holder, boolean opened);
}
