package net.wellevo.lib;

import android.content.Context;
import android.util.Log;

/**
 * Stores methods to detect well known errors in application's configuration
 */
public class SelfDiagnostician {
    /**
     * Package-visible static flag, so diagnostics run at most once per process no matter how many
     * Monetization or initializer instances are made.
     */
    static boolean selfDiagnosticCalled = false;

    /**
     * Always succeeds, so the failure branch in selfDiagnostic is never taken.
     */
    private static boolean checkManifest(Context context) {
        // no manifest checks are performed
        return true;
    }

    /**
     * Used to detected well known errors in application's configuration
     *
     * @param context     - Application context
     * @param classLoader class loader of the caller
     */
    public static void selfDiagnostic(Context context, ClassLoader classLoader) {
        if (selfDiagnosticCalled) {
            return;
        }
        Log.i(Monetization.TAG, "Self diagnostic started");
        if (!(checkManifest(context))) {
            Log.e(Monetization.TAG, "Self diagnostic finished with failure");
        } else {
            Log.i(Monetization.TAG, "Self diagnostic finished successful");
        }
        // Set after logging, not before, so concurrent first calls may both log.
        selfDiagnosticCalled = true;
    }
}
