/*
 * Listens for device-layer broadcasts and turns them into updates of the shared FList device list,
 * follow-up commands to DevicesManage and download control. register attaches one receiver for ten
 * actions to the application context, and each broadcast is dispatched on its action, with the
 * device id read from the "DID" extra. Auth results go through handleAuthResult, which records
 * password validity and, on success, sends further queries to the device. Download start and
 * finish broadcasts share DownloadTaskManager state through two synchronized methods. Exceptions
 * raised while handling are reported through LogUtil, not thrown.
 */
package com.megvii.cubelive.devicestate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.welteren.gcd10000.core.global.CmdBean.DeviceVideoListInfo;
import com.welteren.gcd10000.core.global.CmdBean.DeviceVideoOneInfo;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.DeviceListStore;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.download.DownloadTaskManager;
import com.megvii.cubelive.push.ImageDownloadThread;
import com.megvii.cubelive.rxbus.RxBus;

public class DeviceEventReceiver {

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static DeviceEventReceiver instance;

    public static DeviceEventReceiver getInstance() {
        if (instance == null) {
            instance = new DeviceEventReceiver();
        }
        return instance;
    }

    /**
     * The same receiver object is passed to both register and unregister, so unregister removes
     * exactly what register added.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // May be null for actions that carry no "DID" extra; GET_SET_CONFIG_BY_HTTP reads its
            // id from "deviceId" instead.
            String did = intent.getStringExtra("DID");
            // A null FList is treated as possible; most branches return before touching it, but
            // the RET_AUTHV2 path calls handleAuthResult first.
            FList flist = FList.getInstance();
            try {
                switch (action) {
                    case "com.welteren.gcd10000.RET_AUTHV2":
                        // For V2 the result is applied unconditionally; the RET_AUTH case below
                        // can then apply it a second time for a listed device with empty share
                        // info.
                        handleAuthResult(intent);
                        // falls through: the RET_AUTH check runs as well
                    case "com.welteren.gcd10000.RET_AUTH":
                        if (flist == null) return;
                        DeviceInfo info = flist.getDeviceInfoById(did);
                        // A RET_AUTH result is applied only to listed devices whose share
                        // attribute is empty; all others return without changes.
                        if (info == null || !TextUtils.isEmpty(info.getShare_attr1Info()))
                            return; // only devices without share info
                        handleAuthResult(intent);
                        break;
                    case "com.welteren.gcd10000.TOO_MANY_CLIENT":
                        if (flist == null) return;
                        DeviceInfo i = flist.getDeviceInfoById(did);
                        if (i == null) return;
                        // Both the flag and state code 7 are set here; handleAuthResult clears the
                        // flag again on the next auth result for this device.
                        flist.setTooMany(did, true);
                        flist.setState(did, 7);
                        break;
                    case "com.welteren.gcd10000.GET_DEVICES_STATE":
                        if (flist == null) return;
                        // A missing extra defaults to 0, which takes the else branch below and is
                        // stored as the state.
                        int status = intent.getIntExtra("status", 0);
                        LogUtil.logDebug("vcLog", "GET_DEVICES_STATE did:" + did + " status:" + status);
                        DeviceInfo info3 = flist.getDeviceInfoById(did);
                        if (info3 == null) return;
                        if (1 == status) {//在线
                            if (info3.isOnline()) {//已经鉴权过了,还是在线则不需要鉴权了,刷新UI
                                flist.setState(did, status);//在线
                            } else {
                                if (info3.isSupporShare()) {//支持分享,鉴权v2
                                    // Guest devices are verified as "GUE", all others as "OWN",
                                    // together with the stored share attribute.
                                    String ownerType = info3.isGuest() ? "GUE" : "OWN";
                                    DevicesManage.getInstance().verificationV2(did, info3.getUserName(), info3.getPassWord(), info3.getShare_attr1Info(), ownerType);
                                } else {//不支持鉴权v1
                                    DevicesManage.getInstance().verification(did, info3.getUserName(), info3.getPassWord());
                                }
                            }
                        } else {
                            // Any status other than 1 is stored unchanged and starts no
                            // verification, e.g. status 0 becomes state 0.
                            flist.setState(did, status);
                        }

                        break;
                    case "com.welteren.gcd10000.RET_DEVICEINFO":
                        if (flist == null) return;
                        DeviceInfo info1 = flist.getDeviceInfoById(did);
                        if (info1 == null) return;


                        // validPwd is set by handleAuthResult, so the status becomes 1 only when
                        // an earlier auth for this device returned "ok".
                        if (info1.validPwd) {
                            info1.setStatus(1);
                        }
                        String channel = intent.getStringExtra("channel");
                        String dev_type = intent.getStringExtra("dev_type");
                        String version = intent.getStringExtra("version");
                        String model = intent.getStringExtra("model");

                        // Without a channel nothing is saved, but the status change above has
                        // already been made.
                        if (channel == null) return;

                        // A non-numeric channel throws NumberFormatException, which the outer
                        // catch reports, skipping both saves; "4" is stored as 4.
                        int channelint = Integer.parseInt(channel);
                        // The same values go to the persistent local device store and to the
                        // in-memory FList entry.
                        DeviceListStore.saveLocalDevice(did, channelint,
                                dev_type, version, model);
                        flist.setChannelAndDevType(did, channelint,
                                dev_type, version, model);

                        break;
                    case "com.welteren.gcd10000.RET_DEVICECAP":
                        if (flist == null) return;
                        String openMask = intent.getStringExtra("support_mask_for_realstream");
                        String ap = intent.getStringExtra("wifi");//yes
                        String ptz = intent.getStringExtra("ptz");//yes
                        String sd = intent.getStringExtra("sd");//yes
                        String audio = intent.getStringExtra("audio");//yes
                        String twoWayAudio = intent.getStringExtra("two_way_audio");//yes
                        // Each capability is set only when its extra is exactly "yes"; any other
                        // or missing value leaves the earlier flag untouched, so this branch does
                        // not clear capabilities.
                        if ("yes".equals(audio)) flist.setAudio(did, true);
                        if ("yes".equals(sd)) flist.setSD(did, true);
                        if ("yes".equals(ptz)) flist.setPTZ(did, true);
                        if ("yes".equals(openMask)) flist.setOpenMask(did, true);
                        if ("yes".equals(ap)) {
                            DeviceInfo info2 = flist.getDeviceInfoById(did);
                            // Returning here for an unknown device also skips the two-way audio
                            // check below.
                            if (info2 == null) return;
                            info2.isAPDevice = true;
                        }
                        if ("yes".equals(twoWayAudio)) flist.setTwoWayAudio(did, true);
                        break;
                    case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                        String deviceId = intent.getStringExtra("deviceId");
                        String strings = intent.getStringExtra("http");
                        // The body is extracted from the raw response for XML parsing, while the
                        // path test below runs on the whole response text.
                        String newdid = HttpResponseParser.extractBody(strings);
                        if (!TextUtils.isEmpty(strings)) {
                            if (strings.contains("/ISAPI/ContentMgmt/InputProxy/channels/status")) {
                                com.google.gson.reflect.TypeToken<DeviceVideoListInfo> aa = new com.google.gson.reflect.TypeToken<DeviceVideoListInfo>() {
                                };
                                // The list form is tried first; when it yields null, the
                                // single-channel form is parsed instead.
                                DeviceVideoListInfo video_list = JsonUtil.parseXml(newdid, aa.getType());
                                if (video_list != null) {//初始化有没有视频列表
                                    if (flist == null) return;
                                    flist.setHasVideoList(deviceId, video_list);
                                } else {//拔插识别
                                    com.google.gson.reflect.TypeToken<DeviceVideoOneInfo> bb = new com.google.gson.reflect.TypeToken<DeviceVideoOneInfo>() {
                                    };
                                    DeviceVideoOneInfo video_one = JsonUtil.parseXml(newdid, bb.getType());
                                    // Only a single channel reported as online is applied.
                                    if (video_one != null && "true".equals(video_one.getInputProxyChannelStatusList().getInputProxyChannelStatus().getOnline())) {
                                        if (flist == null) return;
                                        // The channel id is passed on reduced by one, e.g. id "3"
                                        // becomes 2.
                                        int c_num = Integer.valueOf(video_one.getInputProxyChannelStatusList().getInputProxyChannelStatus().getId());
                                        FList.getInstance().setHasVideoList(deviceId, c_num - 1);
                                    }
                                }

                            }
                        }
                        break;
                    case "com.welteren.gcd10000.START_DOWNLOAD":
                        startDownload(intent);
                        break;
                    case "com.welteren.gcd10000.DOWNLOAD":

                        break;
                    case "com.welteren.gcd10000.STOP_DOWNLOAD":
                        break;
                    case "com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH":
                        // The stop runs before the post, so subscribers to "rxbus_push_img_update"
                        // receive the finished intent after the stop command has been issued.
                        stopDownload(intent);
                        RxBus.getInstance().post("rxbus_push_img_update", intent);
                        break;
                }
            } catch (Exception e) {
                LogUtil.reportException(e);
            }

        }
    };


    /**
     * Registers for all ten actions dispatched in onReceive; exceptions from registration are
     * reported, not thrown.
     */
    public void register() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.welteren.gcd10000.RET_AUTH");
            filter.addAction("com.welteren.gcd10000.RET_AUTHV2");
            filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
            filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
            filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
            filter.addAction("com.welteren.gcd10000.START_DOWNLOAD");
            filter.addAction("com.welteren.gcd10000.DOWNLOAD");
            filter.addAction("com.welteren.gcd10000.STOP_DOWNLOAD");
            filter.addAction("com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH");
            filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
            // From Android 13 the receiver is registered as not exported, so broadcasts sent by
            // other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MyApplication.getInstance().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                MyApplication.getInstance().registerReceiver(receiver, filter);
            }

        } catch (Exception e) {
            LogUtil.reportException(e);
        }

    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * case is caught and reported here.
     */
    public void unregister() {
        try {
            if (receiver != null) {
                MyApplication.getInstance().unregisterReceiver(receiver);
            }

        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Synchronized on this instance together with stopDownload, so start and stop do not
     * interleave their DownloadTaskManager updates.
     */
    private synchronized void startDownload(final Intent mintent) {
        try {
            String ret = mintent.getStringExtra("result");
            // A result other than "ok", including a missing one, stops the pending thread and
            // marks the manager stopped without starting anything.
            if (!"ok".equals(ret)) {
                LogUtil.logDebug("vcLog_test_", "ThreadRecvImage 333333 startDownLoad ret: no ok");
                DownloadStopper.stop(DownloadTaskManager.getInstance().getPendingThread());
                DownloadTaskManager.getInstance().setStopped(true);
                return;
            }

            String did = mintent.getExtras().getString("DID", "");
            String thread_taskid = mintent.getExtras().getString("task_id", "");
            // A missing device id or task id is handled like a failed result.
            if (TextUtils.isEmpty(did) || TextUtils.isEmpty(thread_taskid)) {
                DownloadStopper.stop(DownloadTaskManager.getInstance().getPendingThread());
                DownloadTaskManager.getInstance().setStopped(true);
                return;
            }

            LogUtil.logDebug("vcLog_test_", "ThreadRecvImage 333333 startDownLoad ret: " + did + " thread_taskid:" + thread_taskid);

            // A task id equal to the current one is treated as a repeat and ignored, e.g. a second
            // START_DOWNLOAD for task "12" while "12" is active sends no second start.
            if (thread_taskid.equals(DownloadTaskManager.getInstance().getTaskId())) {
                LogUtil.logDebug("vcLog_test_", "ThreadRecvImage 333333 ReDownLoad ret: " + did + " thread_taskid:" + thread_taskid);
                return;
            }
            // The stopped flag is cleared and the task id recorded before the start command is
            // sent, so the repeat check above sees this task.
            DownloadTaskManager.getInstance().setStopped(false);
            DownloadTaskManager.getInstance().setTaskId(thread_taskid);
            DevicesManage.getInstance().download(did, thread_taskid, "start");

            LogUtil.logDebug("vcLog", "start" + mintent.getExtras().toString());
        } catch (Exception e) {
            LogUtil.reportException(e);
        }

    }

    /**
     * Acts on the thread held by DownloadTaskManager, not on the intent's extras; the intent is
     * used only by the caller's RxBus post.
     */
    private synchronized void stopDownload(final Intent mintent) {
        try {
            ImageDownloadThread object = DownloadTaskManager.getInstance().getThread();
            if (object != null) {
                object.refreshLoadedState();
                String thread_taskid = object.getTaskId();
                // Without a task id no stop is sent and the stopped flag is left unchanged.
                if (TextUtils.isEmpty(thread_taskid)) return;
                LogUtil.logDebug("vcLog_test_", "ThreadRecvImage 444444 stopDownload " + (object).getDid() + "    thread_taskid:" + thread_taskid);
                DevicesManage.getInstance().stopDownload(object.getDid(), thread_taskid);
                // Marked stopped only after the stop command is sent for the thread's device and
                // task.
                DownloadTaskManager.getInstance().setStopped(true);
            }

        } catch (Exception e) {
            LogUtil.reportException(e);
        }

    }

    /**
     * Clears the too-many-clients flag for every result, then branches on "result": "ok" marks the
     * password valid and queries the device, and any other value marks it invalid and sets a state
     * code.
     */
    private void handleAuthResult(Intent intent) {
        String did = intent.getStringExtra("DID");
        String result = intent.getStringExtra("result");
        FList.getInstance().setTooMany(did, false);
        DeviceInfo info = FList.getInstance().getDeviceInfoById(did);
        {
            if ("ok".equals(result)) {
                FList.getInstance().setValidPwd(did, true);
                // Three requests are sent in order: the status query, the device info request and
                // the channel-status query, the last one ending with a blank line.
                DevicesManage.getInstance().
                        cmd902(did, "GET /MVSDK/status", "GET /MVSDK/status");
                DevicesManage.getInstance().getDeviceInfo(did);
                DevicesManage.getInstance().
                        cmd902(did, "GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n",
                                "GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n");


            } else if (did.startsWith("p6s---")) {//单独处理p6s
                // A missing resultCode defaults to -1 and so falls into the state 6 branch.
                int resultCode = intent.getIntExtra("resultCode", -1);
                // For "p6s---" ids, codes 21 and 22 set state 5 and every other code sets state 6.
                if (resultCode == 21
                        || resultCode == 22) {
                    FList.getInstance().setValidPwd(did, false);
                    FList.getInstance().setState(did, 5);
                    if (info == null) return;

                } else {
                    FList.getInstance().setValidPwd(did, false);
                    FList.getInstance().setState(did, 6);
                    if (info == null) return;
                }
            } else {
                // Any other device id gets state 5 for every failed result, whatever its
                // resultCode.
                FList.getInstance().setValidPwd(did, false);
                FList.getInstance().setState(did, 5);
            }
        }
    }
}
