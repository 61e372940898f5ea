/*
 * Shows the detail screen for one pushed alarm message, taken from MainActivity.chooseDevPushInfo:
 * device name, channel, time, event type, snapshot images and, for event type 14, the matched
 * library person's details. createView binds the views and registers a broadcast receiver.
 * initViews then fills in the text, sets row visibility per event type through configureLayout,
 * queues image downloads and loads the snapshots. Library details arrive asynchronously:
 * configureLayout sends two requests through SendCommand.cmd902, and the receiver parses each XML
 * reply as either person picture info or a library name. Download-finish broadcasts call
 * loadSnapshot again, and onHiddenChanged re-reads the chosen message and rebuilds every view each
 * time the fragment is shown.
 */
package com.megvii.cubelive.fragment;

import com.google.gson.reflect.TypeToken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.util.SendCommand;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.ImagePagerActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.DevPushInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.MessageBaselibInfo;
import com.megvii.cubelive.model.xmlconfig.MessageBaselibName;
import com.megvii.cubelive.util.CloudDevCache;
import com.megvii.cubelive.util.DeviceListStore;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.download.DownloadTaskManager;
import com.megvii.cubelive.prefs.UserPreferences;

import java.util.ArrayList;

/**
 * Acts as its own click listener for back, see-detail, live and playback; the snapshot image has a
 * separate anonymous listener that leads to the same path as see-detail.
 */
public class MonitoringMessageDetailFragment extends BaseFragment implements
        View.OnClickListener {

    private final static String TAG = "MonitoringMessageDetailFragment";
    private ImageView leftBackImage;
    private TextView titleText;
    private TextView baselibText;
    private TextView baselibUserNameText;
    private TextView eventTypeText;
    private ImageView devTypeImage;
    private FrameLayout tagSnapshotLayout;
    private ImageView sexImage;
    private TextView sexText;
    private TextView birthdayText;
    private ImageView snapshotImage;
    private ImageView baselibImage;
    private LinearLayout baselibLayout;
    private RelativeLayout baselibRelativeLayout;
    private LinearLayout sexLayout;
    private LinearLayout birthdayLayout;
    private FrameLayout scoreLayout;
    private LinearLayout userInfoLayout;
    private TextView userInfoText;
    private TextView scoreText;
    private TextView devNameText;
    private TextView devChannelText;
    private TextView snapshotTimeText;
    private LinearLayout playbackLayout;
    private LinearLayout liveLayout;
    private FrameLayout seeDetailLayout;
    /**
     * The message being shown; every method dereferences it directly, so it must be set before
     * initViews, the receiver or any click runs. It is replaced from MainActivity whenever the
     * fragment becomes visible again.
     */
    private DevPushInfo pushInfo;
    /**
     * Filled from pushInfo only when live or playback is opened, just before its DID, channel
     * count and nickname are handed to MainActivity.
     */
    private DeviceInfo deviceInfo;
    /**
     * Mirrors the last onHiddenChanged value so the receiver drops broadcasts while hidden; it
     * starts false, so a freshly created fragment handles them.
     */
    private boolean hidden = false;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(
                R.layout.activity_monitoring_message_detail, container, false);

        // 注册广播，在onDestroy中取消
        registerReceivers();

        // Reads the message chosen in MainActivity; the cast assumes the fragment is always hosted
        // by MainActivity.
        pushInfo = ((MainActivity) activity).chooseDevPushInfo;

        leftBackImage = (ImageView) view.findViewById(R.id.iv_left_back);
        titleText = (TextView) view.findViewById(R.id.tv_top_title);
        leftBackImage.setImageResource(R.drawable.top_back_left_selector);
        leftBackImage.setOnClickListener(this);
        titleText.setText(R.string.intellect_alarm_msg_detail);

        baselibText = (TextView) view.findViewById(R.id.tv_msg_detail_baeslib);
        baselibUserNameText = (TextView) view
                .findViewById(R.id.tv_msg_detail_baeslib_username);
        eventTypeText = (TextView) view.findViewById(R.id.tv_msg_type);
        devTypeImage = (ImageView) view.findViewById(R.id.img_dev_type);
        tagSnapshotLayout = (FrameLayout) view.findViewById(R.id.fl_tag_snapshot);

        sexImage = (ImageView) view.findViewById(R.id.img_msg_sex);
        sexText = (TextView) view.findViewById(R.id.tv_msg_sex);
        birthdayText = (TextView) view.findViewById(R.id.tv_msg_birthday);
        snapshotImage = (ImageView) view.findViewById(R.id.img_msg_detail_snapshot);

        baselibImage = (ImageView) view.findViewById(R.id.img_msg_detail_baselib);
        baselibLayout = (LinearLayout) view.findViewById(R.id.ll_msg_baselib);
        sexLayout = (LinearLayout) view.findViewById(R.id.ll_msg_sex);
        birthdayLayout = (LinearLayout) view.findViewById(R.id.ll_msg_birthday);
        baselibRelativeLayout = (RelativeLayout) view.findViewById(R.id.rl_msg_baselib);
        scoreLayout = (FrameLayout) view.findViewById(R.id.fl_score);

        scoreText = (TextView) view.findViewById(R.id.tv_score);
        userInfoLayout = (LinearLayout) view.findViewById(R.id.ll_msg_user_info);
        userInfoText = (TextView) view.findViewById(R.id.tv_msg_user_info);
        devNameText = (TextView) view.findViewById(R.id.tv_msg_dev_name);
        devChannelText = (TextView) view.findViewById(R.id.tv_msg_dev_channel);
        snapshotTimeText = (TextView) view.findViewById(R.id.tv_msg_snapshot_time);
        playbackLayout = (LinearLayout) view.findViewById(R.id.ll_msg_playback);
        liveLayout = (LinearLayout) view.findViewById(R.id.ll_msg_live);
        seeDetailLayout = (FrameLayout) view.findViewById(R.id.fl_msg_see_detail);

        seeDetailLayout.setOnClickListener(this);
        playbackLayout.setOnClickListener(this);
        liveLayout.setOnClickListener(this);

        // Tapping the snapshot runs the same checks and navigation as the see-detail button. For
        // type 100, which hides that button, it is the only way in.
        snapshotImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openSnapshotDetail();

            }
        });

        return view;
    }

    /**
     * Acts on only two of the actions registered in registerReceivers; every other action falls to
     * default and is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped while hidden. When the fragment is shown again, initViews
            // re-sends the requests and reloads the snapshots, so what was dropped is requested
            // afresh.
            if( hidden )
                return;

            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    try {
                        String devId = intent.getStringExtra("deviceId");
                        // Replies for other devices are skipped by comparing the reply's deviceId
                        // with the message's DID. A missing extra throws here and is caught below.
                        if (!devId.equals(pushInfo.getJsonCustom_content()
                                .getDID())) {
                            return;
                        }
                        String content = intent.getStringExtra("http");
                        String tag = intent.getStringExtra("tag");
                        // Any tag containing an ampersand is skipped; the requests sent from
                        // configureLayout carry TAG, which has none.
                        if (tag.contains("&")) {
                            return;
                        }
                        // Only the HTTP body is parsed; an empty or missing body ends handling.
                        String body = HttpResponseParser.extractBody(content);
                        if (TextUtils.isEmpty(body)) {
                            return;
                        }

                        // Both of configureLayout's requests reply through this same action, so
                        // the body is first tried as picture info, and the reply type is decided
                        // by which fields parse.
                        MessageBaselibInfo messageBaselibInfo = JsonUtil
                                .parseXml(
                                        body,
                                        new TypeToken<MessageBaselibInfo>() {
                                        }
                                                .getType());
                        if (messageBaselibInfo != null) {
                            // Non-null picture info marks the reply to the picture request.
                            // Otherwise the body is parsed again as library info, and only the
                            // library name is shown.
                            if (messageBaselibInfo.getPictureInfo() != null) {
                                showBaselibInfo(messageBaselibInfo);

                            } else {
                                MessageBaselibName baselibName = JsonUtil
                                        .parseXml(
                                                body,
                                                new TypeToken<MessageBaselibName>() {
                                                }
                                                        .getType());
                                if (baselibName != null
                                        && baselibName.getFDLibraryInfo() != null) {
                                    baselibText.setText(baselibName.getFDLibraryInfo()
                                            .getName());

                                }
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors and missing fields are reported instead of escaping
                        // onReceive.
                        LogUtil.reportException(e);
                    }
                    break;
                case "com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH":
                    // Runs on every image-download finish without checking which message it
                    // belongs to, reloading all snapshot views for the current pushInfo.
                    loadSnapshot();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Registers the receiver on the host activity, where it stays until onDestroy. Of these
     * actions, only the config reply and the image-download finish are acted on.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.START_DOWNLOAD");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        filter.addAction("com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH");

        // From API level TIRAMISU on, a receiver registered at runtime must declare its export
        // state; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }

    }

    /**
     * Guards run in order: the device must be in the cloud cache, the message must have an image
     * of kind 1, and that image must already be loaded or the device must be online. Each failure
     * shows its own toast and stops. Only after all three pass is the download queued and the
     * pager opened.
     */
    private void openSnapshotDetail() {
        if (!CloudDevCache.isCloudDevice(pushInfo.getJsonCustom_content()
                .getDID())) {
            ToastUtil.showToast(getContext(), getString(R.string.intellect_doorlimit_device_no_exist));
            return;
        }
        if (!pushInfo.getJsonCustom_content().getHasImgByType(1)) {
            // 推送没有图片时的处理
            ToastUtil.showToast(getContext(), getString(R.string.intellect_alarm_msg_panorama_nofound));
            return;
        }

        if (!pushInfo.checkIsLoadedImage(1) && !pushInfo.isOnline()) {
            ToastUtil.showToast(getContext(), getString(R.string.device_playback_device_offline));
            return;
        }

        // Queued even when the image is already loaded; whether that fetches again is decided
        // inside DownloadTaskManager.
        DownloadTaskManager.getInstance().downloadImage(pushInfo, 1);

        // Single-entry lists: the pager gets one path and one time, both for image 1.
        ArrayList<String> timeList = new ArrayList<>();
        ArrayList<String> urlList = new ArrayList<>();
        urlList.add(pushInfo.getSnapShotPath(1));
        timeList.add(pushInfo.getContentTime());
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putExtra("image_urls", urlList);
        intent.putExtra("image_index", 1);
        intent.putStringArrayListExtra("timeList", timeList);
        intent.putExtra("isfrom_msg", true);
        startActivity(intent);
        // Replaces the default activity transition with the platform fade in and fade out.
        activity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * Picks paths and placeholders by event type. Types 12 and 16 load path 0 into the snapshot.
     * Type 14 and any unlisted type also load path 2 into the library image. Types 20 to 23 and
     * 100 load path 1 with a type-specific placeholder. For example, type 22 loads
     * getSnapShotPath(1) into snapshotImage with car_over_warn and leaves baselibImage as it was.
     */
    private void loadSnapshot() {
        try {

            String currentImgUrl = null;
            switch (pushInfo.getEventType()) {
                case 12:
                case 16:

                    currentImgUrl = pushInfo.getSnapShotPath(0);
                    ImageLoadUtils.loadWithPlaceholder(activity, currentImgUrl, snapshotImage,
                            R.drawable.img_face);

                    break;
                case 14:

                    currentImgUrl = pushInfo.getSnapShotPath(0);
                    String baseImgUrl = pushInfo.getSnapShotPath(2);

                    ImageLoadUtils.loadWithPlaceholder(activity, currentImgUrl, snapshotImage,
                            R.drawable.img_face);
                    ImageLoadUtils.loadWithPlaceholder(activity, baseImgUrl, baselibImage,
                            R.drawable.img_face);
                    break;
                case 21:
                case 100:
                    currentImgUrl = pushInfo.getSnapShotPath(1);
                    ImageLoadUtils.loadWithPlaceholder(activity, currentImgUrl, snapshotImage,
                            R.drawable.man_in_warn);

                    break;
                case 20:

                    currentImgUrl = pushInfo.getSnapShotPath(1);
                    ImageLoadUtils.loadWithPlaceholder(activity, currentImgUrl, snapshotImage,
                            R.drawable.man_over_warn);

                    break;
                case 22:
                    currentImgUrl = pushInfo.getSnapShotPath(1);
                    ImageLoadUtils.loadWithPlaceholder(activity, currentImgUrl, snapshotImage,
                            R.drawable.car_over_warn);
                    break;
                case 23:
                    currentImgUrl = pushInfo.getSnapShotPath(1);
                    ImageLoadUtils.loadWithPlaceholder(activity, currentImgUrl, snapshotImage,
                            R.drawable.car_in_warn);
                    break;
                // Matches case 14, so unlisted event types also try to fill the library image.
                default:

                    currentImgUrl = pushInfo.getSnapShotPath(0);
                    String unknowBaseImgUrl = pushInfo.getSnapShotPath(2);
                    ImageLoadUtils.loadWithPlaceholder(activity, currentImgUrl, snapshotImage,
                            R.drawable.img_face);
                    ImageLoadUtils.loadWithPlaceholder(activity, unknowBaseImgUrl, baselibImage,
                            R.drawable.img_face);
                    break;
            }
        } catch (Exception e) {
            // Any exception is only logged at debug level; the views keep whatever they showed
            // before.
            LogUtil.logDebug("vcLog", e.getMessage());

        }

    }

    /**
     * Resets every toggled view to a baseline before the per-type changes. The reset matters
     * because onHiddenChanged reuses the same views for a different message, and rows opened for
     * one type would otherwise stay visible.
     */
    private void configureLayout() {
        baselibLayout.setVisibility(View.GONE);
        baselibRelativeLayout.setVisibility(View.INVISIBLE);
        tagSnapshotLayout.setVisibility(View.VISIBLE);
        userInfoLayout.setVisibility(View.VISIBLE);
        scoreLayout.setVisibility(View.GONE);
        seeDetailLayout.setVisibility(View.VISIBLE);

        // The type icon shows IPC when DeviceListStore knows the DID as an IPC device, and NVR in
        // every other case.
        boolean isIPC = DeviceListStore.isIpcDevice(pushInfo
                .getDid());
        devTypeImage.setImageResource(isIPC ? R.drawable.img_type_ipc
                : R.drawable.img_type_nvr);
        tagSnapshotLayout.setVisibility(View.VISIBLE);
        switch (pushInfo.getEventType()) {
            // Type 14 shows the library and score rows and asks the device for details. The
            // picture request puts param list entries 7 and 8 into the library and picture URL
            // segments; the library request uses entry 7 alone. The list needs at least nine
            // entries, or get(8) throws, which initViews catches. For example, entries 7 = "3" and
            // 8 = "15" give "GET /ISAPI/VCA/library/3/picture/15/info" followed by a blank line.
            case 14:
                baselibLayout.setVisibility(View.VISIBLE);
                baselibRelativeLayout.setVisibility(View.VISIBLE);
                scoreLayout.setVisibility(View.VISIBLE);

                scoreText.setText(pushInfo.getJsonCustom_content()
                        .getParam_score_str());

                // The trailing \r\n\r\n ends the request head, as HTTP requires.
                String cmd901 = String.format(
                        "GET /ISAPI/VCA/library/%s/picture/%s/info\r\n\r\n",
                        pushInfo.getJsonCustom_content().getParamList().get(7),
                        pushInfo.getJsonCustom_content().getParamList().get(8));
                // Both requests carry TAG, so the receiver's ampersand check lets their replies
                // through.
                SendCommand.cmd902(pushInfo.getJsonCustom_content().getDID(),
                        cmd901, TAG);

                String cmd900 = String.format(
                        "GET /ISAPI/VCA/library/%s\r\n\r\n",
                        pushInfo.getJsonCustom_content().getParamList().get(7));
                SendCommand.cmd902(pushInfo.getJsonCustom_content().getDID(),
                        cmd900, TAG);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 100:

                // These types hide the person rows and the snapshot tag; type 100 also hides
                // see-detail.
                userInfoLayout.setVisibility(View.GONE);
                userInfoText.setVisibility(View.GONE);
                baselibRelativeLayout.setVisibility(View.GONE);
                tagSnapshotLayout.setVisibility(View.GONE);
                if((pushInfo.getEventType() == 100)){
                    seeDetailLayout.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Fills name, gender and birth date from a parsed picture reply. Sex must equal "male" or
     * "female" exactly; anything else, including null, shows the unknown string and hides the
     * icon. In the birth date, every hyphen is replaced by a dot.
     */
    private void showBaselibInfo(MessageBaselibInfo messageBaselibInfo) {
        if (messageBaselibInfo != null) {
            baselibUserNameText.setText(messageBaselibInfo.getPictureInfo()
                    .getName());
            String sex;
            // Putting the constant first lets a null sex fall through instead of throwing.
            if ("male".equals(messageBaselibInfo.getPictureInfo().getSex())) {
                sex = getString(R.string.intellect_face_male);
                sexImage.setVisibility(View.VISIBLE);

            } else if ("female".equals(messageBaselibInfo.getPictureInfo()
                    .getSex())) {
                sex = getString(R.string.intellect_face_female);
                sexImage.setVisibility(View.VISIBLE);
            } else {
                sex = getString(R.string.intellect_face_unkonw);
                sexImage.setVisibility(View.GONE);
            }

            sexText.setText(sex);
            birthdayText.setText(messageBaselibInfo.getPictureInfo()
                    .getBornTime().replace("-", "."));
        }

    }

    /**
     * Sets the fields every message shares, then row visibility per event type. It needs the views
     * bound by createView, and it runs again from onHiddenChanged each time the fragment is shown.
     */
    @Override
    protected void initViews() { // 加载视图

        devNameText.setText(pushInfo.getDevNickName());
        // 第几个通道
        devChannelText.setText(pushInfo.getContentDevChannelName());
        snapshotTimeText.setText(pushInfo.getContentTime()); // 时间
        eventTypeText.setText(pushInfo.getShowEventType()); // 事件类型
        userInfoLayout.setVisibility(View.VISIBLE);
        userInfoText.setVisibility(View.GONE);

        // Defaults the library name line to the event label. Type 14 replaces it with the unknown
        // string, which stays until a picture reply reaches showBaselibInfo.
        baselibUserNameText.setText(pushInfo.getShowEventType());
        switch (pushInfo.getEventType()) {
            case 12:
            case 16:
                userInfoLayout.setVisibility(View.GONE);
                userInfoText.setVisibility(View.VISIBLE);
                userInfoText.setText(pushInfo.getShowEventSexAge());
                break;
            case 14:
                baselibUserNameText.setText(getString(R.string.intellect_alarm_msg_type_unkonw));
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 100:
                userInfoLayout.setVisibility(View.GONE);
                userInfoText.setVisibility(View.GONE);
                break;
            default:
                // The default case forces eventTypeText visible; no case here hides it.
                eventTypeText.setVisibility(View.VISIBLE);
                break;
        }
        // configureLayout and the downloads run inside the try, so a malformed message, such as a
        // short param list for type 14, is reported instead of crashing.
        try {
            configureLayout(); // 事件类型配置显示

            // Queues images 2 and 1. Their finish broadcasts call loadSnapshot again through the
            // receiver, while the loadSnapshot call below shows whatever is available now.
            DownloadTaskManager.getInstance().downloadImage(pushInfo, 2);
            DownloadTaskManager.getInstance().downloadImage(pushInfo, 1);

            loadSnapshot();

            UserPreferences.getInstance().putInt("str_data_collect_dev_jump_info", -1);

        } catch (Exception e) {
            LogUtil.reportException(e);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_left_back:
                // Key code 4 is KeyEvent.KEYCODE_BACK, so the back arrow goes through the
                // activity's onKeyDown as a hardware back press would, with a null event.
                getActivity().onKeyDown(4,null);
                break;
            case R.id.fl_msg_see_detail:
                openSnapshotDetail();
                break;


            // A device missing from the cloud cache or offline returns early here. The isFromMsg and isFromMsgPlayback flags
            // are set on MainActivity before opening; the false playback flag is what separates
            // this path from playback.
            case R.id.ll_msg_live:

                if (!CloudDevCache.isCloudDevice(pushInfo
                        .getJsonCustom_content().getDID())) {

                    ToastUtil.showToast(getContext(), getString(R.string.intellect_doorlimit_device_no_exist));
                    return;
                }

                if (!pushInfo.isOnline()) {
                    ToastUtil.showToast(activity, getString(R.string.device_playback_device_offline));
                    return;
                }

                ((MainActivity)getActivity()).isFromMsg = true;
                ((MainActivity)getActivity()).isFromMsgPlayback = false;

                deviceInfo = pushInfo.getDeviceInfo();

                ((MainActivity)getActivity()).openLiveChannels(deviceInfo.DID, deviceInfo.getChannelSize()
                        , deviceInfo.getNickName());
                break;
            case R.id.ll_msg_playback:

                // People-detect messages are refused before any other check. After that the checks
                // match live, except that isFromMsgPlayback is set to true before playback
                // channels are opened.
                if (pushInfo.isPeopleDetect()) {
                    ToastUtil.showToast(getContext(), getString(R.string.mirror_toast_unsupport));
                    return;
                }

                if (!CloudDevCache.isCloudDevice(pushInfo
                        .getJsonCustom_content().getDID())) {

                    ToastUtil.showToast(getContext(), getString(R.string.intellect_doorlimit_device_no_exist));
                    return;
                }

                if (!pushInfo.isOnline()) {
                    ToastUtil.showToast(activity, getString(R.string.device_playback_device_offline));
                    return;
                }
                ((MainActivity)getActivity()).isFromMsg = true;
                ((MainActivity)getActivity()).isFromMsgPlayback = true;

                deviceInfo = pushInfo.getDeviceInfo();
                ((MainActivity)getActivity()).openPlaybackChannels(deviceInfo.DID, deviceInfo.getChannelSize(),
                        deviceInfo.getNickName());
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // receiver is set when the fragment is built and never reassigned, so this check always
        // passes; the unregister pairs with registerReceivers in createView.
        if(receiver != null){
            activity.unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            pushInfo = ((MainActivity) activity).chooseDevPushInfo;
            initViews();
        }

        this.hidden = hidden;
    }
}
