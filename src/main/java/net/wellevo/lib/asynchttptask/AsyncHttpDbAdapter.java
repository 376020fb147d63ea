/*
 * Stores queued HTTP tasks in the async_http_task_list table and reads them back as HttpTaskInfo
 * objects. Each public method locks on the AsyncHttpDbAdapter class, opens a fresh
 * AsyncHttpTaskSQLHelper, runs one statement and closes the helper in a finally block, so no
 * connection is kept between calls. A finished task is not deleted; its active column is set to 0,
 * and getAllPendingHttpTasks returns only rows still active. clearAllTasks is the one call that
 * removes rows.
 */
package net.wellevo.lib.asynchttptask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.wellevo.lib.Monetization;

public class AsyncHttpDbAdapter {
    private static final String ACTIVE_FIELD_NAME = "active";
    /**
     * Used to build each helper and for error logging.
     */
    Context context;
    /**
     * Only set between initHelper and closeHelper inside a locked block; every method sets it up
     * again.
     */
    AsyncHttpTaskSQLHelper sqlHelper;

    public AsyncHttpDbAdapter(Context context) {
        this.context = context;
    }

    /**
     * Closing the helper also closes the shared database it opened. Nulling the field makes any
     * use outside a locked block fail at once instead of reaching a closed connection.
     */
    private void closeHelper() {
        this.sqlHelper.close();
        this.sqlHelper = null;
    }

    private static String getCurrentDateAsString() {
        // Formats the current time in the device's default time zone as year-month-day
        // hour:minute:second text.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Maps the row the cursor is positioned on, so the caller must move it to a row first. Boolean
     * columns are stored as integers, and any value above 0 reads as true.
     */
    private HttpTaskInfo getTaskInfoFromCursor(Cursor cursor) {
        HttpTaskInfo resultTaskInfo = new HttpTaskInfo();
        resultTaskInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
        resultTaskInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        resultTaskInfo
                .setHttps(cursor.getInt(cursor.getColumnIndex("https")) > 0);
        resultTaskInfo.setClassName(cursor.getString(cursor
                .getColumnIndex("class_name")));
        resultTaskInfo
                .setActive(cursor.getInt(cursor.getColumnIndex("active")) > 0);
        resultTaskInfo.setNotificationId(cursor.getInt(cursor
                .getColumnIndex("notification_id")));
        resultTaskInfo.setStartAfter(cursor.getLong(cursor.getColumnIndex("start_after")));
        return resultTaskInfo;
    }

    private void initHelper() {
        sqlHelper = new AsyncHttpTaskSQLHelper(context);

    }

    private static boolean isHttps(String url) {
        return url == null ? false : url.startsWith("https://");
    }

    /**
     * Inserts a new active row unless a row for this url exists and is still active. An inactive
     * row for the same url does not block the insert, so one url can end up in several rows.
     * start_after is the absolute time in ms when the task becomes due. For example, a call at
     * 1,000,000 ms with delay 5,000 stores 1,005,000.
     */
    public void addAsyncTask(String url, int notificationId, String className, long delay) {
        boolean isHttps = isHttps(url);
        // The lookup takes and releases the class lock by itself, before the insert below takes it
        // again.
        HttpTaskInfo existTaskInfo = findHttpTaskByUrl(url);

        if (existTaskInfo != null && existTaskInfo.isActive()) {
            Log.d("MONETIZATION", "We alredy have http url in database");
            return;
        } else {
            synchronized (AsyncHttpDbAdapter.class) {
                initHelper();
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("url", url);
                    contentValues.put("https", isHttps ? 1 : 0);
                    contentValues.put(ACTIVE_FIELD_NAME, 1);
                    contentValues.put("class_name", className);
                    contentValues.put("event_date", getCurrentDateAsString());
                    contentValues.put("notification_id", notificationId);
                    contentValues.put("start_after", System.currentTimeMillis()+delay);

                    // insertOrThrow raises an SQLException on failure instead of returning -1, and
                    // the finally block still closes the helper.
                    sqlHelper.getDatabase().insertOrThrow(
                            AsyncHttpTaskSQLHelper.TABLE_TASKS, null,
                            contentValues);
                }
                finally {

                    closeHelper();
                }
            }
        }

    }

    /**
     * Removes every row, active or not.
     */
    public void clearAllTasks() {
        synchronized (AsyncHttpDbAdapter.class) {
            initHelper();
            try {
                SQLiteStatement sqLiteStatement = sqlHelper.getDatabase().compileStatement(
                        "DELETE FROM " + AsyncHttpTaskSQLHelper.TABLE_TASKS);
                try {
                    sqLiteStatement.executeInsert();
                } finally {
                    sqLiteStatement.close();
                }
            } finally {
                closeHelper();
            }
        }
    }




    /**
     * Returns the cursor's first row for this url, or null when there is none. More than one row
     * is possible (see addAsyncTask); that case is logged as an error but still answered from the
     * first row. Inactive rows are returned too, so callers must check isActive.
     */
    public HttpTaskInfo findHttpTaskByUrl(String url) {
        synchronized (AsyncHttpDbAdapter.class) {
            initHelper();
            Cursor cursor = null;
            try {
                cursor = sqlHelper.getDatabase().rawQuery(
                        "SELECT * FROM "
                                + AsyncHttpTaskSQLHelper.TABLE_TASKS
                                + " WHERE url = ?", new String[] { url });
                if (cursor.getCount() > 1) {
                    Monetization.errorLog(context,
                            "findHttpTaskByUrl: not unique url in db: " + url);
                }
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();

                    return getTaskInfoFromCursor(cursor);
                }

            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                closeHelper();
            }

            // Reached only when the query found no rows; the finally block has already closed the
            // cursor and the helper.
            return null;
        }
    }



    /**
     * Returns active rows with the highest id first, or an empty list (never null) when none are
     * pending. Rows whose start_after is still in the future are included; the caller filters
     * them.
     */
    public List<HttpTaskInfo> getAllPendingHttpTasks() {
        synchronized (AsyncHttpDbAdapter.class) {
            initHelper();
            Cursor cursor = null;
            try {
                cursor = sqlHelper
                        .getDatabase()
                        .rawQuery(
                                "SELECT * FROM "
                                        + AsyncHttpTaskSQLHelper.TABLE_TASKS + " WHERE active > 0 order by id desc",
                                new String[] {});
                List<HttpTaskInfo> resultList = new ArrayList<HttpTaskInfo>();

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        resultList.add(getTaskInfoFromCursor(cursor));

                        cursor.moveToNext();
                    }
                }

                return resultList;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                closeHelper();
            }

        }
    }

    /**
     * Marks one row finished by its id; an unknown id changes nothing.
     */
    public void makeTaskInactive(int id) {
        synchronized (AsyncHttpDbAdapter.class) {
            initHelper();
            try {
                SQLiteStatement sqLiteStatement = sqlHelper.getDatabase().compileStatement(
                        "UPDATE " + AsyncHttpTaskSQLHelper.TABLE_TASKS + " set active = 0 where id = ?");
                try {
                    sqLiteStatement.bindLong(1, id);
                    sqLiteStatement.executeInsert();
                } finally {
                    sqLiteStatement.close();
                }
            } finally {
                closeHelper();
            }
        }
    }

    /**
     * Marks every row with this url finished, duplicates included.
     */
    public void makeTaskInactive(String url) {
        synchronized (AsyncHttpDbAdapter.class) {
            initHelper();
            try {
                SQLiteStatement sqLiteStatement = sqlHelper.getDatabase().compileStatement(
                        "UPDATE " + AsyncHttpTaskSQLHelper.TABLE_TASKS + " set active = 0 where url = ?");
                try {
                    sqLiteStatement.bindString(1, url);
                    sqLiteStatement.executeInsert();
                } finally {
                    sqLiteStatement.close();
                }
            } finally {
                closeHelper();
            }
        }
    }




}
