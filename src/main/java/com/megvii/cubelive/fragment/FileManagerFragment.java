/*
 * Hosts the file-management screen: a title bar with back, title, select/select-all and cancel
 * controls, above a time-ordered child fragment placed in content_frame_layout_file. It talks to
 * that child and to sibling fragments only through app-wide broadcasts. It sends edit-mode and
 * select-all actions, and its receiver updates photosSize, editMode and the title bar from the
 * replies. createView must run before initViews, because initViews and the click listeners use the
 * views it looks up. editMode and photosSize together decide what a tap on the right action does.
 */
package com.megvii.cubelive.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.disposables.Disposable;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.rxbus.RxBus;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.view.FileSpinnerPopupWindow;

import java.util.List;

public class FileManagerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tags are indexed by the position named in the trailing comment; only index 0 is used here,
     * to tag the time-ordered child.
     */
    public static final String[] fragmentTags = {"FILETIME", "FILETYPE", "DEVICEFRAGMENT"}; // 0 by times, 1 by type, 2 by device
    /**
     * True while the child is in photo selection; while set, cancelText replaces leftBackIcon and
     * the right action sends select-all.
     */
    private boolean editMode = false;
    private FileSpinnerPopupWindow<String> listView;
    private List<String> fileNames;
    private Disposable fileNumSubscription;
    private ImageView leftBackIcon;
    private TextView titleText, rightActionText;
    public int count = 0;
    private Fragment timesFragment;
    private RelativeLayout titleLayout;
    private int titleHeight;
    private TextView cancelText;
    private boolean receiverRegistered = false;
    /**
     * Last photo count reported by the child; 0 makes taps on the right action do nothing.
     */
    private int photosSize = 0;
    private boolean backMenuShown = false;
    /**
     * Handles the actions added in registerActionReceiver; it is the only place photosSize
     * changes.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After a delete, the child reports its new count and the title bar returns to its
            // non-edit state without sending a broadcast, unlike setEditMode.
            if (action.equals("FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS")) {
                editMode = false;
                rightActionText.setText(getResources().getString(R.string.my_file_management_select));
                cancelText.setVisibility(View.GONE);
                leftBackIcon.setVisibility(View.VISIBLE);
                photosSize = intent.getIntExtra("mPhotosSize", 0);
            } else if (action.equals("FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS")) {
                photosSize = intent.getIntExtra("mPhotosSize", 0);
            } else if (action.equals("FileManagerByDeviceFragment_SET_TITLE_BACK_SUCCESS")) {
                // A missing extra counts as false, so the menu icon is chosen.
                backMenuShown = intent.getBooleanExtra("isShow", false);
                if (backMenuShown) {
                    leftBackIcon.setImageResource(R.drawable.top_back_left_selector);
                } else {
                    leftBackIcon.setImageResource(R.drawable.top_menu_left_selector);
                }
            } else if (action.equals("FileManagerByTypeFragment_SET_TYPE_CHANGE_SUCCESS")) {
                if (editMode) {
                    editMode = false;
                    rightActionText.setBackgroundResource(R.drawable.images_edit_selector);
                }
            }
            LogUtil.logDebug("vcLog", "FileManagerFragment action:" + action + " mPhotosSize:" + photosSize);
        }
    };

    /**
     * Shows the right action when a count published under rxbus_file_num_update is above zero and
     * hides it otherwise; INVISIBLE keeps its layout space. The change is posted to titleText so
     * it runs on that view's UI thread. The subscription is registered through addDisposable.
     */
    private void subscribeFileNumUpdate() {
        fileNumSubscription = RxBus.getInstance().observe("rxbus_file_num_update", Integer.class)
                .subscribe(new io.reactivex.functions.Consumer<Integer>() {

                    @Override
                    public void accept(final Integer value) {
                        try {
                            titleText.post(new Runnable() {
                                public void run() {
                                    if (value > 0) {
                                        rightActionText.setVisibility(View.VISIBLE);
                                    } else {
                                        rightActionText.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LogUtil.reportException(e);
                        }
                    }
                });
        addDisposable(fileNumSubscription);
    }

    /**
     * Sends the title-menu action through MyApplication.app, so it needs no fragment instance and
     * can be static.
     */
    private static void sendMenuBroadcast() {
        Intent intent = new Intent();
        intent.setAction("FileManagerByDeviceFragment_SET_TITLE_MENU_SUCCESS");
        MyApplication.app.sendBroadcast(intent);
    }

    private void bindClickListeners() {
        leftBackIcon.setOnClickListener(this);
        rightActionText.setOnClickListener(this);
        titleText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        // Starts with the back arrow; the receiver may later swap it for the menu icon.
        leftBackIcon.setImageResource(R.drawable.top_back_left_selector);
        bindClickListeners();
        try {
            // The child is kept in timesFragment so onHiddenChanged can forward visibility to it;
            // replace puts it in the frame under tag FILETIME.
            timesFragment = new FileManagerByTimesFragment();
            FragmentTransaction transaction = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame_layout_file, timesFragment, fragmentTags[0]);
            transaction.commit();
            // Registration and the file-count subscription share one try with the transaction, so
            // an exception in an earlier step skips the later steps and is only reported.
            registerActionReceiver();
            titleHeight = (int) getResources().getDimension(R.dimen.default_120_dp);
            subscribeFileNumUpdate();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    public void registerActionReceiver() {
        // Set here so that onDestroy unregisters only a receiver that was actually registered.
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS");
        intentFilter.addAction("FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS");
        intentFilter.addAction("FileManagerByDeviceFragment_SET_TITLE_BACK_SUCCESS");
        getActivity().registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickThrottle judges too rapid are dropped before any dispatch.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                // Back goes through the activity's key handling as if the hardware back key were
                // pressed, with a null event.
                getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;
            case R.id.iv_right_back:
                // With no photos there is nothing to select, so the tap is ignored.
                if (photosSize == 0) {
                    break;
                }
                // The first tap enters edit mode and sends isEditPhoto=true to the child; a later
                // tap while editing sends All_Selected instead. For example, with photosSize 5,
                // tapping twice gives select and then select-all.
                if (!editMode) {
                    cancelText.setVisibility(View.VISIBLE);
                    leftBackIcon.setVisibility(View.GONE);
                    editMode = true;
                    rightActionText.setText(getResources().getString(R.string.my_file_management_all_select));
                    Intent intent = new Intent();
                    intent.setAction("FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS");
                    intent.putExtra("isEditPhoto", editMode);
                    MyApplication.app.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("All_Selected");
                    MyApplication.app.sendBroadcast(intent);
                }
                break;
            case R.id.tv_left_back:
                // Cancel leaves edit mode and notifies the child.
                setEditMode(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag avoids unregistering a receiver that initViews never registered, which would
        // throw IllegalArgumentException.
        if (receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(actionReceiver);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the screen is shown again, the bottom tabs are hidden, the child is told it is
        // visible, and edit mode is reset with a broadcast.
        if (!hidden) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.bottomTabLayout.setVisibility(View.GONE);
            timesFragment.onHiddenChanged(false);
            setEditMode(false);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // The view is inflated without attaching; the container only supplies layout parameters.
        View view = inflater.inflate(R.layout.fragment_file_manager, container, false);
        MainActivity mainActivity = (MainActivity) getActivity();
        // Hides the activity's bottom tabs whenever this view is created.
        mainActivity.bottomTabLayout.setVisibility(View.GONE);
        leftBackIcon = (ImageView) view.findViewById(R.id.iv_left_back);
        rightActionText = (TextView) view.findViewById(R.id.iv_right_back);
        titleText = (TextView) view.findViewById(R.id.tv_top_title);
        titleLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_title);
        cancelText = (TextView) view.findViewById(R.id.tv_left_back);
        return view;
    }

    /**
     * Only false has an effect: it clears edit mode, restores the back icon and the select label,
     * and broadcasts isEditPhoto=false so the child leaves selection. Passing true does nothing.
     */
    private void setEditMode(boolean selectedPhotos) {
        if (!selectedPhotos) {
            editMode = false;
            cancelText.setVisibility(View.GONE);
            leftBackIcon.setVisibility(View.VISIBLE);
            rightActionText.setText(getResources().getString(R.string.my_file_management_select));
            Intent intent = new Intent();
            intent.setAction("FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS");
            intent.putExtra("isEditPhoto", editMode);
            MyApplication.app.sendBroadcast(intent);
        }
    }

}
