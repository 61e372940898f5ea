/*
 * Stand-in for the native CS2 SPS library (JNI wrapper, no artifact available). The push code
 * only starts and stops it around NDT use; both calls succeed and do nothing.
 */
package com.cs2.sps;

public class SPS_API {
    public static int CS2_SPS_Initialize() {
        return 0;
    }

    public static int CS2_SPS_DeInitialize() {
        return 0;
    }
}
