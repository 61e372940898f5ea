/*
 * Carries one received device command: sender ID, system and command codes, payload length,
 * payload text and raw packet bytes. isRetOK is its only logic, a text match on the payload.
 */
package com.welteren.gcd10000.core.global;

/**
 * 接收到APP的数据封装过的bean
 */
public class RecvCmdBean {

    private String in_strDID;
    private int iSysCode;
    private int iCmdCode ;
    /**
     * As filled by DevicesOperate, this counts payload bytes after the 16-byte header, not the
     * whole packet.
     */
    private int iCmdLength ;
    private String tmp_strResult;
    /**
     * Stores the array reference without copying it, header included, so later writes to the
     * caller's array show here.
     */
    private byte[] in_pData;

    public RecvCmdBean(String in_strDID, int iSysCode, int iCmdCode, int iCmdLength, String tmp_strResult, byte[] in_pData) {
        this.in_strDID = in_strDID;
        this.iSysCode = iSysCode;
        this.iCmdCode = iCmdCode;
        this.iCmdLength = iCmdLength;
        this.tmp_strResult = tmp_strResult;
        this.in_pData = in_pData;
    }

    public byte[] getIn_pData() {
        return in_pData;
    }

    public String getIn_strDID() {
        return in_strDID;
    }

    public String getTmp_strResult() {
        return tmp_strResult;
    }

    public int getiCmdCode() {
        return iCmdCode;
    }

    public int getiCmdLength() {
        return iCmdLength;
    }

    public int getiSysCode() {
        return iSysCode;
    }

    public boolean isRetOK(){
        try {
            // A plain substring test: {"result":"ok"} matches, but a space after the colon does
            // not; a null payload throws NullPointerException, which is caught and returns false.
            return getTmp_strResult().contains("\"result\":\"ok\"");
        }catch (Exception e){
            return false;
        }
    }

    public void setIn_pData(byte[] in_pData) {
        this.in_pData = in_pData;
    }

    public void setIn_strDID(String in_strDID) {
        this.in_strDID = in_strDID;
    }

    public void setTmp_strResult(String tmp_strResult) {
        this.tmp_strResult = tmp_strResult;
    }

    public void setiCmdCode(int iCmdCode) {
        this.iCmdCode = iCmdCode;
    }

    public void setiCmdLength(int iCmdLength) {
        this.iCmdLength = iCmdLength;
    }

    public void setiSysCode(int iSysCode) {
        this.iSysCode = iSysCode;
    }
}
