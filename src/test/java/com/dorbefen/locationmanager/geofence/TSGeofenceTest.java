/*
 * Checks TSGeofence.Builder: a valid base fence builds, and its extras string is parsed into a
 * JSONObject, or null when unset. Each invalid field makes build throw TSGeofence.Exception.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    /**
     * A valid base; each refusal case changes exactly one field, so that field alone is what makes
     * build fail.
     */
    private static TSGeofence.Builder home() {
        return new TSGeofence.Builder().setIdentifier("home").setRadius(200).setLatitude(45.5).setLongitude(-73.6);
    }

    @Test
    public void buildsWithParsedExtras() throws TSGeofence.Exception {
        assertEquals("b", home().setExtras("{\"a\":\"b\"}").build().getExtras().optString("a"));
        assertNull(home().build().getExtras());
    }

    @Test
    public void refusesWhatItCannotBuild() {
        // The cases are an empty identifier, zero radius, latitude past 90, longitude past -180
        // and extras that are not JSON.
        refuses(home().setIdentifier(""));
        refuses(home().setRadius(0));
        refuses(home().setLatitude(91));
        refuses(home().setLongitude(-181));
        refuses(home().setExtras("not json"));
    }

    /**
     * Passes only when build throws TSGeofence.Exception; a successful build calls fail, and any
     * other exception escapes and fails the test.
     */
    private static void refuses(TSGeofence.Builder builder) {
        try {
            builder.build();
            fail("built");
        } catch (TSGeofence.Exception expected) {
        }
    }
}
