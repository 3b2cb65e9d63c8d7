package com.meldetec.library.extensions.sensors;

/**
 * Hears a LocationSensorManager. States are 0 closed, 1 opening or waiting for a stable
 * reference, 2 on.
 */
public interface SensorListener {

    void onLocationChanged(LocationSensorManager sensorManager, double longitude, double latitude, double altitude);

    /**
     * Azimuth, pitch and roll in radians.
     */
    void onOrientationChanged(LocationSensorManager sensorManager, float azimuth, float pitch, float roll);

    void onOrientationStateChanged(LocationSensorManager sensorManager, int state);

    void onLocationStateChanged(LocationSensorManager sensorManager, int state);
}
