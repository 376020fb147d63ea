/*
 * Keeps a separate transactions.db file that logs payment events. Each row holds a method, a guid,
 * a message, a GMT timestamp and an error flag. insertLog appends rows, getUnreceivedLogs reads
 * all of them into one string per id, and deleteLog removes a row by id, so a caller can read
 * pending entries and delete each one once it is handled. Each instance opens its own writable
 * handle in the constructor and releases it in close.
 */
package net.wellevo.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

public class TransactionDatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_TRANSACTION_LOG = "transaction_log";
    public static final String DB_UPDATE_MUTEX = "TRANSACTIONS_DB_UPDATE_MUTEX";

    private static final String DB_NAME = "transactions.db";// Database name

    /**
     * onUpgrade does nothing, so raising this number would leave existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    protected SQLiteDatabase dataBase;

    public TransactionDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        synchronized ("TransactionDatabaseHelper.getWritableDatabase") {
            // Opening writable here runs onCreate on first use, which creates transaction_log.
            dataBase = getWritableDatabase();
        }
    }

    @Override
    public synchronized void close() {
        if (dataBase != null) {
            dataBase.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql = "CREATE TABLE transaction_log ( id INTEGER PRIMARY KEY AUTOINCREMENT,  payment_method TEXT,guid TEXT,message TEXT,date_create TEXT,is_error INTEGER)";
        Log.d("MONETIZATION", "TransactionDatabaseHelper, onCreate sql 1: " + sql);
        db.execSQL(sql);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    public void insertLog(String paymentMethod, String guid, String message, boolean isError) {
        try {
            // Compiled on each call and closed in the finally below; any failure, including a
            // closed database, is logged with the message and not thrown.
            SQLiteStatement statement = dataBase.compileStatement("INSERT INTO transaction_log(payment_method,guid,message,date_create,is_error) values (?,?,?,?,?)");
            try {
                // Null text fields are stored as empty strings, so readers never get NULL from
                // these three columns.
                if (paymentMethod != null)
                    statement.bindString(1, paymentMethod);
                else
                    statement.bindString(1, "");
                if (guid != null)
                    statement.bindString(2, guid);
                else
                    statement.bindString(2, "");
                if (message != null)
                    statement.bindString(3, message);
                else
                    statement.bindString(3, "");

                // Stored as text in the deprecated GMT format of Date.toGMTString.
                statement.bindString(4, new Date().toGMTString());
                // The flag is stored as 1 for an error and 0 otherwise.
                if (isError)
                    statement.bindLong(5, 1);
                else
                    statement.bindLong(5, 0);

                statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            Log.e("MONETIZATION", "TransactionDatabaseHelper.insertLog error for logging message: " + message, e);
        }
    }

    public void deleteLog(Long id) {
        // The id is concatenated into the where clause; a null id gives "id=null", which matches
        // no row in SQL.
        dataBase.delete("transaction_log", "id=" + id, null);
    }


    /**
     * Returns id mapped to "method&amp;guid&amp;message&amp;date&amp;isError". The separator is
     * the literal text "&amp;", and fields that contain it are not escaped. The map is empty when
     * there are no rows.
     */
    public HashMap<Long, String> getUnreceivedLogs() {
        // Locks the interned constant string, so any other block synchronized on the same text is
        // excluded while rows are read.
        synchronized (DB_UPDATE_MUTEX) {
            HashMap<Long, String> res = new HashMap<Long, String>();
            Cursor cursor = dataBase.rawQuery("SELECT *  FROM " + TABLE_TRANSACTION_LOG, null);
            if (cursor.getCount() == 0) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return res;
            }
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String paymentMethod = cursor.getString(cursor.getColumnIndex("payment_method"));
                String guid = cursor.getString(cursor.getColumnIndex("guid"));
                String message = cursor.getString(cursor.getColumnIndex("message"));
                String createDate = cursor.getString(cursor.getColumnIndex("date_create"));
                // is_error is read as text, so the last field is "1" or "0".
                String isError = cursor.getString(cursor.getColumnIndex("is_error"));
                Long id = cursor.getLong(cursor.getColumnIndex("id"));

                // Example: row 7 with method m, guid g, message x and the error flag set gives
                // "m&amp;g&amp;x&amp;<date>&amp;1".
                res.put(id, paymentMethod + "&amp;" + guid + "&amp;" + message + "&amp;" + createDate + "&amp;" + isError);

                cursor.moveToNext();
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return res;
        }
    }

}
