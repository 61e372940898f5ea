/*
 * Stand-in for the native CS2 NDT library (JNI wrapper, no artifact available). Nothing leaves
 * this process: SendTo hands the command to an in-memory WiPN query/subscribe server and
 * RecvFrom returns that server's answer. The server answers a query "DID=<did>&" with
 * "DID=<did>&Subs=01,<server>&", a text command "...&INFO=<token>&ACT=Subscribe&" with
 * "ACT=...&RET=OK&", and a JSON command {"ACT":...} with {"RET":1,...}; it keeps which push
 * token subscribed to which device, which DPS_API uses to deliver alarms. Commands encrypted
 * with a WiPN key are not understood (the app sends none).
 */
package com.ndt.ppcs_api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NDT_API {
    public static final String SUBSCRIBE_SERVER_DID = "LOCAL-000001-SUBSV";

    private static boolean initialized = false;
    private static int nextHandle = 0;
    private static final Map<Integer, String> requests = new HashMap<>();
    /** device DID -> push tokens subscribed to it */
    private static final Map<String, List<String>> subscriptions = new LinkedHashMap<>();

    public static synchronized int NDT_PPCS_Initialize(String initString, int port, String udpPort, String aesKey) {
        if (initialized) {
            return -1;
        }
        initialized = true;
        return 0;
    }

    public static synchronized int NDT_PPCS_DeInitialize() {
        initialized = false;
        requests.clear();
        return 0;
    }

    public static String NDT_PPCS_GetAPIVersion(int[] version) {
        return "NDT_API 0.0.0 (stand-in) UTCT=0x" + String.format("%08X", System.currentTimeMillis() / 1000);
    }

    /**
     * Gives loopback addresses and a server acknowledgement at once in this stub, and timeoutMs is
     * ignored, whereas the library probes its servers over the network for up to that time.
     */
    public static synchronized int NDT_PPCS_NetworkDetect(st_NDT_NetInfo info, int timeoutMs) {
        if (!initialized) {
            info.bServerHelloAck = 0;
            return -2;
        }
        info.lanIP = "127.0.0.1";
        info.wanIP = "127.0.0.1";
        info.bServerHelloAck = 1;
        return 0;
    }

    public static synchronized int NDT_PPCS_SendTo(String did, byte[] data, int size, int mode) {
        if (!initialized) {
            return -2;
        }
        if (did == null || data == null || size <= 0 || size > data.length) {
            return -12;
        }
        int handle = nextHandle++;
        requests.put(handle, new String(data, 0, size));
        return handle;
    }

    public static int NDT_PPCS_SendToByServer(String did, byte[] data, int size, int mode, String serverString, String aesKey) {
        return NDT_PPCS_SendTo(did, data, size, mode);
    }

    /**
     * Answers at once in this stub, and timeoutMs is ignored, whereas the library's receive waits
     * up to timeoutMs for the server's reply to arrive.
     */
    public static synchronized int NDT_PPCS_RecvFrom(int handle, byte[] buf, int[] size, int timeoutMs) {
        String request = requests.get(handle);
        if (request == null) {
            return -15;
        }
        byte[] reply = answer(request).getBytes();
        if (reply.length > size[0] || reply.length > buf.length) {
            return -9;
        }
        System.arraycopy(reply, 0, buf, 0, reply.length);
        size[0] = reply.length;
        return 0;
    }

    public static synchronized int NDT_PPCS_CloseHandle(int handle) {
        return requests.remove(handle) == null ? -15 : 0;
    }

    /** Push tokens currently subscribed to the device. */
    public static synchronized List<String> subscribers(String did) {
        List<String> tokens = subscriptions.get(did);
        return tokens == null ? new ArrayList<String>() : new ArrayList<>(tokens);
    }

    private static String answer(String request) {
        try {
            if (request.startsWith("{")) {
                JSONObject cmd = new JSONObject(request);
                String act = cmd.optString("ACT");
                JSONObject ret = new JSONObject();
                ret.put("RET", 1);
                update(act, cmd.optString("DID"), cmd.optString("Token"));
                if ("ChkSubscribe".equalsIgnoreCase(act)) {
                    JSONArray subs = new JSONArray();
                    for (Map.Entry<String, List<String>> e : subscriptions.entrySet()) {
                        if (e.getValue().contains(cmd.optString("Token"))) {
                            subs.put(e.getKey());
                        }
                    }
                    ret.put("Subs", subs);
                } else if ("CheckPush".equalsIgnoreCase(act)) {
                    ret.put("PushStatus", 1);
                }
                return ret.toString();
            }
            Map<String, String> fields = new HashMap<>();
            for (String pair : request.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String act = fields.get("ACT");
            if (act != null) {
                update(act, fields.get("DID"), fields.get("INFO"));
                return "ACT=" + act + "&RET=OK&";
            }
            if (fields.containsKey("DID")) {
                return "DID=" + fields.get("DID") + "&Subs=01," + SUBSCRIBE_SERVER_DID + "&";
            }
            return "RET=OK&";
        } catch (Exception e) {
            return "RET=ERROR&";
        }
    }

    private static void update(String act, String did, String token) {
        if (did == null || did.length() == 0 || token == null) {
            return;
        }
        List<String> tokens = subscriptions.get(did);
        if ("Subscribe".equals(act)) {
            if (tokens == null) {
                tokens = new ArrayList<>();
                subscriptions.put(did, tokens);
            }
            if (!tokens.contains(token)) {
                tokens.add(token);
            }
        } else if ("UnSubscribe".equals(act) && tokens != null) {
            tokens.remove(token);
        }
    }
}
