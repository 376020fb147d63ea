/*
 * Turns a resource reference string into a resource id at run time.
 */
package com.bridetro.talkingsmeshariki.util;

import android.content.Context;

/**
 * class adds simple utility methods to access application resources 
 */
public class ResourcesUtil {

	private static final String AT_SYMBOL = "@";
	
	public static final String STRING_TYPE = "string";
	public static final String DRAWABLE_TYPE = "drawable";
	
	public static int getResourceId(Context context, String resType, String value) {
		// With resType "drawable", "@drawable/icon" becomes "icon", then
		// "<package>:drawable/icon"; getIdentifier returns 0 when no such resource exists.
		String resname = value.replace(AT_SYMBOL + resType + "/", "");
		String fullResname = context.getPackageName() + ":" + resType + "/" + resname;
		return context.getResources().getIdentifier(fullResname, null, null);
	}
}
