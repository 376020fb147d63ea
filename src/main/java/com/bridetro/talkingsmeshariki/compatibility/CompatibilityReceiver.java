package com.bridetro.talkingsmeshariki.compatibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

/**
 * Used to pass data between old and new version installed on the same device.
 */
public class CompatibilityReceiver extends BroadcastReceiver {
    
    public static final String ACTION_TRANSFER_DATA_TO_NEW_VERSION = "com.bridetro.talkingsmeshariki.compatibility.ACTION_TRANSFER_DATA_TO_NEW_VERSION";
    public static final String ACTION_DATA_TO_NEW_VERSION_TRANSFERRED = "com.bridetro.talkingsmeshariki.compatibility.ACTION_DATA_TO_NEW_VERSION_TRANSFERRED";

    /**
     * Both actions are compared case-insensitively with the constant on the left. A null action
     * therefore matches neither, and the broadcast is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        // Only the reply from the old version sets the flag, and this receiver never clears it.
        if (ACTION_TRANSFER_DATA_TO_NEW_VERSION.equalsIgnoreCase(action)) {
            // received a request from old version, nothing is done here
        } else if (ACTION_DATA_TO_NEW_VERSION_TRANSFERRED.equalsIgnoreCase(action)) {
            // received response from old version
            // mark that the data was transferred
            new PreferencesHelper(context).setCompatibilityUpdatePerformed(true);
        }
    }

}
