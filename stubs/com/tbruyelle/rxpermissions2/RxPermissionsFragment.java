/*
 * Part of the stand-in for RxPermissions, which the registry does not serve: the headless
 * fragment that asks Android for runtime permissions and turns the answer into a combined
 * Permission for the waiting subject.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 42;

    private static final class Pending {
        final String[] all;
        final PublishSubject<Permission> subject;

        Pending(String[] all, PublishSubject<Permission> subject) {
            this.all = all;
            this.subject = subject;
        }
    }

    private final Map<Integer, Pending> pending = new HashMap<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    public RxPermissionsFragment() {
        setRetainInstance(true);
    }

    @SuppressWarnings("deprecation")
    void request(String[] all, String[] missing, PublishSubject<Permission> subject) {
        // Each request gets its own code, counting up from 42, and the combined Permission is
        // built here, unlike RxPermissions' fragment, which always asks with code 42 and emits one
        // Permission per name for RxPermissions to combine.
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Pending(all, subject));
        requestPermissions(missing, requestCode);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Pending request = pending.remove(requestCode);
        if (request == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An interrupted request comes back empty: nothing was granted.
        boolean granted = permissions.length > 0 && denied.isEmpty();
        boolean rationale = false;
        for (String permission : denied) {
            rationale |= shouldShowRequestPermissionRationale(permission);
        }
        request.subject.onNext(new Permission(TextUtils.join(", ", request.all), granted, rationale));
        request.subject.onComplete();
    }
}
