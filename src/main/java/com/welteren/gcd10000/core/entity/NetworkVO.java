/*
 * One network interface of a device, as the RET_GET_NETCFG broadcast carries it: type ("wire" or
 * "wireless"), MAC, IP address, netmask, gateway and first DNS server, all as text.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class NetworkVO implements Serializable {

    private String type;
    private String mac;
    private String ip;
    private String netmask;
    private String gw;
    private String dns1;

    public NetworkVO(String type, String mac, String ip, String netmask, String gw, String dns1) {
        this.type = type;
        this.mac = mac;
        this.ip = ip;
        this.netmask = netmask;
        this.gw = gw;
        this.dns1 = dns1;
    }

    public String getType() {
        return type;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGw() {
        return gw;
    }

    public String getDns1() {
        return dns1;
    }
}
