/*
 * Drives a cloud firmware upgrade of one device: it lists firmware, asks the device to download a
 * chosen image, polls download progress, starts the upgrade and polls for its result. Requests go
 * out through DevicesManage.cmd902 as raw HTTP-style strings, and replies come back as
 * GET_SET_CONFIG_BY_HTTP broadcasts that statusReceiver routes by the tag read from the reply
 * body. Shared fields tie the stages together: deviceId, passport, steps, step and two Timers. The
 * passport chosen when a download starts is sent again in every poll and in the upgrade command.
 * The order is list, download start, status polling every 2 s, start upgrade, then result polling
 * after 30 s every 5 s, with upgradeHandler and timeoutTask bounding each wait behind the loading
 * dialog.
 */
package com.megvii.cubelive.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbemex.ppcs_api.Update_Service;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.view.FavoriteDialog;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.model.xmlconfig.UPDATE_FIRMWARE;
import com.megvii.cubelive.model.xmlconfig.UPDATE_RESULT;
import com.megvii.cubelive.model.xmlconfig.UPDATE_STATUS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Screen for one device's cloud upgrade, launched with the device id in "did" and an initial
 * firmware list in "list"; clicks on the "more" row and the right icon are handled by onClick
 * below.
 */
public class UpdateActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout moreLayout;
    private ListView firmwareListView;
    private TextView titleView;
    private ImageView leftBackView;
    private ImageView rightBackView;
    /**
     * Backing list for FirmwareAdapter; replaced by the intent extra in initContent, then refilled
     * in place when a full list arrives.
     */
    private List<UPDATE_FIRMWARE> firmwareList = new ArrayList<>();
    private Map<Integer, Boolean> checkedMap = new HashMap<>();
    private Timer pollTimer;
    /**
     * Blocking spinner shown while a request is pending; reply handlers dismiss it, and
     * timeoutTask acts only while it is still showing.
     */
    private Dialog progressDialog;
    private static final String FIRMWARE_LIST_PREFIX = "GET /System/CloudUpgradeFirmwareList?VersionType=";
    /**
     * Download-progress poll, completed with the passport and " HTTP/1.1" by StatusPollTask.
     */
    private static final String DOWNLOAD_STATUS_PREFIX = "GET /System/CloudUpgradeDownloadStatus?Passport=";
    /**
     * Matched last in the receiver, because "ResponseStatus" and "UpgradeStatus" also contain this
     * text.
     */
    private static final String STATUS_KEY = "Status";
    /**
     * Set by a row's start button and read by the right-icon click, which does nothing while it is
     * empty.
     */
    private String firmwareName = "";
    private static final String START_UPGRADE_REQUEST = "PUT /System/CloudUpgradeStartUpgrade";
    private static final String START_UPGRADE_PATH = "/System/CloudUpgradeStartUpgrade";
    /**
     * Upgrade-result poll, completed with the passport by ResultPollTask.
     */
    private static final String RESULT_PREFIX = "GET /System/CloudUpgradeResult?Passport=";
    private static final String UPGRADE_STATUS_KEY = "UpgradeStatus";
    private static final int MSG_TIMEOUT = 0;
    private FavoriteDialog upgradeDialog;
    private static final String TERMINATE_REQUEST = "PUT /System/CloudUpgradeDownloadTerminate";
    private static final String TERMINATE_PATH = "/System/CloudUpgradeDownloadTerminate";
    private ListView dialogListView;
    private StepAdapter stepAdapter;
    private static final int MSG_UPGRADE_DONE = 1;
    /**
     * Default preferences holding "update_big" (a saved passport) and "update_big_false" (whether
     * to reuse it).
     */
    private SharedPreferences prefs;

    @Override
    public void initViews() {
        leftBackView = (ImageView) findViewById(R.id.iv_left_back);
        rightBackView = (ImageView) findViewById(R.id.iv_right_back);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        moreLayout = (LinearLayout) findViewById(R.id.dev_update_more);
        firmwareListView = (ListView) findViewById(R.id.acti_update_lv);
        firmwareAdapter = new FirmwareAdapter(UpdateActivity.this);
        firmwareListView.setAdapter(firmwareAdapter);
    }

    @Override
    public void initData() {
        leftBackView.setImageResource(R.drawable.top_back_left_selector);
        leftBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        moreLayout.setOnClickListener(this);
        titleView.setText(getString(R.string.dev_cloud_upgrad));
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update);
        // The adapter reads this field on every call, so reassigning it here still reaches the
        // list view.
        firmwareList = (ArrayList<UPDATE_FIRMWARE>) getIntent().getSerializableExtra("list");
        // Used both to address every cmd902 request and to drop broadcasts that belong to other
        // devices.
        deviceId = getIntent().getStringExtra("did");
        // Registered once here and unregistered in onDestroy, so replies are only handled while
        // the activity exists.
        registerStatusReceiver();
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.CommonDialogStyle);
            progressDialog.setContentView(R.layout.dialog_layout);
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            // Not cancelable, so Back cannot close it; only a reply handler or the timeout path
            // closes it.
            progressDialog.setCancelable(false);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private static final String FIRMWARE_LIST_KEY = "FirmwareList";
    private String passport = "";
    private String deviceId = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dev_update_more:
                // A GET has no body, so the request is just the request line ending in "
                // HTTP/1.1".
                String listRequest = FIRMWARE_LIST_ALL_REQUEST + " HTTP/1.1";
                DevicesManage.getInstance().cmd902(deviceId, listRequest, FIRMWARE_LIST_ALL_REQUEST);
                progressDialog.show();
                // Clearing any earlier timeout first keeps at most one pending, so an old one
                // cannot cut short this 10 s wait.
                upgradeHandler.removeCallbacks(timeoutTask);
                upgradeHandler.postDelayed(timeoutTask, 10000);
                break;
            case R.id.iv_right_back:
                if (firmwareName.length() > 0) {
                    // A UUID string starts with eight hex digits and a hyphen, so the 10-character
                    // passport is those nine characters plus one more hex digit.
                    passport = UUID.randomUUID().toString().substring(0, 10);
                    String body = buildFirmwareStartBody(firmwareName, passport);
                    // A PUT is sent as the request line, an empty line, then the XML body, the
                    // same head/body split HTTP uses.
                    String msgBody = DOWNLOAD_START_REQUEST + "\r\n"
                            + "\r\n"
                            + body;
                    DevicesManage.getInstance().cmd902(deviceId, msgBody, DOWNLOAD_START_REQUEST);
                    progressDialog.show();
                    upgradeHandler.removeCallbacks(timeoutTask);
                    upgradeHandler.postDelayed(timeoutTask, 10000);
                }
        }
    }

    private static final String DOWNLOAD_START_REQUEST = "PUT /System/CloudUpgradeDownloadStart";
    private static final String DOWNLOAD_START_PATH = "/System/CloudUpgradeDownloadStart";
    /**
     * Used by the "more" row to ask for every version the device can offer, not just the ones
     * passed in.
     */
    private static final String FIRMWARE_LIST_ALL_REQUEST = "GET /System/CloudUpgradeFirmwareList?VersionType=all";

    /**
     * Example: name "fw.bin" and passport "1a2b3c4d-5" give
     * "<Action>\n<FirmwareName>fw.bin</FirmwareName>\n<Passport>1a2b3c4d-5</Passport>\n</Action>\n";
     * the second argument is always the passport.
     */
    private String buildFirmwareStartBody(String firmwareName, String versionString) {
        return String.format("<Action>\n"
                + "<FirmwareName>%1$s</FirmwareName>\n"
                + "<Passport>%2$s</Passport>\n"
                + "</Action>\n", firmwareName, versionString);
    }

    private FirmwareAdapter firmwareAdapter;

    /**
     * Created during construction on the main thread, so its messages and posted runnables run on
     * the UI thread.
     */
    private Handler upgradeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // Shows a timeout toast and closes the spinner but leaves the screen open.
                case MSG_TIMEOUT:
                    ToastUtil.showToast(UpdateActivity.this, getString(R.string.channel_request_timeout));
                    AppHelper.dismissDialog(progressDialog);
                    break;
                // Returns the passport to the caller with RESULT_OK before closing.
                case MSG_UPGRADE_DONE:
                    Intent data = new Intent();
                    data.putExtra("passport", passport);
                    setResult(RESULT_OK, data);
                    finish();
                    break;

                // timeoutTask sends -1, which lands here: if the spinner is still up, the request
                // is treated as lost and the screen closes.
                default:
                    if (progressDialog.isShowing()) {
                        AppHelper.dismissDialog(progressDialog);
                        finish();
                    }
            }
        }
    };
    /**
     * Posted with a delay after each request; a reply that arrives first dismisses the spinner, so
     * this later run does nothing.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                upgradeHandler.sendEmptyMessage(-1);
            }
        }
    };

    /**
     * Runs on the main thread for every config reply and moves the upgrade through its stages by
     * reply type.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String httpResponse = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    // The routing key is read from the reply body; replies with no readable tag
                    // are dropped below.
                    String requestUrl = HttpResponseParser.parseRootElementName(HttpResponseParser.extractBody(httpResponse));
                    String deviceId = intent.getStringExtra("deviceId");
                    // Replies for other devices share this action, so anything not for this
                    // deviceId is ignored.
                    if (deviceId == null || !deviceId.equals(UpdateActivity.this.deviceId)) {
                        return;
                    }
                    if (requestUrl == null) {
                        return;
                    }
                    LogUtil.logDebug("dev_", intent.getStringExtra("http"));
                    // Checks run from most to least specific, since the generic STATUS_KEY test
                    // would also match the ResponseStatus and UpgradeStatus tags.
                    if (requestUrl.contains(FIRMWARE_LIST_KEY)) {
                        AppHelper.dismissDialog(progressDialog);
                        String list = HttpResponseParser.extractBody(httpResponse);
                        XmlConfigParser.parseResponseStatus(list);
                        String list2 = HttpResponseParser.extractBody(httpResponse);
                        // The list is parsed from the same body again; an empty or null result
                        // leaves the current list untouched and shows a "no data" toast.
                        List<UPDATE_FIRMWARE> updateList = XmlConfigParser.parseFirmwareList(list2);
                        if (updateList != null && updateList.size() > 0) {
                            // Once a full list is shown, the "more" row is hidden so it cannot be
                            // requested again.
                            moreLayout.setVisibility(View.GONE);
                            firmwareList.clear();
                            firmwareList.addAll(updateList);
                            firmwareAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.showToast(UpdateActivity.this, getString(R.string.dev_cloud_no_data));
                        }

                    } else if (requestUrl.contains("ResponseStatus")) {
                        RESPONSESTATUS responsestatus = XmlConfigParser.parseResponseStatus(HttpResponseParser
                                .extractBody(httpResponse));
                        // Reply to the download start: "0" opens the progress dialog and begins
                        // status polling; other codes end the attempt.
                        if (responsestatus.requestURL.contains(DOWNLOAD_START_PATH)) {
                            AppHelper.dismissDialog(progressDialog);
                            if ("0".equals(responsestatus.statusCode)) {
                                prefs.edit().putBoolean("update_big_false", false).commit();
                                showUpgradeDialog();
                            } else if (responsestatus.statusCode.equals("18028")) {
                                ToastUtil.showToast(UpdateActivity.this, getString(R.string.dev_cloud_big));
                                // After this code the reuse flag is set, so the next start sends
                                // the saved passport again instead of a new one.
                                prefs.edit().putBoolean("update_big_false", true).commit();
                            } else if (responsestatus.statusCode.equals("18013")
                                    || responsestatus.statusCode.equals("18014")
                                    || responsestatus.statusCode.equals("18017")
                                    || responsestatus.statusCode.equals("18032")) {
                                ToastUtil.showToast(UpdateActivity.this, getString(R.string.dev_cloud_conflict));
                                finish();
                            } else if (responsestatus.statusCode.startsWith("180")) {
                                Toast.makeText(UpdateActivity.this, String.format(getString(R.string
                                        .dev_cloud_tip_exception), responsestatus.statusCode), Toast
                                        .LENGTH_LONG).show();
                            }

                        } else if (responsestatus.requestURL.contains(START_UPGRADE_PATH)) {
                            // An empty steps list means the dialog was cancelled, so late replies
                            // must not reach updateStep, which needs three entries.
                            if (steps.size() == 0) {
                                return;
                            }
                            if ("0".equals(responsestatus.statusCode)) {
                                step = "two";
                                upgradeStarted = true;
                                Step editStep = new Step("two", getString(R.string
                                        .dev_cloud_upgrade_set), true);
                                updateStep("two", editStep);
                                // Result polling starts only once the device has accepted the
                                // upgrade command.
                                resultTimer = new Timer();
                                resultTimer.schedule(new ResultPollTask(), 30000, 5000);
                                //过一段时间才开始查询是否成功
                            } else if (responsestatus.statusCode.equals("18034")) {
                                ToastUtil.showToast(UpdateActivity.this, getString(R.string.dev_cloud_version_error));
                                AppHelper.dismissDialog(upgradeDialog);
                                finish();
                            }
                        } else if (responsestatus.requestURL.contains(TERMINATE_PATH)) {
                            AppHelper.dismissDialog(progressDialog);
                            if ("0".equals(responsestatus.statusCode)) {

                            }
                        } else if (responsestatus.statusCode.equals("18015")) {
                            if (statusTimer != null) {
                                statusTimer.cancel();
                            }
                            ToastUtil.showToast(UpdateActivity.this, getString(R.string.dev_cloud_net_error));
                            finish();
                        } else if (responsestatus.statusCode.startsWith("180")) {
                            Toast.makeText(UpdateActivity.this, String.format(getString(R.string
                                    .dev_cloud_tip_exception), responsestatus.statusCode), Toast
                                    .LENGTH_LONG).show();
                            if (statusTimer != null) {
                                statusTimer.cancel();
                            }
                        }
                    } else if (requestUrl.contains(UPGRADE_STATUS_KEY)) {
                        if (steps.size() == 0) {
                            return;
                        }
                        String list = HttpResponseParser.extractBody(httpResponse);
                        UPDATE_RESULT status = XmlConfigParser.parseUpgradeResult(list);
                        int statusCode = HttpResponseParser.parseStatusCode(httpResponse);
                        // Success needs both HTTP 200 and a parsed Status of "0"; any other reply
                        // leaves polling running and the dialog open.
                        if (200 == statusCode && status != null
                                && "0".equals(status.Status)) {
                            resultTimer.cancel();
                            ToastUtil.showToast(UpdateActivity.this, getString(R.string
                                    .dev_cloud_upgrad_suc));
                            Step editStep = new Step("three", getString(R.string
                                    .dev_cloud_upgrad_suc), true);
                            updateStep("three", editStep);
                            // The finished three-step list stays on screen for 3 s before the
                            // dialog and activity close.
                            upgradeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AppHelper.dismissDialog(upgradeDialog);
                                    finish();
                                }
                            }, 3000);

                        }
                    } else if (requestUrl.contains(STATUS_KEY)) {
                        if (steps.size() == 0) {
                            return;
                        }
                        String download = HttpResponseParser.extractBody(httpResponse);
                        UPDATE_STATUS status = XmlConfigParser.parseUpgradeStatus(download);
                        if (status.Status.equals("1")) {
                            // Percent to one decimal, e.g. SentSize 1536 of TotalSize 4096 is
                            // 0.375, times 1000 is 375, rounded and divided by 10 gives 37.5.
                            float n = Math.round((float) Integer.parseInt(status.SentSize)
                                    / Integer.parseInt(status.TotalSize) * 100.0f * 10.0f) / 10.0f;
                            Step editStep = new Step("one", getString(R.string.dev_cloud_downing) + " " + n + "%", true);
                            updateStep("one", editStep);
                        } else if (status.Status.equals("0")) {
                        } else if (status.Status.equals("2")) {
                            Step editStep = new Step("one", getString(R.string.dev_cloud_download), true);
                            updateStep("one", editStep);
                            // Polling stops before the upgrade command goes out, so no more status
                            // replies race with the upgrade stage.
                            statusTimer.cancel();
                            //升级设备
                            String msgBody = START_UPGRADE_REQUEST + "\r\n"
                                    + "\r\n"
                                    + buildPassportBody(passport);
                            DevicesManage.getInstance().cmd902(deviceId, msgBody, START_UPGRADE_REQUEST);
                        } else if (status.Status.equals("3")) {
                            ToastUtil.showToast(UpdateActivity.this, getString(R.string
                                    .dev_cloud_download_fail));
                            statusTimer.cancel();
                            AppHelper.dismissDialog(upgradeDialog);
                            finish();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Every 2 s download-status polling, started by showUpgradeDialog.
     */
    private Timer statusTimer;
    /**
     * Every 5 s result polling, started after the upgrade is accepted.
     */
    private Timer resultTimer;

    /**
     * Same body as buildPassportBody, but reads the current passport field when called.
     */
    private String buildCurrentPassportBody() {
        return String.format("<Action>\n" +
                "<Passport>%1$s</Passport>\n" +
                "</Action>\n", passport);
    }

    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // or the system reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, intentFilter);
        }
    }

    /**
     * The three rows of the progress dialog, "one", "two" and "three", always at indexes 0 to 2
     * while the dialog is open.
     */
    private List<Step> steps = new ArrayList<>();
    /**
     * The stage reached, "one" during the download and "two" after the upgrade is accepted, handed
     * to Update_Service when moving to the background.
     */
    private String step = "";
    /**
     * While true, the cancel button refuses to terminate and shows a toast instead.
     */
    private boolean upgradeStarted = false;

    /**
     * Called when the device accepts the download start; it builds the step rows, shows a
     * non-cancelable dialog and begins status polling.
     */
    private void showUpgradeDialog() {
        // The first row starts as done so it is highlighted while the download runs; its title
        // later gains the percent.
        steps.add(new Step("one", getString(R.string.dev_cloud_downing), true));
        steps.add(new Step("two", getString(R.string.dev_cloud_upgrade_set), false));
        steps.add(new Step("three", getString(R.string.dev_cloud_upgrad_suc), false));
        upgradeDialog = new FavoriteDialog(this, R.style.CommonDialogStyle, R.layout.dialog_update);
        upgradeDialog.setCanceledOnTouchOutside(false);
        upgradeDialog.setCancelable(false);
        upgradeDialog.show();
        dialogListView = (ListView) upgradeDialog.findViewById(R.id.dialog_update_lv);
        stepAdapter = new StepAdapter(this);
        dialogListView.setAdapter(stepAdapter);

        // "Background" hands the work to Update_Service with the device id, passport and current
        // step, then stops both polls here and closes the screen.
        upgradeDialog.findViewById(R.id.dialog_update_background).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.torbemex.ppcs_api.Update_Service.START_SERVICE");
                // Setting the package makes the implicit service intent explicit to this app.
                serviceIntent.setPackage(getPackageName());
                serviceIntent.putExtra("did", deviceId);
                serviceIntent.putExtra("passport", passport);
                serviceIntent.putExtra("step", step);
                startService(serviceIntent);
                upgradeDialog.dismiss();
                if (statusTimer != null) {
                    statusTimer.cancel();
                }
                if (resultTimer != null) {
                    resultTimer.cancel();
                }
                finish();
            }
        });
        upgradeDialog.findViewById(R.id.dialog_update_cancel).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the upgrade itself is under way, cancelling is refused.
                if (upgradeStarted) {
                    ToastUtil.showToast(UpdateActivity.this, getString(R.string.dev_cloud_upgrade_set));
                    return;
                }
                new AlertDialog.Builder(UpdateActivity.this).setMessage(R.string
                        .dev_update_cancel_alert).setPositiveButton(R.string.common_ok, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Terminate is addressed by the current passport, the same one used to
                        // start the download.
                        String msgBody = TERMINATE_REQUEST + "\r\n"
                                + "\r\n"
                                + buildCurrentPassportBody();
                        DevicesManage.getInstance().cmd902(deviceId, msgBody, TERMINATE_REQUEST);
                        // Setting the reuse flag means the next start sends this saved passport
                        // again.
                        prefs.edit().putBoolean("update_big_false", true).commit();
                        upgradeDialog.dismiss();
                        statusTimer.cancel();
                        // Clearing steps makes later download, upgrade and result replies hit
                        // their empty-list guards and be ignored.
                        steps.clear();
                        // The spinner waits up to 10 s for the terminate acknowledgement before
                        // timeoutTask closes the screen.
                        if (progressDialog != null) {
                            progressDialog.show();
                            upgradeHandler.removeCallbacks(timeoutTask);
                            upgradeHandler.postDelayed(timeoutTask, 10000);
                        }
                    }
                }).setNegativeButton(R.string.common_cancel, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
        statusTimer = new Timer();
        // The first poll comes 2 s after the dialog opens, then one every 2 s until a final status
        // or a cancel.
        statusTimer.schedule(new StatusPollTask(), 2000, 2000);
        step = "one";
    }

    /**
     * Builds the <Action><Passport> body for the start-upgrade command from the given passport.
     */
    private String buildPassportBody(String passport) {
        return String.format("<Action>\n" +
                "<Passport>%1$s</Passport>\n" +
                "</Action>\n", passport);
    }

    /**
     * Lists firmware entries from the outer firmwareList; each row's button starts a download of
     * that entry.
     */
    class FirmwareAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FirmwareAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return firmwareList.size();
        }

        @Override
        public Object getItem(int position) {
            return firmwareList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final UPDATE_FIRMWARE firmware = firmwareList.get(position);
            FirmwareViewHolder holder = null;
            // Rows are inflated once and then reused through the tag holder, so only the bound
            // values change per position.
            if (null == convertView) {
                holder = new FirmwareViewHolder();
                convertView = inflater.inflate(R.layout.item_listview_update_new, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_update_name);
                holder.descText = (TextView) convertView.findViewById(R.id.item_update_desc);
                holder.sizeText = (TextView) convertView.findViewById(R.id.item_update_size);
                holder.startButton = (TextView) convertView.findViewById(R.id.item_update_start);
                convertView.setTag(holder);
            } else {
                holder = (FirmwareViewHolder) convertView.getTag();
            }
            holder.nameText.setText(firmware.Version);
            holder.descText.setText("        " + firmware.langEn);
            // Integer division rounds down to whole MiB, e.g. 15728640 bytes shows "15 Mb" and
            // anything under 1 MiB shows "0 Mb".
            int fileSize = Integer.parseInt(firmware.TotalSize) / (1024 * 1024);
            holder.sizeText.setText(fileSize + " Mb");
            holder.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one download at a time: if Update_Service reports one running, this
                    // start is refused.
                    if (Update_Service.downloading) {
                        ToastUtil.showToast(UpdateActivity.this, getString(R.string.dev_cloud_conflict));
                        return;
                    }
                    firmwareName = firmware.Name;
                    // With the reuse flag unset, a new 10-character passport is made and saved;
                    // with it set, the saved one is sent again until the device accepts a start
                    // and the flag is cleared.
                    boolean n = prefs.getBoolean("update_big_false", false);
                    if (!n) {
                        passport = UUID.randomUUID().toString().substring(0, 10);
                        prefs.edit().putString("update_big", passport).commit();
                        prefs.edit().putBoolean("update_big_false", false).commit();
                    } else {
                        passport = prefs.getString("update_big", "");
                    }
                    String versionString = buildFirmwareStartBody(firmwareName, passport);
                    String msgBody = DOWNLOAD_START_REQUEST + "\r\n"
                            + "\r\n"
                            + versionString;
                    DevicesManage.getInstance().cmd902(deviceId, msgBody, DOWNLOAD_START_REQUEST);
                    // Set after every send, so a retry keeps the same passport until a start is
                    // accepted.
                    prefs.edit().putBoolean("update_big_false", true).commit();
                    progressDialog.show();
                    upgradeHandler.removeCallbacks(timeoutTask);
                    // Download start gets 15 s instead of the 10 s used for other requests.
                    upgradeHandler.postDelayed(timeoutTask, 15000);
                }
            });
            return convertView;
        }

        class FirmwareViewHolder {
            public TextView nameText;
            public TextView descText;
            public TextView sizeText;
            public TextView startButton;
        }
    }

    /**
     * Undoes the registration from initContent; the receiver field is never null, so this always
     * runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != statusReceiver) {
            unregisterReceiver(statusReceiver);
        }
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        if (resultTimer != null) {
            resultTimer.cancel();
        }
    }

    /**
     * Runs on the Timer's own thread and reads passport on each run, so it always polls for the
     * current download.
     */
    class StatusPollTask extends TimerTask {
        @Override
        public void run() {
            String msgBody = DOWNLOAD_STATUS_PREFIX + passport;
            DevicesManage.getInstance().cmd902(deviceId, msgBody + " HTTP/1.1", DOWNLOAD_STATUS_PREFIX);
        }
    }

    /**
     * Asks for the upgrade result by passport; started 30 s after the upgrade is accepted.
     */
    class ResultPollTask extends TimerTask {
        @Override
        public void run() {
            String msgBody = RESULT_PREFIX + passport;
            DevicesManage.getInstance().cmd902(deviceId, msgBody + " HTTP/1.1", RESULT_PREFIX);
        }
    }

    /**
     * One row of the progress dialog: name picks the slot, title is the text shown, done turns on
     * the highlight.
     */
    class Step {
        public String name;
        public String title;
        public boolean done;

        public Step(String name, String title, boolean done) {
            this.name = name;
            this.title = title;
            this.done = done;
        }
    }

    /**
     * Replaces the step whose name matches with editStep, keeps the other two and refreshes the
     * dialog list; it needs all three steps present, or get throws.
     */
    public void updateStep(String name, Step editStep) {
        Step step1 = steps.get(0);
        Step step2 = steps.get(1);
        Step step3 = steps.get(2);
        if ("one".equals(name)) {
            steps.clear();
            steps.add(editStep);
            steps.add(step2);
            steps.add(step3);
        } else if ("two".equals(name)) {
            steps.clear();
            steps.add(step1);
            steps.add(editStep);
            steps.add(step3);
        } else if ("three".equals(name)) {
            steps.clear();
            steps.add(step1);
            steps.add(step2);
            steps.add(editStep);
        }
        // Refreshing the adapter redraws all rows with the updated titles and done flags.
        stepAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the steps list inside the upgrade dialog, one row per step.
     */
    class StepAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public StepAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public Object getItem(int position) {
            return steps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Step step = steps.get(position);
            StepViewHolder holder = null;
            if (null == convertView) {
                holder = new StepViewHolder();
                convertView = inflater.inflate(R.layout.item_listview_update_step, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.item_update_step_iv);
                holder.titleText = (TextView) convertView.findViewById(R.id.item_update_step_title);
                convertView.setTag(holder);
            } else {
                holder = (StepViewHolder) convertView.getTag();
            }
            holder.titleText.setText(step.title);
            // Only done steps get the primary colour and the selected circle.
            if (step.done) {
                holder.titleText.setTextColor(getResources()
                        .getColor(R.color.colorPrimary));
                holder.icon.setBackgroundResource(R.drawable.lv_update_circle_sel);
            }
            return convertView;
        }

        class StepViewHolder {
            public ImageView icon;
            public TextView titleText;
        }
    }
}
