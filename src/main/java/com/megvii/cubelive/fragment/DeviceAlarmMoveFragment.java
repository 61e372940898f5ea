/*
 * Lets the user view and edit one channel's motion-detection alarm settings: the enable state,
 * sensitivity, alarm actions, weekly schedule and detection grid. initData sends HTTP-style GET
 * requests through DevicesManage.cmd902. Each reply comes back as a broadcast, and httpReceiver
 * routes it by its XML root tag into capAlarm, moveConfig, regionsConfig or the push row. The
 * Motion reply fills the spinners and the 192-cell schedule grid, then requests the regions.
 * Saving copies the widgets back into moveConfig and PUTs it; only after the device accepts that
 * does it PUT the regions and finish the activity. A loading dialog and a delayed timeout runnable
 * guard every round trip.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceConfigActivity;
import com.megvii.cubelive.activity.HVRChannelsActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.xmlconfig.CAP_ALARM;
import com.megvii.cubelive.model.xmlconfig.MOVE;
import com.megvii.cubelive.model.xmlconfig.MOVE_REGIONSV2;
import com.megvii.cubelive.model.xmlconfig.P2PV2;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.view.CustomNewRectView;
import com.megvii.cubelive.view.CustomRectView;
import com.megvii.cubelive.view.FavoriteDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the activity's ConfigSaver, where save() opens a channel picker, and as the click
 * listener for the alarm action rows, the area row and the save button.
 */
public class DeviceAlarmMoveFragment extends BaseFragment implements DeviceConfigActivity.ConfigSaver, View.OnClickListener{

    /**
     * Message code that timeoutHandler treats as a timeout; timeoutRunnable sends it only while
     * the loading dialog is still showing.
     */
    private static final int TIMEOUT_WHAT = 0;
    /**
     * Request code for the channel picker started in save() and matched in onActivityResult.
     */
    private static final int ACTIVITY_CHANNEL_REQUEST = 1;

    /**
     * The "1" is the channel slot, and callers replace it with channelId; this string holds no
     * other 1, so only the channel changes. The constant is also passed as the tag argument of
     * cmd902.
     */
    private static final String GET_MOTION_CMD = "GET /Pictures/1/Motion";
    private static final String MOTION_TAG = "Motion";
    private static final String PUT_MOTION_CMD = "PUT /Pictures/1/Motion";
    /**
     * Substring of a ResponseStatus requestURL that marks the reply to the Motion PUT; the regions
     * URL contains it too, so the receiver tests MOTION_REGIONS_PATH first.
     */
    private static final String MOTION_PATH = "/Motion";

    /**
     * Capability query; for multi-channel devices initData appends "/1" to it.
     */
    private static final String GET_DEVICE_CAP_CMD = "GET /System/DeviceCap";
    private static final String DEVICE_TAG = "Device";
    private static final String DEVICE_CAP_PATH = "/System/DeviceCap";
    private static final String GET_P2P_CMD = "GET /Network/P2PV2";
    private static final String P2P_LIST_TAG = "P2PList";

    private static final String GET_MOTION_REGIONS_CMD = "GET /Pictures/1/Motion/RegionsV2";
    /**
     * Root tag of the regions reply; it contains MOTION_TAG, so the receiver must test for it
     * before the Motion branch.
     */
    private static final String MOTION_REGIONS_TAG = "MotionRegionListV2";
    private static final String PUT_MOTION_REGIONS_CMD = "PUT /Pictures/1/Motion/RegionsV2";
    private static final String MOTION_REGIONS_PATH = "/Motion/RegionsV2";

    /**
     * Values stored per schedule cell in RecordGridAdapter.blockStates: MOVE_MODE is a selected
     * cell and DISABLE_MODE an unselected one, and a missing key is drawn as unselected.
     */
    public static final String MOVE_MODE = "move";
    public static final String DISABLE_MODE = "disable";

    public static final float REGION_WIDTH_BASE = 703f;
    public static final float REGION_HEIGHT_BASE = 575f;

    /**
     * Parsed capability reply; when it is present with both ColorNight and IntelligentNight set,
     * the five-level sensitivityCapSpinner replaces the three-level sensitivitySpinner.
     */
    private CAP_ALARM capAlarm;
    private boolean initialized = true;
    /**
     * Motion settings from the device, edited in place by the action toggles, applySelectionToConfig and
     * buildTimeBlocks before being sent back; null until the Motion reply parses.
     */
    private MOVE moveConfig;
    /**
     * Region rows for the current channel; null until the regions reply arrives, and reset to null
     * on a channel change, which blocks both saving and the area dialog in the meantime.
     */
    private MOVE_REGIONSV2 regionsConfig;

    private GridView recordGrid;
    private GridView weekGrid;
    /**
     * Week header labels: the "all" entry followed by Sunday to Saturday.
     */
    private List<String> weekLabels = new ArrayList<String>();
    private RecordGridAdapter recordAdapter;
    private ArrayAdapter<String> weekAdapter;
    private LinearLayout showLayoutOne;
    private LinearLayout showLayoutTwo;

    private Spinner enableSpinner;
    private Spinner sensitivitySpinner;
    private Spinner timeSpinner;

    /**
     * Five-level sensitivity spinner, shown instead of sensitivitySpinner when capAlarm reports
     * both night capabilities.
     */
    private Spinner sensitivityCapSpinner;

    private ImageView emailIcon;
    private ImageView snapIcon;
    private ImageView ftpIcon;
    private ImageView recordIcon;
    private Dialog loadingDialog;

    private DeviceInfo deviceInfo;
    /**
     * Maps day index 0..6 to the encoded schedule string from the Motion reply; each entry is
     * replayed into the grid through setBlockBits.
     */
    private Map<Integer, String> timeBlockStates = new HashMap<Integer, String>();
    /**
     * Flip-flop for the week grid's first entry: a tap selects every schedule cell if the previous
     * tap cleared them, and clears them otherwise.
     */
    private boolean allSelected = false;
    /**
     * Local state of the push toggle; onClick writes it into moveConfig.push as "true" or "false".
     */
    private boolean pushEnabled = false;
    private ImageView pushIcon;

    /**
     * Index into FList for the device; -1 means keep the DeviceInfo given through setDeviceInfo.
     */
    private int channelIndex;

    private RelativeLayout emailLayout;
    private RelativeLayout snapLayout;
    private RelativeLayout ftpLayout;
    private RelativeLayout recordLayout;
    private RelativeLayout pushLayout;
    private RelativeLayout areaLayout;

    /**
     * Cell grid inside the area dialog; it is looked up again each time the dialog opens.
     */
    private CustomNewRectView rectView;
    private List<CustomRectView.DrawnRect> rectList = new ArrayList<CustomRectView.DrawnRect>();
    private Button saveButton;

    /**
     * Channel count passed to the channel picker; it stays 0 when channelIndex is -1.
     */
    private int channelSize = 0;
    /**
     * One-based channel number as text, substituted into every channel-specific command; it starts
     * at channel 1.
     */
    private String channelId = "1";
    /**
     * Selected detection cells, shared by parseRegionStrings, the area dialog and
     * buildRegionStrings; buildRegionStrings builds the saved regions from this set alone.
     */
    private Set<CustomNewRectView.GridCell> selectedRegions = new HashSet<CustomNewRectView.GridCell>();

    @Override
    protected void initData() {
        // The labels go into weekLabels before the ArrayAdapter is built over that same list.
        loadWeekLabels();
        recordAdapter = new RecordGridAdapter(getActivity());
        recordGrid.setAdapter(recordAdapter);
        weekAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_grid_record_week, R.id.item_gv_record_week_tv, weekLabels);
        weekGrid.setAdapter(weekAdapter);

        // The receiver is registered before any request goes out, so no reply broadcast is missed.
        registerHttpReceiver();
        weekGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the "all" entry; positions 1..7 are days and match schedule grid
                // columns 1..7.
                if (position == 0) {
                    // Walks all 192 cells (24 hour rows of 8) and skips column 0, which holds the
                    // hour labels.
                    for (int i = 0; i < 192; i++) {
                        int remain = i % 8;
                        if (remain == 0) {
                            continue;
                        }
                        if (allSelected) {
                            recordAdapter.blockStates.put(i, DISABLE_MODE);
                        } else {
                            recordAdapter.blockStates.put(i, MOVE_MODE);
                        }
                    }
                    allSelected = !allSelected;
                } else {
                    // Marks the tapped day in every hour row. For Tuesday, position 3, keys 3, 11,
                    // 19 and so on up to 187 become MOVE_MODE. Day taps only select and never
                    // clear.
                    for (int i = 0; i < 24; i++) {
                        recordAdapter.blockStates.put((position) + 8 * i, MOVE_MODE);
                    }
                }
                // getView redraws cells from blockStates, so the grid shows the change only after
                // this call.
                recordAdapter.notifyDataSetChanged();
            }
        });
        // When channelIndex is -1, setDeviceInfo must already have been called, because the lines
        // below read deviceInfo without a check.
        if (channelIndex != -1) {
            deviceInfo = FList.getInstance().get(channelIndex);
            channelSize = deviceInfo.getChannelSize();
        }
        // Multi-channel devices hide the FTP row and query the capability under the "/1" path;
        // single-channel devices query the plain path.
        if (deviceInfo.getChannelSize() > 1) {
            ftpLayout.setVisibility(View.GONE);
            DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_DEVICE_CAP_CMD + "/1", GET_DEVICE_CAP_CMD);
        } else {
            DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_DEVICE_CAP_CMD, GET_DEVICE_CAP_CMD);
        }
        // Three requests go out back to back, and httpReceiver takes their replies in any order.
        // The Motion reply is the one that fills the form and dismisses the loading dialog.
        String moveCmd = GET_MOTION_CMD.replace("1", channelId);
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), moveCmd, GET_MOTION_CMD);
        DevicesManage.getInstance().cmd902(deviceInfo.getDid(), GET_P2P_CMD, "");
        // The dialog is built once and reused for channel switches and saving. It cannot be
        // cancelled, so only a reply, the timeout or onPause closes it.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            loadingDialog.setContentView(R.layout.dialog_layout);
            loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        // If nothing dismisses the dialog within 12 seconds, timeoutRunnable sends the timeout
        // message, which closes the activity.
        timeoutHandler.postDelayed(timeoutRunnable, 12000);

        enableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 means disabled, so the two option layouts are hidden; applySelectionToConfig
                // likewise treats only position 0 as enable = true.
                if (position == 1) {
                    showLayoutOne.setVisibility(View.GONE);
                    showLayoutTwo.setVisibility(View.GONE);
                } else {
                    showLayoutOne.setVisibility(View.VISIBLE);
                    showLayoutTwo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 means scheduled rather than all day, and only then are the day header
                // and hour grid visible; applySelectionToConfig maps the same position to allday = false.
                if (position == 1) {
                    weekGrid.setVisibility(View.VISIBLE);
                    recordGrid.setVisibility(View.VISIBLE);
                } else {
                    weekGrid.setVisibility(View.GONE);
                    recordGrid.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Index 0 is the "all" entry and indexes 1..7 run Sunday to Saturday, the same order as
     * schedule grid columns 1..7 and the cases in buildTimeBlocks.
     */
    private void loadWeekLabels() {
        weekLabels.add(getString(R.string.record_all));
        weekLabels.add(getString(R.string.Sun));
        weekLabels.add(getString(R.string.Mon));
        weekLabels.add(getString(R.string.Tue));
        weekLabels.add(getString(R.string.Wed));
        weekLabels.add(getString(R.string.Thu));
        weekLabels.add(getString(R.string.Fri));
        weekLabels.add(getString(R.string.Sat));
    }

    /**
     * Adapter for the 24-by-8 schedule grid. position / 8 is the hour and position % 8 the column;
     * column 0 is an hour label and columns 1..7 are Sunday to Saturday. blockStates holds each
     * cell's state, and the fragment reads and writes it directly.
     */
    private class RecordGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        public Map<Integer, String> blockStates = new HashMap<Integer, String>();

        public RecordGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // 24 hour rows of 8 cells each.
            return 192;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GridCellHolder cellHolder;
            View resultView;
            // Holder pattern: a recycled view keeps its label and cell in its tag, so both
            // branches below must reset visibility and background every time.
            if (convertView == null) {
                cellHolder = new GridCellHolder();
                resultView = inflater.inflate(R.layout.item_grid_record, null);
                cellHolder.label = (TextView) resultView.findViewById(R.id.item_gv_record_tv);
                cellHolder.cell = (ImageView) resultView.findViewById(R.id.item_gv_record_iv);
                resultView.setTag(cellHolder);
            } else {
                cellHolder = (GridCellHolder) convertView.getTag();
                resultView = convertView;
            }
            // Column 0 draws the hour label. Position 56 is hour 7 and shows "07:00"; position 104
            // is hour 13 and shows "13:00".
            if (position % 8 == 0) {
                cellHolder.label.setVisibility(View.VISIBLE);
                cellHolder.cell.setVisibility(View.GONE);
                int time = position / 8;
                if (time > 9) {
                    cellHolder.label.setText(time + ":00");
                } else {
                    cellHolder.label.setText("0" + time + ":00");
                }
                cellHolder.label.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping an hour label writes MOVE_MODE to the eight keys after it,
                        // covering Sunday to Saturday of that hour. The eighth key is the next
                        // row's label position, which getView and buildTimeBlocks both ignore.
                        for (int i = position + 1; i < position + 9; i++) {
                            blockStates.put(i, MOVE_MODE);
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                cellHolder.label.setVisibility(View.GONE);
                cellHolder.cell.setVisibility(View.VISIBLE);
                // Reset to white first, because the view may be recycled from a selected cell; a
                // missing entry keeps this white.
                cellHolder.cell.setBackgroundResource(R.color.white);
                if (blockStates.get(position) != null) {
                    if (MOVE_MODE.equals(blockStates.get(position))) {
                        cellHolder.cell.setBackgroundResource(R.color.window_frame_selected_color);
                    } else {
                        cellHolder.cell.setBackgroundResource(R.color.white);
                    }
                }
                final GridCellHolder initHolder = cellHolder;
                // A tap toggles only this cell and repaints it directly, without
                // notifyDataSetChanged. A cell with no entry counts as unselected and becomes
                // MOVE_MODE.
                cellHolder.cell.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (MOVE_MODE.equals(blockStates.get(position))) {
                            initHolder.cell.setBackgroundResource(R.color.white);
                            blockStates.put(position, DISABLE_MODE);
                        } else {
                            initHolder.cell.setBackgroundResource(R.color.window_frame_selected_color);
                            blockStates.put(position, MOVE_MODE);
                        }
                    }
                });
            }
            return resultView;
        }

        class GridCellHolder {

            public TextView label;
            public ImageView cell;
        }
    }

    /**
     * Handles every config reply broadcast. Only replies whose deviceId matches this device are
     * processed, and the XML root tag of the body picks the branch.
     */
    private BroadcastReceiver httpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String httpText = intent.getStringExtra("http");
                    String did = intent.getStringExtra("deviceId");
                    // Replies for other devices arrive with the same action, so this DID check
                    // filters them out.
                    if (did == null || !did.equals(deviceInfo.getDid())) {
                        return;
                    }
                    // A reply that isn't a success dismisses the dialog, shows the unsupported
                    // toast and finishes the activity.
                    if (!HttpResponseParser.isSuccessResponse(httpText)) {
                        AppHelper.dismissDialog(loadingDialog);
                        ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                        activity.finish();
                        return;
                    }
                    LogUtil.logError("dev_", httpText);
                    String httpBodyString = HttpResponseParser.extractBody(httpText);
                    // A body with no root element has nothing to dispatch, so the reply is
                    // dropped.
                    String rootTag = HttpResponseParser.parseRootElementName(httpBodyString);
                    if (rootTag == null) {
                        return;
                    }
                    // The tests use contains, so their order matters: MotionRegionListV2 contains
                    // Motion and must be checked before MOTION_TAG.
                    if (rootTag.contains(DEVICE_TAG)) {
                        capAlarm = XmlConfigParser.parseCapAlarm(httpBodyString);
                    } else if (rootTag.contains(MOTION_REGIONS_TAG)) {
                        // If parsing fails, regionsConfig stays null, which keeps saving and the
                        // area dialog blocked.
                        regionsConfig = XmlConfigParser.parseMotionRegionsV2(httpBodyString);
                        if (regionsConfig == null) {
                            return;
                        }
                        // Adds cells to selectedRegions without clearing it; a channel switch
                        // clears the set beforehand.
                        parseRegionStrings();
                    } else if (rootTag.contains(MOTION_TAG)) {
                        // The Motion reply ends the loading phase while the regions reply is still
                        // pending; the area row checks regionsConfig to cover that gap.
                        AppHelper.dismissDialog(loadingDialog);
                        moveConfig = XmlConfigParser.parseMove(httpBodyString);
                        if (moveConfig != null) {
                            // Regions are requested only after a Motion reply parses, so no
                            // regions arrive for a channel whose motion settings failed.
                            String regionCmd = GET_MOTION_REGIONS_CMD.replace("1", channelId);
                            DevicesManage.getInstance().cmd902(deviceInfo.getDid(), regionCmd, GET_MOTION_REGIONS_CMD);
                            // applyMoveConfig reads capAlarm to choose the sensitivity spinner, so
                            // the result depends on whether the capability reply, requested first
                            // in initData, has been parsed by now.
                            applyMoveConfig(moveConfig);
                            // Keys 0..6 are Sunday to Saturday; setBlockBits shifts each by one to
                            // reach grid columns 1..7.
                            timeBlockStates.put(0, moveConfig.timeBlock_0);
                            timeBlockStates.put(1, moveConfig.timeBlock_1);
                            timeBlockStates.put(2, moveConfig.timeBlock_2);
                            timeBlockStates.put(3, moveConfig.timeBlock_3);
                            timeBlockStates.put(4, moveConfig.timeBlock_4);
                            timeBlockStates.put(5, moveConfig.timeBlock_5);
                            timeBlockStates.put(6, moveConfig.timeBlock_6);
                            Set<Integer> keySet = timeBlockStates.keySet();
                            for (Integer integer : keySet) {
                                setBlockBits(integer, timeBlockStates.get(integer));
                            }
                            recordAdapter.notifyDataSetChanged();
                        } else {
                            // With no parsed motion settings there is nothing to edit, so the
                            // activity closes.
                            ToastUtil.showToast(activity, getString(R.string.common_param_error));
                            activity.finish();
                        }
                    } else if (rootTag.contains(P2P_LIST_TAG)) {
                        // Takes the entry whose id is "1"; if several match, the last one wins. A
                        // uuid containing "#" is the only case that makes the push row visible.
                        java.util.List<P2PV2> list = XmlConfigParser.parseP2pList(httpBodyString);
                        P2PV2 p2p = null;
                        for (int i = 0; i < list.size(); i++) {
                            if ("1".equals(list.get(i).id)) {
                                p2p = list.get(i);
                            }
                        }
                        if (p2p != null) {
                            String uuid = p2p.uuid;
                            if (uuid != null && uuid.contains("#")) {
                                pushLayout.setVisibility(View.VISIBLE);
                            }
                        }

                    } else if (rootTag.contains("ResponseStatus")) {
                        // Write acknowledgements. Capability acks are ignored, the regions ack
                        // finishes the save, and the Motion ack starts the regions PUT. The
                        // regions path is tested first because it also contains MOTION_PATH.
                        RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(httpBodyString);
                        if (!status.requestURL.contains(DEVICE_CAP_PATH)) {
                            if (status.requestURL.contains(MOTION_REGIONS_PATH)) {
                                AppHelper.dismissDialog(loadingDialog);
                                // Status code "0" means accepted; the activity then returns
                                // RESULT_OK with move_enable set to the value just saved.
                                if ("0".equals(status.statusCode)) {
                                    ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                                    Intent numIntent = new Intent();
                                    numIntent.putExtra("move_enable", moveConfig.enable);
                                    activity.setResult(Activity.RESULT_OK, numIntent);
                                    activity.finish();
                                } else {
                                    ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                                }
                            } else if (status.requestURL.contains(MOTION_PATH)) {
                                if ("0".equals(status.statusCode)) {
                                    // Second step of saving: the regions go out only after the
                                    // Motion PUT succeeded. As with the Motion PUT, a blank line
                                    // of two CRLF pairs separates the command line from the XML
                                    // body.
                                    String setPutCmd = PUT_MOTION_REGIONS_CMD.replace("1", channelId) + "\r\n\r\n" + PutXMLString.getMove_RegionsXml(regionsConfig);
                                    DevicesManage.getInstance().cmd902(deviceInfo.getDid(), setPutCmd, PUT_MOTION_REGIONS_CMD);
                                } else {
                                    // A failed Motion PUT shows the failure toast and sends no
                                    // regions.
                                    ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so only
     * broadcasts from this app reach it; older versions use the plain overload.
     */
    private void registerHttpReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(httpReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(httpReceiver, filter);
        }
    }

    /**
     * On the timeout message it shows the timeout toast, and if the dialog exists it closes the
     * dialog and finishes the activity.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == TIMEOUT_WHAT) {
                ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                if (loadingDialog != null) {
                    AppHelper.dismissDialog(loadingDialog);
                    activity.finish();
                }
            }
        }
    };

    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Checks the dialog first, so a request answered in time, or a dialog already closed
            // by onPause, produces no timeout.
            if (loadingDialog.isShowing()) {
                timeoutHandler.sendEmptyMessage(TIMEOUT_WHAT);
            }
        }
    };

    /**
     * Turns the twelve RegionX strings into grid cells. Each character must be a digit, or
     * Integer.parseInt throws; a '1' at index j of string i adds GridCell(j, i). For example,
     * RegionX_2 = "0110..." adds GridCell(1, 2) and GridCell(2, 2).
     */
    private void parseRegionStrings() {
        for (int i = 0; i < 12; i++) {
            String regionString = "";
            if (i == 0) {
                regionString = regionsConfig.RegionX_0;
            } else if (i == 1) {
                regionString = regionsConfig.RegionX_1;
            } else if (i == 2) {
                regionString = regionsConfig.RegionX_2;
            } else if (i == 3) {
                regionString = regionsConfig.RegionX_3;
            } else if (i == 4) {
                regionString = regionsConfig.RegionX_4;
            } else if (i == 5) {
                regionString = regionsConfig.RegionX_5;
            } else if (i == 6) {
                regionString = regionsConfig.RegionX_6;
            } else if (i == 7) {
                regionString = regionsConfig.RegionX_7;
            } else if (i == 8) {
                regionString = regionsConfig.RegionX_8;
            } else if (i == 9) {
                regionString = regionsConfig.RegionX_9;
            } else if (i == 10) {
                regionString = regionsConfig.RegionX_10;
            } else if (i == 11) {
                regionString = regionsConfig.RegionX_11;
            }

            // Strings of any length are read here, but buildRegionStrings always writes back
            // exactly 16 characters per row.
            for (int j = 0; j < regionString.length(); j++) {
                String blockByte = regionString.charAt(j) + "";
                boolean type = false;
                if (1 == Integer.parseInt(blockByte)) {
                    type = true;
                }
                if (type) {
                    CustomNewRectView.GridCell cell = new CustomNewRectView.GridCell(j, i);
                    selectedRegions.add(cell);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns a one-based channel in the "channel" extra; the current channel, or a
        // value below 1, is ignored.
        if (requestCode == ACTIVITY_CHANNEL_REQUEST && data != null) {
            Bundle extras = data.getExtras();
            int temp = (Integer) extras.get("channel");
            if (temp > 0 && !channelId.equals(temp + "")) {
                channelId = temp + "";
                String cmd = GET_MOTION_CMD.replace("1", channelId);
                // Clearing regionsConfig blocks saving and the area dialog until the new channel's
                // regions arrive, which the Motion reply requests.
                regionsConfig = null;
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), cmd, GET_MOTION_CMD);
                loadingDialog.show();
                timeoutHandler.removeCallbacks(timeoutRunnable);
                // The timeout restarts with 10 seconds for the channel switch.
                timeoutHandler.postDelayed(timeoutRunnable, 10000);
                // Cleared because parseRegionStrings only adds cells; otherwise the old channel's
                // cells would merge into the new one's.
                selectedRegions.clear();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dev_alarm_move_email:
                // Each action row flips its flag in moveConfig and shows its check icon while the
                // flag is set; nothing is sent until save.
                moveConfig.mail = !moveConfig.mail;
                if (moveConfig.mail) {
                    emailIcon.setVisibility(View.VISIBLE);
                } else {
                    emailIcon.setVisibility(View.GONE);
                }
                break;
            case R.id.dev_alarm_move_record:
                moveConfig.record = !moveConfig.record;
                if (moveConfig.record) {
                    recordIcon.setVisibility(View.VISIBLE);
                } else {
                    recordIcon.setVisibility(View.GONE);
                }
                break;
            case R.id.dev_alarm_move_snap:
                moveConfig.snapshot = !moveConfig.snapshot;
                if (moveConfig.snapshot) {
                    snapIcon.setVisibility(View.VISIBLE);
                } else {
                    snapIcon.setVisibility(View.GONE);
                }
                break;
            case R.id.dev_alarm_move_ftp:
                moveConfig.ftp = !moveConfig.ftp;
                if (moveConfig.ftp) {
                    ftpIcon.setVisibility(View.VISIBLE);
                } else {
                    ftpIcon.setVisibility(View.GONE);
                }
                break;
            case R.id.dev_alarm_move_push:
                // push is a String in MOVE, so the flag is written as "true" or "false".
                pushEnabled = !pushEnabled;
                if (pushEnabled) {
                    pushIcon.setVisibility(View.VISIBLE);
                    moveConfig.push = "true";
                } else {
                    pushIcon.setVisibility(View.GONE);
                    moveConfig.push = "false";
                }
                break;
            case R.id.dev_alarm_save:
                // Both the motion and the regions replies must have arrived; otherwise the tap
                // does nothing.
                if (moveConfig == null) {
                    return;
                }
                if (regionsConfig == null) {
                    return;
                }
                // Order: spinners into moveConfig, the grid into its time blocks, then
                // selectedRegions into regionsConfig. Only moveConfig is sent now; regionsConfig
                // goes out when the Motion ack returns.
                applySelectionToConfig();
                buildTimeBlocks();
                buildRegionStrings();
                String cmd = PUT_MOTION_CMD.replace("1", channelId);
                // The PUT line and the XML body are joined by a blank line, as in the regions PUT.
                String setCmd = cmd + "\r\n\r\n" + PutXMLString.getAlarmMoveXml(moveConfig);
                DevicesManage.getInstance().cmd902(deviceInfo.getDid(), setCmd, PUT_MOTION_CMD);
                loadingDialog.show();
                timeoutHandler.removeCallbacks(timeoutRunnable);
                // Saving gets 15 seconds before the timeout closes the activity; the regions ack
                // dismisses the dialog.
                timeoutHandler.postDelayed(timeoutRunnable, 15000);
                break;
            case R.id.dev_alarm_move_area:
                // Until the regions reply parses there is no grid to edit, so a loading toast is
                // shown instead.
                if (regionsConfig == null) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_loading));
                    return;
                }
                showAreaDialog();
                break;
        }
    }

    /**
     * Shows the area editor over live video. rectView starts from selectedRegions, Clear and All
     * change only rectView, and Sure copies its set back into selectedRegions. Cancelling by back
     * or an outside touch keeps the previous selection; however the dialog closes, the video
     * stops.
     */
    private void showAreaDialog() {
        final FavoriteDialog dialog = new FavoriteDialog(activity, R.style.CommonDialogStyle, R.layout.dialog_move_area);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        rectView = (CustomNewRectView) dialog.findViewById(R.id.dialog_move_view);

        // Needs rectView assigned, so it runs after the lookup above.
        syncRectView();

        // The monitor gets this device's DID before startMonitor, which returns early on an empty
        // DID.
        final Monitor monitor = (Monitor) dialog.findViewById(R.id.dialog_move_monitor);
        monitor.setDID(deviceInfo.getDid());
        startMonitor(monitor);

        TextView clearText = (TextView) dialog.findViewById(R.id.dialog_move_clear);
        TextView allText = (TextView) dialog.findViewById(R.id.dialog_move_all);
        TextView sureText = (TextView) dialog.findViewById(R.id.dialog_move_sure);
        clearText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rectView.clearCells();
            }
        });
        allText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rectView.selectAll();
            }
        });
        sureText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces rather than merges, so cells removed in the dialog are also removed
                // from the set that gets saved.
                selectedRegions.clear();
                selectedRegions.addAll(rectView.getDateSet());
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Passes the channel count and mask flag so stopMonitor can build the mask form of
                // the channel string.
                stopMonitor(monitor, deviceInfo.getChannelSize(), deviceInfo.isOpenMask());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches registerHttpReceiver, which registered on the activity, so the activity
        // unregisters it.
        if (httpReceiver != null) {
            getActivity().unregisterReceiver(httpReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the dialog here also means timeoutRunnable finds it hidden and sends no
        // timeout while the fragment is paused.
        AppHelper.dismissDialog(loadingDialog);
    }

    /**
     * Rebuilds all twelve rows from selectedRegions. Each row starts as sixteen '0' characters,
     * and each cell sets the character at cell.column in the row chosen by cell.row. Rows outside
     * 0..11 are skipped, and an empty selection sends all zeros.
     */
    private void buildRegionStrings() {
        regionsConfig.RegionX_0 = "0000000000000000";
        regionsConfig.RegionX_1 = "0000000000000000";
        regionsConfig.RegionX_2 = "0000000000000000";
        regionsConfig.RegionX_3 = "0000000000000000";
        regionsConfig.RegionX_4 = "0000000000000000";
        regionsConfig.RegionX_5 = "0000000000000000";
        regionsConfig.RegionX_6 = "0000000000000000";
        regionsConfig.RegionX_7 = "0000000000000000";
        regionsConfig.RegionX_8 = "0000000000000000";
        regionsConfig.RegionX_9 = "0000000000000000";
        regionsConfig.RegionX_10 = "0000000000000000";
        regionsConfig.RegionX_11 = "0000000000000000";
        if (selectedRegions.size() == 0) {
            return;
        }
        Iterator<CustomNewRectView.GridCell> iterator = selectedRegions.iterator();
        while (iterator.hasNext()) {
            CustomNewRectView.GridCell cell = iterator.next();
            int x = cell.row;
            if (x == 0) {
                regionsConfig.RegionX_0 = setRegionBit(regionsConfig.RegionX_0, cell.column);
            } else if (x == 1) {
                regionsConfig.RegionX_1 = setRegionBit(regionsConfig.RegionX_1, cell.column);
            } else if (x == 2) {
                regionsConfig.RegionX_2 = setRegionBit(regionsConfig.RegionX_2, cell.column);
            } else if (x == 3) {
                regionsConfig.RegionX_3 = setRegionBit(regionsConfig.RegionX_3, cell.column);
            } else if (x == 4) {
                regionsConfig.RegionX_4 = setRegionBit(regionsConfig.RegionX_4, cell.column);
            } else if (x == 5) {
                regionsConfig.RegionX_5 = setRegionBit(regionsConfig.RegionX_5, cell.column);
            } else if (x == 6) {
                regionsConfig.RegionX_6 = setRegionBit(regionsConfig.RegionX_6, cell.column);
            } else if (x == 7) {
                regionsConfig.RegionX_7 = setRegionBit(regionsConfig.RegionX_7, cell.column);
            } else if (x == 8) {
                regionsConfig.RegionX_8 = setRegionBit(regionsConfig.RegionX_8, cell.column);
            } else if (x == 9) {
                regionsConfig.RegionX_9 = setRegionBit(regionsConfig.RegionX_9, cell.column);
            } else if (x == 10) {
                regionsConfig.RegionX_10 = setRegionBit(regionsConfig.RegionX_10, cell.column);
            } else if (x == 11) {
                regionsConfig.RegionX_11 = setRegionBit(regionsConfig.RegionX_11, cell.column);
            }
        }
    }

    /**
     * Returns the string with the character at position set to '1'. The input must be 16
     * characters long and position 0..15, or substring throws. For example, position 3 on all
     * zeros gives "0001000000000000".
     */
    private String setRegionBit(String initString, int position) {
        String text = initString;
        if (position == 0) {
            text = "1" + text.substring(1, 16);
        } else if (position == 15) {
            text = text.substring(0, 15) + "1";
        } else {
            text = text.substring(0, position) + "1" + text.substring(position + 1, 16);
        }
        return text;
    }

    /**
     * Gives the shared set to rectView so the dialog opens on the current selection.
     */
    private void syncRectView() {
        rectView.setDateSet(selectedRegions);
    }

    /**
     * Called by the activity as its ConfigSaver. Opens HVRChannelsActivity with the channel count
     * as text and the current channel's zero-based index, so channelId "3" sends 2; the choice
     * comes back in onActivityResult.
     */
    @Override
    public void save() {
        Intent intent = new Intent(activity, HVRChannelsActivity.class);
        intent.putExtra("channelSize", channelSize + "");
        intent.putExtra("index", (Integer.parseInt(channelId) - 1));
        startActivityForResult(intent, ACTIVITY_CHANNEL_REQUEST);
    }

    private void buildRegionList() {
        if (moveConfig != null) {
            List<MOVE.Region> regionList = moveConfig.regionList;
            if (regionList != null) {
                regionList.clear();
            }
        }
        if (rectList != null && rectList.size() > 0) {
            for (int i = 0; i < rectList.size(); i++) {
                CustomRectView.DrawnRect rect = rectList.get(i);
                MOVE.Region region = new MOVE.Region();
                region.ID = "" + (i + 1);
                float ratioLeft = ((float) rect.left / rectView.getWidth());
                region.TopLeftX = String.valueOf((int) (ratioLeft * REGION_WIDTH_BASE));
                float ratioTop = ((float) rect.top / rectView.getHeight());
                region.TopLeftY = String.valueOf((int) (ratioTop * REGION_HEIGHT_BASE));
                float ratioRight = (float) rect.right / rectView.getWidth();
                region.BottomRightX = String.valueOf((int) (ratioRight * REGION_WIDTH_BASE));
                float ratioBottom = (float) rect.bottom / rectView.getHeight();
                region.BottomRightY = String.valueOf((int) (ratioBottom * REGION_HEIGHT_BASE));
                moveConfig.regionList.add(region);
            }
        }
    }

    /**
     * Copies the spinner choices into moveConfig: enable from position 0, sensitivity through one
     * of two mappings, and allday from the time spinner. It is the inverse of applyMoveConfig.
     */
    public void applySelectionToConfig() {
        if (enableSpinner.getSelectedItemPosition() == 0) {
            moveConfig.enable = true;
        } else {
            moveConfig.enable = false;
        }
        // Five-level mapping, used when the device reports both night capabilities: positions 1..4
        // are low, middle, high and highest, and any other position, including 0, is lowest.
        if (capAlarm != null && capAlarm.ColorNight && capAlarm.IntelligentNight) {

            if (sensitivityCapSpinner.getSelectedItemPosition() == 1) {
                moveConfig.senstive = "low";
            } else if (sensitivityCapSpinner.getSelectedItemPosition() == 2) {
                moveConfig.senstive = "middle";
            } else if (sensitivityCapSpinner.getSelectedItemPosition() == 3) {
                moveConfig.senstive = "high";
            } else if (sensitivityCapSpinner.getSelectedItemPosition() == 4) {
                moveConfig.senstive = "highest";
            } else {
                moveConfig.senstive = "lowest";
            }
        } else {
            // Three-level mapping: 1 is middle, 2 is low, and anything else is high.
            if (sensitivitySpinner.getSelectedItemPosition() == 1) {
                moveConfig.senstive = "middle";
            } else if (sensitivitySpinner.getSelectedItemPosition() == 2) {
                moveConfig.senstive = "low";
            } else {
                moveConfig.senstive = "high";
            }
        }

        if (timeSpinner.getSelectedItemPosition() == 1) {
            moveConfig.allday = false;
        } else {
            moveConfig.allday = true;
        }
    }

    /**
     * One schedule cell of a day, ordered by grid position. A day's positions are hour * 8 +
     * column, so sorting puts its hours in order from 0 to 23.
     */
    class TimeBlockItem implements Comparable<TimeBlockItem> {

        public int position;
        public String state;

        @Override
        public int compareTo(TimeBlockItem other) {
            if (position < other.position) {
                return -1;
            } else if (position > other.position) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public String toString() {
            return "position:" + position + "/type:" + state;
        }
    }

    /**
     * Returns channelIndex unchanged.
     */
    public int getChannelIndex() {
        return channelIndex;
    }


    /**
     * Splits blockStates by column into the seven days, sorts each day by position and encodes it
     * into moveConfig.timeBlock_0..6, Sunday first. Keys in column 0 fall through the switch. The
     * return value is always null.
     */
    public String buildTimeBlocks() {
        List<TimeBlockItem> sunDay = new ArrayList<TimeBlockItem>();
        List<TimeBlockItem> monDay = new ArrayList<TimeBlockItem>();
        List<TimeBlockItem> tueDay = new ArrayList<TimeBlockItem>();
        List<TimeBlockItem> wedDay = new ArrayList<TimeBlockItem>();
        List<TimeBlockItem> thuDay = new ArrayList<TimeBlockItem>();
        List<TimeBlockItem> friDay = new ArrayList<TimeBlockItem>();
        List<TimeBlockItem> satDay = new ArrayList<TimeBlockItem>();
        Set<Integer> keySet = recordAdapter.blockStates.keySet();
        Iterator<Integer> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            int keyMod = key % 8;
            // keyMod is the column: 1 is Sunday through 7 for Saturday, matching the week labels.
            switch (keyMod) {
                case 1://Sun
                    TimeBlockItem sunItem = new TimeBlockItem();
                    sunItem.position = key;
                    sunItem.state = recordAdapter.blockStates.get(key);
                    sunDay.add(sunItem);
                    break;
                case 2://Mon
                    TimeBlockItem monItem = new TimeBlockItem();
                    monItem.position = key;
                    monItem.state = recordAdapter.blockStates.get(key);
                    monDay.add(monItem);
                    break;
                case 3://Tue
                    TimeBlockItem tueItem = new TimeBlockItem();
                    tueItem.position = key;
                    tueItem.state = recordAdapter.blockStates.get(key);
                    tueDay.add(tueItem);
                    break;
                case 4://Wed
                    TimeBlockItem wedItem = new TimeBlockItem();
                    wedItem.position = key;
                    wedItem.state = recordAdapter.blockStates.get(key);
                    wedDay.add(wedItem);
                    break;
                case 5://Thu
                    TimeBlockItem thuItem = new TimeBlockItem();
                    thuItem.position = key;
                    thuItem.state = recordAdapter.blockStates.get(key);
                    thuDay.add(thuItem);
                    break;
                case 6://Fri
                    TimeBlockItem friItem = new TimeBlockItem();
                    friItem.position = key;
                    friItem.state = recordAdapter.blockStates.get(key);
                    friDay.add(friItem);
                    break;
                case 7://Sat
                    TimeBlockItem satItem = new TimeBlockItem();
                    satItem.position = key;
                    satItem.state = recordAdapter.blockStates.get(key);
                    satDay.add(satItem);
                    break;
            }
        }
        Collections.sort(sunDay);
        Collections.sort(monDay);
        Collections.sort(tueDay);
        Collections.sort(wedDay);
        Collections.sort(thuDay);
        Collections.sort(friDay);
        Collections.sort(satDay);
        moveConfig.timeBlock_0 = encodeBlocks(sunDay);
        moveConfig.timeBlock_1 = encodeBlocks(monDay);
        moveConfig.timeBlock_2 = encodeBlocks(tueDay);
        moveConfig.timeBlock_3 = encodeBlocks(wedDay);
        moveConfig.timeBlock_4 = encodeBlocks(thuDay);
        moveConfig.timeBlock_5 = encodeBlocks(friDay);
        moveConfig.timeBlock_6 = encodeBlocks(satDay);
        return null;
    }


    /**
     * Writes two characters per stored cell, in list order: "11" for MOVE_MODE and "00" otherwise.
     * Only cells present in blockStates are written, so a day with all 24 hours stored gives 48
     * characters. A Sunday with hour 0 selected and hour 1 cleared starts "1100".
     */
    private String encodeBlocks(List<TimeBlockItem> data) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < data.size(); i++) {
            if (MOVE_MODE.equals(data.get(i).state)) {
                stringBuffer.append(1 + "" + 1);
            } else {
                stringBuffer.append(0 + "" + 0);
            }
        }
        return stringBuffer.toString();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view the fragment uses; the click ids registered here are the cases handled
        // in onClick.
        View rootView = inflater.inflate(R.layout.fragment_alarm_move, container, false);
        recordGrid = (GridView) rootView.findViewById(R.id.frag_record_gv);
        weekGrid = (GridView) rootView.findViewById(R.id.frag_record_gv_week);
        enableSpinner = (Spinner) rootView.findViewById(R.id.alarm_move_sp);
        sensitivitySpinner = (Spinner) rootView.findViewById(R.id.alarm_move_sharp_sp);
        timeSpinner = (Spinner) rootView.findViewById(R.id.alarm_move_time_sp);
        sensitivityCapSpinner = (Spinner) rootView.findViewById(R.id.alarm_move_sharp_sp_cap);
        showLayoutOne = (LinearLayout) rootView.findViewById(R.id.frag_move_show1_layout);
        showLayoutTwo = (LinearLayout) rootView.findViewById(R.id.frag_move_show2_layout);

        emailIcon = (ImageView) rootView.findViewById(R.id.dev_alarm_move_email_iv);
        snapIcon = (ImageView) rootView.findViewById(R.id.dev_alarm_move_snap_iv);
        ftpIcon = (ImageView) rootView.findViewById(R.id.dev_alarm_move_ftp_iv);
        pushIcon = (ImageView) rootView.findViewById(R.id.dev_alarm_move_push_iv);
        recordIcon = (ImageView) rootView.findViewById(R.id.dev_alarm_move_record_iv);

        emailLayout = (RelativeLayout) rootView.findViewById(R.id.dev_alarm_move_email);
        snapLayout = (RelativeLayout) rootView.findViewById(R.id.dev_alarm_move_snap);
        ftpLayout = (RelativeLayout) rootView.findViewById(R.id.dev_alarm_move_ftp);
        recordLayout = (RelativeLayout) rootView.findViewById(R.id.dev_alarm_move_record);
        pushLayout = (RelativeLayout) rootView.findViewById(R.id.dev_alarm_move_push);
        areaLayout = (RelativeLayout) rootView.findViewById(R.id.dev_alarm_move_area);
        saveButton = (Button) rootView.findViewById(R.id.dev_alarm_save);

        emailLayout.setOnClickListener(this);
        snapLayout.setOnClickListener(this);
        ftpLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        pushLayout.setOnClickListener(this);
        areaLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Puts loaded settings into the widgets: enable to spinner position 0 or 1, sensitivity by the
     * inverse of applySelectionToConfig's mappings, schedule mode, and action icons. A sensitivity value
     * not listed leaves its spinner unchanged. The schedule mode and the action icons are set
     * either way, so a channel switch shows the new channel's settings.
     */
    public void applyMoveConfig(MOVE config) {
        if (!config.enable) {
            enableSpinner.setSelection(1);
        } else {
            enableSpinner.setSelection(0);
        }
        if (capAlarm != null && capAlarm.ColorNight && capAlarm.IntelligentNight) {
            sensitivitySpinner.setVisibility(View.GONE);
            sensitivityCapSpinner.setVisibility(View.VISIBLE);
            if ("low".equals(config.senstive)) {
                sensitivityCapSpinner.setSelection(1);
            } else if ("middle".equals(config.senstive)) {
                sensitivityCapSpinner.setSelection(2);
            } else if ("high".equals(config.senstive)) {
                sensitivityCapSpinner.setSelection(3);
            } else if ("highest".equals(config.senstive)) {
                sensitivityCapSpinner.setSelection(4);
            }
        } else {
            sensitivitySpinner.setVisibility(View.VISIBLE);
            sensitivityCapSpinner.setVisibility(View.GONE);
            if ("middle".equals(config.senstive)) {
                sensitivitySpinner.setSelection(1);
            } else if ("low".equals(config.senstive)) {
                sensitivitySpinner.setSelection(2);
            }
        }
        if (!config.allday) {
            timeSpinner.setSelection(1);
        } else {
            timeSpinner.setSelection(0);
        }
        if (config.mail) {
            emailIcon.setVisibility(View.VISIBLE);
        } else {
            emailIcon.setVisibility(View.GONE);
        }
        if (config.snapshot) {
            snapIcon.setVisibility(View.VISIBLE);
        } else {
            snapIcon.setVisibility(View.GONE);
        }
        if (config.ftp) {
            ftpIcon.setVisibility(View.VISIBLE);
        } else {
            ftpIcon.setVisibility(View.GONE);
        }
        if (config.record) {
            recordIcon.setVisibility(View.VISIBLE);
        } else {
            recordIcon.setVisibility(View.GONE);
        }
        if ("true".equals(config.push)) {
            pushIcon.setVisibility(View.VISIBLE);
        } else {
            pushIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Replays one day's schedule string into blockStates. Day index 0..6 becomes column 1..7, and
     * each pair of characters is one hour, judged by its first character. For example, day 0 with
     * "1100..." marks key 1 MOVE_MODE and key 9 DISABLE_MODE.
     */
    private void setBlockBits(int position, String block) {
        position = position + 1;
        if (block != null) {
            // Reads length / 2 pairs; characters other than '0' and '1' leave that cell unchanged,
            // and a null string changes nothing.
            for (int i = 0; i < block.length() / 2; i++) {
                char temp = block.substring(i * 2, i * 2 + 1).charAt(0);
                if ('0' == temp) {
                    recordAdapter.blockStates.put(i * 8 + position, DISABLE_MODE);
                } else if ('1' == temp) {
                    recordAdapter.blockStates.put(i * 8 + position, MOVE_MODE);
                }
            }
        }
    }

    /**
     * Must be called before initData runs; -1 selects the DeviceInfo passed to setDeviceInfo.
     */
    public void setChannelIndex(int index) {
        this.channelIndex = index;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    private void loadRegions(MOVE config, CustomRectView rectView) {
        if (config.regionList != null && config.regionList.size() > 0) {
            rectList.clear();
            for (int i = 0; i < config.regionList.size(); i++) {
                MOVE.Region region = config.regionList.get(i);
                CustomRectView.DrawnRect rect = new CustomRectView.DrawnRect();
                Log.e("dev_", rectView.getWidth() + ":" + rectView.getHeight());
                float ratioLeft = Integer.parseInt(region.TopLeftX) / REGION_WIDTH_BASE;
                rect.left = (int) (ratioLeft * rectView.getWidth());

                float ratioTop = Integer.parseInt(region.TopLeftY) / REGION_HEIGHT_BASE;
                rect.top = (int) (ratioTop * rectView.getHeight());

                float ratioRight = Integer.parseInt(region.BottomRightX) / REGION_WIDTH_BASE;
                rect.right = (int) (ratioRight * rectView.getWidth());

                float ratioBottom = Integer.parseInt(region.BottomRightY) / REGION_HEIGHT_BASE;
                rect.bottom = (int) (ratioBottom * rectView.getHeight());
                rectList.add(rect);
            }
            rectView.setList(rectList);
        }
    }

    /**
     * Binds the monitor to the current channel, zero-based, registers it through regAVListener and
     * opens the stream on a new thread. Does nothing when the monitor has no DID.
     */
    private void startMonitor(Monitor monitor) {
        if (TextUtils.isEmpty(monitor.getDID())) {
            return;
        }
        String did = monitor.getDID();
        // channelId is one-based, while the monitor and the stream calls take a zero-based
        // channel.
        int channel = (Integer.parseInt(channelId) - 1);
        if (monitor != null) {
            monitor.setDID(did);
            monitor.setMchannel(channel);
            DevicesManage.getInstance().regAVListener(did, channel, monitor);
            startVideoStream(did, String.valueOf(channel), 5);
        }
    }

    /**
     * openVideoStream runs on a new thread rather than the caller's; the stream type is passed on
     * as text.
     */
    private void startVideoStream(String deviceDID, String channel, int type) {
        new Thread(new StreamOpenTask(deviceDID, channel, String.valueOf(type))).start();
    }

    /**
     * Holds the stream arguments, all as strings, and passes them to openVideoStream when run.
     */
    public final class StreamOpenTask implements Runnable {

        private String deviceDID;
        private String channel;
        private String streamType;

        public StreamOpenTask(String deviceDID, String channel, String streamType) {
            this.deviceDID = deviceDID;
            this.channel = channel;
            this.streamType = streamType;
        }

        @Override
        public void run() {
            DevicesManage.getInstance().openVideoStream(deviceDID, channel, streamType, null);
        }
    }

    /**
     * Reverses startMonitor: unregisters the listener, closes the stream, and clears the monitor's
     * frame size and YUV buffer. Nothing happens if the monitor is null or has no DID.
     */
    private void stopMonitor(Monitor monitor, int channelSize, boolean openMask) {
        if (monitor == null || TextUtils.isEmpty(monitor.getDID())) {
            return;
        }
        String deviceDID = monitor.getDID();
        int channel = monitor.getMchannel();
        String channelStr = String.valueOf(channel);
        DevicesManage.getInstance().unregAVListener(deviceDID, channel, monitor);
        // For multi-channel devices with openMask set, the stream is closed by a mask string
        // instead of the plain channel number.
        if (channelSize > 1 && openMask) {
            List<Integer> list = new ArrayList<>();
            list.add(channel);
            channelStr = buildMaskString(list, channelSize);
        }
        DevicesManage.getInstance().closeVideoStream(deviceDID, channelStr);
        monitor.m_height = 0;
        monitor.m_width = 0;
        monitor.m_yuvDatas = null;
    }

    /**
     * Builds "mask" followed by one digit per channel, '1' for each channel in the list. With
     * channelSize 4 and channel 2 open, the result is "mask0010".
     */
    private String buildMaskString(List<Integer> openChannelsList, int channelSize) {
        StringBuffer maskBuffer = new StringBuffer();
        maskBuffer.append("mask");
        for (int i = 0; i < channelSize; i++) {
            if (openChannelsList.contains(i)) {
                maskBuffer.append("1");
            } else {
                maskBuffer.append("0");
            }
        }
        return maskBuffer.toString();
    }
}
