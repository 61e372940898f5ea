/*
 * Shows the saved screenshots and videos as groups keyed by the start of each file name, newest
 * first, and lets the user select and delete them. loadMediaFiles rebuilds the shared imageBeans
 * list in place from both media folders. The adapter holds that same list, so every reload is
 * followed by notifyDataSetChanged. A broadcast receiver, registered in initViews and unregistered
 * in onDestroy, switches edit mode, selects all or reloads, and ignores everything while the
 * fragment is hidden. Deleting removes the selected files and any groups left empty, then hands
 * the deleted paths to a media scanner on a pool thread.
 */
package com.megvii.cubelive.fragment;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.FileUtils;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.ImageGroupAdapter;
import com.megvii.cubelive.model.ComparatorImageBean;
import com.megvii.cubelive.model.ImageBean;
import com.megvii.cubelive.model.ImageStateBean;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.MediaScanner;
import com.megvii.cubelive.util.ThreadPoolManager;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.rxbus.RxBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 按时间显示的文件管理
 *
 */

public class FileManagerByTimesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Intent actions this fragment sends or listens for; the receiver below matches against the
     * same constants, so their values must stay in step with the other components that use them.
     */
    public static final String ACTION_IMAGE_CHECKED = "FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS";
    public static final String ACTION_ALL_SELECTED = "All_Selected";
    public static final String ACTION_IMAGE_DELETED = "FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS";
    public static final String ACTION_GET_TOTAL = "FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS";
    public static final String ACTION_SELECT_ALL = "FileManagerByTimesFragment_SET_IMAGE_SELECTALL_SUCCESS";
    public static final String ACTION_INVERSE_ALL = "FileManagerByTimesFragment_SET_IMAGE_INVERSEALL_SUCCESS";

    private ListView listView;
    private FrameLayout emptyLayout;
    private RelativeLayout bottomBar;

    private ImageGroupAdapter adapter;
    /**
     * Groups shown by the adapter; the adapter is given this exact list, so it is only ever
     * cleared and refilled, never reassigned.
     */
    private List<ImageBean> imageBeans = new ArrayList<>();
    /**
     * True while the bottom delete bar is shown; it is set from the ACTION_IMAGE_CHECKED extra and
     * cleared when the fragment is shown again or every file has been deleted.
     */
    private boolean editMode = false;
    /**
     * The share methods read only the first entry.
     */
    private ArrayList<String> paths;
    private LinearLayout deleteLayout;
    private ArrayList<Uri> uris;
    private boolean isImage;
    private boolean receiverRegistered = false;

    /**
     * Distinct eight-character name prefixes, in the order of the newest file that carries each
     * one; this order decides the order of the groups.
     */
    private List<String> imageTimes = new ArrayList<>();

    private final String imageTransaction = "image";
    private final int thumbSize = 150;
    private final String fileTransaction = "file";


    /**
     * Sends ACTION_INVERSE_ALL as an app-wide broadcast with no extras.
     */
    private static void broadcastInverseAll() {
        Intent intent = new Intent();
        intent.setAction(ACTION_INVERSE_ALL);
        MyApplication.app.sendBroadcast(intent);
    }

    private static void broadcastSelectAll() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SELECT_ALL);
        MyApplication.app.sendBroadcast(intent);
    }

    /**
     * Mapped to 0, 1 and 2 by shareTypeCode.
     */
    public enum ShareType {
        FRIENDS, FRIENDSCIRCLE, FAVOURITE,
    }

    /**
     * Derives the video name from the selected path: for ".../video_abc.def.jpg" the text between
     * "video_" and the last dot is "abc.def", and cutting at its last dot and appending ".mp4"
     * gives "abc.mp4", which is then looked up under MediaManager.videoDir.
     */
    private void shareVideo() {
        String path = paths.get(0);
        String subpath = path.substring(path.lastIndexOf("video_") + 6, path.lastIndexOf("."));
        String s = subpath.substring(0, subpath.lastIndexOf(".")) + ".mp4";
        long videoLen = FileUtils.getFileLength(MediaManager.videoDir + s);
        //检测视频文件大小10兆
        if (videoLen > 10 * 1024 * 1024) {
            ToastUtil.showToast(activity, getResources().getString(R.string.my_file_management_video_maxsize));
            return;
        }
        // The request built here carries the media object, empty title and hint, a transaction of
        // "file" plus the current time in milliseconds, and the FRIENDS code 0.
        WXFileObject m4 = new WXFileObject(MediaManager.videoDir + s);
        WXMediaMessage msg = buildMessage(m4, "", "");
        BaseReq req = buildShareRequest(msg, buildFileName("file"),
                shareTypeCode(ShareType.FRIENDS));
        MyApplication.wxApi.sendReq(req);
    }

    /**
     * Appends the current epoch milliseconds to the prefix, giving for example "image" followed by
     * the digits; a null or empty prefix yields the digits alone.
     */
    private String buildFileName(String fileNamePrefix) {
        return TextUtils.isEmpty(fileNamePrefix) ? String.valueOf(System.currentTimeMillis()) : fileNamePrefix + System.currentTimeMillis();
    }

    private WXMediaMessage buildMessage(WXMediaMessage.IMediaObject mediaObject, String title, String hint) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = mediaObject;
        msg.title = title;
        msg.description = hint;
        return msg;
    }

    /**
     * The transaction string and the scene code are stored on the request unchanged; callers pass
     * buildFileName output and a shareTypeCode result.
     */
    private BaseReq buildShareRequest(WXMediaMessage msg, String transaction,
                                                  int friends) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.transaction = transaction;
        req.scene = friends;
        return req;
    }

    /**
     * Shares the first selected path; a 150-pixel thumbnail is decoded and handed to msg.setThumbImage, and
     * the bitmap is recycled right after that call.
     */
    private void shareImage() {
        String path = paths.get(0);
        File file = new File(path);
        WXImageObject imgObj = new WXImageObject();
        imgObj.imagePath = path;
        WXMediaMessage msg = buildMessage(imgObj, "", "");

        Bitmap bmp = decodeThumbnail(path, 150);

        msg.setThumbImage(bmp);
        bmp.recycle();

        BaseReq req = buildShareRequest(msg, buildFileName("image"),
                shareTypeCode(ShareType.FRIENDS));
        MyApplication.wxApi.sendReq(req);
    }

    /**
     * Lists every activity that accepts a multi-item send of the selected URIs, typed as image or
     * audio by isImage, and builds one explicitly targeted intent for each activity that passes
     * the filter below.
     */
    private void shareMultiple() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND_MULTIPLE");
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        if (isImage) {
            intent.setType("image/*");
        } else {
            intent.setType("video/*");
        }
        List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        List<Intent> targetIntents = new ArrayList<>();
        if (!resolveInfos.isEmpty()) {
            for (ResolveInfo info : resolveInfos) {
                ActivityInfo activityInfo = info.activityInfo;
                // 过滤掉不需要的分享目标
                if (!activityInfo.toString().contains("QfavJumpActivity")
                        && !activityInfo.toString().contains("QlinkShareJumpActivity")
                        && !activityInfo.toString().contains("qfileJumpActivity")
                        && !activityInfo.packageName.contains("com.tencent.mm")
                        && !activityInfo.packageName.contains("com.huawei.fans")) {
                    String packageName = info.activityInfo.packageName;
                    Intent targetIntent = new Intent("android.intent.action.SEND_MULTIPLE");
                    if (isImage) {
                        targetIntent.setType("image/*");
                    } else {
                        targetIntent.setType("video/*");
                    }
                    targetIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                    targetIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                    targetIntents.add(targetIntent);
                }
            }
            // The first kept target becomes the chooser's main intent and the rest are offered
            // through INITIAL_INTENTS; nothing is launched when no activity matched the query.
            Intent chooser = Intent.createChooser(targetIntents.remove(0),
                    getString(R.string.my_file_management_share));
            chooser.putExtra("android.intent.extra.INITIAL_INTENTS", targetIntents.toArray(new Parcelable[0]));
            getActivity().startActivity(chooser);
        }
    }

    /**
     * Reads only the image bounds first, then decodes once more with a sample size taken from the
     * shorter side.
     */
    private Bitmap decodeThumbnail(@NonNull String picPath, int thumbPixelsize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        //该属性设置为true只会加载图片的边框进来，并不会加载图片具体的像素点
        BitmapFactory.decodeFile(picPath, opts);
        int srcWidth = opts.outWidth;
        int srcHeight = opts.outHeight;

        //设置采样率
        int minSide = Math.min(srcWidth, srcHeight);
        opts.inJustDecodeBounds = false;
        // Integer division sets the sample size; for a 1200x900 image and a size of 150, minSide
        // is 900 and inSampleSize is 6.
        opts.inSampleSize = minSide / thumbPixelsize;
        return BitmapFactory.decodeFile(picPath, opts);
    }

    /**
     * FRIENDS gives 0, FRIENDSCIRCLE gives 1 and FAVOURITE gives 2; any other value throws
     * IllegalArgumentException.
     */
    private int shareTypeCode(ShareType shareType) {

        if (shareType == ShareType.FRIENDS) {
            return 0;
        } else if (shareType == ShareType.FRIENDSCIRCLE) {
            return 1;
        } else if (shareType == ShareType.FAVOURITE) {
            return 2;
        } else {
            throw new IllegalArgumentException("非法参数: 不识别的ShareType -> "
                    + shareType.name());
        }

    }

    /**
     * Rebuilds imageBeans and imageTimes from the screenshot and video folders, toggles the empty
     * view and publishes the new group count through RxBus and an ACTION_GET_TOTAL broadcast.
     */
    private void loadMediaFiles() {
        try {
            String screenshotDir = MediaManager.screenshotDir;
            File file = new File(screenshotDir);
            String[] screenshots = file.list();
            // A missing or empty listing is turned into null, so the merge below only has to test
            // for null.
            screenshots = screenshots == null || screenshots.length <= 0 ? null : screenshots;
            String videoDir = MediaManager.videoDir;
            file = new File(videoDir);
            String[] videos = file.list();
            videos = videos == null || videos.length <= 0 ? null : videos;
            String[] mediaFiles;
            // When both folders have entries, the screenshot names come first and the video names
            // are copied in after them; otherwise the one non-null array is used as is, which may
            // itself be null.
            if (screenshots != null && screenshots.length > 0) {
                if (videos != null && videos.length > 0) {
                    int l = screenshots.length;
                    int l2 = videos.length;
                    mediaFiles = Arrays.copyOf(screenshots, l + l2);
                    System.arraycopy(videos, 0, mediaFiles, l, l2);
                } else {
                    mediaFiles = screenshots;
                }
            } else {
                mediaFiles = videos;
            }

            // Both lists are cleared even when no files are found, so a folder that has become
            // empty shows the empty view.
            imageBeans.clear();
            imageTimes.clear();

            if (mediaFiles != null && mediaFiles.length > 0) {
                ComparatorImageBean imageBean;
                List<ComparatorImageBean> imageBeanList = new ArrayList<>();
                for (String mediaPath : mediaFiles) {
                    String path;
                    // Names containing ".jpg" are resolved against the screenshot folder and every
                    // other name against the video folder.
                    if (mediaPath.contains(".jpg")) {
                        path = screenshotDir + mediaPath;
                    } else {
                        path = videoDir + mediaPath;
                    }
                    // The first eight characters of the bare file name are the group key; for
                    // "ab_cd_ef_1.jpg" the key is "ab_cd_ef".
                    String imageTime = mediaPath.substring(0, 8);
                    file = new File(path);
                    long lastModifyTime = file.lastModified();
                    imageBean = new ComparatorImageBean(path, imageTime, lastModifyTime);
                    imageBeanList.add(imageBean);
                }
                // Newest first by last-modified time, so keys are added in the order of each
                // group's newest file.
                Collections.sort(imageBeanList, new ModifiedTimeComparator());
                for (ComparatorImageBean t : imageBeanList) {
                    String imageTime = t.imageTimes;
                    if (!imageTimes.contains(imageTime)) {
                        imageTimes.add(imageTime);
                    }
                }
                List<ImageStateBean> imageStateList;
                ImageStateBean imageStateBean;
                // Each key pass scans every file, and because the file list is already sorted,
                // items inside a group stay newest first; every item starts unselected.
                for (String imageTime : imageTimes) {
                    imageStateList = new ArrayList<>();
                    for (ComparatorImageBean ib : imageBeanList) {
                        if (imageTime.equals(ib.imageTimes)) {
                            imageStateBean = new ImageStateBean(ib.imagePath, false);
                            imageStateList.add(imageStateBean);
                        }
                    }
                    if (!imageStateList.isEmpty()) {
                        // Underscores in the key become slashes for the group label, so "ab_cd_ef"
                        // is shown as "ab/cd/ef".
                        ImageBean imageBean1 = new ImageBean(imageTime.replace("_", "/"), imageStateList);
                        imageBeans.add(imageBean1);
                    }
                }
            }
            if (!imageBeans.isEmpty()) {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            // The count published here is the number of groups, not the number of files.
            updateFileCount(imageBeans.size());

            Intent intent = new Intent();
            // The mPhotosSize extra also carries the group count.
            intent.putExtra("mPhotosSize", imageBeans.size());
            intent.setAction(ACTION_GET_TOTAL);
            MyApplication.app.sendBroadcast(intent);

        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * The media is loaded before the adapter is built, so the adapter starts with the filled list.
     */
    @Override
    protected void initViews() {
        loadMediaFiles();
        adapter = new ImageGroupAdapter(getActivity(), imageBeans, false);
        listView.setAdapter(adapter);
        registerReceivers();
        deleteLayout.setOnClickListener(this);
    }

    /**
     * Registers the broadcast receiver on the activity; the flag tells
     * onDestroy that an unregister is needed.
     */
    public void registerReceivers() {
        receiverRegistered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_IMAGE_CHECKED);
        filter.addAction(ACTION_ALL_SELECTED);

        // A video deleted by the player activity triggers a full reload.
        filter.addAction("MP4PlayActivity_DEL_VIDEO_SUCCESS");
        this.getActivity().registerReceiver(receiver, filter);//注册

    }

    /**
     * Every event is dropped while the fragment is hidden; onHiddenChanged reloads anyway when the
     * fragment becomes visible again.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (hidden) {
                return;
            }

            String action = intent.getAction();
            if (action.equals(ACTION_IMAGE_CHECKED)) {
                // Edit-mode changes are ignored when there is nothing to show.
                if (imageBeans.isEmpty()) {
                    return;
                }
                // Leaving edit mode hides the bar and clears every selection, so a later delete
                // cannot act on stale picks.
                editMode = intent.getBooleanExtra("isEditPhoto", false);
                if (editMode) {
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    bottomBar.setVisibility(View.GONE);
                    for (ImageBean imageBean : imageBeans) {
                        for (ImageStateBean stateBean : imageBean.imageStateBeanLists) {
                            stateBean.isSelected = false;
                        }
                    }
                }

                // The adapter is passed the new editMode value directly.
                adapter.setReadOnly(editMode);
            }
            if (action.equals("MP4PlayActivity_DEL_VIDEO_SUCCESS")) {
                loadMediaFiles();
                adapter.notifyDataSetChanged();
            }
            // Marks every item in every group as selected and redraws.
            if (action.equals(ACTION_ALL_SELECTED)) {
                setAllSelected(true);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Sets the flag on every item in place; callers must call notifyDataSetChanged themselves.
     */
    public void setAllSelected(boolean selected) {
        for (ImageBean imageBean : imageBeans) {
            for (ImageStateBean stateBean : imageBean.imageStateBeanLists) {
                stateBean.isSelected = selected;
            }
        }
    }

    /**
     * Posts the count under the "rxbus_file_num_update" key.
     */
    private void updateFileCount(int total) {
        RxBus.getInstance().post("rxbus_file_num_update", total);
    }

    /**
     * Orders newest first: lastModified values of 5 and 9 compare as 1, so the item modified at 9
     * comes first; equal times give 0.
     */
    public static class ModifiedTimeComparator implements Comparator<ComparatorImageBean> {

        @Override
        public int compare(ComparatorImageBean o1, ComparatorImageBean o2) {
            long time1 = o1.lastModified;
            long time2 = o2.lastModified;
            if (time1 < time2) {
                return 1;
            } else if (time1 == time2) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that ClickThrottle flags as rapid are ignored.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.ll_del_photo:

                // The break only leaves the inner loop, but once hasSelected is true it cannot
                // turn false again.
                boolean hasSelected = false;
                for (ImageBean imageBean : imageBeans) {
                    for (ImageStateBean stateBean : imageBean.imageStateBeanLists) {
                        if (stateBean.isSelected) {
                            hasSelected = true;
                            break;
                        }
                    }
                }
                if (!hasSelected) {
                    ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
                    return;
                }
                // Nothing is deleted until the user confirms; cancel only closes the dialog.
                new AlertDialog.Builder(getActivity()).setMessage(R.string.my_file_management_delect_tip)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                List<ImageStateBean> selectedImageBeans = new ArrayList<>();
                                List<ImageBean> emptyImageBeans = new ArrayList<>();
                                // Deleted paths are joined with commas, so deleting "a.jpg" and
                                // then "b.mp4" gives "a.jpg,b.mp4".
                                String deletedFilePaths = "";
                                for (ImageBean imageBean : imageBeans) {
                                    // The list is reused for each group and cleared first, so
                                    // removeAll only takes the current group's deleted items.
                                    selectedImageBeans.clear();
                                    List<ImageStateBean> stateBeans = imageBean.imageStateBeanLists;
                                    for (ImageStateBean stateBean : stateBeans) {
                                        if (stateBean.isSelected) {
                                            //删除当前图片
                                            if (TextUtils.isEmpty(deletedFilePaths)) {
                                                deletedFilePaths += stateBean.imagePath;
                                            } else {
                                                deletedFilePaths += "," + stateBean.imagePath;
                                            }
                                            selectedImageBeans.add(stateBean);
                                            // The file is deleted right away while the group is
                                            // being walked; the item is removed from the group
                                            // only after the walk.
                                            deleteFile(stateBean.imagePath);// 删除图片
                                        }
                                    }
                                    // Groups left with no items are collected and removed after
                                    // the outer loop, because removing them during the for-each
                                    // would break its iteration.
                                    stateBeans.removeAll(selectedImageBeans);
                                    if (stateBeans.isEmpty()) {
                                        emptyImageBeans.add(imageBean);
                                    }
                                }

                                // 通知系统相册刷新
                                if (!TextUtils.isEmpty(deletedFilePaths)) {
                                    // The joined paths are copied into a final local so the pool
                                    // task can capture them, then split back into an array for the
                                    // MediaScanner.
                                    final String joined = deletedFilePaths;
                                    ThreadPoolManager.getInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            MediaScanner scanner = new MediaScanner(getContext(), joined.split(","));
                                        }
                                    });
                                }

                                //移除没有子数据的Group数据源
                                if (!emptyImageBeans.isEmpty()) {
                                    imageBeans.removeAll(emptyImageBeans);
                                }

                                // The adapter is given the same, now trimmed, list.
                                adapter.setImageGroups(imageBeans);
                                // Only when every group is gone does the fragment leave edit mode,
                                // post a zero count, broadcast ACTION_IMAGE_DELETED and show the
                                // empty view.
                                if (imageBeans.isEmpty()) {
                                    editMode = false;
                                    bottomBar.setVisibility(View.GONE);
                                    updateFileCount(imageBeans.size());
                                    Intent intent = new Intent();
                                    intent.putExtra("mPhotosSize", imageBeans.size());
                                    intent.setAction(ACTION_IMAGE_DELETED);
                                    MyApplication.app.sendBroadcast(intent);

                                    emptyLayout.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;

            default:
                break;
        }
    }

    /**
     * The boolean returned by File.delete is ignored, so a failed delete goes unnoticed.
     */
    public static final void deleteFile(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Copies the file one byte at a time into memory; any exception is reported and null is
     * returned.
     */
    public static byte[] readFileBytes(String path) {
        try {
            FileInputStream inputStream = new FileInputStream(path);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while (true) {
                int read = inputStream.read();
                if (read == -1) {
                    break;
                }
                outputStream.write(read);
            }
            byte[] bytes = outputStream.toByteArray();
            outputStream.close();
            inputStream.close();
            return bytes;
        } catch (Exception e) {
            LogUtil.reportException(e);
            return null;
        }
    }

    /**
     * Unregisters only if initViews registered the receiver, and clears the flag first so a second
     * call does nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            receiverRegistered = false;
        this.getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Read by the receiver to drop events while hidden; it is updated at the end of
     * onHiddenChanged.
     */
    private boolean hidden = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible, any open edit mode is closed, then the lists are reloaded and the
        // count is posted again.
        if (!hidden) {
            if (editMode) {
                editMode = false;
                bottomBar.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.setReadOnly(editMode);
                }
            }
            loadMediaFiles();
            adapter.notifyDataSetChanged();
            updateFileCount(imageBeans.size());
        }
        this.hidden = hidden;
    }

    /**
     * Set in onPause so that onResume reloads only after a real pause and not on the first resume,
     * which initViews already covers.
     */
    private boolean paused = false;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            // 从后台进入前台时，重新载入
            loadMediaFiles();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds the views that initViews and loadMediaFiles use, so this must run before either of
     * them.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_manager_by_times, container, false);
        listView = (ListView) view.findViewById(R.id.datalist);
        emptyLayout = (FrameLayout) view.findViewById(R.id.fl_empty);
        bottomBar = (RelativeLayout) view.findViewById(R.id.fl_bottom);
        deleteLayout = (LinearLayout) view.findViewById(R.id.ll_del_photo);
        return view;
    }
}
