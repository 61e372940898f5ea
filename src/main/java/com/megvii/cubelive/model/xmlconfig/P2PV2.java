/*
 * Holds an id, a uuid and a SubKey string; id and uuid are empty by default.
 */
package com.megvii.cubelive.model.xmlconfig;

public class P2PV2 {
    public String id = "";
    public String uuid = "";
    public String SubKey;
}
