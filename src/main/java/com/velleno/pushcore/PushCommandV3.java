/*
 * Sends subscription commands to push servers over the NDT library and reports the outcome to an
 * Android Handler. subOrUnSub first calls getNewSNDIDString, which runs WiPN_QueryAll against the
 * fixed QueryDID list and stores the returned server list in gSNDIDString. sendCmooand then builds
 * a JSON command with getCommand and sends it through WiPN_API_Send to the servers named in
 * gSNDIDString. Each static WiPN_* method re-initializes NDT before it starts and de-initializes
 * it before returning. All of their send and receive steps run under mutex_SendTo, so only one
 * exchange is on the wire at a time.
 */
package com.velleno.pushcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cs2.sps.SPS_API;
import com.megvii.cubelive.util.LogUtil;
import com.ndt.ppcs_api.NDT_API;
import com.ndt.ppcs_api.st_NDT_NetInfo;
import com.velleno.utils.PushLog;
import com.velleno.utils.xml.HttpUtils;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushCommandV3 {


    //APPSetting
    public static String gAPP_Name = "P6SLite";
    /**
     * gAG_Name and gAPP_Name are copied into every command that getCommand builds, under the keys
     * "AG" and "APPName".
     */
    public static String gAG_Name = "DPS";
    /**
     * Sent as "Token" in every command and put into the success Bundle as "sub_token", so it must
     * be set before subOrUnSub runs.
     */
    public static String sub_token = "";

    //AES128 数据加密秘钥
    public static String AES128Key = "YOUR_AES128_KEY_";
    /**
     * Passed unchanged as the first argument of NDT_PPCS_Initialize, and assigned in the static
     * block below.
     */
    public static String InitString;

    /**
     * Used as the CH value of both Subscribe and UnSubscribe commands sent by subOrUnSub.
     */
    private static int m_ch = 10000;

    private String AuthWord = "YOUR_SPS_AUTH_WORD";

    /**
     * Server list in the "count,DID,DID..." form that parseDIDNum reads. It is written by
     * WiPN_Select or getNewSNDIDString and read by sendCmooand, so a query must succeed before a
     * command can be sent.
     */
    private String gSNDIDString;

    /**
     * Lazily created by getInstance; the constructor is private, so that is the only way to get an
     * object.
     */
    private static volatile PushCommandV3 instance;
    private static Context context;
    private static final Lock _mutex = new ReentrantLock(true);

    private PushCommandV3() {
    }

    //LogSetting
    public static boolean WRITE_LOG_TO_FILE = true;


    static {
        InitString = "YOUR_NDT_INIT_STRING";
    }

    /**
     * A nonzero result is not logged or reported, so callers can call this whether or not NDT is
     * currently initialized.
     */
    private static void NDT_DeInit() {
        PushLog.w("sub", "NDT_PPCS_DeInitialize() ...");
        int iRet = NDT_API.NDT_PPCS_DeInitialize();
        if (iRet == 0) {
            PushLog.w("sub", "NDT_PPCS_DeInitialize done! ret=" + iRet);
        }
    }

    /**
     * Reports success for both 0 and -1, which getErrorCodeInfo names as already initialized;
     * callers treat only values below -1 as failure. The key goes through HttpUtils.decode before
     * it reaches the library.
     */
    public static int NDT_Init() {
        PushLog.w("sub", "NDT_PPCS_Initialize(InitString,0,null,AES128Key) ...");
        int iRet = NDT_API.NDT_PPCS_Initialize(InitString, 0, null, HttpUtils.decode(AES128Key));
        if (iRet < -1) {
            PushLog.w("dev_", String.format("NDT_PPCS_Initialize fail ret=%d[%s]",
                    iRet, getErrorCodeInfo(iRet)));
        }
        // -1 is logged as OK, so a second initialization without a de-initialization in between
        // still counts as usable.
        if (iRet != 0 && iRet != -1) {
            PushLog.w("sub", "NDT_PPCS_Initialize failed:" + iRet);
        } else
            PushLog.w("sub", "NDT_PPCS_Initialize OK:" + iRet);

        return iRet;
    }

    /**
     * Kept far below the library's own codes, so getErrorCodeInfo labels it through its "below
     * -99" branch rather than through the switch.
     */
    public static int WiPN_ERROR_InvalidParameter = -1000;

    /**
     * Sends Cmd to the first server in ServerDIDString that accepts it, waits up to 3000 ms for a
     * reply in ResultBuf, and returns the receive result or the last error. BufSize is a
     * one-element array so the library can pass the received size back. NDTByServerString and
     * NDTByAES128Key choose the SendToByServer path when they are non-null.
     */
    public static int WiPN_API_Send(String ServerDIDString, String Cmd,
                                    byte[] ResultBuf, int[] BufSize,
                                    String reserved, String NDTByServerString, String NDTByAES128Key) {
        if (null == ServerDIDString || 0 == ServerDIDString.length()) {
            PushLog.w("sub", "WiPN_API_Send: " + "Invalid ServerDIDString!!");
            return WiPN_ERROR_InvalidParameter;
        } else if (null == Cmd || 0 == Cmd.length()) {
            PushLog.w("sub", "WiPN_API_Send: " + "Invalid Cmd!!");
            return WiPN_ERROR_InvalidParameter;
        } else if (null == ResultBuf || 0 == BufSize[0]) {
            PushLog.w("sub", "WiPN_API_Send: " + "Invalid ResultBuf or BufSize!!");
            return WiPN_ERROR_InvalidParameter;
        }
        // Relay parameters are optional, but when given, the server string needs at least 48
        // characters and the key exactly 16. A server string without a key is rejected.
        if (null != NDTByServerString && 48 > NDTByServerString.length()) {
            PushLog.w("sub", "WiPN_API_Send: " + "Invalid NDTByServerString Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (null != NDTByAES128Key && 16 != NDTByAES128Key.length()) {
            PushLog.w("sub", "WiPN_API_Send: " + "Invalid NDTByAES128Key Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (null != NDTByServerString && null == NDTByAES128Key) {
            PushLog.w("sub", "WiPN_API_Send: " + "NDTByAES128Key is null, Invalid NDTByAES128Key!!");
            return WiPN_ERROR_InvalidParameter;
        }

        int[] Handle = {-1};
        int ret = -1;

        // De-initializing first means NDT_Init always starts from a fresh state, even after an
        // earlier call returned early without de-initializing.
        NDT_DeInit();

        ret = NDT_Init();
        // Only values below -1 abort here; -1 (already initialized) is accepted. This early return
        // happens before anything else has been allocated.
        if (ret < -1) {
            PushLog.w("sub", "WiPN_API_Send: NDT_PPCS_Initialize failed: ret=" + ret);
            return ret;
        }

        int pos_1 = ServerDIDString.indexOf(",");
        int pos_2 = ServerDIDString.indexOf("=");
        // The count is the text between '=' and the first ','. For "N=2,DIDA,DIDB", pos_2 is 1,
        // pos_1 is 3 and the count is 2. A string without '=' also works: "02,DIDA,DIDB" gives
        // pos_2 = -1 and a count of 2.
        int DIDNum = parseDIDNum(ServerDIDString, pos_2, pos_1);
        if (DIDNum < 0) {
            PushLog.w("sub", "WiPN_API_Send: " + "Invalid ServerDIDString!!");
            NDT_DeInit();
            return WiPN_ERROR_InvalidParameter;
        }
        String DIDListStr = ServerDIDString.substring(pos_1 + 1);
        String[] DIDStr = DIDListStr.split(",");
        // The list after the first comma may hold more DIDs than the count, and the extras are
        // never contacted. Fewer DIDs than the count is rejected, because the loops index DIDStr
        // up to DIDNum - 1.
        if (DIDNum > DIDStr.length) {
            PushLog.w("sub", "WiPN_API_Send: " + "Invalid ServerDIDString!!");
            NDT_DeInit();
            return WiPN_ERROR_InvalidParameter;
        }
        byte[] bSendToFlag = new byte[DIDNum + 1];

        Arrays.fill(bSendToFlag, (byte) 0);
        bSendToFlag[DIDNum] = 1;

        int i = 0;
        short j = 0;
        // The same lock guards WiPN_QueryAll and WiPN_Select, so their send and receive sequences
        // never overlap on the NDT library.
        mutex_SendTo.lock();
        try {
            PushLog.w("sub", "WiPN_API_Send: " + "get the mutex_SendTo lock!");
            // The body runs at least once because Handle starts at -1. It stops either when the
            // inner loop finds no server (the -1 check below) or once a handle is obtained with i
            // still inside the list.
            for (; Handle[0] < 0 || i >= DIDNum; ) {
                // Servers are tried in list order, and a server is skipped once its flag is 1,
                // whether it accepted the command or was given up on.
                for (i = 0; i < DIDNum; i++) {
                    if (1 != bSendToFlag[i]) {
                        // send command to server
                        PushLog.w("sub", "WiPN_API_Send: " + Cmd);
                        int cmdSize = Cmd.length();
                        PushLog.w("sub", "WiPN_API_Send: send cmd to SN[" + i + "]=" + DIDStr[i] + ", cmdSize=" + cmdSize + ", " + "NDT_PPCS_SendTo" + " ...");
                        if (null == NDTByServerString) {
                            PushLog.w("sub", "WiPN_API_Send: send cmd to SN[" + i + "]=" + DIDStr[i] + ", cmdSize=" + cmdSize + ", " + "NDT_PPCS_SendTo(Mode:" + SendToMode + ") ...");
                            ret = NDT_API.NDT_PPCS_SendTo(DIDStr[i], Cmd.getBytes(), cmdSize, SendToMode);
                        } else {
                            PushLog.w("sub", "WiPN_API_Send: send cmd to SN[" + i + "]=" + DIDStr[i] + ", cmdSize=" + cmdSize + ", " + "NDT_PPCS_SendToByServer(Mode:" + SendToMode + ") ...");
                            ret = NDT_API.NDT_PPCS_SendToByServer(DIDStr[i], Cmd.getBytes(), cmdSize, SendToMode, NDTByServerString, NDTByAES128Key);
                        }
                        // A failed send falls through to the next DID. The one exception is -23
                        // (device not on Recv, per getErrorCodeInfo), which retries the same DID
                        // by stepping i back.
                        if (ret < 0) {
                            PushLog.w("sub", "WiPN_API_Send: send cmd to SN[" + i + "]=" + DIDStr[i] + " failed: ret=" + ret);
                            if (-1 == bSendToFlag[i]) {
                                bSendToFlag[i] = 1;
                            } else if (-23 == ret) {
                                // j is shared by all DIDs and reset only when one is given up on.
                                // Its values 0 through 4 each allow another attempt, so a DID that
                                // keeps returning -23 is tried six times before its flag is set.
                                if (5 > j++) {
                                    i--;
                                } else {
                                    bSendToFlag[i] = 1;
                                    j = 0;
                                }
                            }
                        } else {
                            // A non-negative send result is the handle used for the reply. The
                            // break leaves i pointing at the DID that accepted, and the logs below
                            // report that DID.
                            Handle[0] = ret;
                            bSendToFlag[i] = 1;
                            break;
                        }
                    }
                }
                // After a full pass with no handle, every remaining DID has failed, so the method
                // stops with ret holding the last send error.
                if (-1 == Handle[0]) {
                    break;
                }
            }
            if (Handle[0] >= 0) {
                // send success
                PushLog.w("sub", "WiPN_API_Send: send cmd to SN[" + i + "]=" + DIDStr[i] + " success! Handle=" + Handle[0] + ", " + "NDT_PPCS_RecvFrom" + " set Timeout:3000 ms ...");
                // On success ret becomes the receive result, and a negative value is returned to
                // the caller as is. BufSize is passed through so the library can report the size
                // it received.
                ret = NDT_API.NDT_PPCS_RecvFrom(Handle[0], ResultBuf, BufSize, 1000 * 3);
                if (ret < 0) {
                    PushLog.w("sub", "WiPN_API_Send: " + "NDT_PPCS_RecvFrom" + ": SN[" + i + "]=" + DIDStr[i] + ", ret=" + ret);
                } else {
                    PushLog.w("sub", "WiPN_API_Send: From Server(Handle=" + Handle[0] + ",SN[" + i + "]=" + DIDStr[i] + ",Size=" + BufSize[0] + "):" + getAvailableString(ResultBuf));
                }
            }
        } finally {
            mutex_SendTo.unlock();
            PushLog.w("sub", "WiPN_API_Send: " + "release the mutex_SendTo lock!");
        }
        // The handle is closed after the lock is released, and it is closed whether the receive
        // succeeded or not.
        if (Handle[0] >= 0) {
            // close Handle
            NDT_API.NDT_PPCS_CloseHandle(Handle[0]);
            PushLog.w("sub", "WiPN_API_Send: NDT_PPCS_CloseHandle(" + Handle[0] + ") done!");
        }

        // This leaves NDT de-initialized on every path after initialization, so callers that need
        // NDT again must initialize it again.
        NDT_DeInit();
        return ret;
    }

    /**
     * Sends "DID=<Device_DID>&" to the query servers in QS_DID, starting at a random one, and
     * receives the reply into QSResultBuf. A closed remote handle leads to another server being
     * tried, and a timeout-like error leads to one more receive on the same handle. The validation
     * rules match WiPN_API_Send, and every entry of QS_DID must be non-null.
     */
    public static int WiPN_QueryAll(String Device_DID, String[] QS_DID, byte[] QSResultBuf, int[] BufSize, String NDTByServerString, String NDTByAES128Key) {
        if (null == Device_DID || 0 == Device_DID.length()) {
            PushLog.w("sub", "WiPN_QueryAll: " + "Invalid Device DID!!");
            return WiPN_ERROR_InvalidParameter;
        } else if (null == QS_DID || 0 == QS_DID.length) {
            PushLog.w("sub", "WiPN_QueryAll: " + "Invalid QS DID!!");
            return WiPN_ERROR_InvalidParameter;
        }
        for (int i = 0; i < QS_DID.length; i++) {
            if (null == QS_DID[i]) {
                PushLog.w("sub", "WiPN_QueryAll: " + "_QS_DID[" + i + "]" + " have no DID!!");
                return WiPN_ERROR_InvalidParameter;
            }
        }
        if (null == QSResultBuf || 0 == BufSize[0]) {
            PushLog.w("sub", "WiPN_QueryAll: " + "Invalid QSResultBuf or BufSize!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (null != NDTByServerString && 48 > NDTByServerString.length()) {
            PushLog.w("sub", "WiPN_QueryAll: " + "Invalid NDTByServerString Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (null != NDTByAES128Key && 16 != NDTByAES128Key.length()) {
            PushLog.w("sub", "WiPN_QueryAll: " + "Invalid NDTByAES128Key Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (null != NDTByServerString && null == NDTByAES128Key) {
            PushLog.w("sub", "WiPN_QueryAll: " + "NDTByAES128Key is null, Invalid NDTByAES128Key!!");
            return WiPN_ERROR_InvalidParameter;
        }

        int[] Handle = {-1};
        int ret = -1;

        // Init NDT
        NDT_DeInit();
        ret = NDT_Init();
        if (ret < -1) {
            PushLog.w("sub", "WiPN_QueryAll: NDT_PPCS_Initialize failed: ret=" + ret);
            return ret;
        }

        // send query information to QS
        String QueryCmd = "DID=" + Device_DID + "&";
        PushLog.w("sub", "WiPN_QueryAll: QueryCmd: " + QueryCmd);
        int QueryCmdSize = QueryCmd.length();
        // There is one flag per query server, index k, and a flag becomes 1 once that server has
        // answered a send or been given up on.
        byte[] bSendToFlag = new byte[QS_DID.length + 1];
        Arrays.fill(bSendToFlag, (byte) 0);
        bSendToFlag[QS_DID.length] = 1;


        // first query QS
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // Masking the sign bit keeps k non-negative before the modulo. Since k is incremented
        // before it is used, the first server tried is (k + 1) % length; with 10 servers and k =
        // 9, QS[0] goes first.
        int k = (random.nextInt() & 0x7FFFFFFF) % QS_DID.length;

        // j counts receive timeouts, l counts send retries on -23
        short j = 0, l = 0;

        // Held across both sending and receiving, and released in finally even if a library call
        // throws.
        mutex_SendTo.lock();
        try {
            PushLog.w("sub", "WiPN_QueryAll: " + "get the mutex_SendTo lock!");
            int i = 0;
            while (true) {
                // A new send happens only when there is no live handle. After a -36 receive error
                // the handle is set back to -1, which brings the method back here to try the next
                // unflagged server.
                if (Handle[0] < 0) {
                    for (i = 0; i < QS_DID.length; i++) {
                        // The servers are walked cyclically from the random start, so each one is
                        // visited once per pass whatever the value of k.
                        k++;
                        k %= QS_DID.length;
                        if (1 != bSendToFlag[k]) {
                            // send command to QS
                            if (null == NDTByServerString) {
                                PushLog.w("sub", "WiPN_QueryAll: send cmd to QS[" + k + "]=" + QS_DID[k] + ", cmdSize=" + QueryCmdSize + ", " + "NDT_PPCS_SendTo" + "(Mode:" + SendToMode + ") ...");
                                ret = NDT_API.NDT_PPCS_SendTo(QS_DID[k], QueryCmd.getBytes(), QueryCmdSize, SendToMode);
                            } else {
                                PushLog.w("sub", "WiPN_QueryAll: send cmd to QS[" + k + "]=" + QS_DID[k] + ", cmdSize=" + QueryCmdSize + ", " + "NDT_PPCS_SendToByServer(Mode:" + SendToMode + ") ...");
                                ret = NDT_API.NDT_PPCS_SendToByServer(QS_DID[k], QueryCmd.getBytes(), QueryCmdSize, SendToMode, NDTByServerString, NDTByAES128Key);
                            }
                            if (ret < 0) {
                                PushLog.w("sub", "WiPN_QueryAll: send cmd to QS(" + QS_DID[k] + ") failed: ret=" + ret);
                                if (-1 == bSendToFlag[k]) {
                                    bSendToFlag[k] = 1;
                                } else if (-23 == ret) {
                                    // Stepping back both k and i makes the next pass of the for
                                    // loop resend to the same server. l is shared across servers,
                                    // so there are at most five retries before the server is
                                    // flagged and l is reset.
                                    if (5 > l++) {
                                        k--;
                                        i--;
                                    } else {
                                        bSendToFlag[k] = 1;
                                        l = 0;
                                    }
                                }
                            } else {
                                Handle[0] = ret;
                                bSendToFlag[k] = 1;
                                break;
                            }
                        }
                    }
                    // No server produced a handle, so the method leaves the loop with ret holding
                    // the last send error.
                    if (-1 == Handle[0]) {
                        break;
                    }
                }
                // send success
                PushLog.w("sub", "WiPN_QueryAll: send cmd to QS(" + QS_DID[k] + ") success! Handle=" + Handle[0] + ", " + "NDT_PPCS_RecvFrom" + " set Timeout: 3000 ms ...");
                // ret is overwritten with the receive result. This value, or a send error, is what
                // the method returns.
                ret = NDT_API.NDT_PPCS_RecvFrom(Handle[0], QSResultBuf, BufSize, 1000 * 3);
                if (ret < 0) {
                    PushLog.w("sub", "WiPN_QueryAll: " + "NDT_PPCS_RecvFrom" + ": QS[" + k + "]=" + QS_DID[k] + ", ret=" + ret);
                    // -27, -29 and -3 are the no-ack-from-device, no-push-server-knows-device and
                    // timeout codes in getErrorCodeInfo.
                    if (-27 == ret || -29 == ret || -3 == ret) {
                        // receive once more on the same handle, then give up
                        if (1 == j++) {
                            break;
                        }
                    } else if (-36 == ret) {
                        // close Handle
                        NDT_API.NDT_PPCS_CloseHandle(Handle[0]);
                        PushLog.w("sub", "WiPN_QueryAll: NDT_PPCS_CloseHandle(" + Handle[0] + ")! retry to send ...");
                        // Resetting the handle here keeps the close at the end of the method from
                        // closing this handle a second time.
                        Handle[0] = -1;
                    } else {
                        // Any other receive error ends the query, and the handle is still closed
                        // after the lock is released.
                        break;
                    }
                } else {
                    PushLog.w("sub", "WiPN_QueryAll: From Server(Handle=" + Handle[0] + ",QS[" + i + "]=" + QS_DID[i] + ",Size=" + BufSize[0] + "):" + getAvailableString(QSResultBuf));
                    break;
                }
            }
        } finally {
            mutex_SendTo.unlock();
            PushLog.w("sub", "WiPN_QueryAll: " + "release the mutex_SendTo lock!");
        }

        // Handle is non-negative here only if the last handle was not closed after a -36 error.
        if (Handle[0] >= 0) {
            // close Handle
            NDT_API.NDT_PPCS_CloseHandle(Handle[0]);
            PushLog.w("sub", "WiPN_QueryAll: NDT_PPCS_CloseHandle(" + Handle[0] + ") done!");
        }

        // Deinit NDT
        NDT_DeInit();

        // Returns a negative NDT or WiPN error on failure, otherwise the non-negative result of
        // NDT_PPCS_RecvFrom.
        return ret;
    }

    /**
     * Returns -1 when there is no comma, or when '=' comes after the first comma. A missing '='
     * (pos_2 = -1) makes the count start at index 0.
     */
    private static int parseDIDNum(String serverDIDString, int pos_2, int pos_1) {
        if (pos_1 < 0 || pos_1 <= pos_2) {
            return -1;
        }
        try {
            // Non-numeric text gives -1 through the catch. A negative number such as "-3" parses
            // successfully, and the callers' DIDNum < 0 check rejects it.
            return Integer.valueOf(serverDIDString.substring(pos_2 + 1, pos_1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String getAvailableString(byte[] sub) {
        // without a terminating zero the length stays -1, new String throws and null is returned
        int length = -1;
        for (int i = 0; i < sub.length; i++) {
            if (sub[i] == 0) {
                length = i;
                break;
            }
        }
        try {
            return new String(sub, 0, length, "UTF-8");
        } catch (Exception e) {
            LogUtil.reportException(e);
            return null;
        }
    }

    /**
     * Double-checked creation: only the first caller that finds instance null while holding the
     * class lock constructs the object.
     */
    public static PushCommandV3 getInstance() {
        if (instance == null) {
            synchronized (PushCommandV3.class) {
                if (instance == null) {
                    instance = new PushCommandV3();
                }
            }
        }
        return instance;
    }

    @SuppressLint("DefaultLocale")
    private int networkDetect() {
        st_NDT_NetInfo st = new st_NDT_NetInfo();
        NDT_API.NDT_PPCS_NetworkDetect(st, 3000);
        byte natType = st.bServerHelloAck;
        return 0;
    }

    /**
     * Only starts the SPS library; nothing else in this class depends on it having run.
     */
    public void SPS_Init() {
        SPS_API.CS2_SPS_Initialize();
    }


    /**
     * Passed as the mode argument to every SendTo and SendToByServer call in this class.
     */
    public static int SendToMode = 1;

    /**
     * Shared by every static send path so that only one SendTo/RecvFrom exchange is in progress at
     * a time.
     */
    public static Lock mutex_SendTo = new ReentrantLock();

    /**
     * Sends a "UTCT=0&" probe to each server in ServerDIDString and times each SendTo call. If at
     * least one probe succeeded, it reorders the servers by those times and stores the list in
     * gSNDIDString.
     */
    public int WiPN_Select(String ServerDIDString, String NDTByServerString, String NDTByAES128Key) {
        if (null == ServerDIDString || 0 == ServerDIDString.length()) {
            PushLog.w("sub", "WiPN_Select: " + "Invalid ServerDIDString!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (null != NDTByServerString && 48 > NDTByServerString.length()) {
            PushLog.w("sub", "WiPN_Select: " + "Invalid NDTByServerString Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (null != NDTByAES128Key && 16 != NDTByAES128Key.length()) {
            PushLog.w("sub", "WiPN_Select: " + "Invalid NDTByAES128Key Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }
        if (null != NDTByServerString && null == NDTByAES128Key) {
            PushLog.w("sub", "WiPN_Select: " + "Invalid NDTByAES128Key Parameter!!");
            return WiPN_ERROR_InvalidParameter;
        }

        int ret = -1;
        int i;

        // Init NDT
        NDT_DeInit();
        ret = NDT_Init();
        // Unlike the other send paths, any negative result stops here, including -1 (already
        // initialized). This return happens before any de-initialization.
        if (ret < 0) {
            PushLog.w("sub", "WiPN_Select: NDT_PPCS_Initialize failed: ret=" + ret);
            return ret;
        }

        int pos_1 = ServerDIDString.indexOf(",");
        int pos_2 = ServerDIDString.indexOf("=");
        int DIDNum = parseDIDNum(ServerDIDString, pos_2, pos_1);
        if (DIDNum < 0) {
            PushLog.w("sub", "WiPN_Select: " + "Invalid ServerDIDString!!");
            NDT_DeInit();
            return WiPN_ERROR_InvalidParameter;
        }
        String DIDListStr = ServerDIDString.substring(pos_1 + 1);
        String[] DIDStr = DIDListStr.split(",");
        if (DIDNum > DIDStr.length) {
            PushLog.w("sub", "WiPN_Select: " + "Invalid ServerDIDString!!");
            NDT_DeInit();
            return WiPN_ERROR_InvalidParameter;
        }
        // One elapsed time in milliseconds per DID. Failed sends are timed as well, so they take
        // part in the ordering below.
        long[] TimeUsed = new long[DIDNum];
        long startTime = 0;
        Arrays.fill(TimeUsed, 0);

        int success = 0;
        mutex_SendTo.lock();
        try {
            PushLog.w("sub", "WiPN_Select: " + "get the mutex_SendTo lock!");
            // The probe needs no reply: every handle that comes back is closed at once and counted
            // as a success.
            String strCmd = "UTCT=0&";
            for (i = 0; i < DIDNum; i++) {
                startTime = System.currentTimeMillis();
                if (null == NDTByServerString) {
                    ret = NDT_API.NDT_PPCS_SendTo(DIDStr[i], strCmd.getBytes(), strCmd.length(), SendToMode);
                } else {
                    ret = NDT_API.NDT_PPCS_SendToByServer(DIDStr[i], strCmd.getBytes(), strCmd.length(), SendToMode, NDTByServerString, NDTByAES128Key);
                }
                TimeUsed[i] = System.currentTimeMillis() - startTime;
                PushLog.w("sub", "WiPN_Select: " + i + "-SendTo(" + DIDStr[i] + ") done! ret=" + ret + ", TimeUsed:" + TimeUsed[i] + " ms");
                // Only non-negative results are handles. A failure leaves ret holding its error,
                // which the method returns when no probe succeeded.
                if (ret >= 0) {
                    success++;
                    NDT_API.NDT_PPCS_CloseHandle(ret);
                }
            }
        } finally {
            mutex_SendTo.unlock();
            PushLog.w("sub", "WiPN_Select: " + "release the mutex_SendTo lock!");
        }

        // gSNDIDString changes only when at least one server answered, so a total failure keeps
        // the previous list.
        if (0 < success) {
            // sort by UsedTime
            for (i = 0; i < DIDNum - 1; i++) {
                int j, t = i;
                for (j = i + 1; j < DIDNum; j++) {
                    if (TimeUsed[t] > TimeUsed[j])
                        t = j;
                }
                if (t != i) {
                    String tmp = DIDStr[i];
                    DIDStr[i] = DIDStr[t];
                    DIDStr[t] = tmp;
                    long tmpTime = TimeUsed[i];
                    TimeUsed[i] = TimeUsed[t];
                    TimeUsed[t] = tmpTime;
                }
            }

            // update SNDIDString
            String SNDIDString = String.format("%02d", DIDNum);
            // The count is written with two digits and no '=', for example 3 becomes
            // "03,DIDA,DIDB,DIDC". parseDIDNum reads that back as 3 because a missing '=' starts
            // the number at index 0.
            for (i = 0; i < DIDNum; i++) {
                SNDIDString = SNDIDString.concat(String.format(",%s", DIDStr[i]));
            }
            gSNDIDString = SNDIDString;
        }

        // Deinit NDT
        NDT_DeInit();

        // Returns 0 on any success; otherwise returns the result of the last probe.
        return success > 0 ? 0 : ret;
    }

    /**
     * The fixed server list that getNewSNDIDString passes to WiPN_QueryAll, which starts at a
     * random entry in it.
     */
    private final String[] QueryDID = new String[]{
            "AIPN-000003-WBLRK",
            "AIPN-000004-YZTTH",
            "AIPN-000005-FPCMT",
            "AIPN-000006-UGBLW",
            "AIPN-000007-DDFGM",
            "AIPN-000008-CYTKR",
            "AIPN-000009-UCWJJ",
            "AIPN-000010-DNWBL",
            "AIPN-000011-ENGMG",
            "AIPN-000012-UYYZK"
    };

    /**
     * Builds the JSON command for sendCmooand. Every operator gets ACT, Token, AG, APPName and
     * UTCT. Subscribe also adds DID, CH and SubKey, UnSubscribe adds DID and CH, and any other
     * operator gets only the common fields.
     */
    public String getCommand(String operator, String DID, int CH, String SubKey) {
        JSONObject jsons = new JSONObject();
        long time = time_NDT(null);
        // The library time is written as upper-case hex with a "0x" prefix; a time of 255 becomes
        // "0xFF".
        String UTC = "0x" + String.format("%x", time).toUpperCase();
        try {
            // The whole body is inside a catch-all, so a null operator throws before any put and
            // the method returns "{}".
            if (operator.equals("Subscribe")) {
                jsons.put("DID", DID);
                jsons.put("CH", CH);
                jsons.put("SubKey", SubKey);
            } else if (operator.equals("UnSubscribe")) {
                jsons.put("DID", DID);
                jsons.put("CH", CH);
            }
            jsons.put("ACT", operator);
            jsons.put("Token", sub_token);
            jsons.put("AG", gAG_Name);
            jsons.put("APPName", gAPP_Name);
            jsons.put("UTCT", UTC);
        } catch (Exception e) {
        }
        return jsons.toString();
    }

    /**
     * Query the QS servers and keep the returned subscription server DID string
     */
    public int getNewSNDIDString(String DID) {
        // 1280 zeroed bytes, so the reply always ends in a zero that getValidLength can find
        // unless the server fills the entire buffer.
        byte[] aiContents = new byte[128 * 10];
        Arrays.fill(aiContents, (byte) 0);
        int[] iBufSize = new int[]{aiContents.length};
        // No relay parameters are passed, so only the plain NDT_PPCS_SendTo path is used.
        int ret = WiPN_QueryAll(DID, QueryDID, aiContents, iBufSize, null, null);
        // The bytes up to the first zero are decoded with the platform default charset, even when
        // the query failed.
        String content = new String(Arrays.copyOf(aiContents, getValidLength(aiContents)));
        // On failure gSNDIDString keeps its earlier value, and the negative ret tells the caller
        // not to send.
        if (ret < 0) {
            PushLog.w("dev_", String.format("WiPN_QueryAll fail ret=%d[%s]",
                    ret, getErrorCodeInfo(ret)));
        } else {
            String condition_Sub = "Subs=";
            // The reply must contain "Subs=" followed later by "&"; otherwise the query counts as
            // failed. For "X=1&Subs=02,A,B&Y", content becomes "Subs=02,A,B&Y", STR1
            // becomes "02,A,B&Y" and STR2 becomes "02,A,B".
            int subPos = content.indexOf(condition_Sub);
            if (subPos < 0 || content.indexOf("&", subPos) < 0) {
                return WiPN_ERROR_InvalidParameter;
            }
            content = content.substring(subPos);
            String STR1 = content.substring(content.indexOf(condition_Sub) + 5);
            String STR2 = STR1.substring(0, STR1.indexOf("&"));
            // The stored value is in the "count,DID,..." form that WiPN_API_Send later parses.
            gSNDIDString = STR2;
        }
        return ret;
    }

    /**
     * Get Valid Length
     */
    public int getValidLength(byte[] aiContents) {
        // Returns the index of the first zero byte, the full length when there is none, and 0 for
        // a null or empty array.
        int i = 0;
        if (null != aiContents && 0 != aiContents.length) {
            for (; i < aiContents.length; i++) {
                if (0 == aiContents[i]) {
                    break;
                }
            }
        }
        return i;
    }

    /**
     * Send Subscribe Command
     */
    public int sendCmooand(String operator, String DID, int CH, String SubKey) {
        // Sends a getCommand JSON command for operator to the servers in gSNDIDString and, when
        // the send succeeds, replaces ret with the reply's "RET" field. The reply is read from a
        // 512-byte buffer.
        byte[] aiBuffer = new byte[512];
        int[] iBufSize = new int[1];
        iBufSize[0] = aiBuffer.length;
        String strCmd = getCommand(operator, DID, CH, SubKey);
        // No relay parameters are passed, and the reply lands in aiBuffer with its size in
        // iBufSize[0].
        int ret = WiPN_API_Send(gSNDIDString, strCmd, aiBuffer, iBufSize, null, null, null);
        if (ret < 0) {
            PushLog.w("dev_", String.format(operator + " fail ret=%d[%s]",
                    ret, getErrorCodeInfo(ret)));
        } else {
            // The whole 512-byte buffer is decoded, trailing zero bytes included, before it is
            // parsed as JSON.
            String strRet = new String(aiBuffer);
            JSONObject jsn = null;
            try {
                jsn = new JSONObject(strRet);
                // From here on ret is the server's RET value, not an NDT code. If parsing fails,
                // ret keeps the non-negative receive result, and subOrUnSub treats anything other
                // than 1 as a failure.
                ret = jsn.getInt("RET");
                if (ret == 1) {
                    if (operator.equalsIgnoreCase("ChkSubscribe")) {
                        try {
                            JSONArray subs = jsn.getJSONArray("Subs");
                            for (int pos = 0; pos < subs.length(); pos++) {
                                subs.getString(pos);
                            }
                        } catch (JSONException e) {
                            LogUtil.reportException(e);
                        }
                    } else if (operator.equalsIgnoreCase("CheckPush")) {
                        jsn.getInt("PushStatus");
                    }
                }
                PushLog.w("dev_","push v3 subUnsub ret:"+ret);
            } catch (JSONException e) {
                LogUtil.reportException(e);
            }
        }
        // Returns a negative NDT or WiPN error, the server's RET value, or the raw receive result
        // when the reply is not valid JSON.
        return ret;
    }

    /**
     * Subscribe or unsubscribe the device and report the result to the handler
     */
    public void subOrUnSub(Handler mHandler, String DID, boolean isSub, String SubKey) {
        // Exactly one message is sent on every path: what 1001 when any step fails, and 1002 with
        // a Bundle when the command succeeds.
        Message msg = mHandler.obtainMessage();
        // Only the result of this initialization is checked. Each WiPN call below de-initializes
        // and initializes NDT again on its own.
        NDT_API.NDT_PPCS_DeInitialize();
        int iRet = NDT_Init();
        int ret = -1;

        // Same threshold as NDT_Init: -1 (already initialized) is not treated as a failure.
        if (iRet < -1) {
            msg.what = 1001;
            msg.sendToTarget();
            return;
        }
        if (isSub) {
            // The server list is queried again before every command, so sendCmooand always uses
            // the list this query stored.
            int subRetDif = getNewSNDIDString(DID);
            if (subRetDif != 0) {
                msg.what = 1001;
                msg.sendToTarget();
                return;
            }
            ret = sendCmooand("Subscribe", DID, m_ch, SubKey);
            if (ret != 1) {
                msg.what = 1001;
                msg.sendToTarget();
                return;
            }
        } else {
            int subRetDif = getNewSNDIDString(DID);
            if (subRetDif != 0) {
                msg.what = 1001;
                msg.sendToTarget();
                return;
            }
            ret = sendCmooand("UnSubscribe", DID, m_ch, SubKey);
            // Unsubscribe accepts RET 1 and also -113, while Subscribe accepts only 1.
            if (ret != 1 && ret != -113) {
                msg.what = 1001;
                msg.sendToTarget();
                return;
            }
        }

        // The success Bundle carries the token, device DID and SubKey under the keys sub_token,
        // sub_did and sub_subKey.
        msg.what = 1002;
        Bundle bundle = new Bundle();
        bundle.putString("sub_token", sub_token);
        bundle.putString("sub_did", DID);
        bundle.putString("sub_subKey", SubKey);

        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Takes the time from the library's version string rather than from the device clock. It also
     * writes the value into UTCT[0] when an array is given.
     */
    public long time_NDT(long[] UTCT) {
        String verStr = NDT_API.NDT_PPCS_GetAPIVersion(null);
        // Reads the 8 characters that begin 7 characters after the start of "UTCT" in the version
        // string.
        String Tstr = verStr.substring(verStr.indexOf("UTCT") + 7, verStr.indexOf("UTCT") + 7 + 8);
        // Those 8 characters are parsed as base-16, so a value of "000000FF" yields 255.
        long Tval = Long.parseLong(Tstr, 16);
        if (UTCT != null) {
            UTCT[0] = Tval;
        }
        return Tval;
    }

    /////////////////////// basic function ////////////////////////
    private static String getErrorCodeInfo(int nErrorCode) {
        String errInfo = "";
        // Positive values get a generic text because they may be handles or sizes. Everything
        // below -99, including -1000 and -113, is labelled WiPN_ERROR_InvalidParameter, and other
        // unlisted codes fall through to the default text.
        if (0 < nErrorCode) {
            errInfo = "UnknownError, May be a handle value or Data Size!";
        } else if (-99 > nErrorCode) {
            errInfo = "WiPN_ERROR_InvalidParameter";
        } else {
            switch (nErrorCode) {
                case 0: //work success
                    errInfo = "NDT_ERROR_NoError";
                    break;
                case -1: //initialize device repeatedly
                    errInfo = "NDT_ERROR_AlreadyInitialized";
                    break;
                case -2: //device not initialized
                    errInfo = "NDT_ERROR_NotInitialized";
                    break;
                case -3:
                    errInfo = "NDT_ERROR_TimeOut";
                    break;
                case -4: //socket create failed
                    errInfo = "NDT_ERROR_ScketCreateFailed";
                    break;
                case -5: //socket bind failed
                    errInfo = "NDT_ERROR_ScketBindFailed";
                    break;
                case -6: //error in retrieving host information
                    errInfo = "NDT_ERROR_HostResolveFailed";
                    break;
                case -7: //error initializing the thread
                    errInfo = "NDT_ERROR_ThreadCreateFailed";
                    break;
                case -8: //memory allocation failed
                    errInfo = "NDT_ERROR_MemoryAllocFailed";
                    break;
                case -9:
                    errInfo = "NDT_ERROR_NotEnoughBufferSize";
                    break;
                case -10: //input string is incorrect
                    errInfo = "NDT_ERROR_InvalidInitString";
                    break;
                case -11: //input AES128Key is incorrect
                    errInfo = "NDT_ERROR_InvalidAES128Key";
                    break;
                case -12: //input data or length is incorrect
                    errInfo = "NDT_ERROR_InvalidDataOrSize";
                    break;
                case -13: //input did is incorrect
                    errInfo = "NDT_ERROR_InvalidDID";
                    break;
                case -14: //invalid NDT License
                    errInfo = "NDT_ERROR_InvalidNDTLicense";
                    break;
                case -15: //invalid Handle to check
                    errInfo = "NDT_ERROR_InvalidHandle";
                    break;
                case -16: //exceed max device handle
                    errInfo = "NDT_ERROR_ExceedMaxDeviceHandle";
                    break;
                case -17: //exceed max client handle
                    errInfo = "NDT_ERROR_ExceedMaxClientHandle";
                    break;
                case -18: //network detect is running already
                    errInfo = "NDT_ERROR_NetworkDetectRunning";
                    break;
                case -19: //already in sending data (SendTo)
                    errInfo = "NDT_ERROR_SendToRunning";
                    break;
                case -20: //already in receiving data (Recv)
                    errInfo = "NDT_ERROR_RecvRunning";
                    break;
                case -21: //already in receiving data (RecvFrom)
                    errInfo = "NDT_ERROR_RecvFromRunning";
                    break;
                case -22: //already in sending data (SendBack)
                    errInfo = "NDT_ERROR_SendBackRunning";
                    break;
                case -23:
                    errInfo = "NDT_ERROR_DeviceNotOnRecv";
                    break;
                case -24:
                    errInfo = "NDT_ERROR_ClientNotOnRecvFrom";
                    break;
                case -25:
                    errInfo = "NDT_ERROR_NoAckFromCS";
                    break;
                case -26: //no further response from Push Server
                    errInfo = "NDT_ERROR_NoAckFromPushServer";
                    break;
                case -27: //no further response from Device
                    errInfo = "NDT_ERROR_NoAckFromDevice";
                    break;
                case -28: //no further response from Client
                    errInfo = "NDT_ERROR_NoAckFromClient";
                    break;
                case -29:
                    errInfo = "NDT_ERROR_NoPushServerKnowDevice";
                    break;
                case -30:
                    errInfo = "NDT_ERROR_NoPushServerKnowClient";
                    break;
                case -31: //forced break
                    errInfo = "NDT_ERROR_UserBreak";
                    break;
                case -32:
                    errInfo = "NDT_ERROR_SendToNotRunning";
                    break;
                case -33:
                    errInfo = "NDT_ERROR_RecvNotRunning";
                    break;
                case -34:
                    errInfo = "NDT_ERROR_RecvFromNotRunning";
                    break;
                case -35:
                    errInfo = "NDT_ERROR_SendBackNotRunning";
                    break;
                case -36: //Server Handle had been closed
                    errInfo = "NDT_ERROR_RemoteHandleClosed";
                    break;
                case -99:
                    errInfo = "NDT_ERROR_FAESupportNeeded";
                    break;
                default:
                    errInfo = "Unknown, something is wrong!";
                    break;
            }
        }
        return errInfo;
    }

}
