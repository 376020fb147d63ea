package net.wellevo.lib;

import android.content.Context;

import net.wellevo.lib.asynchttptask.AsyncHttpTaskManager;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

/**
 * Public interface for Monetization object. This interface should be instantiated before any other interaction with Monetization, both in Pre-PAid and PostPaid versions.
 */
public class MonetizationInitializer {
    /**
     * Resource id of static supertariffs
     */
    public static Integer staticSuperTariffsResourceId; // static access is intentional

    /**
     * Normal constructor - init Monetization configuration
     *
     * @param context context
     * @throws PurchaseException something goes wrong
     */
    public MonetizationInitializer(Context context) throws PurchaseException {
        init(context);
    }

    /**
     * Alternative constructor - init Monetization configuration
     *
     * @param context        context
     * @param sandBoxAllowed not supported
     * @throws PurchaseException something goes wrong
     */
    public MonetizationInitializer(Context context, boolean sandBoxAllowed) throws PurchaseException {
        // init runs before the check, so synchronization has already started when the sandbox
        // exception is thrown.
        init(context);
        if (sandBoxAllowed) {
            throw new RuntimeException("sandBoxAllowed is not supported");
        }
    }

    /**
     * Used to start monetization with forced promotion Id. This method should be not used never for production mode. It should be used for test purposes only.
     * @param forcedPromotionId monetization will use supplied promotion Id.
     * @param context context
     * @throws PurchaseException something goes wrong
     */
    public MonetizationInitializer(String forcedPromotionId, Context context) throws PurchaseException {
        DonateServiceUtils.forcedPromotionId = forcedPromotionId;
        init(context);
    }

    /**
     * getPromotionId is called only for its side effects; its result is discarded.
     */
    private void init(Context context) throws PurchaseConfigurationException {
        SelfDiagnostician.selfDiagnostic(context, getClass().getClassLoader());
        new DonateServiceUtils(context).getPromotionId();
        if (!MonetizationConfiguration.unitTestMode) {
            // start synchronization with monetization server
            new AsyncHttpSynchronizer(context);
            // Ensures the task manager singleton exists; skipped in unit test mode together with
            // the synchronizer.
            AsyncHttpTaskManager.getInstance(context);
        }
    }

    /**
     * Returns the previous test application server flag, not the previous test mode, so the result
     * does not reflect the value just replaced.
     */
    public static boolean setTestMode(boolean testMode) {
        boolean oldTestModeValue = MonetizationConfiguration.isTestApplicationServerEnabled();
        MonetizationConfiguration.setTestMode(testMode);
        return oldTestModeValue;
    }

    /**
     * Initialize a static list of supertariffs
     *
     * @param context application context
     * @param xml     id of xml resource
     */
    public void setStaticSuperTariffs(Context context, int xml) {
        // Stored in a static field, so the last call wins for the whole process; context is not
        // used.
        staticSuperTariffsResourceId = xml;
    }
}
