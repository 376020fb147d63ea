/*
 * Reads the running app's package record once, in the constructor, and keeps its version name,
 * version code, package name and debuggable flag in fields. The getters return those stored values
 * without asking the package manager again.
 */
package com.bridetro.youtube.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplicationUtils {
	
	
	
    private String mApplicationVersion;

    private Context mContext;

    private String mPackageName;

	private boolean mDebuggable;

	private int mVersionCode;
    

    public ApplicationUtils(Context context) {
        mContext = context;
       
        // Version and package name
        PackageInfo info = getPackageInfo(mContext);
        mApplicationVersion = info.versionName;
        mPackageName = info.packageName;
        // Non-zero exactly when the FLAG_DEBUGGABLE bit is set in the manifest flags. For example,
        // flags holding only that bit masks to itself, which gives true, and flags without it mask
        // to 0, which gives false.
        mDebuggable = (0!= (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        mVersionCode = info.versionCode;
        
    }

    /**
     * Method returns a debuggable state for the application, based on the
     * FLAG_DEBUGGABLE flag of the application info.
     * 
     * @return true in case app is debuggable
     */
    public boolean isDebuggable() {
        return mDebuggable;
    }

    /**
     * Looks up this app's own package with no extra info flags. If the lookup throws
     * NameNotFoundException, the stack trace is printed and null is returned.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getVersion() {
        return mApplicationVersion;
    }
    
    public int getVersionCode(){
    	return mVersionCode;
    }

}
