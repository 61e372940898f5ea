/*
 * Flat holder for nine device properties, each a String read and written through a plain getter
 * and setter, with no nesting, checks or defaults, so any unset value reads as null.
 */
package com.welteren.gcd10000.core.global.CmdBean;

public class DeviceInfo_200 {
    public String getChannel() {
        return channel;
    }

    public String getDev_type() {
        return dev_type;
    }

    public String getLimit() {
        return limit;
    }

    public String getMac() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public String getSerial_no() {
        return serial_no;
    }

    public String getVerdor() {
        return verdor;
    }

    public String getVersion() {
        return version;
    }

    public String getZwp2p_ver() {
        return zwp2p_ver;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDev_type(String dev_type) {
        this.dev_type = dev_type;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSerial_no(String serial_no) {
        this.serial_no = serial_no;
    }

    public void setVerdor(String verdor) {
        this.verdor = verdor;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setZwp2p_ver(String zwp2p_ver) {
        this.zwp2p_ver = zwp2p_ver;
    }

    /**
     * The fields are declared after the accessors, which has no effect on behaviour. None is
     * converted, so numeric-looking values such as channel or limit must be parsed by the caller,
     * and every name, verdor included, must match its accessors exactly.
     */
    private String channel;
    private String dev_type;
    private String limit;
    private String mac;
    private String model;
    private String serial_no;
    private String verdor;
    private String version;
    private String zwp2p_ver;

}
