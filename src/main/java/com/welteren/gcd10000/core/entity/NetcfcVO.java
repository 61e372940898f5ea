/*
 * Network configuration returned by Protocol_APIs.videoNetClientGetNetcfg; no caller reads a member.
 */
package com.welteren.gcd10000.core.entity;

public class NetcfcVO {
}
