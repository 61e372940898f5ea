/*
 * Stand-in for Google Play services' Api handle (no Play services on this host).
 */
package com.google.android.gms.common.api;

public class Api {
}
