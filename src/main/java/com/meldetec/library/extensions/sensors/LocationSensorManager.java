/*
 * Shares the rotation-vector sensor and a fused location client among listeners registered for
 * orientation, attitude or location. The first listener added for a mode starts that capture, and
 * removing the last one stops it. Orientation and attitude share one sensor registration and one
 * status. Status changes and new readings are pushed to all listeners of the affected modes. A
 * simulated location can replace the fused client until stopSimulation is called. The singleton
 * exists only after initialize(context) has been called.
 */
package com.meldetec.library.extensions.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

public class LocationSensorManager implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    // Capture modes
    private static final int SENSOR_ORIENTATION = 0;
    private static final int SENSOR_ATTITUDE = 1;
    private static final int SENSOR_LOCATION = 2;
    private static final int SENSOR_TOTAL = 3;

    // Location status values
    private static final int LOC_CLOSED = 0;
    private static final int LOC_OPENING = 1;
    private static final int LOC_ON = 2;

    // Orientation status values
    private static final int O_CLOSED = 0;
    private static final int O_WAITREF = 1;
    private static final int O_ON = 2;

    static private LocationSensorManager instance = null;

    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * Listeners for each mode, indexed by SENSOR_ORIENTATION, SENSOR_ATTITUDE and SENSOR_LOCATION.
     * listenerCounts tracks the same sizes and gates the notification loops.
     */
    private ArrayList<SensorListener>[] listeners;
    private boolean sensorRegistered;
    private boolean locationRequested;
    private int orientationStatus;
    /**
     * Set when the sensor is registered, so that the first reading after a start is never used to
     * judge stability.
     */
    private boolean ignoreNextReading;
    private float[] orientation;
    /**
     * 4x4 buffers reused on every sensor event to avoid allocating in the callback.
     */
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    /**
     * Azimuth, pitch and roll in radians from the most recently accepted reading. While in
     * O_WAITREF it holds the previous reading for comparison.
     */
    private float[] lastOrientation = new float[3];
    private int locationStatus;
    private Location location;
    private boolean simulated;
    private int[] listenerCounts;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private boolean locationUpdatesActive;
    private LocationManager locationManager;


    /**
     * Starts with both statuses closed and an empty listener list for each mode. The Play services
     * client is built lazily on the first location start.
     */
    private LocationSensorManager(Context context) {
        if (context == null) {
            throw new NullPointerException("Sensor Manager - Context is null");
        }

        orientation = new float[3];
        simulated = false;
        location = null;
        locationStatus = LOC_CLOSED;
        orientationStatus = O_CLOSED;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorRegistered = false;
        locationRequested = false;
        listeners = new ArrayList[SENSOR_TOTAL];
        listenerCounts = new int[SENSOR_TOTAL];
        for (int i = 0; i < SENSOR_TOTAL; i++) {
            listenerCounts[i] = 0;
            listeners[i] = new ArrayList<>();
        }
        apiClient = null;
        locationUpdatesActive = false;
    }


    static public LocationSensorManager getInstance() {
        return instance;
    }

    /**
     * Acts only when this is the first listener of the mode, because addListener adds the listener
     * after this call. Orientation and attitude both rely on the one rotation sensor.
     */
    private void startCapture(int type, Context context) {
        if (listeners[type].size() == 0) {
            switch (type) {
                case SENSOR_ORIENTATION:
                    startOrientation();
                    break;
                case SENSOR_ATTITUDE:
                    if (hasListeners(SENSOR_ORIENTATION)) {
                        startLocationFallback();
                    } else {
                        startOrientation();
                    }
                    break;
                case SENSOR_LOCATION:
                    startLocation(context);
                    locationRequested = true;
                    break;
            }
        }
    }

    static public void initialize(Context context) {
        if (instance == null) {
            instance = new LocationSensorManager(context);
        }
    }

    /**
     * Requests or removes fused updates only when the state actually changes. Resetting the flag
     * in onConnectionSuspended lets the next onConnected request updates again.
     */
    private synchronized void setLocationUpdates(boolean state) {
        if (state != locationUpdatesActive) {
            locationUpdatesActive = state;
            if (state) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        }
    }

    private void startLocationFallback()
    {
    }

    /**
     * Gives a newly added listener the current status at once, and the last value when the mode is
     * already on.
     */
    private void notifyListener(SensorListener listener, int type) {
        if (type == SENSOR_LOCATION) {
            listener.onLocationStateChanged(this, locationStatus);
            if (locationStatus == LOC_ON && location != null) {
                listener.onLocationChanged(this, location.getLongitude(), location.getLatitude(), location.getAltitude());
            }
        } else {
            listener.onOrientationStateChanged(this, orientationStatus);
            if (orientationStatus == O_ON) {
                listener.onOrientationChanged(this, lastOrientation[0], lastOrientation[1], lastOrientation[2]);
            }
        }
    }

    private boolean hasListeners(int type) {
        return (listeners[type].size() > 0);
    }

    private void stopLocationFallback()
    {

    }

    /**
     * Acts only after the last listener of the mode has been removed. Orientation keeps the sensor
     * registered while attitude listeners remain.
     */
    private void stopCapture(int type) {
        if (listeners[type].size() == 0) {
            switch (type) {
                case SENSOR_ORIENTATION:
                    if (!hasListeners(SENSOR_ATTITUDE)) {
                        stopOrientation();
                    }
                    break;
                case SENSOR_LOCATION:
                    stopLocation();
                    break;
                case SENSOR_ATTITUDE:
                    if (hasListeners(SENSOR_ORIENTATION)) {
                        stopLocationFallback();
                    } else {
                        stopOrientation();
                    }
                    break;
            }
        }
    }

    /**
     * Enters O_WAITREF before registering, so readings count as valid only once they are stable.
     * sensorRegistered is set even when the device has no rotation-vector sensor, which leaves the
     * status at O_WAITREF.
     */
    private void startOrientation() {
        if (!sensorRegistered) {
            setOrientationStatus(O_WAITREF);
            ignoreNextReading = true;
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotationSensor != null) {
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            sensorRegistered = true;
        }
    }

    private void setOrientationStatus(int status) {
        if (orientationStatus != status) {
            orientationStatus = status;
            // The loop bound covers the orientation and attitude modes, which share this status.
            for (int i = SENSOR_ORIENTATION; i < SENSOR_LOCATION; i++) {
                if (listenerCounts[i] > 0) {
                    for (SensorListener listener : listeners[i]) {
                        listener.onOrientationStateChanged(this, orientationStatus);
                    }
                }
            }
        }
    }

    private void stopOrientation() {
        if (sensorRegistered) {
            if ((sensorManager != null) && (rotationSensor != null)) {
                // Unregisters this object from every sensor it listens to, not only the rotation
                // sensor.
                sensorManager.unregisterListener(this);
                rotationSensor = null;
            }
            setOrientationStatus(O_CLOSED);
            sensorRegistered = false;
        }
    }

    private void setLocationStatus(int status) {
        if (locationStatus != status) {
            locationStatus = status;
            if (listenerCounts[SENSOR_LOCATION] > 0) {
                for (SensorListener listener : listeners[SENSOR_LOCATION]) {
                    listener.onLocationStateChanged(this, locationStatus);
                }
            }
        }
    }

    /**
     * In simulation mode the status jumps straight to LOC_ON without contacting Play services.
     */
    private void startLocation(Context context) {
        if (!locationRequested) {
            if (simulated) {
                setLocationStatus(LOC_ON);
            } else {
                connectLocationClient(context);
            }
            locationRequested = true;
        }
    }


    private void stopLocation() {
        if (locationRequested) {
            setLocationStatus(LOC_CLOSED);
            if (!simulated) {
                disconnectLocationClient();
            }
            locationRequested = false;
        }
    }

    private void connectLocationClient(Context context) {
        // Status moves to LOC_OPENING before connecting. onConnected and the first fix then move
        // it to LOC_ON.
        setLocationStatus(LOC_OPENING);
        if (createApiClient(context)) {
            apiClient.connect();
        }
    }


    private void disconnectLocationClient() {
        if (apiClient != null) {
            setLocationUpdates(false);
            apiClient.disconnect();
        }
    }

    /**
     * The request asks for high-accuracy fixes every 2000 ms and accepts them as often as every
     * 1000 ms. It is created even if building the client threw, and in that case the method
     * returns false.
     */
    private boolean createApiClient(Context context) {
        if (apiClient == null) {
            try {
                apiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            } catch (Exception e) {
                apiClient = null;
            }
            locationRequest = new LocationRequest();
            locationRequest.setInterval(2000L);
            locationRequest.setFastestInterval(1000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return apiClient != null;
    }

    private void notifyOrientationListeners() {
        for (int i = SENSOR_ORIENTATION; i < SENSOR_LOCATION; i++) {
            if (listenerCounts[i] > 0) {
                for (SensorListener listener : listeners[i]) {
                    listener.onOrientationChanged(this, lastOrientation[0], lastOrientation[1], lastOrientation[2]);
                }
            }
        }
    }

    /**
     * Sends nothing until a location exists and the status is LOC_ON.
     */
    private void notifyLocationListeners() {
        if ((location != null) && (locationStatus == LOC_ON) && (listenerCounts[SENSOR_LOCATION] > 0)) {
            for (SensorListener listener : listeners[SENSOR_LOCATION]) {
                listener.onLocationChanged(this, location.getLongitude(), location.getLatitude(), location.getAltitude());
            }
        }
    }

    /**
     * The first call switches to simulation, disconnects any real client and sets LOC_ON. LOC_ON
     * is announced before the Location object exists, so the coordinates reach listeners only
     * through the notify at the end. Later calls just update the coordinates and notify again.
     */
    public void setSimulatedLocation(double longitude, double latitude, double altitude) {
        if (!simulated) {
            simulated = true;
            if (locationRequested) {
                disconnectLocationClient();
            }
            setLocationStatus(LOC_ON);
            location = new Location("Simulated");
        }
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        location.setTime(new Date().getTime());
        notifyLocationListeners();
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Falls back to LOC_OPENING so that listeners see the loss. A closed status is left
        // unchanged.
        if (locationStatus != LOC_CLOSED) {
            setLocationStatus(LOC_OPENING);
        }
        setLocationUpdates(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Real fixes are ignored while simulating. The first real fix while opening switches the
        // status to ON.
        if (!simulated) {
            if (locationStatus == LOC_OPENING) {
                setLocationStatus(LOC_ON);
            }
            if (locationStatus == LOC_ON) {
                this.location = location;
                notifyLocationListeners();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (locationStatus != LOC_CLOSED) {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            Date now = new Date();
            // A cached fix is reused only if it is under 5 * 60 * 1000 = 300000 ms old. For
            // example, a fix taken 4 minutes earlier is delivered at once.
            if ((lastLocation != null) && ((now.getTime() - lastLocation.getTime()) < 5 * 60 * 1000)) {
                onLocationChanged(lastLocation);
            }
            setLocationUpdates(true);
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Types outside 0..2 throw InvalidParameterException. The capture starts before the new
     * listener is added, so startCapture sees the list as still empty for the first listener.
     */
    public void addListener(SensorListener listener, int type, Context context) {
        if ((type >= SENSOR_ORIENTATION) && (type <= SENSOR_LOCATION)) {
            startCapture(type, context);
            notifyListener(listener, type);
            listenerCounts[type]++;
            listeners[type].add(listener);
        } else {
            throw new InvalidParameterException("Sensor Manager addSensorListener - invalid value for captureMode:" + type);
        }
    }


    /**
     * A listener that was not registered for this type is ignored and changes no counts.
     */
    public void removeListener(SensorListener listener, int type) {
        if ((type >= SENSOR_ORIENTATION) && (type <= SENSOR_LOCATION)) {
            if (listeners[type].remove(listener)) {
                listenerCounts[type]--;
                stopCapture(type);
            }
        } else {
            throw new InvalidParameterException("Sensor Manager removeSensorListener - invalid value for captureMode:" + type);
        }

    }

    /**
     * Shows the Play services error dialog with request code 0 when the problem is
     * user-recoverable. It returns true only on SUCCESS.
     */
    public boolean checkPlayServices(Activity activity) {
        boolean playServices = false;
        if (activity != null) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0).show();
                }
            } else {
                playServices = true;
            }
        }
        return playServices;
    }


    /**
     * Also returns true when the error is user-recoverable, so a true result does not mean the
     * services can be used right now.
     */
    public boolean isPlayServicesAvailable(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return ((resultCode == ConnectionResult.SUCCESS) || (GooglePlayServicesUtil.isUserRecoverableError(resultCode)));
    }

    /**
     * Caches the LocationManager on first use. GPS is checked before the network provider, and an
     * exception from either check is logged and treated as disabled.
     */
    public boolean isGpsOrNetworkEnabled(Context context) {
        if (locationManager==null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        } catch (Exception ex) {
            Log.e("SensorManager", "Location Manager for GPS unavailable");
        }
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        } catch (Exception ex) {
            Log.e("SensorManager", "Location Manager for Network unavailable");
        }
        return false;
    }


    /**
     * Reconnects the real client only if location capture is still requested. The simulated
     * Location object stays until a real fix replaces it.
     */
    public void stopSimulation(Context context) {
        if (simulated) {
            simulated = false;
            if (locationRequested) {
                setLocationStatus(LOC_OPENING);
                connectLocationClient(context);
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float diff;
        if ((event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) && (orientationStatus != O_CLOSED)) {
            // Remapping with AXIS_X and AXIS_Z swaps in the device's Z axis as the reference Y
            // axis before the angles are extracted.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                    remappedMatrix);
            if (orientationStatus == O_WAITREF) {
                SensorManager.getOrientation(remappedMatrix, orientation);
                if (ignoreNextReading) {
                    ignoreNextReading = false;
                    return;
                }
                // Sums the absolute change across all three angles. For example, changes of 0.1,
                // 0.05 and 0.05 give 0.2, which is under 0.2617994 and switches the status to
                // O_ON.
                diff = (Math.abs(orientation[0] - lastOrientation[0]) +
                        Math.abs(orientation[1] - lastOrientation[1]) +
                        Math.abs(orientation[2] - lastOrientation[2]));
                // Always stores the new reading, so each check compares two consecutive samples
                // rather than the first one taken.
                System.arraycopy(orientation, 0, lastOrientation, 0, 3);
                if (diff > 0.2617994f) // 15 degrees
                {
                    return;
                }
                setOrientationStatus(O_ON);
            } else {
                SensorManager.getOrientation(remappedMatrix, lastOrientation);
            }
            notifyOrientationListeners();
        }
    }
}
