/*
 * Keeps geofences in one SQLite table behind a single shared instance: each TSGeofence is
 * flattened into column values by toContentValues and rebuilt by readGeofence through
 * TSGeofence.Builder. Every query or write takes the connection from getDatabase and synchronizes
 * on that SQLiteDatabase object for its duration. Write calls clear the shared error list first
 * and append any failure messages, so callers read getErrors after the call they care about.
 * Inserts replace an existing row with the same identifier by deleting it first. queryNearby
 * builds raw SQL from the caller's position and radius and relies on the sine and cosine values
 * that inserts store for each geofence.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceDatabase {
    /**
     * Used as the divisor that turns a distance in kilometres into an angle in radians on the
     * sphere.
     */
    private static long earthRadius = 6371; // <-- R km

    /**
     * Lazily created by getInstance and shared by every caller after that.
     */
    private static GeofenceDatabase instance = null;

    /**
     * Degrees to radians by pi * degrees / 180, so 180 becomes pi and 90 becomes pi / 2.
     */
    private static double toRadians(double degrees) {
        return (Math.PI * degrees) / 180;
    }

    /**
     * Checks once without the lock and again inside createInstance's lock, so the constructor runs
     * for only the first caller that finds the field null.
     */
    public static GeofenceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    private static synchronized GeofenceDatabase createInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the caller's, so the singleton holds no
            // reference to a shorter-lived component.
            instance = new GeofenceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private Context context;
    private SQLiteDatabase database;
    /**
     * Shared by every write method and returned by reference from getErrors, so its contents
     * belong to the most recent call that cleared it.
     */
    private List<String> errors = new ArrayList<>();

    private GeofenceDatabase(Context context) {
        this.context = context;
        getDatabase();
    }

    /**
     * Runs a limited query with the identifier bound as a selection argument rather than spliced
     * into the SQL, and reports true when at least one row comes back.
     */
    private boolean hasGeofence(String identifier) {
        String strFilter = DecryptedText.first(StringDecryptor.decrypt(""));

        Cursor cursor = getDatabase().query(
                DecryptedText.first(StringDecryptor.decrypt("")),
                new String[]{DecryptedText.first(StringDecryptor.decrypt(""))},
                strFilter,
                new String[]{identifier},
                null,
                null,
                null,
                DecryptedText.first(StringDecryptor.decrypt(""))
        );
        int count = cursor.getCount();
        cursor.close();
        return (count > 0);
    }

    private void clearErrors() {
        errors.clear();
    }

    /**
     * Reopens through the helper only when the field is null or the connection has been closed. If
     * opening fails the exception is logged and the field is returned as it was, so the caller
     * gets whatever value it already held.
     */
    private SQLiteDatabase getDatabase() {
        if ((database == null) || (!database.isOpen())) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(DecryptedText.first(StringDecryptor.decrypt(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(DecryptedText.first(StringDecryptor.decrypt(""))), e);
            }
        }
        return database;
    }

    /**
     * Inserts a batch inside one transaction and returns how many rows got a positive row id. A
     * SQLiteException on one geofence is recorded and logged and the loop moves on to the next
     * one. The transaction is marked successful after the loop in every case, so the rows that did
     * insert are committed even when others failed.
     */
    public int insertGeofences(List<TSGeofence> geofences) {
        clearErrors();

        int count = 0;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            for (TSGeofence geofence: geofences) {
                try {
                    ContentValues values = toContentValues(geofence);
                    String identifier = geofence.getIdentifier();
                    // If the geofence already exists, remove it.
                    if (hasGeofence(identifier)) {
                        // removeGeofence clears the shared error list, so the messages from
                        // earlier geofences in this batch are copied out here and put back in
                        // front afterwards.
                        List<String> earlier = new ArrayList<>(errors);
                        removeGeofence(identifier);
                        errors.addAll(0, earlier);
                    }
                    long rowId = db.insertOrThrow(DecryptedText.first(StringDecryptor.decrypt("")), null, values);
                    if (rowId > 0) {
                        TSLog.logger.info(TSLog.ok(identifier));
                        count++;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return count;
    }

    public List<String> getErrors() { return errors; }


    /**
     * Returns at most limit geofences found by a raw SQL query built from the given position and
     * radius. Rows that fail to build into a TSGeofence are logged and left out, so the result can
     * be shorter than the rows matched.
     */
    public List<TSGeofence> queryNearby(double radius, double latitude, double longitude, int limit) {
        Cursor cursor = null;
        List<TSGeofence> geofences = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        Double lat_sine = Math.sin(toRadians(latitude));
        Double lat_cosine = Math.cos(toRadians(latitude));
        Double lng_sine = Math.sin(toRadians(longitude));
        Double lng_cosine = Math.cos(toRadians(longitude));
        // The radius is taken in metres: dividing by 1000 gives kilometres and dividing by
        // earthRadius gives radians. For radius 6371 that is 6371 / 1000 / 6371 = 0.001 rad, whose
        // cosine is about 0.9999995.
        Double cosDistance = Math.cos(radius / 1000 / earthRadius);

        // The doubles and the limit enter the SQL as their Java string form by concatenation, with
        // no bound arguments.
        String query = DecryptedText.first(StringDecryptor.decrypt(""))
                + lat_sine
                + DecryptedText.first(StringDecryptor.decrypt(""))
                + lat_cosine
                + DecryptedText.first(StringDecryptor.decrypt(""))
                + lng_cosine
                + DecryptedText.first(StringDecryptor.decrypt(""))
                + lng_sine
                + DecryptedText.first(StringDecryptor.decrypt(""))
                + DecryptedText.first(StringDecryptor.decrypt(""))
                + DecryptedText.first(StringDecryptor.decrypt(""))
                + cosDistance
                + DecryptedText.first(StringDecryptor.decrypt(""))
                + limit;
        synchronized (db) {
            try {
                cursor = db.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    try {
                        geofences.add(readGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return geofences;
    }
    /**
     * Builds the row first and takes the identifier back out of it, removes any row already stored
     * under that identifier, then inserts. Returns true only when the insert gives a positive row
     * id; a SQLiteException is added to errors and the method returns false.
     */
    public boolean insertGeofence(TSGeofence geofence) {
        boolean success = false;
        long rowId = 0;
        clearErrors();
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            try {
                ContentValues row = toContentValues(geofence);
                String identifier = row.get(DecryptedText.first(StringDecryptor.decrypt(""))).toString();
                if (hasGeofence(identifier)) {
                    removeGeofence(identifier);
                }

                String tableName = DecryptedText.first(StringDecryptor.decrypt(""));
                rowId = db.insertOrThrow(tableName, null, row);
                success = (rowId > 0);
                TSLog.logger.info(TSLog.ok(DecryptedText.first(StringDecryptor.decrypt("")) + identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
            return success;
        }
    }

    /**
     * Deletes by identifier with it bound as a selection argument. Exactly one deleted row is
     * success. Zero rows adds a not-found style message and logs a warning. Any larger count adds
     * an error and also returns false, even though those rows have been deleted.
     */
    public boolean removeGeofence(String identifier) {
        boolean success = false;
        int affectedRows = 0;

        clearErrors();
        // Prepare delete-query
        String whereClause = DecryptedText.first(StringDecryptor.decrypt(""));

        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            affectedRows = db.delete(
                    DecryptedText.first(StringDecryptor.decrypt("")),
                    whereClause,
                    new String[] { identifier });

            if (affectedRows == 1) {
                success = true;
                TSLog.logger.info(TSLog.ok(identifier));
            } else if (affectedRows == 0) {
                success = false;
                errors.add(DecryptedText.first(StringDecryptor.decrypt("")) + identifier + DecryptedText.first(StringDecryptor.decrypt("")));
                TSLog.logger.warn(TSLog.warn(DecryptedText.first(StringDecryptor.decrypt("")) + identifier));
            } else {
                success = false;
                errors.add(DecryptedText.first(StringDecryptor.decrypt("")) + identifier + DecryptedText.first(StringDecryptor.decrypt("")));
                TSLog.logger.error(TSLog.error(DecryptedText.first(StringDecryptor.decrypt("")) + identifier));
            }
        }
        return (success);
    }

    /**
     * Reads the first column of the first row of a raw query as an int; the cursor is closed in
     * the finally block even though the value is returned from inside the try.
     */
    public int count() {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase();
        String query = DecryptedText.first(StringDecryptor.decrypt(""));

        synchronized (db) {
            try {
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }
    }

    /**
     * Returns the first matching row built into a TSGeofence, or null when no row matches or the
     * row cannot be built.
     */
    public TSGeofence getGeofence(String identifier) {
        TSGeofence geofence = null;

        Cursor cursor = null;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            try {
                cursor = db.query(
                        DecryptedText.first(StringDecryptor.decrypt("")), // tableName
                        null, // columns,
                        DecryptedText.first(StringDecryptor.decrypt("")), // selection
                        new String[]{identifier},      // selectionArgs
                        null,   // groupBy
                        null,   // having
                        null,   // orderBy
                        DecryptedText.first(StringDecryptor.decrypt(""))
                );
                if (cursor.moveToFirst()) {
                    try {
                        geofence = readGeofence(cursor);
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return geofence;
        }
    }

    /**
     * A delete with a null where clause removes every row and returns how many went. Success is a
     * count of zero or more, so an empty table also reports true.
     */
    public boolean removeAll() {
        boolean success = false;
        int rows = 0;

        clearErrors();

        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            rows = db.delete(
                    DecryptedText.first(StringDecryptor.decrypt("")),
                    null,
                    null
            );
            success = (rows >= 0);
            if (success) {
                TSLog.logger.info(DecryptedText.first(StringDecryptor.decrypt("")));
            } else {
                errors.add(DecryptedText.first(StringDecryptor.decrypt("")));
                TSLog.logger.error(TSLog.error(DecryptedText.first(StringDecryptor.decrypt(""))));
            }
        }
        return success;
    }

    /**
     * Reads every row with a non-distinct query with no selection, ordering or limit. Rows that
     * throw while being built are logged and skipped, and the rest are still returned.
     */
    public List<TSGeofence> getAllGeofences() {
        clearErrors();

        List<TSGeofence> entities = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        Cursor cursor = null;
        synchronized(db) {
            try {
                cursor = db.query(
                        false,
                        DecryptedText.first(StringDecryptor.decrypt("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                while (cursor.moveToNext()) {
                    try {
                        entities.add(readGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return entities;
    }

    /**
     * Each column is looked up by name on the cursor, so the query must have selected all of them.
     * The three notify flags are read as integers where only 1 counts as true and any other value
     * gives false.
     */
    private TSGeofence readGeofence(Cursor cursor) throws TSGeofence.Exception {
        boolean notifyOnEntry   = (cursor.getInt(cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt("")) ) ) == 1);
        boolean notifyOnExit    = (cursor.getInt(cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt(""))) ) == 1);
        boolean notifyOnDwell   = (cursor.getInt(cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt(""))) ) == 1);

        return new TSGeofence.Builder()
                .setIdentifier(      cursor.getString(cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt("")) ) ) )
                .setRadius(          cursor.getFloat( cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt("")) ) ) )
                .setLatitude(        cursor.getDouble(cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt("")) ) ) )
                .setLongitude(       cursor.getDouble(cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt("")) ) ) )
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay(      cursor.getInt(   cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt("")) ) ) )
                .setExtras(              cursor.getString(cursor.getColumnIndex(DecryptedText.first(StringDecryptor.decrypt(""))) ) )
                .build();
    }

    /**
     * Besides the plain coordinates it stores the sine and cosine of latitude and longitude in
     * radians, the same four values queryNearby computes for the query point. For latitude 30 that
     * is sin 0.5 and cos about 0.866. The booleans go in as Boolean values, and the extras JSON
     * object is stored as its string form, or null when the geofence has none.
     */
    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        JSONObject extras = geofence.getExtras();

        values.put(DecryptedText.first(StringDecryptor.decrypt("")), geofence.getIdentifier());
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),       geofence.getRadius());
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),   geofence.getLatitude());
        values.put(DecryptedText.first(StringDecryptor.decrypt("")), Math.sin(toRadians(geofence.getLatitude())));
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),   Math.cos(toRadians(geofence.getLatitude())));
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),  geofence.getLongitude());
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),  Math.sin(toRadians(geofence.getLongitude())));
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),  Math.cos(toRadians(geofence.getLongitude())));

        values.put(DecryptedText.first(StringDecryptor.decrypt("")),  geofence.getNotifyOnEntry());
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),   geofence.getNotifyOnExit());
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),  geofence.getNotifyOnDwell());
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),  geofence.getLoiteringDelay());
        values.put(DecryptedText.first(StringDecryptor.decrypt("")),     (extras != null) ? extras.toString() : null);

        return values;
    }
}
