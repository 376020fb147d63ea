/*
 * Stores transaction records in the SQLite table transaction_list and reads them back. Every
 * database method locks the class-wide mutex, opens a new helper, runs its statements and closes
 * the helper in a finally block, so calls from all instances run one at a time. Rows become
 * TransactionRecordInfo objects through getTransactionRecordInfoFromCursor. Boolean flags are
 * stored as integers and read back as "> 0", and dates are stored as GMT strings.
 */
package net.wellevo.lib.transactionstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.wellevo.lib.Monetization;
import net.wellevo.lib.MonetizationConfiguration;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.TransactionInfo;

public class TransactionStorageDbAdapter {
	/**
	 * The class object serves as the lock, so every adapter instance shares it, as does any other
	 * code that synchronizes on this class.
	 */
	static final Class<TransactionStorageDbAdapter> mutex = TransactionStorageDbAdapter.class;
	private static final String MONEY_CHARGED = "money_charged";
	private static final String TRANSACTION_ID = "transaction_id";
	private static final String EVENT_DATE_FIELD_NAME = "event_date";
	public static final String PRODUCT_NAME_FIELD_NAME = "product_name";
	private static final String MONETIZATION_SERVER_INFORMED = "monetization_server_informed";
	private static final String APPLICATION_SERVER_INFORMED = "application_server_informed";
	public static final String ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED = "android_application_informed_about_money_charged";
	public static final String ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION = "android_application_informed_about_confirmation";
	private static final String META_INFO_FIELD_NAME = "meta_info";
	
    Context context;
	/**
	 * Non-null only between initHelper() and closeHelper() inside one locked call; it is never
	 * kept between calls.
	 */
	TransactionStorageSQLHelper sqlHelper;


	public TransactionStorageDbAdapter(Context context) {
    	if (context == null){
    		throw new RuntimeException("TransactionStorageDbAdapter constructor received null instead of context");
    	}
        this.context = context;
    }
    
    
    private void closeHelper(){
        sqlHelper.close();
    	// Setting this to null makes any use after close fail at once instead of touching a closed
    	// helper.
    	sqlHelper = null;
    }
    

    
	/**
	 * The cursor must already sit on a row. The stored payment_method is an enum ordinal used as
	 * an index into PaymentMethod.values(), so reordering that enum changes how stored rows are
	 * read, and an out-of-range value throws.
	 */
	private TransactionRecordInfo getTransactionRecordInfoFromCursor(Cursor cursor) {
		TransactionRecordInfo result = new TransactionRecordInfo();
		result.setId(cursor.getInt(cursor.getColumnIndex("id")));
		TransactionInfo tr = result.getTransactionInfo();
		tr.setPaymentMethod(PaymentMethod.values()[cursor.getInt(cursor.getColumnIndex("payment_method"))]);
		tr.setTransactionId(cursor.getString(cursor.getColumnIndex(TRANSACTION_ID)));
		tr.setMetaInfo(cursor.getString(cursor.getColumnIndex(META_INFO_FIELD_NAME)));
		// SQLite holds these booleans as 0 or 1, and "> 0" turns them back into true or false.
		tr.setAndroidApplicationInformedAboutMoneyCharged(cursor.getInt(cursor.getColumnIndex(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED)) > 0);
		tr.setAndroidApplicationInformedAboutConfirmation(cursor.getInt(cursor.getColumnIndex(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION)) > 0);
		tr.setMonetizationServerInformed(cursor.getInt(cursor.getColumnIndex(MONETIZATION_SERVER_INFORMED)) > 0);
		tr.setApplicationServerInformed(cursor.getInt(cursor.getColumnIndex(APPLICATION_SERVER_INFORMED)) > 0);
		tr.setProductName(cursor.getString(cursor.getColumnIndex(PRODUCT_NAME_FIELD_NAME)));
		String dateStr = cursor.getString(cursor.getColumnIndex(EVENT_DATE_FIELD_NAME));
		// Date.parse reads the toGMTString() form that addTransactionRecord writes; a null column
		// would throw here.
		tr.setTransactionDate(new Date(Date.parse(dateStr)));
		tr.setMoneyCharged(cursor.getInt(cursor.getColumnIndex(MONEY_CHARGED)) > 0);
		return result;
	}
	
    private void initHelper() {
    	if (context == null){
    		throw new RuntimeException ("TransactionStorageDbAdapter received null instead of context");
    	}
    	sqlHelper = new TransactionStorageSQLHelper(this.context);
    }

    //used only in unit test mode
    public void clearAll(){
    	// Outside unit test mode this throws before the lock is taken or the database is opened.
    	if (MonetizationConfiguration.unitTestMode == false){
    		throw new RuntimeException("Not in unit test mode. Unable to clear transactions");
    	}
    	synchronized (mutex) {
    		initHelper();
    		try{
    			SQLiteStatement compiledStatement = sqlHelper.getDatabase().compileStatement("DELETE FROM transaction_list");
    			try{
    				compiledStatement.executeInsert();
    			}finally{
    				compiledStatement.close();
    			}
    		} finally{
    			closeHelper();
    		}
    	}
    }

    
	/**
     * Call it when we find out that Android application is informed about transaction
     * @param androidInformedAboutMoneyCharged
     * @param androidInformedAboutConfirmation
     */
    
	public void androidApplicationInformed(int transactionStorageRecordId, boolean androidInformedAboutMoneyCharged, boolean androidInformedAboutConfirmation){
    	// Only true arguments are written, and each one as its own locked update; a false argument
    	// leaves the stored flag unchanged, so this never clears a flag.
    	if (androidInformedAboutMoneyCharged){
    		updateProperty(transactionStorageRecordId, ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED, true);
    	}
    	if (androidInformedAboutConfirmation){
    		updateProperty(transactionStorageRecordId, ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION, true);
    	}
	}
    /**
     * Call it when we find out that an application server is informed about transaction
     * @param transactionStorageRecordId
     */
    
	public void applicationServerInformed(long transactionStorageRecordId){
		updateProperty(transactionStorageRecordId, APPLICATION_SERVER_INFORMED, true);
	}

    public long addTransactionRecord(PaymentMethod paymentMethod, String transactionId, String productName, String metaInfo
    		,boolean moneyCharged, boolean monetizationServerInfomed, boolean applicationServerInformed, boolean androidInformedAboutMoneyCharged, boolean androidInformedAboutConfirmation, Date transactionDate) {
    	
    	// Returns the row id from insertOrThrow; a failed insert throws SQLException, and the
    	// helper is still closed.
    	synchronized (mutex) {
    		initHelper();
    		long result;
    		try{
				ContentValues values = new ContentValues();
	    		values.put("payment_method", paymentMethod.ordinal());
	    		values.put(TRANSACTION_ID, transactionId);
	    		values.put(MONEY_CHARGED, moneyCharged);
	    		values.put(META_INFO_FIELD_NAME, metaInfo);
	    		values.put(APPLICATION_SERVER_INFORMED, applicationServerInformed);
	    		values.put(MONETIZATION_SERVER_INFORMED, monetizationServerInfomed);
	    		values.put(PRODUCT_NAME_FIELD_NAME, productName);
	    		values.put(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED, androidInformedAboutMoneyCharged);
	    		values.put(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION, androidInformedAboutConfirmation);
	    		// A null date means the current time.
	    		if (transactionDate == null){
	    			transactionDate = new Date(); // current date
	    		}
	    		values.put(EVENT_DATE_FIELD_NAME, transactionDate.toGMTString());
	            result = sqlHelper.getDatabase().insertOrThrow("transaction_list", null, values);
	            return result;
	        } finally {
	            closeHelper();
	        }
    	}
    }
    
   
    
    public List<TransactionRecordInfo> getTransactions(boolean exceptAndroidMoneyChargedInformed, boolean exceptAndroidConfirmationInformed) {
    	synchronized (mutex) {
    		initHelper();
	        
    		List<TransactionRecordInfo> result = null;
	        try {
	        	// "1=1" lets each optional filter start with AND. For example, with both flags
	        	// true the query becomes "... WHERE 1=1 AND not
	        	// android_application_informed_about_money_charged AND not
	        	// android_application_informed_about_confirmation order by id desc".
	        	String QUERY = "SELECT * FROM transaction_list WHERE 1=1";
	        	if (exceptAndroidMoneyChargedInformed){
	        		QUERY += " AND not " + ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED;
	        	}
	        	if (exceptAndroidConfirmationInformed) {
	        		QUERY += " AND not " + ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION;
	        	}
	        	// Rows come back with the highest id first.
	        	QUERY += " order by id desc";
	        	
	        	
				Cursor cursor = sqlHelper.getDatabase().rawQuery(QUERY, new String[]{
    		});
    		try {
				result = new ArrayList<TransactionRecordInfo>();
				// With no matching rows the result is an empty list, not null.
				if (cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                while (!cursor.isAfterLast()) {
	                    result.add(getTransactionRecordInfoFromCursor(cursor));
	                    cursor.moveToNext();
	                }
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
    	} finally {
            closeHelper();
        }
    	return result;
	}
	}
    

    
    public void monetizationServerInformed(long transactionStorageRecordId) {
    	updateProperty(transactionStorageRecordId, MONETIZATION_SERVER_INFORMED, true);
    }

    public void resetAllConfirmations() {
    	synchronized (mutex) {
    		initHelper();
    		try {
    			ContentValues values = new ContentValues();
	    		values.put(ANDROID_APPLICATION_INFORMED_ABOUT_MONEY_CHARGED, false);
	            values.put(ANDROID_APPLICATION_INFORMED_ABOUT_CONFIRMATION, false);
	            // An empty where clause makes this update every row, so all Android flags are
	            // cleared and every record passes the getTransactions filters again.
	            this.sqlHelper.getDatabase().update("transaction_list", values, "", new String[]{});
    		} finally {
    			closeHelper();
    		}
       
    	}
    }

	public void setMoneyCharged(int transactionStorageRecordId) {
		updateProperty(transactionStorageRecordId, MONEY_CHARGED, true);
	}
	
	
	/**
	 * propertyName is put into ContentValues as the column name, while the id is bound as a
	 * parameter; an id that matches no row changes nothing and raises no error.
	 */
	public void updateProperty(long transactionStorageRecordId, String propertyName, boolean value){
		synchronized (mutex) {
    		initHelper();
    		try {
    			ContentValues values = new ContentValues();
	    		values.put(propertyName, value);
	            this.sqlHelper.getDatabase().update("transaction_list", values, "id=?", new String[]{Long.toString(transactionStorageRecordId)});
    		} finally {
    			closeHelper();
    		}
    	}
	}

	
	
	/**
	 * Returns null when no row has this transaction id; otherwise it returns the first row the
	 * cursor yields.
	 */
	public TransactionRecordInfo findByTransactionId(String transactionId) {
		TransactionRecordInfo result = null;
		synchronized (mutex) {
    		initHelper();
    		try {
    			Cursor cursor = this.sqlHelper.getDatabase().rawQuery("SELECT * FROM transaction_list WHERE transaction_id = ?", 
    					new String[]{ transactionId }
    			);
    			// When there are duplicates, the first row is still returned, and the duplicate is
    			// only reported through Monetization.errorLog.
    			boolean duplicateFound = cursor.getCount() > 1;
                try {
                	if (cursor.getCount() > 0) {
	    				cursor.moveToFirst();
	    				result = getTransactionRecordInfoFromCursor(cursor);
	    				//duplicate searching
	    				if (duplicateFound){
	    					Monetization.errorLog(context, "findByTransactionId for " + transactionId + " found more than one record. Payment method: " + result.getTransactionInfo().getPaymentMethod());
	    				}
	    			} else {
	    				result = null;
	    			}
                } finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
                }    			
    		} finally {
    			closeHelper();
    		}
       
    	}
		return result;
	}

}
