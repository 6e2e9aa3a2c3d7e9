/*
 * Reads and writes the library's settings in one private preferences file: on and off flags,
 * schedule windows, a sort direction, a record limit and one event number per plugin name. Each
 * getter returns a default when its key was never written, and each setter saves through apply.
 * toJson gathers five of these settings into a JSON object and leaves out the plugin entries.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The library's settings, kept in the app's SharedPreferences so that a job started later reads what was set.
 */
public class TSConfig {
    /**
     * Name of the preferences file. The constants below are key names inside it, so renaming one
     * loses the values already saved under the old name.
     */
    private static final String PREFERENCES = "TSLocationManager";
    private static final String ENABLED = "enabled";
    private static final String SCHEDULER_ENABLED = "schedulerEnabled";
    private static final String SCHEDULE = "schedule";
    private static final String LOCATIONS_ORDER_DIRECTION = "locationsOrderDirection";
    private static final String MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    /**
     * Prefix for per-plugin keys: setPluginForEvent(3, "x") stores 3 under the key "plugin.x".
     */
    private static final String PLUGIN = "plugin.";

    private final SharedPreferences preferences;

    public static TSConfig getInstance(Context context) {
        // Each call builds a new wrapper around the application context's preferences. The values
        // live in the file, so separate instances see the same settings.
        return new TSConfig(context.getApplicationContext());
    }

    private TSConfig(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean getEnabled() {
        return preferences.getBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        preferences.edit().putBoolean(ENABLED, enabled).apply();
    }

    public boolean getSchedulerEnabled() {
        return preferences.getBoolean(SCHEDULER_ENABLED, false);
    }

    public void setSchedulerEnabled(boolean schedulerEnabled) {
        preferences.edit().putBoolean(SCHEDULER_ENABLED, schedulerEnabled).apply();
    }

    /**
     * @return windows of the form "DAYS HH:mm-HH:mm", DAYS being Calendar's days of the week
     * (1 Sunday to 7 Saturday) joined by commas, such as "2,3,4,5,6 09:00-17:00"
     */
    public Set<String> getSchedule() {
        // Returns an empty set when no schedule was ever saved.
        return preferences.getStringSet(SCHEDULE, Collections.emptySet());
    }

    public void setSchedule(Set<String> schedule) {
        // Saves a new HashSet built from the argument rather than the caller's own set object.
        preferences.edit().putStringSet(SCHEDULE, new HashSet<>(schedule)).apply();
    }

    public String getLocationsOrderDirection() {
        return preferences.getString(LOCATIONS_ORDER_DIRECTION, "ASC");
    }

    public int getMaxRecordsToPersist() {
        // Returns -1 when no limit was ever stored.
        return preferences.getInt(MAX_RECORDS_TO_PERSIST, -1);
    }

    public void setPluginForEvent(int event, String plugin) {
        preferences.edit().putInt(PLUGIN + plugin, event).apply();
    }

    public int getPluginForEvent(String plugin) {
        // Returns 0 when no event was stored for this plugin name.
        return preferences.getInt(PLUGIN + plugin, 0);
    }

    public JSONObject toJson() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put(ENABLED, getEnabled());
        config.put(SCHEDULER_ENABLED, getSchedulerEnabled());
        config.put(SCHEDULE, getSchedule());
        config.put(LOCATIONS_ORDER_DIRECTION, getLocationsOrderDirection());
        config.put(MAX_RECORDS_TO_PERSIST, getMaxRecordsToPersist());
        return new JSONObject(config);
    }
}
