/*
 * Wraps an Android Location fix with a random uuid fixed at construction and renders it as JSON.
 * getTimestamp turns the fix time in epoch milliseconds into an ISO-8601 UTC string. renderJson
 * nests the coordinate fields under "coords" beside the uuid and that timestamp.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix as the library records it: Android's Location with a uuid and an ISO-8601 timestamp.
 */
public class TSLocation {
    private final Location location;
    /**
     * Made once per instance, so every renderJson call on the same TSLocation reports the same
     * uuid, while two wrappers of one Location get different ones.
     */
    private final String uuid = UUID.randomUUID().toString();

    public TSLocation(Location location) {
        this.location = location;
    }

    public String getUUID() {
        return uuid;
    }

    public String getTimestamp() {
        // A new formatter per call, because SimpleDateFormat keeps mutable state and is not safe
        // to share across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern writes 'Z' as a literal, so the zone must be UTC; without this line local
        // time would be labelled as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(location.getTime()));
    }

    public JSONObject renderJson(TSConfig config) throws JSONException {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("altitude", location.getAltitude());
        coords.put("speed", location.getSpeed());
        // The JSON name "heading" is filled from Location's bearing, in degrees.
        coords.put("heading", location.getBearing());

        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", getTimestamp());
        json.put("coords", coords);
        return json;
    }
}
