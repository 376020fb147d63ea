/*
 * Manages an SQLite database holding one table of payment transactions, keeping a single open
 * handle in a static field that every instance shares. Constructing the helper opens a writable
 * database through the framework. On a new file the framework calls onCreate, which runs onUpgrade
 * from version 0, so the table is built by the same code as upgrades. createDataBase and
 * openDataBase work on a fixed absolute path rather than the name given to the framework.
 */
package net.wellevo.lib.transactionstorage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TransactionStorageSQLHelper extends SQLiteOpenHelper {
	/**
	 * The constructor fills this only when it is null, and close() sets it back to null so the
	 * next constructor reopens it.
	 */
	protected static SQLiteDatabase dataBase;
	public final static String TRANSACTION_LIST = "transaction_list";
	private static String DB_PATH = "/data/wellevo/databases/";
	private static String DB_NAME = "transaction_storage.db";
	private final Context context;

	public TransactionStorageSQLHelper(Context context) {
		// Schema version 34. Raising it makes the framework call onUpgrade with the stored
		// version.
		super(context, DB_NAME, null, 34);
		this.context = context;
		if (dataBase == null)
			dataBase = getWritableDatabase();
	}
	
	/** Checks whether the database file can be opened.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase()
	{
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			Log.e("MONETIZATION","DatabaseHelper, checkDatabase: " + e.toString());
		}
		// The handle is closed at once, so only the fact that opening succeeded is kept.
		if(checkDB != null)
			checkDB.close();
		
		return checkDB != null ? true : false;
	}
	
	private void upgradeToVersion9(int oldVersion, SQLiteDatabase db) {
		String command;
		// The table exists from version 9 on. For example, oldVersion 0 from onCreate creates it,
		// while 20 runs nothing.
		if(oldVersion < 9) {
			command =
			"CREATE TABLE " + TRANSACTION_LIST + " (" +
			" id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			" payment_method INTEGER, " +
			" meta_info TEXT, " +
			" transaction_id TEXT, " +
			" money_charged INTEGER, " +
			" monetization_server_informed INTEGER, " +
			" application_server_informed INTEGER," +
			" product_name TEXT," +
			" android_application_informed_about_money_charged INTEGER," +
			" android_application_informed_about_confirmation INTEGER, " +
			" event_date TEXT" +
			")";
			Log.d("MONETIZATION", "TransactionStorageSQLHelper, upgradeToVersion9: " + command);
			db.execSQL(command);
		}
	}

	@Override
	public void close() {
		if(dataBase != null) {
			dataBase.close();
			dataBase = null;
		}
		super.close();
	}

	/**
	 * Creates the database file if it cannot be opened.
	 * */
	public void createDataBase()
	{
		boolean dbExist = checkDataBase();
		// Only when the read-only open failed is the file created, and its handle then becomes the
		// shared one.
		if(!dbExist)
		{
			try {
				dataBase = context.openOrCreateDatabase(DB_PATH + DB_NAME, SQLiteDatabase.CREATE_IF_NECESSARY,
						null);
			} catch (Exception e) {
				Log.e("MONETIZATION","TransactionStorageSQLHelper, Error create database " + e.toString());
			}
		}
	}
	
	
	SQLiteDatabase getDatabase() {
		return dataBase;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Starting from version 0 gives new installs the same schema as upgraded ones.
		onUpgrade(db, 0, 34);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.i("MONETIZATION", "TransactionStorageSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);
		
		upgradeToVersion9(oldVersion, db);
	}
	
	
	public void openDataBase() throws SQLException
	{
		String mPath = DB_PATH + DB_NAME;
		// If opening fails, the exception propagates and the shared field keeps its previous
		// value.
		dataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);

	}
}
