/*
 * Holds a circular geofence in final fields, filled only through the nested Builder. Callers set
 * builder values in any order and then call build. build checks the values and parses the extras
 * text before it calls the private constructor. Any failed check surfaces as the nested Exception
 * type.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence, made by its {@link Builder}.
 */
public class TSGeofence {
    private final String identifier;
    private final float radius;
    private final double latitude;
    private final double longitude;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * Parsed from the builder's extras text; null when no extras were set.
     */
    private final JSONObject extras;

    /**
     * Takes extras as a separate argument because the builder keeps them as text and build parses
     * them first.
     */
    private TSGeofence(Builder builder, JSONObject extras) {
        identifier = builder.identifier;
        radius = builder.radius;
        latitude = builder.latitude;
        longitude = builder.longitude;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() { return identifier; }
    public float getRadius() { return radius; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    /**
     * Returns the stored object itself, so changes made through it show up in this geofence.
     */
    public JSONObject getExtras() { return extras; }

    public static class Builder {
        private String identifier;
        private float radius;
        private double latitude;
        private double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        /**
         * build makes no range check on this value, so zero or negative delays pass through.
         */
        private int loiteringDelay;
        private String extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setNotifyOnEntry(boolean notifyOnEntry) { this.notifyOnEntry = notifyOnEntry; return this; }
        public Builder setNotifyOnExit(boolean notifyOnExit) { this.notifyOnExit = notifyOnExit; return this; }
        public Builder setNotifyOnDwell(boolean notifyOnDwell) { this.notifyOnDwell = notifyOnDwell; return this; }
        public Builder setLoiteringDelay(int loiteringDelay) { this.loiteringDelay = loiteringDelay; return this; }
        public Builder setExtras(String extras) { this.extras = extras; return this; }

        /**
         * @throws Exception when the identifier is empty, the radius isn't positive, the centre isn't
         * on the globe, or the extras aren't a JSON object
         */
        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // Written as a negation so that NaN, which fails every comparison, is rejected along
            // with zero and negatives; a radius of 0 gives "radius must be positive, not 0.0".
            if (!(radius > 0)) {
                throw new Exception("Geofence " + identifier + ": radius must be positive, not " + radius);
            }
            // NaN coordinates also fail, since Math.abs(NaN) <= 90 is false; a builder with no
            // coordinates set passes as 0,0.
            if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
                throw new Exception("Geofence " + identifier + ": no such place " + latitude + "," + longitude);
            }
            try {
                // A null extras string gives null extras, not an empty object.
                return new TSGeofence(this, (extras == null) ? null : new JSONObject(extras));
            } catch (JSONException e) {
                throw new Exception("Geofence " + identifier + ": extras are not a JSON object: " + e.getMessage());
            }
        }
    }

    /**
     * Shares its simple name with java.lang.Exception, so the bare name Exception inside
     * TSGeofence means this class, including in build's throws clause.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
