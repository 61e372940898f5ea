/*
 * Stand-in for Google Play services' tasks OnFailureListener (no Play services on this host).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
