/*
 * Relays sensor events from the LocationSensorManager singleton to registered listeners, filtering
 * each event by the listener's mode bits (1 for orientation, 2 for location). Per-bit reference
 * counts decide whether the controller is subscribed to sensor channel 1 or 2, while suspend and
 * resume drop and restore those subscriptions without touching the counts. Location fixes update
 * center and zoom, with the altitude argument carrying zoom, and setCenterAndZoom feeds values
 * back in through the manager's simulated location. With animations enabled, each change after the
 * first fix starts 2-second decelerating animations, and advanceAnimations must then be called
 * repeatedly to publish interpolated viewports until isAnimating turns false.
 */
package com.meldetec.rutando.rcisneros.JGUtilManager;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.meldetec.library.extensions.animation.DoubleAnimator;
import com.meldetec.library.extensions.animation.FloatAnimator;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.library.extensions.sensors.LocationSensorManager;
import com.meldetec.library.extensions.sensors.SensorListener;

import java.util.ArrayList;

public class GestureController implements SensorListener
{

	/**
	 * One shared interpolator backs every animator created in setAnimationsEnabled.
	 */
	private static final Interpolator decelerator = new DecelerateInterpolator();

	/**
	 * Minimum move, in the units of distanceToCoords, before a new fix counts as a center change;
	 * values below 0.01 fall back to the isNear test.
	 */
	private float slop;

	private Context context;

	private boolean orientationActive;

	/**
	 * Number of listeners whose mode has bit 1; while it is above zero and the controller is not
	 * suspended, it stays subscribed to sensor channel 1.
	 */
	private int mode1Count;

	private boolean locationActive;

	private int mode2Count;

	private GeoPoint center;

	private float rotation;

	private float angleOffset;

	private float zoom;

	/**
	 * targetCenter and targetZoom hold the viewport listeners last saw during animation, so they
	 * are both the start point of the next animation and the values that advanceAnimations
	 * publishes.
	 */
	private GeoPoint targetCenter;

	private float targetZoom;

	private boolean suspended;

	/**
	 * Record whether addListener was called on the sensor manager for channel 1 or 2, so each
	 * channel is added and removed at most once.
	 */
	private boolean registered1, registered2;

	private ArrayList<ControllerListener> listeners;

	private boolean animationsEnabled;

	private boolean animating;

	private FloatAnimator zoomAnimation;

	private DoubleAnimator animationX, animationY;

	/**
	 * True until the first accepted fix after location turns on or off, or after the last location
	 * listener leaves; that fix skips the slop test and is published at once without animation.
	 */
	private boolean untouched;

	private boolean zoomAnimating, centerAnimating;

	public GestureController(Context context)
	{
		this.context = context;
		slop = 0;
		orientationActive = false;
		mode1Count = 0;
		locationActive = false;
		mode2Count = 0;
		center = new GeoPoint(0, 0);
		rotation = 0;
		angleOffset = 0;
		// -9999 marks that no zoom is known yet; the first fix always counts as a zoom change
		// because untouched is true.
		zoom = -9999;
		targetCenter = new GeoPoint(0, 0);
		targetZoom = -9999;
		suspended = false;
		registered1 = false;
		registered2 = false;
		listeners = new ArrayList<ControllerListener>();
		animationsEnabled = false;
		animating = false;
		untouched = true;
		zoomAnimating = false;
		centerAnimating = false;
	}

	/**
	 * A mode of 3 increments both counts; releaseModes must later be given the same value to undo
	 * it.
	 */
	private void acquireModes(int listenerMode)
	{
		if ((listenerMode & 1) != 0)
			++mode1Count;
		if ((listenerMode & 2) != 0)
			++mode2Count;
	}

	private void releaseModes(int listenerMode)
	{
		if ((listenerMode & 1) != 0)
			--mode1Count;
		if ((listenerMode & 2) != 0)
			--mode2Count;
	}

	/**
	 * Pushes the full current state to one listener so that a newly added or re-moded listener
	 * matches the ones already registered.
	 */
	private void syncListener(ControllerListener listener)
	{
		listener.onSensorStateChanged(this, orientationActive, locationActive);
		if (orientationActive && (listener.listenerMode & 1) != 0)
		{
			listener.onRotationChanged(this, rotation);
		}
		if (locationActive && (listener.listenerMode & 2) != 0)
		{
			listener.onViewportChanged(this, center, zoom);
			listener.onAngleOffsetChanged(this, angleOffset);
		}
	}

	/**
	 * Compares by identity, not equals.
	 */
	private boolean containsListener(ControllerListener listener)
	{
		for (ControllerListener list : listeners)
		{
			if (list == listener)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Subscribes a channel only when some listener wants it, it is not yet registered and the
	 * controller is not suspended.
	 */
	private void registerListening()
	{
		if (mode1Count > 0 && !registered1 && !suspended)
		{
			registered1 = true;
			LocationSensorManager.getInstance().addListener(this, 1, context);
		}
		if (mode2Count > 0 && !registered2 && !suspended)
		{
			registered2 = true;
			LocationSensorManager.getInstance().addListener(this, 2, context);
		}
	}

	private void unregisterListening()
	{
		if (mode1Count == 0 && registered1)
		{
			registered1 = false;
			LocationSensorManager.getInstance().removeListener(this, 1);
		}
		if (mode2Count == 0 && registered2)
		{
			registered2 = false;
			LocationSensorManager.getInstance().removeListener(this, 2);
		}
	}

	/**
	 * Old bits are released before new ones are acquired, so each count changes once per listener.
	 * Example: going from mode 1 to mode 2 drops mode1Count, raises mode2Count, registers channel
	 * 2, then unregisters channel 1.
	 */
	private void changeListenerMode(ControllerListener listener, int listenerMode)
	{
		releaseModes(listener.listenerMode);
		acquireModes(listenerMode);
		listener.listenerMode = listenerMode;
		registerListening();
		unregisterListening();
	}

	public void notifyAllListeners()
	{
		for (ControllerListener list : listeners)
		{
			syncListener(list);
		}
	}

	public void setSlop(float dist)
	{
		slop = dist;
	}

	public void setCenter(GeoPoint center)
	{
		setCenterAndZoom(center, -9999);
	}

	/**
	 * The values are not written to the fields; they go to the sensor manager's simulated location
	 * and arrive back through onLocationChanged if channel 2 is registered, while null stops the
	 * simulation.
	 */
	public void setCenterAndZoom(GeoPoint center, float zoom)
	{
		if (center != null)
		{
			LocationSensorManager.getInstance().setSimulatedLocation(center.longitude, center.latitude, zoom);
		}
		else
		{
			LocationSensorManager.getInstance().stopSimulation(context);
		}
	}

	@Override
	public void onLocationChanged(LocationSensorManager sensorManager, double longitude, double latitude, double altitude)
	{
		if (mode2Count > 0 && locationActive)
		{
			boolean zoomChanged = false;
			boolean centerChanged = false;
			// Zoom counts as changed only when it moves by at least 0.01, or on the first fix.
			if (untouched || Math.abs(zoom - altitude) >= 0.01)
			{
				zoomChanged = true;
			}
			// Example: with slop 50 and a new fix 30 away, center stays put; with slop 0 any fix
			// that is not near counts.
			if (untouched || slop < 0.01)
			{
				if (!center.isNear(longitude, latitude))
				{
					centerChanged = true;
				}
			}
			else
			{
				if (center.distanceToCoords(longitude, latitude) > slop)
				{
					centerChanged = true;
				}
			}
			if (zoomChanged || centerChanged)
			{
				if (zoomChanged)
				{
					zoom = (float) altitude;
				}
				if (centerChanged)
				{
					center.setLonLat(longitude, latitude);
				}
				if (animationsEnabled)
				{
					// After the first fix the animation takes over and the return skips the direct
					// notification; listeners then receive values from advanceAnimations.
					if (!untouched)
					{
						startAnimations(zoomChanged, centerChanged);
						return;
					}
					else
					{
						// On the first fix the targets snap to the fix, so later animations start
						// from it rather than from the initial zero point.
						targetCenter.setLonLat(longitude, latitude);
						targetZoom = zoom;
					}
				}
				for (ControllerListener list : listeners)
				{
					if ((list.listenerMode & 2) != 0)
					{
						list.onViewportChanged(this, center, zoom);
					}
				}
				untouched = false;
			}
		}
	}

	@Override
	public void onOrientationChanged(LocationSensorManager sensorManager, float rotation, float tilt, float pitch)
	{
		if (orientationActive)
		{
			// ignore changes below 0.2 degrees
			if (Math.abs(this.rotation - rotation) > 0.0034906585F)
			{
				// Rotation is stored only past the threshold, so slow drift is measured against
				// the last published value, not the last sample.
				this.rotation = rotation;
				for (ControllerListener list : listeners)
				{
					if ((list.listenerMode & 1) != 0)
					{
						list.onRotationChanged(this, this.rotation);
					}
				}
			}

		}
	}

	@Override
	public void onOrientationStateChanged(LocationSensorManager sensorManager, int state)
	{
		// Only state 2 counts as active; any other value is inactive, and only listeners with bit
		// 1 are told.
		boolean orientationActive = (state == 2);
		if (orientationActive != this.orientationActive)
		{
			this.orientationActive = orientationActive;
			for (ControllerListener list : listeners)
			{
				if ((list.listenerMode & 1) != 0)
				{
					list.onSensorStateChanged(this, this.orientationActive, locationActive);
				}
			}
		}
	}

	@Override
	public void onLocationStateChanged(LocationSensorManager sensorManager, int state)
	{
		boolean locationActive = (state == 2);
		if (locationActive != this.locationActive)
		{
			// Makes the first fix after the state change publish immediately and reset the
			// animation targets.
			untouched = true;
			this.locationActive = locationActive;
			for (ControllerListener list : listeners)
			{
				if ((list.listenerMode & 2) != 0)
				{
					list.onSensorStateChanged(this, orientationActive, this.locationActive);
				}
			}
		}
	}

	public void removeListener(ControllerListener listener)
	{
		// Counts are released only when the listener was in the list, so a repeated remove does
		// not push them below zero.
		if (listener != null && listeners.remove(listener))
		{
			releaseModes(listener.listenerMode);
			unregisterListening();
			if (mode2Count == 0)
			{
				untouched = true;
			}
		}
	}

	public void addListener(ControllerListener listener, int listenerMode)
	{
		// Re-adding with the same mode returns early without resyncing; a different mode goes
		// through changeListenerMode.
		if (containsListener(listener))
		{
			if (listenerMode == listener.listenerMode)
			{
				return;
			}
			changeListenerMode(listener, listenerMode);
		}
		else
		{
			listener.listenerMode = listenerMode;
			// Counts and registration are updated before the listener joins the list, and
			// syncListener then sends it the current state.
			acquireModes(listenerMode);
			registerListening();
			listeners.add(listener);
		}
		syncListener(listener);
	}

	public void setAnimationsEnabled(boolean enabled)
	{
		if (animationsEnabled != enabled)
		{
			animationsEnabled = enabled;
			// Animators are created fresh on each enable and dropped on disable; clearing the
			// flags stops advanceAnimations from reading them.
			zoomAnimation = enabled ? new FloatAnimator(decelerator) : null;
			animationX = enabled ? new DoubleAnimator(decelerator) : null;
			animationY = enabled ? new DoubleAnimator(decelerator) : null;
			if (!enabled)
			{
				animating = false;
				zoomAnimating = false;
				centerAnimating = false;
			}
		}
	}

	public void clearListeners()
	{
		if (listeners.size() > 0)
		{
			listeners.clear();
			// Counts are zeroed directly, so unregisterListening removes both channels that are
			// registered.
			mode1Count = 0;
			mode2Count = 0;
			unregisterListening();
			untouched = true;
		}
	}

	public GeoPoint getCenter()
	{
		// Returns the field itself, not a copy.
		return center;
	}

	public void setListenerMode(ControllerListener listener, int listenerMode)
	{
		// Unknown listeners are ignored, and unlike addListener no resync follows the change.
		if (containsListener(listener))
		{
			if (listenerMode != listener.listenerMode)
			{
				changeListenerMode(listener, listenerMode);
			}
		}
	}

	public void suspend()
	{
		if (!suspended)
		{
			// Counts stay unchanged so that resume can register the same channels again.
			suspended = true;
			if (registered1)
			{
				registered1 = false;
				LocationSensorManager.getInstance().removeListener(this, 1);
			}
			if (registered2)
			{
				registered2 = false;
				LocationSensorManager.getInstance().removeListener(this, 2);
			}
		}
	}

	public void resume()
	{
		if (suspended)
		{
			suspended = false;
			registerListening();
		}
	}

	public boolean isAnimating()
	{
		synchronized (this)
		{
			return animating;
		}
	}

	/**
	 * Each call samples all running animators at the current animation time and publishes the
	 * result to location listeners before checking completion, so the final value is sent on the
	 * call that finishes.
	 */
	public void advanceAnimations()
	{
		synchronized (this)
		{
			if (animating)
			{
				long millis = AnimationUtils.currentAnimationTimeMillis();
				if (zoomAnimating || centerAnimating)
				{
					if (zoomAnimating)
					{
						targetZoom = zoomAnimation.getValue(millis);
					}
					if (centerAnimating)
					{
						// animationY carries longitude and animationX latitude, matching
						// setLonLat's longitude-first order.
						targetCenter.setLonLat(animationY.getValue(millis), animationX.getValue(millis));
					}
					for (ControllerListener list : listeners)
					{
						if ((list.listenerMode & 2) != 0)
						{
							list.onViewportChanged(this, targetCenter, targetZoom);
						}
					}
					if (zoomAnimating)
					{
						zoomAnimating = !zoomAnimation.isFinished(millis);
					}
					if (centerAnimating)
					{
						// Only animationX is checked, since both center animators start at the
						// same time with the same 2000 ms length.
						centerAnimating = !animationX.isFinished(millis);
					}
				}
				animating = centerAnimating || zoomAnimating;
			}
		}
	}

	/**
	 * Animates from the last shown targets to the new zoom and center over 2000 ms. Example:
	 * targetZoom 14 and new zoom 16 give a 14-to-16 animation; a new fix mid-animation restarts
	 * from the current interpolated point.
	 */
	private void startAnimations(boolean zoomChanged, boolean centerChanged)
	{
		synchronized (this)
		{
			long millis = AnimationUtils.currentAnimationTimeMillis();
			if (zoomChanged)
			{
				if (Math.abs(zoom - targetZoom) >= 0.01)
				{
					zoomAnimation.start(targetZoom, zoom, millis, 2000);
					zoomAnimating = true;
				}
				else
				{
					zoomAnimation.reset();
				}
			}
			if (centerChanged)
			{
				if (!center.isNear(targetCenter.longitude, targetCenter.latitude))
				{
					animationX.start(targetCenter.latitude, center.latitude, millis, 2000);
					animationY.start(targetCenter.longitude, center.longitude, millis, 2000);
					centerAnimating = true;
				}
				else
				{
					animationX.reset();
					animationY.reset();
				}
			}
			// onAnimationsStarted fires only on the change from idle to running.
			if (!animating && (zoomAnimating || centerAnimating))
			{
				animating = true;
				for (ControllerListener list : listeners)
				{
					if ((list.listenerMode & 2) != 0)
					{
						list.onAnimationsStarted(this);
					}
				}
			}
		}
	}

}
