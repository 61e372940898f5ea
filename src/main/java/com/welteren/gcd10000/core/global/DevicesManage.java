/*
 * Facade of the P2P device SDK: the one object through which the app reaches cameras, recorders
 * and door devices. It keeps one PPCS session per device id and one reader thread per session.
 * Requests go out in order through a single sender thread as packets with a 16-byte header
 * (system code, command code, payload length, little-endian): 11 login, 200 device info,
 * 21 push subscription, 902 an HTTP request text and 901 a JSON command {"cmd": ...}; while
 * talking, 2 carries microphone audio (channel, then G.711 mu-law) to the device.
 * Command replies are handed to DevicesOperate.receiveCommand, which posts them on the RxBus and
 * calls receiveCmd here; receiveCmd answers 902 replies through the setting listener (with the tag
 * of the request, replies come in request order; a JPEG reply is stored as the device's screenshot)
 * and turns the others into the
 * "com.welteren.gcd10000.*" broadcasts the screens listen to. Video frames (command 1) go straight
 * to the IAVListeners registered for the device channel, or for channel 10000 (all channels);
 * audio frames (command 2) are played unless the device is muted (closeAudioDecode).
 * Local recordings are played through the FilePlayer SDK.
 */
package com.welteren.gcd10000.core.global;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;

import com.h264.FilePlay.FilePlaybackInterface;
import com.h264.FilePlay.FilePlayer;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.util.AudioCapturer;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.p2p.pppp_api.PPCS_APIs;
import com.welteren.core.AdpcmCodec;
import com.welteren.gcd10000.core.DevRetCallback.GetRecordInfoByDayListener;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.entity.ChannelStatus;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DevicesManage {

    private static final String TAG = "DevicesManage";
    private static final String ACTION = "com.welteren.gcd10000.";
    /**
     * Written into bytes 0 to 3 of every outgoing packet.
     */
    private static final int SYS_CODE = 0xFF0001A3;
    /**
     * Header layout: bytes 0 to 3 hold the system code, 4 to 5 the command code, and 12 to 15 the
     * payload length, all little-endian. Bytes 6 to 11 are sent as zero.
     */
    private static final int HEADER_SIZE = 16;
    private static final int CMD_VIDEO_FRAME = 1;
    private static final int CMD_AUDIO_FRAME = 2;
    private static final int CMD_JSON = 901;
    /** A listener registered under this channel gets every channel of its device. */
    private static final int ALL_CHANNELS = 10000;

    /** Reply command of a JSON request -> broadcast action (without the common prefix). */
    private static final Map<String, String> REPLY_ACTIONS = new HashMap<>();

    static {
        // Flat key/value list read two at a time below. A JSON reply whose "cmd" is not a key here
        // (closeVideo, talk, forceIFrame) produces no broadcast. recordByDay is answered through
        // its listener instead.
        String[] pairs = {
                "deviceCap", "RET_DEVICECAP", "netcfg", "RET_GET_NETCFG", "netcardInfo", "RET_GET_NETWORK_INFO",
                "wifiInfo", "RET_GET_WIFI_INFO", "setWifi", "RET_SET_WIFI_INFO", "apList", "RET_GET_AP_LIST",
                "enterAP", "RET_ENTER_AP_MODE", "reboot", "RET_REMOTE_REBOOT", "sdcardInfo", "RET_GET_SDCARD_INFO",
                "formatSD", "RET_FORMAT_SDCARD", "getMirror", "RET_GET_MIRROR_MODE", "setMirror", "RET_SET_MIRROR_MODE",
                "getQuality", "RET_GET_DEVICEQUALITY", "setQuality", "RET_SET_DEVICEQUALITY",
                "setTime", "RET_SET_DEVICETIME", "modifyPwd", "RET_MODIFY_PWD", "ptz", "RET_PTZ_NORMAL",
                "ptzPreset", "RET_PTZ_PRESET", "openVideo", "RET_OPENSTREAM", "openAudio", "RET_AUDIOSTART",
                "closeAudio", "RET_AUDIOSTOP", "recordByMonth", "RET_GET_RECORDINFO_BY_MONTH",
                "playbackStart", "RET_PLAYBACK_START", "playbackPause", "RET_PLAYBACK_PAUSE",
                "playbackSeek", "RET_PLAYBACK_SEEK", "playbackClose", "RET_PLAYBACK_CLOSE",
                "getChannels", "GET_FRONT_DEVICE_LIST", "getChannelStatus", "GET_FRONT_DEVICE_STATUS_LIST",
                "setChannels", "SET_FRONT_DEVICE_LIST", "startDownload", "START_DOWNLOAD",
                "download", "REMOTE_IMAGE_DOWNLOAD_FINISH", "stopDownload", "STOP_DOWNLOAD"};
        for (int i = 0; i < pairs.length; i += 2) {
            REPLY_ACTIONS.put(pairs[i], pairs[i + 1]);
        }
    }

    private static DevicesManage instance;

    /**
     * Listener of cmd902 replies, set through DevicesOperate.setCallBack.
     */
    static IReceiveSettingListener mSettingListener;
    /**
     * Listener of cmd902 replies of devices reached by address ("p6s---" ids).
     */
    private static IReceiveSettingListener protocolListener;

    public ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    /**
     * A single thread runs every request, and every connect, one at a time in call order. Packets
     * to a device therefore leave in the order the methods were called.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * One entry per device id. An entry is removed only by close, and only when it is still the
     * same Session object.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Keys are "did:channel". Each list holds the listeners of live and remote-playback frames.
     */
    private final Map<String, List<IAVListener>> avListeners = new ConcurrentHashMap<>();
    /**
     * Listeners of local file playback, which always reports channel 0.
     */
    private final Map<String, List<IAVListener>> localListeners = new ConcurrentHashMap<>();
    /**
     * Holds at most one entry, because startRecordByCallback clears the map before adding.
     */
    private final Map<String, Recording> recordings = new ConcurrentHashMap<>();
    /**
     * One pending day query per device. A newer query replaces the older listener, which then
     * never hears back.
     */
    private final Map<String, GetRecordInfoByDayListener> dayListeners = new ConcurrentHashMap<>();
    /**
     * Save path of a startDownload request, keyed by device until the reply names the task id.
     */
    private final Map<String, String> pendingSavePaths = new ConcurrentHashMap<>();
    /**
     * Keyed "did:task_id". An entry is removed when its download reply arrives or by stopDownload.
     */
    private final Map<String, String> downloadPaths = new ConcurrentHashMap<>();
    private final Map<String, LocalPlayback> localPlaybacks = new ConcurrentHashMap<>();
    /**
     * Created on the device's first audio frame and released by closeAudioDecode.
     */
    private final Map<String, AudioTrack> audioTracks = new ConcurrentHashMap<>();
    private final java.util.Set<String> muted = ConcurrentHashMap.newKeySet();
    /**
     * A single capturer, so only one talk session at a time, across all devices.
     */
    private final AudioCapturer talk = new AudioCapturer();
    /**
     * Result of the last PPCS_Connect per device: a handle (0 or more) or a negative error code.
     */
    private final Map<String, Integer> lastConnectError = new ConcurrentHashMap<>();
    /**
     * volatile because the sender and reader threads read it while the caller's thread sets it.
     */
    private volatile boolean initialized;

    private DevicesManage() {
    }

    public static synchronized DevicesManage getInstance() {
        if (instance == null) {
            instance = new DevicesManage();
        }
        return instance;
    }

    // ---------------------------------------------------------------- SDK life cycle

    public void initAll() {
        int ret = PPCS_APIs.PPCS_Initialize(new byte[0]);
        // An already-initialized library counts as success, so calling initAll twice leaves the
        // manager usable.
        initialized = ret == PPCS_APIs.ERROR_PPCS_SUCCESSFUL || ret == PPCS_APIs.ERROR_PPCS_ALREADY_INITIALIZED;
        LogUtil.logDebug(TAG, "initAll: " + ret);
    }

    public void deinitAll() {
        // Sessions are closed without lost(), so no offline broadcast is sent while shutting down.
        for (Session s : sessions.values()) {
            close(s);
        }
        for (String did : localPlaybacks.keySet()) {
            stopLocalPalyBack(did);
        }
        PPCS_APIs.PPCS_DeInitialize();
        initialized = false;
    }

    /**
     * @return the P2P library version as "a.b.c.d"
     */
    public String getVersion() {
        int v = PPCS_APIs.PPCS_GetAPIVersion();
        return ((v >> 24) & 0xFF) + "." + ((v >> 16) & 0xFF) + "." + ((v >> 8) & 0xFF) + "." + (v & 0xFF);
    }

    public void setCallBackByProtocol(IReceiveSettingListener listener) {
        protocolListener = listener;
    }

    // ---------------------------------------------------------------- connection

    /**
     * Connects when needed and answers GET_DEVICES_STATE with status 1 (online) or 2 (offline).
     * A device whose session was already open is also asked for its info, whose reply answers a
     * screen waiting on its status.
     */
    public void checkStatus(final String did) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Whether the session was open is read before session(), which would open one and
                // hide the difference.
                Session open = sessions.get(did);
                boolean wasOpen = open != null && open.open;
                Session s = session(did);
                // When the connect failed because the device has too many clients, TOO_MANY_CLIENT
                // replaces the status broadcast.
                if (s == null && tooMany(did)) {
                    return;
                }
                Intent intent = new Intent(ACTION + "GET_DEVICES_STATE");
                intent.putExtra("DID", did);
                intent.putExtra("status", s != null ? 1 : 2);
                broadcast(intent);
                // getDeviceInfo queues another task on the same sender, so it runs after this one.
                if (wasOpen) {
                    getDeviceInfo(did);
                }
            }
        });
    }

    public void disconnectDevice(final String did) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                Session s = sessions.get(did);
                if (s != null) {
                    close(s);
                }
            }
        });
    }

    public void verification(String did, String user, String pwd) {
        // Auth requests and replies use their own command code, not 901, so onReply handles them
        // outside the JSON reply table.
        send(did, P2PCmdCode.CMD_RET_AUTH, json("cmd", "auth", "user", user, "pwd", pwd), null);
    }

    public void verificationV2(String did, String user, String pwd, String shareInfo, String ownerType) {
        send(did, P2PCmdCode.CMD_RET_AUTH, json("cmd", "authV2", "user", user, "pwd", pwd, "share", shareInfo,
                "owner", ownerType), null);
    }

    public void getDeviceInfo(String did) {
        send(did, P2PCmdCode.CMD_RET_DEV_INFO, json("cmd", "deviceInfo"), null);
    }

    public void pushNotify(String did, String action) {
        send(did, P2PCmdCode.CMD_RET_MSG_NOTIFY, json("cmd", "pushNotify", "action", action), null);
    }

    // ---------------------------------------------------------------- HTTP over command 902

    /**
     * Sends an HTTP request text ("GET /path" or "PUT /path\r\n\r\nbody"); the reply reaches the
     * setting listener with this tag.
     */
    public void cmd902(String did, String request, String tag) {
        // Every 902 request queues a tag, "" when none is given. Replies are matched to tags
        // purely by order, so each request must add exactly one.
        send(did, P2PCmdCode.CMD_RET_902, request.getBytes(StandardCharsets.UTF_8), tag == null ? "" : tag);
    }

    /**
     * Same with a binary body sent after the request head.
     */
    public void cmd902(String did, String request, byte[] body) {
        byte[] head = request.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[head.length + body.length];
        System.arraycopy(head, 0, payload, 0, head.length);
        System.arraycopy(body, 0, payload, head.length, body.length);
        // This form queues the empty tag, which keeps the tag order in step with later requests.
        send(did, P2PCmdCode.CMD_RET_902, payload, "");
    }

    // ---------------------------------------------------------------- device settings

    public void getDeviceCap(String did) {
        command(did, "deviceCap");
    }

    public void getNetcfg(String did) {
        command(did, "netcfg");
    }

    public void getNetcardInfo(String did) {
        command(did, "netcardInfo");
    }

    public void getWifiInfo(String did, String mac) {
        command(did, "wifiInfo", "mac", mac);
    }

    public void setWifiInfo(String did, String mac, String ssid, String random, String param) {
        command(did, "setWifi", "mac", mac, "ssid", ssid, "random", random, "param", param);
    }

    public void getAPList(String did) {
        command(did, "apList");
    }

    public void enterAPMode(String did) {
        command(did, "enterAP");
    }

    public void remoteReboot(String did) {
        command(did, "reboot");
    }

    public void getSDcardInfo(String did) {
        command(did, "sdcardInfo");
    }

    public void formatSDcard(String did) {
        command(did, "formatSD");
    }

    public void getMirrorMode(String did, String channel) {
        command(did, "getMirror", "channel", channel);
    }

    public void setMirrorMode(String did, String channel, String mode) {
        command(did, "setMirror", "channel", channel, "mode", mode);
    }

    public void getDeviceImageQuality(String did, String channel) {
        command(did, "getQuality", "channel", channel);
    }

    public void setDeviceImageQuality(String did, int channel, String quality) {
        command(did, "setQuality", "channel", String.valueOf(channel), "quality", quality);
    }

    public void setDeviceSysTime(String did, GregorianCalendar calendar) {
        // Locale.ENGLISH keeps Latin digits. The time is written in the calendar's own zone, and
        // that zone's ID is sent along, for example "2:00 in Europe/Berlin".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(calendar.getTimeZone());
        command(did, "setTime", "time", format.format(calendar.getTime()), "timezone", calendar.getTimeZone().getID());
    }

    public void modifyPwd(String did, String user, String oldPwd, String newPwd) {
        command(did, "modifyPwd", "user", user, "old", oldPwd, "new", newPwd);
    }

    public void ptzNormal(String did, String channel, String command, String speed, String step, String action) {
        command(did, "ptz", "channel", channel, "command", command, "speed", speed, "step", step, "action", action);
    }

    public void ptzPreset(String did, String channel, String action, String index) {
        command(did, "ptzPreset", "channel", channel, "action", action, "index", index);
    }

    public void getChanelList(String did, String channels) {
        command(did, "getChannels", "channels", channels);
    }

    public void getChanelStatusList(String did, String channels) {
        command(did, "getChannelStatus", "channels", channels);
    }

    public void setChanelList(String did, String channels, String list) {
        command(did, "setChannels", "channels", channels, "list", list);
    }

    // ---------------------------------------------------------------- live audio and video

    public void regAVListener(String did, int channel, IAVListener listener) {
        add(avListeners, did + ":" + channel, listener);
    }

    public void unregAVListener(String did, int channel, IAVListener listener) {
        remove(avListeners, did + ":" + channel, listener);
    }

    public void openVideoStream(String did, String channel, String quality, String reserve) {
        command(did, "openVideo", "channel", channel, "quality", quality);
    }

    public void closeVideoStream(String did, String channel) {
        command(did, "closeVideo", "channel", channel);
    }

    public void openAudioStream(String did, String channel) {
        command(did, "openAudio", "channel", channel);
    }

    public void closeAudioStream(String did, String channel) {
        command(did, "closeAudio", "channel", channel);
    }

    public void playAudioClose(String did, String channel, boolean playback) {
        // Sends the same closeAudio command as closeAudioStream, with the playback flag added as
        // "true" or "false".
        command(did, "closeAudio", "channel", channel, "playback", String.valueOf(playback));
    }

    /**
     * The audio of an open audio stream plays on the phone; closeAudioDecode mutes the device and
     * openAudioDecode plays it again.
     */
    public void openAudioDecode(String did) {
        muted.remove(did);
    }

    public void closeAudioDecode(String did) {
        // The track is released so muted audio stops at once. Frames that arrive after
        // openAudioDecode create a new track.
        muted.add(did);
        AudioTrack track = audioTracks.remove(did);
        if (track != null) {
            track.release();
        }
    }

    public void startTalkByChannel(String did, int channel) {
        command(did, "talk", "channel", String.valueOf(channel), "action", "open");
    }

    public void stopTalkByChannel(String did, int channel) {
        command(did, "talk", "channel", String.valueOf(channel), "action", "close");
    }

    /**
     * "start" sends the microphone to the device as G.711 mu-law audio frames until "stop".
     */
    public void speak(final String did, String action) {
        // The talk command is sent on every call. Capture starts only on "start" when not already
        // running; "stop" ends the one shared capture whatever the device.
        command(did, "talk", "action", action);
        if ("start".equals(action) && !talk.isRunning()) {
            talk.setOnAudioFrameCapturedListener(new AudioCapturer.AudioFrameListener() {
                @Override
                public void onRecordStart() {
                }

                @Override
                public void onAudioFrame(short[] samples) {
                    // The encoder expects 16-bit little-endian bytes, so the samples are laid out
                    // that way first.
                    byte[] pcm = new byte[samples.length * 2];
                    ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
                    // Payload: a 4-byte channel field left zero, then one mu-law byte per sample.
                    // For example, 160 samples give 320 PCM bytes, 160 mu-law bytes, and a
                    // 164-byte payload.
                    byte[] payload = new byte[4 + samples.length];
                    byte[] ulaw = new byte[pcm.length];
                    AdpcmCodec.G711U_AudioEncode(ulaw, new int[1], pcm, pcm.length);
                    System.arraycopy(ulaw, 0, payload, 4, samples.length);
                    // Each captured frame goes through the sender queue with no tag, so it is
                    // ordered with other requests to that device.
                    send(did, CMD_AUDIO_FRAME, payload, null, null);
                }

                @Override
                public void onMaxSizeReached() {
                }

                @Override
                public void onRecordFinished() {
                }
            });
            talk.startCapture();
        } else if ("stop".equals(action)) {
            talk.stopCapture();
        }
    }

    /**
     * Asks the device for a key frame on this channel (used when a recording starts).
     */
    public void forceIFrame(String did, int channel) {
        command(did, "forceIFrame", "channel", String.valueOf(channel));
    }

    /**
     * Hands every frame of the channel to the listener: onVideoInit before the first one, then
     * onVideoCallback, until stopRecordByCallback.
     */
    public void startRecordByCallback(String did, int channel, OnRecordingListener listener) {
        // Only one channel can be recorded at a time; starting a new recording drops the earlier
        // one.
        recordings.clear();
        recordings.put(did + ":" + channel, new Recording(listener));
    }

    public void stopRecordByCallback() {
        recordings.clear();
    }

    // ---------------------------------------------------------------- remote playback

    public void getRecordinfoByMonth(String did, String channelMask, String type, String year, String month) {
        command(did, "recordByMonth", "channelMask", channelMask, "type", type, "year", year, "month", month);
    }

    public void getRecordInfoByDay(final String did, String channelMask, String type, String year, String month,
            String day, final GetRecordInfoByDayListener listener) {
        // Stored before sending so that a fast reply finds its listener.
        dayListeners.put(did, listener);
        Runnable fail = new Runnable() {
            @Override
            public void run() {
                // remove(did, listener) succeeds only while this very listener is still pending.
                // onFail is therefore not called after a reply, or for a listener that a newer
                // query replaced.
                if (dayListeners.remove(did, listener)) {
                    listener.onFail();
                }
            }
        };
        // Sent through send rather than command, so the failure hook can run when the device
        // cannot be reached.
        if (!send(did, CMD_JSON, json("cmd", "recordByDay", "channelMask", channelMask, "type", type, "year", year,
                "month", month, "day", day), null, fail)) {
            // send returns false when the SDK is not initialized or did is null. The failure is
            // then reported at once on the caller's thread.
            fail.run();
        }
    }

    /**
     * start and end as "yyyyMMdd HH:mm:ss"; frames come to the listeners of the channel with
     * time stamps counted in seconds from start.
     */
    public void playbackStart(String did, String channelMask, String type, String start, String end, int channel,
            String streamType) {
        command(did, "playbackStart", "channelMask", channelMask, "type", type, "start", start, "end", end,
                "channel", String.valueOf(channel), "stream", streamType);
    }

    public void playbackPause(String did, String pause) {
        command(did, "playbackPause", "pause", pause);
    }

    public void playbackSeek(String did, String time) {
        command(did, "playbackSeek", "time", time);
    }

    public void playbackClose(String did, int channel) {
        command(did, "playbackClose", "channel", String.valueOf(channel));
    }

    // ---------------------------------------------------------------- file downloads

    /**
     * Asks the device for a file; START_DOWNLOAD then carries the task id, and download(did, task,
     * "start") fetches the data into savePath.
     */
    public void startDownload(String did, String path, String type, String offset, String savePath) {
        // One pending save path per device. A second startDownload before the first reply
        // overwrites it.
        pendingSavePaths.put(did, savePath);
        command(did, "startDownload", "path", path, "type", type, "offset", offset);
    }

    public void download(String did, String taskId, String action) {
        command(did, "download", "task_id", taskId, "action", action);
    }

    public void stopDownload(String did, String taskId) {
        downloadPaths.remove(did + ":" + taskId);
        command(did, "stopDownload", "task_id", taskId);
    }

    // ---------------------------------------------------------------- local playback

    public void regAVListenerPlayBack(String did, int channel, IAVListener listener) {
        add(localListeners, did + ":" + channel, listener);
    }

    public void unregAVListenerPlayBack(String did, int channel, IAVListener listener) {
        remove(localListeners, did + ":" + channel, listener);
    }

    /**
     * @return the length of the recording in seconds, 0 when it cannot be read
     */
    public int getLocalPlayTotolTime(String did, String path) {
        FilePlayer player = new FilePlayer();
        // A handle of 0 means the file could not be opened, and the length is reported as 0.
        int handle = player.AVOpenFileDecoder(path.getBytes());
        if (handle == 0) {
            return 0;
        }
        final int[] total = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        player.SetFilePlaybackInterface(new FilePlaybackInterface() {
            @Override
            public void FilePlaybackCallback(int h, byte[] frame, int width, int height, int infoType, int infoValue) {
                if (infoType == 1) {
                    total[0] = infoValue;
                    latch.countDown();
                }
            }
        });
        // A separate player is started paused, only to get the length report (info type 1).
        player.AVFilePause(handle, 1);
        player.AVStartFilePlay(handle);
        try {
            // Waits at most 2 seconds. If no length arrives in time, total stays 0.
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The temporary player is stopped and closed whether or not the length arrived.
        player.AVStopFilePlay(handle);
        player.AVCloseFileDecoder(handle);
        return total[0];
    }

    public void startLocalPalyBack(String did, String path) {
        // Only one local playback per device; a running one is stopped first.
        stopLocalPalyBack(did);
        LocalPlayback p = new LocalPlayback(did, path);
        localPlaybacks.put(did, p);
        p.start();
    }

    public void stopLocalPalyBack(String did) {
        LocalPlayback p = localPlaybacks.remove(did);
        if (p != null) {
            p.player.AVStopFilePlay(p.handle);
            p.player.AVCloseFileDecoder(p.handle);
        }
    }

    /**
     * @return 0 when nothing plays, 1 while playing, 2 while paused
     */
    public int isLocalPlaying(String did) {
        LocalPlayback p = localPlaybacks.get(did);
        return p == null ? 0 : p.paused ? 2 : 1;
    }

    public void setLocalPause(String did, boolean pause) {
        LocalPlayback p = localPlaybacks.get(did);
        if (p != null) {
            p.paused = pause;
            p.player.AVFilePause(p.handle, pause ? 1 : 0);
        }
    }

    public void setLocalPlayAudio(String did, boolean on) {
        LocalPlayback p = localPlaybacks.get(did);
        if (p != null) {
            // The mute flag is the inverse of on: on sends 0, off sends 1.
            p.player.AVFileSetMute(p.handle, on ? 0 : 1);
        }
    }

    /**
     * While the user drags the seek bar, time stamps are held back.
     */
    public void setlocalPlaySeek(String did, boolean seeking) {
        LocalPlayback p = localPlaybacks.get(did);
        if (p != null) {
            p.seeking = seeking;
        }
    }

    /**
     * @param time a time stamp as the playback reported it, in seconds
     */
    public void localPlaySeekToTime(String did, int time) {
        LocalPlayback p = localPlaybacks.get(did);
        if (p != null && p.total > 0) {
            // Turns a reported stamp into a percent of the file length. For example, firstStamp +
            // 30 with total 120 gives 100 * 30 / 120 = 25. The result is clamped to 0 to 100.
            p.player.AVFileSeekPos(p.handle, Math.max(0, Math.min(100, 100 * (time - p.firstStamp) / p.total)));
        }
    }

    private class LocalPlayback implements FilePlaybackInterface {
        final String did;
        final String path;
        final FilePlayer player = new FilePlayer();
        final int handle;
        volatile boolean paused;
        volatile boolean seeking;
        /**
         * File length in seconds, set by the player's type 1 callback. Seeking is ignored while it
         * is still 0.
         */
        volatile int total;
        /** Time stamps are reported from this base, so the first one is not 0. */
        final int firstStamp = (int) (System.currentTimeMillis() / 1000);

        LocalPlayback(String did, String path) {
            this.did = did;
            this.path = path;
            handle = player.AVOpenFileDecoder(path.getBytes());
            player.SetFilePlaybackInterface(this);
        }

        void start() {
            // A file that could not be opened is reported finished at once, so the screen does not
            // wait.
            if (handle == 0) {
                finish();
            } else {
                player.AVStartFilePlay(handle);
            }
        }

        @Override
        public void FilePlaybackCallback(int h, byte[] frame, int width, int height, int infoType, int infoValue) {
            // Info types: 1 is the length, 2 a decoded frame (infoValue is its second in the
            // file), 3 the end of the file.
            if (infoType == 1) {
                total = infoValue;
            } else if (infoType == 2) {
                // Only listeners of channel 0 and of ALL_CHANNELS get local frames.
                for (IAVListener l : listeners(localListeners, did, 0)) {
                    l.updateMoreYUVFrame(did, 0, frame, width, height, 0, "0");
                    // While seeking is set, stamps are held back so the seek bar is not moved
                    // under the user's finger.
                    if (!seeking) {
                        // Adding firstStamp (epoch seconds) keeps the stamp above 1000, which
                        // listeners read as absolute time.
                        l.updateMoreDataAVInfoDate(did, 0, firstStamp + infoValue, (byte) 0);
                    }
                }
            } else if (infoType == 3) {
                // After stopLocalPalyBack, or after a replacement under the same did, the map no
                // longer holds this object. A late end-of-file callback then neither closes the
                // decoder again nor broadcasts.
                if (localPlaybacks.remove(did, this)) {
                    player.AVCloseFileDecoder(handle);
                    finish();
                }
            }
        }

        private void finish() {
            Intent intent = new Intent(ACTION + "LOCAL_PLAYBACK_FINISH");
            intent.putExtra("DID", did);
            intent.putExtra("VIDEO_URL", path);
            broadcast(intent);
        }
    }

    // ---------------------------------------------------------------- replies

    /**
     * Called by DevicesOperate for every command reply; buf is only passed for 902.
     */
    public static void receiveCmd(String did, int sysCode, int cmdCode, int length, String result, byte[] buf) {
        getInstance().onReply(did, cmdCode, result, buf);
    }

    private void onReply(String did, int cmdCode, String result, byte[] buf) {
        try {
            switch (cmdCode) {
                case P2PCmdCode.CMD_RET_902: {
                    Session s = sessions.get(did);
                    // The tag is taken before the JPEG check, so a screenshot reply still uses up
                    // its tag and later replies keep their own.
                    String tag = s == null ? null : s.tags.poll();
                    if (buf != null && HttpResponseParser.isJpegResponse(result)) {
                        saveScreenshot(did, buf);
                        break;
                    }
                    // Devices with "p6s---" ids use the protocol listener when one is set; all
                    // other devices use mSettingListener.
                    IReceiveSettingListener listener = did.startsWith("p6s---") && protocolListener != null
                            ? protocolListener : mSettingListener;
                    if (listener != null) {
                        // The tag is "" when no 902 request of this session is waiting.
                        listener.getSetConfigByHttp(did, result, tag == null ? "" : tag);
                    }
                    break;
                }
                case P2PCmdCode.CMD_RET_AUTH: {
                    JSONObject o = new JSONObject(result);
                    // The reply's own "cmd" chooses between RET_AUTHV2 and RET_AUTH.
                    Intent intent = new Intent(ACTION + ("authV2".equals(o.optString("cmd")) ? "RET_AUTHV2" : "RET_AUTH"));
                    intent.putExtra("DID", did);
                    intent.putExtra("result", o.optString("auth"));
                    // -1 when the reply carries no numeric resultCode.
                    intent.putExtra("resultCode", o.optInt("resultCode", -1));
                    broadcast(intent);
                    break;
                }
                case P2PCmdCode.CMD_RET_DEV_INFO: {
                    Intent intent = new Intent(ACTION + "RET_DEVICEINFO");
                    putExtras(intent, did, new JSONObject(result));
                    // Set after putExtras, so "ok" replaces any "result" field in the reply.
                    intent.putExtra("result", "ok");
                    broadcast(intent);
                    break;
                }
                case CMD_JSON:
                    onJsonReply(did, new JSONObject(result));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is only logged, and no broadcast is sent for it.
            LogUtil.reportException(e);
        }
    }

    private void onJsonReply(String did, JSONObject o) throws JSONException {
        String cmd = o.optString("cmd");
        boolean ok = "ok".equals(o.optString("result"));
        if ("recordByDay".equals(cmd)) {
            GetRecordInfoByDayListener listener = dayListeners.remove(did);
            // No listener means the query already failed, was answered, or was replaced, so the
            // reply is dropped.
            if (listener == null) {
                return;
            }
            if (!ok) {
                listener.onFail();
                return;
            }
            List<RecordListVO> list = new ArrayList<>();
            JSONArray records = o.optJSONArray("records");
            // A successful reply with no "records" array yields an empty list, not a failure.
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject r = records.getJSONObject(i);
                list.add(new RecordListVO(r.optString("start_time"), r.optString("end_time"), r.optString("type")));
            }
            listener.onSuccess(list);
            return;
        }
        if ("startDownload".equals(cmd)) {
            // The pending path is used up even by a failed reply, so the next startDownload starts
            // fresh.
            String savePath = pendingSavePaths.remove(did);
            if (ok && savePath != null) {
                downloadPaths.put(did + ":" + o.optString("task_id"), savePath);
            }
        } else if ("download".equals(cmd)) {
            String savePath = downloadPaths.remove(did + ":" + o.optString("task_id"));
            // When the file cannot be written, the broadcast result becomes "failed".
            if (ok && savePath != null && !save(savePath, Base64.decode(o.optString("data"), Base64.DEFAULT))) {
                o.put("result", "failed");
            }
            // resultCode is 0 only for "ok". For example, a write error gives -1.
            o.put("resultCode", "ok".equals(o.optString("result")) ? 0 : -1);
            // The file data is removed so the broadcast does not carry the file contents.
            o.remove("data");
        }
        String action = REPLY_ACTIONS.get(cmd);
        if (action == null) {
            return;
        }
        Intent intent = new Intent(ACTION + action);
        putExtras(intent, did, o);
        broadcast(intent);
    }

    /**
     * Copies the reply fields into the intent: lists become the entity lists the screens read,
     * "resultCode" an int, everything else text.
     */
    private static void putExtras(Intent intent, String did, JSONObject o) throws JSONException {
        intent.putExtra("DID", did);
        String cmd = o.optString("cmd");
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // "cmd" is skipped; the action already names the command.
            if ("cmd".equals(key)) {
                continue;
            }
            JSONArray array = o.optJSONArray(key);
            // optInt gives 0 when resultCode is missing or not a number.
            if ("resultCode".equals(key)) {
                intent.putExtra(key, o.optInt(key));
            } else if ("network".equals(key) && array != null) {
                ArrayList<NetworkVO> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject n = array.getJSONObject(i);
                    list.add(new NetworkVO(n.optString("type"), n.optString("mac"), n.optString("ip"),
                            n.optString("netmask"), n.optString("gw"), n.optString("dns1")));
                }
                intent.putExtra(key, list);
            } else if ("apList".equals(key) && array != null) {
                ArrayList<APListVO> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject a = array.getJSONObject(i);
                    list.add(new APListVO(a.optString("ssid"), a.optString("signal")));
                }
                intent.putExtra(key, list);
            } else if ("list".equals(key) && array != null && "getChannelStatus".equals(cmd)) {
                ArrayList<ChannelStatus> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    list.add(new ChannelStatus(c.optString("ch"), c.optString("status")));
                }
                intent.putExtra(key, list);
            } else if ("list".equals(key) && array != null) {
                ArrayList<ChannalInfo> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    list.add(new ChannalInfo(c.optString("devicename"), c.optString("uid"), c.optString("ipc_address"),
                            c.optString("ch"), c.optString("port"), c.optString("username"), c.optString("password"),
                            c.optString("proto"), c.optString("status", "connected")));
                }
                intent.putExtra(key, list);
            } else {
                // Any other value, including nested objects, goes in as text; a missing value
                // becomes "".
                intent.putExtra(key, o.optString(key));
            }
        }
        if ("getQuality".equals(cmd)) {
            intent.putExtra("imageQuality", new ImageQualityVO(new ImageQualityVO.Video(o.optString("quality"))));
        }
    }

    /**
     * A JPEG reply (a snapshot request) is stored as the device's screenshot, and
     * RET_SCREENSHOT_BY_HTTP tells the device list to reload it.
     */
    private void saveScreenshot(String did, byte[] packet) {
        // Scans from the end of the 16-byte packet header for the blank line (CRLF CRLF) that ends
        // the HTTP head.
        int start = HEADER_SIZE;
        while (start + 3 < packet.length && !(packet[start] == '\r' && packet[start + 1] == '\n'
                && packet[start + 2] == '\r' && packet[start + 3] == '\n')) {
            start++;
        }
        // ISO-8859-1 maps each byte to one char, so indexes in head match byte offsets.
        String head = new String(packet, HEADER_SIZE, start - HEADER_SIZE, StandardCharsets.ISO_8859_1);
        start += 4;
        // When no blank line is found, start ends past the data, length comes out 0 or less, and
        // no bitmap is decoded.
        int length = packet.length - start;
        int at = head.indexOf("Content-Length:");
        if (at >= 0) {
            int end = head.indexOf("\r\n", at);
            // 15 skips "Content-Length:". The value is capped by the bytes actually present; for
            // example, Content-Length 5000 with 6000 body bytes gives 5000.
            length = Math.min(length, Integer.parseInt(head.substring(at + 15, end < 0 ? head.length() : end).trim()));
        }
        Bitmap bitmap = length > 0 ? BitmapFactory.decodeByteArray(packet, start, length) : null;
        // The bitmap may be null here; the broadcast result follows whatever
        // saveScreenshotByDevice returns.
        boolean saved = MediaManager.saveScreenshotByDevice(MyApplication.getInstance(), did, 0, bitmap, "");
        Intent intent = new Intent(ACTION + "RET_SCREENSHOT_BY_HTTP");
        intent.putExtra("DID", did);
        intent.putExtra("result", saved ? "ok" : "failed");
        intent.putExtra("resultCode", saved ? 0 : -1);
        broadcast(intent);
    }

    private static boolean save(String path, byte[] data) {
        File file = new File(path);
        // Missing folders are created so the write does not fail on a new path.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            LogUtil.reportException(e);
            return false;
        }
    }

    // ---------------------------------------------------------------- frames

    private void onVideoFrame(Session s, byte[] packet) {
        // Payload layout: channel, width, height, stamp and playback flag, 4 bytes each, then the
        // I420 picture.
        int channel = le32(packet, HEADER_SIZE);
        int width = le32(packet, HEADER_SIZE + 4);
        int height = le32(packet, HEADER_SIZE + 8);
        int stamp = le32(packet, HEADER_SIZE + 12);
        boolean playback = le32(packet, HEADER_SIZE + 16) == 1;
        int offset = HEADER_SIZE + 20;
        // The picture is copied out, so listeners keep an array that the next packet does not
        // reuse.
        byte[] yuv = new byte[packet.length - offset];
        System.arraycopy(packet, offset, yuv, 0, yuv.length);
        int codeRate = s.rate(yuv.length);
        for (IAVListener l : listeners(avListeners, s.did, channel)) {
            l.updateMoreYUVFrame(s.did, channel, yuv, width, height, codeRate, "0");
            // Time stamps go out only for remote-playback frames; live frames carry none.
            if (playback) {
                l.updateMoreDataAVInfoDate(s.did, channel, stamp, (byte) 0);
            }
        }
        // The recording gets the same frame after the listeners.
        Recording r = recordings.get(s.did + ":" + channel);
        if (r != null) {
            r.frame(yuv, width, height);
        }
    }

    /** An audio frame: channel (4 bytes), then G.711 mu-law samples (8 kHz mono), played unless muted. */
    private void onAudioFrame(Session s, byte[] packet) {
        // Muted devices are dropped before a track is created, so no audio output is opened for
        // them.
        if (muted.contains(s.did)) {
            return;
        }
        AudioTrack track = audioTracks.get(s.did);
        if (track == null) {
            // 8 kHz mono 16-bit is 16000 bytes per second, so the 3200-byte buffer holds 200 ms.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM);
            track.play();
            audioTracks.put(s.did, track);
        }
        int offset = HEADER_SIZE + 4;
        // Each mu-law byte decodes to one 16-bit sample. For example, 160 bytes become 320 PCM
        // bytes.
        byte[] pcm = new byte[(packet.length - offset) * 2];
        AdpcmCodec.G711U_AudioDecode(pcm, packet, offset, packet.length - offset);
        track.write(pcm, 0, pcm.length);
    }

    /**
     * Frames of a device reached through Protocol_APIs, whose stream handle is the session
     * handle; type 1 carries an I420 picture.
     */
    public void onProtocolFrame(int handle, byte[] data, int size, int type, int width, int height, int timeStamp) {
        // Only type 1 frames that hold a whole I420 picture are passed on. For example, 640x480
        // needs 460800 bytes.
        if (type != 1 || size < width * height * 3 / 2) {
            return;
        }
        // The frame goes to every session whose handle equals the stream handle.
        for (Session s : sessions.values()) {
            if (s.handle == handle) {
                byte[] yuv = new byte[size];
                System.arraycopy(data, 0, yuv, 0, size);
                // Protocol frames are always delivered as channel 0.
                for (IAVListener l : listeners(avListeners, s.did, 0)) {
                    l.updateMoreYUVFrame(s.did, 0, yuv, width, height, s.rate(size), "0");
                }
            }
        }
    }

    private static List<IAVListener> listeners(Map<String, List<IAVListener>> map, String did, int channel) {
        List<IAVListener> list = new ArrayList<>();
        List<IAVListener> one = map.get(did + ":" + channel);
        List<IAVListener> all = map.get(did + ":" + ALL_CHANNELS);
        if (one != null) {
            list.addAll(one);
        }
        // When channel is ALL_CHANNELS itself, both lookups give the same list, so it is added
        // once.
        if (all != null && channel != ALL_CHANNELS) {
            list.addAll(all);
        }
        return list;
    }

    private static void add(Map<String, List<IAVListener>> map, String key, IAVListener listener) {
        List<IAVListener> list = map.get(key);
        if (list == null) {
            // Copy-on-write lets reader threads iterate while screens register or unregister.
            list = new CopyOnWriteArrayList<>();
            map.put(key, list);
        }
        // A null listener only creates the empty list, and registering a listener twice keeps one
        // entry.
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    private static void remove(Map<String, List<IAVListener>> map, String key, IAVListener listener) {
        List<IAVListener> list = map.get(key);
        if (list != null) {
            list.remove(listener);
        }
    }

    private static class Recording {
        final OnRecordingListener listener;
        final long startNanos = System.nanoTime();
        int frameNo;

        Recording(OnRecordingListener listener) {
            this.listener = listener;
        }

        void frame(byte[] yuv, int width, int height) {
            // onVideoInit comes once, before the first frame, with that frame's size.
            if (frameNo == 0) {
                listener.onVideoInit(0, width, height);
            }
            // Times are microseconds since startRecordByCallback. Every frame is reported as type
            // 1, with frameNo counting 0, 1, 2 and so on.
            listener.onVideoCallback(0, 1, (System.nanoTime() - startNanos) / 1000, width, height, yuv, yuv.length,
                    frameNo++, "");
        }
    }

    // ---------------------------------------------------------------- sessions and packets

    private class Session {
        final String did;
        final int handle;
        volatile boolean open = true;
        /** Tags of the 902 requests not answered yet, oldest first. */
        final Queue<String> tags = new ConcurrentLinkedQueue<>();
        private long rateStart = System.currentTimeMillis();
        private int rateBytes;
        private int rate;

        Session(String did, int handle) {
            this.did = did;
            this.handle = handle;
        }

        /** Counts received frame bytes and returns the rate of the last full second in KB/s. */
        synchronized int rate(int bytes) {
            rateBytes += bytes;
            long now = System.currentTimeMillis();
            if (now - rateStart >= 1000) {
                // Whole KB times 1000 over the elapsed milliseconds. For example, 300000 bytes in
                // 1200 ms gives 292 * 1000 / 1200 = 243 KB/s. Until a second has passed, the
                // previous rate is returned.
                rate = (int) (rateBytes / 1024 * 1000 / (now - rateStart));
                rateBytes = 0;
                rateStart = now;
            }
            return rate;
        }
    }

    private boolean command(String did, String cmd, String... params) {
        // "cmd" and its name go first, then the caller's key/value pairs.
        String[] pairs = new String[params.length + 2];
        pairs[0] = "cmd";
        pairs[1] = cmd;
        System.arraycopy(params, 0, pairs, 2, params.length);
        return send(did, CMD_JSON, json(pairs), null);
    }

    private static byte[] json(String... pairs) {
        JSONObject o = new JSONObject();
        try {
            // A trailing key without a value is dropped, and a null value is sent as "".
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                o.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
            }
        } catch (JSONException e) {
            LogUtil.reportException(e);
        }
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private boolean send(String did, int cmdCode, byte[] payload, String tag) {
        return send(did, cmdCode, payload, tag, null);
    }

    /**
     * Queues a packet for the device; false when the SDK is not initialized. unreachable, if
     * given, runs when no session to the device can be opened.
     */
    private boolean send(final String did, final int cmdCode, final byte[] payload, final String tag,
            final Runnable unreachable) {
        // true only means the packet was queued. Delivery failures show up later as an offline
        // broadcast.
        if (!initialized || did == null) {
            return false;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Connecting happens here on the sender thread, so a slow connect delays later
                // requests to every device.
                Session s = session(did);
                if (s == null) {
                    // Reports TOO_MANY_CLIENT when that was the cause of the failure.
                    tooMany(did);
                    if (unreachable != null) {
                        unreachable.run();
                    }
                    return;
                }
                // For example, a 30-byte payload gives a 46-byte packet with 30 in bytes 12 to 15.
                byte[] packet = new byte[HEADER_SIZE + payload.length];
                putLe32(packet, 0, SYS_CODE);
                packet[4] = (byte) cmdCode;
                packet[5] = (byte) (cmdCode >> 8);
                putLe32(packet, 12, payload.length);
                System.arraycopy(payload, 0, packet, HEADER_SIZE, payload.length);
                // The tag is queued before writing, so a quick reply always finds it.
                if (tag != null) {
                    s.tags.add(tag);
                }
                // A negative result drops the session and broadcasts the device as offline.
                int ret = PPCS_APIs.PPCS_Write(s.handle, (byte) 0, packet, packet.length);
                if (ret < 0) {
                    LogUtil.logError(TAG, "write to " + did + " failed: " + ret);
                    lost(s);
                }
            }
        });
        return true;
    }

    /** The open session of the device, connecting first when there is none. */
    private Session session(String did) {
        Session s = sessions.get(did);
        if (s != null && s.open) {
            return s;
        }
        if (!initialized) {
            return null;
        }
        // The connect result is stored whether it succeeded or failed, so tooMany sees only the
        // latest attempt.
        int handle = PPCS_APIs.PPCS_Connect(did, (byte) 1, 0);
        lastConnectError.put(did, handle);
        if (handle < 0) {
            LogUtil.logDebug(TAG, "connect " + did + ": " + handle);
            return null;
        }
        final Session session = new Session(did, handle);
        // The session is stored before its reader starts, so replies and sends find it.
        sessions.put(did, session);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(session);
            }
        }, "p2p reader " + did);
        // A daemon reader does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
        return session;
    }

    /** Tells the app when the last connect failed because the device serves too many clients. */
    private boolean tooMany(String did) {
        Integer error = lastConnectError.get(did);
        if (error == null || error != PPCS_APIs.ERROR_PPCS_MAX_SESSION) {
            return false;
        }
        Intent intent = new Intent(ACTION + "TOO_MANY_CLIENT");
        intent.putExtra("DID", did);
        broadcast(intent);
        return true;
    }

    private void readLoop(Session s) {
        byte[] header = new byte[HEADER_SIZE];
        while (s.open) {
            int ret = read(s, header, 0, HEADER_SIZE, true);
            // A timeout before any byte arrives just loops, so s.open is checked about once a
            // second.
            if (ret == 0) {
                continue;
            }
            if (ret < 0) {
                break;
            }
            int length = le32(header, 12);
            int cmdCode = (header[4] & 0xFF) | (header[5] & 0xFF) << 8;
            // A negative length is read as no payload.
            byte[] packet = new byte[HEADER_SIZE + Math.max(0, length)];
            System.arraycopy(header, 0, packet, 0, HEADER_SIZE);
            if (length > 0 && read(s, packet, HEADER_SIZE, length, false) < 0) {
                break;
            }
            // A bad frame or reply is logged and the loop keeps reading.
            try {
                if (cmdCode == CMD_VIDEO_FRAME) {
                    onVideoFrame(s, packet);
                } else if (cmdCode == CMD_AUDIO_FRAME) {
                    onAudioFrame(s, packet);
                } else {
                    // All other command codes go to DevicesOperate, which calls receiveCmd.
                    DevicesOperate.receiveCommand(s.did, packet);
                }
            } catch (RuntimeException e) {
                LogUtil.reportException(e);
            }
        }
        // Still open means the loop ended on a read error, not on close. The device is then
        // reported offline.
        if (s.open) {
            lost(s);
        }
    }

    /**
     * Reads len bytes into buf at off. With idle set, a timeout before the first byte returns 0 so
     * the caller can check whether the session is still wanted.
     */
    private static int read(Session s, byte[] buf, int off, int len, boolean idle) {
        int got = 0;
        byte[] part = new byte[len];
        while (got < len) {
            int[] size = {len - got};
            // size is in and out: the bytes wanted, then the bytes read. Each call waits up to
            // 1000 ms.
            int ret = PPCS_APIs.PPCS_Read(s.handle, (byte) 0, part, size, 1000);
            // Bytes that arrive before a timeout are kept, so a packet may be assembled over
            // several reads.
            System.arraycopy(part, 0, buf, off + got, size[0]);
            got += size[0];
            if (ret == PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                if (got == 0 && idle) {
                    return 0;
                }
                // A timeout in the middle of a packet keeps waiting while the session is open, and
                // gives up once it is closed.
                if (!s.open) {
                    return -1;
                }
            } else if (ret < 0) {
                return ret;
            }
        }
        return got;
    }

    /** The device went away: the session is dropped and the app is told the device is offline. */
    private void lost(Session s) {
        // Runs once per session; later calls find it closed and send nothing.
        if (!s.open) {
            return;
        }
        close(s);
        Intent intent = new Intent(ACTION + "GET_DEVICES_STATE");
        intent.putExtra("DID", s.did);
        intent.putExtra("status", 2);
        broadcast(intent);
    }

    private void close(Session s) {
        // open is cleared first so the reader loop stops and does not report the loss itself.
        s.open = false;
        // remove(did, s) keeps a newer session that has already replaced this one.
        sessions.remove(s.did, s);
        PPCS_APIs.PPCS_Close(s.handle);
    }

    private static void broadcast(Intent intent) {
        // Without the application instance, the broadcast is dropped.
        if (MyApplication.getInstance() != null) {
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(MyApplication.getInstance().getPackageName());
            MyApplication.getInstance().sendBroadcast(intent);
        }
    }

    private static void putLe32(byte[] b, int off, int v) {
        // Lowest byte first. For example, 0x12345678 is written as 78 56 34 12.
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }
}
