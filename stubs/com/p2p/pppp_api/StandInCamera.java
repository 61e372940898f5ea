/*
 * Stand-in camera / recorder of StandInDeviceHost. It answers the packets the app's device core
 * sends over a PPCS session:
 *  - 11 login: checks user and password ({"auth":"ok"} or "user"/"pwd" with resultCode 21/22);
 *  - 200 device info; 21 push subscription;
 *  - 902 HTTP requests ("METHOD /path\r\n\r\nbody"): PUT/POST store the body per path and answer a
 *    ResponseStatus, GET returns what was stored (or a default given with putDefault), else 404.
 *    The reply echoes the request line, then the HTTP response. /System/CloudUpgrade* requests run
 *    a cloud firmware upgrade from the firmware a test keeps (addFirmware; see cloudUpgrade);
 *  - 901 JSON commands {"cmd":...}: settings kept in named value groups (set(group,key,value)),
 *    streams, record lists, playback, file downloads and recorder channels.
 *    Alarm voice uploads, face pictures and door openings act on the stored scenes, face
 *    libraries and link-control list (see intellect);
 * Open video streams send I420 frames (command 1) of width x height at fps frames per second.
 * Open audio streams ("openAudio") send a 400 Hz tone as G.711 mu-law audio frames (command 2:
 * channel, then samples) every 40 ms; audio frames the app sends while talk is on are kept (heard).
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
    public static final int CMD_AUDIO_FRAME = 2;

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
    private final List<String> doorOpenings = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Object[]> held = new ArrayList<>();
    private boolean holding;
    private final List<StandInDeviceHost.Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final Map<String, Thread> audioStreams = new ConcurrentHashMap<>();
    private final java.io.ByteArrayOutputStream heard = new java.io.ByteArrayOutputStream();
    private volatile boolean talking;
    private final Map<String, String> downloads = new ConcurrentHashMap<>();
    private static final long DOWNLOAD_STEP = 4L << 20;
    private final List<String[]> firmwares = new CopyOnWriteArrayList<>();
    private volatile Upgrade upgrade;
    private volatile boolean downloadFails;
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
                + "<FunctionList><_4G>FALSE</_4G><cloud_upgrade>TRUE</cloud_upgrade></FunctionList>"
                + "<FunctionListAboutChannel><ChannelList><Channel ID=\"1\"><ColorNight>TRUE</ColorNight>"
                + "<IntelligentNight>FALSE</IntelligentNight><LightFilling>FALSE</LightFilling>"
                + "<MotionSenstive><High>true</High><Middle>true</Middle><Low>true</Low></MotionSenstive>"
                + "</Channel></ChannelList></FunctionListAboutChannel>"
                + "<SubHistoryStreamSupport>FALSE</SubHistoryStreamSupport></Device>");
        putSettingsDefaults();
    }

    /** A fresh camera's settings pages, in the documents the app PUTs back (channel 1). */
    private void putSettingsDefaults() {
        String blocks = "<TimeBlockList><TimeBlock_0>%1$s</TimeBlock_0><TimeBlock_1>%1$s</TimeBlock_1>"
                + "<TimeBlock_2>%1$s</TimeBlock_2><TimeBlock_3>%1$s</TimeBlock_3><TimeBlock_4>%1$s</TimeBlock_4>"
                + "<TimeBlock_5>%1$s</TimeBlock_5><TimeBlock_6>%1$s</TimeBlock_6></TimeBlockList>";
        String allDay = String.format(blocks, "111111111111111111111111111111111111111111111111");
        // The time in this default is taken once, when the camera is built, and never advances:
        // every later GET of /System/Time that nothing was stored for returns that same moment,
        // unlike a real camera clock.
        SimpleDateFormat now = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
        now.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        putDefault("/System/Time", "<Time><DateTimeFormat>YYYYMMDDThhmmss</DateTimeFormat><TimeFormat>24hour</TimeFormat>"
                + "<SystemTime>" + now.format(new java.util.Date()) + "</SystemTime></Time>");
        putDefault("/System/NTP", "<NTP><Enable>true</Enable><ServerName>pool.ntp.org</ServerName>"
                + "<TimeZone>CST-00:00:00</TimeZone><TimeSyncInterval>1</TimeSyncInterval></NTP>");
        putDefault("/System/DST", "<DST><Enable>false</Enable><Mode>date</Mode><TimeDifference>3600</TimeDifference>"
                + "<DateModeStart>20240331T020000</DateModeStart><DateModeStop>20241027T030000</DateModeStop>"
                + "<WeekModeStart>3-0-0-02-00-00</WeekModeStart><WeekModeStop>10-0-0-03-00-00</WeekModeStop></DST>");
        putDefault("/Network/Interfaces/1/IPAddress", "<IPAddress><ipVersion>v4</ipVersion><ipAddress>127.0.0.1</ipAddress>"
                + "<SubnetMask>255.0.0.0</SubnetMask><Gateway>127.0.0.1</Gateway><MacAddress>00:11:22:33:44:56</MacAddress>"
                + "<IPAdaptive>false</IPAdaptive><DHCP><Enable>false</Enable><Status>false</Status></DHCP>"
                + "<DNS><Enable>true</Enable><PrimaryDNS>127.0.0.1</PrimaryDNS><SecondaryDNS>127.0.0.1</SecondaryDNS></DNS></IPAddress>");
        putDefault("/Images/1/IrCutFilter", "<IrCutFillter><Mode>passivity</Mode><DayStartTime>07:00</DayStartTime>"
                + "<DayEndTime>19:00</DayEndTime><Sensitivity>50</Sensitivity><SwitchTime>10</SwitchTime>"
                + "<IrCutReverse>positive</IrCutReverse><ColorLastTime>10</ColorLastTime></IrCutFillter>");
        putDefault("/Images/1", "<Image><ID>1</ID><Scene><Support>false</Support><Mode>auto</Mode><LDC>false</LDC><Fog>false</Fog>"
                + "<FogValue>0</FogValue><Corridor>false</Corridor><Gamma>0</Gamma></Scene><Basic><powerLineFrequencyMode>50HZ"
                + "</powerLineFrequencyMode><NoiseReduce>50</NoiseReduce><BLC>false</BLC><WDR>false</WDR><FlipMode>off</FlipMode>"
                + "</Basic><Color><Mode>standard</Mode><Brightness>50</Brightness><Contrast>50</Contrast><Saturation>50</Saturation>"
                + "<Hue>50</Hue><Sharpness>50</Sharpness></Color><Exposure><IrisType>auto</IrisType><shutter>auto</shutter>"
                + "<Gain>50</Gain><Shuttermode>auto</Shuttermode></Exposure><WhiteBlance><Mode>auto</Mode><GainRed>50</GainRed>"
                + "<GainBlue>50</GainBlue></WhiteBlance></Image>");
        putDefault("/Pictures/1/OSD", "<OSD><DisplayName><Enable>true</Enable><PosX>10</PosX><PosY>10</PosY><Name>Camera</Name>"
                + "</DisplayName><DisplayTime><Enable>true</Enable><PosX>400</PosX><PosY>10</PosY></DisplayTime></OSD>");
        putDefault("/Pictures/1/Mosaic", "<Mosaic><Enable>false</Enable><MosaicRegionList></MosaicRegionList></Mosaic>");
        putDefault("/Pictures/1/Motion", "<Motion><Enable>false</Enable><Senstive>middle</Senstive><Trigger><Mail><Enable>false"
                + "</Enable></Mail><Ftp><Enable>false</Enable></Ftp><Push><Enable>true</Enable></Push><Snapshot><Enable>false"
                + "</Enable></Snapshot><Record><Enable>true</Enable></Record></Trigger><Schedule><AllDay>true</AllDay>"
                + allDay + "</Schedule><MotionRegionList></MotionRegionList></Motion>");
        StringBuilder regions = new StringBuilder("<MotionRegionListV2>");
        for (int row = 0; row < 12; row++) {
            regions.append("<RegionX_").append(row).append(">1111111111111111</RegionX_").append(row).append('>');
        }
        putDefault("/Pictures/1/Motion/RegionsV2", regions.append("</MotionRegionListV2>").toString());
        putDefault("/Streams/1/CapabilityV2", "<StreamCapability><MainStreamCapabilityList><MainStreamCapability><ID>1</ID>"
                + "<ResolutionWidth>1920</ResolutionWidth><ResolutionHeigth>1080</ResolutionHeigth><MaxFrameRate>25</MaxFrameRate>"
                + "<SubStreamCapabilityList><SubStreamCapability><ID>1</ID><ResolutionWidth>640</ResolutionWidth>"
                + "<ResolutionHeigth>360</ResolutionHeigth><MaxFrameRate>25</MaxFrameRate></SubStreamCapability>"
                + "</SubStreamCapabilityList></MainStreamCapability></MainStreamCapabilityList><CodecCapabilityList>"
                + "<streamCodecCapability><ID>1</ID><Codec>H.264</Codec></streamCodecCapability><streamCodecCapability><ID>2</ID>"
                + "<Codec>H.265</Codec></streamCodecCapability></CodecCapabilityList></StreamCapability>");
        String stream = "<StreamConfig><ID>%1$s</ID><StreamType>%2$s</StreamType><VideoCodecType>H.264</VideoCodecType>"
                + "<ResolutionWidth>%3$s</ResolutionWidth><ResolutionHeigth>%4$s</ResolutionHeigth><FrameRate>2500</FrameRate>"
                + "<BitrateType>VBR</BitrateType><Bitrate>%5$s</Bitrate><FixedQuality>3</FixedQuality><keyFrameInterval>50"
                + "</keyFrameInterval><Transport><RTSPURI>/%1$s</RTSPURI></Transport></StreamConfig>";
        putDefault("/Streams/1/1", String.format(stream, "1", "VideoAndAudio", "1920", "1080", "2048"));
        putDefault("/Streams/1/2", String.format(stream, "2", "Video", "640", "360", "512"));
        putDefault("/Streams/AudioStream", "<AudioStream><AudioInMethod>microphone</AudioInMethod><AudioInCodec>G711A"
                + "</AudioInCodec><AudioInVolume>50</AudioInVolume><AudioOutVolume>50</AudioOutVolume></AudioStream>");
        putDefault("/Record/1/RecordSchedule", "<RecordSchedule><StreamType>main</StreamType><Schedule><AllDay>true</AllDay>"
                + allDay + "</Schedule></RecordSchedule>");
        putDefault("/Snapshot/TimedCaptureCfg", "<TimedCaptureConfig><TimedCaptureFTP><Enable>false</Enable><TimeInterval>60"
                + "</TimeInterval></TimedCaptureFTP><TimedCaptureSD><Enable>false</Enable><TimeInterval>60</TimeInterval>"
                + "</TimedCaptureSD></TimedCaptureConfig>");
        putDefault("/System/AudioAlarmConfig", "<AudioAlarm><Enable>false</Enable><Type>alarm</Type><Delay>10</Delay>"
                + "<Volume>50</Volume></AudioAlarm>");
        putDefault("/Network/Email", "<EMail><Enable>false</Enable><SMTPServer></SMTPServer><SMTPPort>25</SMTPPort>"
                + "<SenderEmailAddress></SenderEmailAddress><AttachedSnapshot>false</AttachedSnapshot><RefreshIntervals>60"
                + "</RefreshIntervals><Topic></Topic><Message></Message><SMTPTLSConfig><SMTPTLS>off</SMTPTLS></SMTPTLSConfig>"
                + "<ReceiverList></ReceiverList></EMail>");
        putDefault("/Network/FTP", "<FTP><Enable>false</Enable><UserName></UserName><IPAddress></IPAddress><Port>21</Port>"
                + "<TransferContentTypeMask>1</TransferContentTypeMask><FTPMode>port</FTPMode><StorageDirectory>/</StorageDirectory>"
                + "<Status>false</Status></FTP>");
        putDefault("/Network/P2PV2", "<P2PList><P2P><ID>1</ID><UUID>" + did + "</UUID></P2P></P2PList>");
        set("sdcard", "formatStatus", "formatted");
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

    /** Firmware version the camera runs (of device info); a cloud upgrade changes it. */
    public String getVersion() {
        return version;
    }

    /** Firmware the upgrade server offers this camera; version as device info gives it ("2.0.1-20210301"). */
    public StandInCamera addFirmware(String name, String version, long size, String desc) {
        firmwares.add(new String[]{name, version, String.valueOf(size), desc});
        return this;
    }

    /** While set, a running firmware download fails at the next status query. */
    public StandInCamera setDownloadFails(boolean fails) {
        this.downloadFails = fails;
        return this;
    }

    /** Makes the camera answer the LAN search from this address. */
    public StandInCamera setLanIp(String ip) {
        this.lanIp = ip;
        return this;
    }

    /**
     * While held, answers to HTTP requests (902) wait, as on a slow link; releasing sends them in
     * order.
     */
    public synchronized StandInCamera holdAnswers(boolean hold) {
        holding = hold;
        if (!hold) {
            for (Object[] answer : held) {
                ((StandInDeviceHost.Session) answer[0]).send((Integer) answer[1], (byte[]) answer[2]);
            }
            held.clear();
        }
        return this;
    }

    private synchronized void reply(StandInDeviceHost.Session session, int cmd, byte[] data) {
        if (holding) {
            held.add(new Object[]{session, cmd, data});
        } else {
            session.send(cmd, data);
        }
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

    /** The mu-law audio received while talk was on. */
    public synchronized byte[] heard() {
        return heard.toByteArray();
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
                    reply(session, CMD_HTTP, http(payload));
                    break;
                case CMD_AUDIO_FRAME:
                    if (talking) {
                        synchronized (this) {
                            heard.write(payload, 4, payload.length - 4);
                        }
                    }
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
            // The serial number given here is always the DID itself; the MAC comes from the
            // "network" value group, so a test changes it with set("network", "mac", ...).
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
            // Only the stored values change: neither setWifi nor enterAP drops a session or alters
            // the network values, where a real camera would leave its current network.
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
                String ip = getConfigOrDefault("/Network/Interfaces/1/IPAddress");
                JSONObject wire = new JSONObject().put("type", "wire").put("mac", element(ip, "MacAddress"))
                        .put("ip", element(ip, "ipAddress")).put("netmask", element(ip, "SubnetMask"))
                        .put("gw", element(ip, "Gateway")).put("dns1", element(ip, "PrimaryDNS"));
                rp.put("network", new JSONArray().put(wireless).put(wire));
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
            // Formatting only resets the free space to the total; records, files and stored
            // settings stay, so record queries and downloads still find everything afterwards,
            // unlike a real format that erases recordings.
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
            // The time and zone are only stored in the "time" group; they change neither
            // /System/Time nor the stream time stamps, which follow the host clock.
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
                        list.put(new JSONObject().put("ch", c.optString("ch")).put("status", c.optString("status", "connected")));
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
            // Both are answered "ok" and do nothing: a reboot closes no session and resets no
            // state, and PTZ moves nothing, so the picture stays the same.
            case "reboot":
            case "ptz":
                break;
            case "openAudio":
                startAudio(session, Integer.parseInt(channel));
                break;
            case "closeAudio":
                audioStreams.remove(session.handle + ":" + channel);
                break;
            case "talk":
                talking = rq.optString("action").matches("open|start");
                break;
            // Acknowledged without effect, since the frames are raw pictures with no key frames to
            // force.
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
        String query = "";
        if (path.indexOf('?') >= 0) {
            query = path.substring(path.indexOf('?') + 1);
            path = path.substring(0, path.indexOf('?'));
        }
        int status = 200;
        requests.add(method + " " + path);
        byte[] answer = intellect(method, path, body);
        if (answer == null) {
            answer = cloudUpgrade(path, query, new String(body, StandardCharsets.UTF_8));
        }
        if (answer == null) {
            answer = act(method, path, new String(body, StandardCharsets.UTF_8));
        }
        if (answer != null) {
            // answered from the camera's own state
        } else if ("GET".equals(method)) {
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
        // the echo leaves out the request's protocol: HttpResponseParser takes the first "HTTP/1.1" as the status line
        String header = line.replaceFirst(" HTTP/1\\.[01]$", "") + "\r\n" + "HTTP/1.1 " + (status == 200 ? "200 OK" : "404 Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n" + "Content-Length: " + answer.length + "\r\n\r\n";
        byte[] h = header.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[h.length + answer.length + 2];
        System.arraycopy(h, 0, out, 0, h.length);
        System.arraycopy(answer, 0, out, h.length, answer.length);
        out[out.length - 2] = '\r';
        out[out.length - 1] = '\n';
        return out;
    }

    /**
     * Requests the camera acts on rather than stores: the disk list and its format, the video
     * channels' status (channels 1..n online), address checks, factory reset and test sends (which
     * need the stored mail / FTP server). Null: the plain store.
     */
    private byte[] act(String method, String path, String body) {
        if ("GET".equals(method) && "/Disk".equals(path)) {
            long total = Long.parseLong(get("sdcard", "total")) / 1024;
            long free = Long.parseLong(get("sdcard", "available")) / 1024;
            return ("<DiskList><Disk><DiskID>1</DiskID><DiskTypeName>" + get("sdcard", "sdcard_name") + "</DiskTypeName>"
                    + "<TotalCapacity>" + total + "</TotalCapacity><AvailableCapacity>" + free + "</AvailableCapacity>"
                    + "<DiskStorageType>record</DiskStorageType><DiskStorageAttribute>"
                    + ("rw".equals(get("sdcard", "status")) ? "readwrite" : "readonly") + "</DiskStorageAttribute>"
                    + "<DiskFormatStatus>" + get("sdcard", "formatStatus") + "</DiskFormatStatus></Disk></DiskList>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if ("GET".equals(method) && "/ISAPI/ContentMgmt/InputProxy/channels/status".equals(path)) {
            StringBuilder list = new StringBuilder("<InputProxyChannelStatusList>");
            for (int i = 1; i <= channels; i++) {
                list.append("<InputProxyChannelStatus><id>").append(i).append("</id><online>true</online></InputProxyChannelStatus>");
            }
            return list.append("</InputProxyChannelStatusList>").toString().getBytes(StandardCharsets.UTF_8);
        }
        if ("GET".equals(method)) {
            return null;
        }
        // Like the formatSD command, this leaves the records and files in place and only resets
        // the free space and the format status.
        if ("/Record/Format/Call".equals(path)) {
            set("sdcard", "available", get("sdcard", "total"));
            putDefault("/Network/P2PV2", "<P2PList><P2P><ID>1</ID><UUID>" + did + "</UUID></P2P></P2PList>");
        set("sdcard", "formatStatus", "formatted");
            return responseStatus(path, "0", "OK");
        }
        if (path.endsWith("/IPAddress")) {
            for (String name : new String[]{"ipAddress", "SubnetMask", "Gateway"}) {
                if (!isIpv4(element(body, name))) {
                    return responseStatus(path, "6", "Invalid XML Content");
                }
            }
        } else if (path.startsWith("/System/FactoryDefault")) {
            // Only the bodies stored per path are dropped, so the defaults answer again;
            // credentials, value groups, records, files and open sessions are kept, and no reboot
            // follows.
            cgi.clear();
            return responseStatus(path, "0", "OK");
        } else if ("/System/SendTestEmail".equals(path)) {
            String mail = getConfigOrDefault("/Network/Email");
            // No mail is sent: the answer depends only on whether the stored or default mail
            // document has a server, sender and receiver address filled in. The FTP test below
            // likewise only checks for a non-empty server address.
            boolean ready = !element(mail, "SMTPServer").isEmpty() && !element(mail, "SenderEmailAddress").isEmpty()
                    && !element(mail, "EmailAddress").isEmpty();
            return ready ? responseStatus(path, "0", "OK") : responseStatus(path, "5", "No mail server");
        } else if ("/System/SendTestFTP".equals(path)) {
            return element(getConfigOrDefault("/Network/FTP"), "IPAddress").isEmpty()
                    ? responseStatus(path, "5", "No FTP server") : responseStatus(path, "0", "OK");
        }
        return null;
    }

    private String getConfigOrDefault(String path) {
        byte[] b = cgi.containsKey(path) ? cgi.get(path) : defaults.get(path);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** Text of the first non-empty element of that name, or "". */
    private static String element(String xml, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + name + "(\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        while (m.find()) {
            if (m.group(2).trim().length() > 0) {
                return m.group(2).trim();
            }
        }
        return "";
    }

    private static boolean isIpv4(String text) {
        String[] parts = text.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests of the intelligent features: an alarm voice upload (POST /Audio/FileUpload: an
     * AudioInfo head, a blank line, the G.711 bytes) is kept and fills the fileName of the scene of
     * its audio_type in /Audio/Scenes; a face picture (POST /ISAPI/VCA/library/{id}/picture, a JPEG
     * body) is kept and counted in the pictureNumber of its library in /ISAPI/VCA/library; PUT
     * /ISAPI/AIScreen/linkControl opens the door of an output that the stored link-control list
     * enables (mode 1) for that channel, is noted in doorOpenings() and changes no setting.
     * Null: the plain store.
     */
    private byte[] intellect(String method, String path, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher picture = java.util.regex.Pattern.compile("/ISAPI/VCA/library/([^/]+)/picture").matcher(path);
        try {
            if ("POST".equals(method) && "/Audio/FileUpload".equals(path)) {
                String type = element(text, "audio_type");
                String scenes = getConfigOrDefault("/Audio/Scenes");
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<SceneInfo[^>]*>(.*?)</SceneInfo>",
                        java.util.regex.Pattern.DOTALL).matcher(scenes);
                while (m.find()) {
                    if (!type.isEmpty() && type.equals(element(m.group(1), "type"))) {
                        String scene = m.group(1).replaceAll("<fileName>[^<]*</fileName>|<fileName\\s*/>", "")
                                + "<fileName>alarm_" + type + ".g711u</fileName>";
                        putConfig("/Audio/Scenes", scenes.substring(0, m.start(1)) + scene + scenes.substring(m.end(1)));
                        putConfig("/Audio/File/" + type, Arrays.copyOfRange(body, text.indexOf("\r\n\r\n") + 4, body.length));
                        return responseStatus(path, "0", "OK");
                    }
                }
                return responseStatus(path, "4", "Invalid Operation");
            }
            if ("POST".equals(method) && picture.matches()) {
                JSONObject doc = new JSONObject(getConfigOrDefault("/ISAPI/VCA/library"));
                JSONObject list = doc.getJSONObject("FDLibraryList");
                JSONArray libraries = list.optJSONArray("FDLibraryInfo");
                if (libraries == null) {
                    libraries = new JSONArray().put(list.getJSONObject("FDLibraryInfo"));
                }
                for (int i = 0; i < libraries.length(); i++) {
                    JSONObject library = libraries.getJSONObject(i);
                    if (picture.group(1).equals(library.optString("id"))) {
                        if (body.length < 2 || (body[0] & 0xFF) != 0xFF || (body[1] & 0xFF) != 0xD8) {
                            return responseStatus(path, "6", "Invalid Content", "-2142437067");
                        }
                        int count = Integer.parseInt(library.optString("pictureNumber", "0")) + 1;
                        library.put("pictureNumber", String.valueOf(count));
                        putConfig("/ISAPI/VCA/library", doc.toString());
                        putConfig(path + "/" + count, body);
                        return responseStatus(path, "0", "OK");
                    }
                }
                return responseStatus(path, "4", "Invalid Operation");
            }
            if ("PUT".equals(method) && "/ISAPI/AIScreen/linkControl".equals(path)) {
                String kind = text.contains("<nvrSensorOut>") ? "nvrSensorOut" : "ipcSensorOut";
                String channel = element(text, "channel");
                String out = element(text, "id");
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<passLinkChannel>(.*?)</passLinkChannel>",
                        java.util.regex.Pattern.DOTALL).matcher(getConfigOrDefault(path));
                while (m.find()) {
                    java.util.regex.Matcher sensor = java.util.regex.Pattern.compile("<" + kind + ">(.*?)</" + kind + ">",
                            java.util.regex.Pattern.DOTALL).matcher(m.group(1));
                    if (channel.equals(element(m.group(1), "channle")) && sensor.find() && "1".equals(element(sensor.group(1), "mode"))
                            && sensor.group(1).matches("(?s).*<id>\\s*" + java.util.regex.Pattern.quote(out) + "\\s*</id>.*")) {
                        doorOpenings.add(channel + ":" + out);
                        return responseStatus(path, "0", "OK");
                    }
                }
                return responseStatus(path, "4", "Invalid Operation", "-2146762718");
            }
        } catch (JSONException | NumberFormatException e) {
            return responseStatus(path, "4", "Invalid Operation");
        }
        return null;
    }

    /**
     * The cloud firmware upgrade: the firmware list (after the app PUT /System/CloudUpgradeServerInfo;
     * "default" offers the newest kept firmware unless it runs already, "all" every one), download
     * start / status / terminate by passport, start upgrade (the camera then runs that version) and
     * its result. The download moves DOWNLOAD_STEP bytes at each status query. Null: not an upgrade path.
     */
    private byte[] cloudUpgrade(String path, String query, String body) {
        if (!path.startsWith("/System/CloudUpgrade") || path.endsWith("/CloudUpgradeServerInfo")) {
            return null;
        }
        java.util.regex.Matcher q = java.util.regex.Pattern.compile("Passport=([^&]*)").matcher(query);
        String passport = q.find() ? q.group(1) : element(body, "Passport");
        Upgrade u = upgrade != null && upgrade.passport.equals(passport) ? upgrade : null;
        if (path.endsWith("/CloudUpgradeFirmwareList")) {
            if (getConfig("/System/CloudUpgradeServerInfo") == null) {
                return responseStatus(path, "18015", "No upgrade server");
            }
            StringBuilder list = new StringBuilder("<FirmwareList>");
            for (String[] f : firmwares) {
                if (query.contains("VersionType=all") || (f == firmwares.get(firmwares.size() - 1) && !f[1].equals(version))) {
                    list.append("<Firmware><Name>").append(f[0]).append("</Name><Version>V").append(f[1].replace('-', ' '))
                            .append("</Version><TotalSize>").append(f[2]).append("</TotalSize><Desc>").append(f[3])
                            .append("</Desc></Firmware>");
                }
            }
            return list.append("</FirmwareList>").toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.endsWith("/CloudUpgradeDownloadStart")) {
            if (upgrade != null && u == null && upgrade.state == 1) {
                return responseStatus(path, "18032", "Downloading");
            }
            for (String[] f : firmwares) {
                if (f[0].equals(element(body, "FirmwareName"))) {
                    upgrade = new Upgrade(passport, f);
                    return responseStatus(path, "0", "OK");
                }
            }
            return responseStatus(path, "4", "Invalid Operation");
        }
        if (path.endsWith("/CloudUpgradeDownloadStatus")) {
            if (u != null && u.state == 1) {
                u.sent = Math.min(u.total, u.sent + DOWNLOAD_STEP);
                // Progress moves only when the status is polled, not with elapsed time: a firmware
                // of total 10,000,000 reads 4,194,304 and then 8,388,608 with state 1, and
                // 10,000,000 with state 2 on the third query; while downloadFails is set, the
                // first such query gives state 3 instead.
                u.state = downloadFails ? 3 : u.sent == u.total ? 2 : 1;
            }
            return ("<Status><Status>" + (u == null ? 0 : u.state) + "</Status><TotalSize>" + (u == null ? 0 : u.total)
                    + "</TotalSize><SentSize>" + (u == null ? 0 : u.sent) + "</SentSize><Passport>" + passport
                    + "</Passport></Status>").getBytes(StandardCharsets.UTF_8);
        }
        if (path.endsWith("/CloudUpgradeDownloadTerminate") && u != null) {
            upgrade = null;
            return responseStatus(path, "0", "OK");
        }
        if (path.endsWith("/CloudUpgradeStartUpgrade") && u != null && u.state == 2) {
            u.state = 4;
            // The upgrade completes at once: the new version is reported by device info from now
            // on, with no reboot and no session closed.
            version = u.firmware[1];
            return responseStatus(path, "0", "OK");
        }
        if (path.endsWith("/CloudUpgradeResult") && u != null) {
            return ("<UpgradeStatus><Status>" + (u.state == 4 ? 0 : 1) + "</Status><Passport>" + passport
                    + "</Passport><FirmwareName>" + u.firmware[0] + "</FirmwareName></UpgradeStatus>").getBytes(StandardCharsets.UTF_8);
        }
        return responseStatus(path, "4", "Invalid Operation");
    }

    /** A firmware download of the cloud upgrade; state as the download status reports it, 4 once upgraded. */
    private static class Upgrade {
        final String passport;
        final String[] firmware;
        final long total;
        long sent;
        int state = 1;

        Upgrade(String passport, String[] firmware) {
            this.passport = passport;
            this.firmware = firmware;
            this.total = Long.parseLong(firmware[2]);
        }
    }

    /** The HTTP requests (command 902) answered so far, as "METHOD /path", oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Door openings asked for with PUT /ISAPI/AIScreen/linkControl, as "channel:output", oldest first. */
    public List<String> doorOpenings() {
        return new ArrayList<>(doorOpenings);
    }

    private static byte[] responseStatus(String path, String code, String text, String subCode) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResponseStatus><requestURL>" + path
                + "</requestURL><statusCode>" + code + "</statusCode><statusString>" + text
                + "</statusString><subStatusCode>" + subCode + "</subStatusCode></ResponseStatus>").getBytes(StandardCharsets.UTF_8);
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

    private void startAudio(final StandInDeviceHost.Session session, final int channel) {
        final String key = session.handle + ":" + channel;
        Thread t = new Thread("stand-in audio " + did + ":" + channel) {
            @Override
            public void run() {
                byte[] pcm = new byte[640];
                for (int n = 0; audioStreams.get(key) == this && online && !session.closed; ) {
                    for (int i = 0; i < 320; i++, n++) {
                        // A synthesized sine stands in for microphone audio: 320 samples at 8000
                        // per second make 40 ms, matching the sleep below, and n keeps counting
                        // across frames so the tone runs on without a phase jump.
                        short v = (short) (8000 * Math.sin(2 * Math.PI * 400 * n / 8000));
                        pcm[2 * i] = (byte) v;
                        pcm[2 * i + 1] = (byte) (v >> 8);
                    }
                    byte[] ulaw = new byte[640];
                    com.welteren.core.AdpcmCodec.G711U_AudioEncode(ulaw, new int[1], pcm, pcm.length);
                    byte[] payload = new byte[4 + 320];
                    StandInDeviceHost.putInt(payload, 0, channel);
                    System.arraycopy(ulaw, 0, payload, 4, 320);
                    session.send(CMD_AUDIO_FRAME, payload);
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        if (audioStreams.putIfAbsent(key, t) == null) {
            t.start();
        }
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
                    // Frames are raw, unencoded I420, not the H.264 the stream settings name: for
                    // 320x180 that is 57,600 luma bytes plus 28,800 chroma bytes set to 128 (no
                    // colour), after the 20-byte head.
                    byte[] payload = new byte[20 + w * h * 3 / 2];
                    StandInDeviceHost.putInt(payload, 0, channel);
                    StandInDeviceHost.putInt(payload, 4, w);
                    StandInDeviceHost.putInt(payload, 8, h);
                    int stamp = playback ? (int) ((position - start) / 1000) : (int) (System.currentTimeMillis() / 1000);
                    StandInDeviceHost.putInt(payload, 12, stamp);
                    StandInDeviceHost.putInt(payload, 16, playback ? 1 : 0);
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // Playback sends the same synthetic picture as live video; the records
                            // only decide whether playbackStart succeeds, and nothing recorded is
                            // played.
                            payload[20 + y * w + x] = (byte) (x + y + frame * 4);
                        }
                    }
                    Arrays.fill(payload, 20 + w * h, payload.length, (byte) 128);
                    session.send(CMD_VIDEO_FRAME, payload);
                    frame++;
                    // Playback position advances by one frame interval per frame sent, 200 ms at 5
                    // fps, so playback time runs at real speed no matter how long the matching
                    // record is.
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
