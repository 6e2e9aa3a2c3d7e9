/*
 * Shows a caller's use of the licence check, the location store and the geofence store under
 * Robolectric. It records the plugin event and prints whether the app is allowed. It then stores
 * one fix and one geofence at the same point and prints the results. A RuntimeException from
 * either store is printed, not thrown, so one failing store does not stop the rest of the run.
 */
package com.dorbefen.locationmanager.example;

import android.app.Application;
import android.location.Location;

import com.dorbefen.locationmanager.data.database.GeofenceDatabase;
import com.dorbefen.locationmanager.data.database.SqliteLocationDao;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.security.AppVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller's use of the licence check and the two stores: run it with mvn -q test -Dtest=StoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
    @Test
    public void run() throws TSGeofence.Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Records the plugin event before asking isAllowed; AppVerifierTest shows an app without a
        // key is still refused afterwards.
        AppVerifier.getInstance().applyEvent(app, AppVerifier.PLUGIN_EVENT_ID);
        System.out.println("licence: allowed=" + AppVerifier.getInstance().isAllowed(app));

        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        try {
            SqliteLocationDao locations = new SqliteLocationDao(app);
            // The count is read after persist, so it includes this fix if the write succeeded.
            System.out.println("location store: persisted=" + locations.persist(new TSLocation(fix))
                    + " count=" + locations.count());
        } catch (RuntimeException e) {
            System.out.println("location store: " + e);
        }

        // The fence sits at the same coordinates as the stored fix.
        TSGeofence home = new TSGeofence.Builder().setIdentifier("home").setRadius(200)
                .setLatitude(45.5).setLongitude(-73.6).setNotifyOnEntry(true).build();
        try {
            GeofenceDatabase geofences = GeofenceDatabase.getInstance(app);
            System.out.println("geofence store: inserted=" + geofences.insertGeofence(home)
                    + " nearby=" + geofences.queryNearby(1000, 45.5, -73.6, 10).size());
        } catch (RuntimeException e) {
            System.out.println("geofence store: " + e);
        }
    }
}
