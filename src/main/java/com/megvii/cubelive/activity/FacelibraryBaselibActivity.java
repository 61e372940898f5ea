/*
 * Lets the user pick a face base library on one of the known non-IPC devices that pass
 * isVersion318Later, and returns the choice to the caller as JSON. Each such device gets a row in
 * deviceList. A library query goes to the device through cmd902, and the reply comes back as a
 * GET_SET_CONFIG_BY_HTTP broadcast that resultReceiver parses into the matching row. Queries go
 * out for all devices from initData, and for one device when its row asks for them. Both use the
 * same tag, so the receiver tells them apart by whether the loading dialog is showing and by
 * selectedDeviceId.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.FaceBaseLibAdapter;
import com.megvii.cubelive.bean.DevBaseLibCallbackInfo;
import com.megvii.cubelive.bean.DevFaceBaseLibInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.FaceBaseLibInfo;
import com.megvii.cubelive.model.xmlconfig.FaceBaseOneLibInfo;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 人脸识别-选择底库界面
 */

public class FacelibraryBaselibActivity extends BaseActivity {
    private static final String TAG = "FacelibraryBaselibActivity";
    private FaceBaseLibAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * One row per qualifying device. The adapter is built on this same list, and the receiver
     * fills each row's library info in place, so a reply for a did with no row here is dropped.
     */
    private List<DevFaceBaseLibInfo> deviceList = new ArrayList<>();

    @Override
    public void initData() {
        queryAllBaseLibs();
    }

    /**
     * Sends the library query to every non-IPC device passing isVersion318Later, and the replies
     * are handled later in resultReceiver. When the known device list is null or empty, nothing is
     * sent and the empty view is left as it was. Needs adapter and recyclerView already set, since
     * showLoadingView uses both.
     */
    private void queryAllBaseLibs() {
        List<DeviceInfo> devList = FList.getInstance().getKnowTypeDevLists();
        if (null != devList && devList.size() > 0) {
            showLoadingView();
            for (DeviceInfo deviceInfo : devList) {
                if (!deviceInfo.isIPC() && deviceInfo.isVersion318Later()) {
                    // The third cmd902 argument comes back as the "tag" extra of the reply
                    // broadcast, and the receiver only handles replies whose tag equals it
                    // exactly.
                    final String did = deviceInfo.getDid();
                    // 人脸识别-查询底库
                    DevicesManage.getInstance().cmd902(did,
                            "GET /ISAPI/VCA/library\r\n\r\n",
                            "GET /ISAPI/VCA/library\r\n\r\nFacelibraryBaselibActivity");
                }
            }
        }
    }

    private Handler handler9 = new Handler();

    /**
     * Builds the retry empty view: the tip text is set to the retry string, and tapping anywhere
     * on the view resends the query to all devices through queryAllBaseLibs.
     */
    private View createRetryView() {
        final View emptyPrompt = getLayoutInflater().inflate(R.layout.list_empty_view, recyclerView, false);
        emptyPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryAllBaseLibs();
            }
        });
        TextView tipsTextView = emptyPrompt.findViewById(R.id.tv_empty_tip);
        tipsTextView.setText(R.string.btnRetry);

        return emptyPrompt;
    }

    /**
     * Inflates the loading placeholder used as the adapter's empty view while queries are pending.
     */
    private View createLoadingView() {
        return getLayoutInflater().inflate(R.layout.list_loading_view, recyclerView, false);
    }

    /**
     * Rebuilds deviceList from the known devices with the same filter queryAllBaseLibs uses, and
     * each row starts with a null library until a reply fills it. When the known list is null or
     * empty the old rows are kept, because clear() is only reached when there is at least one
     * device.
     */
    private void buildDeviceList() {
        List<DeviceInfo> tempList = FList.getInstance().getKnowTypeDevLists();
        if (null != tempList && tempList.size() > 0) {
            deviceList.clear();
            for (DeviceInfo deviceInfo : tempList) {
                if (!deviceInfo.isIPC() && deviceInfo.isVersion318Later()) {
                    String nick = deviceInfo.getNickName();
                    DevFaceBaseLibInfo icon = new DevFaceBaseLibInfo(deviceInfo.getDid(), nick, null);
                    deviceList.add(icon);
                }
            }
        }
    }

    /**
     * Registers resultReceiver for several actions, but onReceive only acts on
     * GET_SET_CONFIG_BY_HTTP, and every other action falls through the switch untouched.
     */
    private void registerResultReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_AUTH");
        intentFilter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        intentFilter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        intentFilter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        intentFilter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        registerReceiver(resultReceiver, intentFilter);
    }

    /**
     * Shows the loading view at once, then swaps in the retry view after 10 seconds (10 * 1000
     * ms), whether or not replies have arrived. Each call posts one more delayed swap, and earlier
     * ones are not removed.
     */
    private void showLoadingView() {
        adapter.setEmptyView(createLoadingView());
        // 超时后显示重试视图
        recyclerView.postDelayed(new Runnable() {
            public void run() {
                adapter.setEmptyView(createRetryView());
            }
        }, 10 * 1000);
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP": {
                    String did = intent.getStringExtra("deviceId");
                    String response = intent.getStringExtra("http");
                    String tid = intent.getStringExtra("tag");
                    // Replies whose tag contains "&" are ignored outright, and the tag this screen
                    // sends has none.
                    if (tid.contains("&")) {
                        return;
                    }

                    if ("GET /ISAPI/VCA/library\r\n\r\nFacelibraryBaselibActivity".equals(tid)) {
                        // Read before dismissLoadingDialog closes the dialog, so it records
                        // whether a request from onRequestBaseLib was waiting. Only then may the
                        // reply raise a toast or mark the row as pending.
                        boolean isNeedShowMsg = isLoadingShowing() && selectedDeviceId.equals(did);
                        if (isNeedShowMsg) {
                            dismissLoadingDialog();
                        }
                        // Any matching reply, even a failed one, ends the wait and puts the retry
                        // view in place.
                        adapter.setEmptyView(createRetryView());

                        int statusCode = HttpResponseParser.parseStatusCode(response);
                        // A non-200 reply changes no row and shows no message.
                        if (200 != statusCode) {
                            return;
                        }

                        String body = HttpResponseParser.extractBody(response);
                        Type listType = new TypeToken<FaceBaseLibInfo>() {
                        }.getType();
                        // The body is first read as a library list, and fromJson yields null
                        // when the JSON does not fit that shape.
                        FaceBaseLibInfo faceBaseList = JsonUtil.fromJson(body, listType);
                        // 解析失败时按单个底库的格式解析
                        if (null == faceBaseList) {
                            // The fallback shape holds a single FDLibraryInfo object rather than a
                            // list. Its fields are copied one by one into a one-item
                            // FaceBaseLibInfo, so the adapter sees the same type either way.
                            Type listType2 = new TypeToken<FaceBaseOneLibInfo>() {
                            }.getType();
                            FaceBaseOneLibInfo faceBaseListTemp = JsonUtil.fromJson(body, listType2);
                            if (null != faceBaseListTemp) {
                                List<FaceBaseLibInfo.FDLibraryListBean.FDLibraryInfoBean> objects = new ArrayList<>();
                                FaceBaseLibInfo.FDLibraryListBean.FDLibraryInfoBean objectsTemp = new FaceBaseLibInfo.FDLibraryListBean.FDLibraryInfoBean(faceBaseListTemp.getFDLibraryList().getFDLibraryInfo().getId(),
                                        faceBaseListTemp.getFDLibraryList().getFDLibraryInfo().getPictureNumber(),
                                        faceBaseListTemp.getFDLibraryList().getFDLibraryInfo().getModeledNumber(),
                                        faceBaseListTemp.getFDLibraryList().getFDLibraryInfo().getUnmodeledNumber(),
                                        faceBaseListTemp.getFDLibraryList().getFDLibraryInfo().getName(),
                                        faceBaseListTemp.getFDLibraryList().getFDLibraryInfo().getDescribe(),
                                        faceBaseListTemp.getFDLibraryList().getFDLibraryInfo().getQuality());
                                objects.add(objectsTemp);
                                FaceBaseLibInfo.FDLibraryListBean fdLibraryListBean = new FaceBaseLibInfo.FDLibraryListBean(objects);
                                faceBaseList = new FaceBaseLibInfo(fdLibraryListBean);
                            } else {
                                // When neither shape parses, the no-library toast appears only for
                                // the device the user tapped while its loading dialog was up.
                                // Replies to the bulk query stay silent.
                                if (isNeedShowMsg) {
                                    if (did.equals(selectedDeviceId)) {
                                        ToastUtil.showToast(FacelibraryBaselibActivity.this, getString(R.string.intellect_face_into_storage_no_baselib));
                                    }
                                }
                                return;
                            }
                        }

                        // Only the first row with the same did gets the parsed libraries.
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (did.equals(deviceList.get(i).getDid())) {
                                deviceList.get(i).setFaceBaseLibInfo(faceBaseList);
                                break;
                            }
                        }
                        adapter.setNewData(deviceList);
                        // Only the tapped device is passed to setPendingDid, so a bulk-query reply
                        // for another device never marks its row.
                        if (isNeedShowMsg) {
                            if (did.equals(selectedDeviceId)) {
                                adapter.setPendingDid(did);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    };

    //此刻初始化视图
    @Override
    public void initViews() {
        registerResultReceiver();
        TextView topTitle = TitleBarViews.getTopTitle(this);
        topTitle.setText(R.string.intellect_face_select_baselib);
        ImageView topBack = TitleBarViews.showLeftImageBack(this);
        topBack.setImageResource(R.drawable.top_back_left_selector);
        // Fills deviceList before the adapter below is built on it.
        buildDeviceList();

        // The caller's current choice arrives as JSON under this key and goes to the adapter, and
        // the same key carries the new choice back in the result.
        String strData = getIntent().getStringExtra("str_data_baselib_choose");
        DevBaseLibCallbackInfo callbackInfo = JsonUtil.fromJson(strData, new TypeToken<DevBaseLibCallbackInfo>() {
        }.getType());

        recyclerView = (RecyclerView) findViewById(R.id.rv_baselib);
        LinearLayoutManager layoutManageList = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManageList);
        adapter = new FaceBaseLibAdapter(deviceList);
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusableInTouchMode(false);
        adapter.setCallbackInfo(callbackInfo);
        adapter.setListener(new FaceBaseLibAdapter.FaceBaseLibListener() {
            @Override
            public void onBaseLibSelected(int parentPos, int pos) {
                // parentPos indexes the device row and pos the library inside it, and both are
                // sent back to the caller.
                DevFaceBaseLibInfo devFaceBaseLibInfo = deviceList.get(parentPos);
                DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(devFaceBaseLibInfo.getDid());
                DevBaseLibCallbackInfo devBaseLibCallbackInfo = new DevBaseLibCallbackInfo(devFaceBaseLibInfo, pos);

                int nowNum = devBaseLibCallbackInfo.getDevFaceBaseLibInfo().getFaceBaseLibInfo().getFDLAllPictruNumber();
                int maxFaceNum = deviceInfo.getMaxFaceNum();
                // Selection is refused once the count from getFDLAllPictruNumber reaches the
                // device limit. With getMaxFaceNum at 5000 and 5000 pictures, the toast shows and
                // the screen stays open; at 4999 pictures the choice is returned.
                if (nowNum >= maxFaceNum) {
                    ToastUtil.showToast(FacelibraryBaselibActivity.this, getString(R.string.intellect_face_into_storage_max_num_tip2));
                    return;
                }

                Intent retData = new Intent();
                retData.putExtra("str_data_baselib_choose", JsonUtil.toJson(devBaseLibCallbackInfo, 1));
                setResult(Activity.RESULT_OK, retData);
                finish();
            }

            @Override
            public void onRequestBaseLib(int position) {
                DevFaceBaseLibInfo devFaceBaseLibInfo = adapter.getItem(position);
                final String did = devFaceBaseLibInfo.getDid();
                // An offline device is not queried: the toast shows and selectedDeviceId keeps its
                // old value.
                boolean isOnline = FList.getInstance().getDeviceInfoById(did).isOnline();
                if (!isOnline) {
                    ToastUtil.showToast(FacelibraryBaselibActivity.this, getString(R.string.device_playback_device_offline));
                    return;
                }
                // Set before the query goes out so the receiver can match the reply to this row.
                selectedDeviceId = did;
                // The finish callback does nothing; the dialog is closed by dismissLoadingDialog
                // when a matching reply arrives.
                showLoading(new FinishCallback() {
                    @Override
                    public void onFinished() {
                    }
                });
                // 查询设备上是否有底库，获取基本参数
                DevicesManage.getInstance().cmd902(did,
                        "GET /ISAPI/VCA/library\r\n\r\n",
                        "GET /ISAPI/VCA/library\r\n\r\nFacelibraryBaselibActivity");
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        super.onDestroy();
    }

    /**
     * Did of the row the user last asked about. It starts empty, so no reply counts as the user's
     * own until a row has been tapped.
     */
    private String selectedDeviceId = "";

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_facelibrary_baselib);
    }
}
