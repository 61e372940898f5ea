/*
 * Settings of the device side's cloud login. serverUrl stays empty until a caller sets it, and
 * ObsOkhttpManager sends nothing while it is empty.
 */
package com.welteren.gcd10000.core.device;

public class DeviceConstants {

    public static String serverUrl = "";
}
