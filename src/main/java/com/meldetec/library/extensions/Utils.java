/*
 * Small static helpers: stripping a filename's extension, detecting a horizontal swipe, and
 * copying a SparseArray's values into a list.
 */
package com.meldetec.library.extensions;

import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Utils {
	public static String stripExtension(String filename){
    	if (filename == null) return null;
    	// Cuts only at the last dot: "a.tar.gz" gives "a.tar", and ".rc" gives an empty string.
    	int i = filename.lastIndexOf(".");
    	if (i < 0) return filename;
    	return filename.substring(0, i);
	}
	
	public abstract static class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		private int min_distance, min_velocity, max_duration;

		public SwipeListener(){
			min_distance = 120; 
			min_velocity = 120; 
			max_duration = 1000;
		}
		public SwipeListener(int distance, int velocity, int duration){
			min_distance = distance; 
			min_velocity = velocity; 
			max_duration = duration;
		}

		/**
		 * A fling counts as a swipe only if it ends within max_duration ms of the down event and
		 * moves at least min_distance px horizontally; the sign of vX then picks the side, and any
		 * exception is logged and swallowed.
		 */
		@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
    		try { 
    			if ((e2.getEventTime() - e2.getDownTime()) > max_duration)
    				return false;  

    			if(Math.abs(e1.getX() - e2.getX()) < min_distance)
    				return false;  

    			if (vX > min_velocity)
    				onSwipeRight();
    			else if (vX <-min_velocity)
    				onSwipeLeft();
    		} 
    		catch (Exception e) {
    			Log.e("SwipeGestureDetector", e.toString());
    		}   
    		// Always returns false, so the fling is never reported as consumed.
    		return false;
    	}

		public abstract void onSwipeLeft();
		public abstract void onSwipeRight();
	}


	/**
	 * Values come out in index order, which for a SparseArray is ascending key order; the keys are
	 * dropped.
	 */
	public static <C> ArrayList<C> toList(SparseArray<C> array) {
		if (array == null) return null;
		int l = array.size();
		ArrayList<C> list = new ArrayList<C>(l);
		for (int i = 0; i < l; i++)
			list.add(array.valueAt(i));
		return list;
	}


}
