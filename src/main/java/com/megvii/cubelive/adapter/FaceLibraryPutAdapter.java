/*
 * Shows faces to be added, using the same row layout as the library list. While there are fewer
 * than 9 real entries, one shared blank entry is appended as an add slot. Any entry with a null or
 * empty image path is drawn as that add slot.
 */
package com.megvii.cubelive.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.util.ImageLoadUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceLibraryPutAdapter extends BaseQuickAdapter<FaceLibraryInfo, BaseViewHolder> {

    /**
     * One instance is reused for every setData call, so at most one add slot is ever appended.
     */
    private FaceLibraryInfo addItem = new FaceLibraryInfo();

    public FaceLibraryPutAdapter(@Nullable List<FaceLibraryInfo> data) {
        super(R.layout.item_face_library);
        setData(data);//+号
    }

    public void setData(@Nullable List<FaceLibraryInfo> data) {
        // Copies the input so the appended slot never lands in the caller's list.
        List<FaceLibraryInfo> totalList = data == null ? new ArrayList<>() : new ArrayList<>(data);
        // For example, 8 faces give 9 rows with the add slot last, while 9 faces give 9 rows and
        // no add slot.
        if (totalList.size() < 9) {
            totalList.add(addItem);
        }
        setNewData(totalList);

    }

    @Override
    protected void convert(BaseViewHolder holder, FaceLibraryInfo item) {
        if (holder == null) {
            return;
        }
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(item.getImagePath())) {
            holder.setVisible(R.id.img_face_library, false);
            holder.setVisible(R.id.img_face_library_add, true);
            holder.setVisible(R.id.img_put_err, false);
            holder.setVisible(R.id.img_choose, false);
            holder.setVisible(R.id.fl_face_name, false);
        } else {
            holder.setVisible(R.id.img_face_library, true);
            holder.setVisible(R.id.img_face_library_add, false);
            holder.setVisible(R.id.img_put_err, item.isPutErr());

            ImageLoadUtils.loadUri(getContext(),Uri.parse( item.getImagePath()),(ImageView)holder.getView(R.id.img_face_library));

            holder.setVisible(R.id.fl_face_name, true);
            holder.setText(R.id.tv_face_library, item.getName());
        }

    }
}
