/*
 * Checks that LocationSensorManager reports location states and fixes to a listener, both for a
 * fix from the location callback and while a simulated position is set. A Recorder writes each
 * state change and fix as text, so each test compares the whole sequence heard, in order. The
 * manager is a singleton initialized with the application context before use, and listeners are
 * added and removed with the same argument 2.
 */
package com.meldetec.library.extensions.sensors;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationSensorManagerTest {

    /** Records location states and fixes as text. */
    private static class Recorder implements SensorListener {
        /**
         * Entries in call order: "state n" for state changes, "longitude,latitude,altitude" for
         * fixes.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onLocationChanged(LocationSensorManager sensorManager, double longitude, double latitude, double altitude) {
            // Doubles join as their default text, so -4 becomes "-4.0".
            heard.add(longitude + "," + latitude + "," + altitude);
        }

        @Override
        public void onOrientationChanged(LocationSensorManager sensorManager, float azimuth, float pitch, float roll) {
        }

        @Override
        public void onOrientationStateChanged(LocationSensorManager sensorManager, int state) {
        }

        @Override
        public void onLocationStateChanged(LocationSensorManager sensorManager, int state) {
            heard.add("state " + state);
        }
    }

    private static Location fix(double longitude, double latitude) {
        Location location = new Location("fused");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        // A fixed altitude, so every recorded real fix ends in 700.0.
        location.setAltitude(700);
        return location;
    }

    private static LocationSensorManager manager() {
        Context context = RuntimeEnvironment.getApplication();
        LocationSensorManager.initialize(context);
        return LocationSensorManager.getInstance();
    }

    @Test
    public void deliversFixFromLocationCallback() {
        LocationSensorManager manager = manager();
        Recorder listener = new Recorder();
        manager.addListener(listener, 2, RuntimeEnvironment.getApplication());
        // Play services never connect here, so the fix is handed to the client's callback.
        manager.onLocationChanged(fix(-4.0, 40.0));
        manager.removeListener(listener, 2);
        // The listener hears state 1, then state 2, then the fix.
        assertEquals(List.of("state 1", "state 2", "-4.0,40.0,700.0"), listener.heard);
    }

    @Test
    public void deliversSimulatedPositionAndIgnoresRealFixes() {
        LocationSensorManager manager = manager();
        Recorder listener = new Recorder();
        manager.setSimulatedLocation(-3.7, 40.4, 650);
        // The simulation is set before the listener joins, so it hears only state 2 and then the
        // simulated position at once.
        manager.addListener(listener, 2, RuntimeEnvironment.getApplication());
        // This real fix is not recorded while the simulation runs.
        manager.onLocationChanged(fix(-4.0, 40.0));
        // A new simulated position reaches the listener straight away.
        manager.setSimulatedLocation(-3.6, 40.5, 660);
        manager.removeListener(listener, 2);
        // The listener is already removed, so stopping the simulation adds nothing to what it
        // heard.
        manager.stopSimulation(RuntimeEnvironment.getApplication());
        assertEquals(List.of("state 2", "-3.7,40.4,650.0", "-3.6,40.5,660.0"), listener.heard);
    }
}
