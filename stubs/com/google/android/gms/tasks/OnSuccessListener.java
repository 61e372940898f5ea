/*
 * Stand-in for Google Play services' tasks OnSuccessListener (no Play services on this host).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
