/*
 * Shows one row per device with its name, an IPC or NVR icon and a collapsible nested list of that
 * device's scenes. Tapping a collapsed row first checks the device's availability; a device
 * without scene info is handed to the OnItemSelectListener, and otherwise the nested list expands
 * or collapses. Picking a scene, after the same check, stores it as the only entry in
 * selectedScenes and redraws every row. Each rebind passes the stored index to a freshly built
 * AlarmVoiceUploadSencondAdapter.
 */
package com.megvii.cubelive.adapter;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.DevAudioUploadScenesInfo;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmVoiceUploadAdapter extends BaseQuickAdapter<DevAudioUploadScenesInfo, BaseViewHolder> {
    private OnItemSelectListener itemSelectListener;
    /**
     * Maps a device row position to the chosen scene index in that row's nested list; the click
     * handler keeps at most one entry.
     */
    private Map<Integer, Integer> selectedScenes = new HashMap<>();
    private String expandedDid = "";

    public AlarmVoiceUploadAdapter(List<DevAudioUploadScenesInfo> devAudioScenesInfoList) {
        super(R.layout.item_alarm_upload_first, devAudioScenesInfoList);
    }

    /**
     * Returns the live map, so callers see later selections, and any change they make affects rows
     * on the next bind.
     */
    public Map<Integer, Integer> getSelectedScenes() {
        return selectedScenes;
    }

    @Override
    protected void convert(BaseViewHolder help, DevAudioUploadScenesInfo item) {
        if (help == null) {
            return;
        }
        if (item == null) {
            return;
        }
        help.setText(R.id.tv_dev_name, item.getDevname());
        try {
            final int position = help.getAdapterPosition();
            final RecyclerView recyclerView = help.getView(R.id.rv_select_scenes);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            help.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 列表收起时先检查设备
                    if ((recyclerView.getVisibility() == View.GONE)) {
                        String did = item.getDid();
                        // When the check fails, the tap ends and the list stays collapsed; a list
                        // that is already expanded skips this check.
                        if (!AppHelper.checkDeviceAvailable(getContext(), did, "7")) {
                            return;
                        }
                    }

                    // 没有场景信息时交给监听器处理
                    if ((item.getInfo() == null)) {
                        if ((recyclerView.getVisibility() == View.GONE) && (itemSelectListener != null)) {
                            itemSelectListener.onItemSelect(position);
                            return;
                        }
                    }

                    //展开收起recycleview 列表
                    toggleExpand(help.getView(R.id.img_arr), recyclerView);
                }
            });
            //一级→二级典型场景列表
            if (item.getInfo() != null) {
                // A new nested adapter is built on every bind, so the selected index is restored
                // from selectedScenes below rather than kept in the nested adapter.
                final AlarmVoiceUploadSencondAdapter audioUploadSencondAdapter = new AlarmVoiceUploadSencondAdapter(item.getInfo().getScenesList().getSceneInfo());
                recyclerView.setAdapter(audioUploadSencondAdapter);
                audioUploadSencondAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int scenePosition) {
                        if (!AppHelper.checkDeviceAvailable(getContext(), item.getDid(), "7")) {
                            return;
                        }
                        // Clearing first keeps one selection across all devices: choosing scene 2
                        // under row 0 and then scene 1 under row 3 leaves only {3=1}.
                        selectedScenes.clear();
                        selectedScenes.put(position, scenePosition);
                        notifyDataSetChanged();
                    }
                });
                if (selectedScenes != null && selectedScenes.containsKey(position)) {
                    audioUploadSencondAdapter.setSelectedPosition(selectedScenes.get(position));
                } else {
                    audioUploadSencondAdapter.setSelectedPosition(-1);
                }
                // The marker is cleared before toggling, so the row opens only once and not on
                // every later rebind.
                if (item.getDid().equals(expandedDid)) {
                    expandedDid = "";
                    toggleExpand(help.getView(R.id.img_arr), recyclerView);
                }
            }
            //ipc nvr类型图标

            help.setImageResource(R.id.img_dev_type, item.isIPC() ? R.drawable.img_type_ipc : R.drawable.img_type_nvr);
        } catch (Exception e) {
            // Any exception while binding is reported, and the remaining steps for this row are
            // skipped.
            LogUtil.reportException(e);
        }
    }

    /**
     * The expanded state is read from the list's visibility rather than stored, so the arrow and
     * the list stay in step only when both change here.
     */
    private void toggleExpand(final ImageView imgView, final RecyclerView recyclerView) {
        if (recyclerView.getVisibility() == View.GONE) {
            // 展开
            recyclerView.setVisibility(View.VISIBLE);

            // 展开时箭头旋转回0度
            ViewCompat.animate(imgView)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .rotation(0f)
                    .start();
        } else {
            // 收起
            recyclerView.setVisibility(View.GONE);

            // 收起时箭头旋转到-90度
            ViewCompat.animate(imgView)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .rotation(-90f)
                    .start();
        }
    }

    /*设置展开状态的数据*/
    public void setExpandedDid(String did) {
        // Takes effect only when the matching row is next bound.
        expandedDid = did;
    }

    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        this.itemSelectListener = onItemSelectListener;
    }

    /**
     * Receives the adapter position of a tapped device row that has no scene info.
     */
    public interface OnItemSelectListener {
        void onItemSelect(int position);
    }

}
