/*
 * Lists devices that have face base libraries, each row holding a nested RecyclerView of that
 * device's libraries shown through FaceBaseLibSecondAdapter. Tapping a row whose libraries are not
 * loaded asks the listener to fetch them; once they are loaded, tapping toggles the nested list
 * and rotates the arrow. Choosing a nested entry marks it and reports the device row and library
 * index to the listener. callbackInfo holds the chosen library and decides which collapsed row is
 * highlighted and which nested entry is marked. pendingDid names a device whose row expands by
 * itself at the first bind that finds its library list, and is then cleared.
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
import com.megvii.cubelive.bean.DevBaseLibCallbackInfo;
import com.megvii.cubelive.bean.DevFaceBaseLibInfo;
import com.megvii.cubelive.util.AppHelper;

import java.util.List;

public class FaceBaseLibAdapter extends BaseQuickAdapter<DevFaceBaseLibInfo, BaseViewHolder> {

    /**
     * 选中的基础库
     */
    private DevBaseLibCallbackInfo callbackInfo;

    /**
     * May stay null. Every use checks it, but its presence changes tap handling on rows without
     * loaded libraries (see the click listener below).
     */
    private FaceBaseLibListener listener;

    /**
     * Only stores the value and does not refresh, so the new highlight and mark appear at the next
     * bind of each row.
     */
    public void setCallbackInfo(DevBaseLibCallbackInfo callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    /****
     * 设备的did，获取到人脸设备信息后，自动展开该设备对应的列表项
     */
    private String pendingDid = "";

    /**
     * Only stores the did. The expansion happens in a later bind where this did matches and the
     * device's library list is non-null.
     */
    public void setPendingDid(String pendingDid) {
        this.pendingDid = pendingDid;
    }

    public FaceBaseLibAdapter(List<DevFaceBaseLibInfo> data) {
        super(R.layout.item_facebl_first, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, DevFaceBaseLibInfo bean) {
        if (holder == null) {
            return;
        }
        if (bean == null) {
            return;
        }
        holder.setImageResource(R.id.img_dev_type,bean.isIPC() ? R.drawable.img_type_ipc : R.drawable.img_type_nvr);
        holder.setText(R.id.tv_face_baselib_name, bean.getDevname());
        RecyclerView recyclerView = holder.getView(R.id.rv_select_baselib);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Captured once per bind, so onRequestBaseLib receives the position the row had when it
        // was bound. The nested click instead reads getAdapterPosition at click time.
        int adapterPosition = holder.getAdapterPosition();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The availability check runs only when opening a collapsed row; closing an open
                // row is never blocked.
                if (recyclerView.getVisibility() == View.GONE && !AppHelper.checkDeviceAvailable(getContext(), bean.getDid(), "5")) {
                    return;
                }
                // Without loaded libraries: if the row is collapsed or a listener exists, the
                // listener (if any) is asked to load them and nothing toggles. Only an open row
                // with no listener falls through and closes.
                if (bean.getFaceBaseLibInfo() == null) {
                    if (recyclerView.getVisibility() == View.GONE || listener != null) {
                        if (listener != null) {
                            listener.onRequestBaseLib(adapterPosition);
                        }
                        return;
                    }
                }
                toggleLibArrow(holder.getView(R.id.ll_baselib_name), holder.getView(R.id.img_arr), recyclerView);
                updateLibBackground(recyclerView, holder.getView(R.id.ll_baselib_name), bean.getDid());
            }
        });
        // Runs on every bind so a recycled row does not keep the highlight of the device it showed
        // before.
        updateLibBackground(recyclerView, holder.getView(R.id.ll_baselib_name), bean.getDid());
        // When there is no library list, any nested adapter from an earlier bind is removed and the
        // nested list is collapsed.
        if (bean.getFaceBaseLibInfo() != null && bean.getFaceBaseLibInfo().getFDLibraryList() != null) {
            FaceBaseLibSecondAdapter adapter = new FaceBaseLibSecondAdapter(bean.getFaceBaseLibInfo().getFDLibraryList().getFDLibraryInfo());
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                    // An unavailable device ignores the pick entirely, so neither the mark nor the
                    // listener changes.
                    if (!AppHelper.checkDeviceAvailable(getContext(), bean.getDid(), "5")) {
                        return;
                    }
                    adapter.setSelectedPosition(position);
                    if (listener != null)
                        listener.onBaseLibSelected(holder.getAdapterPosition(), position);
                }
            });
            // Marks the saved library only on the row of the device it belongs to. Other rows get
            // -1, which no adapter position equals, so they show no mark.
            if (callbackInfo != null && bean.getDid().equals(callbackInfo.getDevFaceBaseLibInfo().getDid())) {//已经选择了基础库
                adapter.setSelectedPosition(callbackInfo.getPos());
            } else {
                adapter.setSelectedPosition(-1);
            }
            // 等待展开的设备收到基础库列表后，展开列表
            if (bean.getDid().equals(pendingDid)) {
                // Cleared before toggling, so later binds of the same device do not toggle it
                // again and close it.
                pendingDid = "";
                toggleLibArrow(holder.getView(R.id.ll_baselib_name), holder.getView(R.id.img_arr), recyclerView);
                updateLibBackground(recyclerView, holder.getView(R.id.ll_baselib_name), bean.getDid());
            }
        } else {
            recyclerView.setAdapter(null);
            if (recyclerView.getVisibility() != View.GONE) {
                toggleLibArrow(holder.getView(R.id.ll_baselib_name), holder.getView(R.id.img_arr), recyclerView);
                updateLibBackground(recyclerView, holder.getView(R.id.ll_baselib_name), bean.getDid());
            }
        }

    }

    private void updateLibBackground(RecyclerView recyclerView, View view, String did) {
        // Highlights only a collapsed row whose did equals the chosen library's device. An
        // expanded row always gets the plain color.
        boolean showSelect = recyclerView.getVisibility() == View.GONE && callbackInfo != null && did.equals(callbackInfo.getDevFaceBaseLibInfo().getDid());
        if (showSelect) {
            view.setBackgroundColor(getContext().getResources().getColor(R.color.color_101F30));
        } else {
            view.setBackgroundColor(getContext().getResources().getColor(R.color.color_18181E));
        }
    }

    /**
     * Any visibility other than GONE counts as open and is collapsed. The arrow turns to 0° when
     * opening and to -90° when closing, over 200 ms.
     */
    private void toggleLibArrow(View viewItem, ImageView img, RecyclerView recyclerView) {
        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
            ViewCompat.animate(img).setDuration(200).
                    setInterpolator(new DecelerateInterpolator()).rotation(0).start();
        } else {//隐藏列表
            recyclerView.setVisibility(View.GONE);
            ViewCompat.animate(img).setDuration(200).
                    setInterpolator(new DecelerateInterpolator()).rotation(-90).start();
        }
    }

    /**
     * onRequestBaseLib receives the device row index. onBaseLibSelected receives the device row
     * and the index within that device's library list.
     */
    public interface FaceBaseLibListener {
        void onRequestBaseLib(int index);

        void onBaseLibSelected(int devIndex, int libIndex);
    }

    public void setListener(FaceBaseLibListener listener) {
        this.listener = listener;
    }
}
