/*
 * Creates the on-device SQLite database that holds a single sales table, with one row per product
 * storing a begin date, an end date and a price as integers. The content provider opens it through
 * this helper and reads and writes the rows.
 */
package com.bridetro.talkingsmeshariki.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database helper. Creates required SQLite tables on
 * database startup.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "talking_smeshariki_db";
    /**
     * Raising this number makes onUpgrade run, which drops the table, so every stored sale is
     * discarded.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String SALES_TABLE_NAME = "sales";
    /**
     * UNIQUE allows at most one sale row per product; the provider inserts with replace, so a
     * newer sale for the same product overwrites the old row.
     */
    public static final String PRODUCT_ID_COL = "product_id";
    public static final String BEGIN_DATE_COL = "begin_date";
    public static final String END_DATE_COL = "end_date";
    public static final String PRICE_COL = "price";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE " + SALES_TABLE_NAME
                + "(" + PRODUCT_ID_COL + " TEXT NOT NULL UNIQUE,"
                + BEGIN_DATE_COL + " INTEGER NOT NULL,"
                + END_DATE_COL + " INTEGER NOT NULL,"
                + PRICE_COL + " INTEGER NOT NULL"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // clear database
        db.execSQL("DROP TABLE IF EXISTS " + SALES_TABLE_NAME);
        // recreate
        onCreate(db);
    }
    
    /**
     * Clears all sales information.
     * 
     * @return number of deleted rows
     */
    public int clearSales() {
        return getWritableDatabase().delete(SALES_TABLE_NAME, null, null);
    }

}
