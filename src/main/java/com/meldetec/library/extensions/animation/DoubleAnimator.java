/*
 * Eases a double from one value to another over a time span. start stores the endpoints, reference
 * time and duration, getValue turns a clock reading into an elapsed fraction that interpolate
 * shapes with the Interpolator, and isFinished compares elapsed time with the duration.
 */
package com.meldetec.library.extensions.animation;

import android.view.animation.Interpolator;

public class DoubleAnimator {

    private long startTime;

    private double from;
    private double to;
    private long duration;
    private final Interpolator interpolator;


    public DoubleAnimator(Interpolator interpolator){
        this.interpolator=interpolator;
        // With duration -1 and start time 0, isFinished is true for any clock reading of -1 or
        // more until start is called.
        duration=-1;
        startTime=0;

    }

    public double interpolate(float iterator) {
        if (iterator>=1) return to;
        if (iterator<=0) return from;
        return from + (to - from) * interpolator.getInterpolation(iterator);
    }

    public double getValue(long currentAnimationTimeMillis){
        return interpolate((float)(currentAnimationTimeMillis-startTime)/duration);
    }

    public void reset(){
        duration=-1;
        startTime=0;
    }

    public void start(double startValue, double endValue, long referenceTime, long duration) {
        this.duration=duration;
        from=startValue;
        to=endValue;
        startTime=referenceTime;
    }

    public boolean isFinished(long currentAnimationTimeMillis) {
        return currentAnimationTimeMillis-startTime>=duration;
    }
}
