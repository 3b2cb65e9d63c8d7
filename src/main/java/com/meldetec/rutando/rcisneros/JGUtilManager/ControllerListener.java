/*
 * Base class for receivers of GestureController events. Every callback is an empty default, so a
 * subclass overrides only what it needs, and the controller reads listenerMode bits to decide
 * which callbacks each instance gets.
 */
package com.meldetec.rutando.rcisneros.JGUtilManager;

import com.meldetec.library.extensions.geo.GeoPoint;

public abstract class ControllerListener
{

	// bit 1: orientation updates, bit 2: location updates
	protected int listenerMode = 0;

	public void onSensorStateChanged(GestureController controller, boolean orientationActive, boolean locationActive)
	{
	}

	public void onRotationChanged(GestureController controller, float rotation)
	{
	}

	public void onAngleOffsetChanged(GestureController controller, float angleOffset)
	{
	}

	public void onViewportChanged(GestureController controller, GeoPoint center, float zoom)
	{
	}

	public void onAnimationsStarted(GestureController controller)
	{
	}
}
