/*
 * Holds the broadcast action string that ZWDPSService sends for each received push.
 */
package com.torbemex.ppcs_api;

public class PushConstants {

    private static final String PACKAGE_PREFIX = "com.torbemex.ppcs_api.";

    public static final String ACTION_PUSH_SUCCESS = PACKAGE_PREFIX + "PUSH_SUCCESS";

}
