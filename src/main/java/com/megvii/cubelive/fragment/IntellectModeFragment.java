/*
 * Runs the intellect-mode screen: three entry rows (messages, alarm voice, face library) and a
 * four-column grid of limit-door items whose last cell acts as an add button. The door list comes
 * from an activity-scoped IntellectModeViewModel. onResume reloads it, and a confirmed delete
 * replaces it with the view model's result; both results are handed to the adapter's c method. A
 * tap opens or edits an item, and a long press opens a bottom popup menu. Edit in that menu leads
 * to AddLimitDoorActivity, and Delete leads to a confirmation dialog.
 */
package com.megvii.cubelive.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.AddLimitDoorActivity;
import com.megvii.cubelive.activity.AlarmVoiceActivity;
import com.megvii.cubelive.activity.FaceLibraryActivity;
import com.megvii.cubelive.activity.LimitDoorOpenActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.adapter.IntellectLimitDoorAdapter;
import com.megvii.cubelive.bean.LimitDoorInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.viewmodel.IntellectModeViewModel;

public class IntellectModeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Looked up in createView and used by initViews; redDotView stays null until then, which
     * updateRedDot checks for.
     */
    private RelativeLayout monitoringLayout;
    private LinearLayout alarmSetLayout;
    private LinearLayout faceLibLayout;
    private TextView redDotView;

    private RecyclerView recyclerView;
    private IntellectLimitDoorAdapter limitDoorAdapter;

    /**
     * The item menu currently shown; it is null when none has been opened and is reset by
     * dismissPopup.
     */
    private PopupWindow popupWindow;
    private IntellectModeViewModel viewModel;
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intellect_mode, container, false);

        monitoringLayout = view.findViewById(R.id.rl_monitoring_message);
        alarmSetLayout = view.findViewById(R.id.ll_alarm_set);
        faceLibLayout = view.findViewById(R.id.ll_face_in_lib);
        redDotView = view.findViewById(R.id.tv_msg_red_dot);
        recyclerView = view.findViewById(R.id.rv_intellect_limitdoor);

        return view;
    }

    @Override
    protected void initViews() {
        // Keyed to the hosting activity, so this instance is shared with other fragments of that
        // activity and outlives this fragment's view; SavedStateViewModelFactory lets the view
        // model receive a SavedStateHandle.
        viewModel = ViewModelProviders.of(requireActivity(), new SavedStateViewModelFactory(requireActivity().getApplication(), requireActivity())).get(IntellectModeViewModel.class);
        monitoringLayout.setOnClickListener(this);
        alarmSetLayout.setOnClickListener(this);
        faceLibLayout.setOnClickListener(this);

        //限门器界面处理
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireActivity(),4);
        recyclerView.setLayoutManager(gridLayoutManager);
        limitDoorAdapter = new IntellectLimitDoorAdapter();
        recyclerView.setAdapter(limitDoorAdapter);

        limitDoorAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // The last adapter position is treated as the add cell, so a long press there
                // starts adding instead of opening the menu; returning true reports the long
                // click as consumed.
                if (position == baseQuickAdapter.getItemCount() - 1) {
                    //add
                    addLimitDoor(position);
                } else {
                    showItemMenu(position);
                }

                return true;
            }
        });

        limitDoorAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Same split as the long press: the last cell adds, any other cell opens its door.
                if (position == baseQuickAdapter.getItemCount() - 1) {
                    //add
                    addLimitDoor(position);
                } else {
                    openLimitDoorDetail(position);
                }
            }
        });
    }

    /**
     * Nulling after dismiss makes a second call a no-op; a popup closed by an outside touch keeps
     * its reference until the next showItemMenu replaces it.
     */
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Shows or hides the dot from the boolean preference "str_data_red_dot"; it returns early when
     * the view has not been created yet.
     */
    public void updateRedDot() {
        if (redDotView == null) return;
        if (UserPreferences.getInstance().getBoolean("str_data_red_dot")) {
            redDotView.setVisibility(View.VISIBLE);
        } else {
            redDotView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sets MainActivity's gotoMessage flag before asking it to switch to page 11.
            case R.id.rl_monitoring_message://消息
                ((MainActivity) getActivity()).gotoMessage = true;
                ((MainActivity) getActivity()).switchPage(11);
                break;
            case R.id.ll_alarm_set://语音设置
                startActivity(new Intent(getActivity(), AlarmVoiceActivity.class));
                break;
            case R.id.ll_face_in_lib://人脸库
                startActivity(new Intent(getActivity(), FaceLibraryActivity.class));
                break;

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible again, this only refreshes the dot and redraws the adapter's current
        // data; the list is reloaded from the view model only in onResume.
        if(!hidden){
            updateRedDot();
            if (limitDoorAdapter != null) {
                limitDoorAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRedDot();
        if (limitDoorAdapter != null) {
            // Reloading on every resume makes doors added or edited in AddLimitDoorActivity appear
            // on return.
            limitDoorAdapter.setNewData(viewModel.loadLimitDoors());
        }
    }


    private void openLimitDoorDetail(int pos) {
        LimitDoorInfo info = limitDoorAdapter.getItem(pos);
        // An item the adapter reports as checked is sent to the editor instead of the open screen.
        if (limitDoorAdapter.isChecked(pos)) {
            editLimitDoor(pos);
        } else {
            Intent intent = new Intent(getContext(), LimitDoorOpenActivity.class);
            // Passes the door name plus JSON of its related channel list and its control channel,
            // each made by JsonUtil.toJson with argument 1.
            intent.putExtra("string_data_has_title", info.getName());
            intent.putExtra("str_data_select_limit_channel_video", JsonUtil.toJson(info.getRelChannelInfoList(),1));
            intent.putExtra("str_data_select_limit_channel_ctrl", JsonUtil.toJson(info.getCtrlChannel(),1));
            startActivity(intent);
        }
    }

    private void showDeleteDialog(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getText(R.string.my_file_management_delect_tip))
                .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (limitDoorAdapter != null) {
                            // Removes the door at pos through the view model and gives the
                            // returned data to the adapter; pos is the index captured when the
                            // menu was opened.
                            limitDoorAdapter.setNewData(viewModel.removeLimitDoor(pos));
                        }
                    }
                })
                .setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create()
                .show();
    }

    private void showItemMenu(final int pos) {
        View mView = View.inflate(getContext(), R.layout.dialog_limit_door, null);
        LinearLayout mEdit = (LinearLayout) mView.findViewById(R.id.ll_dialog_edit);
        LinearLayout mDelete = (LinearLayout) mView.findViewById(R.id.ll_dialog_delete);
        LinearLayout mCancel = (LinearLayout) mView.findViewById(R.id.ll_dialog_cancel);

        popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background combined with outside-touchable and focusable lets a touch outside
        // the popup or the back key dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // 弹窗显示时调暗背景
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the activity window to half opacity; the dismiss listener restores it to 1 on every
        // dismissal path.
        lp.alpha = 0.5f;
        getActivity().getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
        popupWindow.setAnimationStyle(R.style.main_menu_photo_anim);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_dialog_edit:
                        editLimitDoor(pos);
                        break;
                    case R.id.ll_dialog_delete:
                        showDeleteDialog(pos);
                        break;
                }
                // Every button, Cancel included, ends by closing the menu; the delete dialog is
                // shown before the menu is dismissed.
                dismissPopup();
            }
        };

        mEdit.setOnClickListener(clickListener);
        mDelete.setOnClickListener(clickListener);
        mCancel.setOnClickListener(clickListener);
    }

    private void editLimitDoor(int position) {
        Intent intent = new Intent(getContext(), AddLimitDoorActivity.class);
        // The position of an existing item tells AddLimitDoorActivity which door to edit.
        intent.putExtra("str_data_intent_content_pos", position);
        getContext().startActivity(intent);
    }

    private void addLimitDoor(int position) {
        // The count includes the add cell. With 32 doors there are 33 cells, so 33 > 32 shows the
        // limit toast; with 31 doors (32 cells) adding is still allowed.
        if (limitDoorAdapter != null &&  limitDoorAdapter.getItemCount() > 32 ) {
            ToastUtil.showToast(getContext(), getString(R.string.intellect_doorlimit_max_channel_tip));
            return;
        }
        Intent intent = new Intent(getContext(), AddLimitDoorActivity.class);
        // The add cell's position equals the current number of doors, since it always sits last.
        intent.putExtra("str_data_intent_content_pos", position);
        getContext().startActivity(intent);
    }
}
