/*
 * Holds the connection details of one device channel as plain strings: name, UID, credentials, IP,
 * port, protocol, status and channel number. Nothing is parsed or validated, so values such as
 * port "8000" stay text for callers to convert. Every field is mutable through its setter, and
 * Java serialization writes all of them.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class ChannalInfo implements Serializable{

    private String deviceName;
    //UID，username，password，IP，port，proto
    private String UID;
    private String username;
    /**
     * Not transient, so the password is kept as plain text in memory and is included whenever the
     * object is serialized.
     */
    private String password;
    private String ip;
    private String port;
    private String proto;
    private String status;
    private String ch;

    public String getCh() {
        return ch;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIp() {
        return ip;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getProto() {
        return proto;
    }

    public String getStatus() {
        return status;
    }

    public String getUID() {
        return UID;
    }

    public String getUsername() {
        return username;
    }

    public void setCh(String ch) {
        this.ch = ch;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The argument order differs from the field order: deviceName comes before UID, and ch sits
     * between ip and port, so positional calls must follow this signature.
     */
    public ChannalInfo(String deviceName, String UID, String ip, String ch, String port, String username, String password, String proto, String status) {
        this.UID = UID;
        this.deviceName = deviceName;
        this.status = status;
        this.ip =ip;
        this.ch = ch;
        this.port = port;
        this.username = username;
        this.password = password;
        this.proto = proto;
    }



    /**
     * Takes UID before deviceName, the reverse of the nine-argument constructor; ip, port, ch,
     * username, password and proto stay null.
     */
    public ChannalInfo(String UID, String deviceName, String status) {
        this.UID = UID;
        this.deviceName = deviceName;
        this.status = status;
    }
}
