/*
 * Progress of a firmware upgrade: status, total and sent size, and passport as strings.
 */
package com.megvii.cubelive.model.xmlconfig;

public class UPDATE_STATUS {
    public String Status = "";
    public String TotalSize = "";
    public String SentSize = "";
    public String Passport = "";
}
