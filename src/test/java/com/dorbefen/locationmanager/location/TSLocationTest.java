/*
 * Checks that renderJson puts the wrapper's own uuid, a UTC ISO-8601 timestamp and the coordinates
 * under "coords" into the JSON.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLocationTest {
    @Test
    public void rendersJson() throws JSONException {
        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setAccuracy(5);
        // Epoch milliseconds whose last three digits, 123, should appear as the ".123" fraction of
        // the UTC timestamp.
        fix.setTime(1781654400123L);
        TSLocation location = new TSLocation(fix);

        // A real TSConfig is passed, because renderJson requires one.
        JSONObject json = location.renderJson(TSConfig.getInstance(RuntimeEnvironment.getApplication()));

        assertEquals(location.getUUID(), json.getString("uuid"));
        assertEquals("2026-06-17T00:00:00.123Z", json.getString("timestamp"));
        assertEquals(45.5, json.getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(-73.6, json.getJSONObject("coords").getDouble("longitude"), 0);
        // Accuracy is stored as a float; 5 is exact in float and double, so a zero delta holds.
        assertEquals(5, json.getJSONObject("coords").getDouble("accuracy"), 0);
    }
}
