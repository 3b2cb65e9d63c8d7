/*
 * Horizontal paging AdapterView that keeps three slots (previous, current and next) bound to
 * adapter positions and slides them by a fractional page offset. Touch drags and a single
 * ValueAnimator both write that offset; each change dispatches a scroll callback and requests
 * layout, and onLayout places the current view at the offset and the neighbour on the revealed
 * side at half speed. When an animation ends past half a page, shiftSlots rotates the slots and
 * rebinds the freed one, reusing views kept in per-view-type stacks. A Handler-posted task
 * advances pages as a slideshow; touches stop or pause it and each animation end reschedules it.
 * An optional helper forwards vertical drags to a parent ScrollView.
 */
package com.meldetec.library.extensions.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.meldetec.library.extensions.Attributes;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Class JGGalleryView.
 * Gallery view for Android.
 */
public class JGGalleryView extends AdapterView<GalleryAdapter> {
    /**
     * Shared layout params for every page view added during layout; both dimensions fill the
     * gallery.
     */
    private static ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Bound to the main looper; used only to post and remove autoAdvanceTask.
     */
    private Handler handler;

    /**
     * One animator serves every programmatic and settling scroll: its update listener writes
     * offset and its end listener commits a page change.
     */
    private ValueAnimator animator;

    /**
     * Scroll position in pages: 0 centres currentSlot, -1 shows next fully, +1 shows previous
     * fully. With pageWidth 1000 and offset -0.25 the current view sits 250px left of its rest
     * position.
     */
    private float offset;
    /**
     * Page size in pixels, set in onSizeChanged; init starts both at 1 so offset divisions before
     * sizing never divide by zero.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Fraction of a page past which settleOffset commits a page change instead of springing back.
     */
    private float changeThreshold;

    /**
     * Either 0 or 1: handleTouchDown ignores further downs while it is 1 and endTouch resets it.
     */
    private int touchCount;
    /**
     * Raw screen coordinates of the press; drags measure travel from here.
     */
    private float downX;
    private float downY;
    /**
     * Set by onSizeChanged so the next layout re-lays already attached views at the new size, then
     * cleared in onLayout.
     */
    private boolean layoutPending;

    /**
     * Minimum horizontal travel in pixels before a press becomes a drag.
     */
    private float touchSlop;
    private VelocityTracker velocityTracker;
    /**
     * Horizontal velocity in px/s from the last drag move, used to project the release point.
     */
    private float flingVelocity;

    /**
     * Indexed by adapter view type; holds views taken out of slots whose view type changed.
     */
    private ArrayList<Stack<View>> recycledViews;
    private GalleryAdapter adapter;
    private AdapterObserver dataObserver;

    /* State */
    private boolean slideShowActive;
    private boolean slideShowPaused;
    /**
     * True between releaseViews and restoreViews, so repeated calls to either do nothing.
     */
    private boolean viewsDetached;

    /* Configuration */
    private boolean circular;
    private boolean cancelSlideShowOnTouch;
    private long slideShowInterval;
    private boolean autoStartSlideShow;

    /* Listeners */
    private GalleryListener galleryListener;
    private View.OnTouchListener userTouchListener;
    private ScrollViewTouchListener parentScrollListener;
    /**
     * Left edge captured in onMeasure; onLayout subtracts it from its left argument to get the
     * page x.
     */
    private int parentLeft;

    /* Positioning */
    private Slot previousSlot;
    private Slot currentSlot;
    private Slot nextSlot;
    /**
     * Set when nextSlot was rebound to a non-adjacent position, so shiftSlots swaps current and
     * next and rebinds both neighbours instead of rotating.
     */
    private boolean jumpPending;

    /**
     * Moves from NONE to DOWN on a press and to DRAG once horizontal travel passes touchSlop;
     * endTouch returns it to NONE.
     */
    private int touchState;
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_DOWN = 1;
    private static final int TOUCH_STATE_DRAG = 2;
    private static final int TOUCH_STATE_REJECT = 3;

    private final Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            // Slides to the next page over 900 ms; when that animation ends its listener posts
            // this task again while the slideshow plays.
            scrollToNext(900);
        }
    };

    public JGGalleryView(Context context) {
        super(context);
        init(context, null);
    }

    public JGGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public JGGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Maps an index one step outside the range: any negative index becomes the last index, any
     * index at or above the count becomes 0 when circular, otherwise -1. With count 5 and
     * circular, -1 gives 4 and 5 gives 0; not circular, both give -1.
     */
    private int wrapIndex(final int index) {
        if (index < 0) return circular ? (adapter.getCount() - 1) : -1;
        if (index >= adapter.getCount()) return circular ? 0 : -1;
        return index;
    }

    /**
     * Notifies the listener of the current scroll offset
     * @param offset Scrolling offset
     */
    private void dispatchScroll(final float offset) {
        // Sign is flipped for the listener, so dragging toward the next page reports a positive
        // value.
        if (galleryListener != null) galleryListener.onScrolled(-offset, previousSlot.item, currentSlot.item, nextSlot.item);
    }

    /**
     * Resolves the target; if it is the current page the offset returns to 0, if it is a neighbour
     * one step is taken, otherwise the target is bound into nextSlot with jumpPending so it slides
     * in from the right. Without animation shiftSlots commits at once.
     */
    private void animateToPosition(int position, final long duration, boolean animate) {
        if (position == -1) return;
        position = resolveIndex(position);
        if (position == -1) return;

        // Cancelling runs the end listener, so a scroll already past half a page is committed
        // before the slots are compared.
        cancelAnimation();
        // Any explicit navigation ends the slideshow, not just pauses it.
        stopSlideShow();

        if (position != currentSlot.position) {
            if (position == previousSlot.position){
                if (animate){
                    scrollToPrevious(duration);
                } else {
                    shiftSlots(false);
                }
            } else {
                if (position != nextSlot.position) {
                    /** We are jumping to the middle of nowhere... change slots with a jump and invalidate all views, or
                     * we will see very old stuff passing by! */
                    jumpPending = true;
                    bindSlot(nextSlot, position);
                }
                // With the target bound into nextSlot, scrolling forward brings it in whatever its
                // index.
                if (animate){
                    scrollToNext(duration);
                } else {
                    shiftSlots(true);
                }
            }
        } else {
            if (animate) {
                // Animates from wherever a drag left the offset back to rest.
                animator.setFloatValues(offset, 0);
                animator.setDuration(duration).start();
            } else {
                offset = 0;
                dispatchScroll(offset);
                requestLayout();
            }
        }

    }

    /**
     * Sets every default first, then overrides from XML attributes, so the field values never
     * depend on constructor order.
     */
    private void init(final Context context, final AttributeSet attrs) {
        handler = new Handler(context.getMainLooper());

        layoutPending = false;
        touchCount = 0;
        userTouchListener = null;
        offset = 0;
        pageWidth = pageHeight = 1;
        recycledViews = null;

        previousSlot = new Slot();
        currentSlot = new Slot();
        nextSlot = new Slot();
        jumpPending = false;

        touchState = TOUCH_STATE_NONE;

        slideShowActive = false;
        viewsDetached = false;

        circular = false;
        changeThreshold = 0.1f;
        cancelSlideShowOnTouch = true;
        slideShowInterval = 5_000;
        autoStartSlideShow = true;

        final float density = context.getResources().getDisplayMetrics().density;
        // 10 dp expressed in pixels for the current screen density.
        touchSlop = 10 * density;

        initAnimator();

        // Styled attributes are skipped in the layout editor and when the view is built from code.
        if (!isInEditMode() && attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, Attributes.Styleable.galleryAttr);
            final int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                final int attr = a.getIndex(i);
                if (attr == Attributes.Styleable.galleryAttr_circular) {
                    circular = a.getBoolean(attr, circular);
                } else if (attr == Attributes.Styleable.galleryAttr_changeThreshold) {
                    changeThreshold = a.getFloat(attr, changeThreshold);
                } else if (attr == Attributes.Styleable.galleryAttr_cancelSlideShowOnTouch) {
                    cancelSlideShowOnTouch = a.getBoolean(attr, cancelSlideShowOnTouch);
                } else if (attr == Attributes.Styleable.galleryAttr_slideShowInterval) {
                    // The attribute is read in seconds and stored in milliseconds: 2.5 becomes
                    // 2500.
                    slideShowInterval = (long) (a.getFloat(attr, slideShowInterval) * 1_000);
                } else if (attr == Attributes.Styleable.galleryAttr_autoStartSlideShow) {
                    autoStartSlideShow = a.getBoolean(attr, autoStartSlideShow);
                }
            }
            a.recycle();
        }

        // Interval is a long, so this is true only for zero or negative values, which turn off
        // auto start.
        if (slideShowInterval < 0.01) autoStartSlideShow = false;
    }

    /**
     * Handles only the first pointer down: cancels animation, stops or pauses the slideshow,
     * records the press and starts velocity tracking.
     */
    private void handleTouchDown(final MotionEvent event) {
        if (touchCount > 0) return;

        touchCount++;

        cancelAnimation();

        // Stopping ends the slideshow; pausing instead lets endTouch resume the timer on release.
        if (cancelSlideShowOnTouch && slideShowActive) {
            stopSlideShow();
        } else {
            pauseSlideShow();
        }

        downX = event.getRawX();
        downY = event.getRawY();

        // The tracker is reset only when no gesture is in progress, so a repeated down keeps its
        // history.
        if (touchState == TOUCH_STATE_NONE) {
            flingVelocity = 0;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
            velocityTracker.addMovement(event);
        }

        if (userTouchListener != null) userTouchListener.onTouch(this, event);

        touchState = TOUCH_STATE_DOWN;
    }

    /**
     * Only removes views currently attached; null or detached views are ignored.
     */
    private void detachView(final View view) {
        if (view != null && view.getParent() != null) {
            removeViewInLayout(view);
        }
    }

    /**
     * New views go in at child index 0 so they draw beneath the current page; attached ones are
     * re-laid only while a size change is pending.
     */
    private void attachView(final View view, final int left, final int top) {
        if (view == null) return;

        if (view.getParent() == null) {
            addViewInLayout(view, 0, matchParent, true);
            view.layout(left, top, left + pageWidth, top + pageHeight);
        } else if (layoutPending) {
            view.layout(left, top, left + pageWidth, top + pageHeight);
        }
    }

    /**
     * Returns the view to the adapter and empties the slot; viewType and position are left as they
     * were.
     */
    private void recycleSlot(final Slot slot) {
        if (slot.view != null) {
            adapter.recycleView(slot.view, slot.viewType);
            slot.view = null;
            slot.item = null;
        }
    }

    /**
     * Same view type: the adapter rebinds the existing view. Changed type: the old view is pushed
     * onto its type's stack and a view popped from the new type's stack is offered as convertView.
     * Example: a type-0 slot bound to a type-1 position pushes its view on stack 0 and pops stack
     * 1, or passes null if empty. Position -1 gives type -1 and empties the slot.
     */
    private void bindSlot(final Slot slot, final int position) {
        final int viewType = position < 0 ? -1 : adapter.getItemViewType(position);
        if (viewType == slot.viewType){
            if (viewType != -1) {
                slot.view = adapter.getView(position, slot.view, this);
                slot.item = adapter.getItem(position);
            }
        } else {
            if (slot.viewType != -1) {
                if (adapter != null) {
                    adapter.recycleView(slot.view, slot.viewType);
                    recycledViews.get(slot.viewType).push(slot.view);
                }
                slot.view = null;
                slot.item = null;
            }
            if (viewType != -1) {
                final Stack<View> recycled = recycledViews.get(viewType);
                slot.view = adapter.getView(position, recycled.isEmpty() ? null : recycled.pop(), this);
                slot.item = adapter.getItem(position);
            }
            slot.viewType = viewType;
        }
        slot.position = position;
    }

    /**
     * Empty slots are skipped; all three get the gallery's own measure specs.
     */
    private void measureSlot(final Slot slot, final int widthMeasureSpec, final int heightMeasureSpec) {
        if (slot.view != null) slot.view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Shifts the slots one page forwards or backwards, or completes a pending jump,
     * and binds the slots that became free to their new positions.
     * @param forward Whether to advance one index forwards or backwards
     */
    private void shiftSlots(final boolean forward) {
        // The jump target sits in nextSlot, so it becomes current, the old current slot is reused
        // as next, and both neighbours are rebound around the new position.
        if (jumpPending) {
            final Slot swap = currentSlot;
            currentSlot = nextSlot;
            nextSlot = swap;
            bindSlot(previousSlot, nextEnabledIndex(currentSlot.position, false));
            bindSlot(nextSlot, nextEnabledIndex(currentSlot.position, true));
            jumpPending = false;
        } else if (forward) {
            final Slot swap = previousSlot;
            previousSlot = currentSlot;
            currentSlot = nextSlot;
            nextSlot = swap;
            bindSlot(nextSlot, nextEnabledIndex(currentSlot.position, true));
        } else {
            final Slot swap = nextSlot;
            nextSlot = currentSlot;
            currentSlot = previousSlot;
            previousSlot = swap;
            bindSlot(previousSlot, nextEnabledIndex(currentSlot.position, false));
        }

        // The new current page now sits at rest; keeping the old offset would make it jump a full
        // page.
        offset = 0;
        dispatchScroll(offset);

        requestLayout();

        notifyPageSelected();
    }

    /**
     * Returns the wrapped inputIndex if that position is enabled.
     * @param inputIndex The index, possibly outside the adapter's range
     * @return The wrapped inputIndex if it is enabled, or -1 if not possible.
     */
    private int resolveIndex(final int inputIndex){
        // Returns -1 while there is no adapter or after onInvalidated, so callers leave the slots
        // untouched.
        if(adapter == null || dataObserver.invalidated) return -1;
        final int index = wrapIndex(inputIndex);
        return (adapter.areAllItemsEnabled() || adapter.isEnabled(index))? index : -1;
    }

    /**
     * Returns the next index in the proper direction. Returns -1 if there's no next item.
     * @param inputIndex The start wrapped index in the direction of search
     * @param forward Whether to search forward or backwards.
     * @return The next enabled position in the proper direction, or -1 if there is none.
     */
    private int nextEnabledIndex(final int inputIndex, final boolean forward){
        // With all items enabled this is one wrapped step; otherwise it steps until an enabled
        // index or -1. Count 5, not circular, forward from 1 with 2 and 3 disabled gives 4.
        if(dataObserver.invalidated || adapter == null) return -1;
        if(adapter.areAllItemsEnabled()) return wrapIndex(forward ? inputIndex + 1 : inputIndex - 1);
        int index = inputIndex;
        do {
            index = wrapIndex(forward ? index + 1 : index - 1);
        } while (index >= 0 && !adapter.isEnabled(index));
        return index;
    }

    /**
     * Clamps toward a missing neighbour, then animates over 300 ms to 0, +1 or -1. With threshold
     * 0.1, -0.15 animates to -1 and the end listener shifts forward; -0.08 springs back.
     */
    private void settleOffset(float finalOffset) {
        if ((previousSlot.position < 0 && finalOffset > 0) ||
            (nextSlot.position < 0 && finalOffset < 0)) {
            finalOffset = 0;
        }
        if (Math.abs(finalOffset) <= changeThreshold) {
            animator.setFloatValues(offset, 0);
        } else if(finalOffset > 0) {
            animator.setFloatValues(offset, 1);
        } else {
            animator.setFloatValues(offset, -1);
        }
        animator.setDuration(300).start();
    }

    /**
     * Returns without effect when there is no next page; otherwise targets -1 so the end listener
     * shifts forward.
     */
    private void scrollToNext(final long duration) {
        if (!hasNext()) return;
        cancelAutoAdvance();
        cancelAnimation();
        animator.setFloatValues(offset, -1);
        animator.setDuration(duration).start();
    }

    /**
     * Only horizontal travel is tested, so vertical movement never turns a press into a drag.
     */
    private void checkTouchSlop(final MotionEvent event) {
        if (Math.abs(downX - event.getRawX()) > touchSlop) touchState = TOUCH_STATE_DRAG;
    }

    private void cancelAutoAdvance(){
        handler.removeCallbacks(autoAdvanceTask);
    }

    private void notifyPageSelected(){
        if(galleryListener != null && currentSlot != null){
            galleryListener.onPageSelected(currentSlot.position, currentSlot.item);
        }
    }

    /**
     * The state code is derived from both flags: active and paused gives 1.
     */
    private void notifySlideShowState(){
        if(galleryListener != null){
            // 0: stopped, 1: paused, 2: playing
            galleryListener.onSlideShowStateChanged(slideShowActive ? (slideShowPaused ? 1 : 2) : 0);
        }
    }

    private void cancelAnimation(){
        if (animator.isRunning()) animator.cancel();
    }

    /**
     * Offsets outside what the slots allow are clamped to 0 during updates, which also cancels the
     * animation.
     */
    private void initAnimator(){
        animator = new ValueAnimator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (float) animation.getAnimatedValue();
                /** This can only be destecting at this point when for some unknown reason
                 * the swipe has been calculated correctly but then the adapter changed while
                 * this was animating, or someone didn't use the proper API enabled/disabled.
                 */
                if ((previousSlot.position < 0 && offset > 0) ||
                    (nextSlot.position < 0 && offset < 0)) {
                    offset = 0;
                    cancelAnimation();
                }
                dispatchScroll(offset);
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled jump that is not committed in onAnimationEnd must not leave
                // shiftSlots treating a later ordinary shift as a jump.
                if (offset >= -0.5) jumpPending = false;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Animations end at -1, 0 or +1, so half a page decides; a cancel past halfway
                // still commits the shift.
                if (offset < -0.5) {
                    shiftSlots(true);
                } else if (offset > 0.5) {
                    shiftSlots(false);
                }
                // Runs after every animation end, including cancels, but only posts while the
                // slideshow is playing.
                scheduleAutoAdvance();
            }
        });
    }

    private void clearRecycled() {
        if (recycledViews != null) {
            for (final Stack<View> stack : recycledViews) {
                stack.clear();
            }
        }
    }

    /**
     * Keeps one stack per view type: stacks for types still in range are kept, missing ones added
     * empty, extra ones removed from the end.
     */
    private void ensureRecycledViewPools(){
        final int typeCount = adapter.getViewTypeCount();
        int size = 0;
        if(recycledViews == null) {
            recycledViews = new ArrayList<>(typeCount);
        } else {
            size = recycledViews.size();
            recycledViews.ensureCapacity(adapter.getViewTypeCount());
        }
        if (size < typeCount) {
            for (int i = size; i < typeCount; i++) {
                recycledViews.add(new Stack<View>());
            }
        } else if (size > typeCount) {
            for (int i = typeCount; i < size; i++) {
                recycledViews.remove(typeCount);
            }
        }
    }

    /**
     * Resumes the slideshow timer, which posts only if the slideshow is active; the tracker is
     * recycled whenever a gesture was in progress.
     */
    private void endTouch() {
        if (touchCount < 1) return;
        resumeSlideShow();
        touchCount = 0;
        if (touchState != TOUCH_STATE_NONE) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        touchState = TOUCH_STATE_NONE;
    }

    private boolean isSlideShowPlaying() {
        return slideShowActive && !slideShowPaused;
    }

    /**
     * Removing first keeps at most one advance task queued.
     */
    private void scheduleAutoAdvance(){
        if(isSlideShowPlaying()) {
            cancelAutoAdvance();
            handler.postDelayed(autoAdvanceTask, slideShowInterval);
        }
    }
    public void scrollToPosition(final int position, final boolean animate) {
        animateToPosition(position, 900, animate);
    }

    public void scrollToNextPage() {
        scrollToNext(400);
    }

    /**
     * Targets +1; the end listener then shifts backward.
     */
    public void scrollToPrevious(final long duration) {
        if(!hasPrevious()) return;
        cancelAnimation();
        cancelAutoAdvance();
        animator.setFloatValues(offset, 1);
        animator.setDuration(duration).start();
    }

    public void scrollToPreviousPage() {
        scrollToPrevious(400);
    }
    public boolean hasNext(){
        return nextSlot.position >= 0;
    }

    public boolean hasPrevious(){
        return previousSlot.position >= 0;
    }

    public boolean isSlideShowRunning() {
        return slideShowActive;
    }

    public void pauseSlideShow() {
        slideShowPaused = true;
        cancelAutoAdvance();
    }

    /**
     * Becomes active only with a non-empty adapter; resuming schedules the first advance one
     * interval later.
     */
    public void startSlideShow() {
        if (!slideShowActive) {
            slideShowActive = adapter != null && adapter.getCount() > 0;
            resumeSlideShow();
            notifySlideShowState();
        }
    }

    /**
     * Always pauses, so a pending advance is removed even when the slideshow was not active.
     */
    public void stopSlideShow() {
        if (slideShowActive) {
            slideShowActive = false;
            notifySlideShowState();
        }
        pauseSlideShow();
    }

    /**
     * Resets the offset so the next layout detaches the neighbours, hands their views to the
     * adapter and tells it views were released; the current view stays.
     */
    public void releaseViews() {
        if (viewsDetached) return;
        cancelAnimation();
        pauseSlideShow();
        if (adapter != null) {
            offset = 0;
            dispatchScroll(offset);
            requestLayout();

            if (nextSlot.view != null) adapter.recycleView(nextSlot.view, nextSlot.viewType);
            if (previousSlot.view != null) adapter.recycleView(previousSlot.view, previousSlot.viewType);

            adapter.onViewsReleased();
        }
        viewsDetached = true;
    }

    public void resumeSlideShow() {
        slideShowPaused = false;
        scheduleAutoAdvance();
    }

    /**
     * The adapter rebinds each neighbour's existing view for its unchanged position.
     */
    public void restoreViews() {
        if (!viewsDetached) return;
        resumeSlideShow();
        if (adapter != null) {
            adapter.onViewsRestored();

            if (nextSlot.view != null) nextSlot.view = adapter.getView(nextSlot.position, nextSlot.view, this);
            if (previousSlot.view != null) previousSlot.view = adapter.getView(previousSlot.position, previousSlot.view, this);
        }
        viewsDetached = false;
    }

    @Override
    public GalleryAdapter getAdapter() {
        return adapter;
    }

    public float getChangeThreshold() {
        return changeThreshold;
    }

    public GalleryListener getGalleryListener() {
        return galleryListener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Watches the gesture before a drag starts, feeding the velocity tracker; once horizontal slop
     * is crossed it returns true so the gallery takes the events from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event);
                break;
            case MotionEvent.ACTION_UP:
                endTouch();
                // endTouch leaves touchCount 0; the page settles only if at least half a pixel off
                // rest. Offset 0.0004 at 1000px rounds to 0 and nothing animates.
                if (touchCount == 0 && Math.round(offset * pageWidth) != 0 ) settleOffset(offset);
                break;
            case MotionEvent.ACTION_MOVE:
                // Slop is checked only from the DOWN state.
                if (touchState == TOUCH_STATE_DOWN) {
                    cancelAnimation();
                    checkTouchSlop(event);
                }
                if (touchState == TOUCH_STATE_DRAG) {
                    return true;
                }
                if (touchState == TOUCH_STATE_REJECT) {
                    return false;
                }
                velocityTracker.addMovement(event);
                break;
        }
        // The scroll helper receives each intercepted event that did not return early above.
        if (parentScrollListener != null) parentScrollListener.handleTouch(this, event);
        return false;
    }

    /**
     * Positions pages from the offset in pixels: the current view moves with the offset, the
     * revealed neighbour moves at half speed. Width 1000, offset -0.4: current x is start-400 and
     * next x is start+0.5*(600), so start+300; at -1 both arrive in place.
     */
    @Override
    protected void onLayout(final boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter != null && !dataObserver.invalidated) {
            final float realOffset = offset * pageWidth;
            final int startPosition = left - parentLeft;

            if (currentSlot.view != null) {
                if (currentSlot.view.getParent() == null) {
                    currentSlot.view.layout(startPosition, getTop(), startPosition + pageWidth, getTop() + pageHeight);
                    // The current view is inserted just before the last child, after being laid
                    // out at its rest position.
                    addViewInLayout(currentSlot.view, getChildCount() - 1, matchParent, false);
                } else if (layoutPending) {
                    currentSlot.view.layout(startPosition, getTop(), startPosition + pageWidth, getTop() + pageHeight);
                }
                currentSlot.view.setX(startPosition + realOffset);
            }
            // Only the neighbour on the revealed side stays attached; the other is removed so it
            // cannot draw.
            if (realOffset > 0) {
                detachView(nextSlot.view);
                attachView(previousSlot.view, startPosition, top);
                if (previousSlot.view != null) previousSlot.view.setX(startPosition + 0.5f * (realOffset - pageWidth));
            } else if (realOffset < 0) {
                detachView(previousSlot.view);
                attachView(nextSlot.view, startPosition, top);
                if (nextSlot.view != null) nextSlot.view.setX(startPosition + 0.5f * (realOffset + pageWidth));
            } else {
                detachView(previousSlot.view);
                detachView(nextSlot.view);
            }
            layoutPending = false;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The left edge is read here, before layout, and used by onLayout as its reference.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /* Remember the left edge; onLayout() places the pages relative to it. */
        parentLeft = getLeft();

        measureSlot(currentSlot, widthMeasureSpec, heightMeasureSpec);
        measureSlot(nextSlot, widthMeasureSpec, heightMeasureSpec);
        measureSlot(previousSlot, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldW, final int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        // Width and height become the page size in pixels.
        pageWidth = width;
        pageHeight = height;
        layoutPending = true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returns false with no children or during an animation, so those events pass on.
        if (getChildCount() == 0 || animator.isRunning()) return false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                endTouch();
                // Projects the release point by 0.2 s of fling velocity in pages: offset -0.05,
                // velocity -1500 px/s, width 1000 gives -0.05 - 0.3 = -0.35, past the threshold,
                // so the next page is chosen.
                if (touchState == TOUCH_STATE_NONE) {
                    cancelAnimation();
                    settleOffset(offset + .2f * flingVelocity / pageWidth);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_DOWN) {
                    cancelAnimation();
                    checkTouchSlop(event);
                }
                if (touchState == TOUCH_STATE_DRAG) {
                    // Offset follows finger travel from the press: 300px left on a 1000px page
                    // gives -0.3.
                    offset = (event.getRawX() - downX) / pageWidth;
                    // A drag toward a missing neighbour is held at 0.
                    if ((previousSlot.position < 0 && offset > 0) ||
                        (nextSlot.position < 0 && offset < 0)) {
                        offset = 0;
                    }
                    dispatchScroll(offset);
                    velocityTracker.addMovement(event);
                    // Units of 1000 make the velocity pixels per second.
                    velocityTracker.computeCurrentVelocity(1_000);
                    flingVelocity = velocityTracker.getXVelocity();
                    requestLayout();
                }
                break;
            // A cancelled gesture snaps back to rest without animation.
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                offset = 0;
                dispatchScroll(offset);
                requestLayout();
                break;
        }
        return true;
    }

    /**
     * Not supported; use scrollToPosition().
     * @param position is ignored
     */
    @Override
    public void setSelection(final int position) {
    }

    @Override
    public void setAdapter(final GalleryAdapter adapter) {

        // Child views are removed first; old slot views then go back to the old adapter and the
        // pools are cleared before unregistering.
        removeAllViewsInLayout();

        if (this.adapter != null && dataObserver != null) {
            recycleSlot(nextSlot);
            recycleSlot(previousSlot);
            recycleSlot(currentSlot);
            offset = 0;
            clearRecycled();
            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        this.adapter = adapter;

        if (this.adapter != null) {
            ensureRecycledViewPools();
            dataObserver = new AdapterObserver();
            this.adapter.registerDataSetObserver(dataObserver);
            // Calling onChanged directly binds the first pages and notifies the listener as if the
            // data had changed.
            dataObserver.onChanged();
            if(autoStartSlideShow) startSlideShow();
        } else {
            if (recycledViews != null) recycledViews.clear();
            requestLayout();
        }
    }

    public void setCancelSlideShowOnTouch(final boolean cancelSlideShowOnTouch) {
        this.cancelSlideShowOnTouch = cancelSlideShowOnTouch;
    }

    public void setChangeThreshold(final float changeThreshold) {
        this.changeThreshold = changeThreshold;
    }

    public void setCircular(final boolean circular) {
        this.circular = circular;
    }

    public void setGalleryListener(final GalleryListener listener) {
        galleryListener = listener;
    }

    @Override
    public void setOnTouchListener(final OnTouchListener l) {
        super.setOnTouchListener(l);
        userTouchListener = l;
    }

    /**
     * Registering the helper through setOnTouchListener also stores it as the user listener that
     * receives downs.
     */
    public void setParentScroll(final ScrollView parentScroll) {
        parentScrollListener = (parentScroll != null) ? new ScrollViewTouchListener(parentScroll) : null;
        setOnTouchListener(parentScrollListener);
    }

    /**
     * A slot with viewType -1 and position -1 is empty.
     */
    private static class Slot {
        private int viewType = -1;
        private int position = -1;
        private View view = null;
        private Object item = null;
    }

    /**
     * Every data change rebinds all three slots from the first enabled position, returning to the
     * first page; onInvalidated only sets a flag that makes index lookups and layout do nothing
     * until the next change.
     */
    class AdapterObserver extends DataSetObserver {
        boolean invalidated = false;
        @Override
        public void onChanged() {
            super.onChanged();

            invalidated = false;

            // Stepping forward from -1 yields the first enabled index.
            bindSlot(currentSlot, nextEnabledIndex(-1, true));

            // With a single item the neighbours stay empty, since wrapping would point back at the
            // current item.
            if(adapter.getCount() > 1) {
                bindSlot(previousSlot, nextEnabledIndex(currentSlot.position, false));
                bindSlot(nextSlot, nextEnabledIndex(currentSlot.position, true));
            } else {
                bindSlot(previousSlot, -1);
                bindSlot(nextSlot, -1);
            }

            offset = 0;
            dispatchScroll(offset);

            requestLayout();

            notifyPageSelected();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            invalidated = true;
        }
    }

    /**
     * Scrolls a ScrollView directly with vertical finger travel while asking the gallery's parent
     * not to intercept the gesture.
     */
    private class ScrollViewTouchListener implements OnTouchListener {
        private final ScrollView scrollView;
        private boolean tracking, scrolling;
        private float lastY, startX;
        private int startScrollY;

        ScrollViewTouchListener(ScrollView scrollView) {
            this.scrollView = scrollView;
            tracking = scrolling = false;
            lastY = startX = 0;
        }

        /**
         * Scroll target is the start scroll plus finger travel since lastY: start 200, lastY 500,
         * finger at 440 gives 260.
         */
        private void scrollWithTouch(final MotionEvent event) {
            if (scrolling) {
                int position = startScrollY + (int) (lastY - event.getRawY());
                scrollView.scrollTo(0, position);
            }
        }

        void handleTouch(final View view, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (scrollView != null) {
                        tracking = true;
                        lastY = event.getRawY();
                        startX = event.getRawX();
                        startScrollY = scrollView.getScrollY();
                    }
                    // Parent interception is blocked for the whole gesture and allowed again on
                    // ACTION_UP.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (tracking) {
                        // Once vertical travel exceeds slop, tracking stops and lastY is reset, so
                        // the content does not jump by the slop distance.
                        scrolling = Math.abs(lastY - event.getRawY()) > touchSlop;
                        tracking = !scrolling;
                        if (scrolling) lastY = event.getRawY();
                    }
                    scrollWithTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                    scrollWithTouch(event);
                    tracking = scrolling = false;
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }

        /**
         * Routes the event through the helper and then the view's own touch handling, and always
         * consumes it.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            handleTouch(view, event);
            view.onTouchEvent(event);
            return true;
        }
    }
}
