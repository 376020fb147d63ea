/*
 * Owns the SQLite file donate.db and its schema, and keeps one static open handle that
 * DonateDatabaseHelper and every instance share. The first constructor opens the file writable,
 * which makes SQLiteOpenHelper run onCreate for a new file or onUpgrade for an older version.
 * onCreate runs the same stepwise upgrades starting from version 0. close shuts the static handle
 * and clears it, so a later constructor opens the file again.
 */
package net.wellevo.lib.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DonateSQLHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "donate.db";// Database name
    private static final int DATABASE_VERSION = 34;

    /**
     * Static, so it outlives any one helper; createDataBase and openDataBase replace it.
     */
    protected static SQLiteDatabase dataBase;

    private final Context context;

    public DonateSQLHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Only the first constructor, or the first after close, opens the file; later instances
        // reuse the handle.
        if (dataBase == null)
            dataBase = getWritableDatabase();
    }

    @Override
    public void close() {
        if (dataBase != null) {
            dataBase.close();
            dataBase = null;
        }
        super.close();
    }

    /**
     * Creates the database file in the app's database folder if it does not exist yet.
     */
    public void createDataBase() {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            try {
                // Replaces the shared handle with one for the newly created file; a failure is
                // only logged.
                dataBase = this.context.openOrCreateDatabase(DB_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            } catch (Exception e) {
                Log.e("MONETIZATION", "DatabaseHelper, Error create database " + e.toString());
            }
        }
    }

    /**
     * Check if the dataBase exists and can be opened.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = context.getDatabasePath(DB_NAME).getPath();
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.e("MONETIZATION", "DatabaseHelper, checkDatabase: " + e.toString());
        }
        // checkDB stays null when the open threw, so both the probe close and the result depend on
        // it.
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Open the dataBase
     *
     * @throws SQLException
     */
    public void openDataBase() throws SQLException {
        //Open the dataBase
        String myPath = context.getDatabasePath(DB_NAME).getPath();
        // Replaces the shared handle; an open failure propagates as SQLException.
        dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

    }

    SQLiteDatabase getDatabase() {
        return dataBase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Passing 0 makes every step below run, so a new install gets the same schema as a fully
        // upgraded one.
        onUpgrade(db, 0, DATABASE_VERSION);

    }

    private void upgradeToVersion1(int oldVersion, SQLiteDatabase dataBase) {
        if (oldVersion < 1) {
            String sql = "CREATE TABLE tariffs ( id INTEGER PRIMARY KEY AUTOINCREMENT,  prefix TEXT,amount INTEGER,currency TEXT,service_number TEXT)";
            Log.d("MONETIZATION", "DatabaseHelper, onCreate sql 2: " + sql);
            dataBase.execSQL(sql);

            sql = "CREATE TABLE last_tariffs_update(mnc TEXT,mcc TEXT,date_update TEXT)";
            dataBase.execSQL(sql);
        }
    }

    private void upgradeToVersion8(int oldVersion, SQLiteDatabase dataBase) {
        if (oldVersion < 8) {

            String sql = "CREATE TABLE server_settings ( id INTEGER PRIMARY KEY AUTOINCREMENT,  name TEXT,  value TEXT)";
            Log.d("MONETIZATION", "DatabaseHelper, upgradeToVersion8: " + sql);
            dataBase.execSQL(sql);

            // Empties last_tariffs_update, so DonateDatabaseHelper.isDateForUpdate finds no row
            // and reports an update as due.
            dataBase.execSQL("DELETE from last_tariffs_update");
        }
    }

    private void upgradeToVersion19(int oldVersion, SQLiteDatabase dataBase) {
    	if (oldVersion < 19) {

            String sql = "CREATE TABLE super_tariffs ( " +
					"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					" tariff_id TEXT, " +
					" title TEXT, " +
					" google_enabled integer, " +
					" google_price integer, " +
					" google_currency text, " +
					" google_product_id text, " +
					" default_meta_info text)";
            Log.d("MONETIZATION", "DatabaseHelper, upgradeToVersion19: " + sql);
            dataBase.execSQL(sql);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("MONETIZATION", "onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);
    	// Steps run in ascending order and each one checks oldVersion itself: upgrading from 8
    	// runs only the version 19 step, and upgrading from 19 through 33 runs none.
    	upgradeToVersion1(oldVersion, db);
    	upgradeToVersion8(oldVersion, db);
    	upgradeToVersion19(oldVersion, db);
    }

}
