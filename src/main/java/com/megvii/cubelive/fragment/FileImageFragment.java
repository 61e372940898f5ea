/*
 * Lists the screenshot folder's non-video files as groups keyed by a ten-character slice of each
 * path, shows them in a ListView through ImageGroupAdapter, and lets the user select, delete or
 * share them. loadImages rebuilds the shared imageBeans list, and the receiver, the click handler
 * and the lifecycle callbacks all read and change that list. A broadcast from elsewhere switches
 * edit mode on or off. The share button fills shareUris, sharePaths and shareImages first, and the
 * share paths that run later read those fields. Counts go out both as an RxBus post and as a
 * broadcast.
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
import com.megvii.cubelive.model.ComparatorImageBean;
import com.megvii.cubelive.model.ImageBean;
import com.megvii.cubelive.model.ImageStateBean;
import com.megvii.cubelive.rxbus.RxBus;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * createView must bind the views before initViews runs, because loadImages touches emptyLayout and
 * dataList.
 */
public class FileImageFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "FileImageFragment";

    private ListView dataList;
    private LinearLayout shareLayout;
    private LinearLayout deleteLayout;
    private FrameLayout emptyLayout;
    private LinearLayout bottomLayout;
    private LinearLayout multiSelectLayout;
    private ImageView multiSelectIcon;

    /**
     * Groups in display order, each holding its per-file selection state; the adapter, the
     * receiver and every click branch read or change this list.
     */
    private List<ImageBean> imageBeans = new ArrayList<>();
    private boolean isEditMode = false;

    private boolean receiverRegistered = false;
    /**
     * Distinct group keys in the order they were first met in the sorted file list; rebuilt on
     * every loadImages call.
     */
    private List<String> imageTimes = new ArrayList<>();
    private ImageGroupAdapter imageAdapter;
    private final String imageTag = "image";
    /**
     * Target length in pixels of the thumbnail's shorter side, used as the divisor in
     * decodeThumbnail.
     */
    private final int thumbnailSize = 150;
    private final String fileTag = "file";
    /**
     * Mirrors the fragment's hidden state so the receiver ignores broadcasts while another
     * fragment is shown.
     */
    private boolean isHidden = false;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is dropped while hidden, including reload requests; onHiddenChanged
            // reloads when the fragment is shown again.
            if (isHidden) return;
            String action = intent.getAction();
            if (action.equals("FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS")) {
                // With no groups loaded the edit-mode flag is left unchanged, so a later toggle
                // starts from the previous value.
                if (imageBeans.isEmpty()) return;
                isEditMode = intent.getBooleanExtra("isEditPhoto", false);
                if (isEditMode) {
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    multiSelectIcon.setBackgroundResource(R.drawable.multi_select_unpress);
                    // Leaving edit mode clears every selection, so re-entering starts with nothing
                    // checked.
                    for (ImageBean photoGroupBean : imageBeans) {
                        List<ImageStateBean> photoStateBeans = photoGroupBean.imageStateBeanLists;
                        for (ImageStateBean photoStateBean : photoStateBeans) {
                            photoStateBean.isSelected = false;
                        }
                    }
                }
                imageAdapter.setReadOnly(isEditMode);
            } else if (action.equals("MP4PlayActivity_DEL_VIDEO_SUCCESS")) {
                // The list is rebuilt from disk and not patched, so it picks up whatever the other
                // screen removed.
                loadImages();
                imageAdapter.notifyDataSetChanged();

            } else if (action.equals("FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_IMAGE")) {
                // Edit mode is reset before the reload so the bottom bar and the adapter's
                // read-only flag agree with the rebuilt list.
                if (isEditMode) {
                    isEditMode = false;
                    bottomLayout.setVisibility(View.GONE);
                    if (imageAdapter != null) {
                        imageAdapter.setReadOnly(isEditMode);
                    }
                }
                loadImages();
                imageAdapter.notifyDataSetChanged();
                // loadImages has already sent the count, so this sends the same size a second
                // time.
                broadcastTotal();
            }
        }
    };

    /**
     * Scans MediaManager.screenshotDir and rebuilds the groups, then shows either the list or the
     * empty layout and publishes the group count. Both lists are cleared first, so if the
     * directory is missing or empty the result is zero groups and the empty layout.
     */
    private void loadImages() {
        String filePath = MediaManager.screenshotDir;
        File screenShot = new File(filePath);
        String[] tempList = screenShot.list();
        imageBeans.clear();

        imageTimes.clear();

        if (tempList != null && tempList.length > 0) {
            int count = tempList.length;
            ArrayList<ComparatorImageBean> beans = new ArrayList(count);
            for (String s : tempList) {
                // Names containing "video" are left out, so only still images are grouped here.
                if (!s.contains("video")) {
                    String p = filePath + s;
                    // The key is the 10 characters after the first underscore in the full path. If
                    // that underscore is at index 20, d is the substring from 21 to 30. The path
                    // is built by plain concatenation, so screenshotDir must end with a separator.
                    int i = p.indexOf("_");
                    String d = p.substring(i + 1, i + 11);
                    long m = new File(p).lastModified();
                    ComparatorImageBean bean = new ComparatorImageBean(p, d, m);
                    beans.add(bean);
                }
            }

            // Sort order comes from the comparator in FileManagerByTimesFragment, and group order
            // below follows the first appearance of each key in this sorted list.
            Collections.sort(beans, new FileManagerByTimesFragment.ModifiedTimeComparator());


            for (ComparatorImageBean bean : beans) {
                String s = bean.imageTimes;
                if (!imageTimes.contains(s)) {
                    imageTimes.add(s);
                }
            }
            // Each key gathers every sorted file with that key, so files keep the sorted order
            // inside their group. Every selection flag starts unchecked.
            for (String time : imageTimes) {
                List<ImageStateBean> photoStateBeans = new ArrayList<>();
                for (ComparatorImageBean image : beans) {
                    if (time.equals(image.imageTimes)) {
                        ImageStateBean photoStateBean = new ImageStateBean(image.imagePath, false);
                        photoStateBeans.add(photoStateBean);
                    }
                }
                if (!photoStateBeans.isEmpty()) {
                    // The group label is the key with each underscore turned into a slash.
                    ImageBean imageGroupBean = new ImageBean(time.replace("_", "/"), photoStateBeans);
                    imageBeans.add(imageGroupBean);
                }
            }

        }
        if (!imageBeans.isEmpty()) {
            emptyLayout.setVisibility(View.GONE);
            dataList.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            dataList.setVisibility(View.GONE);
        }
        // The count published is the number of groups, not the number of files.
        postFileCount(imageBeans.size());
        Intent intent2 = new Intent();
        intent2.putExtra("mPhotosSize", imageBeans.size());
        intent2.setAction("FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS");
        MyApplication.app.sendBroadcast(intent2);
    }

    /**
     * Republishes the current group count through RxBus and the broadcast without rescanning the
     * folder.
     */
    private void broadcastTotal() {
        postFileCount(imageBeans.size());
        Intent intent2 = new Intent();
        intent2.setAction("FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS");
        intent2.putExtra("mPhotosSize", imageBeans.size());
        MyApplication.app.sendBroadcast(intent2);
    }

    /**
     * Set by the share click. It goes false when any selected path contains "video", which
     * switches the MIME type from image to audio and picks the video path in the dialog callback.
     */
    private boolean shareImages;
    private ArrayList<Uri> shareUris;

    /**
     * Builds one explicit SEND_MULTIPLE intent per resolved activity that isn't excluded, all
     * carrying shareUris. The first becomes the chooser's main intent and the rest go in as
     * EXTRA_INITIAL_INTENTS, so only those components are offered. If nothing resolves, no chooser
     * is shown.
     */
    private void shareMultiple() {
        Intent shareIntent = new Intent();
        shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
        if (shareImages) {
            shareIntent.setType("image/*");
        } else {
            shareIntent.setType("video/*");
        }

        // This generic intent is only used to find matching activities; it is never started
        // itself.
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(shareIntent, 0);
        Intent mainIntent;
        List<Intent> targetedShareIntents = new ArrayList<>();
        if (!resInfoList.isEmpty()) {
            for (ResolveInfo resInfo : resInfoList) {
                ActivityInfo info = resInfo.activityInfo;

                // Leave these share targets out of the chooser
                if (info.toString().contains("QfavJumpActivity") ||
                        info.toString().contains("QlinkShareJumpActivity")
                        || info.toString().contains("qfileJumpActivity")
                        || info.packageName.contains("com.tencent.mm")
                        || info.packageName.contains("com.huawei.fans")) {
                    continue;
                }
                // Setting the component pins each intent to one activity, which is what lets the
                // chooser list exactly the filtered set.
                String packageName = resInfo.activityInfo.packageName;
                Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                if (shareImages) {
                    intent.setType("image/*");
                } else {
                    intent.setType("video/*");
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);

                intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                targetedShareIntents.add(intent);
            }
            mainIntent = targetedShareIntents.remove(0);
            Intent chooserIntent = Intent.createChooser(mainIntent, getString(R.string.my_file_management_share));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            getActivity().startActivity(chooserIntent);
        }
    }

    /**
     * Raw paths of the selected items, in the same order as shareUris; shareImage and
     * shareVideo read only the first entry.
     */
    private ArrayList<String> sharePaths;

    @Override
    public void onClick(View v) {
        // Taps that ClickThrottle reports as rapid are dropped before any branch runs.
        if (ClickThrottle.isRapidClick()) return;
        boolean isSelected;
        switch (v.getId()) {
            case R.id.ll_del_photo:
                isSelected = false;
                for (ImageBean photoGroupBean : imageBeans) {
                    List<ImageStateBean> photoStateBeans = photoGroupBean.imageStateBeanLists;
                    for (ImageStateBean photoStateBean : photoStateBeans) {
                        if (photoStateBean.isSelected) {
                            isSelected = true;
                        }
                    }
                }

                // With nothing selected, a hint toast replaces the confirmation dialog.
                if (!isSelected) {
                    ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.my_file_management_delect_tip)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // selectedBeans is reused for every group and cleared at the start
                                // of each one, so removeAll only ever removes the current group's
                                // selected entries.
                                List<ImageStateBean> selectedBeans = new ArrayList<>();

                                List<ImageBean> waitingDelete = new ArrayList<>();
                                for (ImageBean photoGroupBean : imageBeans) {
                                    selectedBeans.clear();
                                    List<ImageStateBean> imageStateBeans = photoGroupBean.imageStateBeanLists;
                                    for (ImageStateBean photoStateBean : imageStateBeans) {
                                        if (photoStateBean.isSelected) {
                                            selectedBeans.add(photoStateBean);

                                            FileManagerByTimesFragment.deleteFile(photoStateBean.imagePath);
                                            if (photoStateBean.imagePath.contains("video")) {
                                                // For a path ending in video_clip.x.png this gives
                                                // clip.x, and the second name becomes clip.mp4. Both
                                                // names are passed to MediaManager.deleteVideo.
                                                String mp4Name = photoStateBean.imagePath.substring(photoStateBean.imagePath.lastIndexOf("video_") + 6, photoStateBean.imagePath.lastIndexOf("."));
                                                MediaManager.deleteVideo(mp4Name);
                                                String aviName = mp4Name.substring(0, mp4Name.lastIndexOf(".")) + ".mp4";
                                                MediaManager.deleteVideo(aviName);
                                            }
                                        }
                                    }
                                    // Entries are removed after the loop, not inside it, so the
                                    // list isn't changed while it is being iterated.
                                    imageStateBeans.removeAll(selectedBeans);
                                    if (imageStateBeans.isEmpty()) {
                                        waitingDelete.add(photoGroupBean);
                                    }
                                }
                                // Groups left empty are dropped together after the outer loop, for
                                // the same reason.
                                if (!waitingDelete.isEmpty()) {
                                    imageBeans.removeAll(waitingDelete);
                                }
                                imageAdapter.setImageGroups(imageBeans);
                                multiSelectIcon.setBackgroundResource(R.drawable.multi_select_unpress);

                                // The deleted broadcast and the count update are sent only when
                                // every group is gone. A partial delete just refreshes the
                                // adapter.
                                if (imageBeans.isEmpty()) {
                                    isEditMode = false;
                                    bottomLayout.setVisibility(View.GONE);
                                    postFileCount(imageBeans.size());
                                    Intent intent2 = new Intent();
                                    intent2.putExtra("mPhotosSize", imageBeans.size());
                                    intent2.setAction("FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS");
                                    MyApplication.app.sendBroadcast(intent2);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    dataList.setVisibility(View.GONE);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;
            case R.id.ll_share_photo:
                isSelected = false;
                for (ImageBean photoGroupBean : imageBeans) {
                    List<ImageStateBean> photoStateBeans = photoGroupBean.imageStateBeanLists;
                    for (ImageStateBean photoStateBean : photoStateBeans) {
                        if (photoStateBean.isSelected) {
                            isSelected = true;
                        }
                    }
                }
                if (!isSelected) {
                    ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
                    return;
                } else {
                    // Fresh lists are made on every share tap. The dialog callbacks and
                    // shareMultiple read these fields later, so they must be filled before either
                    // path runs.
                    shareUris = new ArrayList<>();
                    sharePaths = new ArrayList<>();
                    shareImages = true;
                    for (ImageBean photoGroupBean : imageBeans) {
                        List<ImageStateBean> photoStateBeans = photoGroupBean.imageStateBeanLists;
                        for (ImageStateBean photoStateBean : photoStateBeans) {
                            if (photoStateBean.isSelected) {
                                String localPath = photoStateBean.imagePath;
                                sharePaths.add(localPath);
                                if (localPath.contains("video")) {
                                    localPath = MediaManager.videoDir + localPath.substring(localPath.lastIndexOf("video_") + 6, localPath.lastIndexOf("."));
                                    shareImages = false;
                                }
                                File file = new File(localPath);
                                Uri uri;
                                // From API 24 the URI comes from FileProvider under the authority
                                // package name plus ".fileProvider"; older versions use a file
                                // URI.
                                if (Build.VERSION.SDK_INT >= 24) {
                                    uri = FileProvider.getUriForFile(
                                            getActivity(),
                                            getActivity().getPackageName() + ".fileProvider",
                                            file);
                                } else {
                                    uri = Uri.fromFile(new File(localPath));
                                }
                                shareUris.add(uri);
                            }
                        }
                    }

                    String mp4Name = "";
                    // A video name is derived only for a single selected item when shareImages is
                    // false. For images, or for several items, mp4Name stays empty.
                    if (shareImages || sharePaths.size() > 1) {
                        mp4Name = "";
                    } else {
                        String sharePath = sharePaths.get(0);
                        mp4Name = sharePath.substring(sharePath.lastIndexOf("video_") + 6, sharePath.lastIndexOf("."));
                        String aviName = mp4Name.substring(0, mp4Name.lastIndexOf(".")) + ".mp4";
                        mp4Name = aviName;
                    }

                    // A single item goes through the share dialog, several go straight to the chooser
                    if (shareUris.size() <= 1 &&
                            (com.blankj.utilcode.util.FileUtils.isFileExists(MediaManager.videoDir + mp4Name) || shareUris.size() != 1)) {
                        // The first button sends the single image with shareImage, or the single
                        // video with shareVideo. The second button falls back to the chooser.
                        ShareDialog shareDialog = new ShareDialog(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (shareImages) {
                                    shareImage();
                                } else {
                                    shareVideo();
                                }
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareMultiple();
                            }
                        });
                        shareDialog.show(getActivity());
                    } else {
                        shareMultiple();
                    }
                }
                break;
            // Acts as a toggle. If any entry is unchecked it checks all, otherwise it unchecks
            // all. With no groups the all-selected test stays true, so it unchecks and shows the
            // unpressed icon.
            case R.id.ll_multi_photo:
                isSelected = true;
                for (ImageBean photoGroupBean : imageBeans) {
                    List<ImageStateBean> photoStateBeans = photoGroupBean.imageStateBeanLists;
                    for (ImageStateBean photoStateBean : photoStateBeans) {
                        if (!photoStateBean.isSelected) {
                            isSelected = false;
                        }
                    }
                }
                if (!isSelected) {
                    multiSelectIcon.setBackgroundResource(R.drawable.multi_select_press);
                    selectAll(true);
                } else {
                    selectAll(false);
                    multiSelectIcon.setBackgroundResource(R.drawable.multi_select_unpress);
                }
                imageAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Sends only the first selected path. A WXImageObject carries the path in imagePath and a 150-pixel
     * thumbnail goes to msg.setThumbImage. The request gets an order id of "image" plus the current millis and
     * type code 0, and goes to MyApplication.wxApi.sendReq.
     */
    private void shareImage() {
        String sharePath = sharePaths.get(0);
        File file = new File(sharePath);
        WXImageObject mWxImageObject = new WXImageObject();
        mWxImageObject.imagePath = sharePath;
        WXMediaMessage msg = createRequest(mWxImageObject, "", "");
        Bitmap bitmap = decodeThumbnail(sharePath, thumbnailSize);
        msg.setThumbImage(bitmap);
        // The bitmap is recycled right after msg.setThumbImage returns, so it must have finished using it
        // by then.
        bitmap.recycle();
        String orderId = withTimestamp(imageTag);
        int shareType = toShareTypeCode(FileManagerByTimesFragment.ShareType.FRIENDS);
        BaseReq request = createShareMessage(msg, orderId, shareType);
        MyApplication.wxApi.sendReq(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag makes sure the receiver is unregistered only once and only if registerReceivers
        // ran.
        if (receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The list is reloaded before isHidden is cleared. The receiver reads that flag, not this
        // reload.
        if (!hidden) {
            loadImages();
            imageAdapter.notifyDataSetChanged();
        }
        isHidden = hidden;
    }

    /**
     * Skips a reload on the first onResume, because initViews has already loaded. Later resumes
     * reload after each pause.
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
            loadImages();
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first decode only reads the size. The sample size is the shorter side divided by
     * maybeSize in integer math: a 1080 by 1920 image with 150 gives 1080 / 150 = 7.
     */
    private Bitmap decodeThumbnail(@NonNull String path, int maybeSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int size = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = size / maybeSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Shares the single selected video rather than touching any bus. It takes the same derived
     * name as the delete branch, checks it under MediaManager.videoDir, and sends a WXFileObject
     * built from that path with an order id of "file" plus millis and type code 0.
     */
    private void shareVideo() {
        String sharePath = sharePaths.get(0);
        String mp4Name = sharePath.substring(sharePath.lastIndexOf("video_") + 6, sharePath.lastIndexOf("."));
        String aviName = mp4Name.substring(0, mp4Name.lastIndexOf(".")) + ".mp4";
        // Videos over 10 MB are not shared
        if (com.blankj.utilcode.util.FileUtils.getFileLength(MediaManager.videoDir + aviName) > 1024 * 1024 * 10) {
            ToastUtil.showToast(activity, getResources().getString(R.string.my_file_management_video_maxsize));
            return;
        }

        WXFileObject videoObjectDate = new WXFileObject(MediaManager.videoDir + aviName);
        WXMediaMessage msg = createRequest(videoObjectDate, "", "");

        String orderId = withTimestamp(fileTag);
        int shareType = toShareTypeCode(FileManagerByTimesFragment.ShareType.FRIENDS);
        BaseReq request = createShareMessage(msg, orderId, shareType);
        MyApplication.wxApi.sendReq(request);
    }

    public static enum ShareTarget {
        FRIENDS, FRIENDSCIRCLE, FAVOURITE
    }

    /**
     * Loads the data before building the adapter so it starts with the populated list, then
     * registers the receiver and wires the three bottom buttons to onClick.
     */
    @Override
    protected void initViews() {
        loadImages();
        imageAdapter = new ImageGroupAdapter(getActivity(), imageBeans, false);
        dataList.setAdapter(imageAdapter);
        registerReceivers();
        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        multiSelectLayout.setOnClickListener(this);
    }

    /**
     * Registers a platform broadcast receiver for the three actions handled in receiver and sets
     * the flag that onDestroy checks.
     */
    public void registerReceivers() {
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS");
        intentFilter.addAction("MP4PlayActivity_DEL_VIDEO_SUCCESS");
        intentFilter.addAction("FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_IMAGE");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_manager_file, container, false);
        dataList = view.findViewById(R.id.datalist);
        emptyLayout = view.findViewById(R.id.fl_empty);
        bottomLayout = view.findViewById(R.id.fl_bottom);
        shareLayout = view.findViewById(R.id.ll_share_photo);
        deleteLayout = view.findViewById(R.id.ll_del_photo);
        multiSelectLayout = view.findViewById(R.id.ll_multi_photo);
        multiSelectIcon = view.findViewById(R.id.iv_multi_photo);
        return view;
    }

    /**
     * Posts the count to RxBus under the key "rxbus_file_num_update", which is sent alongside the
     * broadcasts.
     */
    private void postFileCount(int count) {
        RxBus.getInstance().post("rxbus_file_num_update", count);
    }

    /**
     * Maps FRIENDS to 0, FRIENDSCIRCLE to 1 and FAVOURITE to 2. Any other value falls through to
     * the exception.
     */
    private int toShareTypeCode(FileManagerByTimesFragment.ShareType shareType) {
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
     * Appends the current millis to the mark, so "image" becomes "image12345" when the clock reads
     * 12345. An empty or null mark yields the millis alone.
     */
    private String withTimestamp(String mark) {
        if (TextUtils.isEmpty(mark)) {
            return String.valueOf(System.currentTimeMillis());
        }
        return mark + System.currentTimeMillis();
    }

    /**
     * Places the object, title and description in the message's mediaObject, title and description; both callers pass empty
     * title and description.
     */
    private WXMediaMessage createRequest(WXMediaMessage.IMediaObject obj, String title, String desc) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = obj;
        msg.title = title;
        msg.description = desc;
        return msg;
    }

    /**
     * Fills a SendMessageToWX.Req with the message, the order id as transaction and the type code as scene,
     * and returns it as the BaseReq type that wxApi.sendReq takes.
     */
    private BaseReq createShareMessage(WXMediaMessage msg, String orderId, int shareType) {
        SendMessageToWX.Req builder = new SendMessageToWX.Req();
        builder.message = msg;
        builder.transaction = orderId;
        builder.scene = shareType;
        return builder;
    }

    /**
     * Sets every entry in every group to the same flag. Callers must refresh the adapter
     * afterwards, as the multi-select branch does.
     */
    public void selectAll(boolean checked) {
        for (ImageBean photoGroupBean : imageBeans) {
            List<ImageStateBean> photoStateBeans = photoGroupBean.imageStateBeanLists;
            for (ImageStateBean photoStateBean : photoStateBeans) {
                photoStateBean.isSelected = checked;
            }
        }
    }

}
