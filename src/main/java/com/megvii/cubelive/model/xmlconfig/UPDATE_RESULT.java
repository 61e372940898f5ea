/*
 * Answer to an upgrade request: status, passport and firmware name as strings.
 */
package com.megvii.cubelive.model.xmlconfig;

public class UPDATE_RESULT {
    public String Status = "";
    public String Passport = "";
    public String FirmwareName = "";
}
