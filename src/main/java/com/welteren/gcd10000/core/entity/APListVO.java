/*
 * One Wi-Fi network a device sees around it, as the RET_GET_AP_LIST broadcast carries it: SSID and
 * signal text from the device, plus the selected and save-password flags the Wi-Fi screens set.
 * Two entries with the same SSID are equal, so a set of scan results keeps one per network.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class APListVO implements Serializable {

    private String ssid;
    private String signal;
    private boolean selected;
    private boolean savePassword;

    public APListVO(String ssid, String signal) {
        this.ssid = ssid;
        this.signal = signal;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSignal() {
        return signal;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof APListVO && String.valueOf(ssid).equals(String.valueOf(((APListVO) o).ssid));
    }

    @Override
    public int hashCode() {
        return String.valueOf(ssid).hashCode();
    }
}
