/*
 * Keeps one SQLiteOpenHelper for the process at schema version 4 and supplies its create, upgrade
 * and downgrade steps. Every SQL statement, log tag, log message and the database name is built by
 * passing a string through StringDecryptor.decrypt and then StringParts.firstPart. Callers get the
 * helper only through getInstance, because the constructor is private. When the database is
 * opened, the framework calls onCreate, onUpgrade or onDowngrade, depending on the stored version.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes the framework call onUpgrade with the stored version as oldVersion, so
     * the switch there needs a case for the old number.
     */
    private static final int DATABASE_VERSION = 4;
    public static final String SQL_STATEMENT_1 = StringParts.firstPart(StringDecryptor.decrypt(""));
    public static final String SQL_STATEMENT_2 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_3 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_4 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_5 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_6 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_7 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_8 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_9 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_10 = StringParts.firstPart(StringDecryptor.decrypt(""));
    private static final String SQL_STATEMENT_11 = StringParts.firstPart(StringDecryptor.decrypt(""));

    /**
     * Shared by getInstance and createInstance; it is set once and then returned to every caller.
     */
    private static DatabaseHelper instance     = null;
    
    private DatabaseHelper(Context context) {
        super(context, StringParts.firstPart(StringDecryptor.decrypt("")), null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {
        // Unlocked fast path; when it sees null, the locked createInstance makes the final
        // decision.
        if (instance == null) {
            // The application context is passed so the singleton holds no short-lived Activity or
            // Service context.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Class-level lock plus a second null check: if two threads both pass the check in
     * getInstance, only the first builds the helper and the second receives that same one.
     */
    private synchronized static DatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Two statements set up a fresh database; onDowngrade also ends by calling this method.
        db.execSQL(StringParts.firstPart(StringDecryptor.decrypt("")));
        db.execSQL(StringParts.firstPart(StringDecryptor.decrypt("")));
        
        TSLog.logger.debug(StringParts.firstPart(StringDecryptor.decrypt("")));
        TSLog.logger.debug(StringParts.firstPart(StringDecryptor.decrypt("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // The cases fall through with no break: target version 1 runs both statements, 2 runs only
        // the second, and 3 or any other value runs none.
        switch(newVersion) {
            case 1:
                db.execSQL(StringParts.firstPart(StringDecryptor.decrypt("")));
            case 2:
                db.execSQL(StringParts.firstPart(StringDecryptor.decrypt("")));
            case 3:
            default:
                break;
        }
        // Runs the creation statements after the version-specific steps, whatever the target
        // version.
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringParts.firstPart(StringDecryptor.decrypt("")), StringParts.firstPart(StringDecryptor.decrypt(""))+oldVersion+StringParts.firstPart(StringDecryptor.decrypt(""))+newVersion);
        // Falls through so that each step from oldVersion up to the current version runs in order:
        // from 1 all four statements run, from 2 the last three, from 3 the last two, and 4 or
        // higher hits default.
        switch(oldVersion) {
            case 1:
                db.execSQL(StringParts.firstPart(StringDecryptor.decrypt("")));
            case 2:
                // A SQLiteException here is logged with its message and swallowed, so the later
                // steps still run and this statement alone does not abort the upgrade.
                try {
                    db.execSQL(StringParts.firstPart(StringDecryptor.decrypt("")));
                }  catch (SQLiteException e) {
                    Log.i(StringParts.firstPart(StringDecryptor.decrypt("")),StringParts.firstPart(StringDecryptor.decrypt(""))+e.getMessage());
                }
            case 3:
                // This statement is not wrapped, so its exception propagates out of onUpgrade.
                db.execSQL(StringParts.firstPart(StringDecryptor.decrypt("")));
                try {
                    db.execSQL(StringParts.firstPart(StringDecryptor.decrypt("")));
                } catch (SQLiteException e) {
                    Log.i(StringParts.firstPart(StringDecryptor.decrypt("")),StringParts.firstPart(StringDecryptor.decrypt(""))+e.getMessage());
                }
            default:
                break;
        }
    }
}
