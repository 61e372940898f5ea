/*
 * Status of one front-device channel of a recorder, as GET_FRONT_DEVICE_STATUS_LIST carries it:
 * the zero-based channel number and its status text.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class ChannelStatus implements Serializable {

    private String ch;
    private String status;

    public ChannelStatus(String ch, String status) {
        this.ch = ch;
        this.status = status;
    }

    public String getCh() {
        return ch;
    }

    public String getStatus() {
        return status;
    }
}
