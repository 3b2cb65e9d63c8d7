/*
 * Eases a float from one value to another over a time span. start stores the endpoints, reference
 * time and duration, getValue turns a clock reading into an elapsed fraction, and isFinished
 * compares elapsed time with the duration.
 */
package com.meldetec.library.extensions.animation;

import android.view.animation.Interpolator;

public class FloatAnimator {

    private long startTime;

    private float from;
    private float to;
    private long duration;
    private final Interpolator interpolator;


    public FloatAnimator(Interpolator interpolator){
        this.interpolator=interpolator;
        duration=-1;
        startTime=0;

    }

    /**
     * A fraction of 1 or more returns to exactly, and 0 or less returns from, so the Interpolator
     * only sees values strictly inside the range; 250 ms into a 500 ms run passes 0.5.
     */
    private float interpolate(float iterator) {
        if (iterator>=1) return to;
        if (iterator<=0) return from;
        return from + (to - from) * interpolator.getInterpolation(iterator);
    }

    public float getValue(long currentAnimationTimeMillis){
        return interpolate((float)(currentAnimationTimeMillis-startTime)/duration);
    }

    public void reset(){
        duration=-1;
        startTime=0;
    }

    public void start(float startValue, float endValue, long referenceTime, long duration) {
        this.duration=duration;
        from=startValue;
        to=endValue;
        startTime=referenceTime;
    }

    public boolean isFinished(long currentAnimationTimeMillis) {
        return currentAnimationTimeMillis-startTime>=duration;
    }
}
