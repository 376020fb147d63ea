package com.bridetro.talkingsmeshariki.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.cartoons.CartoonsHelper;
import com.bridetro.talkingsmeshariki.util.Log;

/**
 * Talking Smeshariki provider class. Provides access to application content.
 */
public class TalkingSmesharikiContentProvider extends ContentProvider {
    
    private static final String TAG = TalkingSmesharikiContentProvider.class.getSimpleName();

    private static final String CONTENT_PREFIX = "content://";
    
    public static final String AUTHORITY = "com.bridetro.talkingsmeshariki.provider";
    private static final String CARTOONS_PATH = "cartoons";
    private static final String PRODUCT_SALES_PATH = "product_sales";
    private static final String DOWNLOADED_PATH = "downloaded";

    private static final int CARTOONS_MATCH = 1;
    private static final int CARTOON_ID_MATCH = 2;
    private static final int CARTOONS_DOWNLOADED_MATCH = 3;
    private static final int PRODUCT_SALES_MATCH = 4;

    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper mDatabaseHelper;

    static {
        uriMatcher.addURI(AUTHORITY, CARTOONS_PATH, CARTOONS_MATCH);
        uriMatcher.addURI(AUTHORITY, DOWNLOADED_PATH + "/" + CARTOONS_PATH, CARTOONS_DOWNLOADED_MATCH);
        uriMatcher.addURI(AUTHORITY, CARTOONS_PATH + "/*", CARTOON_ID_MATCH);
        uriMatcher.addURI(AUTHORITY, PRODUCT_SALES_PATH, PRODUCT_SALES_MATCH);
    }
    
    /**
     * Purchased column name for cursors.
     */
    public static final String PURCHASED_COLUMN = "purchased";
    
    public static Uri cartoonsUri() {
        return Uri.parse(CONTENT_PREFIX + AUTHORITY + "/" + CARTOONS_PATH).buildUpon().build();
    }
    
    public static Uri downloadedCartoonsUri() {
        return Uri.parse(CONTENT_PREFIX + AUTHORITY + "/" + DOWNLOADED_PATH + "/" + CARTOONS_PATH).buildUpon().build();
    }

    /**
     * The id is concatenated unescaped. An id containing "/" becomes several segments and no
     * longer matches CARTOON_ID_MATCH.
     */
    public static Uri buildUriForCartoonId(String id) {
        return Uri.parse(CONTENT_PREFIX + AUTHORITY + "/" + CARTOONS_PATH + "/" + id).buildUpon().build();
    }

    @Deprecated
    private static Uri buildUriForSalesWithId(String id) {
        return Uri.parse(CONTENT_PREFIX + AUTHORITY + "/" + PRODUCT_SALES_PATH).buildUpon().appendPath(id).build();
    }

    public static Uri buildUriForSales() {
        return Uri.parse(CONTENT_PREFIX + AUTHORITY + "/" + PRODUCT_SALES_PATH).buildUpon().build();
    }

    /**
     * Called on provider startup.
     */
    @Override
    public boolean onCreate() {
        // Only the helper is built here. The database itself is opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Queries content provider for information.
     * 
     * @param uri URI that identifies content
     * @param projection projection, that is workaround column set
     * @param selection selection, that is workaround row set
     * @param selectionArgs selection arguments
     * @param sortOrder sort order
     * 
     * @return cursor with requested information.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        // An unmatched URI returns a null cursor. Cartoon cursors get a notification URI so that
        // update() can refresh them. Sales cursors get none, and insert and delete send no change
        // notification.
        int match = uriMatcher.match(uri);
        CartoonsHelper cartoonsHelper = new CartoonsHelper(getContext());

        switch (match) {
            case CARTOONS_MATCH:
                // everything
                cursor = cartoonsHelper.buildCursorWithCartoons();
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CARTOON_ID_MATCH:
                // single cartoon
                cursor = cartoonsHelper.buildCursorWithCartoon(uri);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CARTOONS_DOWNLOADED_MATCH:
                // downloaded
                cursor = cartoonsHelper.buildCursorWithDownloadedCartoons();
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case PRODUCT_SALES_MATCH:
                // Projection, selection and sort order are passed straight through to the sales
                // table.
                cursor = mDatabaseHelper.getReadableDatabase().query(DatabaseHelper.SALES_TABLE_NAME, projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
        }

        return cursor;
    }

    /**
     * Get type of content.
     * 
     * @param uri URI identifier
     * 
     * @return string that represents type of content.
     */
    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        String result = "unknown";
        switch (match) {
            case CARTOONS_MATCH:
                break;
            case CARTOON_ID_MATCH:
                break;
            case CARTOONS_DOWNLOADED_MATCH:
                break;
        }

        return result;
    }

    /**
     * Inserts a product sale; other content can't be inserted.
     * 
     * @param uri URI identifier
     * @param values values to insert
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // replace() relies on the UNIQUE product_id, so a row for an existing product is removed
        // and the new one added. Row id 5 yields .../product_sales/5, while -1 from a failed
        // replace yields null.
        if (uriMatcher.match(uri) != PRODUCT_SALES_MATCH) {
            Log.w(TAG, "insert: unsupported uri %s", uri);
            return null;
        }
        long rowId = mDatabaseHelper.getWritableDatabase().replace(DatabaseHelper.SALES_TABLE_NAME, null, values);
        return rowId < 0 ? null : uri.buildUpon().appendPath(String.valueOf(rowId)).build();
    }

    /**
     * Deletes product sales; other content can't be deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every sales row. The result is the number of rows removed, and
        // any other URI returns 0.
        if (uriMatcher.match(uri) != PRODUCT_SALES_MATCH) {
            Log.w(TAG, "delete: unsupported uri %s", uri);
            return 0;
        }
        return mDatabaseHelper.getWritableDatabase().delete(DatabaseHelper.SALES_TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Updates values for the specified by uri content.
     * 
     * @param uri URI identifier for content
     * @param values values to update
     * @param selection part of query (workaround row set)
     * @param selectionArgs selection arguments
     * 
     * @return number of rows, that were updated
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
        Log.v(TAG, "update: %s", uri);
        int updatedItems = 0;
        int matchId = uriMatcher.match(uri);
        if (matchId == UriMatcher.NO_MATCH) {
            Log.w(TAG, "update: unknown uri");
        } else {
            switch (matchId) {
                // A successful single-cartoon change also notifies the downloaded list, so
                // observers of either URI re-query.
                case CARTOON_ID_MATCH:
                    CartoonsHelper cartoonsHelper = new CartoonsHelper(getContext());
                    if (cartoonsHelper.updateCartoonStatus(uri, values)) {
                        updatedItems = 1;
                    }
                    if (updatedItems > 0) {
                        getContext().getContentResolver().notifyChange(uri, null);
                        getContext().getContentResolver().notifyChange(downloadedCartoonsUri(), null);
                    }
                    break;
                // Nothing is modified for the whole list. This case only notifies observers and
                // reports 1. Other matched URIs, including sales and downloaded, return 0.
                case CARTOONS_MATCH:
                    getContext().getContentResolver().notifyChange(uri, null);
                    updatedItems = 1;
                    break;
                default:
                    break;
            }
        }

        return updatedItems;
    }


}
