/*
 * Declares the operations of the location store: reading all or a limited set of records, counting
 * them, storing one from raw JSON or from a TSLocation, deleting one, several or all of them,
 * pruning to a maximum, and unlocking records.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * The location store.
 */
public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    int count();
    String persist(JSONObject json);
    boolean persist(TSLocation location);
    boolean destroy(LocationModel location);
    void destroyAll(List<LocationModel> locations);
    boolean clear();
    void prune(int max);
    boolean unlock();
    boolean unlock(LocationModel location);
    boolean unlock(List<LocationModel> locations);
    void close();
}
