/*
 * Keeps one push subscription for the whole app and moves a device onto it or off it through the
 * NDT, SPS and DPS native APIs. updateSubscription chooses the server DID list and init strings
 * from the device prefix, then restarts NDT and SPS through initNdt. queryDevices checks the
 * network and asks the QS servers, through queryAll, for a subscribe-server string, which
 * parseSubsString stores in subsServer. sendCommand then builds the Subscribe or UnSubscribe
 * command and hands it to sendWiPN, which sends it to the servers listed in subsServer. The state
 * is shared through fields and the static token, and sendLock lets only one send/receive exchange
 * run at a time.
 */
package com.megvii.cubelive.util.push;

import android.os.Handler;
import android.os.Message;

import com.cs2.sps.SPS_API;
import com.torbemex.ppcs_api.DPS_API;
import com.megvii.cubelive.util.LogUtil;
import com.ndt.ppcs_api.NDT_API;
import com.ndt.ppcs_api.st_NDT_NetInfo;
import com.velleno.pushcore.WiPN_StringEncDec;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * WIPN推送，整个APP只维护一个SubsServer，不分设备
 */
public class WipnPushClient {

    /**
     * Created lazily by getInstance, which checks it again inside a lock on the class.
     */
    private static volatile WipnPushClient instance;
    public static final int ERR_INVALID_PARAM = -1000;
    /**
     * Static, so every caller shares it. updateSubscription replaces it according to the device
     * prefix, and initNdt passes it to NDT_PPCS_Initialize.
     */
    private static String ndtInitString  = "YOUR_NDT_AES_KEY";
    private static final String DEFAULT_INIT_STRING = "YOUR_NDT_AES_KEY";
    public static final String APP_NAME = "CubeLive";
    /**
     * Stays empty until acquireToken succeeds. A failed acquire leaves the previous value in
     * place. sendCommand sends it as the INFO field.
     */
    public static String token = "";

    /**
     * Server string passed to NDT_PPCS_Initialize. updateSubscription replaces it according to the
     * device prefix.
     */
    private String ndtServerString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
    private String ndtServerStringIot = "EEGDFHBLKGJOGCJEFOHCFOFMDBNIDOMEBFGMGCAHGKLKIKMKBOHDAMIPEGMKLLMMCOPENFBAJPKNDAFNKNLHIOEPMLKNBMGOEKDCHOBLIEPPAKHGADAIOEMAHBNAFJGB";
    /**
     * DIDs of the QS servers that queryDevices asks for the subscribe-server string.
     * updateSubscription replaces this list per device prefix.
     */
    private String[] qsDids = { "ZWYZ-000003-KMZBM", "ZWYZ-000004-FKZEP", "ZWYZ-000005-TDTUK", "ZWYZ-000006-HZCBL",
            "ZWYZ-000007-NRLGW", "ZWYZ-000008-NWNJC" };
    /**
     * Used only when wipnKey is set: it encrypts outgoing commands and decrypts replies.
     */
    private WiPN_StringEncDec cipher = new WiPN_StringEncDec();
    /**
     * Sent as the CH field in every command and in the log lines of sendCommand.
     */
    private long channel = 0;
    /**
     * When null or empty, commands and replies travel as plain bytes. When set, it must be exactly
     * 16 characters, or queryAll and sendWiPN return ERR_INVALID_PARAM.
     */
    private String wipnKey = null;
    /**
     * Set by parseSubsString. sendWiPN reads it as a count followed by comma-separated server
     * DIDs, for example "3,A,B,C".
     */
    private String subsServer;
    /**
     * Set to true once a query response contains Subs=.
     */
    private boolean subscribed = false;

    /**
     * Held around the whole send and receive sequence in queryAll and sendWiPN, so exchanges from
     * different threads never interleave on the NDT API.
     */
    private Lock sendLock = new ReentrantLock();
    /**
     * Timeout argument passed to every NDT send call.
     */
    private int sendTimeout = 1;

    /**
     * Sent as the AG field of the subscribe command.
     */
    public String agentId = "DPS";
    /**
     * Set by updateSubscription before any network step. sendCommand reads it back as the DID
     * field.
     */
    private String deviceId = "";

    private WipnPushClient() {
    }

    public static WipnPushClient getInstance() {
        if (instance == null) {
            synchronized (WipnPushClient.class) {
                if (instance == null) {
                    instance = new WipnPushClient();
                }
            }
        }
        return instance;
    }

    /**
     * Starts DPS, fetches a token into a zeroed 48-byte buffer and keeps it in the static token.
     * Any negative start result other than -2 is only logged, and the method goes on either way.
     * If the token request fails, it returns "" and token keeps its old value.
     */
    public String acquireToken() {
        int iRet = DPS_API.DPS_Initialize("203.0.113.1", 32750,
                DEFAULT_INIT_STRING, 0);
        if (iRet < 0 && iRet != -2) {
            LogUtil.logWarning("dev_", String.format("DPS_Initialize fail ret=%d[%s]", iRet, errorMessage(iRet)));
        }

        byte[] tokenInSvr = new byte[48];
        Arrays.fill(tokenInSvr, (byte) 0);
        iRet = DPS_API.DPS_TokenAcquire(tokenInSvr, tokenInSvr.length);
        if (iRet < 0) {
            LogUtil.logError("dev_", "DPS_TokenAcquire fail ret = " + iRet);
            DPS_API.DPS_DeInitialize();
            return "";
        }
        // Only the first 32 bytes become the token, decoded with the platform default charset.
        // Bytes 32 to 47 are dropped.
        token = new String(Arrays.copyOf(tokenInSvr, 32));

        LogUtil.logError("dev_", "get new token:" + token);

        DPS_API.DPS_DeInitialize();
        return token;
    }


    /***
     * 初始化NDT，时间同步后做SPS初始化操作，SPS_API.CS2_SPS_Initialize()
     */
    public int initNdt() {
        // The result is returned as it is, and callers treat 0 and -1 as success. In errorMessage,
        // -1 is NDT_ERROR_AlreadyInitialized.
        int iRet = NDT_API.NDT_PPCS_Initialize(ndtServerString, 0, null, ndtInitString);

        // Polls the NDT clock up to 300 times with 10 ms pauses, so roughly 3 seconds, until
        // getUtct returns a nonzero time. The loop also ends quietly when the attempts run out.
        int cycleMax = 300;
        while (cycleMax > 0) {
            long utct = getUtct(null);
            if (0 != utct) {
                LogUtil.logWarning("TAG", "UTCT=0x" + Long.toHexString(utct));
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt is only reported, and polling continues with the next attempt.
                    LogUtil.reportException(e);
                }
            }
            cycleMax--;
        }

        // SPS is started only after the wait for a clock value, and whether or not NDT started.
        SPS_API.CS2_SPS_Initialize();

        if (0 != iRet && -1 != iRet) {
            LogUtil.logWarning("TAG", "NDT_PPCS_Initialize fail, ret:" + iRet + ", 请查看 NDT 错误码");
        } else {
            LogUtil.logWarning("TAG", "NDT_PPCS_Initialize Success");
        }

        return iRet;
    }

    /**
     * Keeps the text between the first Subs= and the next & after it. For
     * "Ret=0&Subs=3,A,B,C&End", subStr is "Subs=3,A,B,C&End" and subsServer becomes "3,A,B,C". The
     * input must contain Subs= followed by an &, or the substring calls throw.
     */
    public void parseSubsString(String qsResult) {
        if (qsResult == null || qsResult.length() == 0) {
            System.out.println("in getSubsString: Invalid QSResultString parameter!!");
            return;
        }

        String subStr = qsResult.substring(qsResult.indexOf("Subs="));
        subsServer = subStr.substring(subStr.indexOf("Subs=") + 5, subStr.indexOf("&"));
        System.out.println("SubscribeServerString=" + subsServer);
    }

    /**
     * Reports its outcome to the handler as what=1 for any failure or what=2 for success, and runs
     * on the caller's thread. The prefix tests run in order: ZWYZ, then NGL (which also matches
     * NGLS), then IOTB. Any other prefix keeps the lists and strings set by the previous call.
     */
    public void updateSubscription(Handler handler, String device, boolean doSubscribe) {
        this.deviceId = device;
        Message msg = handler.obtainMessage();

        // The prefix is the text before the first dash. For example, "IOTBAA-000001-ABCDE" gives
        // "IOTBAA".
        String prefix = device.split("-")[0];
        if (null == prefix) {
            return;
        }

        if (prefix.contains("ZWYZ")) {
            qsDids = new String[] { "ZWYZ-000003-KMZBM", "ZWYZ-000004-FKZEP", "ZWYZ-000005-TDTUK",
                    "ZWYZ-000006-HZCBL", "ZWYZ-000007-NRLGW", "ZWYZ-000008-NWNJC" };
            ndtServerString = "EBGDEJBJKGJKGGJJEPGNFPEHHBNLCBMDCJFEFPHABJNJLDPBHNBHGIOIGOOMJIPOBNJPPDDILMNGFKHGJMIBJDBJ";
            ndtInitString = "YOUR_NDT_AES_KEY";

        } else if (prefix.contains("NGL") || prefix.contains(("NGLS"))) {
            qsDids = new String[]{ "ZWGLS-000003-NKFYH", "ZWGLS-000004-SEJDY", "ZWGLS-000005-YYWRS",
                    "ZWGLS-000006-MFWFU", "ZWGLS-000007-FEHRJ", "ZWGLS-000008-FVHDH" };
            ndtServerString = "EBGAEDBDKJJAGMJDEEGBFDEPHKMLHFIIHEAIBAGHEBJNPFKGGBBCGLPDDGKDNJPFBAILKECCLFNIEICPNNILJHEHNALHBEHDBFHIDHFPILOEBNGAFG";
            ndtInitString = "YOUR_NDT_AES_KEY";

        } else if (prefix.contains("IOTB")) {
            qsDids = new String[]{ "IOTBAA-000003-HDLYX", "IOTBAA-000004-ZZRGJ", "IOTBAA-000005-WYYUC",
                    "IOTBAA-000006-ZMJFF", "IOTBAA-000007-GGWCG", "IOTBAA-000008-MLJWK", "IOTBAA-000009-MKFYV",
                    "IOTBAA-000010-MTDEF" };
            // Only the IOTB branch switches to the second server string field.
            ndtServerString = ndtServerStringIot;
            ndtInitString = "YOUR_IOT_AES_KEY";

        }

        // NDT and SPS are shut down first, so that initNdt starts them again with the server
        // string and key chosen above.
        NDT_API.NDT_PPCS_DeInitialize();
        SPS_API.CS2_SPS_DeInitialize();

        int iRet = initNdt();
        // 0 and -1 go on. Any result below -1 ends the call with what=1.
        if (iRet < -1) {
            msg.what = 1;
            msg.sendToTarget();
            return;
        }

        // Both branches run the same query and differ only in the action word sent to the
        // subscribe server.
        if(doSubscribe) {
            iRet = queryDevices(device, qsDids);
            if (iRet != 0) {
                msg.what = 1;
                msg.sendToTarget();
                return;
            }
            iRet = sendCommand("Subscribe");
            if (iRet != 0) {
                msg.what = 1;
                msg.sendToTarget();
                return;
            }
        } else {
            iRet = queryDevices(device, qsDids);
            if (iRet != 0) {
                msg.what = 1;
                msg.sendToTarget();
                return;
            }
            iRet = sendCommand("UnSubscribe");
            if (iRet != 0) {
                msg.what = 1;
                msg.sendToTarget();
                return;
            }
        }

        // Reached only when the query and the command both returned exactly 0.
        msg.what = 2;
        msg.sendToTarget();
    }

    /**
     * Counts bytes up to the first zero byte. For {65, 66, 0, 67} it returns 2. A buffer with no
     * zero returns its full length, and null or empty returns 0.
     */
    public static int nullTerminatedLength (byte[] src) {
        int len = 0;
        if (null == src || 0 == src.length) {
            return len;
        }

        while ((len < src.length) && (0 != src[len])) {
            len++;
        }
        return len;
    }

    /**
     * Returns -1 without querying when the network check reports no server hello ack. Otherwise it
     * returns queryAll's result, or -1 when a non-negative result lacks Subs=, and stores
     * subsServer only when that result is non-negative and the reply contains Subs=.
     */
    private int queryDevices(String device, String[] servers) {
        // 检测网络（选网）。若无网络返回
        int[] bServerOK = new int[1];
        checkNetwork(bServerOK);
        if (1 != bServerOK[0]) {
            return -1;
        }

        int ret;
        byte[] _QSResultBuf = new byte[1280];
        // The zero fill lets nullTerminatedLength find the end of the reply text.
        Arrays.fill(_QSResultBuf, (byte) 0);
        int[] _BufSize = { _QSResultBuf.length };
        ret = queryAll(device, qsDids, _QSResultBuf, _BufSize, null, null);

        String response = new String(Arrays.copyOf(_QSResultBuf, nullTerminatedLength(_QSResultBuf)));
        System.out.println("WiPN_QueryAll (" + _BufSize[0] + " byte): " + response);

        // The test indexOf > 0 also rejects a reply that starts with Subs= at position 0.
        if (ret >= 0) {
            // Parse QSResultString, get SubscribeServerString
            if (response.indexOf("Subs=") > 0) {
                parseSubsString(response);
                System.out.println("WiPN Query SubsString=" + subsServer);
                subscribed = true;
            } else {
                System.out.println("WiPN Query failed:" + response);
                ret = -1;
            }
        } else {
            System.out.println("WiPN Query failed:" + ret);
        }

        return ret;
    }

    /**
     * Checks its arguments, then sends "DID=<DID>&" to one QS server at a time, starting at a
     * random server, until one returns a handle. It then waits up to 3000 ms for a reply in
     * QSResultBuf. It returns the last NDT result, so non-negative means a reply arrived, and a
     * handle that is still open is closed after the lock is released.
     */
    public int queryAll(String DID, String[] QSArray, byte[] QSResultBuf, int[] BufSize,
                        String NDTByServerString, String NDTByAES128Key) {
        if (DID == null || DID.length() == 0) {
            System.out.println("WiPN_QueryAll: " + "Invalid Device DID!!");
            return ERR_INVALID_PARAM;
        }
        if (QSArray == null || QSArray.length == 0) {
            System.out.println("WiPN_QueryAll: " + "Invalid QS DID!!");
            return ERR_INVALID_PARAM;
        }
        int qsCountTmp = 0;
        // Counts the leading non-null entries. A null anywhere makes this count fall short of the
        // array length, and the call is rejected.
        while (qsCountTmp < QSArray.length && QSArray[qsCountTmp] != null) {
            qsCountTmp++;
        }
        if (qsCountTmp != QSArray.length) {
            System.out.println("WiPN_QueryAll: " + "_QS_DID[" + qsCountTmp + "] have no DID!!");
            return ERR_INVALID_PARAM;
        }
        if (QSResultBuf == null || BufSize[0] == 0) {
            System.out.println("WiPN_QueryAll: " + "Invalid QSResultBuf or BufSize!!");
            return ERR_INVALID_PARAM;
        }
        // An explicit server string must be at least 48 characters, needs a key of exactly 16
        // characters, and cannot come without a key.
        if (NDTByServerString != null && 48 > NDTByServerString.length()) {
            System.out.println("WiPN_QueryAll: " + "Invalid NDTByServerString Parameter!!");
            return ERR_INVALID_PARAM;
        }
        if (NDTByAES128Key != null && 16 != NDTByAES128Key.length()) {
            System.out.println("WiPN_QueryAll: " + "Invalid NDTByAES128Key Parameter!!");
            return ERR_INVALID_PARAM;
        }
        if (NDTByServerString != null && NDTByAES128Key == null) {
            System.out.println("WiPN_QueryAll: "
                    + "NDTByAES128Key is null, Invalid NDTByAES128Key!!");
            return ERR_INVALID_PARAM;
        }
        String sendString = "DID=" + DID + "&";
        System.out.println("WiPN_QueryAll: QueryCmd: " + sendString);
        int cmdSize = sendString.length();
        // Room for the encrypted form. In the plain case the array is replaced by the raw bytes,
        // and cmdSize stays the string length.
        byte[] cmdBuf = new byte[sendString.length() * 2 + 3];
        Arrays.fill(cmdBuf, (byte) 0);
        if (wipnKey == null || wipnKey.length() == 0) {
            // no need to WiPN API Key Encrypt.
            cmdBuf = sendString.getBytes();
        } else {
            // WiPN API Key Encrypt for Command.
            System.out.println("WiPN_QueryAll: WiPN_Key is set");
            if (16 != wipnKey.length()) {
                System.out.println("WiPN_QueryAll: " + "Invalid WiPN Key!!");
                return ERR_INVALID_PARAM;
            }
            cipher.iPN_StringEnc(
                    wipnKey.getBytes(),
                    sendString.getBytes(),
                    cmdBuf, cmdBuf.length);
            // The encrypted command is measured up to its first zero byte, which relies on the
            // zero fill above.
            cmdSize = nullTerminatedLength(cmdBuf);
        }
        // _QS_Sent[] records what happened to each QS Server: 0 not sent yet, 1 done, -1 no ack once.
        byte[] _QS_Sent = new byte[qsCountTmp + 1];
        Arrays.fill(_QS_Sent, (byte) 0);
        // The extra slot past the last server is preset as done. The modulo loop below only
        // indexes slots 0 to qsCountTmp - 1.
        _QS_Sent[qsCountTmp] = 1;

        int ret = -1;
        int handle = -1;
        short NDT_RecvFromErrorGiveupCount = 0;
        short NDT_SendToErrorRetryCount = 0;
        Random rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        // The value is masked to non-negative before the modulo. The loop below adds 1 before its
        // first send: with 6 servers and a random value of 5, index 0 is tried first.
        int qsCurrentIndex = (rand.nextInt() & 0x7fffffff) % qsCountTmp;
        sendLock.lock();
        try {
            System.out.println("WiPN_QueryAll: " + "get the mutex_SendTo lock!");
            // While handle < 0 the loop is in its send phase, and afterwards in its receive phase.
            // It ends on a reply, on a fatal receive error, or when no server accepts the command.
            while (true) {
                if (handle < 0) {
                    // qsi limits how many server turns are spent. A retry decrements both qsi and
                    // qsCurrentIndex, so the same server is sent to again without using up a turn.
                    for (int qsi = 0; qsi < qsCountTmp; qsi++) {
                        qsCurrentIndex = (qsCurrentIndex + 1) % qsCountTmp;
                        if (1 == _QS_Sent[qsCurrentIndex]) {
                            continue;
                        }
                        System.out.println("WiPN_QueryAll: " + "send cmd to QS[" + qsCurrentIndex + "]="
                                + QSArray[qsCurrentIndex] + ", cmdSize=" + cmdSize
                                + ", NDT_PPCS_SendTo ...");
                        if (NDTByServerString == null) {
                            ret = NDT_API.NDT_PPCS_SendTo(
                                    QSArray[qsCurrentIndex],
                                    cmdBuf,
                                    cmdSize,
                                    sendTimeout);
                        } else {
                            ret = NDT_API.NDT_PPCS_SendToByServer(
                                    QSArray[qsCurrentIndex],
                                    cmdBuf,
                                    cmdSize,
                                    sendTimeout,
                                    NDTByServerString,
                                    NDTByAES128Key);
                        }

                        // Do check once send result.
                        if (ret >= 0) {
                            _QS_Sent[qsCurrentIndex] = 1;
                            handle = ret;
                            break;
                        }

                        // Send Error.
                        System.out.println("WiPN_QueryAll: " + "send cmd to QS(" + QSArray[qsCurrentIndex]
                                + ") failed: ret=" + ret);

                        // A server that already failed once with -27 (marked -1) is marked done on
                        // its second failure, whatever the error code.
                        if (-1 == _QS_Sent[qsCurrentIndex]) {
                            _QS_Sent[qsCurrentIndex] = 1;
                            continue;
                        }

                        // - 23	ERROR_MSG_DeviceNotOnRecv
                        if (-23 == ret) {
                            // Up to 5 retries on -23. The counter is shared by all servers and
                            // reset when a server is given up or answers -27. After five -23
                            // results in a row, the sixth marks the server done.
                            if (5 > NDT_SendToErrorRetryCount) {
                                NDT_SendToErrorRetryCount++;
                                qsCurrentIndex--;
                                qsi--;
                            } else {
                                // retry too much
                                _QS_Sent[qsCurrentIndex] = 1;
                                NDT_SendToErrorRetryCount = 0;
                            }
                            continue;
                        }

                        // - 27	ERROR_MSG_NoAckFromDevice
                        if (-27 == ret) {
                            // Marked -1 and resent once. A second failure of any kind then marks
                            // it done at the check above. Error codes other than -23 and -27 just
                            // move on to the next server, which is left unmarked.
                            _QS_Sent[qsCurrentIndex] = -1;
                            NDT_SendToErrorRetryCount = 0;
                            qsCurrentIndex--;
                            qsi--;
                            continue;
                        }
                    }

                    // no QS Server accepted the command
                    if (handle < 0) {
                        // ret still holds the error from the last send attempt, and that is
                        // returned.
                        break;
                    }
                    // With a valid handle, the next pass of the loop enters the receive phase.
                    continue;
                }

                // This temporary buffer is used only when the reply must be decrypted.
                byte[] _QS_ResultBuf = new byte[1280];
                Arrays.fill(_QS_ResultBuf, (byte) 0);
                int[] _BufSize = new int[1];
                _BufSize[0] = _QS_ResultBuf.length;

                System.out.println("WiPN_QueryAll: " + "send cmd to QS(" + QSArray[qsCurrentIndex] +
                        ") success! Handle=" + handle + ", NDT_PPCS_RecvFrom set Timeout: " + 3000 + " ms ...");
                if (wipnKey == null || wipnKey.length() == 0) {
                    // no need to WiPN API Key Encrypt.
                    ret = NDT_API.NDT_PPCS_RecvFrom(handle, QSResultBuf, BufSize, 3000);
                } else {// Need to decrypt by WiPN Key.
                    ret = NDT_API.NDT_PPCS_RecvFrom(handle, _QS_ResultBuf, _BufSize, 3000);
                }

                if (ret >= 0) {
                    if (wipnKey != null && wipnKey.length() != 0) {
                        // WiPN API Data Key Decrypt for Result.
                        cipher.iPN_StringDnc(wipnKey.getBytes(),   // Key
                                _QS_ResultBuf, // Src
                                QSResultBuf,   // UnCipher
                                BufSize[0]);   // SrcSize
                        // After decrypting, the size is set to the length of the plain text up to
                        // its first zero byte.
                        BufSize[0] = nullTerminatedLength(QSResultBuf);
                    }
                    System.out.println("WiPN_QueryAll: " + "From Server(Handle="
                            + handle + ",QS[" + qsCurrentIndex + "]=" + QSArray[qsCurrentIndex] +
                            ",Size=" + BufSize[0] + "):" + bytesToString(QSResultBuf));
                    break;
                }
                // Do check once error.
                System.out.println("WiPN_QueryAll: " + "NDT_PPCS_RecvFrom: QS[" + qsCurrentIndex + "]="
                        + QSArray[qsCurrentIndex] + ", ret=" + ret);
                // - 29	ERROR_MSG_NoPushServerKnowDevice
                // - 27	ERROR_MSG_NoAckFromDevice
                // - 3	ERROR_MSG_TIMEOUT
                if (-27 == ret || -29 == ret || -3 == ret) {
                    // Receive once more before giving up.
                    if (1 != NDT_RecvFromErrorGiveupCount) {
                        // The counter is never reset within a call. Across all servers only one
                        // extra receive is allowed, and a second such error ends the loop with the
                        // handle still open, to be closed after the lock is released.
                        NDT_RecvFromErrorGiveupCount++;
                        continue;
                    }
                } else if (-36 == ret) {
                    //Handle Had Closed
                    NDT_API.NDT_PPCS_CloseHandle(handle); // Do not forget to close it !
                    System.out.println("WiPN_QueryAll: NDT_PPCS_CloseHandle(" + handle
                            + ")! retry to send ...");
                    // Because the handle is already closed and set to -1, the close after the lock
                    // is skipped. Servers marked 1 are skipped, so the command goes to the next
                    // untried server, and the loop ends if none is left.
                    handle = -1; // send again
                    continue;
                }
                // Any other receive error ends the attempt, and its code is returned.
                break;
            }
        } finally {
            sendLock.unlock();
            System.out.println("WiPN_QueryAll: " + "release the mutex_SendTo lock!");
        }
        // Closes a handle still open after a reply or a receive error, after the lock has been
        // released.
        if (handle >= 0) {
            NDT_API.NDT_PPCS_CloseHandle(handle);
            System.out.println("WiPN_QueryAll: " + "NDT_PPCS_CloseHandle(" + handle + ") done!");
        }

        return ret;
    }

    /**
     * Builds, for example,
     * "DID=ABCD-000001-XYZ&CH=0&AG=DPS&APP=CubeLive&INFO=<token>&ACT=Subscribe&" and sends it
     * through sendWiPN to the servers in subsServer. It returns sendWiPN's result, or -1 when the
     * reply does not contain OK.
     */
    public int sendCommand(String cmd) {
        String sendString = "DID=" + this.deviceId + "&CH=" + channel + "&AG=" + agentId
                + "&APP=" + APP_NAME + "&INFO=" + token + "&ACT=" + cmd + "&";
        cmd.equals("Subscribe");

        byte[] _SubscribeResultBuf = new byte[128];
        int[] _SizeOfSubscribeResultBuf = new int[1];
        int result = -1;

        // At most 3 attempts, repeated only on closed handle or timeout.
        for (int resendCount = 0; resendCount < 3; resendCount++) {
            // Reset before each attempt, because the receive or decrypt step rewrites the size.
            _SizeOfSubscribeResultBuf[0] = _SubscribeResultBuf.length;

            result = sendWiPN(subsServer, sendString, _SubscribeResultBuf, _SizeOfSubscribeResultBuf,
                    null, null, null);
            if (result >= 0) {
                String ret = bytesToString(_SubscribeResultBuf);
                System.out.println("WiPN " + cmd + ": DID:" + this.deviceId
                        + ", CH:" + channel + ", " + ret);

                if (ret.contains("OK")) {
                    LogUtil.logError("dev", this.deviceId + ", CH:" + channel + ", " + cmd + " OK");

                } else {
                    LogUtil.logError("dev", this.deviceId + ", CH:"
                            + channel + ", " + cmd + " failed:" + ret);
                    result = -1;
                }
                break;
            }
            System.out.println(this.deviceId + ", CH:" + channel + " " + cmd + " failed:" + result);
            // Any other error is final. Only -36 (handle closed) and -3 (timeout) lead to another
            // attempt.
            if (-36 != result && -3 != result) {
                break;
            }
        }
        return result;
    }

    /**
     * Reads the server list from ServerDIDString and tries the servers in fixed order from index 0
     * until one accepts the command. It then makes a single receive of up to 6000 ms into
     * ResultBuf. It returns the last NDT result, or ERR_INVALID_PARAM for bad arguments.
     */
    public int sendWiPN(String ServerDIDString, String CmdString, byte[] ResultBuf,
                        int[] BufSize, String Reserved, String NDTByServerString, String NDTByAES128Key) {
        if (ServerDIDString == null || ServerDIDString.length() == 0) {
            System.out.println("WiPN_API_Send: " + "Invalid ServerDIDString!!");
            return ERR_INVALID_PARAM;
        }
        if (CmdString == null || CmdString.length() == 0) {
            System.out.println("WiPN_API_Send: " + "Invalid Cmd!!");
            return ERR_INVALID_PARAM;
        }
        if (ResultBuf == null || BufSize[0] == 0) {
            System.out.println("WiPN_API_Send: " + "Invalid ResultBuf or BufSize!!");
            return ERR_INVALID_PARAM;
        }
        if (NDTByServerString != null && 48 > NDTByServerString.length()) {
            System.out.println("WiPN_API_Send: " + "Invalid NDTByServerString Parameter!!");
            return ERR_INVALID_PARAM;
        }
        if (NDTByAES128Key != null && 16 != NDTByAES128Key.length()) {
            System.out.println("WiPN_API_Send: " + "Invalid NDTByAES128Key Parameter!!");
            return ERR_INVALID_PARAM;
        }
        if (NDTByServerString != null && NDTByAES128Key == null) {
            System.out.println("WiPN_API_Send: "
                    + "NDTByAES128Key is null, Invalid NDTByAES128Key!!");
            return ERR_INVALID_PARAM;
        }
        int qsCountTmp = 0;
        // For "3,A,B,C" there is no "=", so countStart is -1 + 1 = 0, countEnd is 1, the count is
        // 3 and the DIDs are "A,B,C". For "x=2,A,B", the count is taken from position 2 to 3. A
        // string without a comma gives countEnd -1, which is below countStart and is rejected.
        int countStart = ServerDIDString.indexOf("=") + 1;
        int countEnd = ServerDIDString.indexOf(",");
        if (countEnd < countStart) {
            System.out.println("WiPN_API_Send: " + "Invalid ServerDIDString!!");
            return ERR_INVALID_PARAM;
        }
        try {
            qsCountTmp = Integer.valueOf(ServerDIDString.substring(countStart, countEnd));
        } catch (NumberFormatException e) {
            System.out.println("WiPN_API_Send: " + "Invalid ServerDIDString!!");
            return ERR_INVALID_PARAM;
        }
        String pureServerDIDs = ServerDIDString.substring(countEnd + 1);
        String[] QSArray = pureServerDIDs.split(",");
        // The count may be smaller than the number of DIDs listed, and then only the first count
        // servers are tried. A larger count is rejected.
        if (qsCountTmp < 0 || qsCountTmp > QSArray.length) {
            System.out.println("WiPN_API_Send: " + "Invalid ServerDIDString count!!");
            return ERR_INVALID_PARAM;
        }

        // _QS_Sent[] records what happened to each Server: 0 not sent yet, 1 done, -1 no ack once.
        byte[] _QS_Sent = new byte[qsCountTmp + 1];
        Arrays.fill(_QS_Sent, (byte) 0);
        // The extra slot past the last server is preset as done, matching the layout used by
        // queryAll.
        _QS_Sent[qsCountTmp] = 1;

        int qsi;
        int ret = -1;
        int handle = -1;
        short NDT_SendToErrorRetryCount = 0;
        sendLock.lock();
        try {
            System.out.println("WiPN_API_Send: " + "get the mutex_SendTo lock!");
            // Unlike queryAll, servers are tried in order from index 0, and a server that has been
            // passed over is never tried again.
            for (qsi = 0; qsi < qsCountTmp; qsi++) {
                if (1 == _QS_Sent[qsi]) {
                    continue;
                }
                // The command is rebuilt, and encrypted again if a key is set, on every attempt,
                // so each retry carries a fresh UTCT value from getUtct.
                String sendString = CmdString + "UTCT=0x" + Long.toHexString(getUtct(null)) + "&";
                System.out.println("WiPN_API_Send: " + sendString);
                int cmdSize = sendString.length();
                byte[] cmdBuf = new byte[sendString.length() * 2 + 3];
                Arrays.fill(cmdBuf, (byte) 0);

                if (wipnKey == null || wipnKey.length() == 0) {
                    // no need to WiPN API Key Encrypt.
                    cmdBuf = sendString.getBytes();
                } else {
                    // WiPN API Key Encrypt for Command.
                    System.out.println("WiPN_API_Send: " + "WiPN_Key is set");
                    if (16 != wipnKey.length()) {
                        System.out.println("WiPN_API_Send: " + "Invalid WiPN Key!!");
                        // Returning here still releases sendLock through the finally block.
                        return ERR_INVALID_PARAM;
                    }
                    cipher.iPN_StringEnc(wipnKey.getBytes(),
                            sendString.getBytes(),
                            cmdBuf, cmdBuf.length);
                    cmdSize = nullTerminatedLength(cmdBuf);
                }

                System.out.println("WiPN_API_Send: " + "send cmd to SN[" + qsi + "]="
                        + QSArray[qsi] + ", cmdSize=" + cmdSize
                        + ", NDT_PPCS_SendTo ...");

                if (NDTByServerString == null) {
                    ret = NDT_API.NDT_PPCS_SendTo(
                            QSArray[qsi],
                            cmdBuf,
                            cmdSize,
                            sendTimeout);
                } else {
                    ret = NDT_API.NDT_PPCS_SendToByServer(
                            QSArray[qsi],
                            cmdBuf,
                            cmdSize,
                            sendTimeout,
                            NDTByServerString,
                            NDTByAES128Key);
                }

                // Do check once send result.
                if (ret >= 0) {
                    _QS_Sent[qsi] = 1;
                    handle = ret;
                    break;
                }

                // Send Error.
                System.out.println("WiPN_API_Send: " + "send cmd to SN[" + qsi + "]="
                        + QSArray[qsi] + " failed: ret=" + ret);

                // A server already marked -1 by an earlier -27 is given up on this second failure.
                if (-1 == _QS_Sent[qsi]) {
                    _QS_Sent[qsi] = 1;
                    continue;
                }

                // - 23	ERROR_MSG_DeviceNotOnRecv
                if (-23 == ret) {
                    // As in queryAll: up to 5 retries on -23 with a counter shared by all servers,
                    // resending to the same index. Other unhandled codes move on to the next
                    // server.
                    if (5 > NDT_SendToErrorRetryCount) {
                        NDT_SendToErrorRetryCount++;
                        qsi--;
                    } else {
                        // retry too much
                        _QS_Sent[qsi] = 1;
                        NDT_SendToErrorRetryCount = 0;
                    }
                    continue;
                }

                // - 27	ERROR_MSG_NoAckFromDevice
                if (-27 == ret) {
                    // Marked -1 and resent once. A second failure then marks it done at the check
                    // above.
                    _QS_Sent[qsi] = -1;
                    NDT_SendToErrorRetryCount = 0;
                    qsi--;
                    continue;
                }
            }

            // handle is non-negative only after a send succeeded. qsi still points at that server,
            // because the break skipped the loop increment.
            if (handle >= 0) {
                byte[] _QS_ResultBuf = new byte[1280];
                Arrays.fill(_QS_ResultBuf, (byte) 0);
                int[] _BufSize = new int[1];
                _BufSize[0] = _QS_ResultBuf.length;
                System.out.println("WiPN_API_Send: " + "send cmd to SN[" + qsi + "]="
                        + QSArray[qsi] + " success! Handle=" + handle
                        + ", NDT_PPCS_RecvFrom set Timeout:" + 6000 + " ms ...");
                if (wipnKey == null || wipnKey.length() == 0) {
                    // no need to WiPN API Key Encrypt.
                    ret = NDT_API.NDT_PPCS_RecvFrom(
                            handle, ResultBuf, BufSize, 6000);
                } else {// Need to decrypt by WiPN Key.
                    ret = NDT_API.NDT_PPCS_RecvFrom(
                            handle, _QS_ResultBuf, _BufSize, 6000);
                }
                // Do check once receive result and print.
                if (ret < 0) {
                    System.out.println("WiPN_API_Send: " + "NDT_PPCS_RecvFrom: SN["
                            + qsi + "]=" + QSArray[qsi] + ", ret=" + ret);
                } else {
                    if (wipnKey != null && wipnKey.length() != 0) {
                        // WiPN API Data Key Decrypt for Result.
                        cipher.iPN_StringDnc(wipnKey.getBytes(),   // Key
                                _QS_ResultBuf, // Src
                                ResultBuf,   // UnCipher
                                BufSize[0]);   // SrcSize
                        // After decrypting, the size is set to the length of the plain text up to
                        // its first zero byte.
                        BufSize[0] = nullTerminatedLength(ResultBuf);
                    }
                    System.out.println("WiPN_API_Send: " + "From Server(Handle="
                            + handle + ",SN[" + qsi + "]=" + QSArray[qsi] + ",Size="
                            + BufSize[0] + "):" + bytesToString(ResultBuf));
                }
            }
        } finally {
            sendLock.unlock();
            System.out.println("WiPN_API_Send: " + "release the mutex_SendTo lock!");
        }

        // The handle is closed after the lock is released, whether or not a reply arrived.
        if (handle >= 0) {
            NDT_API.NDT_PPCS_CloseHandle(handle);
            System.out.println("WiPN_API_Send: " + "NDT_PPCS_CloseHandle(" + handle + ") done!");
        }

        return ret;
    }

    /**
     * Runs NDT network detection with a 3000 ms timeout and writes the server hello ack flag into
     * am8Approve[0]. The array needs at least one slot, and queryDevices goes on only when the
     * flag is 1.
     */
    public void checkNetwork(int[] am8Approve) {
        System.out.println("------------------ NDT_NetInfo:-------------------");
        st_NDT_NetInfo netinfo = new st_NDT_NetInfo();
        NDT_API.NDT_PPCS_NetworkDetect(netinfo, 3000);
        System.out.println("My Lan IP:" + netinfo.getLanIP() + ",Port=" + netinfo.getLanPort());
        System.out.println("My Wan IP:" + netinfo.getWanIP() + ",Port=" + netinfo.getWanPort());
        System.out.println("Server Hello Ack: " + ((1 == netinfo.bServerHelloAck) ? "Yes" : "No"));

        am8Approve[0] = netinfo.bServerHelloAck;
        if (am8Approve[0] == 0) {
            System.out.println("*** Warning!! CS didn't response!!");
        }
        System.out.println("--------------------------------------------------");
    }

    /**
     * Reads the NDT API version string and parses the 8 hex digits that start 7 characters after
     * "UTCT". For "UTCT=0x0000ABCD" it reads "0000ABCD", which is 43981. It returns 0 while those
     * digits are all zero, which is what initNdt waits on, and it also writes the value into
     * timestamp[0] when an array is given.
     */
    public static long getUtct(long[] timestamp) {
        String version = NDT_API.NDT_PPCS_GetAPIVersion(null);
        String utctStr = version.substring(version.indexOf("UTCT") + 7,
                version.indexOf("UTCT") + 7 + 8);
        long ts32 = Long.parseLong(utctStr, 16);
        if (timestamp != null) {
            timestamp[0] = ts32;
        }
        return ts32;
    }

    /**
     * Decodes UTF-8 up to the first zero byte, so {79, 75, 0, 9} gives "OK". With no zero byte the
     * whole buffer is decoded.
     */
    public static String bytesToString(byte[] buf) {
        int p0 = buf.length;
        int len = buf.length;
        for (int j = 0; j < len; j++) {
            if (buf[j] == 0) {
                p0 = j;
                break;
            }
        }
        try {
            return new String(buf, 0, p0, "UTF-8");
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return null;
    }

    /**
     * Positive codes get a generic message, and anything below -99, including ERR_INVALID_PARAM at
     * -1000, maps to the WiPN invalid-parameter name. Codes from -37 to -98 fall through to the
     * default text.
     */
    private static String errorMessage(int errorCode) {
        if (0 < errorCode) {
            return "UnknownError, May be a handle value or Data Size!";
        }

        if (errorCode < -99) {
            return "WiPN_ERROR_InvalidParameter";
        }

        switch (errorCode) {
            case 0:
                return "NDT_ERROR_NoError";
            case -1:
                return "NDT_ERROR_AlreadyInitialized";
            case -2:
                return "NDT_ERROR_NotInitialized";

            case -3:
                return "NDT_ERROR_TimeOut";
            case -4:
                return "NDT_ERROR_ScketCreateFailed";
            case -5:
                return "NDT_ERROR_ScketBindFailed";
            case -6:
                return "NDT_ERROR_HostResolveFailed";
            case -7:
                return "NDT_ERROR_ThreadCreateFailed";

            case -8:
                return "NDT_ERROR_MemoryAllocFailed";
            case -9:
                return "NDT_ERROR_NotEnoughBufferSize";
            case -10:
                return "NDT_ERROR_InvalidInitString";
            case -11:
                return "NDT_ERROR_InvalidAES128Key";
            case -12:
                return "NDT_ERROR_InvalidDataOrSize";

            case -13:
                return "NDT_ERROR_InvalidDID";
            case -14:
                return "NDT_ERROR_InvalidNDTLicense";
            case -15:
                return "NDT_ERROR_InvalidHandle";
            case -16:
                return "NDT_ERROR_ExceedMaxDeviceHandle";
            case -17:
                return "NDT_ERROR_ExceedMaxClientHandle";

            case -18:
                return "NDT_ERROR_NetworkDetectRunning";
            case -19:
                return "NDT_ERROR_SendToRunning";
            case -20:
                return "NDT_ERROR_RecvRunning";
            case -21:
                return "NDT_ERROR_RecvFromRunning";
            case -22:
                return "NDT_ERROR_SendBackRunning";

            case -23:
                return "NDT_ERROR_DeviceNotOnRecv";
            case -24:
                return "NDT_ERROR_ClientNotOnRecvFrom";
            case -25:
                return "NDT_ERROR_NoAckFromCS";
            case -26:
                return "NDT_ERROR_NoAckFromPushServer";
            case -27:
                return "NDT_ERROR_NoAckFromDevice";
            case -28:
                return "NDT_ERROR_NoAckFromClient";

            case -29:
                return "NDT_ERROR_NoPushServerKnowDevice";
            case -30:
                return "NDT_ERROR_NoPushServerKnowClient";
            case -31:
                return "NDT_ERROR_UserBreak";

            case -32:
                return "NDT_ERROR_SendToNotRunning";
            case -33:
                return "NDT_ERROR_RecvNotRunning";
            case -34:
                return "NDT_ERROR_RecvFromNotRunning";
            case -35:
                return "NDT_ERROR_SendBackNotRunning";
            case -36:
                return "NDT_ERROR_RemoteHandleClosed";

            case -99:
                return "NDT_ERROR_FAESupportNeeded";

            default:
                return "Unknown, something is wrong!";
        }
    }
}
