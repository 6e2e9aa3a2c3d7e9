package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.data.database.SqliteLocationDao;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Starts and stops tracking: location updates from Android's LocationManager, each fix handed to the location store.
 */
public class BackgroundGeolocation {
    private static final long INTERVAL = 1000;

    // One listener for every instance, so that a later job removes the updates that an earlier one requested
    private static LocationListener listener;

    private final Context context;

    public static BackgroundGeolocation getInstance(Context context, Intent intent) {
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        synchronized (BackgroundGeolocation.class) {
            if (listener == null) {
                listener = location -> new SqliteLocationDao(context).persist(new TSLocation(location));
            }
        }
    }

    public void startOnSchedule() {
        TSLog.logger.info(TSLog.ok("startOnSchedule"));
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL, 0, listener, Looper.getMainLooper());
    }

    public void stopOnSchedule() {
        TSLog.logger.info(TSLog.ok("stopOnSchedule"));
        locationManager().removeUpdates(listener);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
