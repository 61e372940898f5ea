/*
 * Stand-in for Firebase's InstanceIdResult under the short name some callers use; a() is the
 * token (no Firebase on this host: no token is ever issued).
 */
package com.google.firebase.iid;

public interface a_2 {
    String a();
}
