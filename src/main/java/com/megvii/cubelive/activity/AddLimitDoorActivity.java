/*
 * Edits one door-access linkage entry, made of a name, a list of related video channels and one
 * control channel, stored in a JSON list in user preferences at the index passed in the launching
 * intent. initData attaches listeners and then loads the entry at that index, dropping any devices
 * CloudDevFilter reports as local. The selection screens send back JSON through onActivityResult,
 * which replaces relChannels or ctrlChannel, refreshes the views and recomputes needTest against
 * originalInfo. Saving first validates the fields and needTest, then saves directly or after a
 * choice dialog, rewriting the whole stored list and finishing.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.coder.zzq.smartshow.dialog.DialogBtnClickListener;
import com.coder.zzq.smartshow.dialog.SmartDialog;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.DevLinkCtrlChooseInfo;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.bean.LimitDoorInfo.ChannelInfoBean;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.CloudDevFilter;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单个门禁配置界面
 */
public class AddLimitDoorActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * The linkage test screen is also started with REQUEST_SELECT_CHANNEL, so its result goes
     * through the channel-selection branch of onActivityResult.
     */
    private static final int REQUEST_SELECT_CHANNEL = 100;
    private static final int REQUEST_SELECT_CTRL = 101;

    private EditText devNameEdit;
    private LinearLayout selectChannelLayout;
    private LinearLayout devNameLayout;
    private LinearLayout limitTestLayout;
    private TextView channelsNameText;
    private TextView channelsNumText;

    /**
     * After loadLimitDoor this is the object read from preferences; saveLimitDoor replaces it with
     * a new instance built from the current fields.
     */
    private LimitDoorInfo limitDoorInfo;
    /**
     * A separate instance built from the stored entry's values, so the local-device removal in
     * loadLimitDoor does not change what it holds.
     */
    private LimitDoorInfo originalInfo; // 原始配置，用于判断是否修改
    private DevLinkCtrlChooseInfo ctrlChannel;
    /**
     * Starts empty so size checks work before anything loads; it is always replaced as a whole and
     * never appended to.
     */
    private List<ChannelInfoBean> relChannels = new ArrayList<>();

    /**
     * Index into the stored list, read in initContent; an index at or past the list's end makes
     * saveLimitDoor append instead of replace.
     */
    private int position = -1;
    /**
     * Starts true so a new entry cannot be saved before a test; it is cleared when the test screen
     * opens or when a stored entry loads unchanged.
     */
    private boolean needTest = true; // 是否需要联动测试
    /**
     * Maps control device id to channel; filled only when an unchanged stored entry loads, and
     * cleared whenever validation blocks a save because a test is pending.
     */
    private Map<String, String> testedChannels = new HashMap<>(); // 已测试通过的通道

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_limit_door);
        // getExtras() is dereferenced directly, so the launching intent must carry extras;
        // Bundle.getInt yields 0 if the key is absent.
        position = getIntent().getExtras().getInt("str_data_intent_content_pos");
    }

    @Override
    public void initViews() {
        TextView tv = TitleBarViews.getTopTitle(this);
        tv.setText(R.string.intellect_add_door_limit);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
        TitleBarViews.getRightSaveText(this).setVisibility(View.VISIBLE);
        selectChannelLayout = (LinearLayout) findViewById(R.id.ll_select_channel);
        devNameLayout = (LinearLayout) findViewById(R.id.ll_channels_dev_name);
        limitTestLayout = (LinearLayout) findViewById(R.id.ll_limit_test);
        channelsNumText = (TextView) findViewById(R.id.tv_channels_num);
        devNameEdit = (EditText) findViewById(R.id.edt_DevName);
        channelsNameText = (TextView) findViewById(R.id.tv_channels_name);
    }

    @Override
    public void initData() {
        // Every click is routed to onClick, which dispatches by view id.
        TitleBarViews.getRightSaveText(this).setOnClickListener(this);
        selectChannelLayout.setOnClickListener(this);
        devNameLayout.setOnClickListener(this);
        limitTestLayout.setOnClickListener(this);
        // 输入框变化时更新测试按钮可见性
        devNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-checks whether name, channels and control device are all set, so
                // the test row shows or hides as the user types.
                updateTestVisibility();
            }
        });
        // Runs after the watcher is attached, so setting the stored name also triggers
        // updateTestVisibility.
        loadLimitDoor(position);
    }

    /**
     * 根据与原始配置的比较，更新是否需要联动测试
     */
    private void updateNeedTest() {
        // needTest becomes false only when both the control channel and the related-channel list
        // equal the original's by equals; List.equals also compares order, so reordered channels
        // count as a change and force a test.
        if (originalInfo == null) {
            needTest = true;
        } else if (originalInfo.getCtrlChannel() != null && originalInfo.getRelChannelInfoList() != null) {
            if (originalInfo.getCtrlChannel().equals(ctrlChannel)
                    && originalInfo.getRelChannelInfoList().equals(relChannels)) {
                needTest = false;
            } else {
                needTest = true;
            }
        } else {
            needTest = true;
        }
    }

    /**
     * 刷新界面显示
     * 更新各项UI元素
     */
    private void refreshViews() {
        if (relChannels != null && relChannels.size() > 0) {
            // With three channels selected, the format string receives "3".
            String content = String.format(getString(R.string.intellect_doorlimit_selected_num), String.valueOf(relChannels.size()));
            channelsNumText.setText(content);
        } else {
            channelsNumText.setText(R.string.intellect_doorlimit_please_select);
        }

        // When ctrlChannel is null the label keeps whatever text it had.
        if (ctrlChannel != null) {
            // Shown as device name, a hyphen, then the bean's display channel; getBean() is
            // dereferenced without a null check.
            channelsNameText.setText(ctrlChannel.getDevname() + "-" + ctrlChannel.getBean().getShowChannel());
        }
        updateTestVisibility();
    }

    /**
     * 更新测试按钮可见性
     * 只有在设备名、视频通道和控制设备都设置后才显示联动测试
     */
    private void updateTestVisibility() {
        // Visible only when the entry is complete; see isConfigComplete.
        if (isConfigComplete()) {
            limitTestLayout.setVisibility(View.VISIBLE);
        } else {
            limitTestLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both selection screens signal success with result code 200; any other code, or null
        // data, leaves the state untouched.
        if (requestCode == REQUEST_SELECT_CHANNEL && resultCode == 200) { // channel
            if (data != null) {
                String result = data.getStringExtra("str_data_ret_content");
                // An empty result is ignored by loadRelChannels, but needTest is still recomputed
                // afterwards.
                loadRelChannels(result);
                updateNeedTest();
            }
        } else if (requestCode == REQUEST_SELECT_CTRL && resultCode == 200) { // control
            if (data != null) {
                String result = data.getStringExtra("str_data_ret_content");
                loadCtrlChannel(result);
                updateNeedTest();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated clicks are dropped so a screen is not launched twice.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_right_save:
                trySaveLimitDoor();
                break;
            case R.id.ll_select_channel: // 跳转视频通道选择
                Intent select = new Intent(AddLimitDoorActivity.this, RelevanceChannelActivity.class);
                select.putExtra("str_data_select_limit_channel_video", getRelChannelsJson());
                startActivityForResult(select, REQUEST_SELECT_CHANNEL);
                break;
            case R.id.ll_channels_dev_name: // 跳转门禁设备选择
                Intent select1 = new Intent(AddLimitDoorActivity.this, LimitCtrlActivity.class);
                select1.putExtra("str_data_select_limit_channel_ctrl", getCtrlChannelJson());
                startActivityForResult(select1, REQUEST_SELECT_CTRL);
                break;
            case R.id.ll_limit_test: // 跳转联动测试页面
                // needTest is cleared as soon as the test screen opens, before any result comes
                // back, so a later save passes the needTest check.
                needTest = false; // 进入测试后重置标记
                Intent intent = new Intent(this, LimitDoorOpenActivity.class);
                intent.putExtra("str_data_select_limit_channel_video", getRelChannelsJson());
                intent.putExtra("str_data_select_limit_channel_ctrl", getCtrlChannelJson());
                startActivityForResult(intent, REQUEST_SELECT_CHANNEL);
                break;
            default:
                break;
        }
    }

    /**
     * 保存门禁配置
     */
    public void trySaveLimitDoor() {
        try {
            // canSave returns true only when all fields are valid and needTest is false;
            // otherwise it has already shown a toast or dialog.
            if (canSave()) {
                // 如果之前已测试过，直接保存
                if (testedChannels.containsKey(ctrlChannel.getDid()) &&
                        testedChannels.containsValue(ctrlChannel.getBean().getChannle())) {
                    saveLimitDoor();
                } else {
                    // 提示用户测试
                    String message = getString(R.string.intellect_doorlimit_test_tip);
                    String positive = getString(R.string.intellect_doorlimit_test_nomal);
                    String negative = getString(R.string.intellect_doorlimit_test_abnomal);
                    // The callback ignores buttonId and args; whenever it is invoked it dismisses
                    // the dialog and saves.
                    createDialogHelper().showConfirm("", message, negative, positive, new DialogBtnClickListener() {
                        @Override
                        public void onBtnClick(SmartDialog dialog, int buttonId, Object args) {
                            dialog.dismiss();
                            saveLimitDoor();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception, for example from a null bean, is reported instead of crashing the
            // screen, and the save does not finish.
            LogUtil.reportException(e);
        }
    }

    /**
     * 保存门禁配置
     */
    private void saveLimitDoor() {
        // The full stored list is read so other entries survive; the whole list is written back
        // below.
        List<LimitDoorInfo> limitDoorList = new ArrayList<>();
        String json = UserPreferences.getInstance().getScopedString("str_data_select_limit_channel");
        if (!TextUtils.isEmpty(json))
            limitDoorList = JsonUtil.fromJson(json, new TypeToken<List<LimitDoorInfo>>() {
            }.getType());
        limitDoorInfo = new LimitDoorInfo(devNameEdit.getText().toString(), relChannels, ctrlChannel);
        // With two stored entries, position 2 or 5 appends a third entry, while position 1
        // replaces the second.
        if (position > limitDoorList.size() - 1) {
            limitDoorList.add(limitDoorInfo);
        } else {
            limitDoorList.set(position, limitDoorInfo);
        }
        String data = JsonUtil.toJson(limitDoorList, 1);
        UserPreferences.getInstance().putStringCommit("str_data_select_limit_channel", data);
        // Returns to the caller without setting a result.
        finish();
    }

    /**
     * 检查配置信息完整性
     *
     * @return 是否可以保存
     */
    public boolean canSave() {
        // 验证设备名称
        if (TextUtils.isEmpty(devNameEdit.getText().toString())) {
            ToastUtil.showToast(this, getString(R.string.intellect_doorlimit_please_input_name));
            return false;
        }
        // 验证名称长度
        if (devNameEdit.getText().toString().trim().length() > 10) {
            // Names over 10 characters after trimming are rejected; "ABCDEFGHIJK" has 11 and
            // fails.
            ToastUtil.showToast(this, getString(R.string.intellect_doorlimit_name_too_long));
            return false;
        }
        // 验证监控画面
        if (relChannels == null || relChannels.size() <= 0) {
            ToastUtil.showToast(this, getString(R.string.intellect_doorlimit_select_relation_video));
            return false;
        }
        // 验证控制设备
        if (ctrlChannel == null) {
            ToastUtil.showToast(this, getString(R.string.intellect_doorlimit_select_ctrl));
            return false;
        }

        // 如果需要测试
        if (needTest) {
            // Even with all fields valid, a pending test blocks saving: the risk dialog is shown
            // and the tested channels are dropped, so the direct-save path needs a fresh load to
            // refill them.
            String content = getString(R.string.intellect_doorlimit_risk_tip);
            String confirmText = getString(R.string.common_ok);
            createDialogHelper().showAlert("", content, confirmText);
            testedChannels.clear();
            return false;
        }
        return true;
    }

    /**
     * 检查配置是否完整
     *
     * @return true表示配置完整
     */
    public boolean isConfigComplete() {
        // The same first three checks as canSave, but with no length limit and no toasts.
        if (!TextUtils.isEmpty(devNameEdit.getText().toString())
                && relChannels != null
                && relChannels.size() > 0
                && ctrlChannel != null) {
            return true;
        }
        return false;
    }

    /**
     * 控制通道转换为JSON
     *
     * @return JSON字符串
     */
    public String getCtrlChannelJson() {
        // A null ctrlChannel is passed to JsonUtil as it is.
        return JsonUtil.toJson(ctrlChannel, 1);
    }

    /**
     * 关联通道转换为JSON
     *
     * @return JSON字符串
     */
    public String getRelChannelsJson() {
        return JsonUtil.toJson(relChannels, 1);
    }

    /**
     * 加载关联通道信息
     *
     * @param channel 通道JSON字符串
     */
    public void loadRelChannels(String channel) {
        // Null or empty input keeps the current selection.
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        // The parsed list replaces relChannels entirely, so deselected channels disappear.
        relChannels = JsonUtil.fromJson(channel, new TypeToken<List<ChannelInfoBean>>() {
        }.getType());
        refreshViews();
    }

    /**
     * 加载控制通道信息
     *
     * @param ctrlChannel 控制通道JSON字符串
     */
    public void loadCtrlChannel(String ctrlChannel) {
        if (TextUtils.isEmpty(ctrlChannel)) {
            return;
        }
        // Replaces the field, not the parameter, which shadows it.
        this.ctrlChannel = JsonUtil.fromJson(ctrlChannel, new TypeToken<DevLinkCtrlChooseInfo>() {
        }.getType());
        refreshViews();
    }

    /**
     * 加载门禁配置
     *
     * @param position 配置位置索引
     */
    public void loadLimitDoor(int position) {
        try {
            List<LimitDoorInfo> limitDoorInfoList = new ArrayList<>();
            String json = UserPreferences.getInstance().getScopedString("str_data_select_limit_channel");
            if (!TextUtils.isEmpty(json))
                limitDoorInfoList = JsonUtil.fromJson(json, new TypeToken<List<LimitDoorInfo>>() {
                }.getType());

            // A position at or past the list size means a new entry: nothing loads, needTest stays
            // true and the fields stay empty, though refreshViews still runs.
            if (limitDoorInfoList != null && limitDoorInfoList.size() > position) {
                limitDoorInfo = limitDoorInfoList.get(position);
                originalInfo = new LimitDoorInfo(limitDoorInfo.getName(),
                        limitDoorInfo.getRelChannelInfoList(), limitDoorInfo.getCtrlChannel()); // 保存原始配置用于比较

                // The stored control channel is dereferenced, so an entry without one throws and
                // is reported below.
                boolean hasControlLocal = CloudDevFilter.isLocalDevice(limitDoorInfo.getCtrlChannel().getDid());
                boolean hasRelChannelLocal = CloudDevFilter.containsLocalDevice(limitDoorInfo.getRelChannelInfoList());
                boolean needRemave = hasControlLocal || hasRelChannelLocal;

                // A local control device is removed, so the user must pick a control device again
                // before saving.
                if (hasControlLocal) {
                    limitDoorInfo.setCtrlChannel(null);
                    ctrlChannel = null;
                } else {
                    ctrlChannel = limitDoorInfo.getCtrlChannel();
                }

                if (hasRelChannelLocal) {
                    // Only the devices kept by filterCloudDevices remain; the entry and the field
                    // share the filtered list.
                    List<ChannelInfoBean> relChannelInfo = CloudDevFilter.filterCloudDevices(limitDoorInfo.getRelChannelInfoList());
                    limitDoorInfo.setRelChannelInfoList(relChannelInfo);
                    relChannels = relChannelInfo;
                } else {
                    relChannels = limitDoorInfo.getRelChannelInfoList();
                }

                devNameEdit.setText(limitDoorInfo.getName());
                // Puts the cursor after the loaded name.
                devNameEdit.setSelection(limitDoorInfo.getName().length());

                // Any removal shows a notice and keeps needTest true, so a test must run again.
                if (needRemave) {
                    needTest = true; // 配置被修改，需要重新测试
                    String message = getString(R.string.intellect_doorlimit_device_modify_tip);
                    String confirm = getString(R.string.common_ok);
                    createDialogHelper().showAlert("", message, confirm);
                } else {
                    // An unchanged stored entry counts as already tested: its control device and
                    // channel are recorded so saving skips the test prompt.
                    needTest = false;
                    // 记录已测试通道
                    testedChannels.put(ctrlChannel.getDid(), ctrlChannel.getBean().getChannle());
                }
            }
            // Runs for both new and stored entries so the count text and test row match the loaded
            // state.
            refreshViews();
        } catch (Exception e) {
            // A malformed stored entry is reported, leaving the screen partly filled.
            LogUtil.reportException(e);
        }
    }
}
