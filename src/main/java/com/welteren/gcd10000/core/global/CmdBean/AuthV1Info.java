/*
 * Holds an authentication reply's auth, is_pwd_correct and DeviceShared values as unparsed
 * strings.
 */
package com.welteren.gcd10000.core.global.CmdBean;

public class AuthV1Info {


    private String auth ;
    private String  is_pwd_correct;
    private String DeviceShared ;

    public String getAuth() {
        return auth;
    }

    public String getDeviceShared() {
        return DeviceShared;
    }

    public String getIs_pwd_correct() {
        return is_pwd_correct;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setDeviceShared(String deviceShared) {
        // No this is needed because the parameter name differs in case; naming it DeviceShared
        // would assign it to itself.
        DeviceShared = deviceShared;
    }

    public void setIs_pwd_correct(String is_pwd_correct) {
        this.is_pwd_correct = is_pwd_correct;
    }
}
