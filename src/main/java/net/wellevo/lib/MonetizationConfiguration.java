package net.wellevo.lib;

/**
 * Monetization configuration
 */
public class MonetizationConfiguration {
    /**
     * Use this variable to disable payment via Google. Do this only if you know what you're doing!
     */
    public static volatile boolean marketUnavailable = false;
    /**
     * Enable this mode if you develop testing application
     */
    public static boolean unitTestMode = false;
    /**
     * Enables sending transaction information to test application server.
     */
    private static boolean testApplicationServerEnabled = false;
    /**
     * Plain static flags with no synchronization; set them before starting any purchase.
     */
    private static boolean emulationMode = false;
    private static boolean testMode = false;

    /**
     * Enables sending transaction information to test application server.
     * <p/>
     * Provided for debug purposes. You should not use this method in production version of your application.
     *
     * @param enabled if true transaction information will be sent to test application server
     */
    public static void enableTestApplicationServer(boolean enabled) {
        testApplicationServerEnabled = enabled;
    }

    /**
     * @return true if we are in emulation mode
     */
    public static boolean isEmulationModeEnabled() {
        return emulationMode;
    }

    /**
     * @return true if transaction information  will be sent to test application server
     */
    public static boolean isTestApplicationServerEnabled() {
        return testApplicationServerEnabled;
    }

    /**
     * @return true if TestMode is enabled
     */
    public static boolean isTestModeEnabled() {
        return testMode;
    }

    /**
     * Enables or disables emulation mode
     *
     * @param mode use true to start emulation mode
     */
    public static void setEmulationMode(boolean mode) {
        emulationMode = mode;
    }

    /**
     * Use this method to switch on TestMode.
     *
     * @param mode use true to switch on TestMode.
     */
    public static void setTestMode(boolean mode) {
        testMode = mode;
    }
}
