/*
 * Fetches a URL by HTTP GET and returns its body as one string, or, when
 * MonetizationConfiguration.unitTestMode is set, answers from a static list of canned responses
 * instead of the network. Tests register stubs with addUnitTestStub, matched by a substring of the
 * URL, and each readHttpContent call uses up the first matching stub. Non-200 statuses and
 * transport errors are reported as PurchaseException.
 */
package net.wellevo.lib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.wellevo.lib.exception.PurchaseException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpAdapter {
	
	static class UrlStubInfo {
		public String url = "";
		public String document = "";
	}
    
	/**
	 * Static and shared by all instances; duplicates are allowed, so a URL that is called twice
	 * needs two stubs.
	 */
	private static List<UrlStubInfo> unitTestStubList =
			new ArrayList<HttpAdapter.UrlStubInfo>();
    
	public static void addUnitTestStub(String urlContains, String stubToAppend){
		UrlStubInfo urlStubInfo = new UrlStubInfo();
		urlStubInfo.url = urlContains;
		urlStubInfo.document = stubToAppend;
		Log.d("MONETIZATION", "addUnitTestStub: " + urlContains + " with result: " + stubToAppend);
		unitTestStubList.add(urlStubInfo);
	}
    
	public static void clearStubs(){
		unitTestStubList.clear();
	}
	
	/**
	 * Searches in insertion order; removing the match and breaking at once keeps the for-each from
	 * going on over the changed list.
	 */
	private String getUnitTestStub(String url){
		String result = null;
		for (UrlStubInfo urlStubInfo: unitTestStubList){
			if (url.indexOf(urlStubInfo.url) >= 0)	{
				result = urlStubInfo.document;
				unitTestStubList.remove(urlStubInfo);
				break;
			}
		}
		
		return result;		
	}
    
	public String readHttpContent(String url) throws PurchaseException {
		Log.d("MONETIZATION", "readHttpContent for url: " + url);

		String result = null;
		if (MonetizationConfiguration.unitTestMode){
			String stub = getUnitTestStub(url);
			// The stub text "error502" makes the call fail the way a server error would, so tests
			// can drive error paths.
			if ("error502".equals(stub)){
				throw new PurchaseException("Http call received error 502 for url: " + url);
			}
		
			// A call with no matching stub is a test setup error and is raised unchecked rather
			// than as PurchaseException.
			if (stub == null)
				throw new RuntimeException("Unexpected http call: " + url);
			
			result = stub;
		}else{
			StringBuilder httpReadedContent = new StringBuilder();        		
			HttpClient httpclient = HttpClientFactory.getNewHttpClient();
			HttpGet httpget = new HttpGet(url);
			
			try {
				HttpResponse response = httpclient.execute(httpget);			
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK){				
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					// readLine drops line breaks, so the body is returned without newlines.
					while ((line = reader.readLine()) != null ){
						httpReadedContent.append(line);
					}
				} else { 
					Log.e("MONETIZATION", "Failed to get http content for " + url); 
					throw new PurchaseException("Http call received error " + statusLine.getStatusCode() +
							" for url: " + url);
				} 
			} catch (ClientProtocolException e) { 
				Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
				throw new PurchaseException("Http call failed: " + e.toString());
			} catch (IOException e) { 
				Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
				throw new PurchaseException("Http call failed: " + e.toString());
			}
			
			result = httpReadedContent.toString();
		}
		
		return result;
	}

}
