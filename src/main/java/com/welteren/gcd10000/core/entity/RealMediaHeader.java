/*
 * Header of a locally recorded media file, returned by Protocol_APIs.getLocalPlayHead; no caller reads a member.
 */
package com.welteren.gcd10000.core.entity;

public class RealMediaHeader {
}
