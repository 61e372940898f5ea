/*
 * Stand-in for Firebase's FirebaseInstanceId: without Play services on this host the token
 * request fails (getInstanceId).
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(unavailable());
    }

    private static Exception unavailable() {
        return new IllegalStateException("Google Play services are not available on this device");
    }
}
