package com.belvovik.mobileads;

/**
 * SDK-wide settings: test mode and the zone id rule every ad class checks.
 */
public final class Belvovik {
    private static boolean testMode = false;

    /**
     * In test mode every ad class requests its own fixed test zone instead of the publisher's.
     */
    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        Belvovik.testMode = testMode;
    }

    /**
     * A zone id is a non-empty string of digits.
     */
    public static boolean isValidZoneId(String zoneId) {
        return zoneId != null && zoneId.matches("\\d+");
    }
}
