/*
 * Shows saved face entries with an image loaded from each item's path URI, a name and a per-entry
 * error marker. In edit mode, a choose marker reflects each item's choose flag.
 */
package com.megvii.cubelive.adapter;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.LogUtil;

import java.util.List;

public class FaceLibraryAdapter extends BaseQuickAdapter<FaceLibraryInfo, BaseViewHolder> {

    private boolean editMode = false;

    public FaceLibraryAdapter() {
        super(R.layout.item_face_library);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setData(@Nullable List<FaceLibraryInfo> data) {
        setNewData(data);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Redraws every row so the choose marker appears or disappears at once.
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder holder, FaceLibraryInfo item) {
        if (holder == null) {
            return;
        }
        if (item == null) {
            return;
        }
        // Any exception while binding is only reported through LogUtil, leaving that row partly
        // updated.
        try {
            // Visibility is reset on every bind because rows are recycled and may have been set
            // differently before.
            holder.itemView.setVisibility(View.VISIBLE);
            holder.setVisible(R.id.img_face_library, true);
            holder.setVisible(R.id.img_face_library_add, false);
            holder.setVisible(R.id.img_put_err, item.isPutErr());

            ImageLoadUtils.loadUri(getContext(),Uri.parse(item.getImagePath()),(ImageView)holder.getView(R.id.img_face_library));

            holder.setVisible(R.id.fl_face_name, true);
            holder.setText(R.id.tv_face_library, item.getName());
            holder.setVisible(R.id.img_choose, editMode);
            if (editMode) {
                holder.setImageResource(R.id.img_choose, item.isChoose() ? R.drawable.image_choose : R.drawable.image_un_choose);
            } else {
                // Leaving edit mode clears the choose flag of each item as it is bound, so the
                // flag is cleared only for items that get drawn.
                item.setChoose(false);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }


    }
}
