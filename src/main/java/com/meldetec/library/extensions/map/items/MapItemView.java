package com.meldetec.library.extensions.map.items;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.JGMapView;

/**
 * A callout shown inside a JGMapView over a map point: its bottom centre sits on the screen
 * position of geoCenter, which subclasses set.
 */
public class MapItemView extends FrameLayout {

    protected MercatorPoint geoCenter;
    private PointF screenPosition = new PointF();
    private boolean animated;

    public MapItemView(Context context) {
        super(context);
    }

    public MercatorPoint getGeoCenter() {
        return geoCenter;
    }

    /**
     * The view's bounds, in pixels, when placed at the given screen position.
     */
    public RectF getScreenBounds(PointF position) {
        return new RectF(position.x - getWidth() * 0.5f, position.y - getHeight(), position.x + getWidth() * 0.5f, position.y);
    }

    public void setScreenPosition(PointF position) {
        screenPosition.set(position);
        setTranslationX(position.x - getWidth() * 0.5f);
        setTranslationY(position.y - getHeight());
    }

    /**
     * Whether detach fades the view out instead of removing it at once.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Adds the view to the map. Style 1 grows and fades it in; onEnd runs once it is shown.
     */
    public void animateIn(JGMapView parent, int style, Runnable onEnd) {
        parent.addView(this, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        if (style == 1) {
            setAlpha(0f);
            setScaleX(0.5f);
            setScaleY(0.5f);
            animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).withEndAction(onEnd);
        } else {
            post(onEnd);
        }
    }

    public void detach(final JGMapView parent) {
        if (animated) {
            animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    parent.removeView(MapItemView.this);
                }
            });
        } else {
            parent.removeView(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first position is set before the view is measured.
        setScreenPosition(screenPosition);
    }
}
