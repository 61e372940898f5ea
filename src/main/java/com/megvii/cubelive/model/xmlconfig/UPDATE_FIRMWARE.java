/*
 * One firmware offered for upgrade: name, version, total size in bytes and description as strings.
 * Serializable because the list is passed to the upgrade screen in an intent.
 */
package com.megvii.cubelive.model.xmlconfig;

import java.io.Serializable;

public class UPDATE_FIRMWARE implements Serializable {
    public String Name = "";
    public String Version = "";
    public String TotalSize = "";
    public String Desc = "";
    public String langEn = "";
}
