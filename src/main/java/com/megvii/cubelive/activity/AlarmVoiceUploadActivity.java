/*
 * Lets the user pick a scene on a device and upload the chosen alarm voice file to it. The list
 * holds one row per known non-IPC device where isVersion318Later is true, and a "GET
 * /Audio/Scenes" request goes to each of them through DevicesManage.cmd902 with a tag that ends in
 * the class name. Every reply comes back as a GET_SET_CONFIG_BY_HTTP broadcast to the single
 * receiver. The receiver either stores a device's scenes in devScenesList or, on a ResponseStatus
 * for /Audio/FileUpload, ends the upload. startUpload reads the adapter's selection, asks before
 * overwriting a stored file, and uploadFile posts the bytes under a 10 s timeout dialog.
 */
package com.megvii.cubelive.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.coder.zzq.smartshow.dialog.DialogBtnClickListener;
import com.coder.zzq.smartshow.dialog.SmartDialog;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.AlarmVoiceUploadAdapter;
import com.megvii.cubelive.bean.AlarmVoiceInfo;
import com.megvii.cubelive.bean.DevAudioUploadScenesInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.Audio_Upload_ScenesInfo;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.ResponseStatusInfo;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.DialogHelper;
import com.megvii.cubelive.util.FileUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlarmVoiceUploadActivity extends BaseActivity {


    private static final String TAG = "AlarmVoiceUploadActivity";
    private FrameLayout startButton;
    private RecyclerView channelRecyclerView;
    private AlarmVoiceUploadAdapter adapter;
    /**
     * One row per eligible device, shared with the adapter through its constructor, so setInfo
     * here changes what the list shows. Row indices are the keys of the adapter's selected-scene
     * map.
     */
    private List<DevAudioUploadScenesInfo> devScenesList = new ArrayList<>();
    private AlarmVoiceInfo alarmVoiceInfo;

    /**
     * Written by startUpload and read again by uploadFile for the scene type, so uploadFile
     * depends on startUpload having set it first.
     */
    private Audio_Upload_ScenesInfo.ScenesListBean.SceneInfoBean selectedScene;

    private Dialog uploadDialog;
    /**
     * Kept apart from BaseActivity.handler so the upload timeout and the base loading timeout are
     * cancelled independently.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Device the current upload was sent to.
     */
    private String uploadDid = "";
    /**
     * Device the user last tapped. The receiver uses it to tell a reply the user is waiting for
     * from the background replies that queryDevScenes triggers.
     */
    private String selectedDid = "";
    /**
     * Runs 10 s after showUploadDialog unless a ResponseStatus reply removes it first.
     */
    private Runnable uploadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissUploadDialog();
            ToastUtil.showToast(AlarmVoiceUploadActivity.this, getString(R.string.channel_request_timeout));
        }
    };

    /**
     * Sends the scene request to every eligible device at once, and the replies arrive later in
     * the receiver. The tag adds the class name to the request text so the receiver matches only
     * its own replies. The device filter is the same as in initDevScenesList, so every reply has a
     * row to fill.
     */
    private void queryDevScenes() {
        List<DeviceInfo> devList = FList.getInstance().getKnowTypeDevLists();
        if (devList != null && devList.size() > 0) {
            // Runs only when at least one known device exists; otherwise the adapter keeps its
            // current empty view.
            showListLoading();
            for (DeviceInfo model : devList) {
                if (!model.isIPC()) {
                    if (model.isVersion318Later()) {
                        String cy = "GET /Audio/Scenes\r\n\r\n";
                        DevicesManage.getInstance().cmd902(model.getDid(), cy, "GET /Audio/Scenes\r\n\r\nAlarmVoiceUploadActivity");
                    }
                }
            }
        }
    }

    private View createLoadingView() {
        return getLayoutInflater().inflate(R.layout.list_loading_view, channelRecyclerView, false);
    }

    // Empty view that retries the scene query when tapped
    private View createEmptyView() {
        View view = getLayoutInflater().inflate(R.layout.list_empty_view, channelRecyclerView, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryDevScenes();
            }
        });
        TextView emptyTip = (TextView) view.findViewById(R.id.tv_empty_tip);
        emptyTip.setText(R.string.btnRetry);
        return view;
    }

    private void dismissUploadDialog() {
        AppHelper.dismissDialog(uploadDialog);
    }

    /**
     * Rebuilds the rows with null scene info, which later replies fill in. A null or empty device
     * list leaves the previous rows as they are.
     */
    private void initDevScenesList() {
        List<DeviceInfo> devList = FList.getInstance().getKnowTypeDevLists();
        if (devList != null && devList.size() > 0) {
            devScenesList.clear();
            for (DeviceInfo model : devList) {
                if (!model.isIPC()) {
                    if (model.isVersion318Later()) {
                        String nickName = model.getNickName();
                        DevAudioUploadScenesInfo devAudioUploadScenesInfo = new DevAudioUploadScenesInfo(model.getDid(), nickName, null);
                        devScenesList.add(devAudioUploadScenesInfo);
                    }
                }
            }
        }
    }

    /**
     * Registered for several actions but acts only on GET_SET_CONFIG_BY_HTTP; every other action
     * falls through the switch with no effect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String did = intent.getStringExtra("deviceId");
                    String http = intent.getStringExtra("http");
                    String received_cy = intent.getStringExtra("tag");

                    // Replies whose tag contains "&" are dropped before any parsing.
                    if (received_cy.contains("&")) {
                        return;
                    }

                    String setConfig = HttpResponseParser.extractBody(http);
                    // The root element name of the body decides which branch below handles the
                    // reply; with no root name the reply is ignored.
                    String pkgXmlNodeName = HttpResponseParser.parseRootElementName(setConfig);

                    if (pkgXmlNodeName == null)
                        return;

                    // Only a /Audio/FileUpload status from the uploading device cancels the
                    // upload timeout and dialog and is handled here; others fall through to the
                    // tag check below.
                    if (pkgXmlNodeName.contains("ResponseStatus")) {
                        ResponseStatusInfo responseStatus = JsonUtil.parseXml(setConfig, new TypeToken<ResponseStatusInfo>() {
                        }.getType());
                        if (responseStatus == null) return;

                        if (uploadDid.equals(did) && responseStatus.getResponseStatus().getRequestURL().contains("/Audio/FileUpload")) {
                            timeoutHandler.removeCallbacks(uploadTimeoutRunnable);

                            dismissUploadDialog();
                            // A status code of "0" shows the success toast and closes the screen.
                            // Any other code shows the failure toast and keeps the screen open so
                            // the user can try again.
                            if ("0".equalsIgnoreCase(responseStatus.getResponseStatus().getStatusCode())) {
                                //成功
                                ToastUtil.showToast(AlarmVoiceUploadActivity.this, getString(R.string.intellect_audio_upload_success));
                                AlarmVoiceUploadActivity.this.finish();
                            } else {
                                //失败
                                ToastUtil.showToast(AlarmVoiceUploadActivity.this, getString(R.string.intellect_audio_upload_fail));
                            }
                            return;
                        }
                    }

                    // Scene replies are matched on the exact tag that queryDevScenes and
                    // onItemSelect send.
                    if ("GET /Audio/Scenes\r\n\r\nAlarmVoiceUploadActivity".equals(received_cy)) {
                        // Read before dismissLoadingDialog changes it. It is true only while the
                        // base loading dialog from an item tap is still showing, which marks a
                        // reply the user is waiting for.
                        boolean isLoadingShowing = isLoadingShowing();
                        if (did.equals(selectedDid)) {
                            dismissLoadingDialog();
                        }
                        // Swaps the loading view for the retry view, so a list that stays empty
                        // offers a retry.
                        adapter.setEmptyView(createEmptyView());

                        String xml = HttpResponseParser.extractBody(http);
                        Audio_Upload_ScenesInfo scenes = JsonUtil.parseXml(xml, new TypeToken<Audio_Upload_ScenesInfo>() {
                        }.getType());

                        if (scenes != null && scenes.getScenesList() != null) {
                            // Only the first row with the replying did gets the scenes. A did with
                            // no row changes nothing, but the list is still refreshed.
                            for (int i = 0; i < devScenesList.size(); i++) {
                                if (did.equals(devScenesList.get(i).getDid())) {
                                    devScenesList.get(i).setInfo(scenes);
                                    break;
                                }
                            }
                            adapter.setNewData(devScenesList);

                            // Expands the row only for the device the user tapped; background
                            // replies just fill in data.
                            if (isLoadingShowing && did.equals(selectedDid)) {
                                adapter.setExpandedDid(did);
                            }

                            adapter.notifyDataSetChanged();

                        } else {
                            // A null or scene-less reply gives the not-supported toast only to a
                            // user waiting on that device.
                            if (isLoadingShowing && did.equals(selectedDid)) {
                                ToastUtil.showToast(AlarmVoiceUploadActivity.this, getString(R.string.intellect_audio_upload_no_support));
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * getSelectedScenes maps a row index to a scene index in that row's SceneInfo list. The loop
     * keeps the scene and did of the last key it visits; for example, {2→1} picks row 2's did and
     * that row's second scene. Any exception thrown while doing this is caught and reported.
     */
    private void startUpload() {
        try {
            if (adapter != null && adapter.getSelectedScenes() != null) {
                String did = "";
                for (int key : adapter.getSelectedScenes().keySet()) {
                    selectedScene = devScenesList.get(key).getInfo().getScenesList().getSceneInfo().get(adapter.getSelectedScenes().get(key));
                    did = devScenesList.get(key).getDid();
                }
                if (selectedScene != null) {

                    // Builds the file path as folder + "/" + name + ".g711u"; for example, folder
                    // "/a" and name "b" give "/a/b.g711u".
                    final String filePath = alarmVoiceInfo.getFilePath() + "/" + alarmVoiceInfo.getName() + ".g711u";

                    // An empty file name means the scene has nothing stored and the upload starts
                    // at once. Otherwise the user must confirm the overwrite first.
                    if (TextUtils.isEmpty(selectedScene.getFileName())) {
                        uploadFile(did, filePath);
                    } else {
                        String contentStr = getString(R.string.intellect_audio_upload_audio_exist_tip);
                        String confirmStr = getString(R.string.common_ok);
                        String cencelStr = getString(R.string.common_cancel);

                        // Copied to a final local so the anonymous listener can use it.
                        final String finalDid = did;
                        DialogHelper dialogHelper = createDialogHelper();
                        dialogHelper.showConfirm("", contentStr, cencelStr, confirmStr, new DialogBtnClickListener() {
                            @Override
                            public void onBtnClick(SmartDialog dialog, int which, Object data) {
                                dialog.dismiss();

                                uploadFile(finalDid, filePath);
                            }
                        });
                    }
                } else {
                    ToastUtil.showToast(this, getString(R.string.intellect_audio_please_select_dev));
                }
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Reads the whole file into memory. The dialog and its timeout start before the send, so even
     * a fast reply finds a timeout to cancel. The header comes from PutXMLString using the scene
     * type and the byte length, and cmd902 gets the header and the bytes as separate arguments. If
     * the file can't be read, a toast is shown and the screen closes.
     */
    private void uploadFile(String did, String filePath) {
        byte[] data = FileUtil.readFile(new File(filePath));

        if (data != null) {
            showUploadDialog();
            String param = PutXMLString.getRecAudioXML(selectedScene.getType(), data.length);
            String post = String.format("POST /Audio/FileUpload\r\n\r\n" + param + "\r\n\r\n");
            uploadDid = did;
            DevicesManage.getInstance().cmd902(did, post, data);
        } else {
            ToastUtil.showToast(this, getString(R.string.intellect_audio_no_exist));
            finish();
        }
    }

    /**
     * Must stay paired with the unregisterReceiver call in onDestroy.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");

        registerReceiver(receiver, filter);
    }

    // Shows the upload progress dialog and starts its timeout
    private void showUploadDialog() {
        // The dialog is built once and reused. It can't be cancelled, so only a reply or the
        // timeout closes it.
        if (uploadDialog == null) {
            uploadDialog = new Dialog(this, R.style.CommonDialogStyle);
            uploadDialog.setContentView(R.layout.dialog_layout);
            uploadDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            uploadDialog.setCancelable(false);
        }
        uploadDialog.show();
        // Removing before posting keeps a single pending timeout across repeated uploads.
        timeoutHandler.removeCallbacks(uploadTimeoutRunnable);
        timeoutHandler.postDelayed(uploadTimeoutRunnable, 10000L);
    }

    // Shows the loading view, then falls back to the retry view after 10 s
    private void showListLoading() {
        adapter.setEmptyView(createLoadingView());
        // This delayed task is never removed, so 10 s later the empty view becomes the retry view
        // whatever replies have come in.
        channelRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setEmptyView(createEmptyView());
            }
        }, 10000L);
    }

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(R.string.intellect_audio_select_dev);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);

        startButton = (FrameLayout) findViewById(R.id.fl_start_put_alarm);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload();
            }
        });

        initDevScenesList();
        channelRecyclerView = (RecyclerView) findViewById(R.id.rv_choose_channel);
        channelRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AlarmVoiceUploadAdapter(devScenesList);
        channelRecyclerView.setAdapter(adapter);
        channelRecyclerView.setFocusableInTouchMode(false);
        adapter.setOnItemSelectListener(new AlarmVoiceUploadAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                DevAudioUploadScenesInfo model = adapter.getItem(position);
                String did = model.getDid();

                // Stops here if AppHelper.checkDeviceAvailable returns false for this did with
                // "7".
                if (!AppHelper.checkDeviceAvailable(AlarmVoiceUploadActivity.this, did, "7")) {
                    return;
                }

                // Set before the request goes out so the receiver recognizes the reply.
                selectedDid = did;

                // Starts the base 10 s loading timeout. Because the callback is empty, a timeout
                // only dismisses the dialog and shows a toast.
                showLoading(new FinishCallback() {
                    @Override
                    public void onFinished() {
                    }
                });
                // Same request and tag as queryDevScenes. The receiver tells the two apart only
                // through isLoadingShowing and selectedDid.
                String cy = "GET /Audio/Scenes\r\n\r\nAlarmVoiceUploadActivity";
                DevicesManage.getInstance().cmd902(did, "GET /Audio/Scenes\r\n\r\n", cy);
            }
        });
    }

    @Override
    public void initData() {
        queryDevScenes();
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_voice_upload);
        // The receiver is registered before the adapter exists. Replies only follow the requests
        // sent from initData and item taps, and both run after initViews.
        registerReceivers();
        // The JSON extra becomes an AlarmVoiceInfo, whose folder and name later form the upload
        // path.
        String jsonStr = getIntent().getStringExtra("str_data_alarm_voc_choose_info");
        alarmVoiceInfo = JsonUtil.fromJson(jsonStr, new TypeToken<AlarmVoiceInfo>() {
        }.getType());
    }

    @Override
    protected void onDestroy() {
        // receiver is set in its field initializer, so this always undoes the registration made in
        // initContent.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }

        // Cancels a pending upload timeout so it can't toast or touch the dialog after the screen
        // is gone.
        timeoutHandler.removeCallbacks(uploadTimeoutRunnable);
        super.onDestroy();
    }
}
