/*
 * Holds an id and a uuid string, both empty by default.
 */
package com.megvii.cubelive.model.xmlconfig;

public class P2PV2 {
    public String id = "";
    public String uuid = "";
}
