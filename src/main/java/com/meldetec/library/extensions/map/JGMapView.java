package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.animation.DoubleAnimator;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.objects.ConnectorLine;
import com.meldetec.library.extensions.map.items.MapItemView;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.map.sprite.SpriteOverlay;
import com.meldetec.library.extensions.map.layer.MapLayer;

import java.util.ArrayList;

/**
 * Main class for interacting with a JGMapView.
 */
public class JGMapView extends RelativeLayout implements MapCallback {

    /** Callback for asynchronous animation completion and finish events. */
    public interface FinishCallback {
        /** Called when animation stops. */
        public void onFinished(JGMapView map, boolean finished);
    }

    MapState mapState;
    MapRenderer renderer;
    private MapEventListener listener;
    private ArrayList<MapObject> selectedItems;
    private ArrayList<MapItemView> selectedViews;
    private int animationStyle;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private MercatorPoint scaleCenter = new MercatorPoint(0, 0);
        private PointF       scaleFocus  = new PointF();

        private void applyScale(ScaleGestureDetector detector) {
            if (detector.isInProgress()) {
                // The pinch step is 1 plus the gesture's deviation from 1, multiplied by the
                // content scale value (renderer.getDensity()). With a detector factor of 1.1 and
                // a value of 2, the step is 1.2. With 0.9 and a value of 12, the step would be
                // -0.2.
                double factor = 1 + (detector.getScaleFactor() - 1) * renderer.getDensity();

                // The floor keeps the step positive, so the divisions below never divide by zero
                // or flip sign. The -0.2 case above becomes 0.00001.
                if (factor < 0.00001) factor = 0.00001;

                // The new value is the current one divided by the step. For example, 1000 / 1.25 =
                // 800.
                mapState.setResolution(mapState.getResolution() / factor);

                if (!mapState.isCenterLocked()) {
                    // Touch pixels are divided by the content scale before use. Every gesture
                    // handler in this class does the same before handing coordinates to the map or
                    // renderer.
                    scaleFocus.set(detector.getFocusX() / renderer.getDensity(),
                            detector.getFocusY() / renderer.getDensity());
                    mapState.screenToMap(scaleFocus, scaleCenter);

                    // Scale to focused center
                    scaleCenter.mercatorX += (mapState.getCenter().mercatorX - scaleCenter.mercatorX) / factor;
                    scaleCenter.mercatorY += (mapState.getCenter().mercatorY - scaleCenter.mercatorY) / factor;

                    mapState.setCenter(scaleCenter);
                }

                // Passing true stops running animations, so a pinch overrides a programmatic move
                // or a fling.
                refresh(true);
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyScale(detector);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // applyScale does nothing while isInProgress() is false, so calls from begin and end
            // only count when the detector reports the gesture as active.
            applyScale(detector);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            applyScale(detector);
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (touchMovementEnabled && !mapState.isCenterLocked()) {
                // The animators are started before setAnimationState. That method only resets and
                // sets the flags, so the animators keep running and updateAnimations picks them
                // up.
                animateFling(velocityX / renderer.getDensity(), velocityY / renderer.getDensity());
                // This animates the center only and carries no callback. A callback that was
                // pending is reported as unfinished by stopAnimations.
                setAnimationState(true, false, null);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longTapEnabled && listener != null) {
                listener.onLongTap(renderer.screenToGeoAt(new PointF(e.getX() / renderer.getDensity(), e.getY() / renderer.getDensity())));
            }

            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (touchMovementEnabled && !mapState.isCenterLocked()) {
                // The scroll distance is the previous position minus the current one. It is passed
                // to panBy unchanged, apart from the content scale.
                mapState.panBy(distanceX / renderer.getDensity(), distanceY / renderer.getDensity());
                refresh(true);
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean deselect = deselectOnTouchOutside;

            // The selection is cleared without a redraw. A redraw is requested below only when no
            // object was picked at the tap point.
            if (deselectOnTouchOutside) clearSelection(false);

            if (canTouchObjects && renderer.pickAt(new PointF(e.getX() / renderer.getDensity(), e.getY() / renderer.getDensity())) != null) {
                deselect = false;
            }

            if (deselect) refresh(false);

            return true;
        }
    };

    GLSurfaceView glView;

    private DoubleAnimator zoomAnimator;
    private boolean zoomAnimating;
    private DoubleAnimator centerXAnimator;
    private DoubleAnimator centerYAnimator;
    private boolean centerAnimating;

    private Rect padding;
    private RectF visibleBounds;

    private boolean rendering;

    private double savedZoom;
    private MercatorPoint savedCenter;

    private MercatorPoint pendingCenter;
    private double        pendingZoom;

    private boolean doubleTouchEnabled;
    private boolean animating; // True if there are active animations
    private boolean touchMovementEnabled;
    private boolean deselectOnTouchOutside;
    private boolean longTapEnabled;

    private boolean multipleSelection;

    private boolean canTouchObjects;

    private FinishCallback finishCallback;

    public JGMapView(Context context) {
        super(context);
        init(context, null);
    }

    public JGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public JGMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void animateZoom(double targetResolution) {
        long time = AnimationUtils.currentAnimationTimeMillis();

        zoomAnimator.start(mapState.getResolution(), targetResolution, time, 500);
    }


    private void animateCenter(double mercatorX, double mercatorY) {
        long time = AnimationUtils.currentAnimationTimeMillis();
        MercatorPoint center = mapState.getCenter();

        centerXAnimator.start(center.mercatorX, mercatorX, time, 500);
        centerYAnimator.start(center.mercatorY, mercatorY, time, 500);
    }

    private void updateVisibleBounds(int measuredWidth, int measuredHeight) {
        if (measuredWidth != 0 && measuredHeight != 0) {
            // The inset is 4 × content scale. With a scale of 2, a width of 1080 and no padding,
            // the bounds span x 8 to 1072.
            float margin = 4.0f * getContentScale();

            visibleBounds.set(
                  padding.left + margin,
                  padding.top + margin,
                  measuredWidth - padding.right - margin,
                  measuredHeight - padding.bottom - margin);

            // If the padding leaves no room (so visibleBounds get flipped), use empty bounds.
            if (visibleBounds.left >= visibleBounds.right || visibleBounds.top >= visibleBounds.bottom) {
                visibleBounds.set(0, 0, 0, 0);
            }
        } else {
            visibleBounds.set(0, 0, 0, 0);
        }
    }

    /** Applies the current animation values to mapState. */
    private void updateAnimations(long animationTime) {
        boolean targetReached = false;
        mapState.beginUpdate();

        if (centerAnimating) {
            mapState.setCenter(new MercatorPoint(
                  centerXAnimator.getValue(animationTime),
                  centerYAnimator.getValue(animationTime)));
            centerAnimating = !centerXAnimator.isFinished(animationTime);
            targetReached = !centerAnimating;
        }

        if (zoomAnimating) {
            mapState.setResolution(zoomAnimator.getValue(animationTime));
            zoomAnimating = !zoomAnimator.isFinished(animationTime);
            targetReached |= !zoomAnimating;
        }

        // Check if animations have finished or stopped
        if (targetReached && !updateAnimating()) {
            notifyCallback(true);
        }

        mapState.endUpdate();
    }

    private void init(Context context, AttributeSet attrs) {
        deselectOnTouchOutside = true;
        longTapEnabled = false;
        multipleSelection = false;

        finishCallback = null;
        canTouchObjects = true;

        touchMovementEnabled = true;
        animating = false;
        padding = new Rect();
        visibleBounds = new RectF();

        selectedItems = new ArrayList<MapObject>();
        selectedViews = new ArrayList<MapItemView>();

        // Set up the gesture detectors and the GL view
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);

        mapState = new MapState();

        renderer = new MapRenderer(context);
        glView = new GLSurfaceView(context);

        renderer.setCallback(this);
        renderer.setGlView(glView);
        // This requests an OpenGL ES 2 context with RGBA 8-8-8-8 and a 16-bit depth buffer, and
        // keeps the context across pauses.
        glView.setPreserveEGLContextOnPause(true);
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.setRenderer(renderer);
        // Frames are drawn only on requestRender. refresh issues that only after
        // setRenderingEnabled, so nothing draws before then.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        if (!isInEditMode()) {
            glView.setZOrderOnTop(false);
        }

        // Index 0 makes the GL surface the bottom child. Views added later draw above it.
        addView(glView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        zoomAnimating = false;
        centerAnimating = false;

        DecelerateInterpolator interpolator = new DecelerateInterpolator();

        centerXAnimator = new DoubleAnimator(interpolator);
        centerYAnimator = new DoubleAnimator(interpolator);
        zoomAnimator = new DoubleAnimator(interpolator);

        animationStyle = 1;
    }

    private void moveTo(MercatorPoint center, double zoom, boolean coerceZoom, int animDuration, FinishCallback callback) {
        if (coerceZoom) {
            Pair<MercatorPoint, Double> coerced = mapState.predictView(center, zoom);
            zoom = coerced.second;
            center = coerced.first;
        }

        clearPending();

        // 0: animate only when close enough, 1: always animate, other values: never animate
        if (animDuration == 0 ? !isZoomNear(center, zoom) : animDuration != 1) {
            // Non-animated case: Update coordinates and notify it has happened
            mapState.beginUpdate();
            mapState.setCenter(center);
            mapState.setZoom(zoom);
            mapState.endUpdate();
            refresh(true); // Force reload, as the view changed
            // The callback is stored only after refresh(true). That call runs stopAnimations,
            // which would otherwise hand this new callback a false result.
            finishCallback = callback;
            notifyCallback(true);
        } else {
            // Animation setup
            boolean xChanged = !center.equals(getCenter());
            // Zoom differences of 1e-7 or less count as unchanged. If neither the center nor the
            // zoom changed, setAnimationState reports completion at once.
            boolean zoomChanged = Math.abs(zoom - getZoom()) > 0.0000001;

            // Stopping first reports any previous callback as unfinished before a new one is
            // stored.
            stopAnimations();

            // Set animation values
            if (xChanged) {
                animateCenter(center.mercatorX, center.mercatorY);
            }

            if (zoomChanged) {
                // The zoom animator interpolates resolution values, not zoom levels.
                // updateAnimations applies its output through setResolution.
                animateZoom(mapState.resolutionAt(zoom));
            }

            setAnimationState(xChanged, zoomChanged, callback);
        }
    }

    private void setAnimationState(boolean isCenterAnimated, boolean isZoomAnimated, final FinishCallback callback) {
        // Any earlier callback gets false before being replaced. The refresh below uses false so
        // it does not stop the animations set here.
        stopAnimations();

        this.zoomAnimating = isZoomAnimated;
        this.centerAnimating = isCenterAnimated;
        this.finishCallback = callback;

        if (updateAnimating()) {
            refresh(false);
        } else {
            notifyCallback(true);
        }
    }


    /**
     * Returns whether the item needs, or got, a move. Mode 0 only checks overlap and returns true
     * when the item lies outside visibleBounds. Mode 1 pans by the smallest offset that brings the
     * item inside. Other modes return true without moving when the item is not fully contained. An
     * empty visibleBounds never contains anything.
     */
    private boolean adjustItemInView(final MapItemView view, final int animationMode) {
        PointF screenCenter = renderer.geoToScreen(view.getGeoCenter());
        RectF  bounds = view.getScreenBounds(screenCenter);
        boolean moved = false;

        if (animationMode == 0) {
            // Check if it is in view, without panning.
            moved = !RectF.intersects(visibleBounds, bounds);
        } else if (!visibleBounds.contains(bounds)) {
            // The item has to be panned
            if (animationMode == 1) {
                // Move the item into the visible bounds
                if (visibleBounds.left > bounds.left)
                    screenCenter.x += visibleBounds.left - bounds.left;
                else if (bounds.right > visibleBounds.right)
                    screenCenter.x += visibleBounds.right - bounds.right;

                // Example: visibleBounds.top is 8 and bounds.top is -20, so the item's screen
                // center moves down by 28.
                if (visibleBounds.top > bounds.top)
                    screenCenter.y += visibleBounds.top - bounds.top;
                else if (bounds.bottom > visibleBounds.bottom)
                    screenCenter.y += visibleBounds.bottom - bounds.bottom;

                MercatorPoint center = renderer.screenToGeo(screenCenter);

                // Shift the map center so the item lands at the adjusted screen position
                center.mercatorX = getCenter().mercatorX + (view.getGeoCenter().mercatorX - center.mercatorX);
                center.mercatorY = getCenter().mercatorY + (view.getGeoCenter().mercatorY - center.mercatorY);

                // This keeps the current scale without coercion. Mode 0 animates only when the
                // target is near.
                moveTo(center, mapState.getZoom(), false, 0, null);
            }
            moved = true;
        }
        return moved;
    }

    private void animateFling(float velocityX, float velocityY) {
        long time = AnimationUtils.currentAnimationTimeMillis();
        long duration = 500;
        // The fix is 0.5 s × 0.5 = 0.25. A fling of 1000 px/s travels 250 px over 500 ms.
        float fix = (float) duration / 1000 * 0.5f;
        MercatorPoint center = mapState.getCenter();

        // Scale the velocities to a travel distance over the animation
        velocityX *= fix;
        velocityY *= fix;

        // Invert velocity direction (center goes opposite to finger)
        MercatorPoint target = mapState.translatePoint(center, -velocityX, -velocityY);

        // Both axes share the same start time and duration. updateAnimations relies on this by
        // testing only the X animator for completion.
        centerXAnimator.start(center.mercatorX, target.mercatorX, time, duration);
        centerYAnimator.start(center.mercatorY, target.mercatorY, time, duration);
    }


    private void refresh(boolean clear) {
        if (clear) stopAnimations();

        // Request a new frame when rendering is enabled (the view is only marked as dirty)
        if (rendering) {
            renderer.holdFrameCounter();
            glView.requestRender();
        }
    }

    /**
     * The callback is copied and the field cleared, so each callback fires at most once. It runs
     * later on the main handler, so a callback stored in the meantime is not affected.
     */
    private void notifyCallback(final boolean finished) {
        if (finishCallback != null) {
            final FinishCallback callback = finishCallback;
            renderer.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished(JGMapView.this, finished);
                }
            });
            finishCallback = null;
        }
    }

    private void clearSelection(boolean refreshView) {
        // Items are unhidden and reported deselected before their views are detached. Both lists
        // are cleared after the loops, which keeps removal out of the iteration. When nothing is
        // selected, this does nothing, including no redraw.
        if (selectedItems.size() > 0) {
            for (MapObject item : selectedItems) {
                item.setHidden(false);
                if (listener != null) {
                    listener.onItemDeselected(this, item);
                }
            }

            for (MapItemView view : selectedViews) {
                view.setAnimated(true);
                view.detach(this);
            }

            selectedItems.clear();
            selectedViews.clear();

            if (refreshView)  {
                refresh(false);
            }
        }
    }

    /** Sets "animating" based on current animation states. */
    private boolean updateAnimating() {
        animating = centerAnimating || zoomAnimating;
        return animating;
    }

    private void stopAnimations() {
        notifyCallback(false);

        zoomAnimating = false;
        centerAnimating = false;

        updateAnimating();
    }

    private void clearPending() {
    }

    private void savePending() {
        Pair<MercatorPoint, Double> validView = mapState.predictView(pendingCenter, pendingZoom);
        savedCenter = validView.first;
        savedZoom   = validView.second;
    }

    /**
     * One PointF is reused for every view on each map event.
     */
    private void updateSelectedItems() {
        if (selectedViews.size() > 0) {
            PointF screenPos = new PointF();

            for (MapItemView view : selectedViews) {

                view.setScreenPosition(renderer.geoToScreen(view.getGeoCenter(), screenPos));
            }
        }
    }

    // ---------------------------------- PUBLIC METHODS -------------------------------------------
    // ---------------------------------------------------------------------------------------------

    /** Stops the map from rendering anything. */
    public void stopRendering() {
        rendering = false;
    }

    /**
     * Moves to the given zoom, keeping the current center.
     * @param zoom Target zoom.
     */
    public void setZoomAt(double zoom, int animDuration) {
        moveTo(mapState.getCenter(), zoom, true, animDuration, null);
    }

    @Override
    public void onSizeChanged(float screenPixelsX, float screenPixelsY) {
        mapState.setViewSize(screenPixelsX, screenPixelsY);
        savePending();
    }

    /** Moves to the saved initial view. */
    public void restoreState(int animDuration) {
        moveTo(savedCenter, savedZoom, false, animDuration, null);
    }

    /** Sets some padding.
     *
     * Items moved into view keep out of the padded areas. */
    public void setMapPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        updateVisibleBounds(getWidth(), getHeight());
    }

    /**
     * Stores an initial position, used by {@link #restoreState(int)}.
     * @param center Desired initial center of the map.
     * @param zoom Desired initial zoom level.
     */
    public void setPendingView(MercatorPoint center, double zoom) {
        this.pendingCenter = new MercatorPoint(center);
        this.pendingZoom = zoom;
        savePending();
    }

    /**
     * Moves the center and zoom, without any callback after it is finished.
     */
    public void moveTo(MercatorPoint center, double resolution, int animDuration) {
        moveTo(center, resolution, true, animDuration, null);
    }

    /**
     * Moves the center and zoom, executing a callback after it is finished.
     */
    public void moveToWithCallback(MercatorPoint center, double resolution, int animDuration, FinishCallback callback) {
        moveTo(center, resolution, true, animDuration, callback);
    }

    /**
     * Moves the map to a point, keeping the zoom level.
     *
     * @param center New center.
     */
    public void moveToCenter(MercatorPoint center, int animDuration) {
        moveTo(center, mapState.getZoom(), true, animDuration, null);
    }

    /**
     * Adds a layer to the rendering.
     *
     * @param newLayer New layer to add.
     */
    public void addLayer(MapLayer newLayer) {
        renderer.addLayer(newLayer);
        refresh(false);
    }

    /**
     * Adds a layer to the rendering at a specified position.
     *
     * @param newLayer      New layer to add.
     * @param layerPosition Position to insert the layer on.
     */
    public void insertLayer(MapLayer newLayer, int layerPosition) {
        renderer.addLayerAt(newLayer, layerPosition);
        refresh(false);
    }

    /**
     * Adds a sprite overlay drawn with a texture registered under textureName.
     *
     * @param overlay New overlay.
     */
    public void addOverlay(SpriteOverlay overlay, String textureName) {
        renderer.addOverlay(overlay, textureName);
        refresh(false);
    }

    /**
     * Adds a connector line.
     *
     * @param newLine Line to add.
     */
    public void addOverlay(ConnectorLine newLine) {
        renderer.addSprite(newLine);
        refresh(false);
    }

    @Override
    public void onFrameDrawn(MapStateTracker stateTracker) {
        // Selected views follow the map on every change. A frame is requested only while animating
        // so the animation keeps advancing.
        updateSelectedItems();

        if (animating) refresh(false);
        if (listener != null) listener.onMapEvent(this, stateTracker);
    }

    public void registerTexture(String key, Context context, int[] resources) {
        renderer.registerTexture(key, context, resources);
    }

    public void setRenderingEnabled(boolean reset) {
        rendering = true;

        if (reset) refresh(false);
    }

    /**
      * Checks a point against the current map state.
      *
      * @param selectedPoint Coordinates to be checked.
      */
    public boolean isCenterValid(MercatorPoint selectedPoint) {
        return mapState.isPointVisible(selectedPoint);
    }

    @Override
    public boolean selectItem(final MapObject item) {
        boolean added = false;

        // Only items with user data can be selected. A hidden item counts as already selected and
        // gets no second view.
        if (item.getUserData() != null) {
            if (item.isHidden()) {
                added = true; // Already added
            } else {
                // In single-selection mode, the previous selection goes first.
                if (!multipleSelection && selectedItems.size() > 0) {
                    clearSelection(false);
                }

                if (listener != null) {
                    final MapItemView view = listener.createItemView(this, item);

                    // Without a listener, a view, or a view geo center, nothing changes and false
                    // is returned.
                    if (view != null && view.getGeoCenter() != null) {
                        item.setHidden(true);
                        selectedItems.add(item);
                        selectedViews.add(view);
                        final int mode = listener.onItemTapped(this, item);

                        view.animateIn(this, animationStyle, new Runnable() {
                            @Override
                            public void run() {
                                // After the entrance animation, a view that had to be moved, or
                                // that lies outside, is not marked animated.
                                view.setAnimated(!adjustItemInView(view, mode));
                            }
                        });
                        // The view is positioned now, before its entrance animation ends.
                        view.setScreenPosition(renderer.geoToScreen(view.getGeoCenter()));

                        refresh(false);
                        added = true;
                    }
                }
            }
        }
        return added;
    }

    public void requestRefresh() {
        refresh(false);
    }

    /** Deselects an item and removes its view.
     *
     * This is just the low-level method. It will not perform any scrolling or zooming operations.
     */
    public void removeItem(MapObject item) {
        // selectedItems and selectedViews are parallel lists, so the same index addresses an item
        // and its view. Both entries are removed here to keep them aligned.
        int itemIdx = selectedItems.indexOf(item);

        if (itemIdx != -1) {
            if (listener != null) {
                listener.onItemDeselected(this, item);
            }

            selectedViews.get(itemIdx).setAnimated(true);
            selectedViews.get(itemIdx).detach(this);

            selectedViews.remove(itemIdx);
            selectedItems.get(itemIdx).setHidden(false);
            selectedItems.remove(itemIdx);

            refresh(false);
        }
    }

    /**
     * Removes a connector line.
     *
     * @param overlay Line to remove.
     */
    public void removeOverlay(ConnectorLine overlay) {
        renderer.removeSprite(overlay);
        refresh(false);
    }

    /**
     * Removes a sprite overlay.
     *
     * @param overlay Overlay to remove.
     */
    public void removeSprite(SpriteOverlay overlay) {
        renderer.removeOverlay(overlay);
        refresh(false);
    }

    @Override
    public void requestRender(boolean newFrame) {
        if (newFrame) refresh(false);
    }

    /**
     * Checks if a position and zoom are close enough to the current view to animate to them.
     *
     * @param position      Position to check.
     * @param targetZoom    Zoom value to check.
     */
    public boolean isZoomNear(MercatorPoint position, double targetZoom) {
        // Difference is under 2.5 zoom levels?
        if (Math.abs(targetZoom - getZoom()) < 2.5) {
            return (mapState.isVisibleAt(position, 1.0));
        } else {
            return false;
        }
    }

    /**
     * Pauses rendering. Call this whenever the main activity is paused.
     */
    public void pauseRendering() {
        glView.onPause();
    }

    /**
     * Resumes rendering. Call this whenever the main activity is resumed.
     */
    public void resumeRendering() {
        glView.onResume();
    }

    /** Returns the Bitmap listener of the renderer. */
    public BitmapLoader getBitmapLoaderListener() { return renderer.getPainter(); }


    /** Returns the coordinates of the center of the map. */
    public MercatorPoint getCenter() { return mapState.getCenter(); }

    /**
     * Returns the content scale of the renderer.
     */
    public float getContentScale() {
        return renderer.getDensity();
    }

    @Override
    public MapState getCoords() {
        // Animations advance only when the coordinates are read here. The animators' values at the
        // current time are written into mapState first.
        if (animating) {
            updateAnimations(AnimationUtils.currentAnimationTimeMillis());
        }

        return mapState;
    }

    public int getDrawMode() { return renderer.getFrameCounter(); }

    public MapViewState getDrawableArea() { return mapState.getView(); }

    /** Gets the MapListener currently set. */
    public MapEventListener getListener() { return listener; }

    /** Returns the maximum supported texture size. */
    public int getMaxTextureSize() {
        return renderer.getMaxTextureSize();
    }

    @Override
    public float getRotation() { return mapState.getRotation(); }

    /** Returns the current zoom level. */
    public double getZoom() { return mapState.getZoom(); }

    /** Returns the maximum supported zoom level. */
    public double getZoomMax() { return mapState.getMaxZoom(); }

    /** Returns the minimum supported zoom level. */
    public double getZoomMin() { return mapState.getMinZoom(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateVisibleBounds(getMeasuredWidth(), getMeasuredHeight());
    }

    /** Handles any touch event. */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean result = false;

        try {
            // The non-short-circuit OR always feeds both detectors. Any exception is logged and
            // the event falls through to super.
            result |= scaleDetector.onTouchEvent(motionEvent);
            result |= gestureDetector.onTouchEvent(motionEvent);

        } catch (Exception ex) {
            Log.e("Motion Error", ex.getMessage());
        }

        return result || super.onTouchEvent(motionEvent);
    }

    /** Sets the background color of the map. */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        renderer.setClearColor(backgroundColor);
    }

    /** Sets a Bitmap listener on the renderer. */
    public void setBitmapLoaderListener(BitmapLoader listener) { renderer.setBitmapLoader(listener); }

    /** Defines if the map can respond to touches to select objects. */
    public void setCanTouchObjects(boolean clickable) {
        canTouchObjects = clickable;
    }

    /** Sets the coordinates of the center of the map. */
    public void setCenter(MercatorPoint mapPosition) {
        clearPending();
        mapState.setCenter(mapPosition);
        refresh(true);
    }

    /**
     * Sets a list of valid map areas to snap the center into.
     *
     * An empty or null list disables snapping.
     *
     * @param areas The list of valid map areas to stay within.
     **/
    public void setClipBounds(ArrayList<MapArea> areas) {
        mapState.setAreas(areas);
        // Snapping is turned on only for a non-null, non-empty list.
        mapState.setSnapToArea(areas != null && areas.size() > 0);
    }

    /** Defines if touching outside the selected items deselects them. */
    public void setDeselectItemIfTouchOutside(boolean deselect) { deselectOnTouchOutside = deselect; }

    /** Stores the double-touch flag. */
    public void setDoubleTouchEnabled(boolean doubleTouch) { doubleTouchEnabled = doubleTouch; }

    /** Defines the drawing mode of the renderer. */
    public void setDrawMode(int mode) {renderer.setFrameCounter(mode); }

    /** Sets the fixed center mode.
     *
     * When this mode is enabled, touch gestures do not move the center.
     *
     * @param fixedCenter True to lock the center, or false to go back to regular mode.
     */
    public void setFixedCenter(boolean fixedCenter) {
        mapState.setCenterLocked(fixedCenter);
    }

    /** Sets a MapListener to receive map and interaction events. */
    public void setListener(MapEventListener listener) {
        this.listener = listener;
    }

    /** Defines if long-tapping should return the clicked map point. */
    public void setLongTapEnabled(boolean longTapEnabled) { this.longTapEnabled = longTapEnabled; }

    /** Defines if several items can be selected at once. */
    public void setMultipleItemSelection(boolean multipleSelection) { this.multipleSelection = multipleSelection; }

    @Override
    public void setRotation(float newRotation) {
        mapState.setRotation(newRotation);
        refresh(false);
    }

    /** Prevents the user from moving the map using touch, but allows the map to move automatically. */
    public void setTouchMovementEnabled(boolean movementEnabled) { this.touchMovementEnabled = movementEnabled; }

    /** Sets the zoom level. */
    public void setZoom(double zoom) {
        clearPending();
        mapState.setZoom(zoom);
        refresh(true);
    }

    /** Sets the maximum supported zoom level. */
    public void setZoomMax(double maxZoom) {
        mapState.setMaxZoom(maxZoom);
    }

    /** Sets the minimum supported zoom level. */
    public void setZoomMin(double minZoom) {
        mapState.setMinZoom(minZoom);
    }
}
