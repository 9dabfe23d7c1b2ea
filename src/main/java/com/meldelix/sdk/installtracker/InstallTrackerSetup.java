package com.meldelix.sdk.installtracker;

/**
 * InstallTrackerSetup
 * Utility class for setting up config settings for InstallTracker
 */
public class InstallTrackerSetup {
    /**
     * ID of this game
     */
    public static String gameId = null;

    /**
     * Meldelix ID
     */
    public static String zid = null;

    /**
     * Creative
     */
    public static String creative = null;

    /**
     * Source
     */
    public static String source = null;

    /**
     * Affiliate
     */
    public static String affiliate = null;

}
