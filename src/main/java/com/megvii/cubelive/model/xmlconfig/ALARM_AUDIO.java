/*
 * A Serializable set of alarm sound settings kept as strings, with Enable starting as the text
 * "false".
 */
package com.megvii.cubelive.model.xmlconfig;

import java.io.Serializable;

public class ALARM_AUDIO implements Serializable {
    public String Enable = "false";
    public String Type = "";
    public String Delay = "";
    public String Volume = "";
}
