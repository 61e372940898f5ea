/*
 * Device information returned by Protocol_APIs.videoNetClientGetDeviceInfo; no caller reads a member.
 */
package com.welteren.gcd10000.core.entity;

public class DeviceInfoVO {
}
