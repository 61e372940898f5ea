/*
 * Stand-in for the CS2 NDT network-info structure filled by NDT_API.NDT_PPCS_NetworkDetect
 * (native library not available). Only the members the push code reads.
 */
package com.ndt.ppcs_api;

public class st_NDT_NetInfo {
    public byte bServerHelloAck = 0;
    String lanIP = "";
    int lanPort = 0;
    String wanIP = "";
    int wanPort = 0;

    public String getLanIP() {
        return lanIP;
    }

    public int getLanPort() {
        return lanPort;
    }

    public String getWanIP() {
        return wanIP;
    }

    public int getWanPort() {
        return wanPort;
    }
}
