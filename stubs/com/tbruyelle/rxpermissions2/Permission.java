/*
 * Stand-in for RxPermissions' Permission, which the registry does not serve: the outcome of one
 * request. The callers read it under two spellings, so a/b/c_4 carry the same values as
 * name/granted/shouldShowRequestPermissionRationale.
 */
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;
    public final String a;
    public final boolean b;
    public final boolean c_4;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
        this.a = name;
        this.b = granted;
        this.c_4 = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + '}';
    }
}
