/*
 * Shows media grouped by date: each group row prints a normalized date and a nested grid of that
 * group's paths. A tap on a grid cell is ignored while readOnly is set or when it repeats too
 * quickly. Otherwise a path containing "video" opens in a player, and any other path opens
 * ImagePagerActivity over every non-video path from all groups. context must be an Activity, and a
 * MainActivity for the image case, because it is cast before activities start.
 */
package com.megvii.cubelive.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.ImagePagerActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.ProtocolPlayActivity;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.model.ImageBean;
import com.megvii.cubelive.model.ImageStateBean;
import com.megvii.cubelive.view.NoScrollGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGroupAdapter extends BaseAdapter {

    public static final String	SCREENSHOT_TYPE			= "screenshot";
    public static final String NAME_SEPARATOR = "_";
    public static final String PATH_SEPARATOR = "/";
    /**
     * Holds only the grid adapter from the latest bindPhotoGrid call; each group row gets its own
     * new one.
     */
    private ImageGridAdapter photoAdapter;
    private List<ImageBean> imageGroups;
    /**
     * The tap handler reads this field at tap time. ImageGridAdapter instances get the value
     * copied when they are created.
     */
    private boolean readOnly = false;
    private Context context;
    private static final int COLUMN_COUNT = 6;
    private LayoutInflater inflater;
    private boolean checkable = false;

    public ImageGroupAdapter(Context context, List<ImageBean> imageGroups, boolean readOnly) {
        super();
        this.imageGroups = imageGroups;
        this.readOnly = readOnly;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null group list counts as empty. getItem has no such check, so it must only get
        // positions below getCount().
        return null == imageGroups?0:imageGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return imageGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // Child views are looked up once per inflated row; after that the holder kept in the view
        // tag is reused.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_file_gridview, null);
            holder = new GroupViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.photoGrid = (NoScrollGridView) convertView.findViewById(R.id.gridview_photos);
            holder.deviceNameView = (TextView) convertView.findViewById(R.id.deviceName);
            convertView.setTag(holder);
        }else{
            holder = (GroupViewHolder) convertView.getTag();
        }
        ImageBean imageBean = imageGroups.get(position);
        String imageTimes = imageBean.imageTimes;
        //日期格式统一
        if(!TextUtils.isEmpty(imageTimes)){
            // Slash-separated values with three parts, year/month/day, are joined again with
            // dashes. Any other shape is taken as yyyyMMdd and passed to DateUtils.reformatDate.
            // An empty value clears the date view.
            String[] dates = imageTimes.split(PATH_SEPARATOR);
            if(dates.length == 3){
                String year = dates[0];
                String month = dates[1];
                String day = dates[2];
                holder.dateView.setText(year + "-" + month + "-" + day);
            } else {
                holder.dateView.setText(DateUtils.reformatDate(imageTimes, "yyyyMMdd", "yyyy-MM-dd"));
            }
        } else {
            holder.dateView.setText("");
        }
        List<ImageStateBean> imageStateBeanLists = imageBean.imageStateBeanLists;
        // A null list clears the grid for this row.
        if(null != imageStateBeanLists){
            bindPhotoGrid(holder.photoGrid,imageStateBeanLists);
        } else {
            holder.photoGrid.setAdapter(null);
            holder.photoGrid.setOnItemClickListener(null);
        }
        return convertView;
    }

    /**
     * Gives the grid a new ImageGridAdapter and a tap listener over the given list. The listener
     * reads readOnly and imageGroups when tapped, not when bound.
     */
    public void bindPhotoGrid(NoScrollGridView photoGrid, final List<ImageStateBean> imageStateBeanLists) {
        photoAdapter = new ImageGridAdapter(context,imageStateBeanLists, readOnly);
        //通过getCount()判断item的个数
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //快速多次点击不响应
                if (ClickThrottle.isRapidClick()) {
                    return;
                }
                if(!readOnly){
                    String framePath = imageStateBeanLists.get(position).imagePath;
                    // Whether a path is a video depends only on it containing the text video. An
                    // existing local file goes to an outside player; any other path goes to
                    // ProtocolPlayActivity.
                    if (framePath.contains("video")) {
                        File file = new File(framePath);
                        if (file.exists()) {
                            Uri uri = null;
                            // When the manufacturer is huawei, ignoring case, the raw path is
                            // parsed as the URI. Otherwise API 24 and up get a content URI from
                            // FileProvider with the com.megvii.cubelive.fileProvider authority,
                            // since file URIs may not be passed to other apps there. Older
                            // versions use a plain file URI.
                            if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                                uri = Uri.parse(framePath);
                            } else {
                                if (Build.VERSION.SDK_INT >= 24) {
                                    uri = FileProvider.getUriForFile(context, "com.megvii.cubelive.fileProvider", file);
                                } else {
                                    uri = Uri.fromFile(file);
                                }
                            }
                            LogUtil.logError("dev_", "path:" + uri.toString());
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The read grant lets the receiving player open the content URI.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "video/*");
                            try {
                                ((Activity) context).startActivity(intent);
                            } catch (Exception e) {

                            }
                        } else {
                            Intent intent = new Intent(context, ProtocolPlayActivity.class);
                            // The same path goes in as both VIDEO_URL and IMAGE_URL.
                            intent.putExtra("VIDEO_URL", framePath);
                            intent.putExtra("IMAGE_URL", framePath);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    } else {
                        // The two lists are filled together, so timeList.get(i) is the date of the
                        // group holding list.get(i). They collect only non-video paths, in group
                        // order and then grid order.
                        ArrayList<String> timeList = new ArrayList<>();
                        ArrayList<String> list = new ArrayList<>();
                        // 从所有的组中找出url
                        for (ImageBean group : imageGroups) {
                            List<ImageStateBean> child = group.imageStateBeanLists;
                            if (child == null) {
                                continue;
                            }
                            for (ImageStateBean imageEntity : child) {
                                if (!imageEntity.imagePath.contains("video")) {
                                    list.add(imageEntity.imagePath);
                                    timeList.add(group.imageTimes);
                                }
                            }
                        }
                        Intent intent = new Intent(context, ImagePagerActivity.class);
                        intent.putExtra("image_urls", list);
                        // indexOf returns the first match, so a path that appears twice opens at
                        // its first position. A path not in the list gives -1.
                        intent.putExtra("image_index", list.indexOf(framePath));
                        intent.putStringArrayListExtra("timeList",timeList);
                        ((MainActivity) context).startActivity(intent);
                        ((MainActivity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            }
        });
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /**
     * Stores the flag and redraws, so rows filled afterwards build grid adapters with the new
     * value.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list reference and redraws. The tap handler also reads this field, so image
     * browsing uses the new groups at once.
     */
    public void setImageGroups(List<ImageBean> groups) {
        imageGroups = groups;
        notifyDataSetChanged();
    }

    private class GroupViewHolder{
        public TextView dateView;
        public NoScrollGridView photoGrid;
        public TextView deviceNameView;
    }
}
