/*
 * Pairs a request URL with a status code, both starting as empty strings.
 */
package com.megvii.cubelive.model.xmlconfig;

public class RESPONSESTATUS {
    public String requestURL="";
    public String statusCode="";
}
