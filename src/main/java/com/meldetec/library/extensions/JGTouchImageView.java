package com.meldetec.library.extensions;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its whole image centred and lets the user zoom it with two fingers (up to
 * 4 times) and pan it while zoomed.
 */
public class JGTouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final RectF bounds = new RectF();
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public JGTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Shows the whole image, centred and not zoomed. Also called from ImageView's constructor,
     * before this class's fields are set, while the view has no size yet.
     */
    private void fitImage() {
        final Drawable drawable = getDrawable();
        if (getWidth() == 0 || getHeight() == 0 || drawable == null) return;
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.setRectToRect(bounds, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Keeps the image centred on an axis where it is smaller than the view, and its edges outside
     * the view where it is larger.
     */
    private void applyMatrix() {
        final Drawable drawable = getDrawable();
        if (drawable == null) return;
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()), correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
