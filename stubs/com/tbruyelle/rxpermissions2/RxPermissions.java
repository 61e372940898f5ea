/*
 * Stand-in for RxPermissions (0.10.x, RxJava 2), which the registry does not serve.
 * f(String...) works like requestEachCombined: permissions already held are not asked for, the
 * others are requested from Android through a headless fragment of the activity, and one combined
 * Permission (all names, granted only if every one is) is emitted, then the Observable completes.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    static final String TAG = RxPermissions.class.getSimpleName();

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Requests the permissions and emits one combined result. */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("RxPermissions.requestEachCombined requires at least one input permission");
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(new Permission(TextUtils.join(", ", permissions), true, false));
        }
        PublishSubject<Permission> subject = PublishSubject.create();
        fragment().request(permissions, missing.toArray(new String[0]), subject);
        return subject;
    }

    private RxPermissionsFragment fragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }
}
