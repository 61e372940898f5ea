/*
 * Pushes a chosen set of faces into a face library on a device, one picture at a time, and shows
 * the outcome of each. initViews registers resultReceiver and fills a three-column grid from the
 * faces passed in, and the user picks a device library on a child screen. startPut checks
 * capacity, opens a progress dialog and sends the first picture. Every device reply, local error
 * or timeout goes through onPutResult, which logs it, stores the outcome, advances currentIndex
 * and sends the next picture. After the last face the dialog closes and the collected log opens on
 * a result screen, whose OK result closes this screen too.
 */
package com.megvii.cubelive.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.FaceLibraryPutAdapter;
import com.megvii.cubelive.bean.DevBaseLibCallbackInfo;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.bean.PutInLibLogInfo;
import com.megvii.cubelive.model.xmlconfig.FaceBaseLibInfo;
import com.megvii.cubelive.model.xmlconfig.ResponseStatusInfo;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.FileUtil;
import com.megvii.cubelive.util.FaceLibraryStore;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.view.FavoriteDialog;
import com.megvii.cubelive.view.TitleBarViews;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FaceLibraryPutActivity extends BaseActivity implements View.OnClickListener {
    private final String tag = FaceLibraryPutActivity.class.getSimpleName();
    private final String defaultValue = "";

    private TextView baseLibNameView,baseLibTipView,progressText;
    private RecyclerView faceLibraryRecycler;
    private LinearLayout baseLibLayout;
    private FrameLayout startPutLayout;
    /**
     * Created once in showProgress and reused; putTimeoutRunnable fires a timeout only while this
     * dialog is showing.
     */
    private FavoriteDialog progressDialog;

    /**
     * Null until a library is chosen on the child screen; getSelectedBaseLib treats null as "no
     * library chosen", so startPut then shows a tip instead of sending.
     */
    private DevBaseLibCallbackInfo devBaseLibInfo;
    /**
     * Set at the start of each run; its id goes into the request path and its name into every log
     * entry.
     */
    private FaceBaseLibInfo.FDLibraryListBean.FDLibraryInfoBean selectedBaseLib;
    /**
     * Replaced wholesale when the user re-chooses faces; currentIndex indexes into it, so it must
     * not change during a run.
     */
    private List<FaceLibraryInfo> faceInfos;
    /**
     * Cleared at the start of each run and handed as JSON to the log screen when the run ends.
     */
    private List<PutInLibLogInfo> putLogs = new ArrayList<>();
    private FaceLibraryPutAdapter adapter;
    /**
     * Index of the face whose reply is awaited; it equals faceInfos.size() once every face has a
     * result.
     */
    private int currentIndex = 0;

    /**
     * Request codes that let onActivityResult tell apart the library chooser, the log screen and
     * the re-choose screen.
     */
    private static final int REQUEST_BASELIB = 100;
    private static final int REQUEST_PUT_LOG = 101;
    private static final int REQUEST_RECHOOSE = 102;
    /**
     * Created while the activity is constructed, so it runs on the main thread; message 0 is
     * turned into a timeout result for the current face.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                onPutResult("input_type_timeout");
            }
        }
    };
    /**
     * Posted with a 10000 ms delay per picture; the dialog check means a late run after the dialog
     * has closed does nothing.
     */
    private Runnable putTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Turns device HTTP replies into results for onPutResult; registered in registerResultReceiver and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Of the registered actions only the HTTP config reply is acted on; every other action
            // falls through to default.
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    try {
                        String httpXml = intent.getStringExtra("http");
                        String did = intent.getStringExtra("deviceId");
                        // A reply whose body yields no root element name is ignored, so the
                        // pending timer still decides the outcome for that face.
                        String xmlContent = HttpResponseParser.extractBody(httpXml);
                        String rootElementName = HttpResponseParser.parseRootElementName(xmlContent);
                        if (rootElementName == null)
                            return;
                        // Only ResponseStatus replies to a library request count; any other reply
                        // leaves the run waiting on the timer.
                        if (rootElementName.contains("ResponseStatus")) {
                            Type remove = new TypeToken<ResponseStatusInfo>() {
                            }.getType();
                            ResponseStatusInfo responseStatusInfo = JsonUtil.parseXml(xmlContent, remove);
                            if (responseStatusInfo == null) {
                                return;
                            }
                            if (responseStatusInfo.getResponseStatus().getRequestURL().contains("/ISAPI/VCA/library/")) {
                                // A status string of "ok" (case ignored) means success and is
                                // passed on as the empty default value.
                                if ("ok".equalsIgnoreCase(responseStatusInfo.getResponseStatus().getStatusString())) {
                                    onPutResult(defaultValue);
                                } else {
                                    // Failures start from the generic unknown-error text, and a
                                    // known sub status code swaps in a more specific message.
                                    final String defaultErr = getString(R.string.intellect_face_into_storage_unkonw_err);
                                    String errorText = defaultErr;
                                    if (!TextUtils.isEmpty(responseStatusInfo.getResponseStatus().getSubStatusCode())) {
                                        switch (responseStatusInfo.getResponseStatus().getSubStatusCode()) {
                                            /** 图片建模失败*/
                                            case "-2142437067":
                                                errorText = getString(R.string.intellect_face_image_model_fail);
                                                break;
                                            /** 人脸库使用容量已满*/
                                            case "-2141716476":
                                                errorText = getString(R.string.intellect_face_into_storage_max_num_tip2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    onPutResult(errorText);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A reply that fails to parse is only reported; no result is produced, so
                        // the timer settles that face.
                        LogUtil.reportException(e);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ends a run: it cancels the pending timer first so no timeout fires afterwards, closes the
     * dialog and opens the log screen.
     */
    private void endPut() {
        timeoutHandler.removeCallbacks(putTimeoutRunnable);
        dismissProgress();
        showPutLog();
    }

    private void showPutLog() {
        Intent intent = new Intent(this,PutLibLogEndActivity.class);
        // The log screen gets the whole run's log as JSON; its OK result comes back as
        // REQUEST_PUT_LOG and closes this screen.
        intent.putExtra("str_data_face_putlib_log",JsonUtil.toJson(putLogs,1));
        startActivityForResult(intent,REQUEST_PUT_LOG);
    }

    private void dismissProgress() {
        AppHelper.dismissDialog(progressDialog);
    }

    private void registerResultReceiver() {
        // Registers resultReceiver for device and connectivity actions; it is called from
        // initViews and paired with the unregister in onDestroy.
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
        registerReceiver(resultReceiver, filter);
    }

    private void chooseBaseLib() {
        Intent intent = new Intent(this, FacelibraryBaselibActivity.class);
        // Opens the library chooser with the current choice as JSON; the pick comes back as
        // REQUEST_BASELIB.
        intent.putExtra("str_data_baselib_choose", JsonUtil.toJson(devBaseLibInfo, 1));
        startActivityForResult(intent, REQUEST_BASELIB);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_library_put);
    }

    @Override
    public void initData() {
        // Uses views found in initViews, so initViews must have run first.
        baseLibLayout.setOnClickListener(this);
        startPutLayout.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        registerResultReceiver();
        TitleBarViews.getTopTitle(this).setText(R.string.str50);
        TitleBarViews.showLeftTextBack(this).setText(R.string.common_cancel);
        baseLibLayout = findViewById(R.id.ll_baselib);
        startPutLayout = findViewById(R.id.fl_start_put_lib);
        baseLibNameView = findViewById(R.id.tv_face_baselib_name);
        baseLibTipView = findViewById(R.id.tv_face_baselib_name_tip);
        Type type = new TypeToken<List<FaceLibraryInfo>>() {
        }.getType();
        // The faces to push arrive as a JSON list in the launching intent.
        faceInfos = JsonUtil.fromJson(getIntent().getStringExtra("str_data_face_choose_info"), type);
        faceLibraryRecycler = findViewById(R.id.rv_face_library);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        faceLibraryRecycler.setLayoutManager(gridLayoutManager);
        adapter = new FaceLibraryPutAdapter(faceInfos);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A click at the position equal to the face count (one past the last face) opens
                // the re-choose screen with the current list; clicks on faces do nothing.
                if (position == faceInfos.size()) {
                    Intent intent = new Intent(FaceLibraryPutActivity.this, FaceReChooseActivity.class);
                    intent.putExtra("str_data_face_choose_info",JsonUtil.toJson(faceInfos,1));
                    startActivityForResult(intent,REQUEST_RECHOOSE);
                }
            }
        });
        faceLibraryRecycler.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, so cancelling a child screen keeps the
        // previous library and faces.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_BASELIB:
                    if (data != null) {
                        devBaseLibInfo = JsonUtil.fromJson(data.getStringExtra("str_data_baselib_choose"), new TypeToken<DevBaseLibCallbackInfo>() {
                        }.getType());
                        showBaseLibInfo();
                    }
                    break;
                case REQUEST_PUT_LOG:
                    setResult(RESULT_OK);
                    finish();
                    break;
                case REQUEST_RECHOOSE:
                    if (data != null) {
                        faceInfos = JsonUtil.fromJson(data.getStringExtra("str_data_face_choose_info"), new TypeToken<List<FaceLibraryInfo>>() {
                        }.getType());
                        // The adapter is given the new list so the grid matches faceInfos.
                        adapter.setData(faceInfos);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void showBaseLibInfo() {
        baseLibNameView.setText(devBaseLibInfo.getDevFaceBaseLibInfo().getDevname());
        // getPos indexes the device's library list; getSelectedBaseLib uses the same lookup to find
        // the library to fill.
        baseLibTipView.setText(devBaseLibInfo.getDevFaceBaseLibInfo().getFaceBaseLibInfo().getFDLibraryList().getFDLibraryInfo().get(devBaseLibInfo.getPos()).getName());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_start_put_lib:
                startPut();
                break;
            case R.id.ll_baselib:
                chooseBaseLib();
                break;
            default:
                break;
        }
    }

    private void startPut() {
        try {
            selectedBaseLib  = getSelectedBaseLib();
            if (selectedBaseLib != null) {
                /** 校验数量*/
                if (faceInfos != null) {
                    // Remaining room is the device's maximum minus pictures already stored; for
                    // example a maximum of 100 with 95 stored leaves 5, so 6 faces give -1 and the
                    // toast reports 5 without sending anything.
                    int maxNum = FList.getInstance().getDeviceInfoById(devBaseLibInfo.getDevFaceBaseLibInfo().getDid()).getMaxFaceNum();
                    int maxLife = maxNum - devBaseLibInfo.getDevFaceBaseLibInfo().getFaceBaseLibInfo().getFDLAllPictruNumber();
                    if (maxLife - faceInfos.size() < 0) {
                        ToastUtil.showToast(FaceLibraryPutActivity.this,String.format(getString(R.string.intellect_face_into_storage_max_num_tip3),maxLife));
                        return;
                    }
                }
                // Order matters: showProgress starts the timer and creates progressText, the log
                // and index are reset, the display shows 0%, then the first picture is sent.
                showProgress();
                putLogs.clear();
                currentIndex = 0;
                updateProgress();
                sendPutCommand(currentIndex);
            } else {
                ToastUtil.showToast(this, getString(R.string.intellect_face_select_baselib_tip));
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    private void updateProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Multiplying before dividing keeps integer math usable; for example, 1 done out
                // of 3 gives 100 / 3 = 33, shown as "33%".
                String progress = (100 * currentIndex / faceInfos.size()) + "%";
                progressText.setText(progress);
            }
        });
    }

    private void showProgress() {
        if (progressDialog == null) {
            // The dialog cannot be cancelled, so the user cannot leave mid-run; progressText is
            // looked up only here, when the dialog is first built.
            progressDialog = new FavoriteDialog(this, R.style.CommonDialogStyle, R.layout.progress_dialog_layout);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressText = progressDialog.findViewById(R.id.tv_dialog_progress);
        } else {
            progressDialog.show();
        }
        // Removing before posting keeps at most one pending timer.
        timeoutHandler.removeCallbacks(putTimeoutRunnable);
        timeoutHandler.postDelayed(putTimeoutRunnable, 10000);
    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling the timer stop replies and timeouts from reaching a
        // destroyed activity.
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        if (timeoutHandler != null){
            timeoutHandler.removeCallbacks(putTimeoutRunnable);
        }
        super.onDestroy();
    }

    private FaceBaseLibInfo.FDLibraryListBean.FDLibraryInfoBean getSelectedBaseLib() {
        if (devBaseLibInfo != null) {
            // Returns the library at the chosen position, or null when no library has been chosen
            // yet.
            return devBaseLibInfo.getDevFaceBaseLibInfo().getFaceBaseLibInfo().getFDLibraryList().getFDLibraryInfo().get(devBaseLibInfo.getPos());
        } else {
            return null;
        }
    }

    private void sendPutCommand(int index) {
        try {
            FaceLibraryInfo faceLibraryInfo = faceInfos.get(index);
            // The request line carries the library id and the face's name, sex and birthday as
            // query values, the name URL-encoded as UTF-8, and ends with a blank line; the image bytes
            // follow as the body through cmd902.
            String command = String.format("POST /ISAPI/VCA/library/%s/picture?name=%s&sex=%s&bornTime=%s\r\n\r\n",
                    selectedBaseLib.getId(),
                    URLEncoder.encode(faceLibraryInfo.getName(), "UTF-8"),
                    faceLibraryInfo.getSex(),
                    faceLibraryInfo.getBirthday());
            // The stored image path is a URI string, so it is turned into a File through URI.
            File inFile = new File(new URI(faceLibraryInfo.getImagePath()));
            byte[] Data2 = FileUtil.readFile(inFile);
            LogUtil.logDebug("vcLog_command_", "senPutCmd fileLength:" + Data2.length);
            // Pictures over 80896 bytes are never sent; the error goes straight to onPutResult,
            // which then moves on to the next face.
            if (Data2.length > 80896) {
                onPutResult(getString(R.string.intellect_face_into_storage_image_maxsize));
            } else {
                DevicesManage.getInstance().cmd902(
                        devBaseLibInfo.getDevFaceBaseLibInfo().getDid(),
                        command, Data2);
            }
        } catch (Exception e) {
            // An exception here is only logged and produces no result, so the pending timer
            // decides the outcome for this face.
            LogUtil.logError(tag, e.getMessage());
        }
    }

    private void onPutResult(String result) {
        // The internal timeout marker is swapped for the localized timeout text before it is
        // logged.
        boolean isTimeout = "input_type_timeout".equals(result);
        if (isTimeout) {
            result = getString(R.string.common_timeout);
        }
        // When every face already has a result, nothing is logged; the run is ended only if its
        // dialog is still showing.
        if (currentIndex >= faceInfos.size()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                endPut();
            }
            return;
        }
        FaceLibraryInfo info = faceInfos.get(currentIndex);
        String uriPath = info.getImagePath();
        PutInLibLogInfo logInfo = new PutInLibLogInfo(
                uriPath,
                selectedBaseLib.getName(),
                devBaseLibInfo.getDevFaceBaseLibInfo().getDevname(),
                result,
                System.currentTimeMillis(),
                info.getName());
        addPutLog(logInfo);
        // The stored flag is true only for a non-empty result that is not a timeout, so successes
        // and timeouts both store false.
        markPutResult(currentIndex, !(TextUtils.isEmpty(result)||isTimeout), logInfo);
        currentIndex++;
        updateProgress();
        // After a timeout the remaining faces are not sent: each is logged as timed out by a
        // recursive call, one per face; for example, with 5 faces and a timeout at index 2, faces
        // 2, 3 and 4 are logged, then the run ends.
        if (isTimeout) {
            timeoutHandler.removeCallbacks(putTimeoutRunnable);
            if (currentIndex < faceInfos.size()) {
                onPutResult("input_type_timeout");
            } else {
                endPut();
            }
        } else if (currentIndex < faceInfos.size()) {
            // Each picture gets a fresh 10 second window, counted from this send.
            timeoutHandler.removeCallbacks(putTimeoutRunnable);
            timeoutHandler.postDelayed(putTimeoutRunnable, 10000);
            sendPutCommand(currentIndex);
        } else {
            endPut();
        }
    }

    private void addPutLog(PutInLibLogInfo info) {
        putLogs.add(info);
    }

    /**
     * Writes one face's outcome into the stored face list: it matches the face at index by image
     * path, sets the flag, adds the log entry and saves the whole list.
     */
    public void markPutResult(int index, boolean putErr, PutInLibLogInfo info) {
        String json = UserPreferences.getInstance().getScopedString("str_data_face_library_info");
        // If nothing is stored under this key, nothing is written.
        if (!TextUtils.isEmpty(json)) {
            Type libraryType = new TypeToken<List<FaceLibraryInfo>>() {
            }.getType();
            List<FaceLibraryInfo> result = JsonUtil.fromJson(json, libraryType);
            // Only the first entry with the same image path is updated.
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).getImagePath().equals(faceInfos.get(index).getImagePath())) {
                    result.get(i).setPutErr(putErr);
                    result.get(i).addLimitQueue(info);
                    FaceLibraryStore.saveFaceLibraryInfo(result);
                    break;
                }
            }
        }
    }
}
