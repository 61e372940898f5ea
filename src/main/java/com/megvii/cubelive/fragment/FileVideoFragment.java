/*
 * Lists the screenshot-directory files whose names contain "video", grouped by a ten-character
 * time key and ordered by a comparator from FileManagerByTimesFragment, and lets the user select,
 * share or delete them. loadImageList rebuilds the shared imageBeans list, which the adapter reads
 * directly, so every reload must be followed by an adapter notify. Selection lives in each
 * ImageStateBean.isSelected. Edit mode, deletions made elsewhere and a type switch arrive as
 * broadcasts handled by actionReceiver, which is registered in initViews and unregistered in
 * onDestroy. Group counts go back out as broadcasts. Sharing either builds a request for
 * MyApplication.wxApi or opens a system chooser over shareUris.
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
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.ImageGroupAdapter;
import com.megvii.cubelive.dialog.ShareDialog;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.model.ComparatorImageBean;
import com.megvii.cubelive.model.ImageBean;
import com.megvii.cubelive.model.ImageStateBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileVideoFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = "FileVideoFragment";
    /**
     * Groups in display order, one ImageBean per distinct time key. The same list instance is
     * given to the adapter, so it is cleared and refilled rather than replaced.
     */
    private List<ImageBean> imageBeans = new ArrayList<>();
    /**
     * True while the bottom share/delete bar is shown. It is set from broadcasts and reset when
     * the last item is deleted or the type-switch broadcast arrives.
     */
    private boolean isEditMode = false;
    /**
     * Guards onDestroy so that unregisterReceiver is only called after registerReceivers has run.
     */
    private boolean receiverRegistered = false;
    private ListView listView;
    private FrameLayout emptyLayout;
    private ImageGroupAdapter adapter;
    private LinearLayout bottomLayout, shareLayout, deleteLayout, multiSelectLayout;
    private ImageView multiSelectImage;
    /**
     * Distinct time keys in the order first met after sorting; used only to build the groups.
     */
    private List<String> imageTimes = new ArrayList<>();
    /**
     * Mirrors the last onHiddenChanged value. While it is true, the receiver ignores every
     * broadcast.
     */
    private boolean hidden = false;
    /**
     * Set in onPause so that onResume reloads only when returning from a pause, not on first show,
     * since initViews has already loaded.
     */
    private boolean paused = false;

    //分享需上传的东西
    private ArrayList<Uri> shareUris;
    /**
     * Full paths of the selected items, filled by the share click. The single-item shares read
     * only index 0.
     */
    private ArrayList<String> sharePaths;
    /**
     * Turns false as soon as any selected path contains "video". It picks the MIME type and
     * decides between shareImage and shareVideo.
     */
    private boolean isImageShare;

    private final String mediaType = "image";
    /**
     * Target size in pixels for the shorter side of the bitmap decoded by decodeSampledBitmap.
     */
    private final int thumbnailSize = 150;
    private final String fileType = "file";

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_manager_file, container, false);
        listView = (ListView) view.findViewById(R.id.datalist);
        emptyLayout = view.findViewById(R.id.fl_empty);
        bottomLayout = view.findViewById(R.id.fl_bottom);
        shareLayout = view.findViewById(R.id.ll_share_photo);
        deleteLayout = view.findViewById(R.id.ll_del_photo);
        multiSelectLayout = view.findViewById(R.id.ll_multi_photo);
        multiSelectImage = view.findViewById(R.id.iv_multi_photo);
        return view;
    }

    @Override
    protected void initViews() {
        // loadImageList runs before the adapter exists but touches only views and imageBeans, so
        // the adapter is built over the already-filled list.
        loadImageList();
        adapter = new ImageGroupAdapter(getActivity(), imageBeans, false);
        listView.setAdapter(adapter);
        // Registration goes through getActivity(), so this must run while the fragment is
        // attached; onDestroy undoes it.
        registerReceivers();
        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        multiSelectLayout.setOnClickListener(this);
    }

    private void loadImageList() {
        imageBeans.clear();
        imageTimes.clear();
        String videoPath = MediaManager.screenshotDir;
        File videoDir = new File(videoPath);
        // list() returns null when the directory is missing or unreadable. That case and an empty
        // array both fall through to the empty-state views.
        String[] fileNames = videoDir.list();
        if (fileNames != null && fileNames.length > 0) {
            ArrayList<ComparatorImageBean> imageBeansList = new ArrayList<>(fileNames.length);
            for (String name : fileNames) {
                // Only names containing "video" are kept, so every item here later takes the video
                // branches of share and delete.
                if (name.contains("video")) {
                    String videoName = videoPath + name;
                    // The key is the ten characters after the first underscore in the whole path,
                    // directory included. For example, with the first underscore at index 20,
                    // characters 21 to 30 become the key.
                    int videoStartIndex = videoName.indexOf("_");
                    name = videoName.substring(videoStartIndex + 1, videoStartIndex + 11);
                    //根据创建时间排序
                    File file = new File(videoName);
                    // lastModified is the sort key and returns 0 when the file cannot be read.
                    long createTimem = file.lastModified();
                    ComparatorImageBean comparatorImageBean = new ComparatorImageBean(videoName, name, createTimem);
                    imageBeansList.add(comparatorImageBean);
                }
            }
            //根据创建时间排序
            Collections.sort(imageBeansList, new FileManagerByTimesFragment.ModifiedTimeComparator());
            //添加对应的时间
            for (ComparatorImageBean comparatorImageBean : imageBeansList) {
                String time = comparatorImageBean.imageTimes;
                // The contains check keeps each key once, in the order it was first met after
                // sorting.
                if (!imageTimes.contains(time)) {
                    imageTimes.add(time);
                }
            }
            //添加每组的图片
            for (String time : imageTimes) {
                List<ImageStateBean> imageStateBeans = new ArrayList<>();
                // Each key rescans the whole sorted list, so items keep their sorted order inside
                // their group.
                for (ComparatorImageBean comparatorImageBean : imageBeansList) {
                    if (time.equals(comparatorImageBean.imageTimes)) {
                        ImageStateBean imageStateBean = new ImageStateBean(comparatorImageBean.imagePath, false);
                        imageStateBeans.add(imageStateBean);
                    }
                }
                if (!imageStateBeans.isEmpty()) {
                    // Underscores in the key are shown as slashes in the group header; for
                    // example, "ab_cd" becomes "ab/cd".
                    ImageBean imageBean = new ImageBean(time.replace("_", "/"), imageStateBeans);
                    imageBeans.add(imageBean);
                }
            }
        }
        // Visibility is set on every reload, so callers never toggle the empty view themselves.
        if (!imageBeans.isEmpty()) {
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        //Intent传递总大小
        Intent intent = new Intent();
        intent.putExtra("mPhotosSize", imageBeans.size());
        intent.setAction("FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS");
        // The count sent is the number of groups, not the number of files.
        MyApplication.app.sendBroadcast(intent);
    }

    /**
     * 监听广播
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent mIntent) {
            //不响应刷新
            if (hidden) return;
            // Hidden instances drop all three actions; the reload in onHiddenChanged picks up what
            // changed while the fragment was hidden.
            String action = mIntent.getAction();
            //编辑和取消编辑模式
            if (action.equals("FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS")) {
                // With no items the edit toggle is ignored entirely, so the bottom bar never
                // appears over an empty list.
                if (imageBeans.isEmpty()) return;
                isEditMode = mIntent.getBooleanExtra("isEditPhoto", false);
                if (isEditMode) {
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    multiSelectImage.setBackgroundResource(R.drawable.multi_select_unpress);
                    // Leaving edit mode clears every selection so that re-entering starts empty,
                    // matching the reset multi-select icon.
                    for (ImageBean imageBean : imageBeans) {
                        List<ImageStateBean> imageStateBeanLists = imageBean.imageStateBeanLists;
                        for (ImageStateBean imageStateBean : imageStateBeanLists) {
                            imageStateBean.isSelected = false;
                        }
                    }
                }
                // The adapter is handed the new mode on both branches.
                adapter.setReadOnly(isEditMode);
            }
            //视频删除成功，刷新adapter
            else if (action.equals("MP4PlayActivity_DEL_VIDEO_SUCCESS")) {
                // Reloads from disk rather than removing a single entry, since the broadcast is
                // not read for a path.
                loadImageList();
                adapter.notifyDataSetChanged();
            }
            //切换到视频类型，刷新adapter
            else if (action.equals("FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_VIDEO")) {
                // A type switch always leaves edit mode but, unlike the edit-off branch, does not
                // clear selections.
                if (isEditMode) {
                    isEditMode = false;
                    bottomLayout.setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.setReadOnly(isEditMode);
                    }
                }
                loadImageList();
                adapter.notifyDataSetChanged();
                // loadImageList has already broadcast the group count, so this sends the same
                // count a second time.
                notifyImageTotal();
            }
        }
    };

    /**
     * 注册广播
     */
    public void registerReceivers() {
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        //编辑和取消编辑模式
        intentFilter.addAction("FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS");
        //视频删除成功
        intentFilter.addAction("MP4PlayActivity_DEL_VIDEO_SUCCESS");
        //切换到视频类型
        intentFilter.addAction("FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_VIDEO");
        // Registered on the activity, so the receiver stays active until onDestroy unregisters it.
        getActivity().registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        // ClickThrottle.isRapidClick drops taps that follow too quickly, so a double tap cannot
        // open two dialogs or delete twice.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            //分享图片
            case R.id.ll_share_photo:
                //是否选择
                boolean isSelected = false;
                // This scan only decides whether anything is selected; it keeps looping after the
                // first hit.
                for (ImageBean imageBean : imageBeans) {
                    List<ImageStateBean> imageStateBeanLists = imageBean.imageStateBeanLists;
                    for (ImageStateBean imageStateBean : imageStateBeanLists) {
                        if (imageStateBean.isSelected) {
                            isSelected = true;
                        }
                    }
                }
                if (!isSelected) {
                    ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
                    return;
                }
                // New lists on each share, so selections from an earlier share never carry over.
                shareUris = new ArrayList<>();
                sharePaths = new ArrayList<>();
                isImageShare = true;
                //获取本地url
                for (ImageBean imageBean : imageBeans) {
                    List<ImageStateBean> imageStateBeanLists = imageBean.imageStateBeanLists;
                    for (ImageStateBean imageStateBean : imageStateBeanLists) {
                        if (imageStateBean.isSelected) {
                            String imagePath = imageStateBean.imagePath;
                            sharePaths.add(imagePath);
                            if (imagePath.contains("video")) {
                                // For video items the URI file is MediaManager.videoDir plus the part
                                // after the last "video_" up to the last dot, so
                                // ".../video_clip.h264.jpg" gives videoDir + "clip.h264". sharePaths
                                // keeps the full path.
                                imagePath = MediaManager.videoDir + imagePath.substring(imagePath.lastIndexOf("video_") + 6, imagePath.lastIndexOf("."));
                                isImageShare = false;
                            }
                            File file = new File(imagePath);
                            Uri uri;
                            if (Build.VERSION.SDK_INT >= 24) {
                                String authority = getActivity().getPackageName() + ".fileProvider";
                                uri = FileProvider.getUriForFile(getActivity(), authority, file);
                            } else {
                                uri = Uri.fromFile(new File(imagePath));
                            }
                            shareUris.add(uri);
                        }
                    }
                }

                String videoName = "";
                if (!isImageShare) {
                    // The video name is derived only for a single selection. With several
                    // selections, or for images, videoName stays empty.
                    if (sharePaths.size() == 1) {
                        videoName = sharePaths.get(0);
                        videoName = videoName.substring(videoName.lastIndexOf("video_") + 6, videoName.lastIndexOf("."));
                        // Replaces the last extension with ".mp4", so "clip.h264" becomes
                        // "clip.mp4".
                        videoName = videoName.substring(0, videoName.lastIndexOf(".")) + ".mp4";
                    }
                }

                // Several items always go to the chooser. A single item also goes there when
                // FileUtils.isFileExists returns false for MediaManager.videoDir plus the
                // derived name. Otherwise a ShareDialog offers either the single-item share or the
                // chooser.
                if (shareUris.size() > 1 || (!com.blankj.utilcode.util.FileUtils.isFileExists(MediaManager.videoDir + videoName) && shareUris.size() == 1)) {
                    shareMultiple();
                } else {
                    new ShareDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads isImageShare as left by this click, at the moment the dialog
                            // button is tapped.
                            if (isImageShare) {
                                shareImage();
                            } else {
                                //分享视频
                                shareVideo();
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareMultiple();
                        }
                    }).show(getActivity());
                }
                break;
            //多选
            case R.id.ll_multi_photo:
                //判断是否全选了
                boolean isAllSelected = true;
                for (ImageBean imageBean : imageBeans) {
                    List<ImageStateBean> imageStateBeanLists = imageBean.imageStateBeanLists;
                    for (ImageStateBean imageStateBean : imageStateBeanLists) {
                        if (!imageStateBean.isSelected) {
                            isAllSelected = false;
                        }
                    }

                }
                // Selects everything if anything is unselected, otherwise clears everything; the
                // icon follows the new state.
                if (!isAllSelected) {
                    multiSelectImage.setBackgroundResource(R.drawable.multi_select_press);
                    setAllSelected(true);
                } else {
                    setAllSelected(false);
                    multiSelectImage.setBackgroundResource(R.drawable.multi_select_unpress);
                }
                // setAllSelected edits the beans in place, so only a redraw is needed.
                adapter.notifyDataSetChanged();
                break;
            //删除图片
            case R.id.ll_del_photo:
                boolean isSelected2 = false;
                for (ImageBean imageBean : imageBeans) {
                    List<ImageStateBean> imageStateBeanLists = imageBean.imageStateBeanLists;
                    for (ImageStateBean imageStateBean : imageStateBeanLists) {
                        if (imageStateBean.isSelected) {
                            isSelected2 = true;
                        }
                    }

                }
                if (!isSelected2) {
                    ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.my_file_management_delect_tip)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // deletedStates is reused and cleared for each group; it only
                                // feeds removeAll for that group's list.
                                List<ImageStateBean> deletedStates = new ArrayList<ImageStateBean>();
                                List<ImageBean> deletedGroups = new ArrayList<ImageBean>();
                                for (ImageBean imageBean : imageBeans) {
                                    deletedStates.clear();
                                    List<ImageStateBean> imageStateBeanLists = imageBean.imageStateBeanLists;
                                    for (ImageStateBean imageStateBean : imageStateBeanLists) {
                                        if (imageStateBean.isSelected) {
                                            deletedStates.add(imageStateBean);
                                            // Deletes the listed file. For video items it then
                                            // derives two more names: ".../video_clip.h264.jpg"
                                            // gives "clip.h264" and then "clip.mp4", and both go
                                            // to MediaManager.deleteVideo.
                                            FileManagerByTimesFragment.deleteFile(imageStateBean.imagePath);
                                            //删除对应的视频文件
                                            if (imageStateBean.imagePath.contains("video")) {
                                                String videoName = imageStateBean.imagePath.substring(imageStateBean.imagePath.lastIndexOf("video_") + 6, imageStateBean.imagePath.lastIndexOf("."));
                                                MediaManager.deleteVideo(videoName);
                                                videoName = videoName.substring(0, videoName.lastIndexOf(".")) + ".mp4";
                                                MediaManager.deleteVideo(videoName);
                                            }
                                        }
                                    }
                                    // Removal waits until the inner loop ends, because removing
                                    // while iterating throws ConcurrentModificationException.
                                    // Emptied groups are likewise collected and removed after the
                                    // outer loop.
                                    imageStateBeanLists.removeAll(deletedStates);
                                    if (imageStateBeanLists.isEmpty()) {
                                        deletedGroups.add(imageBean);
                                    }
                                }
                                if (!deletedGroups.isEmpty()) {
                                    imageBeans.removeAll(deletedGroups);
                                }
                                // setImageGroups receives the same list instance the adapter already
                                // holds.
                                adapter.setImageGroups(imageBeans);
                                multiSelectImage.setBackgroundResource(R.drawable.multi_select_unpress);
                                // Only when nothing is left does it end edit mode, show the empty
                                // view and broadcast a count of 0. A partial delete keeps edit
                                // mode and sends no count.
                                if (imageBeans.isEmpty()) {
                                    isEditMode = false;
                                    bottomLayout.setVisibility(View.GONE);
                                    //Intent传递总大小
                                    Intent intent = new Intent();
                                    intent.putExtra("mPhotosSize", imageBeans.size());
                                    intent.setAction("FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS");
                                    MyApplication.app.sendBroadcast(intent);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws for a receiver that is not registered, so the flag prevents a
        // premature or repeated call.
        if (receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(actionReceiver);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads from disk when shown, covering broadcasts dropped while hidden; the flag is
        // updated only after the reload.
        if (!hidden) {
            loadImageList();
            adapter.notifyDataSetChanged();
        }
        this.hidden = hidden;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        //暂停后恢复时重新加载
        if (paused) {
            paused = false;
            loadImageList();
            adapter.notifyDataSetChanged();
        }
    }
    //计算并且裁剪图片的分享
    private void shareImage() {
        // Only the first selected path is shared, even if more were selected.
        String sharePath = sharePaths.get(0);
        File shareFile = new File(sharePath);
        WXImageObject imageObject = new WXImageObject();
        imageObject.imagePath = sharePath;

        WXMediaMessage message = buildRequest(imageObject, "", "");
        // The thumbnail is decoded so that its shorter side is about thumbnailSize, then handed to
        // setThumbImage and recycled.
        Bitmap bitmap = decodeSampledBitmap(sharePath, thumbnailSize);
        message.setThumbImage(bitmap);
        bitmap.recycle();

        // The transaction name is "image" plus the current milliseconds; FRIENDS maps to share
        // type 0.
        BaseReq req = buildShareInfo(message, makeUniqueName(mediaType), getShareTypeValue(FileManagerByTimesFragment.ShareType.FRIENDS));
        MyApplication.wxApi.sendReq(req);
    }

    /**
     * Decodes twice: first bounds only, then pixels with inSampleSize set to the shorter side
     * divided by resolution. For example, 1200x1600 with resolution 150 gives min 1200 and
     * inSampleSize 8, about 150x200. An image smaller than resolution gives 0, which BitmapFactory
     * treats like 1.
     */
    private Bitmap decodeSampledBitmap(@NonNull String filePath, int resolution) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int min = Math.min(options.outWidth, options.outHeight);

        options.inJustDecodeBounds = false;

        options.inSampleSize = min / resolution;

        return BitmapFactory.decodeFile(filePath, options);
    }
    //分享视频
    private void shareVideo() {
        String sharePath = sharePaths.get(0);
        String videoName = sharePath.substring(sharePath.lastIndexOf("video_") + 6, sharePath.lastIndexOf("."));
        videoName = videoName.substring(0, videoName.lastIndexOf(".")) + ".mp4";
        //文件大小不能超过10M
        if (com.blankj.utilcode.util.FileUtils.getFileLength(MediaManager.videoDir + videoName) > 1024 * 1024 * 10) {
            ToastUtil.showToast(activity, getResources().getString(R.string.my_file_management_video_maxsize));
            return;
        }
        // Shares MediaManager.videoDir plus the derived .mp4 name, with "file" plus milliseconds
        // as the transaction name.
        WXFileObject m = new WXFileObject(MediaManager.videoDir + videoName);
        BaseReq req = buildShareInfo(buildRequest(m, "", ""), makeUniqueName(fileType), getShareTypeValue(FileManagerByTimesFragment.ShareType.FRIENDS));
        MyApplication.wxApi.sendReq(req);
    }

    /**
     * Maps FRIENDS, FRIENDSCIRCLE and FAVOURITE to 0, 1 and 2; any other constant throws
     * IllegalArgumentException.
     */
    private int getShareTypeValue(FileManagerByTimesFragment.ShareType shareType) {
        if (shareType == FileManagerByTimesFragment.ShareType.FRIENDS) {
            return 0;
        } else if (shareType == FileManagerByTimesFragment.ShareType.FRIENDSCIRCLE) {
            return 1;
        } else if (shareType == FileManagerByTimesFragment.ShareType.FAVOURITE) {
            return 2;
        }
        throw new IllegalArgumentException("非法参数: 不识别的ShareType -> " + shareType.name());
    }

    /**
     * An empty or null type gives just the milliseconds; otherwise the type is the prefix, so
     * "file" at 1234 gives "file1234". Two calls in the same millisecond produce the same name.
     */
    private String makeUniqueName(String type) {
        if (TextUtils.isEmpty(type)) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return type + System.currentTimeMillis();
        }
    }

    /**
     * Puts the media object, title and description on a new WXMediaMessage; both callers pass empty strings.
     */
    private WXMediaMessage buildRequest(WXMediaMessage.IMediaObject mediaobject, String message_title, String message_description) {
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = mediaobject;
        message.title = message_title;
        message.description = message_description;
        return message;
    }

    /**
     * Wraps the message, transaction name and share-type value in a SendMessageToWX.Req and returns it as
     * BaseReq.
     */
    private BaseReq buildShareInfo(WXMediaMessage message, String transaction, int shareType) {
        SendMessageToWX.Req share = new SendMessageToWX.Req();
        share.message = message;
        share.transaction = transaction;
        share.scene = shareType;

        return share;
    }
    //多个分享
    private void shareMultiple() {
        // 多张图片时选择分享
        Intent intent = new Intent();
        // This intent only serves queryIntentActivities to find the matching targets.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // 添加内容Uri
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
        if (isImageShare) {
            intent.setType("image/*");
        } else {
            intent.setType("video/*");
        }
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        if (!resInfos.isEmpty()) {
            for (ResolveInfo info : resInfos) {
                ActivityInfo activityInfo = info.activityInfo;
                // Drops a target when its activity's string form contains one of three activity
                // names, or its package name contains one of two package fragments.
                if (activityInfo.toString().contains("QfavJumpActivity")
                        || activityInfo.toString().contains("QlinkShareJumpActivity")
                        || activityInfo.toString().contains("qfileJumpActivity")
                        || activityInfo.packageName.contains("com.tencent.mm")
                        || activityInfo.packageName.contains("com.huawei.fans")) {//过滤QQ,微信和花粉
                    continue;
                }
                String packageName = info.activityInfo.packageName;
                // Each kept target gets its own explicit intent with the same type and stream
                // list.
                Intent targetIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                if (isImageShare) {
                    targetIntent.setType("image/*");
                } else {
                    targetIntent.setType("video/*");
                }
                targetIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                targetIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                targetShareIntents.add(targetIntent);
            }
            // 全部被过滤时没有可选的分享目标
            if (targetShareIntents.isEmpty()) {
                return;
            }
            // The first explicit intent becomes the chooser's base and the rest go into
            // EXTRA_INITIAL_INTENTS, so each kept target appears once.
            Intent loaderIntent = targetShareIntents.remove(0);
            Intent chooserIntent = Intent.createChooser(loaderIntent, getString(R.string.my_file_management_share));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
            getActivity().startActivity(chooserIntent);
        }
    }

    public enum ShareType {
        FRIENDS,               //聊天界面
        FRIENDSCIRCLE,         //朋友圈
        FAVOURITE              //收藏
    }

    /**
     * Sends the same broadcast as the end of loadImageList, carrying the group count.
     */
    private void notifyImageTotal() {
        //Intent传递总大小
        Intent intent = new Intent();
        intent.setAction("FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS");
        intent.putExtra("mPhotosSize", imageBeans.size());
        MyApplication.app.sendBroadcast(intent);
    }
    //设置所有ImageState的选择状态
    public void setAllSelected(boolean isSelected) {
        for (ImageBean imageBean : imageBeans) {
            List<ImageStateBean> imageStateBeanLists = imageBean.imageStateBeanLists;
            for (ImageStateBean imageStateBean : imageStateBeanLists) {
                imageStateBean.isSelected = isSelected;
            }
        }
    }
}
