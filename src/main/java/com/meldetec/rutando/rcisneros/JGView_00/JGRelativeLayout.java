/*
 * RelativeLayout whose position can be read and set as fractions of the screen size. The xFraction
 * and yFraction getter and setter pairs convert using the display size, which every constructor
 * reads into shared static fields.
 */
package com.meldetec.rutando.rcisneros.JGView_00;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.meldetec.rutando.rcisneros.AppConfig;

public class JGRelativeLayout extends RelativeLayout {
    /**
     * Static, so all instances share the size read by the most recent construction.
     */
    public static float screenWidth, screenHeight;

    public JGRelativeLayout(Context context) {
        super(context);
        // Read screen dimensions
        readScreenMetrics();
    }

    public JGRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read screen dimensions
        readScreenMetrics();
    }

    public JGRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read screen dimensions
        readScreenMetrics();
    }

    private void readScreenMetrics() {
        Resources res = getContext().getResources();
        screenHeight = (float)(res.getDisplayMetrics().heightPixels);
        screenWidth = (float)(res.getDisplayMetrics().widthPixels);
    }

    public float getXFraction() {
        // Example: x 540 on a 1080-pixel-wide screen gives 0.5. A zero width returns 0 instead of
        // dividing.
        return screenWidth != 0.0f ? getX() / screenWidth : 0.0f;
    }

    public float getYFraction() {
        return screenHeight != 0.0f ? getY() / screenHeight : 0.0f;
    }

    /**
     * Example: 0.5 on a 1080-pixel screen moves the view to x 540. With no known width it goes to
     * 0. Either way AppConfig.refreshLayout is then called on this view.
     */
    public void setXFraction(float xFraction) {
        if (screenWidth > 0)
            setX(screenWidth * xFraction);
        else
            setX(0);
        AppConfig.refreshLayout(this);
    }

    public void setYFraction(float yFraction) {
        if (screenHeight > 0)
            setY(screenHeight * yFraction);
        else
            setY(0);
        AppConfig.refreshLayout(this);
    }

}
