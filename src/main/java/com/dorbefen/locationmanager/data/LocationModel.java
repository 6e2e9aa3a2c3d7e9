/*
 * Holds one stored record: its id, JSON text, UUID and timestamp, plus the store it was read from.
 * Only id, the destroyed flag and getUUID are reachable from outside, and destroyed starts false.
 */
package com.dorbefen.locationmanager.data;

/**
 * A location record read from a {@link LocationDAO}.
 */
public class LocationModel {
    private final LocationDAO dao;
    public final Integer id;
    private final String json;
    private final String uuid;
    private final String timestamp;
    public boolean destroyed = false;

    public LocationModel(LocationDAO dao, int id, String json, String uuid, String timestamp) {
        this.dao = dao;
        this.id = id;
        this.json = json;
        this.uuid = uuid;
        this.timestamp = timestamp;
    }

    public String getUUID() {
        return uuid;
    }
}
