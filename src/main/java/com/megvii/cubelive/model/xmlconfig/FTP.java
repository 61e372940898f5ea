/*
 * FTP upload settings; enable is a boolean, while every other value, port included, is a string
 * starting empty.
 */
package com.megvii.cubelive.model.xmlconfig;

public class FTP {
    public boolean enable = false;
    public String userName = "";
    public String pwd = "";
    public String server = "";
    public String port = "";
    public String contentMask = "";
    public String mode = "";
    public String file = "";
    public String status = "";
}
