package com.meldetec.library.extensions.render;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.meldetec.library.extensions.Attributes;
import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.animation.FloatAnimator;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.opengl.ImageListGL;

import java.io.File;
import java.util.List;

/**
 * An OpenGL surface view that lets the user look around a scene by dragging, flinging and
 * pinching, and forwards every change to an ArRenderer that holds the actual orientation, zoom and
 * items. Touch events go through a ScaleGestureDetector and a GestureDetector; angles and zoom are
 * clamped to configurable limits before reaching the renderer, and the ARListener hears each
 * accepted change. Flings and animated moves start FloatAnimators whose values tick applies, while
 * onFrameEvent keeps requesting frames because the surface renders only when dirty. The horizontal
 * angle is read from the renderer's getOffsetY and the vertical angle from getOffsetX.
 */
public class JGARView extends GLSurfaceView {

    /**
     * Style attribute array that applyStyle uses to read android:textSize from the layout.
     */
    private final static int[] textSizeAttrs = new int[]{
            android.R.attr.textSize
    };

    // Límite vertical con un pequeño margen por error
    private static final float verticalLimit = (float) MathConstants.MAX_PITCH-0.0001f;
    private static final float horizontalLimit = (float) MathConstants.HALF_TURN;
    /**
     * Just under a full turn; setHorizontalLimits treats any span at least this wide as unlimited.
     */
    private static final float horizontalSpan = horizontalLimit *2-0.0001f;
    private boolean renderEnabled;

    public void setFontSize(float fontSize) {
        if (renderer!=null) renderer.setLabelScale(fontSize);
    }

    public BitmapLoader getBitmapLoader(){
        return renderer.getTextureLoader();
    }

    public void setBitmapLoader(BitmapLoader bitmapLoader){
        renderer.setTextureLoader(bitmapLoader);
    }

    public ImageListGL getImageListGL() {
        return renderer.getRenderTarget();
    }

    public void setImageListGL(ImageListGL imageListGL) {
        renderer.setRenderTarget(imageListGL);
    }

    private ArRenderer renderer;

    private float minVertical;
    private float maxVertical;

    private float minHorizontal;
    private float maxHorizontal;
    private boolean horizontalLimited;
    private boolean horizontalWrap;

    private float minZoom;
    private float maxZoom;

    // rotación de los valores de entrada (radianes)
    private float rotation;
    // rotación de los valores de entrada (coseno)
    private float cosRotation;
    // rotación de los valores de entrada (seno)
    private float sinRotation;

    /**
     * Java's % keeps the dividend's sign, so the remainder lies within one full turn either way.
     * One turn is then added or removed to land between -HALF_TURN and HALF_TURN.
     */
    private static float normalizeAngle(float input) {
        float result = input % (float) MathConstants.FULL_TURN;
        if (result<-MathConstants.HALF_TURN) result+= (float) MathConstants.FULL_TURN;
        else if (result> MathConstants.HALF_TURN) result-=(float) MathConstants.FULL_TURN;
        return result;
    }


    private boolean animating;
    private boolean paused;
    private boolean horizontalAnimating;
    private boolean zoomAnimating;

    private FloatAnimator horizontalAnimator;
    private FloatAnimator verticalAnimator;
    private FloatAnimator zoomAnimator;

    private ScaleGestureDetector scaleDetector;
    private ARListener listener;

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener=new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Applies only while a gesture is in progress. Each call multiplies the renderer's current
        // zoom by the step factor, and refresh(true) cancels any running animation.
        private void handleScale(ScaleGestureDetector detector) {
            if (detector.isInProgress()) {
                setZoom(renderer.getZoom()*detector.getScaleFactor(), true);
                refresh(true);
            }
        }


        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            handleScale(detector);
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            handleScale(detector);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            handleScale(detector);
        }
    };

    private GestureDetector gestureDetector;

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps go to the renderer in view pixel coordinates.
            if (renderer!=null) renderer.onTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) {

            // Rotates the drag vector by the view's rotation so that dragging follows the rolled
            // content.
            float dx=cosRotation*distanceX+sinRotation*distanceY;
            float dy=cosRotation*distanceY-sinRotation*distanceX;

            // The atan of the pixel delta times the NDC scale turns screen distance into an angle;
            // setAngles then normalises and clamps it.
            setAngles(renderer.getOffsetY()+(float)Math.atan(dx*renderer.getNdcScaleX()),
                    renderer.getOffsetX()-(float)Math.atan(dy*renderer.getNdcScaleY()));
            refresh(true);
            return true;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // startFling sets both angle animators, and startAnimation(true, false) turns on the
            // horizontal flag, which in updateAnimations drives both angles.
            startFling(velocityX, velocityY);
            startAnimation(true,false);
            return true;

        }
    };

    private void startFling(float velocityX, float velocityY) {
        long referenceTime=AnimationUtils.currentAnimationTimeMillis();
        // Projects the fling 500 ms ahead: a velocity of 1000 px/s gives 1000 × 500 × 0.0005 = 250
        // px of travel.
        float defaultDuration=500;
        float scale;

        scale=0.0005f;
        float dx=velocityX*defaultDuration*scale;
        float dy=defaultDuration*velocityY*scale;

        float newHorizontal;

        // The delta is subtracted here but added in onScroll, because GestureDetector's scroll
        // distance points against the finger's motion while fling velocity points with it. The
        // vertical target is not clamped here; setTargetAngles clamps it on each frame.
        newHorizontal=(renderer.getOffsetY()-(float)Math.atan((cosRotation*dx+sinRotation*dy)*renderer.getNdcScaleX()));
        newHorizontal=clampHorizontal(newHorizontal);

        float newVertical = renderer.getOffsetX()+(float)Math.atan((dy*cosRotation-dx*sinRotation)*renderer.getNdcScaleY());

        horizontalAnimator.start(renderer.getOffsetY(),newHorizontal, referenceTime, (long)defaultDuration);
        verticalAnimator.start(renderer.getOffsetX(),newVertical, referenceTime, (long)defaultDuration);
    }


    public JGARView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        paused=false;

        // The renderer must exist before applyStyle runs, because its font calls forward to the
        // renderer.
        renderer = new ArRenderer(context, this);
        applyStyle(context, attrs);
        renderer.setRoll(rotation);

        animating=false;
        if (context!=null) {
            scaleDetector=new ScaleGestureDetector(context, scaleListener);
            gestureDetector=new GestureDetector(context,gestureListener);
        }
        renderEnabled=true;
        // Requests an OpenGL ES 2 context with 8-bit RGBA, a 16-bit depth buffer and no stencil.
        setEGLContextClientVersion(2);

        // 8 bits for RGBA
        // Depth: 16
        // Stencil: 0
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        // Frames are drawn only on requestRender, so refresh and onFrameEvent must ask for them.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Places this surface above other media surfaces; this is skipped in the layout editor.
        if (!isInEditMode()) setZOrderMediaOverlay(true);


        // The default span is exactly two HALF_TURNs, which is not below horizontalSpan, so
        // horizontal movement starts unlimited.
        setHorizontalLimits(-horizontalLimit,horizontalLimit);
        setVerticalLimits(-verticalLimit,verticalLimit);
        setZoomLimits(0.5f, 2f);
        setZoom(1, false);
        setFOV((float)MathConstants.DEFAULT_FOV);


        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        horizontalAnimator =new FloatAnimator(decelerateInterpolator);
        verticalAnimator =new FloatAnimator(decelerateInterpolator);

        zoomAnimator =new FloatAnimator(decelerateInterpolator);
    }


    private void applyStyle(Context context, AttributeSet attrs) {
        if (attrs!=null) {

            TypedArray a=context.obtainStyledAttributes(attrs, Attributes.Styleable.customFont);
            // Only the first index of the customFont styleable is read, and only when
            // JGTextManager has an instance.
            if(a.getIndexCount()>0 && JGTextManager.getInstance()!=null) {
                Typeface customfont=JGTextManager.getInstance().getTypeface(a.getString(a.getIndex(0)));
                if (customfont!=null) setTypeface(customfont);

            }
            a.recycle();

            a=context.obtainStyledAttributes(attrs, textSizeAttrs);
            if(a.getIndexCount()>0) {
                // Falls back to 12 if the dimension is missing; setFontSize passes it to the
                // renderer as the label scale.
                float textSize=a.getDimension(0,12);
                setFontSize(textSize);

            }
            a.recycle();
        }
    }

    public Typeface getTypeface() {
        return renderer.getTypeface();
    }

    public void setTypeface(Typeface typeface){
        if (renderer!=null) renderer.setTypeface(typeface);
    }


    public JGARView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected void notifyFrame() {
        if (listener!=null) listener.onFrame(this);
    }

    public void setAngles(float horizontalOffset, float verticalOffset) {
        setTargetAngles(horizontalOffset, verticalOffset, true);
    }

    /**
     * Angles are normalised, then clamped. The listener gets the renderer's offsets, not the
     * requested ones, and only when updateOrientation returns true.
     */
    private void setTargetAngles(float horizontal, float vertical, boolean refresh){
        horizontal=clampHorizontal(normalizeAngle(horizontal));
        vertical=clampVertical(normalizeAngle(vertical));
        if (renderer.updateOrientation(horizontal, vertical)) {
            if (listener!=null) listener.onOrientationChanged(this, renderer.getOffsetY(),renderer.getOffsetX());
            // Animation passes refresh false because onFrameEvent already requests frames while
            // animating.
            if (refresh) redraw();
        }
    }

    private float clampHorizontal(float desired) {
        if (horizontalLimited){
            // When min is above max, the allowed arc crosses the ±HALF_TURN seam, so the forbidden
            // band lies between max and min. A value inside that band snaps to the angularly
            // nearer limit; with min 2.5 and max -2.5 radians, -2 goes to -2.5.
            if (horizontalWrap) {
                if ((desired>maxHorizontal) && (desired<minHorizontal))
                {
                    if (Math.abs(normalizeAngle(desired-maxHorizontal))<Math.abs(normalizeAngle(desired-minHorizontal))) {
                        desired=maxHorizontal;
                    } else {
                        desired=minHorizontal;
                    }
                }
            }   else {
                // An ordinary clamp when the allowed arc does not cross the seam.
                if (desired < minHorizontal) desired = minHorizontal; else if (desired > maxHorizontal)
                    desired = maxHorizontal;
            }
        }
        return desired;
    }

    private float clampVertical(float desired)
    {
        if (desired<minVertical) desired=minVertical; else
            if (desired>maxVertical) desired=maxVertical;
        return desired;
    }

    /**
     * Returns the renderer's result, which setZoom uses to decide whether to notify and redraw.
     */
    private boolean applyZoom(float zoom) {
        if (zoom<minZoom) return renderer.setZoom(minZoom);
        else if (zoom>maxZoom) return renderer.setZoom(maxZoom);
        else return renderer.setZoom(zoom);
    }


    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Both detectors run before the results are combined, so the || cannot skip the gesture
        // detector after a pinch was handled.
        final boolean pinchResult=scaleDetector.onTouchEvent(event);
        final boolean tapResult=gestureDetector.onTouchEvent(event);
        return (pinchResult||tapResult) || super.onTouchEvent(event);
    }

    /**
     * Must be called repeatedly for flings and animated moves to progress; it does nothing when no
     * animation is running.
     */
    public void tick(){
        if (animating) updateAnimations(AnimationUtils.currentAnimationTimeMillis());
    }

    private void updateAnimations(long currentAnimationTimeMillis) {
        if (horizontalAnimating) {
            // The vertical animator has no flag of its own and advances only with the horizontal
            // one, which is why both are always started together.
            setTargetAngles(horizontalAnimator.getValue(currentAnimationTimeMillis),verticalAnimator.getValue(currentAnimationTimeMillis),false);
            horizontalAnimating=!horizontalAnimator.isFinished(currentAnimationTimeMillis);
        }

        if (zoomAnimating) {
            setZoom(zoomAnimator.getValue(currentAnimationTimeMillis), false);
            zoomAnimating=!zoomAnimator.isFinished(currentAnimationTimeMillis);
        }

        // Clears animating once each active animator has passed its duration, which stops
        // onFrameEvent from requesting more frames.
        animating = isAnimating();
    }

    private static final String TAG="JGArView";

    private void redraw() {

        refresh(false);
    }

    private void refresh(boolean animationInterrupted) {
        if (animationInterrupted) {
            // User input interrupts any fling or animated move so that the gesture takes over.
            stopAnimation();
        }
        if (renderEnabled && !paused) {
            requestRender();
        }
    }

    private void startAnimation(boolean horizontal, boolean zoom) {
        stopAnimation();
        zoomAnimating=zoom;
        horizontalAnimating=horizontal;

        if (isAnimating()) refresh(false);
    }

    private void stopAnimation() {
        horizontalAnimating=zoomAnimating=false;
        // Called for its side effect of clearing animating.
        isAnimating();

    }

    private boolean isAnimating() {
        animating=zoomAnimating||horizontalAnimating;
        return animating;
    }

    public void setRangeLimits(float min, float max) {
        // Zoom is the base FOV divided by the range, so the limits swap: with a base FOV of 60,
        // ranges from 30 to 120 allow zoom from 0.5 to 2.
        setZoomLimits(renderer.getBaseFov()/max,renderer.getBaseFov()/min);
    }


    private void setZoomLimits(float min, float max){
        minZoom=min;
        maxZoom=max;
        // Re-applies the current zoom so it is clamped into the new limits at once.
        setZoom(renderer.getZoom(), false);
    }

    public void setVerticalLimits(float min, float max) {
        // Requested limits can only narrow the built-in ±verticalLimit; the current angle is not
        // re-clamped until it next changes.
        minVertical=Math.max(min,-verticalLimit);
        maxVertical=Math.min(max,verticalLimit);
    }

    public void setHorizontalLimits(float min, float max) {
        // wrap is decided from the raw values before normalising. A min above max also makes
        // max-min negative, so such a pair always counts as limited.
        horizontalWrap=min>max;
        minHorizontal=normalizeAngle(min);
        maxHorizontal=normalizeAngle(max);
        horizontalLimited=max-min< horizontalSpan;
    }

    public void setZoom(float zoom,boolean refresh) {
        if (applyZoom(zoom)) {
            if (listener!=null) listener.onZoomChanged(this,renderer.getViewAngleX(), renderer.getViewAngleY());
            if (refresh) redraw();
        }
    }

    public void setCameraPoint(GeoPoint geoPoint) {
        renderer.setCenter(geoPoint);
    }

    public void setCameraPoint(MercatorPoint mercatorPoint) {
        renderer.setCenter(mercatorPoint);
    }

    public void setOffsetNorth(float newOffsetRotation) {
        renderer.setNorthOffset(newOffsetRotation);
    }


    public void setAltitude(float altitude) {
        renderer.setAltitude(altitude);
    }

    public void suspend() {
        paused=true;
        renderer.clearCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused=false;
        redraw();
    }


    public void setHeightNearARItem(float heightNearARItem) {
        renderer.setSizeMin(heightNearARItem);
    }

    public void setHeightFarARItem(float heightFarARItem) {
        renderer.setSizeMax(heightFarARItem);
    }

    public void setWidthNearARItem(float widthNearARItem) {
        renderer.setNearSize(widthNearARItem);
    }

    public void setWidthFarARItem(float widthFarARItem) {
        renderer.setFarSize(widthFarARItem);
    }

    public void setFOV(float maxFov) {
        renderer.setBaseFov(maxFov);
        // Resets zoom to 1 against the new base FOV. The explicit notification covers the case
        // where zoom was already 1 and setZoom stays silent, so listeners may hear the change
        // twice.
        setZoom(1, false);
        if (listener!=null) listener.onZoomChanged(this,renderer.getViewAngleX(), renderer.getViewAngleY());
    }

    public void setRangeVision(float value) {
        renderer.setRange(value);
    }

    public void onFrameEvent(PoseState poseState) {
        // With render mode WHEN_DIRTY, this keeps frames coming while animating; a paused view
        // clears the renderer cache again.
        if (animating) refresh(false);
        if (paused) suspend();
    }


    public void selectItem(ARItem item) {
        focusItem(item,false,false);
    }


    /**
     * Targets the item's bearing horizontally and, vertically, atan(heightOffset × lens distance ÷
     * distance), so a raised item that is closer tilts the view more.
     */
    public void moveToItem(ARItem item, boolean animated) {
        // calcula el desplazamiento vertical
        float desiredVertical=(float)Math.atan(item.heightOffset*this.renderer.getLensDistance()/item.getDistance());


        if (animated)
            animateTo(item.bearing ,desiredVertical );
        else
            setAngles(item.bearing,desiredVertical);
    }

    public void focusItem(ARItem item, boolean selectIt, boolean animated) {
        if (renderer.selectItem(item)) {
            redraw();
            // The view moves only when the renderer accepted the selection and reports mode 0.
            if (selectIt && (renderer.getMode()==0)){
                moveToItem(item, animated);
            }
        }
    }

    /**
     * Va hacia un ángulo dado (ej, pi y -pi son el mismo punto)
     */
    private void animateTo(float desiredHorizontal, float desiredVertical){
        desiredHorizontal=clampHorizontal(normalizeAngle(desiredHorizontal));
        desiredVertical=clampVertical(desiredVertical);
        boolean matched;

        float currentHorizontal=renderer.getOffsetY();
        float delta=Math.abs(currentHorizontal-desiredHorizontal);
        // Takes the short way across the seam: going from 3.0 to -3.0, the gap of 6 exceeds
        // HALF_TURN, so the target becomes -3 + FULL_TURN ≈ 3.28 and the view moves 0.28 instead
        // of 6. setTargetAngles normalises the angle on each frame.
        if (delta>MathConstants.HALF_TURN) {
            desiredHorizontal+=(currentHorizontal>desiredHorizontal)?MathConstants.FULL_TURN:-MathConstants.FULL_TURN;
            matched=false;
        } else {
            matched = delta<0.0001;// Se permite un error pequeño
        }
        // A target already within 0.0001 on both axes stops animation instead of starting an 800
        // ms one.
        matched=matched&&  (Math.abs(desiredVertical-renderer.getOffsetX())<0.0001);
        if (matched){
            stopAnimation();
        } else {
            long referenceTime = AnimationUtils.currentAnimationTimeMillis();
            long defaultDuration = 800;
            long duration=defaultDuration;
            horizontalAnimator.start(currentHorizontal, desiredHorizontal,referenceTime,duration);
            verticalAnimator.start(renderer.getOffsetX(), desiredVertical,referenceTime,duration);
            startAnimation(true,false);
        }
    }

    public ARListener getListener() {
        return listener;
    }

    public void setListener(ARListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRotation(float rotation) {
        // Converts degrees to radians, matching getRotation's Math.toDegrees.
        this.rotation = (float) (rotation * 0.017453292519943295);
        cosRotation=(float)Math.cos(this.rotation);
        sinRotation=(float)Math.sin(this.rotation);
        // Keeps the view itself unrotated; the rotation is applied instead as renderer roll and to
        // drag and fling vectors.
        super.setRotation(0);
        // The renderer may still be null here; init applies the stored rotation as roll once the
        // renderer exists.
        if (renderer!=null) renderer.setRoll(this.rotation);
    }

    @Override
    public float getRotation() {
        return (float) Math.toDegrees(rotation);
    }

    public int getMode() {
        return renderer.getMode();
    }


    public void setItems(List<ARItem> items) {
        renderer.setItems(items);
        redraw();
    }

    public void setPanorama(File[] panorama) {
        // Needs at least six files, and clears animation, selection and items before handing the
        // files to the renderer.
        if (panorama.length<6) {
            Log.e(TAG, "insufficient panorama sides");
        } else {
            stopAnimation();
            renderer.selectItem(null);
            renderer.setItems(null);
            renderer.setTextureFiles(panorama);
        }
    }


    public float getHorizontalOrientation() {
        // The horizontal orientation is the renderer's Y offset and the vertical orientation its X
        // offset, as everywhere in this class.
        return renderer.getOffsetY();
    }


    public float getVerticalOrientation() {
        return renderer.getOffsetX();
    }

    public float getHeightFarARItem() {
        return renderer.getSizeMax();
    }

    public float getHeightNearARItem() {
        return renderer.getSizeMin();
    }

    public float getWidthFarARItem() {
        return renderer.getFarSize();
    }

    public float getWidthNearARItem() {
        return renderer.getNearSize();
    }

    public float getFontSize() {
        return renderer.getLabelScale();
    }

    public float getZoom() {
        return renderer.getZoom();
    }

}
