/*
 * Stores and reads location records in one SQLite table through a writable database obtained from
 * the DatabaseHelper singleton, reopened by openDatabase whenever the cached handle is null or
 * closed. Every public operation except close first calls openDatabase and, when it yields null,
 * returns a fallback (false, null, -1 or an empty list) or does nothing instead of touching the
 * table. The queries and writes then run in a block synchronized on the database object, and most
 * writes are also wrapped in a transaction. New rows are built either from a TSLocation or from
 * raw JSON, and each starts with 0 in one column; allWithLocking and first write 1 into a column
 * of the rows they return, and the unlock methods write 0. After a successful insert, both persist
 * methods trim the table through pruneExcess when the configured maximum is zero or more.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocationDAO implementation for an SQLite database.
 * Database operations are run on the calling thread.  Callers responsibility to handle that.
 */
public class SqliteLocationDao implements LocationDAO {
    private static final String tableName = StringDecryptor.decrypt(StringDecoder.decode(""));

    /**
     * Cached handle shared by every method; openDatabase replaces it when it is null or has been
     * closed, for example after close().
     */
    private SQLiteDatabase database;
    /**
     * Used to reach DatabaseHelper and TSConfig, which supply the database, the JSON render
     * settings, the sort direction and the record limit.
     */
    private Context context;

    public SqliteLocationDao(Context context) {
        super();
        this.context = context;
        // Opening here means a failure to open is logged at construction; the field then stays
        // null and each later call retries through openDatabase.
        openDatabase();
    }

    /**
     * Builds a row from a location: its JSON rendered with the current TSConfig, its UUID, its
     * timestamp and a 0 in a fourth column. IOException and JSONException from rendering propagate
     * to the caller; persist(TSLocation) catches them and returns false.
     */
    private ContentValues toContentValues(TSLocation location) throws IOException, JSONException {
        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), location.renderJson(TSConfig.getInstance(context)).toString());
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), location.getUUID());
        values.put(
            StringDecryptor.decrypt(StringDecoder.decode("")),
            location.getTimestamp()
        );
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);
        return values;
    }

    /**
     * Builds a row from raw JSON: the whole object as text, one string field copied out of it, and
     * a 0. If reading that field throws JSONException, the error is logged and the values put so
     * far are returned, so the row then holds only the JSON text.
     */
    private ContentValues jsonToContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), json.toString());
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), json.getString(StringDecryptor.decrypt(StringDecoder.decode(""))));
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Returns the cached handle, reopening it through DatabaseHelper only when it is null or
     * closed. If opening throws SQLiteCantOpenDatabaseException, the error is logged and the field
     * keeps its previous value, which is what gets returned; callers test the result for null.
     */
    private SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode(""))), e);
                e.printStackTrace();
            }
        }

        return database;
    }

    /**
     * Maps the current cursor row to a LocationModel that holds a reference to this DAO, reading
     * one integer column and three string columns located by name through getColumnIndex, so their
     * position in the projection does not matter.
     */
    private LocationModel cursorToModel(Cursor cursor) {
        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(StringDecoder.decode("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringDecoder.decode("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringDecoder.decode("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringDecoder.decode(""))))
        );
    }

    /**
     * Maintains our configured max number of records
     *
     * @param max Max records allowed in the database
     */
    public void pruneExcess(int max) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            synchronized (db) {
                // The delete runs in its own transaction, separate from the insert that persist
                // committed just before calling this method.
                db.beginTransaction();

                TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(StringDecoder.decode("")) + max));

                // The WHERE clause is built by placing max as text between two fixed fragments, so
                // a limit of 500 appears in the SQL as the characters 500.
                String where = StringDecryptor.decrypt(StringDecoder.decode("")) + max + StringDecryptor.decrypt(StringDecoder.decode(""));

                db.delete(StringDecryptor.decrypt(StringDecoder.decode("")), where, null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    @Override
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            synchronized(db) {
                Cursor cursor = null;

                try {
                    cursor = db.query(
                            false,
                            StringDecryptor.decrypt(StringDecoder.decode("")),
                            null,
                            null,
                            null,
                            null, null,
                            StringDecryptor.decrypt(StringDecoder.decode("")) +
                            TSConfig.getInstance(context).getLocationsOrderDirection(),
                            null
                    );

                    while (cursor.moveToNext()) {
                        locations.add(cursorToModel(cursor));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return locations;
    }

    /**
     * Queries up to {@code limit} records and flags the returned rows in a single update.
     * Note:  This performs NO transaction.  Caller is responsible for this.
     * @return List of {@link LocationModel}
     */
    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        Cursor cursor = null;
        List<LocationModel> locations = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            // A limit of zero or less becomes null, which SQLiteDatabase.query treats as no LIMIT,
            // so every row that matches the filter comes back. The Integer is unboxed here, so
            // passing null throws NullPointerException.
            String limitStr = (limit > 0) ? limit.toString() : null;

            synchronized(db) {
                try {
                    cursor = db.query(
                            false,
                            StringDecryptor.decrypt(StringDecoder.decode("")),
                            null,
                            StringDecryptor.decrypt(StringDecoder.decode("")),
                            null,
                            null, null,
                            StringDecryptor.decrypt(StringDecoder.decode("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                            limitStr
                    );
                    List<Integer> ids = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        // Takes the id from column 0 of the full projection, while cursorToModel
                        // reads its columns by name.
                        int id = cursor.getInt(0);
                        ids.add(id);

                        LocationModel model = cursorToModel(cursor);
                        locations.add(model);
                    }

                    // A single UPDATE writes 1 for all fetched rows at once by joining their ids
                    // into the WHERE clause between two fixed fragments, e.g. ids 4, 7 and 9 are
                    // joined into one list inside the clause.
                    ContentValues values = new ContentValues();
                    values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 1);
                    int affected = db.update(StringDecryptor.decrypt(StringDecoder.decode("")), values, StringDecryptor.decrypt(StringDecoder.decode("")) + TextUtils.join(StringDecryptor.decrypt(StringDecoder.decode("")),ids) + StringDecryptor.decrypt(StringDecoder.decode("")), null);
                    TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + affected + StringDecryptor.decrypt(StringDecoder.decode(""))));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return locations;
    }

    /**
     * Deletes all records
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        boolean result = false;
        synchronized(db) {
            db.beginTransaction();
            db.delete(StringDecryptor.decrypt(StringDecoder.decode("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            result = true;
        }
        return result;
    }

    /**
     * Release sqlite database handle.
     */
    @Override
    public void close() {
        // Closes the shared handle but leaves the field set; the next operation reopens it because
        // openDatabase checks isOpen as well as null.
        if (database != null && database.isOpen()) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode(""))));
            database.close();
        }
    }

    /**
     * Query the total locations count
     * @return count, or -1 when the database is unavailable
     */
    @Override
    public int count() {
        Cursor cursor = null;
        int count = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) return count;

        String sql = StringDecryptor.decrypt(StringDecoder.decode(""));
        synchronized(db) {
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return count;
    }


    /**
     * Destroys a single location by id.
     *
     * @param location to destroy
     */
    @Override
    public boolean destroy(LocationModel location) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        boolean result = false;
        synchronized (db) {
            db.beginTransaction();

            int affected = db.delete(StringDecryptor.decrypt(StringDecoder.decode("")), StringDecryptor.decrypt(StringDecoder.decode("")), new String[] { location.id.toString() });
            if (affected == 1) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + location.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + location.getUUID()));
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            result = (affected == 1);
        }
        return result;
    }

    /**
     * Destroys a list of {@link LocationModel} by their id
     */
    @Override
    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return;

        // The ids are collected outside the lock; only the delete itself runs under it.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }
        synchronized (db) {
            db.beginTransaction();

            // Every id is deleted in one statement. The models are marked destroyed only when the
            // affected count equals the list size: for 3 models of which only 2 rows still exist,
            // 2 rows are deleted, none of the 3 is marked, and the transaction still commits.
            Integer affected = db.delete(StringDecryptor.decrypt(StringDecoder.decode("")), StringDecryptor.decrypt(StringDecoder.decode("")) + TextUtils.join(StringDecryptor.decrypt(StringDecoder.decode("")), ids) + StringDecryptor.decrypt(StringDecoder.decode("")), null);
            if (affected == locations.size()) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + affected + StringDecryptor.decrypt(StringDecoder.decode(""))));
                for (LocationModel location : locations) {
                    location.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + affected + StringDecryptor.decrypt(StringDecoder.decode(""))));
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Queries the first record, flags it in the database, then returns it.
     * @return LocationModel, or null when there is none
     */
    @Override
    @Nullable
    public LocationModel first() {
        Cursor cursor = null;
        LocationModel result = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return result;
        }
        synchronized (db) {
            try {
                cursor = db.query(
                        false,
                        StringDecryptor.decrypt(StringDecoder.decode("")),
                        null,
                        StringDecryptor.decrypt(StringDecoder.decode("")),
                        null,
                        null, null,
                        StringDecryptor.decrypt(StringDecoder.decode("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        StringDecryptor.decrypt(StringDecoder.decode(""))
                );

                if (cursor.moveToFirst()) {
                    LocationModel model = cursorToModel(cursor);
                    ContentValues values = new ContentValues();
                    values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 1);
                    // The update targets the mapped row by appending its id to a fixed WHERE
                    // fragment, and runs under the lock but outside any transaction.
                    int affected = db.update(StringDecryptor.decrypt(StringDecoder.decode("")), values, StringDecryptor.decrypt(StringDecoder.decode("")) + model.id, null);
                    TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + affected + StringDecryptor.decrypt(StringDecoder.decode(""))));
                    return model;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return result;
    }

    /**
     * Write json into individual row of sqlite table.
     *
     * @param json Location JSON
     * @return the uuid of the record, or null on fail.
     */
    @Override
    public String persist(JSONObject json) {
        String uuid;
        SQLiteDatabase db = openDatabase();
        if (db == null) return null;

        long insertId = -1;
        uuid = String.valueOf(UUID.randomUUID());
        if (!json.has(StringDecryptor.decrypt(StringDecoder.decode("")))) {
            try {
                json.put(StringDecryptor.decrypt(StringDecoder.decode("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode(""))));
                return null;
            }
        } else {
            try {
                uuid = json.getString(StringDecryptor.decrypt(StringDecoder.decode("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode(""))));
                return null;
            }
        }

        // Built only after the identifier key has been ensured, so the stored JSON text includes
        // it.
        ContentValues values = jsonToContentValues(json);

        synchronized (db) {
            db.beginTransaction();
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, which is what the
            // check below relies on.
            insertId = db.insert(StringDecryptor.decrypt(StringDecoder.decode("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (insertId > -1) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + uuid));
            // A negative configured maximum skips pruning, so the table is left to grow; zero or
            // more calls pruneExcess after every insert.
            int max = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (max >= 0) {
                pruneExcess(max);
            }
        } else {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + insertId));
            return null;
        }

        return uuid;
    }

    /**
     * Write a single location into database.
     *
     * @param location Location from native location provider
     * @return true of false depending whether writing to db was successful or not
     */
    @Override
    public boolean persist(TSLocation location) {
        long insertId = -1;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        try {
            ContentValues values = toContentValues(location);

            synchronized (db) {
                db.beginTransaction();
                insertId = db.insert(StringDecryptor.decrypt(StringDecoder.decode("")), null, values);
                TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + location.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if (insertId > -1) {
                int max = TSConfig.getInstance(context).getMaxRecordsToPersist();
                if (max >= 0) {
                    pruneExcess(max);
                }
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + insertId));
                return false;
            }
        } catch (Exception e)  {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes records according to the given limit.
     *
     * @param max
     */
    @Override
    public void prune(int max) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            synchronized(db) {
                db.beginTransaction();

                TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(StringDecoder.decode("")) + max + StringDecryptor.decrypt(StringDecoder.decode(""))));

                db.delete(StringDecryptor.decrypt(StringDecoder.decode("")), StringDecryptor.decrypt(StringDecoder.decode("")) + max + StringDecryptor.decrypt(StringDecoder.decode("")), null);

                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Unlocks all locations
     * @return boolean success
     */
    @Override
    public boolean unlock() {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        boolean result = false;
        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);
            int affected = db.update(StringDecryptor.decrypt(StringDecoder.decode("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            result = (affected > 0);
        }
        return result;
    }

    @Override
    public boolean unlock(LocationModel location) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        boolean result = false;
        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);
            int affected = db.update(StringDecryptor.decrypt(StringDecoder.decode("")), values, StringDecryptor.decrypt(StringDecoder.decode("")), new String[] { location.id.toString() });
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + location.getUUID()));
            result = (affected == 1);
        }

        return result;
    }

    /**
     * Unlocks an array of locations
     */
    @Override
    public boolean unlock(List<LocationModel> locations) {
        SQLiteDatabase db = openDatabase();
        if (db == null) return false;

        List<Integer> ids = new ArrayList<>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }

        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(StringDecoder.decode("")), 0);

        boolean result = false;
        synchronized (db) {
            db.beginTransaction();
            Integer affected = db.update(StringDecryptor.decrypt(StringDecoder.decode("")), values, StringDecryptor.decrypt(StringDecoder.decode("")) + TextUtils.join(StringDecryptor.decrypt(StringDecoder.decode("")), ids) + StringDecryptor.decrypt(StringDecoder.decode("")), null);
            result = (affected == locations.size());
            if (result) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringDecoder.decode("")) + affected + StringDecryptor.decrypt(StringDecoder.decode(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + affected + StringDecryptor.decrypt(StringDecoder.decode(""))));
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return result;
    }
}
