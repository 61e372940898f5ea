/*
 * Drives the live-view screen for a saved channel. It wires the many portrait and landscape
 * controls to the fragment and to two touch listeners, asks the user to confirm removing the saved
 * entry, opens a channel chooser, and shows a numeric pad for storing or recalling a camera PTZ
 * preset. The preset pad is a PopupWindow built fresh on each call. Its digits are kept in a local
 * StringBuffer, capped at 256, and sent through the DevicesManage singleton as a one-based channel
 * and a preset index one less than the entered number. currentDevice picks which command form is
 * sent and selectedMonitor supplies the device id and channel, so both must be set before the pad
 * buttons are pressed.
 */
package com.megvii.cubelive.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.FavChannelChooseActivity;
import com.megvii.cubelive.util.ToastUtil2;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;

/**
 * Acts as the click listener for almost every control it binds, so those taps arrive in this
 * fragment's own onClick. It also implements IAVListener from the P2P library.
 */
public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
    private RelativeLayout topBar;

    private ImageView collectIcon;
    private ImageView backButton;
    private TextView nameText;
    private LinearLayout bottomBarLayout;
    private LinearLayout bottomBarRight;
    private ImageView collectIconBottom;
    private RelativeLayout channelTypeLayout;
    private RelativeLayout bottomPanel2;
    private RelativeLayout talkButtonLeft;
    private RelativeLayout talkButtonRight;

    private RelativeLayout layoutRootTwentyFour, layoutRootTwentyFive;
    private TextView statusText, hintText, hintText2;
    private CheckBox checkBoxOne, checkBoxTwo, checkBoxThree, checkBoxFour, checkBoxFive, checkBoxSix;
    private RelativeLayout contentLayout;
    private RelativeLayout layoutFavItemOne;
    private ImageView imageSignalFive;
    private LinearLayout layoutL2;
    private RelativeLayout layoutQ2Top;
    private LinearLayout layoutN2;
    private LinearLayout favoriteIconLeft, favoriteIconRight;
    private TextView lowQualityText, landLowQualityText, landMidQualityText, landHighQualityText;
    private TextView ircutNormalText, landIrcutNormalText;
    private TextView ircutColorText, landIrcutColorText;
    private TextView ircutIntelliText, landIrcutIntelliText;
    private LinearLayout landPortBackLayout;
    private RelativeLayout captureLayout;
    private RelativeLayout landCaptureLayout, landPtzLayout, landSoundLayout, landQualityLayout, landRecordLayout;
    private RelativeLayout landChannelTypeLayout, audioPanel, audioPanel2, audioPanelRight;
    private LinearLayout landZoomOutLayout;
    private LinearLayout fullScreenRightBar;

    /**
     * Decides the command form used by the preset pad: isIPC() selects the text request sent
     * through cmd902, and any other device gets ptzPreset with separate string arguments.
     */
    private DeviceInfo currentDevice;
    /**
     * Supplies the device id and the channel for every preset command. The channel is always sent
     * as getChannel() + 1, so channel 0 goes out as 1.
     */
    private MonitorInfo selectedMonitor;
    private FrameLayout frameMonitorContainer;

    private ImageView imageMuteIcon, imageSoundIcon, imageTalkIcon, imageSnapIcon;
    RelativeLayout plusFocusButton, plusButton, ptzTouchPadTwo, ptzTouchPadFour;

    /**
     * One instance is shared by the four PTZ pads and the four icon buttons, so the same object
     * receives touches from all eight views.
     */
    PtzTouchListener ptzTouchListener;

    /**
     * Holds the open preset pad so the outer-area click and the dismiss listener can reach it. The
     * dismiss listener sets it back to null, and each call to showPtzPresetDialog replaces it with
     * a new window.
     */
    private PopupWindow popupMenu;
    private TextView landSplitNineText,hexSplitLabel;

    private boolean allowLandscape = true;
    private boolean isPtzActive = false;

    /**
     * Every view field used here is dereferenced without a null check. All of them must already be
     * assigned from the layout before this runs, or it throws NullPointerException at the first
     * missing view.
     */
    private void bindClickListeners() {
        collectIcon.setOnClickListener(this);
        collectIconBottom.setOnClickListener(this);
        bottomBarLayout.setOnClickListener(this);
        fullScreenRightBar.setOnClickListener(this);
        layoutQ2Top.setOnClickListener(this);
        bottomPanel2.setOnClickListener(this);
        backButton.setOnClickListener(this);
        lowQualityText.setOnClickListener(this);
        hintText.setOnClickListener(this);
        statusText.setOnClickListener(this);
        ircutNormalText.setOnClickListener(this);
        ircutColorText.setOnClickListener(this);
        ircutIntelliText.setOnClickListener(this);
        landIrcutNormalText.setOnClickListener(this);
        landIrcutColorText.setOnClickListener(this);
        landIrcutIntelliText.setOnClickListener(this);
        imageSignalFive.setOnClickListener(this);
        channelTypeLayout.setOnClickListener(this);
        landChannelTypeLayout.setOnClickListener(this);
        hintText2.setOnClickListener(this);
        nameText.setOnClickListener(this);
        landLowQualityText.setOnClickListener(this);
        landMidQualityText.setOnClickListener(this);
        landHighQualityText.setOnClickListener(this);
        checkBoxOne.setOnClickListener(this);
        checkBoxTwo.setOnClickListener(this);
        checkBoxThree.setOnClickListener(this);
        checkBoxFour.setOnClickListener(this);
        checkBoxFive.setOnClickListener(this);
        checkBoxSix.setOnClickListener(this);
        landSplitNineText.setOnClickListener(this);
        hexSplitLabel.setOnClickListener(this);
        // ptz 控制
        ptzTouchListener = new PtzTouchListener();
        // These eight views take touch events rather than clicks, so the listener sees each press
        // and release. All of them go to the single ptzTouchListener created just above.
        plusButton.setOnTouchListener(ptzTouchListener);
        ptzTouchPadTwo.setOnTouchListener(ptzTouchListener);
        plusFocusButton.setOnTouchListener(ptzTouchListener);
        ptzTouchPadFour.setOnTouchListener(ptzTouchListener);
        imageMuteIcon.setOnTouchListener(ptzTouchListener);
        imageSoundIcon.setOnTouchListener(ptzTouchListener);
        imageTalkIcon.setOnTouchListener(ptzTouchListener);
        imageSnapIcon.setOnTouchListener(ptzTouchListener);
        // A single PresetPadListener serves both talk buttons, and each button gets it as its
        // click and touch listener at once. It is a local variable, so only those registrations
        // keep it alive.
        PresetPadListener presetPadListener = new PresetPadListener();

        captureLayout.setOnClickListener(this);
        layoutFavItemOne.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        layoutRootTwentyFour.setOnClickListener(this);
        topBar.setOnClickListener(this);
        audioPanel.setOnClickListener(this);
        layoutRootTwentyFive.setOnClickListener(this);
        talkButtonLeft.setOnClickListener(presetPadListener);
        talkButtonLeft.setOnTouchListener(presetPadListener);
        layoutL2.setOnClickListener(this);
        favoriteIconLeft.setOnClickListener(this);
        audioPanel2.setOnClickListener(this);
        layoutN2.setOnClickListener(this);
        landCaptureLayout.setOnClickListener(this);
        landRecordLayout.setOnClickListener(this);
        landPtzLayout.setOnClickListener(this);
        landQualityLayout.setOnClickListener(this);
        landSoundLayout.setOnClickListener(this);
        talkButtonRight.setOnClickListener(presetPadListener);
        talkButtonRight.setOnTouchListener(presetPadListener);
        landZoomOutLayout.setOnClickListener(this);
        favoriteIconRight.setOnClickListener(this);
        audioPanelRight.setOnClickListener(this);
        landPortBackLayout.setOnClickListener(this);
    }

    //打开收藏的通道选择activity
    private void openChannelChooser() {
        // Starts the chooser with no extras and uses startActivity rather than
        // startActivityForResult, so this fragment gets no result back when the chooser closes.
        Intent intent = new Intent(getActivity(), FavChannelChooseActivity.class);
        startActivity(intent);
    }

    /**
     * The builder uses getContext(), so the fragment must be attached when this is called. Removal
     * happens only through the positive button; the negative button just dismisses and leaves the
     * saved entry untouched.
     */
    private void showCancelCollectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getText(R.string.device_liveview_cancel_coleect_confirm)).setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // removeCollectItem runs before the dismiss, so the removal is started even though
                // the dialog closes right after.
                removeCollectItem();
                dialog.dismiss();
            }
        }).setNegativeButton(getText(R.string.common_cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * 弹出 PTZ预置点设置、跳转对话框
     */
    private void showPtzPresetDialog() {
        // The landscape and portrait layouts are inflated separately, but both must contain every
        // id looked up below, since none of the findViewById results is null-checked.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = null;
        if (isLandscape()) {
            contentView = inflater.inflate(R.layout.land_dialog_live_ptz_position, null);
        } else {
            contentView = inflater.inflate(R.layout.dialog_live_ptz_position, null);
        }
        LinearLayout ptz_pointer_set = (LinearLayout) contentView.findViewById(R.id.ptz_pointer_set);
        TextView ptz_pointer_goto = (TextView) contentView.findViewById(R.id.ptz_pointer_goto);
        RelativeLayout ptz_pointer_delete = (RelativeLayout) contentView.findViewById(R.id.live_ptz_dialog_delete);
        LinearLayout ptz_pointer_layout = (LinearLayout) contentView.findViewById(R.id.ptz_pointer_layout);
        TextView ptz_pointer_0 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_0);
        TextView ptz_pointer_1 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_1);
        TextView ptz_pointer_2 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_2);
        TextView ptz_pointer_3 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_3);
        TextView ptz_pointer_4 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_4);
        TextView ptz_pointer_5 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_5);
        TextView ptz_pointer_6 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_6);
        TextView ptz_pointer_7 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_7);
        TextView ptz_pointer_8 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_8);
        TextView ptz_pointer_9 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_9);
        TextView ptz_pointer_X = (TextView) contentView.findViewById(R.id.live_ptz_dialog_faker);
        // ptz_pointer_et only mirrors inputBuffer. Set and goto read the buffer, not the edit
        // text, so only digits entered through the pad buttons count.
        final EditText ptz_pointer_et = (EditText) contentView.findViewById(R.id.ptz_pointer_et);
        // The buffer lives only as long as this popup. Each call builds a new one, so an
        // unfinished entry is dropped when the pad is reopened.
        final StringBuffer inputBuffer = new StringBuffer();

        final LinearLayout inputPanel = (LinearLayout) contentView.findViewById(R.id.ll);
        final LinearLayout topLayout = (LinearLayout) contentView.findViewById(R.id.ll_top);
        //预设点设置按钮的设置
        ptz_pointer_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There are two guards before sending. An empty buffer would make parseInt throw.
                // A value of 0, such as "0" or "00", is refused because the sent index is the
                // entry minus one. Both cases show the same prompt toast and send nothing.
                if (inputBuffer.toString().length() == 0) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset));
                    return;
                }
                int inputInt = Integer.parseInt(inputBuffer.toString());
                if (inputInt == 0) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset));
                    return;
                }
                // Worked example for channel 0 and entry "5" on an IPC: the body is the line "PUT
                // /PTZ/1/Presets/Set", a blank line, then "Param1=4". Other devices get the same
                // numbers as strings: channel "1", action "set" and preset "4".
                if (currentDevice.isIPC()) {
                    String content = "PUT /PTZ/" + (selectedMonitor.getChannel() + 1) + "/Presets/Set\r\n\r\n" +
                            "Param1=" + (Integer.parseInt(inputBuffer.toString()) - 1);
                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), content, "PUT /PTZ/1/Presets/Set");
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedMonitor.getDid(), (selectedMonitor.getChannel() + 1) + "", "set", (Integer.parseInt(inputBuffer.toString()) - 1) + "");
                }
                // The same message, 130, is posted after either branch and after both set and
                // goto, so the handler cannot tell those cases apart from this message alone.
                uiHandler.sendEmptyMessage(130);
            }
        });
        //预设点跳转的设置
        ptz_pointer_goto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inputBuffer.toString().length() == 0) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset));
                    return;
                }
                int inputInt = Integer.parseInt(inputBuffer.toString());
                if (inputInt == 0) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset));
                    return;
                }
                // Goto keeps the same checks and numbering as set and differs only in the path
                // segment Goto and the action string "goto". For example, entry "12" on channel 2
                // sends preset index 11 for channel 3.
                if (currentDevice.isIPC()) {
                    String content = "PUT /PTZ/" + (selectedMonitor.getChannel() + 1) + "/Presets/Goto\r\n\r\n" +
                            "Param1=" + (Integer.parseInt(inputBuffer.toString()) - 1);
                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), content, "PUT /PTZ/1/Presets/Goto");
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedMonitor.getDid(), (selectedMonitor.getChannel() + 1) + "", "goto", (Integer.parseInt(inputBuffer.toString()) - 1) + "");
                }
                uiHandler.sendEmptyMessage(130);
            }
        });
        //删除键的点击事件
        ptz_pointer_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace does nothing on an empty buffer. After a deletion the edit text is
                // refreshed and the cursor is moved to the end so it stays after the last digit.
                if (inputBuffer.toString().length() > 0) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                    ptz_pointer_et.setText(inputBuffer.toString());
                    ptz_pointer_et.setSelection(inputBuffer.length());
                }
            }
        });
        //点击数字“0”的点击事件
        ptz_pointer_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each digit key appends first and then checks the whole number. With "25" in the
                // buffer, pressing 7 gives 257, which is over 256, so a toast is shown and the 7
                // is removed, leaving "25". A value of exactly 256 is kept. Leading zeros are
                // allowed, so "0" then "5" parses as 5.
                inputBuffer.append("0");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“1”的点击事件
        ptz_pointer_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keys 1 to 9 repeat the logic of the 0 key with their own digit. A change to the
                // limit or to the display update must therefore be made in all ten listeners.
                inputBuffer.append("1");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“2”的点击事件
        ptz_pointer_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("2");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“3”的点击事件
        ptz_pointer_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("3");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“4”的点击事件
        ptz_pointer_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("4");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“5”的点击事件
        ptz_pointer_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("5");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“6”的点击事件
        ptz_pointer_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("6");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“7”的点击事件
        ptz_pointer_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("7");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“8”的点击事件
        ptz_pointer_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("8");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“9”的点击事件
        ptz_pointer_9.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                inputBuffer.append("9");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil2.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //占位按钮，点击不做处理
        ptz_pointer_X.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        //设置popupWindow的宽和高
        popupMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMenu.setFocusable(true);
        // Landscape centres the pad over the video container and portrait pins it to the bottom.
        // isLandscape() is checked again for the margin below and again inside the focus and
        // dismiss listeners, each at the moment it runs.
        if (isLandscape()) {//横屏居中显示
            popupMenu.showAtLocation(frameMonitorContainer, Gravity.CENTER, 0, 0);
        } else {//竖屏显示在底部
            popupMenu.showAtLocation(frameMonitorContainer, Gravity.BOTTOM, 0, 0);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In portrait the top area first gets a bottom margin of R.dimen.x71. Once the edit text
        // gains focus, that margin is swapped for R.dimen.device_iv_margin_right and the digit
        // panel is made visible. Landscape keeps the layout's own margins both times.
        if (!isLandscape()) {
            layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.x71));
            topLayout.setLayoutParams(layoutParams);
        }
        disableSoftInput(ptz_pointer_et);
        //输入框获取焦点时
        ptz_pointer_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is handled. Losing focus leaves the panel visible and the
                // margin as it was.
                if (hasFocus) {
                    inputPanel.setVisibility(View.VISIBLE);
                    if (!isLandscape()) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.device_iv_margin_right));
                        topLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        });
        //弹出框取消
        ptz_pointer_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the outer layout closes the pad, and every close, by this click or
                // otherwise, runs the dismiss listener below.
                popupMenu.dismiss();
            }
        });
        //弹出框消失
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissal restores full window opacity, drops the popupMenu reference, unselects
                // checkBoxOne and checkBoxFour, and calls selectQualityTab(4) in landscape or
                // selectPresetTab(4) in portrait. Orientation is read at dismiss time, so rotating
                // while the pad is open selects the method for the new orientation.
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                layoutParams.alpha = 1;
                getActivity().getWindow().setAttributes(layoutParams);
                popupMenu = null;
                checkBoxOne.setSelected(false);
                checkBoxFour.setSelected(false);
                if(isLandscape()){
                    selectQualityTab(4);
                }else{
                    selectPresetTab(4);
                }
            }
        });
    }

}
