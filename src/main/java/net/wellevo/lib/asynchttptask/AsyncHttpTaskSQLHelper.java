/*
 * Opens the SQLite database that holds the task table, creating the table the first time. The open
 * connection lives in the static dataBase field, shared by every helper instance. The constructor
 * opens it only if no connection is open yet, and close closes and clears it for all instances.
 * AsyncHttpDbAdapter reaches the table through getDatabase.
 */
package net.wellevo.lib.asynchttptask;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AsyncHttpTaskSQLHelper extends SQLiteOpenHelper {

	public static final String TABLE_TASKS = "async_http_task_list";

	private static String DB_PATH = "/data/wellevo/databases/";
	private static String DB_NAME = "async_http_task.db";

	protected static SQLiteDatabase dataBase;

	private final Context context;

	public AsyncHttpTaskSQLHelper(Context context) {
		// Schema version 34; getWritableDatabase below triggers onCreate or onUpgrade when the
		// stored version differs.
		super(context, DB_NAME, null, 34);

		this.context = context;

		if (dataBase == null) {
			dataBase = this.getWritableDatabase();
		}
	}

	/**
	 * Uses the fixed DB_PATH plus DB_NAME path, not the helper's named database. Returns true only
	 * if a read-only open there succeeds; a failure is logged and gives false.
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			Log.e("MONETIZATION",
					"TransactionStorageSQLHelper, checkDatabase: "
							+ e.toString());

		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB == null ? false : true;
	}

	/**
	 * Creates the table only when upgrading from a version below 9; upgrades from 9 through 33
	 * leave the schema unchanged.
	 */
	private void upgradeToVersion9(int oldVersion, SQLiteDatabase db) {
		if (oldVersion < 9) {
			final String CREATE_TABLE_TASKS = "CREATE TABLE " + TABLE_TASKS
					+ " ( "

					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, " + " name TEXT, "
					+ " url TEXT, " + " https INTEGER, " + " active INTEGER, "
					+ " notification_id INTEGER, " + " start_after LONG, "
					+ " event_date TEXT, "
					+ " class_name TEXT)";
			Log.d("MONETIZATION", "AsyncHttpTaskSQLHelper, upgradeToVersion9: "
					+ CREATE_TABLE_TASKS);
			db.execSQL(CREATE_TABLE_TASKS);
		}

	}

	@Override
	public void close() {
		if (dataBase != null) {
			dataBase.close();
			dataBase = null;
		}
		super.close();

	}

	public void createDataBase() {

		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		} else {

			try {
				dataBase = context.openOrCreateDatabase(
						DB_PATH + DB_NAME,
						SQLiteDatabase.CREATE_IF_NECESSARY, null);
			} catch (Exception e) {
				Log.e("MONETIZATION", "DatabaseHelper, Error create database "
						+ e.toString());

			}
		}

	}

	SQLiteDatabase getDatabase() {
		return dataBase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creation runs the same steps as an upgrade from version 0, so upgradeToVersion9 makes
		// the table.
		onUpgrade(db, 0, 34);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("MONETIZATION",
				"AsyncHttpTaskSQLHelper.onUpgrade: oldVersion: " + oldVersion
						+ ", newVersion=" + newVersion);
		upgradeToVersion9(oldVersion, db);

	}

	public void openDataBase() throws SQLException {

		String myPath = DB_PATH + DB_NAME;
		dataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

}
