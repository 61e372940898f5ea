package com.welteren.erp.constants;

/**
 * Cloud account constants. MyApplication.loadMetaData fills the app key, user name and password
 * from the manifest meta-data WELTEREN_APPKEY, WELTEREN_USERNAME and WELTEREN_PASSWORD.
 */
public class ErpConstants {
    /**
     * App key sent as "sn" or appended to cloud URLs.
     */
    public static String WELTEREN_APPKEY;
    /**
     * Digest credentials HttpHelper offers on every request; none are set while the user name is null.
     */
    public static String WELTEREN_USERNAME;
    public static String WELTEREN_PASSWORD;
    /**
     * Default "mid" of the login request until one is stored in the preferences.
     */
    public static String WELTEREN_MID;
}
