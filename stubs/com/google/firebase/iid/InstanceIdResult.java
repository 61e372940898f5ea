/*
 * Stand-in for Firebase's InstanceIdResult (no Firebase on this host: no token is ever issued).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
