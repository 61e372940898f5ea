/*
 * One permission a device owner can grant to a share user, read from the sharePermission.json
 * asset: an id (the value kept in the share's permission list), a name, a description, and
 * configurable, where 0 marks a permission that cannot be switched off.
 */
package com.megvii.cubelive.bean;

public class SharePermissionInfo {

    private String id;
    private String name;
    private String description;
    private int configurable;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getConfigurable() {
        return configurable;
    }
}
