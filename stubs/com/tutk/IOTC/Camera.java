/*
 * Stand-in for the TUTK IOTC camera SDK (native library not available). The app only releases the
 * SDK on shutdown; there is nothing to release here.
 */
package com.tutk.IOTC;

public class Camera {

    public static int uninit() {
        return 0;
    }
}
