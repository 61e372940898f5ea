/*
 * Manages push-notification subscriptions for a device ID over a peer-to-peer network API, through
 * one shared singleton. Each public entry point first picks three things from the device ID's
 * prefix: a list of query servers, a license string and a key. It then restarts the NDT and SPS
 * libraries with them and asks a query server for the subscribe-server string. That string is kept
 * in gSubsString and tells WiPN_API_Send which subscribe servers to contact for ChkSubscribe,
 * Subscribe or UnSubscribe. Results go back to the caller as Android Handler messages with numeric
 * codes and Bundle extras. Most state lives in fields shared by every call, so a later call
 * overwrites the servers, key and current device of an earlier one.
 */
package com.velleno.pushcore;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cs2.sps.SPS_API;
import com.torbemex.ppcs_api.DPS_API;
import com.megvii.cubelive.util.LogUtil;
import com.ndt.ppcs_api.NDT_API;
import com.ndt.ppcs_api.st_NDT_NetInfo;
import com.velleno.utils.PushLog;
import com.velleno.utils.xml.HttpUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PushCommandV2 {
    private static final String aes128key_old = "[WJFXFDIP3128642";
    /**
     * Key passed to NDT_PPCS_Initialize by initNDT. It starts empty and is replaced by
     * checkSubscribe or subOrUnSub according to the device ID prefix, so it must be set before
     * initNDT runs.
     */
    private static String aes128key = "";
    /**
     * Returned by WiPN_API_Send and WiPN_QueryAll when an argument or key check fails, before
     * anything is sent.
     */
    public static final int WiPN_ERROR_InvalidParameter = -1000;
    /**
     * Subscribe-server string taken from a query reply by getSubsString, in the form
     * "<name>=<count>,<DID>,<DID>..." that WiPN_API_Send parses. It stays null until a query
     * succeeds, and WiPN_API_Send rejects null or empty with WiPN_ERROR_InvalidParameter.
     */
    private String gSubsString;

    /**
     * Static, so the app name set by checkSubscribe is used by every command built afterwards.
     */
    public static String gAPP_Name = "P6SLite";

    /**
     * Static token sent as INFO in every command. It is written by getDPSToken and checkSubscribe,
     * read by Subscribe and ChkSubscribe, and returned in the subOrUnSub result bundle.
     */
    public static String sub_token = "";

    private static final String aes128key_ZWIOTB = "A234[XJPUCOEU567";

    /**
     * License string passed to NDT_PPCS_Initialize; this default is replaced when a device prefix
     * matches.
     */
    private String initString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
    private String initString_ZWAP =
        "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";   //ZW-AP
    private String initString_GLS = "EBGAEDBDKJJAGMJDEEGBFDEPHKMLHFIIHEAIBAGHEBJNPFKGGBBCGLPDDGKDNJPFBAILKECCLFNIEICPNNILJHEHNALHBEHDBFHIDHFPILOEBNGAFG";
    private String initString_iotb="EEGDFHBLKGJOGCJEFOHCFOFMDBNIDOMEBFGMGCAHGKLKIKMKBOHDAMIPEGMKLLMMCOPENFBAJPKNDAFNKNLHIOEPMLKNBMGOEKDCHOBLIEPPAKHGADAIOEMAHBNAFJGB";//iotb  p2p


    /**
     * Query-server device IDs that subQuary hands to WiPN_QueryAll; checkSubscribe and subOrUnSub
     * replace the array per device prefix.
     */
    private String[] QueryDID = {
            "ZWYZ-000003-KMZBM",
            "ZWYZ-000004-FKZEP",
            "ZWYZ-000005-TDTUK",
            "ZWYZ-000006-HZCBL",
            "ZWYZ-000007-NRLGW",
            "ZWYZ-000008-NWNJC",
    };

    private String[] QueryDID_ZWIOTB = {
            "IOTBAA-000003-HDLYX",
            "IOTBAA-000004-ZZRGJ",
            "IOTBAA-000005-WYYUC",
            "IOTBAA-000006-ZMJFF",
            "IOTBAA-000007-GGWCG",
            "IOTBAA-000008-MLJWK",
            "IOTBAA-000009-MKFYV",
            "IOTBAA-000010-MTDEF",
    };

    /**
     * Used only when gWiPN_Key is a non-empty 16-character key, to encode commands and decode
     * replies.
     */
    private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();

    /**
     * Channel number sent as CH in Subscribe commands; nothing in this class changes it from 0.
     */
    private long gEventCH = 0;
    /**
     * When null or empty, commands go out and replies come back as plain bytes. Any other value
     * must be exactly 16 characters, or sends fail with WiPN_ERROR_InvalidParameter.
     */
    private String gWiPN_Key = null;
    private boolean querySuccess = false;
    /**
     * Held by WiPN_API_Send and WiPN_QueryAll around the whole send-and-receive exchange, so only
     * one request is in flight at a time. Handles are closed after it is released.
     */
    private Lock mutex_SendTo = new ReentrantLock();// - Mutex lock
    /**
     * Passed unchanged as the mode of every NDT_PPCS_SendTo and SendToByServer call.
     */
    private int SendToMode = 1;

    /**
     * Sent as AG in commands; checkSubscribe overwrites it and subOrUnSub returns it in its result
     * bundle.
     */
    public String AG_Name = "DPS";
    /**
     * Device used by Subscribe; only subOrUnSub sets it, so Subscribe relies on subOrUnSub having
     * run first.
     */
    private String curDid = "";
    /**
     * DID-to-value pairs parsed by ChkSubscribe from the List= reply. It is cleared at the start
     * of checkSubscribe and before each successful parse, so it holds only the latest reply.
     */
    Map<String, String> gSubscribed_DID_CH = new HashMap<String, String>();
    private boolean gDID_Subscribed = false;

    /**
     * Counts consecutive checks that succeeded but returned no list; checkSubscribe reports 1005
     * only on the second such result in a row.
     */
    private int checkTime = 0;//检测订阅状态次数

    private static volatile PushCommandV2 instance;

    private PushCommandV2() {
    }

    /**
     * Lazy singleton with double-checked locking; all callers share one instance and therefore one
     * set of servers, keys and current device.
     */
    public static PushCommandV2 getInstance() {
        if (instance == null) {
            synchronized (PushCommandV2.class) {
                if (instance == null) {
                    instance = new PushCommandV2();
                }
            }
        }
        return instance;

    }

    /**
     * Asks a subscribe server which channels of gDID are subscribed and fills gSubscribed_DID_CH
     * from the reply. It is synchronized so two checks on this instance don't interleave their map
     * updates. It needs gSubsString from an earlier successful query; without it WiPN_API_Send
     * returns WiPN_ERROR_InvalidParameter and the map is left as it was.
     */
    private synchronized int ChkSubscribe(String gDID) {
        int ret;

        gDID_Subscribed = false;

        // The command ends with '&' because WiPN_API_Send appends the UTCT field directly after
        // it.
        String cmd = "DID=" + gDID
                + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + sub_token + "&ACT=ChkSubscribe&";

        byte[] bufCmd = new byte[512];
        int size;

        size = bufCmd.length;
        LogUtil.logDebug("vcLog_push", "WiPN ChkSubscribe: DID:" + gDID + ", start 111");
        ret = WiPN_API_Send(gSubsString, cmd, bufCmd, new int[]{size}, null, null, null);
        if (ret >= 0) {
            String tmpString = getAvailableString(bufCmd);
            LogUtil.logDebug("vcLog_push", "WiPN ChkSubscribe: DID:" + gDID + ", " + tmpString + "\tret = " + ret);
            // The list runs from just after "List=" (5 characters) to the first '&' anywhere in
            // the reply, so List= must come before any other '&'-separated field.
            if (tmpString.contains("List=")) {
                String tmpStr = tmpString.substring(tmpString.indexOf("List=") + 5, tmpString.indexOf("&"));
                // Any "00," in the list takes the not-subscribed branch and leaves the map
                // untouched. Otherwise each comma-separated "key:value" entry is stored, e.g.
                // "List=A:01,B:02&" gives {A=01, B=02}; entries without a colon are dropped.
                if (tmpStr.contains("00,")) {//ZWYZ-000003-KMZBM, CH:0 尚未订阅.
                    LogUtil.logDebug("vcLog_push", gDID + ", CH:" + gEventCH + " 尚未订阅.");
                } else {//ZWYZ-000003-KMZBM:00, CH:0 已订阅.
                    String[] listStr = tmpStr.split(",");
                    gSubscribed_DID_CH.clear();
                    for (String tmp : listStr) {
                        String[] v = tmp.split(":");
                        if (v.length > 1) {
                            LogUtil.logDebug("vcLog_push", gDID + ", v[0]:" + v[0] + " v[1]." + v[1]);
                            gSubscribed_DID_CH.put(v[0], v[1]);
                        }
                    }
                }
            } else {
                LogUtil.logDebug("vcLog_push", gDID + ", ChkSubscribe failed: ResultString=" + tmpString);
            }
        } else {
            LogUtil.logDebug("vcLog_push", gDID + ", ChkSubscribe failed: " + ret);
        }

        return ret;
    }

    /**
     * Decodes the bytes before the first zero byte as UTF-8, e.g. {'O','K',0,...} gives "OK". A
     * buffer with no zero byte yields a length of -1, which the String constructor rejects, so the
     * exception is reported and null is returned.
     */
    public static String getAvailableString(byte[] data) {
        int i = 0;
        int count = data.length;
        for (i = 0; i < count; ++i) {
            if (data[i] == 0) {
                break;
            }
        }

        if (i == count) {
            i = -1;
        }

        try {
            return new String(data, 0, i, "UTF-8");
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

        return null;

    }

    /**
     * Initializes the DPS library with a decoded key, acquires a token into a 48-byte zeroed
     * buffer and keeps its first 32 bytes as the static sub_token. It returns "" on an initialize
     * or acquire failure.
     */
    public static String getDPSToken() {
        int ret = -1;
        String szAPI_LicenseKey = "203.0.113.10";
        int iAPI_Port = 32750;
        String AuthKey = HttpUtils.decode(aes128key_old);

        ret = DPS_API.DPS_Initialize(szAPI_LicenseKey, iAPI_Port, AuthKey, 0);
        // A -2 from DPS_Initialize is let through so token acquisition still runs; any other
        // negative code ends the call.
        if (ret < 0) {
            if (ret != -2)
            {
                PushLog.d("dev_", "" + String.format("DPS_Initialize fail ret=%d[%s]", ret, ret));
                return "";
            }
        }

        byte[] token = new byte[48];
        Arrays.fill(token, (byte) 0);
        ret = DPS_API.DPS_TokenAcquire(token, token.length);
        if (ret < 0) {
            PushLog.e("dev_", "DPS_TokenAcquire fail ret = " + ret);
            DPS_API.DPS_DeInitialize();
            return "";
        }
        // Converted with the platform default charset; any zero bytes within the first 32 stay in
        // the string.
        sub_token = new String(Arrays.copyOf(token, 32));
        PushLog.e("dev_", "get new token:" + sub_token);
        // Success

        DPS_API.DPS_DeInitialize();
        return sub_token;
    }

    // return valid length
    public static int getValidLength(byte[] data) {
        int i = 0;

        // Null or empty arrays give 0. Otherwise the result is the index of the first zero byte,
        // or the full length when there is none, e.g. {'a','b',0,'c'} gives 2.
        if (data == null || data.length == 0) {
            return i;
        }

        for (i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            }
        }

        return i;
    }

    /**
     * Checks that the NDT server answers, then queries the servers for gDID and stores the
     * subscribe-server string if the reply carries a Subs= field. It returns -1 without querying
     * when no hello ack came back; otherwise it returns WiPN_QueryAll's result.
     */
    private int subQuary(String gDID, String[] _QS_DID) {
        int ret;

        int[] ServerHelloAck = new int[1];
        NetworkDetect(ServerHelloAck);
        if (1 != ServerHelloAck[0])
        {
            return -1;
        }

        byte[] QSResultBuf = new byte[1280];
        Arrays.fill(QSResultBuf, (byte) 0);
        int[] QSBufSize = new int[]{QSResultBuf.length};
        ret = WiPN_QueryAll(gDID, QueryDID, QSResultBuf, QSBufSize, null, null);
        // The reply length comes from the first zero byte, because the buffer was zero-filled and
        // the receive may fill only part of it.
        String tmpstring = new String(Arrays.copyOf(QSResultBuf, getValidLength(QSResultBuf)));
        PushLog.d("sub", "WiPN_QueryAll (" + QSBufSize[0] + " byte): " + tmpstring);
        if (ret >= 0) {
            // indexOf must be greater than 0, so a reply that starts with Subs= is logged as a
            // failure. ret can be non-negative with no Subs= field, and then gSubsString keeps its
            // previous value.
            if (tmpstring.indexOf("Subs=") > 0) {
                getSubsString(tmpstring);
                PushLog.d("sub", "WiPN Query " + "SubsString=" + gSubsString);
                querySuccess = true;
            } else {
                PushLog.d("sub", "WiPN Query failed:" + tmpstring);
            }
        } else {
            PushLog.d("sub", "WiPN Query failed:" + ret);
        }

        return ret;
    }

    /**
     * Reads the UTC time from the NDT API version string.
     *
     * @return the UTC time parsed as hex
     */
    public static long time_NDT(long[] utct_out) {
        long utct;
        String ApiInformation = NDT_API.NDT_PPCS_GetAPIVersion(null);

        String tmpString = "UTCT";
        // the hex value starts 7 characters after the "UTCT" tag
        int index = ApiInformation.indexOf(tmpString) + 7;

        tmpString = ApiInformation.substring(index, index + 8);
        utct = Long.parseLong(tmpString, 16);
        // The value is also written to utct_out[0] when an array is passed; a zero result is what
        // initNDT treats as not ready yet.
        if (utct_out != null) {
            utct_out[0] = utct;
        }

        return utct;
    }

    /**
     * Runs NDT network detection with a 3000 ms timeout and reports through ServerHelloAck[0]
     * whether the server replied (1) or not (0). The detection's own return code is not passed on,
     * so callers decide on the ack flag alone.
     */
    public void NetworkDetect(int[] ServerHelloAck/* out */) {
        int ret = 0;

        PushLog.d("sub", "------------------ NDT_NetInfo:" + "-------------------");

        st_NDT_NetInfo NI = new st_NDT_NetInfo();
        ret = NDT_API.NDT_PPCS_NetworkDetect(NI, 3000);

        PushLog.d("sub", "My Lan IP:" + NI.getLanIP() + ",Port=" + NI.getLanPort());
        PushLog.d("sub", "My Wan IP:" + NI.getWanIP() + ",Port=" + NI.getWanPort());
        PushLog.d("sub", "Server Hello Ack: " + (1 == NI.bServerHelloAck ? "Yes" : "No"));
        ServerHelloAck[0] = NI.bServerHelloAck;
        if (0 == NI.bServerHelloAck) {
            PushLog.d("sub", "*** Warning!! CS didn't response!!");
        }

        PushLog.d("sub", "--------------------------------------------------");
    }

    /**
     * Sends ACT, e.g. "Subscribe" or "UnSubscribe", for curDid and channel gEventCH to a subscribe
     * server, trying up to three times. Only send errors -36 and -3 are retried; any other
     * negative code ends the loop with that code. A reply without "OK" returns -1, so a
     * non-negative result means the server acknowledged.
     */
    public int Subscribe(String ACT) {
        int ret = 0;

        String cmd = "DID=" + curDid
                + "&CH=" + gEventCH
                + "&AG=" + AG_Name
                + "&APP=" + gAPP_Name
                + "&INFO=" + sub_token
                + "&ACT=" + ACT + "&";

        byte[] data = new byte[128];
        int size;


        for (int i = 0; i < 3; i++) {
            size = data.length;
            ret = WiPN_API_Send(gSubsString, cmd, data, new int[]{size}, null, null, null);
            if (ret >= 0) {
                String tmpString = getAvailableString(data);
                PushLog.d("sub", "WiPN " + ACT + ": DID:" + curDid + ", CH:" + gEventCH + ", " + tmpString);
                if (tmpString.contains("OK")) {
                    if (ACT.equals("Subscribe")) {
                    }
                    PushLog.e("dev", curDid + ", CH:" + gEventCH + ", " + ACT + " OK");
                    break;
                } else {
                    PushLog.e("dev", curDid + ", CH:" + gEventCH + ", " + ACT + " failed:" + tmpString);
                    ret = -1;
                    break;
                }
            } else {
                PushLog.d("sub", curDid + ", CH:" + gEventCH + " " + ACT + " failed:" + ret);
                if (-36 == ret || -3 == ret) {
                    continue;
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Sends Cmd with a UTCT timestamp appended to one server from Server_DID, waits up to 6000 ms
     * for its reply in Result_Buf, and returns the receive result or the last send error.
     * Server_DID uses the gSubsString form: the count sits between the first '=' and the first
     * comma and the server IDs follow, e.g. "SN=2,A,B" gives TotalSN 2 and s_did {A, B}. The
     * optional server string and key go to NDT_PPCS_SendToByServer; they must be at least 48 and
     * exactly 16 characters.
     */
    public int WiPN_API_Send(String Server_DID,
                             String Cmd,
                             byte[] Result_Buf, int[] Result_BufSize,
                             String _MY_APP_Name, String NDTByServerString, String NDTByAES128Key)
    {
        int ret = -1;

        if (Server_DID == null || Server_DID.length() == 0) {
            PushLog.d("sub", "WiPN_API_Send: " + "Invalid ServerDIDString!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (Cmd == null || Cmd.length() == 0) {
            PushLog.d("sub", "WiPN_API_Send: " + "Invalid Cmd!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (Result_Buf == null || Result_BufSize[0] == 0) {
            PushLog.d("sub", "WiPN_API_Send: " + "Invalid ResultBuf or BufSize!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (NDTByServerString != null) {
            if (48 > NDTByServerString.length()) {
                PushLog.d("sub", "WiPN_API_Send: " + "Invalid NDTByServerString Parameter!!");
                return WiPN_ERROR_InvalidParameter;
            }
        }

        if (NDTByAES128Key != null) {
            if (16 != NDTByAES128Key.length()) {
                PushLog.d("sub", "WiPN_API_Send: " + "Invalid NDTByAES128Key Parameter!!");
                return WiPN_ERROR_InvalidParameter;
            }
        }

        if (NDTByServerString != null) {
            if (NDTByAES128Key == null) {
                PushLog.d("sub", "WiPN_API_Send: " + "NDTByAES128Key is null, Invalid NDTByAES128Key!!");
                return WiPN_ERROR_InvalidParameter;
            }
        }

        int comma_index;
        comma_index = Server_DID.indexOf(",");

        int TotalSN = Integer.valueOf(Server_DID.substring(Server_DID.indexOf("=") + 1,
                comma_index));

        String[] s_did = Server_DID.substring(comma_index + 1).split(",");

        // One flag per server plus a trailing slot fixed at 1. A 0 means not yet tried, 1 means
        // done or skipped, and -1 means one retry after error -27 has been granted.
        byte[] SendCountBySN = new byte[TotalSN + 1];
        Arrays.fill(SendCountBySN, (byte) 0);
        SendCountBySN[TotalSN] = (byte) 1;

        byte[] bufCmd;
        int size, len;

        int handle = -1;
        int i;

        i = 0;
        short worstRetrycount = 0;

        mutex_SendTo.lock();
        try {
            PushLog.d("sub", "WiPN_API_Send: " + "get the mutex_SendTo lock!");

            // Servers are tried in order and the first one that accepts the send is used. The for
            // loop passes over the list once, and if no server accepted, the break below also ends
            // the while, so there is never a second round.
            while (handle < 0) {
                for (i = 0; i < TotalSN; i++) {
                    if ((byte) 1 == SendCountBySN[i]) {
                        continue;
                    }

                    // The timestamp is read again for every attempt, so each retry carries the
                    // current UTCT value.
                    String tmp = Cmd + "UTCT=0x" + Long.toHexString(time_NDT(null)) + "&";
                    PushLog.d("sub", "WiPN_API_Send: " + tmp);

                    size = tmp.length();
                    // Zero-filled so that, after encoding, getValidLength can measure the encoded
                    // command by its first zero byte.
                    bufCmd = new byte[tmp.length() * 2 + 3];
                    Arrays.fill(bufCmd, (byte) 0);

                    if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
                        PushLog.d("sub", "WiPN_API_Send: " + "WiPN_Key=" + gWiPN_Key);

                        if (16 != gWiPN_Key.length()) {
                            PushLog.d("sub", "WiPN_API_Send: " + "Invalid WiPN Key!!");
                            // This return is still inside the try, so the finally block releases
                            // the lock.
                            return WiPN_ERROR_InvalidParameter;
                        }
                        iPNStringEncDec.iPN_StringEnc(gWiPN_Key.getBytes(), tmp.getBytes(), bufCmd, bufCmd.length);
                        size = getValidLength(bufCmd);
                    } else {
                        bufCmd = tmp.getBytes();
                    }

                    len = size;

                    PushLog.d("sub", "WiPN_API_Send: " + "send cmd to SN[" + i + "]=" + s_did[i] + ", cmdSize=" + len + ", NDT_PPCS_SendTo ...");
                    // send cmd
                    if (NDTByServerString == null) {
                        handle = NDT_API.NDT_PPCS_SendTo(s_did[i], bufCmd, len, SendToMode);
                    } else {
                        handle = NDT_API.NDT_PPCS_SendToByServer(s_did[i], bufCmd, len, SendToMode, NDTByServerString, NDTByAES128Key);
                    }
                    ret = handle;

                    // Marking the server and breaking keeps i pointing at it, and the receive step
                    // below uses that index in its log lines.
                    if (handle >= 0) {
                        SendCountBySN[i] = (byte) 1;
                        break;
                    }

                    PushLog.d("sub", "WiPN_API_Send: " + "send cmd to SN[" + i + "]=" + s_did[i] + " failed: ret=" + handle);
                    if (-1 != SendCountBySN[i]) {
                        // Error -23 retries the same server, because i-- undoes the loop's
                        // increment. After 5 retries the server is marked done and the counter
                        // resets.
                        if (-23 == handle) {
                            // retry the same SN up to 5 times, then skip it
                            if (5 > worstRetrycount) {
                                worstRetrycount++;
                                i--;
                            } else {
                                SendCountBySN[i] = (byte) 1;
                                worstRetrycount = 0;
                            }
                            continue;
                        }
                        else if (-27 == handle) {
                            SendCountBySN[i] = (byte) -1;
                            i--;
                            worstRetrycount = 0;
                            continue;
                        }
                    } else {
                        SendCountBySN[i] = (byte) 1;
                    }

                } // for (i = 0; i < TotalSN; i++) {

                // only one round over all the SN
                if (0 > handle) {
                    break;
                }
            }

            if (0 <= handle) {
                byte[] bufResult = new byte[1280];
                Arrays.fill(bufResult, (byte) 0);
                int[] bufResultSize = new int[]{bufResult.length};

                PushLog.d("sub", "WiPN_API_Send: " + "send cmd to SN[" + i + "]=" + s_did[i] + " success! Handle=" + handle + ", NDT_PPCS_RecvFrom set Timeout:" + 6000 + " ms ...");
                // With a key, the reply is received into a private 1280-byte buffer, decoded into
                // Result_Buf, and the size recomputed from the first zero byte. Without a key, the
                // library writes into Result_Buf and Result_BufSize directly.
                if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
                    ret = NDT_API.NDT_PPCS_RecvFrom(handle, bufResult, bufResultSize, 6000);
                } else {
                    ret = NDT_API.NDT_PPCS_RecvFrom(handle, Result_Buf, Result_BufSize, 6000);
                }
                if (ret < 0) {
                    PushLog.d("sub", "WiPN_API_Send: " + "NDT_PPCS_RecvFrom: SN[" + i + "]=" + s_did[i] + ", ret=" + ret);
                } else {
                    if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
                        iPNStringEncDec.iPN_StringDnc(gWiPN_Key.getBytes(), bufResult, Result_Buf, Result_BufSize[0]);
                        Result_BufSize[0] = getValidLength(Result_Buf);
                    }

                    PushLog.d("sub", "WiPN_API_Send: " + "From Server(Handle=" + handle + ",SN[" + i + "]=" + s_did[i] + ",Size=" + Result_BufSize[0] + "):" + getAvailableString(Result_Buf));
                }
            }
        } finally {
            mutex_SendTo.unlock();
            PushLog.d("sub", "WiPN_API_Send: " + "release the mutex_SendTo lock!");
        }
        // The handle is closed after the lock is released. A failed receive still closes it, and
        // its negative code is what the method returns.
        if (0 <= handle) {
            NDT_API.NDT_PPCS_CloseHandle(handle);
            PushLog.d("sub", "WiPN_API_Send: " + "NDT_PPCS_CloseHandle(" + handle + ") done!");
        }

        return ret;
    }

    /**
     * Sends "DID=<gDID>&" to the query servers in _QS_DID, starting at a random one, and waits up
     * to 3000 ms for a reply in QSResultBuf. It returns the receive result, the last send error,
     * or WiPN_ERROR_InvalidParameter when an argument check fails. No timestamp is added, so the
     * command is encoded only once for all servers.
     */
    public int WiPN_QueryAll(String gDID, String[] _QS_DID,
                             byte[] QSResultBuf, int[] QSBufSize,
                             String NDTByServerString, String NDTByAES128Key)
    {
        int ret = -1;

        if (gDID == null || gDID.length() == 0) {
            PushLog.d("sub", "WiPN_QueryAll: " + "Invalid Device DID!!");
            return WiPN_ERROR_InvalidParameter;
        }

        if (_QS_DID == null || _QS_DID.length == 0) {
            PushLog.d("sub", "WiPN_QueryAll: " + "Invalid QS DID!!");
            return WiPN_ERROR_InvalidParameter;
        }

        int i;
        for (i = 0; i < _QS_DID.length; i++) {
            if (_QS_DID[i] == null) {
                break;
            }
        }
        // Any null entry in _QS_DID rejects the whole call, and i names the first null slot in the
        // log.
        if (i != _QS_DID.length) {
            PushLog.d("sub", "WiPN_QueryAll: " + "_QS_DID[" + i + "] have no DID!!");
            return WiPN_ERROR_InvalidParameter;
        }

        if (QSResultBuf == null || QSBufSize[0] == 0) {
            PushLog.d("sub", "WiPN_QueryAll: " + "Invalid QSResultBuf or BufSize!!");
            return WiPN_ERROR_InvalidParameter;
        }

        if (NDTByServerString != null) {
            if (48 > NDTByServerString.length()) {
                PushLog.d("sub", "WiPN_QueryAll: " + "Invalid NDTByServerString Parameter!!");
                return WiPN_ERROR_InvalidParameter;
            }
        }

        if (NDTByAES128Key != null) {
            if (16 != NDTByAES128Key.length()) {
                PushLog.d("sub", "WiPN_QueryAll: " + "Invalid NDTByAES128Key Parameter!!");
                return WiPN_ERROR_InvalidParameter;
            }
        }
        if (NDTByServerString != null) {
            if (NDTByAES128Key == null) {
                PushLog.d("sub", "WiPN_QueryAll: " + "NDTByAES128Key is null, Invalid NDTByAES128Key!!");
                return WiPN_ERROR_InvalidParameter;
            }
        }

        String cmd = "DID=" + gDID + "&";
        PushLog.d("sub", "WiPN_QueryAll: " + "QueryCmd: " + cmd);

        int size = cmd.length();
        byte[] cmdTmp = new byte[cmd.length() * 2 + 3];
        Arrays.fill(cmdTmp, (byte) 0);

        if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
            PushLog.d("sub", "WiPN_QueryAll: " + "WiPN_Key=" + gWiPN_Key);

            if (16 != gWiPN_Key.length()) {
                PushLog.d("sub", "WiPN_QueryAll: " + "Invalid WiPN Key!!");
                return WiPN_ERROR_InvalidParameter;
            }
            iPNStringEncDec.iPN_StringEnc(gWiPN_Key.getBytes(), cmd.getBytes(), cmdTmp, cmdTmp.length);
            size = getValidLength(cmdTmp);
        } else {
            cmdTmp = cmd.getBytes();
        }

        {
            {
                int TotalQS = _QS_DID.length;
                // Same per-server flags as in WiPN_API_Send: 0 untried, 1 done or skipped, -1
                // retry granted after -27, plus a trailing slot fixed at 1.
                byte[] SendCountByQS = new byte[TotalQS + 1];
                Arrays.fill(SendCountByQS, (byte) 0);
                SendCountByQS[TotalQS] = (byte) 1;

                // start at a random QS
                {
                    Random random = new Random();// 定义随机类
                    random.setSeed(System.currentTimeMillis());
                    // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is never
                    // negative. Because i is incremented before each use, a start value of 5 with
                    // six servers tries server 0 first and wraps around to 5 last.
                    i = ((random.nextInt()) & Integer.MAX_VALUE) % TotalQS;
                }
                int _Handle = -1;
                mutex_SendTo.lock();
                try {

                    PushLog.d("sub", "WiPN_QueryAll: " + "get the mutex_SendTo lock!");

                    short worstRetrycount = 0;
                    short recvRetryCount = 0;

                    while (true) {
                        // check if need to send cmd to next QS
                        if (_Handle < 0)
                        {
                            int ForLoop;
                            // ForLoop bounds the pass to TotalQS attempts independently of i,
                            // which wraps around the list. Retries decrement both, so they don't
                            // use up an attempt.
                            for (ForLoop = 0; ForLoop < TotalQS; ForLoop++) {
                                i++;
                                i %= TotalQS;

                                if ((byte) 1 == SendCountByQS[i]) {
                                    continue;
                                }

                                // send cmd by handle
                                {
                                    PushLog.d("sub", "WiPN_QueryAll: " + "send cmd to QS[" + i + "]=" + _QS_DID[i] + ", cmdSize=" + size + ", NDT_PPCS_SendTo ...");
                                    // send cmd
                                    if (NDTByServerString == null) {
                                        _Handle = NDT_API.NDT_PPCS_SendTo(_QS_DID[i], cmdTmp, size, SendToMode);
                                    } else {
                                        _Handle = NDT_API.NDT_PPCS_SendToByServer(_QS_DID[i], cmdTmp, size, SendToMode, NDTByServerString, NDTByAES128Key);
                                    }
                                    ret = _Handle;
                                    if (0 <= _Handle) {
                                        SendCountByQS[i] = 1;
                                        break;
                                    } else {
                                        PushLog.d("sub", "WiPN_QueryAll: " + "send cmd to QS(" + _QS_DID[i] + ") failed: ret=" + _Handle);
                                        if (-1 == SendCountByQS[i]) {
                                            SendCountByQS[i] = 1;
                                            continue;
                                        } else {
                                            // Error -23 retries the same server up to 5 times,
                                            // since i-- cancels the i++ at the top of the loop;
                                            // then the server is skipped and the counter reset.
                                            // Error -27 marks it -1 and retries once, and a second
                                            // failure then marks it done above. Other errors move
                                            // on and leave the flag at 0.
                                            if (-23 == _Handle) {
                                                // retry the same QS up to 5 times, then skip it
                                                if (5 > worstRetrycount) {
                                                    worstRetrycount++;
                                                    i--;
                                                    ForLoop--;
                                                    continue;
                                                }
                                                SendCountByQS[i] = 1;
                                                worstRetrycount = 0;
                                                continue;
                                            }
                                            else if (-27 == _Handle) {
                                                SendCountByQS[i] = -1;
                                                i--;
                                                ForLoop--;
                                                worstRetrycount = 0;
                                                continue;
                                            } else {
                                                continue;
                                            }
                                        }
                                    }
                                }

                            }
                            // send to all the QS
                            if (0 > _Handle) {
                                // Every server was tried without an accepted send, so _Handle and
                                // ret both hold the last send error.
                                break;// while (true)
                            }
                        }

                        // receive response form the current QS
                        byte[] bufResult = new byte[1280];
                        Arrays.fill(bufResult, (byte) 0);
                        int[] bufResultSize = new int[]{bufResult.length};
                        PushLog.d("sub", "WiPN_QueryAll: " + "send cmd to QS(" + _QS_DID[i] + ") success! Handle=" + _Handle + ", NDT_PPCS_RecvFrom set Timeout: " + 3000 + " ms ...");
                        // With a key, decoding happens only after a successful receive; it writes
                        // into QSResultBuf and recomputes QSBufSize from the first zero byte.
                        if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
                            ret = NDT_API.NDT_PPCS_RecvFrom(_Handle, bufResult, bufResultSize, 3000);
                        } else {
                            ret = NDT_API.NDT_PPCS_RecvFrom(_Handle, QSResultBuf, QSBufSize, 3000);
                        }
                        if (ret < 0) {
                            PushLog.d("sub", "WiPN_QueryAll: " + "NDT_PPCS_RecvFrom: QS[" + i + "]=" + _QS_DID[i] + ", ret=" + ret);
                            // Errors -27, -29 and -3 get one more receive on the same handle. A
                            // second such failure resets the counter and ends the query with that
                            // error.
                            if (-27 == ret || -29 == ret || -3 == ret) {
                                if ((short) 1 != recvRetryCount) {
                                    recvRetryCount++;
                                    continue;
                                } else {
                                    recvRetryCount = 0;
                                }
                                break;
                            } else if (-36 == ret) {
                                NDT_API.NDT_PPCS_CloseHandle(_Handle);
                                PushLog.d("sub", "WiPN_QueryAll: " + "NDT_PPCS_CloseHandle(" + _Handle + ")! retry to send ...");
                                _Handle = -1;
                                continue;
                            }
                        } else {
                            if (gWiPN_Key != null && gWiPN_Key.length() != 0) {
                                iPNStringEncDec.iPN_StringDnc(gWiPN_Key.getBytes(), bufResult, QSResultBuf, QSBufSize[0]);
                                QSBufSize[0] = getValidLength(QSResultBuf);

                            }

                            PushLog.d("sub", "WiPN_QueryAll: " + "From Server(Handle=" + _Handle + ",QS[" + i + "]=" + _QS_DID[i] + ",Size=" + QSBufSize[0] + "):" + getAvailableString(QSResultBuf));
                        }
                        // Reached after a successful receive, or after a receive error not handled
                        // above, which then becomes the result.
                        break;
                    }
                } finally {
                    mutex_SendTo.unlock();
                    PushLog.d("sub", "WiPN_QueryAll: " + "release the mutex_SendTo lock!");
                }

                // On the -36 path the handle was already closed and set to -1, so each handle is
                // closed exactly once.
                if (0 <= _Handle) {
                    NDT_API.NDT_PPCS_CloseHandle(_Handle);
                    PushLog.d("sub", "WiPN_QueryAll: " + "NDT_PPCS_CloseHandle(" + _Handle + ") done!");
                }
            }
        }

        return ret;
    }

    /**
     * Checks which channels of gDID are subscribed and posts the outcome to handler. It posts
     * what=1005 with a comma-joined "sub_list" of the DIDs found, or 1006 on failure; an init
     * error below -1 is posted as the what code itself. The agent, app and token are stored first;
     * then the server list, license and key are chosen from the DID prefix, the libraries
     * restarted, the servers queried and ChkSubscribe run. Any exception is reported, 1006 is
     * posted and -13 is returned.
     */
    public int checkSubscribe(Handler handler, String ag_name, String app_name, String sub_token, String gDID) {
        try {
            // sub_token and gAPP_Name are static, so these assignments change the values for every
            // user of the class.
            this.sub_token = sub_token;
            this.AG_Name = ag_name;
            this.gAPP_Name = app_name;

            LogUtil.logDebug("vcLog", "checkSubscribe\n" +
                    "AG_Name:" + ag_name + "\n" +
                    "gAPP_Name:" + gAPP_Name + "\n" +
                    "token:" + sub_token + "\n" +
                    "did:" + gDID);
            if (gSubscribed_DID_CH != null)
                gSubscribed_DID_CH.clear();
            Message msg = handler.obtainMessage();
            // The prefix is the text before the first '-', e.g. "IOTBAA-000003-HDLYX" gives
            // "IOTBAA", which matches the IOTB branch. If no branch matches, the list, license and
            // key from the previous call, or the defaults, stay in effect.
            String[] arr = gDID.split("-");
            String prefix = arr[0];
            if (prefix != null) {
                if (prefix.contains("ZWYZ")) {
                    QueryDID = new String[]{
                            "ZWYZ-000003-KMZBM",
                            "ZWYZ-000004-FKZEP",
                            "ZWYZ-000005-TDTUK",
                            "ZWYZ-000006-HZCBL",
                            "ZWYZ-000007-NRLGW",
                            "ZWYZ-000008-NWNJC",
                    };
                    initString = initString_ZWAP;
                    aes128key = aes128key_old;
                } else if (prefix.contains("NGL") || prefix.contains("NGLS")) {
                    QueryDID = new String[]{
                            "ZWGLS-000003-NKFYH",
                            "ZWGLS-000004-SEJDY",
                            "ZWGLS-000005-YYWRS",
                            "ZWGLS-000006-MFWFU",
                            "ZWGLS-000007-FEHRJ",
                            "ZWGLS-000008-FVHDH",
                    };
                    initString = "EBGAEDBDKJJAGMJDEEGBFDEPHKMLHFIIHEAIBAGHEBJNPFKGGBBCGLPDDGKDNJPFBAILKECCLFNIEICPNNILJHEHNALHBEHDBFHIDHFPILOEBNGAFG";
                    aes128key = "PLACEHOLDER_KEY0";
                } else if (prefix.contains("IOTB")) {//ZW IOTB
                    QueryDID = new String[]{
                            "IOTBAA-000003-HDLYX",
                            "IOTBAA-000004-ZZRGJ",
                            "IOTBAA-000005-WYYUC",
                            "IOTBAA-000006-ZMJFF",
                            "IOTBAA-000007-GGWCG",
                            "IOTBAA-000008-MLJWK",
                            "IOTBAA-000009-MKFYV",
                            "IOTBAA-000010-MTDEF",
                    };
                    initString = initString_iotb;
                    aes128key = aes128key_ZWIOTB;
                }
                // Both libraries are shut down before re-initializing so that the newly chosen
                // license and key take effect.
                NDT_API.NDT_PPCS_DeInitialize();
                SPS_API.CS2_SPS_DeInitialize();
                int ret = initNDT();
                // initNDT counts 0 and -1 as success, so only lower codes stop here.
                if (ret < -1) {
                    msg.what = ret;
                    msg.sendToTarget();
                    return ret;
                } else {
                    // The query's result is not checked. If it failed, ChkSubscribe uses the
                    // gSubsString from an earlier query, or returns WiPN_ERROR_InvalidParameter
                    // when there is none.
                    subQuary(gDID, QueryDID);
                    ret = ChkSubscribe(gDID);
                    // A non-empty map means the reply listed subscriptions. Its keys are joined in
                    // the map's iteration order, e.g. {A=01, B=02} may give "A,B".
                    if (gSubscribed_DID_CH != null && gSubscribed_DID_CH.size() > 0) {
                        checkTime = 0;
                        StringBuilder sb = new StringBuilder();
                        Iterator<String> it = gSubscribed_DID_CH.keySet().iterator();
                        while (it.hasNext()) {

                            sb.append(it.next());
                            if (it.hasNext()) {
                                sb.append(",");
                            }
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("sub_list", sb.toString());
                        msg.setData(bundle);
                        msg.what = 1005;
                        LogUtil.logDebug("vcLog_push", "checkSubscribe v2 CHK_SUCCESS sublist:" + sb.toString());
                    } else {

                        // A successful check with no list is reported as 1006 the first time and
                        // as 1005 the second time in a row, because checkTime survives between
                        // calls on the singleton. A send failure resets the count.
                        if (ret >= 0) {
                            if (checkTime >= 1) {
                                checkTime = 0;
                                msg.what = 1005;
                                LogUtil.logDebug("vcLog_push", "checkSubscribe 2 CHK_SUCCESS");
                            } else {
                                checkTime++;
                                msg.what = 1006;
                                LogUtil.logDebug("vcLog_push", "checkSubscribe 2 fail");
                            }
                        } else {
                            checkTime = 0;
                            msg.what = 1006;
                            LogUtil.logDebug("vcLog_push", "checkSubscribe fail");
                        }
                    }
                    msg.sendToTarget();
                    return ret;
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
            if (handler != null) {
                Message errMsg = handler.obtainMessage();
                errMsg.what = 1006;
                errMsg.sendToTarget();
            }
        }

        return -13;
    }

    /**
     * Stores the text between "Subs=" and the next '&' in gSubsString, e.g. "R=1&Subs=SN=2,A,B&"
     * gives "SN=2,A,B". The input must contain Subs= followed later by '&', otherwise substring
     * throws.
     */
    public void getSubsString(String QSResultString) {
        if (QSResultString == null || QSResultString.length() == 0) {
            PushLog.d("sub", "in getSubsString: Invalid QSResultString parameter!!");
            return;
        }

        String tmp = QSResultString.substring(QSResultString.indexOf("Subs="));
        gSubsString = tmp.substring(tmp.indexOf("Subs=") + 5, tmp.indexOf("&"));
        PushLog.d("sub", "SubscribeServerString=" + gSubsString);
    }


    /**
     * Initializes the NDT library with the current initString and aes128key, logging off. It then
     * polls time_NDT every 10 ms, up to 300 times (about 3 s), until a non-zero time comes back,
     * and finally starts the SPS library. The initialize code is returned unchanged; 0 and -1 are
     * logged as success, and callers treat only values below -1 as failure.
     */
    public int initNDT() {
        long utct;

        String szNDT_License = initString;
        int iEnableLog = 0;
        String aes128key2 = aes128key;
        int ret = NDT_API.NDT_PPCS_Initialize(szNDT_License, iEnableLog, null, aes128key2);

        // The loop stops at the first non-zero time; if none arrives, it falls through after about
        // 3 s without reporting it.
        for (int i = 0; i < 300; ++i)// 3s
        {
            utct = time_NDT(null);
            if (0 != utct) {
                PushLog.d("TAG", "UTCT=0x" + Long.toHexString(utct));
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LogUtil.reportException(e);
            }
        }

        //SPS
        SPS_API.CS2_SPS_Initialize();

        if (ret == 0 || ret == -1) {
            PushLog.d("TAG", "NDT_PPCS_Initialize Success");
        } else {
            PushLog.d("TAG", "NDT_PPCS_Initialize fail, ret:" + ret + ", 请查看 NDT 错误码");
        }

        return ret;
    }

    /**
     * Subscribes or unsubscribes did and posts the result to handler. It posts 1001 if the library
     * fails to start or the query does not return exactly 0; otherwise it posts 1002 with the
     * token, DID, agent name and isSub in the bundle. Subscribe's result is not checked, so 1002
     * means the request was attempted, not that the server replied OK.
     */
    public void subOrUnSub(Handler handler, String did, boolean isSub) {
        // Stored first because Subscribe builds its command from curDid rather than from a
        // parameter.
        this.curDid = did;
        Message msg = handler.obtainMessage();
        String[] arr = did.split("-");
        String prefix = arr[0];
        if (prefix != null) {
            if (prefix.contains("ZWYZ")) {
                QueryDID = new String[]{
                        "ZWYZ-000003-KMZBM",
                        "ZWYZ-000004-FKZEP",
                        "ZWYZ-000005-TDTUK",
                        "ZWYZ-000006-HZCBL",
                        "ZWYZ-000007-NRLGW",
                        "ZWYZ-000008-NWNJC",
                };
                initString = initString_ZWAP;
                aes128key = HttpUtils.decode(aes128key_old);
            } else if (prefix.contains("GLS")) {
                QueryDID = new String[]{
                        "ZWGLS-000003-NKFYH",
                        "ZWGLS-000004-SEJDY",
                        "ZWGLS-000005-YYWRS",
                        "ZWGLS-000006-MFWFU",
                        "ZWGLS-000007-FEHRJ",
                        "ZWGLS-000008-FVHDH",
                };
                initString = initString_GLS;
                aes128key = HttpUtils.decode(aes128key_old);
            } else if (prefix.contains("IOTB")) {//ZW IOTB
                QueryDID = new String[]{
                        "IOTBAA-000003-HDLYX",
                        "IOTBAA-000004-ZZRGJ",
                        "IOTBAA-000005-WYYUC",
                        "IOTBAA-000006-ZMJFF",
                        "IOTBAA-000007-GGWCG",
                        "IOTBAA-000008-MLJWK",
                        "IOTBAA-000009-MKFYV",
                        "IOTBAA-000010-MTDEF",
                };
                initString = initString_iotb;
                aes128key = HttpUtils.decode(aes128key_ZWIOTB);
            }

            // Restarting both libraries lets the license and key chosen above take effect for this
            // device.
            NDT_API.NDT_PPCS_DeInitialize();
            SPS_API.CS2_SPS_DeInitialize();

            if (initNDT() < -1) {
                msg.what = 1001;
                msg.sendToTarget();
                return;
            } else {
                // Both branches run the same query first and differ only in the action string
                // sent.
                if (isSub) {
                    int ret = subQuary(did, QueryDID);
                    if (ret != 0) {
                        msg.what = 1001;
                        msg.sendToTarget();
                        return;
                    }
                    if (Subscribe("Subscribe") < 0) {
                        msg.what = 1001;
                        msg.sendToTarget();
                        return;
                    }
                } else {
                    int ret = subQuary(did, QueryDID);
                    if (ret != 0) {
                        msg.what = 1001;
                        msg.sendToTarget();
                        return;
                    }
                    if (Subscribe("UnSubscribe") < 0) {
                        msg.what = 1001;
                        msg.sendToTarget();
                        return;
                    }
                }
                msg.what = 1002;
                Bundle bundle = new Bundle();
                bundle.putString("sub_token", sub_token);
                bundle.putString("sub_did", curDid);
                bundle.putString("sub_ag_name", AG_Name);
                bundle.putBoolean("bool_issub", isSub);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }

}
