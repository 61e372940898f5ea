/*
 * One network card's settings as strings: card mode, IP version and address, subnet mask, gateway,
 * MAC, adaptive flag, DHCP enable and status, and primary and secondary DNS.
 */
package com.megvii.cubelive.model.xmlconfig;

public class IPADDRESS {
    public String ID = "";
    public String NetworkCardMode = "";
    public String ipVersion = "";
    public String ipAddress = "";
    public String SubnetMask = "";
    public String Gateway = "";
    public String MacAddress = "";
    public String IPAdaptive = "";
    public String DHCP_Enable = "";
    public String DHCP_Status = "";
    public String DNS_Enable = "";
    public String DNS_PrimaryDNS = "";
    public String DNS_SecondaryDNS = "";
}
