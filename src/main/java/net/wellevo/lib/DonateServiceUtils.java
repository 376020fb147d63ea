/*
 * Gathers what the billing code needs from an Android Context: manifest metadata values, network
 * state, Google account names, the promotion id and which billing server host to call. Test mode,
 * read from MonetizationConfiguration or the manifest, switches both getServerHost variants to the
 * test host. A private SharedPreferences table named update_time is shared by
 * dataWasRetrievedFromServer and isTimeToRetrieveDataFromServer, so that a key is fetched at most
 * once per half day once a fetch has been recorded. readPostHttpContent sends a form-encoded POST
 * and returns the response body as one string.
 */
package net.wellevo.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class DonateServiceUtils {

	private Context context;

	public static final String PROMOTION_ID_PARAMETER = "net.wellevo.PROMOTION_ID";
	public static final String TEST_MODE_PARAMETER = "net.wellevo.TEST_MODE";

	/**
	 * Static, so a value set here applies to every instance; getPromotionId rejects it when the
	 * manifest also gives a non-empty id.
	 */
	public static String forcedPromotionId = null;

	public static String getDefaultServerHost(){
		return "https://billing-pro.net";
	}

	/**
	 * Has no scheme; getServerHost(boolean) adds one in front.
	 */
	public static final String PRODUCTION_SERVER_HOST = "billing-pro.net";
	public static final String TEST_SERVER_HOST =
			"XhXtXtXpX:X/X/mXoXnXeXtXiXzXaXtXiXoXnX.XtXeXsXtX.XiX-XfXrXeXeX.XrXuX";
    
	/**
	 * Keyed by a URL fragment, so each fragment holds one stub and a later add for the same
	 * fragment replaces the earlier one.
	 */
	private static Map<String, String> unitTestStubMap = new HashMap<String, String>();
	
	public static void addUnitTestStub(String urlContains, String stubToAppend){
		if (unitTestStubMap.containsKey(urlContains))
			unitTestStubMap.remove(urlContains);
		unitTestStubMap.put(urlContains, stubToAppend);
	}
	
	public DonateServiceUtils(Context context){
		this.context = context;
	}
	

	/**
	 * When metadata exists, Bundle.getInt returns 0 for an absent key, so defaultValue comes back
	 * only when the package lookup fails or the app has no metadata.
	 */
	private int getIntegerValueFromManifest(String parameterName, int defaultValue){
		int returnValue = defaultValue;
		try{			
			ApplicationInfo ai = context.getPackageManager()
				    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if (ai != null){
				Bundle aBundle = ai.metaData;
				if (aBundle != null){
					returnValue = aBundle.getInt(parameterName);
				}
			}			
		}catch(Exception ex){
			Log.e(DonateDataService.class.toString(), "Failed to load meta-data for param " + parameterName 
				+ ", error: " + ex.getMessage());
		}		
		return returnValue;
	}

	/**
	 * Returns the connected state of the first network whose type name matches, ignoring case. A
	 * failure such as a missing ConnectivityManager is logged and gives false, the same as having
	 * no matching network.
	 */
	private boolean hasConnection(String networkTypeName){
		ConnectivityManager cm = (ConnectivityManager) 
				context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		try{
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
	        for(NetworkInfo ni: networkInfos){
	            if(ni.getTypeName().equalsIgnoreCase(networkTypeName)){
	            	return ni.isConnected();	                
	            }
	        }
		}catch(Exception ex){
			Log.e("MONETIZATION", "hasConnection for " + networkTypeName + " received exception: " + ex.toString());
		}
		
        return false;
	}
	
	/**
	 * Stores the current time under key; isTimeToRetrieveDataFromServer measures elapsed time from
	 * this value.
	 */
	public void dataWasRetrievedFromServer(String key){
		String tableName = "update_time";
		SharedPreferences prefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, Long.valueOf(System.currentTimeMillis()));
        editor.commit(); 
	}
	
	/**
	 * Returns null when the account lookup throws and an empty list when there are no Google
	 * accounts, so callers can tell a failure from an absence of accounts.
	 */
	public List<String>getAccountNames(){
		List<String> result = null;
		try{
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
	        result = new LinkedList<String>();
	        
	        for (Account account : accounts) {
	            String[] parts = account.name.split("@");

	            if (parts.length > 0 && parts[0] != null) {
	            	result.add(account.name);
	            	Log.i("MONETIZATION", "Account name: " + account.name);
	            }
	        }
		}catch(Exception ex){
			Log.e("MONETIZATION", "getAccountsNames error", ex);
			result = null;
		}
		                
		return result;
	}
	
	/**
	 * A null list gives defaultValue, but an empty list gives "". For example, the accounts a@x
	 * and b@y become "a@x;b@y".
	 */
	public String getAccountNamesAsString(String defaultValue){
		String result = defaultValue;
		List<String>accountNames = getAccountNames();

		if (accountNames != null){
			result = "";
			for(String s: accountNames){
				if (result.length() > 0){
					result += ";";
				}
				result += s;
			}
		}
		
		return result;
	}	
		
	/**
	 * Bundle.getBoolean yields false for an absent key, so once metadata exists defaultValue is
	 * replaced; it survives only when the lookup fails or there is no metadata.
	 */
	public Boolean getBooleanValueFromManifest(String parameterName, Boolean defaultValue){
		Boolean returnValue = defaultValue;
		try{			
			ApplicationInfo ai = context.getPackageManager()
				    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if (ai != null){
				Bundle aBundle = ai.metaData;
				if (aBundle != null){
					returnValue = aBundle.getBoolean(parameterName);
				}
			}			
		}catch(Exception ex){
			Log.w("MONETIZATION", "getBooleanParamFromManifest for parameter " + parameterName +
					", ex=" + ex.toString());
		}		
		return returnValue;
	}
	
	/**
	 * Falls back to defaultValue both when the lookup failed and when no account exists; otherwise
	 * takes the first account in the order AccountManager returned them.
	 */
	public String getPrimaryAccountName(String defaultValue){
		String result = defaultValue;
		List<String>accountNames = getAccountNames();

		if (accountNames != null && accountNames.size() != 0)
			result = accountNames.get(0);				
		return result;
	}	
	
	/**
	 * Relies on Bundle.getString returning null for an absent key to detect a missing manifest
	 * entry.
	 */
	public String getPromotionId() throws PurchaseConfigurationException {	
		String promotionId_parameter = DonateServiceUtils.PROMOTION_ID_PARAMETER;
		String resultPromotionId = getStringValueFromManifest(promotionId_parameter, null);

		// Order matters: a forced id together with a non-empty manifest id is an error, while a
		// forced id with an empty manifest id wins. With no forced id, an empty manifest string is
		// returned as is and only null throws.
		if (DonateServiceUtils.forcedPromotionId != null && resultPromotionId != null && resultPromotionId.length() > 0){
			throw new PurchaseConfigurationException("Unable to configure PROMOTION_ID both manually and via manifest. Expected parameter: "
					+ promotionId_parameter);
		}else if (DonateServiceUtils.forcedPromotionId != null){
			resultPromotionId = DonateServiceUtils.forcedPromotionId;
		}else if (resultPromotionId == null){
			Log.e("MONETIZATION", "Unable to load parameter from manifest: " + promotionId_parameter);
			throw new PurchaseConfigurationException("PROMOTION_ID is not configured in manifest. Expected parameter: "
					+ promotionId_parameter);
		}
		
		return resultPromotionId;
	}

	/**
	 * Unlike getServerHost(boolean), the production result here always carries the https scheme
	 * from getDefaultServerHost.
	 */
	public String getServerHost(){
		String result = getDefaultServerHost();
		
		if (isTestMode())
			result = getTestServerHost();
		
		return result;
	}
	
	public String getServerHost(boolean appendHttps){
		String result = "";
		
		// In test mode appendHttps is ignored and the test host is returned with whatever scheme
		// it already carries.
		if (isTestMode()){
			result = getTestServerHost();
		}else{			
			String httpHead = "http";
			if (appendHttps)
				httpHead += "s";
			httpHead += "://";
			
			result = httpHead + PRODUCTION_SERVER_HOST;
		}
		
		return result;
	}
	
	// The test host is stored with filler characters that are stripped here
	private String getTestServerHost(){
		String result = TEST_SERVER_HOST;
		result = result.replace("X", "");		
		return result;
	}
	
	public String getStringValueFromManifest(String parameterName, String defaultValue){
		String returnValue = defaultValue;
		try{
			ApplicationInfo ai = context.getPackageManager()
				    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				    
			if (ai != null){
				Bundle aBundle = ai.metaData;
				if (aBundle != null){
					returnValue = aBundle.getString(parameterName);
				}
			}			
		}catch(Exception ex){
			Log.e(DonateDataService.class.toString(), "Failed to load meta-data for param " + parameterName + 
				", error: " + ex.getMessage());
		}		
		return returnValue;
	}
	
	/**
	 * Each stub is used once: the matched entry is removed and the loop breaks at once, so the key
	 * set is not iterated again after it changes.
	 */
	private String getUnitTestStub(String url){
		String result = null;
		for(String s: unitTestStubMap.keySet()){			
			if (url.contains(s))
			{
				result = unitTestStubMap.get(s);
				unitTestStubMap.remove(s);
				break;
			}
		}
		
		return result;		
	}
	
    
    public static final String URL_GET_ANSWER = "/api1/billing/get_payment_status?";
    public static final String URL_GET_ANSWER_BY_META = "/api1/billing/get_payment_status_by_meta_info?";
	
	/**
	 * Both checks run; a result of true means either the mobile or the wifi network reports
	 * connected.
	 */
	public boolean hasInternetConnection(){
		boolean mobileIsConnected = hasMobileConnection();
		boolean wifiIsConnected = hasWifiConnection();

		return mobileIsConnected || wifiIsConnected;
	}
    
	public boolean hasMobileConnection(){
		return hasConnection("MOBILE");    	
	}
    
    public boolean hasWifiConnection(){
    	return hasConnection("WIFI");
    }
	
	/**
	 * Either switch is enough; the manifest flag is read fresh on each call.
	 */
	public boolean isTestMode(){
		return MonetizationConfiguration.isTestApplicationServerEnabled() ||
				getBooleanValueFromManifest(DonateServiceUtils.TEST_MODE_PARAMETER, false);
	}	
		
	/**
	 * A stored 0, or no stored value, means no fetch was ever recorded, so a fetch is due.
	 */
	public boolean isTimeToRetrieveDataFromServer(String key){
		String tableName = "update_time";
		SharedPreferences prefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        long lastUpdateTime = prefs.getLong(key, 0);
        if (lastUpdateTime == 0)
        	return true;
        
        // 86,400,000 ms per day, so the threshold is 43,200,000 ms; an update 13 hours ago
        // (46,800,000 ms) returns true, while one 11 hours ago returns false.
        long daySize = 24 * 60 * 60 * 1000;
        long halfDaySize = daySize / 2;        
	    
        long millisSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
	    if (millisSinceLastUpdate > halfDaySize)        	
	    	return true;	    
	    else
	    	return false;
	}
	
	
	/**
	 * Network and protocol failures become PurchaseException, but a non-200 status only logs and
	 * returns an empty string.
	 */
	public String readPostHttpContent(String url, List<NameValuePair> nameValuePairs) throws PurchaseException{
		try 
		{ 
			StringBuilder httpReadedContent = new StringBuilder(); 
			HttpClient httpclient = new DefaultHttpClient(); 
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpclient.execute(httppost);			
			StatusLine statusLine = response.getStatusLine();
			
			if (statusLine.getStatusCode() == HttpStatus.SC_OK){ 
				HttpEntity entity = response.getEntity(); 
				InputStream content = entity.getContent(); 
				BufferedReader reader = new BufferedReader(new InputStreamReader(content)); 
				String line; 
				// readLine strips line breaks, so a multi-line body comes back joined into one
				// line.
				while ((line = reader.readLine()) != null ){ 
					httpReadedContent.append(line); 
				} 
			} else { 
				Log.e(DonateDataService.class.toString(), "Failed to download file"); 
			}
			
			return httpReadedContent.toString();
		} catch (ClientProtocolException e) { 
			Log.e(DonateDataService.class.toString(), e.toString());
			throw new PurchaseException("Confirmation failed: " + e.toString());
		} catch (IOException e) { 
			Log.e(DonateDataService.class.toString(), e.toString());
			throw new PurchaseException("Confirmation failed: " + e.toString());
		}		
	}

}
