/*
 * Stand-in camera / recorder of StandInDeviceHost. It answers the packets the app's device core
 * sends over a PPCS session:
 *  - 11 login: checks user and password ({"auth":"ok"} or "user"/"pwd" with resultCode 21/22);
 *  - 200 device info; 21 push subscription;
 *  - 902 HTTP requests ("METHOD /path\r\n\r\nbody"): PUT/POST store the body per path and answer a
 *    ResponseStatus, GET returns what was stored (or a default given with putDefault), else 404.
 *    The reply echoes the request line, then the HTTP response;
 *  - 901 JSON commands {"cmd":...}: settings kept in named value groups (set(group,key,value)),
 *    streams, record lists, playback, file downloads and recorder channels.
 * Open video streams send I420 frames (command 1) of width x height at fps frames per second.
 * Every JSON command received is kept in commands() for tests to inspect.
 */
package com.p2p.pppp_api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCamera {

    public static final int CMD_AUTH = 11;
    public static final int CMD_PUSH = 21;
    public static final int CMD_DEVICE_INFO = 200;
    public static final int CMD_JSON = 901;
    public static final int CMD_HTTP = 902;
    public static final int CMD_VIDEO_FRAME = 1;

    private static final String TIME_PATTERN = "yyyyMMdd HH:mm:ss";

    private final StandInDeviceHost host;
    private final String did;
    private volatile String user;
    private volatile String password;
    private volatile boolean online = true;
    private volatile int maxSessions = 4;
    private volatile int channels = 1;
    private volatile String devType = "IPC";
    private volatile String model = "IPC";
    private volatile String version = "V2.0.0.20210101";
    private volatile String lanIp;
    private volatile int width = 320;
    private volatile int height = 180;
    private volatile int fps = 5;

    private final Map<String, byte[]> cgi = new ConcurrentHashMap<>();
    private final Map<String, byte[]> defaults = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();
    private final List<String[]> accessPoints = new CopyOnWriteArrayList<>();
    private final List<String[]> records = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> frontChannels = new TreeMap<>();
    private final List<JSONObject> commands = new CopyOnWriteArrayList<>();
    private final List<StandInDeviceHost.Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final Map<String, String> downloads = new ConcurrentHashMap<>();
    private int nextTask = 1;

    StandInCamera(StandInDeviceHost host, String did, String user, String password) {
        this.host = host;
        this.did = did;
        this.user = user;
        this.password = password;
        set("deviceCap", "support_mask_for_realstream", "no");
        set("deviceCap", "wifi", "yes");
        set("deviceCap", "ptz", "yes");
        set("deviceCap", "sd", "yes");
        set("deviceCap", "audio", "yes");
        set("deviceCap", "two_way_audio", "yes");
        set("netcardInfo", "netcardType", "wifi");
        set("netcardInfo", "apMode", "STA");
        set("wifi", "ssid", "");
        set("wifi", "random", Integer.toHexString(new Random().nextInt(0x7fffffff)));
        set("network", "mac", "00:11:22:33:44:55");
        set("network", "ip", "127.0.0.1");
        set("network", "netmask", "255.0.0.0");
        set("network", "gw", "127.0.0.1");
        set("network", "dns1", "127.0.0.1");
        set("sdcard", "sdcard_name", "SD");
        set("sdcard", "total", "31457280");
        set("sdcard", "available", "15728640");
        set("sdcard", "status", "rw");
        set("mirror", "mode", "disable");
        putDefault("/System/DeviceCap", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Device>"
                + "<FunctionList><_4G>FALSE</_4G><cloud_upgrade>FALSE</cloud_upgrade></FunctionList>"
                + "<FunctionListAboutChannel><ChannelList><Channel ID=\"1\"><ColorNight>TRUE</ColorNight>"
                + "<IntelligentNight>FALSE</IntelligentNight><LightFilling>FALSE</LightFilling>"
                + "<MotionSenstive><High>true</High><Middle>true</Middle><Low>true</Low></MotionSenstive>"
                + "</Channel></ChannelList></FunctionListAboutChannel>"
                + "<SubHistoryStreamSupport>FALSE</SubHistoryStreamSupport></Device>");
    }

    // ---- what tests set and read ----

    public String getDid() {
        return did;
    }

    public boolean isOnline() {
        return online;
    }

    /** Going offline closes every session, as a camera losing power would. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            for (StandInDeviceHost.Session s : sessions) {
                closeSession(s);
            }
        }
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public StandInCamera setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
        return this;
    }

    public int getMaxSessions() {
        return maxSessions;
    }

    public StandInCamera setMaxSessions(int maxSessions) {
        this.maxSessions = maxSessions;
        return this;
    }

    /** Channel count, device type ("IPC", "NVR", ...), model and firmware version of device info. */
    public StandInCamera setInfo(int channels, String devType, String model, String version) {
        this.channels = channels;
        this.devType = devType;
        this.model = model;
        this.version = version;
        return this;
    }

    /** Makes the camera answer the LAN search from this address. */
    public StandInCamera setLanIp(String ip) {
        this.lanIp = ip;
        return this;
    }

    public StandInCamera setVideo(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        return this;
    }

    /** Body stored for a CGI path, as the app PUT it or a test seeded it. */
    public String getConfig(String path) {
        byte[] body = cgi.get(path);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public StandInCamera putConfig(String path, String body) {
        cgi.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Binary body, e.g. a JPEG for "/Snapshot/1/1/RemoteImageCaptureV2". */
    public StandInCamera putConfig(String path, byte[] body) {
        cgi.put(path, body);
        return this;
    }

    /** First answer for a GET of a path nothing was stored for yet. */
    public StandInCamera putDefault(String path, String body) {
        defaults.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public String get(String group, String key) {
        Map<String, String> g = values.get(group);
        return g == null ? null : g.get(key);
    }

    public StandInCamera set(String group, String key, String value) {
        Map<String, String> g = values.get(group);
        if (g == null) {
            g = new ConcurrentHashMap<>();
            values.put(group, g);
        }
        g.put(key, value);
        return this;
    }

    public StandInCamera addAccessPoint(String ssid, String signal) {
        accessPoints.add(new String[]{ssid, signal});
        return this;
    }

    /** A recorded segment, times as "yyyyMMdd HH:mm:ss". */
    public StandInCamera addRecord(String start, String end, String type) {
        records.add(new String[]{start, end, type});
        return this;
    }

    public StandInCamera addFile(String path, byte[] data) {
        files.put(path, data);
        return this;
    }

    /** A front device of a recorder channel, with the keys the app sends (ch, uid, username, ...). */
    public StandInCamera putFrontChannel(JSONObject channel) {
        synchronized (frontChannels) {
            frontChannels.put(channel.optString("ch"), channel);
        }
        return this;
    }

    /** The JSON commands received so far, oldest first. */
    public List<JSONObject> commands() {
        return new ArrayList<>(commands);
    }

    public int sessionCount() {
        return sessions.size();
    }

    // ---- sessions ----

    void openSession(StandInDeviceHost.Session session) {
        sessions.add(session);
    }

    void closeSession(StandInDeviceHost.Session session) {
        sessions.remove(session);
        for (Map.Entry<String, Stream> e : streams.entrySet()) {
            if (e.getValue().session == session) {
                e.getValue().running = false;
                streams.remove(e.getKey());
            }
        }
        session.close();
        host.forget(session);
    }

    String lanAnswer() {
        if (lanIp == null || !online) {
            return null;
        }
        JSONObject o = new JSONObject();
        put(o, "DID", did);
        put(o, "ip", lanIp);
        put(o, "chum", String.valueOf(channels));
        return o.toString();
    }

    void handle(StandInDeviceHost.Session session, int cmd, byte[] payload) {
        if (!online) {
            return;
        }
        try {
            switch (cmd) {
                case CMD_HTTP:
                    session.send(CMD_HTTP, http(payload));
                    break;
                case CMD_AUTH:
                case CMD_PUSH:
                case CMD_DEVICE_INFO:
                case CMD_JSON:
                    JSONObject request = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    commands.add(request);
                    JSONObject reply = new JSONObject();
                    put(reply, "cmd", request.optString("cmd"));
                    put(reply, "result", "ok");
                    answer(session, cmd, request, reply);
                    session.send(cmd, reply.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // not a command this camera understands: no answer, as a real device would stay silent
        }
    }

    private void answer(StandInDeviceHost.Session session, int code, JSONObject rq, JSONObject rp) throws JSONException {
        String channel = rq.optString("channel", "0");
        if (code == CMD_AUTH) {
            boolean userOk = user.equals(rq.optString("user"));
            boolean pwdOk = password.equals(rq.optString("pwd"));
            rp.put("auth", userOk && pwdOk ? "ok" : userOk ? "pwd" : "user");
            rp.put("is_pwd_correct", userOk && pwdOk ? "1" : "0");
            rp.put("DeviceShared", "0");
            rp.put("resultCode", userOk && pwdOk ? "0" : userOk ? "22" : "21");
            return;
        }
        if (code == CMD_DEVICE_INFO) {
            rp.put("channel", String.valueOf(channels));
            rp.put("dev_type", devType);
            rp.put("model", model);
            rp.put("version", version);
            rp.put("mac", get("network", "mac"));
            rp.put("serial_no", did);
            return;
        }
        if (code == CMD_PUSH) {
            set("push", "action", rq.optString("action"));
            return;
        }
        switch (rq.optString("cmd")) {
            case "deviceCap":
            case "netcardInfo":
            case "sdcardInfo":
            case "getMirror":
                copyGroup(rp, groupOf(rq.optString("cmd")));
                break;
            case "wifiInfo":
                copyGroup(rp, "wifi");
                rp.put("mac", get("network", "mac"));
                break;
            case "setWifi":
                if (!String.valueOf(get("wifi", "random")).equals(rq.optString("random"))) {
                    rp.put("result", "failed");
                } else {
                    set("wifi", "ssid", rq.optString("ssid"));
                    set("wifi", "param", rq.optString("param"));
                }
                rp.put("mac", get("network", "mac"));
                rp.put("ssid", rq.optString("ssid"));
                rp.put("random", rq.optString("random"));
                break;
            case "netcfg": {
                JSONObject wireless = new JSONObject();
                wireless.put("type", "wireless");
                for (String key : new String[]{"mac", "ip", "netmask", "gw", "dns1"}) {
                    wireless.put(key, get("network", key));
                }
                rp.put("network", new JSONArray().put(wireless));
                break;
            }
            case "apList": {
                JSONArray list = new JSONArray();
                for (String[] ap : accessPoints) {
                    list.put(new JSONObject().put("ssid", ap[0]).put("signal", ap[1]));
                }
                rp.put("apList", list);
                break;
            }
            case "enterAP":
                set("netcardInfo", "apMode", "AP");
                break;
            case "formatSD":
                set("sdcard", "available", get("sdcard", "total"));
                break;
            case "setMirror":
                set("mirror", "mode", rq.optString("mode"));
                rp.put("mode", rq.optString("mode"));
                break;
            case "getQuality":
                rp.put("channel", channel);
                rp.put("quality", get("quality", channel) != null ? get("quality", channel) : "2");
                break;
            case "setQuality":
                set("quality", channel, rq.optString("quality"));
                rp.put("channel", channel);
                break;
            case "setTime":
                set("time", "time", rq.optString("time"));
                set("time", "timezone", rq.optString("timezone"));
                break;
            case "modifyPwd":
                if (user.equals(rq.optString("user")) && password.equals(rq.optString("old"))) {
                    password = rq.optString("new");
                } else {
                    rp.put("result", "auth_failure");
                }
                break;
            case "ptzPreset":
                rp.put("json", rq.toString());
                break;
            case "openVideo":
                if (Integer.parseInt(channel) >= channels) {
                    rp.put("result", "failed");
                } else {
                    startStream(session, channel, false, 0);
                }
                rp.put("channel", channel);
                break;
            case "closeVideo":
                stopStream(session, channel, false);
                rp.put("channel", channel);
                break;
            case "recordByMonth":
                rp.put("queryResult", monthBits(rq.optInt("year"), rq.optInt("month")));
                break;
            case "recordByDay":
                rp.put("records", dayRecords(rq.optString("year"), rq.optString("month"), rq.optString("day")));
                break;
            case "playbackStart": {
                stopStream(session, channel, true);
                long start = parseTime(rq.optString("start"));
                long end = parseTime(rq.optString("end"));
                if (hasRecordBetween(start, end)) {
                    startStream(session, channel, true, start);
                } else {
                    rp.put("result", "failed");
                }
                break;
            }
            case "playbackPause":
                for (Stream s : playbacks(session)) {
                    s.paused = "true".equals(rq.optString("pause"));
                }
                break;
            case "playbackSeek":
                for (Stream s : playbacks(session)) {
                    s.position = parseTime(rq.optString("time"));
                }
                break;
            case "playbackClose":
                for (Stream s : playbacks(session)) {
                    stopStream(session, String.valueOf(s.channel), true);
                }
                break;
            case "getChannels": {
                JSONArray list = new JSONArray();
                synchronized (frontChannels) {
                    for (JSONObject c : frontChannels.values()) {
                        list.put(c);
                    }
                }
                rp.put("list", list);
                break;
            }
            case "getChannelStatus": {
                JSONArray list = new JSONArray();
                synchronized (frontChannels) {
                    for (JSONObject c : frontChannels.values()) {
                        list.put(new JSONObject().put("ch", c.optString("ch")).put("status", c.optString("status", "online")));
                    }
                }
                rp.put("list", list);
                break;
            }
            case "setChannels": {
                JSONArray list = new JSONArray(rq.optString("list", "[]"));
                synchronized (frontChannels) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject c = list.getJSONObject(i);
                        if ("delete".equals(c.optString("operate"))) {
                            frontChannels.remove(c.optString("ch"));
                        } else {
                            frontChannels.put(c.optString("ch"), c);
                        }
                    }
                }
                break;
            }
            case "startDownload": {
                String path = rq.optString("path");
                if (files.containsKey(path)) {
                    String task;
                    synchronized (this) {
                        task = String.valueOf(nextTask++);
                    }
                    downloads.put(task, path);
                    rp.put("task_id", task);
                } else {
                    rp.put("result", "failed");
                }
                break;
            }
            case "download": {
                String path = downloads.get(rq.optString("task_id"));
                rp.put("task_id", rq.optString("task_id"));
                if (path == null) {
                    rp.put("result", "failed");
                } else {
                    rp.put("data", Base64.getEncoder().encodeToString(files.get(path)));
                }
                break;
            }
            case "stopDownload":
                downloads.remove(rq.optString("task_id"));
                rp.put("task_id", rq.optString("task_id"));
                break;
            case "reboot":
            case "ptz":
            case "openAudio":
            case "closeAudio":
            case "talk":
            case "forceIFrame":
                break;
            default:
                rp.put("result", "unsupported");
                break;
        }
    }

    private static String groupOf(String cmd) {
        switch (cmd) {
            case "sdcardInfo":
                return "sdcard";
            case "getMirror":
                return "mirror";
            default:
                return cmd;
        }
    }

    private void copyGroup(JSONObject rp, String group) throws JSONException {
        Map<String, String> g = values.get(group);
        if (g != null) {
            for (Map.Entry<String, String> e : g.entrySet()) {
                rp.put(e.getKey(), e.getValue());
            }
        }
    }

    // ---- HTTP over command 902 ----

    private byte[] http(byte[] payload) {
        String text = new String(payload, StandardCharsets.ISO_8859_1);
        int sep = text.indexOf("\r\n\r\n");
        String head = sep >= 0 ? text.substring(0, sep) : text;
        byte[] body = sep >= 0 ? Arrays.copyOfRange(payload, sep + 4, payload.length) : new byte[0];
        String line = new String(head.split("\r\n")[0].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
        String[] parts = line.split(" ");
        String method = parts[0].toUpperCase(Locale.ENGLISH);
        String path = parts.length > 1 ? parts[1] : "/";
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        int status = 200;
        byte[] answer;
        if ("GET".equals(method)) {
            answer = cgi.containsKey(path) ? cgi.get(path) : defaults.get(path);
            if (answer == null) {
                status = 404;
                answer = responseStatus(path, "4", "invalid operation");
            }
        } else if ("DELETE".equals(method)) {
            cgi.remove(path);
            answer = responseStatus(path, "0", "OK");
        } else {
            cgi.put(path, body);
            answer = responseStatus(path, "0", "OK");
        }
        String type = answer.length > 0 && answer[0] == '{' ? "application/json"
                : answer.length > 0 && answer[0] == '<' ? "application/xml"
                : answer.length > 1 && (answer[0] & 0xFF) == 0xFF && (answer[1] & 0xFF) == 0xD8 ? "image/jpeg"
                : "application/octet-stream";
        String header = line + "\r\n" + "HTTP/1.1 " + (status == 200 ? "200 OK" : "404 Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n" + "Content-Length: " + answer.length + "\r\n\r\n";
        byte[] h = header.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[h.length + answer.length + 2];
        System.arraycopy(h, 0, out, 0, h.length);
        System.arraycopy(answer, 0, out, h.length, answer.length);
        out[out.length - 2] = '\r';
        out[out.length - 1] = '\n';
        return out;
    }

    private static byte[] responseStatus(String path, String code, String text) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResponseStatus><requestURL>" + path
                + "</requestURL><statusCode>" + code + "</statusCode><statusString>" + text
                + "</statusString></ResponseStatus>").getBytes(StandardCharsets.UTF_8);
    }

    // ---- records ----

    private static long parseTime(String text) {
        try {
            return new SimpleDateFormat(TIME_PATTERN, Locale.ENGLISH).parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private boolean hasRecordBetween(long start, long end) {
        for (String[] r : records) {
            if (parseTime(r[1]) > start && parseTime(r[0]) < end) {
                return true;
            }
        }
        return false;
    }

    private String monthBits(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        char[] bits = new char[c.getActualMaximum(Calendar.DAY_OF_MONTH)];
        Arrays.fill(bits, '0');
        String prefix = String.format(Locale.ENGLISH, "%04d%02d", year, month);
        for (String[] r : records) {
            if (r[0].startsWith(prefix)) {
                bits[Integer.parseInt(r[0].substring(6, 8)) - 1] = '1';
            }
        }
        return new String(bits);
    }

    private JSONArray dayRecords(String year, String month, String day) throws JSONException {
        String prefix = String.format(Locale.ENGLISH, "%04d%02d%02d", Integer.parseInt(year), Integer.parseInt(month),
                Integer.parseInt(day));
        List<String[]> day_ = new ArrayList<>();
        for (String[] r : records) {
            if (r[0].startsWith(prefix)) {
                day_.add(r);
            }
        }
        Collections.sort(day_, (a, b) -> a[0].compareTo(b[0]));
        JSONArray list = new JSONArray();
        for (String[] r : day_) {
            list.put(new JSONObject().put("start_time", r[0]).put("end_time", r[1]).put("type", r[2]));
        }
        return list;
    }

    // ---- video ----

    private List<Stream> playbacks(StandInDeviceHost.Session session) {
        List<Stream> list = new ArrayList<>();
        for (Stream s : streams.values()) {
            if (s.session == session && s.playback) {
                list.add(s);
            }
        }
        return list;
    }

    private void startStream(StandInDeviceHost.Session session, String channel, boolean playback, long start) {
        String key = session.handle + ":" + channel + (playback ? ":pb" : "");
        if (streams.containsKey(key)) {
            return;
        }
        Stream s = new Stream(session, Integer.parseInt(channel), playback);
        s.start = start;
        s.position = start;
        streams.put(key, s);
        s.start();
    }

    private void stopStream(StandInDeviceHost.Session session, String channel, boolean playback) {
        Stream s = streams.remove(session.handle + ":" + channel + (playback ? ":pb" : ""));
        if (s != null) {
            s.running = false;
        }
    }

    /**
     * Sends frames of one channel: a 20-byte head (channel, width, height, time stamp in seconds,
     * 1 for playback) and an I420 picture whose brightness pattern moves from frame to frame.
     * Playback time stamps count seconds from the start of the playback; a seek moves position.
     */
    private class Stream extends Thread {
        final StandInDeviceHost.Session session;
        final int channel;
        final boolean playback;
        volatile boolean running = true;
        volatile boolean paused;
        volatile long start;
        volatile long position;

        Stream(StandInDeviceHost.Session session, int channel, boolean playback) {
            super("stand-in stream " + did + ":" + channel);
            setDaemon(true);
            this.session = session;
            this.channel = channel;
            this.playback = playback;
        }

        @Override
        public void run() {
            int frame = 0;
            while (running && online && !session.closed) {
                if (!paused) {
                    int w = width;
                    int h = height;
                    byte[] payload = new byte[20 + w * h * 3 / 2];
                    StandInDeviceHost.putInt(payload, 0, channel);
                    StandInDeviceHost.putInt(payload, 4, w);
                    StandInDeviceHost.putInt(payload, 8, h);
                    int stamp = playback ? (int) ((position - start) / 1000) : (int) (System.currentTimeMillis() / 1000);
                    StandInDeviceHost.putInt(payload, 12, stamp);
                    StandInDeviceHost.putInt(payload, 16, playback ? 1 : 0);
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            payload[20 + y * w + x] = (byte) (x + y + frame * 4);
                        }
                    }
                    Arrays.fill(payload, 20 + w * h, payload.length, (byte) 128);
                    session.send(CMD_VIDEO_FRAME, payload);
                    frame++;
                    position += 1000 / Math.max(1, fps);
                }
                try {
                    Thread.sleep(1000 / Math.max(1, fps));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void put(JSONObject o, String key, String value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
