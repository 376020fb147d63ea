/*
 * Gives callers access to one database handle shared by every instance. The first constructor
 * creates a static DonateSQLHelper, and that helper is closed only when the last open instance
 * calls close. Each constructor takes a number from a static counter and close gives it back, so
 * the active count tells how many instances still hold the shared handle. Tariff lookups lock
 * DB_UPDATE_MUTEX, the same string object UpdateTariffs locks while it deletes and reinserts super
 * tariffs, so a lookup never sees the table half rewritten. isDateForUpdate reads
 * last_tariffs_update to decide whether stored tariffs have outlived a lifetime given in hours.
 */
package net.wellevo.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.wellevo.lib.Monetization;
import net.wellevo.lib.SuperTariff;

public class DonateDatabaseHelper {

    public static final String TABLE_TARIFFS = "tariffs";
    public static final String TABLE_SUPER_TARIFFS = "super_tariffs";
    public static final String TABLE_SERVER_SETTINGS = "server_settings";
    public static final String TABLE_LAST_UPDATE = "last_tariffs_update";

    private final Context context;
    protected SQLiteDatabase dataBase;
    public static final String DB_UPDATE_MUTEX = "HELPER_DB_UPDATE_MUTEX";

    static DonateSQLHelper donateSQLHelper;
    /**
     * Last number handed out; numbering starts at 1 and numbers are not reused within a process,
     * so each instance's number is distinct.
     */
    volatile static int counter = 0;
    /**
     * Tracks the size of activeInstances; both change only inside the two synchronized static
     * methods below.
     */
    static int activeInstancesCount = 0;
    static Set<Integer> activeInstances = new HashSet<Integer>();
    int instanceNumber = 0;


    /**
     * Registers a new active instance.
     *
     * @return next active instance number
     */
    static synchronized int incrementCounter() {
        counter++;
        activeInstances.add(counter);
        activeInstancesCount++;
        return counter;
    }


    public int getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * The count drops only for an active instance; closing an instance twice throws.
     */
    static synchronized void decrementCounter(Integer instanceNumber) {
        // A number missing from the set means close already ran for it, or it was never issued, so
        // the count is left unchanged and an exception is thrown.
        if (activeInstances.contains(instanceNumber)) {
            activeInstancesCount--;
            activeInstances.remove(instanceNumber);
        } else {
            throw new RuntimeException("instance with number " + instanceNumber + " deleted twice!");
        }
    }

    public static synchronized int getActiveInstancesCount() {
        return activeInstancesCount;
    }

    public DonateDatabaseHelper(Context context) {
        // String literals are interned, so this lock and the one in close are the same object: a
        // constructor cannot fetch the handle while close is shutting the shared helper down.
        synchronized ("DonateDatabaseHelper.getWritableDatabase") {
            if (donateSQLHelper == null)
                donateSQLHelper = new DonateSQLHelper(context);
            // Each instance copies the same static handle and opens no connection of its own.
            dataBase = donateSQLHelper.getDatabase();
            this.context = context;
            instanceNumber = incrementCounter();
        }
    }

    /**
     * May be null after this instance's close shut down the shared helper.
     */
    public SQLiteDatabase getDb() {
        return dataBase;
    }

    // Inserts a row into the given table.
    public long insertData(String table, ContentValues row) {
        // insertOrThrow throws SQLException on failure instead of returning -1; on success it
        // returns the new row id.
        return dataBase.insertOrThrow(table, null, row);
    }

    public void deleteAllSuperTariffs() {
        // A null where clause deletes every row.
        dataBase.delete("super_tariffs", null, null);
    }

    public void deleteAllServerSettings() {
        dataBase.delete("server_settings", null, null);
    }

    // returns true if no update date is stored or more than the given number of hours passed since the 'date_update' field
    public boolean isDateForUpdate(Integer tariffLifetime) {
        boolean isCurrentDateHigher = true;
        Date nowDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDate);
        // Moves the clock back by the lifetime: with 24 and now at 12:00 on the 2nd, the cutoff is
        // 12:00 on the 1st.
        cal.add(Calendar.HOUR, -1 * tariffLifetime);
        nowDate = cal.getTime();

        Cursor cursor = dataBase.rawQuery("SELECT date_update  FROM " + TABLE_LAST_UPDATE + " LIMIT 1", new String[]{});

        try {
            // no update date stored yet
            if (cursor.getCount() == 0) {
                return true;
            }

            cursor.moveToFirst();

            String lastDateString = (cursor.getString(cursor.getColumnIndex("date_update")));
            Log.d("MONETIZATION", "isDateForUpdate: latest date: " + lastDateString + ", now=" + nowDate);

            if (!cursor.isClosed()) {
                cursor.close();
            }

            Date lastDate;
            try {
                // The deprecated Date(String) parser reads the stored text. Text it cannot parse
                // is logged and treated as not due, so no update is triggered.
                lastDate = new Date(lastDateString);
            } catch (Exception ex) {
                Monetization.errorLog(context, "isDateForUpdate ex for creating date object from " + lastDateString);
                return false;
            }

            // With a cutoff of 12:00 on the 1st, a stored 11:00 on the 1st gives true (update
            // due), while 13:00 gives false.
            isCurrentDateHigher = nowDate.after(lastDate);
        } finally {
            // On the normal path the cursor is already closed, so it is closed here only if still
            // open; this also covers the early return and a throwing parse.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // last update is older than the given lifetime
        if (isCurrentDateHigher) {
            return true;
        }

        return false;
    }

    public SuperTariff findSuperTariff(String tariffId) {
        // Held so UpdateTariffs cannot delete the row between the query and the reading of its
        // columns.
        synchronized (DB_UPDATE_MUTEX) {
            Cursor cursor = null;
            try {
                cursor = dataBase.rawQuery("SELECT *  FROM " + TABLE_SUPER_TARIFFS + " WHERE tariff_id=? limit 1",
                        new String[]{tariffId}
                );

                // check if a tariff with the given id exists
                if (cursor.getCount() == 0) {
                    return null;
                }

                cursor.moveToFirst();
                // google_enabled holds 1 or 0 from a JSON boolean; a row with 0 falls through to
                // the null return below.
                int googleActive = cursor.getInt(cursor.getColumnIndex("google_enabled"));

                // only enabled tariffs are returned
                if (googleActive > 0) {
                    return createSuperTariffFromDbRecord(cursor);
                }


            } catch (Exception e) {
                // Any failure, such as a missing column, is logged and gives null, the same as not
                // found.
                Log.e("MONETIZATION", "DatabaseHelper, findSuperTariff: " + e.toString());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    public SuperTariff findSuperTariffByGoogleId(String googleId) {
        synchronized (DB_UPDATE_MUTEX) {
            Cursor cursor = null;
            try {
                cursor = dataBase.rawQuery("SELECT *  FROM " + TABLE_SUPER_TARIFFS + " WHERE google_product_id=? limit 1",
                        new String[]{googleId}
                );

                // check if a tariff with the given google product id exists
                if (cursor.getCount() == 0) {
                    Log.e("MONETIZATION", "cursor.getCount() = 0");
                    return null;
                }

                cursor.moveToFirst();
                // Same enabled check as findSuperTariff: an existing but disabled product gives
                // null.
                int googleActive = cursor.getInt(cursor.getColumnIndex("google_enabled"));

                if (googleActive > 0) {
                    return createSuperTariffFromDbRecord(cursor);
                }


            } catch (Exception e) {
                Log.e("MONETIZATION", "DatabaseHelper, findSuperTariff: " + e.toString());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        }

    }

    /**
     * Reads only the row the cursor is on, so callers must have moved it to a row first; id and
     * default_meta_info are not read.
     */
    private SuperTariff createSuperTariffFromDbRecord(Cursor cursor) {
        SuperTariff tariff = new SuperTariff();
        tariff.setTariffId(cursor.getString(cursor.getColumnIndex("tariff_id")));
        tariff.setTitle(cursor.getString(cursor.getColumnIndex("title")));

        SuperTariff.Google google = new SuperTariff.Google();
        google.setGoogleProductId(cursor.getString(cursor.getColumnIndex("google_product_id")));
        google.setPrice(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("google_price"))));
        google.setCurrency(cursor.getString(cursor.getColumnIndex("google_currency")));

        tariff.setGoogle(google);

        return tariff;
    }


    public void close() {
        synchronized ("DonateDatabaseHelper.getWritableDatabase") {
            // Throws if this instance was already closed, before any shared state changes.
            decrementCounter(instanceNumber);
            // Re-entering a lock already held never blocks, so this inner block adds no extra
            // wait.
            synchronized ("DonateDatabaseHelper.getWritableDatabase") {
                if (donateSQLHelper == null)
                    return;
                // the shared helper is closed only when no active instances remain
                if (getActiveInstancesCount() != 0)
                    return;
                donateSQLHelper.close();
                donateSQLHelper = null;
                dataBase = null;
            }
        }
    }

}
