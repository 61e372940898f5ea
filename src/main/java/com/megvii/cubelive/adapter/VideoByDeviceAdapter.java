/*
 * Lists VideoFileModel entries by device, each row showing the device id, an optional device name,
 * a delete checkbox and an icon that changes when the id is among the cloud devices. Those ids are
 * copied once from DeviceFragment.cloudDeviceList when the adapter is built, so later changes to
 * that list are not seen. setVideos swaps the data and refreshes, while setDeleteMode only changes
 * the flag, so the caller must trigger a redraw for the checkboxes to show or hide.
 */
package com.megvii.cubelive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.fragment.DeviceFragment;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.VideoFileModel;

import java.util.ArrayList;
import java.util.List;

public class VideoByDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<VideoFileModel> videos;
    /**
     * Device ids copied in the constructor; rows whose id is in here get the network icon.
     */
    private List<String> onlineDids = new ArrayList<String>();

    private boolean deleteMode;
    private LayoutInflater inflater;

    public VideoByDeviceAdapter(Context context, List<VideoFileModel> videos) {
        super();
        this.context = context;
        this.videos = videos;
        this.inflater = LayoutInflater.from(this.context);

        // cloudDeviceList must be non-null when this runs, because the loop iterates it directly.
        List<DeviceInfo> infos = DeviceFragment.cloudDeviceList;
        for (DeviceInfo info : infos) {
            onlineDids.add(info.getDid());
        }
    }

    public void setVideos(List<VideoFileModel> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // retView is either a fresh inflation with a new holder or the recycled convertView with
        // its stored holder; every field is rebound below in both cases.
        View retView = null;
        VideoViewHolder holder = null;
        if (convertView == null) {
            holder = new VideoViewHolder();
            retView = inflater.inflate(R.layout.item_video_by_device, null);
            holder.didText = (TextView) retView.findViewById(R.id.tv_video_did);
            holder.nameText = (TextView) retView.findViewById(R.id.tv_video_name);
            holder.deleteBox = (CheckBox) retView.findViewById(R.id.cb_delete);
            holder.deviceIcon = (ImageView) retView.findViewById(R.id.iv_dev_icon);
            retView.setTag(holder);
        } else {
            retView = convertView;
            holder = (VideoViewHolder) retView.getTag();
        }

        VideoFileModel file = videos.get(position);
        holder.didText.setText(file.getDid());
        // A null or empty device name hides the name line, so the row shows the id alone.
        if (file.getDeviceName() != null && !file.getDeviceName().equals("")) {
            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setText(file.getDeviceName());
        }else {
            holder.nameText.setVisibility(View.GONE);
        }

        // The checkbox only mirrors file.isSelected; nothing here writes a toggle back to the
        // model, so the caller keeps selection state in the VideoFileModel.
        holder.deleteBox.setChecked(file.isSelected());
        holder.deleteBox.setVisibility(deleteMode == true ? View.VISIBLE : View.GONE);

        if (onlineDids.contains(file.getDid())) {
            holder.deviceIcon.setImageResource(R.drawable.list_network_equipment);
        }else {
            holder.deviceIcon.setImageResource(R.drawable.list_equipment);
        }

        return retView;
    }

    public boolean getDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    private class VideoViewHolder {
        public TextView didText;
        public TextView nameText;
        public CheckBox deleteBox;
        private ImageView deviceIcon;
    }
}
