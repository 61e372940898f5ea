/*
 * Shows the app's saved media grouped by device, with a device list and a per-device image view,
 * and lets the user select, delete and share entries. refreshVideoList builds one VideoFileModel
 * per file in MediaManager.screenshotDir, splits them by whether the device id appears in
 * DeviceFragment.cloudDeviceList, and shows them in videoListView. Tapping a device outside edit
 * mode hides videoLayout, shows detailsLayout and calls showDeviceImages, which groups that
 * device's files by a time key into imageBeans for an ImageGroupAdapter. Edit mode, view switching
 * and reloads are also driven by app-wide broadcasts that the receiver handles while the fragment
 * is not hidden. Sharing fills the shared sharePaths, shareUris and shareImagesOnly fields, then
 * either shows a ShareDialog whose buttons read those fields later, or opens a system chooser
 * through startShareIntent.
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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.ImageGroupAdapter;
import com.megvii.cubelive.adapter.VideoByDeviceAdapter;
import com.megvii.cubelive.dialog.ShareDialog;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.model.ComparatorImageBean;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.ImageBean;
import com.megvii.cubelive.model.ImageStateBean;
import com.megvii.cubelive.model.VideoFileModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileManagerByDeviceFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = FileManagerByDeviceFragment.class.getSimpleName();
    /**
     * Edit flag for the per-device image view (detailsLayout); set from the edit broadcast and
     * cleared when the last image group is deleted.
     */
    private boolean editMode = false;
    private ImageGroupAdapter imageAdapter;
    /**
     * Image groups for the device in selectedDid; loadImages clears and refills this same list, so
     * the adapter made in showDeviceImages keeps the reference it was given.
     */
    private List<ImageBean> imageBeans = new ArrayList<>();
    private LinearLayout deviceShareLayout;
    private LinearLayout deviceDeleteLayout;
    private LinearLayout deviceMultiLayout;
    public LinearLayout bottomBar;
    private LinearLayout shareLayout;
    private LinearLayout deleteLayout;
    private LinearLayout multiSelectLayout;

    private VideoByDeviceAdapter adapter;
    /**
     * Set just before registering the receiver and checked in onDestroy, so unregisterReceiver
     * runs at most once and never without a matching register.
     */
    private boolean receiverRegistered = false;
    /**
     * Edit flag for the device list; toggleEditMode flips it and it controls whether list taps
     * select items or open a device.
     */
    private boolean deviceEditMode = false;
    private RelativeLayout videoLayout, detailsLayout;
    private ListView videoListView, imageListView;
    private LinearLayout emptyLayout, editToolBar;
    private FrameLayout emptyFrame;
    /**
     * Files whose device id is in cloudDeviceList go to deviceVideos and the rest to otherVideos;
     * both are rebuilt from scratch by refreshVideoList.
     */
    private List<VideoFileModel> deviceVideos, otherVideos;
    /**
     * Combined list backing VideoByDeviceAdapter: every deviceVideos entry first, then every
     * otherVideos entry.
     */
    private List<VideoFileModel> videoFiles;
    /**
     * Share state written by the two share handlers and read later by sharePhoto, shareVideo
     * and startShareIntent when a dialog button is pressed; sharePaths holds the screenshot file
     * paths and shareUris the matching stream Uris.
     */
    private ArrayList<String> sharePaths;
    private List<String> deviceIds;
    private ArrayList<Uri> shareUris;
    /**
     * Stays true only while no chosen path contains "video"; picks the image or video share branch
     * and the MIME type in startShareIntent.
     */
    private boolean shareImagesOnly;
    private ImageView deviceMultiIcon, multiSelectIcon;
    /**
     * Device id of the last device opened; stays null until the first tap, and onResume and the
     * delete broadcast reload images only when it is set.
     */
    private String selectedDid;
    /**
     * Distinct time keys in sorted order; loadImages uses it to keep groups in the order the sort
     * first produced each key.
     */
    private List<String> imageTimeList = new ArrayList<>();
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * Copy of the last onHiddenChanged value; the receiver ignores every broadcast while it is
     * true.
     */
    private boolean hidden = false;
    private final String imageType = "image";
    /**
     * Target shorter edge in pixels for the share thumbnail built by decodeThumbnail.
     */
    private final int thumbnailSize = 150;
    private final String fileType = "file";

    @Override
    public void onClick(View view) {
        // Clicks that ClickThrottle reports as rapid are dropped before any branch runs, so a
        // double tap cannot open two dialogs.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.ll_del_photo_device) {
            deleteSelectedVideos();
        } else if (id == R.id.ll_multi_photo_device) {
            // Selects all when at least one video is unselected, otherwise clears all; with an
            // empty list the flag stays false, so the clear branch runs.
            boolean select = false;
            for (VideoFileModel item : videoFiles) {
                if (!item.isSelected()) {
                    select = true;
                    break;
                }
            }
            if (select) {
                deviceMultiIcon.setBackgroundResource(R.drawable.multi_select_press);
                selectAllVideos(true);
            } else {
                selectAllVideos(false);
                deviceMultiIcon.setBackgroundResource(R.drawable.multi_select_unpress);
            }
        } else if (id == R.id.ll_share_photo_device) {
            shareSelectedVideos();
        } else if (id == R.id.ll_del_photo) {
            boolean hasSelected = false;
            for (ImageBean imageBean : imageBeans) {
                // The break leaves only the inner loop; the outer loop keeps going, but the flag
                // can only stay true.
                for (ImageStateBean stateBean : imageBean.imageStateBeanLists) {
                    if (stateBean.isSelected) {
                        hasSelected = true;
                        break;
                    }
                }
            }
            // Nothing is selected, so a hint toast is shown and no confirm dialog opens.
            if (!hasSelected) {
                ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
                return;
            }
            new AlertDialog.Builder(getActivity()).setMessage(R.string.my_file_management_delect_tip)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<ImageStateBean> imageStateBeans = new ArrayList<>();
                            List<ImageBean> imageList=new ArrayList<>();
                            for (ImageBean bean : imageBeans) {
                                // One scratch list is reused for every group; clearing it per
                                // group makes removeAll drop only that group's selected entries.
                                imageStateBeans.clear();
                                for (ImageStateBean stateBean : bean.imageStateBeanLists) {
                                    if (stateBean.isSelected) {
                                        imageStateBeans.add(stateBean);
                                        // Deletes the screenshot file itself; entries whose path
                                        // contains "video" also lead to two
                                        // MediaManager.deleteVideo calls.
                                        FileManagerByTimesFragment.deleteFile(stateBean.imagePath);
                                        if (stateBean.imagePath.contains("video")){
                                            // Takes the text between the last "video_" and the
                                            // final dot. For a path ending
                                            // "did_video_clip.raw.jpg" this gives "clip.raw",
                                            // which is passed to deleteVideo; the next line swaps
                                            // its last extension to give "clip.mp4". A path with
                                            // no dot in that part makes substring throw.
                                            String videoPath=stateBean.imagePath.substring(stateBean.imagePath.lastIndexOf("video_")+6,stateBean.imagePath.lastIndexOf("."));
                                            MediaManager.deleteVideo(videoPath);
                                            videoPath=videoPath.substring(0,videoPath.lastIndexOf("."))+".mp4";
                                            MediaManager.deleteVideo(videoPath);
                                        }
                                    }
                                }
                                bean.imageStateBeanLists.removeAll(imageStateBeans);
                                // Groups left empty are only collected here and removed after the
                                // loop, because removing from imageBeans while iterating it would
                                // throw ConcurrentModificationException.
                                if (bean.imageStateBeanLists.isEmpty()){
                                    imageList.add(bean);
                                }
                            }
                            if (!imageList.isEmpty())
                                imageBeans.removeAll(imageList);
                            // Hands the changed list to the adapter so the removed images vanish;
                            // the multi-select icon is reset because no selection remains.
                            imageAdapter.setImageGroups(imageBeans);
                            multiSelectIcon.setBackgroundResource(R.drawable.multi_select_unpress);
                            // Once every group is gone, edit mode ends, the bottom bar is hidden,
                            // a deleted broadcast with mPhotosSize 0 is sent and the empty
                            // placeholder replaces the list.
                            if (imageBeans.isEmpty()) {
                                editMode = false;
                                bottomBar.setVisibility(View.GONE);
                                Intent intent = new Intent();
                                intent.putExtra("mPhotosSize", imageBeans.size());
                                intent.setAction("FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS");
                                MyApplication.app.sendBroadcast(intent);
                                emptyFrame.setVisibility(View.VISIBLE);
                                imageListView.setVisibility(View.GONE);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else if (id == R.id.ll_share_photo) {
            // Unlike the delete check there is no break; the scan always visits every image but
            // gives the same result.
            boolean isEdited = false;
            for (ImageBean imageBean : imageBeans) {
                for (ImageStateBean stateBean : imageBean.imageStateBeanLists) {
                    if (stateBean.isSelected) {
                        isEdited = true;
                    }
                }
            }
            if (!isEdited) {
                ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
                return;
            }
            String timeStamp;
            // New lists are made for each share so Uris from an earlier share cannot leak in; the
            // dialog callbacks read these fields after this method returns.
            shareUris = new ArrayList<>();
            sharePaths = new ArrayList<>();
            shareImagesOnly = true;
            for (ImageBean imageBean : imageBeans) {
                for (ImageStateBean stateBean : imageBean.imageStateBeanLists) {
                    if (stateBean.isSelected) {
                        String path = stateBean.imagePath;
                        sharePaths.add(path);
                        // A path containing "video" marks the share as non-image and points its
                        // Uri at MediaManager.videoDir plus the text between the last "video_" and the final dot. Any other
                        // path is shared as the screenshot file itself.
                        if (path.contains("video")) {
                            shareImagesOnly = false;
                            timeStamp = MediaManager.videoDir + path.substring(path.lastIndexOf("video_") + 6, path.lastIndexOf("."));
                        } else {
                            timeStamp = path;
                        }
                        File imageFile = new File(timeStamp);
                        Uri fileUri;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileUri = FileProvider.getUriForFile(getActivity(),
                                    getActivity().getPackageName() + ".fileProvider", imageFile);
                        } else {
                            fileUri = Uri.fromFile(new File(timeStamp));
                        }
                        shareUris.add(fileUri);
                    }
                }
            }
            // The .mp4 name is worked out only for exactly one chosen video file, in the same way
            // as on delete ("clip.raw" becomes "clip.mp4"). In every other case it stays empty and
            // only MediaManager.videoDir is checked below.
            String filename = "";
            if (!shareImagesOnly) {
                if (sharePaths.size() == 1) {
                    timeStamp = sharePaths.get(0).substring(sharePaths.get(0).lastIndexOf("video_") + 6, sharePaths.get(0).lastIndexOf("."));
                    filename = timeStamp.substring(0, timeStamp.lastIndexOf(".")) + ".mp4";
                }
            }
            // The ShareDialog is shown when there are no Uris, or exactly one Uri and FileUtils.isFileExists is true
            // for videoDir plus filename; two or more Uris, or one Uri with isFileExists false, go straight
            // to the system chooser.
            if (shareUris.size() <= 1 && (FileUtils.isFileExists(MediaManager.videoDir + filename) || shareUris.size() != 1)) {
                new ShareDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // First dialog button: image-only shares go to sharePhoto and video shares
                        // to shareVideo; the second button always opens the system chooser.
                        if (shareImagesOnly) {
                            sharePhoto();
                        } else {
                            shareVideo();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startShareIntent();
                    }
                }).show(getActivity());
            } else {
                startShareIntent();
            }
        } else if (id == R.id.ll_multi_photo) {
            // Empty groups leave allSelected true, so pressing the button with no images takes the
            // clear branch.
            boolean allSelected = true;
            for (ImageBean imageBean : imageBeans) {
                for (ImageStateBean stateBean : imageBean.imageStateBeanLists) {
                    if (!stateBean.isSelected) {
                        allSelected = false;
                    }
                }
            }
            if (!allSelected) {
                multiSelectIcon.setBackgroundResource(R.drawable.multi_select_press);
                setAllImagesSelected(true);
            } else {
                setAllImagesSelected(false);
                multiSelectIcon.setBackgroundResource(R.drawable.multi_select_unpress);
            }
            // setAllImagesSelected changes the beans in place, so the adapter has to be told to
            // redraw.
            imageAdapter.notifyDataSetChanged();
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the fragment is hidden, so only the visible tab reacts
            // to shared edit and close actions.
            if(hidden)
                return;
            String action = intent.getAction();
            if (action.equals("FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS")) {
                // The same edit broadcast acts on whichever view is showing: the image detail view
                // takes the new flag from the "isEditPhoto" extra, while the device list just
                // toggles its own edit mode.
                if (detailsLayout.getVisibility() == View.VISIBLE) {
                    // With no images, edit mode is not entered, so the bottom bar never shows over
                    // an empty list.
                    if (imageBeans.isEmpty())
                        return;
                    editMode = intent.getBooleanExtra("isEditPhoto", false);
                    if (editMode) {
                        bottomBar.setVisibility(View.VISIBLE);
                    } else {
                        // Leaving edit mode clears every image selection, so items ticked before
                        // do not come back selected the next time edit mode starts.
                        bottomBar.setVisibility(View.GONE);
                        multiSelectIcon.setBackgroundResource(R.drawable.multi_select_unpress);
                        for (ImageBean bean : imageBeans) {
                            for (ImageStateBean stateBean : bean.imageStateBeanLists) {
                                stateBean.isSelected = false;
                            }
                        }
                    }
                    // Passes the new editMode value to the adapter's setReadOnly.
                    imageAdapter.setReadOnly(editMode);
                } else {
                    toggleEditMode();
                    deviceMultiIcon.setBackgroundResource(R.drawable.multi_select_unpress);
                }
            } else if (action.equals("MainActivity_SET_IMAGE_BY_DEVICE_CLOSE")) {
                // Close returns to the device list and hides the title bar back control if the
                // detail view was open; the device list is reloaded in every case.
                if (videoLayout.getVisibility() == View.GONE) {
                    videoLayout.setVisibility(View.VISIBLE);
                    detailsLayout.setVisibility(View.GONE);
                    broadcastTitleBarVisible(false);
                }
                refreshVideoList();
            } else if (action.equals(ACTION_SET_TITLE_MENU_SUCCESS)) {
                // Reloads the device list only when leaving the detail view; if the list is
                // already showing, nothing changes.
                if(videoLayout.getVisibility() == View.GONE) {
                    videoLayout.setVisibility(View.VISIBLE);
                    detailsLayout.setVisibility(View.GONE);
                    refreshVideoList();
                }
            } else if (action.equals("MP4PlayActivity_DEL_VIDEO_SUCCESS")) {
                // After a video is deleted elsewhere, reloads the open device's images.
                // imageAdapter is always present here, because selectedDid is only set after
                // showDeviceImages has created it.
                if (selectedDid != null) {
                    loadImages(selectedDid);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloads images on return to the fragment so files removed or added while away are picked
        // up; skipped until a device has been opened.
        if (selectedDid != null) {
            loadImages(selectedDid);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds imageBeans for one device. It collects matching files with their time key and
     * modified time, sorts them with FileManagerByTimesFragment.ModifiedTimeComparator, then makes
     * one ImageBean per distinct key in that order. It always broadcasts the group count as
     * mPhotosSize, 0 included.
     */
    private void loadImages(String deviceId){
        // 初始化图片数据
        String path = MediaManager.screenshotDir;
        // listFiles returns null when the directory is missing or unreadable; that case is treated
        // like an empty directory.
        File[] file = new File(path).listFiles();
        imageBeans.clear();
        imageTimeList.clear();
        if (file != null && file.length > 0) {
            final int length = file.length;
            List<ComparatorImageBean> imageList = new ArrayList<>(length);
            for (File file0 : file) {
                String iName = file0.getName();
                // A file belongs to the device when its name contains the id anywhere, not only at
                // the start.
                if (iName.contains(deviceId)) {
                    String imagePath = path + iName;
                    // The key is the ten characters after the first underscore in the full path,
                    // directory part included. A path with fewer than ten characters after that
                    // underscore makes substring throw.
                    int index = imagePath.indexOf("_");
                    String imageTime = imagePath.substring(index + 1, index + 11);
                    File imageFile = new File(imagePath);
                    long lastModified = imageFile.lastModified();
                    imageList.add(new ComparatorImageBean(imagePath, imageTime, lastModified));
                }
            }
            // sort
            Collections.sort(imageList, new FileManagerByTimesFragment.ModifiedTimeComparator());
            for (ComparatorImageBean bean : imageList) {
                String time = bean.imageTimes;
                // Keeps the first time each key appears, so group order follows the sorted order
                // of each key's first file.
                if (!imageTimeList.contains(time)) {
                    imageTimeList.add(time);
                }
            }
            for (String time : imageTimeList) {
                List<ImageStateBean> imageState = new ArrayList<>();
                for (ComparatorImageBean bean : imageList) {
                    if (time.equals(bean.imageTimes)) {
                        imageState.add(new ImageStateBean(bean.imagePath, false));
                    }
                }
                if (!imageState.isEmpty())
                    imageBeans.add(new ImageBean(time.replace("_", "/"), imageState));
            }
        }
        // The empty placeholder and the list are switched here, so every caller gets the right
        // view even when the directory is missing.
        if (!imageBeans.isEmpty()) {
            emptyFrame.setVisibility(View.GONE);
            imageListView.setVisibility(View.VISIBLE);
        } else {
            emptyFrame.setVisibility(View.VISIBLE);
            imageListView.setVisibility(View.GONE);
        }
        Intent intent = new Intent();
        intent.putExtra("mPhotosSize", imageBeans.size());
        intent.setAction("FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS");
        MyApplication.app.sendBroadcast(intent);
    }

    /**
     * Sets the flag on every image in every group; callers must notify the adapter afterwards.
     */
    private void setAllImagesSelected(boolean selected) {
        for (ImageBean imageBean : imageBeans) {
            for (ImageStateBean stateBean : imageBean.imageStateBeanLists) {
                stateBean.isSelected = selected;
            }
        }
    }

    /**
     * Tells other screens, through an app-wide broadcast, whether the per-device image view is
     * open; sent true on opening a device and false when the fragment is hidden.
     */
    private static void broadcastImageByDevice(boolean isImage) {
        Intent intent = new Intent();
        intent.putExtra("isImageTrue", isImage);
        intent.setAction("FileManagerByDeviceFragment_SET_IMAGE_BY_DEVICE_TRUE");
        MyApplication.app.sendBroadcast(intent);
    }

    /**
     * Broadcasts ACTION_SET_TITLE_BACK_SUCCESS with "isShow", sent true when the detail view opens
     * and false when the device list comes back.
     */
    private static void broadcastTitleBarVisible(boolean isTrue) {
        Intent intent = new Intent();
        intent.putExtra("isShow", isTrue);
        intent.setAction(ACTION_SET_TITLE_BACK_SUCCESS);
        MyApplication.app.sendBroadcast(intent);
    }

    private void shareVideo() {
        // Uses only the first shared path and swaps its last extension for .mp4 as on delete. For
        // example "did_video_clip.raw.jpg" becomes "clip.mp4", looked up under
        // MediaManager.videoDir.
        String filename = sharePaths.get(0).substring(sharePaths.get(0).lastIndexOf("video_") + 6, sharePaths.get(0).lastIndexOf("."));
        filename = filename.substring(0, filename.lastIndexOf(".")) + ".mp4";
        // When FileUtils.getFileLength for that path is above 1024*1024*10 (10485760), a max-size toast is shown and
        // nothing is sent.
        if (FileUtils.getFileLength(MediaManager.videoDir + filename) > 1024 * 1024 * 10) {
            ToastUtil.showToast(activity, getResources().getString(R.string.my_file_management_video_maxsize));
            return;
        }
        WXFileObject file = new WXFileObject(MediaManager.videoDir + filename);
        WXMediaMessage message = createShareRequest(file, "", "");
        // The transaction id is "file" followed by the current milliseconds, and the target code
        // is 0, the FRIENDS value from shareTypeToCode.
        BaseReq req = createShareParams(message, appendTimestamp(fileType), shareTypeToCode(FileManagerByTimesFragment.ShareType.FRIENDS));
        MyApplication.wxApi.sendReq(req);
    }

    private void sharePhoto() {
        // Only the first selected path is sent, even when several images were chosen.
        String path = sharePaths.get(0);
        File f = new File(path);
        final WXImageObject wpi = new WXImageObject();
        wpi.imagePath = path;
        WXMediaMessage msg = createShareRequest(wpi, "", "");
        // A reduced bitmap of about thumbnailSize on its short edge is built from the image; it is
        // recycled straight after being passed to msg.setThumbImage.
        Bitmap bitmap = decodeThumbnail(path, thumbnailSize);
        msg.setThumbImage(bitmap);
        bitmap.recycle();
        // Transaction id is "image" plus the current milliseconds; target code 0 comes from
        // FRIENDS.
        BaseReq req = createShareParams(msg, appendTimestamp(imageType), shareTypeToCode(FileManagerByTimesFragment.ShareType.FRIENDS));
        MyApplication.wxApi.sendReq(req);
    }

    /**
     * Clears all four lists and rebuilds them from the screenshot directory, then sets a new
     * VideoByDeviceAdapter whose delete mode follows the current device edit mode.
     */
    private void refreshVideoList() {
        otherVideos.clear();
        deviceVideos.clear();
        deviceIds.clear();
        videoFiles.clear();
        // Ids of the devices in cloudDeviceList decide which files count as this user's own
        // devices.
        for (DeviceInfo nddsResMyDevicesItem : DeviceFragment.cloudDeviceList) {
            deviceIds.add(nddsResMyDevicesItem.getDid());
        }
        String path = MediaManager.screenshotDir;
        File[] files = new File(path).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                VideoFileModel videoFileModel = new VideoFileModel();
                videoFileModel.setLastModified(file.lastModified());
                String filename = file.getName();
                // The device id is the text before the first underscore, skipping the
                // six-character "p6s---" prefix when present; a name with no underscore makes
                // substring throw.
                if (filename.startsWith("p6s---")) {
                    videoFileModel.setDid(filename.substring(6, filename.indexOf("_")));
                } else {
                    videoFileModel.setDid(filename.substring(0, filename.indexOf("_")));
                }
                // The device name follows "_imageName" (10 characters) up to the last dot, or
                // "_deviceName" (11 characters) up to the last ".prv"; with neither marker no name
                // is set.
                if (filename.contains("_imageName")) {
                    videoFileModel.setDeviceName(filename.substring(filename.indexOf("_imageName") + 10, filename.lastIndexOf(".")));
                } else if (filename.contains("_deviceName")) {
                    videoFileModel.setDeviceName(filename.substring(filename.indexOf("_deviceName") + 11, filename.lastIndexOf(".prv")));
                }
                if (deviceIds.contains(videoFileModel.getDid())) {
                    // Files of one device are skipped only as far as VideoFileModel.equals treats
                    // two models as equal.
                    if (!deviceVideos.contains(videoFileModel))
                        deviceVideos.add(videoFileModel);
                } else {
                    if (!otherVideos.contains(videoFileModel))
                        otherVideos.add(videoFileModel);
                }
            }
        }
        // The two groups are sorted on their own and then joined, so every cloud-listed device
        // comes before any other device whatever its modified time.
        if (!deviceVideos.isEmpty()){
            Collections.sort(deviceVideos,new MediaManager.ModifiedTimeComparator());
            videoFiles.addAll(deviceVideos);
        }
        if (!otherVideos.isEmpty()) {
            Collections.sort(otherVideos,new MediaManager.ModifiedTimeComparator());
            videoFiles.addAll(otherVideos);
        }
        if (videoFiles.isEmpty())
            emptyLayout.setVisibility(View.VISIBLE);
        else
            emptyLayout.setVisibility(View.GONE);
        adapter = new VideoByDeviceAdapter(activity,videoFiles);
        adapter.setDeleteMode(deviceEditMode);
        videoListView.setAdapter(adapter);
    }

    /**
     * Deletes, after confirmation, every screenshot file of each selected device together with its
     * derived video files, then reloads the list.
     */
    private void deleteSelectedVideos() {
        boolean selected = false;
        for (VideoFileModel videoFileModel : videoFiles) {
            if (videoFileModel.isSelected()) {
                selected = true;
                break;
            }
        }
        if (!selected) {
            ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher).setMessage(R.string.my_file_management_delect_tip).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each selected model lists the directory again and deletes every file whose name
                // contains its device id anywhere.
                for (VideoFileModel videoFileModel : videoFiles) {
                    if (videoFileModel.isSelected()) {
                        String path = MediaManager.screenshotDir;
                        File[] files = new File(path).listFiles();
                        String did = videoFileModel.getDid();
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                String filename = file.getName();
                                if (filename.contains(did)) {
                                    filename = path + filename;
                                    FileManagerByTimesFragment.deleteFile(filename);
                                    // Same path derivation as the image delete: "clip.raw" from
                                    // the screenshot name is deleted, then "clip.mp4".
                                    if (filename.contains("video")){
                                        filename=filename.substring(filename.lastIndexOf("video_")+6,filename.lastIndexOf("."));
                                        MediaManager.deleteVideo(filename);
                                        filename=filename.substring(0,filename.lastIndexOf("."))+".mp4";
                                        MediaManager.deleteVideo(filename);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reloads from disk so the list shows only files that are still there; edit mode
                // and its toolbar end when nothing remains.
                refreshVideoList();
                deviceMultiIcon.setBackgroundResource(R.drawable.multi_select_unpress);
                if (videoFiles.size() == 0) {
                    editToolBar.setVisibility(View.GONE);
                    deviceEditMode = false;
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                dialog.dismiss();
            }
        }).show();
    }

    private void toggleEditMode() {
        // Does nothing with an empty list, so edit mode cannot be entered with nothing to select.
        if (videoFiles.size() == 0)
            return;
        deviceEditMode = !deviceEditMode;
        if (deviceEditMode)
            editToolBar.setVisibility(View.VISIBLE);
        else
            editToolBar.setVisibility(View.GONE);
        adapter.setDeleteMode(deviceEditMode);
        // Every toggle, in or out, clears all selections so a new edit session starts empty.
        for (VideoFileModel videoFileModel : videoFiles) {
            videoFileModel.setSelected(false);
        }
        adapter.setVideos(videoFiles);
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects every screenshot file of each selected device into sharePaths and shareUris, then
     * goes to the dialog or the chooser by the same rule as the image share.
     */
    private void shareSelectedVideos() {
        boolean selected = false;
        for (VideoFileModel videoFileModel : videoFiles) {
            if (videoFileModel.isSelected()) {
                selected = true;
                break;
            }
        }
        if (!selected) {
            ToastUtil.showToast(activity, getString(R.string.my_file_management_select_tip));
            return;
        }
        shareUris = new ArrayList<>();
        sharePaths = new ArrayList<>();
        shareImagesOnly = true;
        String path = MediaManager.screenshotDir;
        // The directory is listed once and reused for every selected device; a null listing adds
        // nothing, and the method still goes on to the dialog check.
        File[] file = new File(path).listFiles();
        for (VideoFileModel videoFileModel : videoFiles) {
            if (videoFileModel.isSelected()) {
                String did = videoFileModel.getDid();
                if (file != null && file.length > 0) {
                    for (File file0 : file) {
                        String filePath = file0.getName();
                        if (filePath.contains(did)) {
                            filePath = path + filePath;
                            sharePaths.add(filePath);
                            String filename = "";
                            // For names containing "video", the Uri points at MediaManager.videoDir plus the text between the
                            // last "video_" and the final dot instead of the screenshot file, and
                            // shareImagesOnly becomes false.
                            if (filePath.contains("video")) {
                                shareImagesOnly = false;
                                filename = MediaManager.videoDir + filePath.substring(filePath.lastIndexOf("video_") + 6, filePath.lastIndexOf("."));
                                filePath = filename;
                            }
                            File imageFile = new File(filePath);
                            Uri fileUri;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                fileUri = FileProvider.getUriForFile(getActivity(),
                                        getActivity().getPackageName() + ".fileProvider", imageFile);
                            } else {
                                fileUri = Uri.fromFile(new File(filePath));
                            }
                            shareUris.add(fileUri);
                        }
                    }
                }
            }
        }
        String filename = "";
        if (!shareImagesOnly) {
            // The .mp4 name is only set when exactly one file was gathered and it is a video;
            // otherwise the isFileExists check below runs on videoDir alone.
            if (sharePaths.size() == 1) {
                path = sharePaths.get(0).substring(sharePaths.get(0).lastIndexOf("video_") + 6, sharePaths.get(0).lastIndexOf("."));
                filename = path.substring(0, path.lastIndexOf(".")) + ".mp4";
            }
        }
        // Dialog for zero Uris, or for one Uri when isFileExists is true; anything else goes straight to
        // the chooser.
        if (shareUris.size() <= 1 && (FileUtils.isFileExists(MediaManager.videoDir + filename) || shareUris.size() != 1)) {
            new ShareDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareImagesOnly) {
                        sharePhoto();
                    } else {
                        shareVideo();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startShareIntent();
                }
            }).show(getActivity());
        } else {
            startShareIntent();
        }
    }

    /**
     * Builds a chooser of share targets for shareUris, with the MIME type set by shareImagesOnly.
     */
    private void startShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
        if (shareImagesOnly) {
            shareIntent.setType("image/*");
        } else {
            shareIntent.setType("video/*");
        }
        PackageManager pm = getActivity().getPackageManager();
        // Asks the package manager which activities accept this send intent; with no results
        // nothing is started.
        List<ResolveInfo> launchables = pm.queryIntentActivities(shareIntent, 0);
        final List<Intent> intentList = new ArrayList<>();

        if(!launchables.isEmpty()){
            for(ResolveInfo res:launchables){
                ActivityInfo info = res.activityInfo;
                // Entries matching a fixed list of activity name and package name fragments are
                // left out of the chooser.
                if(info.toString().contains("QfavJumpActivity") || info.toString().contains("QlinkShareJumpActivity")
                        || info.toString().contains("qfileJumpActivity") || info.packageName.contains("com.tencent.mm")
                        || info.packageName.contains("com.huawei.fans")){
                    continue;
                }

                String packageNameEx = res.activityInfo.packageName;

                // Each remaining target gets its own intent with an explicit component, so the
                // chooser lists exactly these activities.
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                if (shareImagesOnly) {
                    i.setType("image/*");
                } else {
                    i.setType("video/*");
                }
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);

                ComponentName comp = new ComponentName(packageNameEx, res.activityInfo.name);
                i.setComponent(comp);

                intentList.add(i);
            }
            // The first kept intent is the chooser's main target and the rest go in
            // EXTRA_INITIAL_INTENTS as extra choices.
            Intent chooserIntent = Intent.createChooser(intentList.remove(0), getString(R.string.my_file_management_share));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
            getActivity().startActivity(chooserIntent);
        }
    }

    @Override
    protected void initViews() {
        // The lists must exist before refreshVideoList, which clears and fills them; the views it
        // touches come from createView.
        deviceIds = new ArrayList<>();
        deviceVideos = new ArrayList<>();
        otherVideos = new ArrayList<>();
        videoFiles = new ArrayList<>();

        refreshVideoList();
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoFileModel videoFileModel = videoFiles.get(position);
                // In edit mode a tap only flips that item's selection; otherwise it opens the
                // device's image view.
                if (deviceEditMode) {
                    videoFileModel.setSelected(!videoFileModel.isSelected());
                    adapter.notifyDataSetChanged();
                } else {
                    videoLayout.setVisibility(View.GONE);
                    detailsLayout.setVisibility(View.VISIBLE);
                    broadcastTitleBarVisible(true);
                    broadcastImageByDevice(true);
                    showDeviceImages(videoFileModel.getDid());
                    // selectedDid is set after showDeviceImages, so whenever it is non-null
                    // imageAdapter already exists for the reloads in onResume and the receiver.
                    selectedDid = videoFileModel.getDid();
                }
            }
        });
        registerReceivers();

        deviceShareLayout.setOnClickListener(this);
        deviceDeleteLayout.setOnClickListener(this);
        deviceMultiLayout.setOnClickListener(this);
    }

    public void registerReceivers() {
        // The flag is set before registering so onDestroy knows to unregister.
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS");
        intentFilter.addAction("MainActivity_SET_IMAGE_BY_DEVICE_CLOSE");
        intentFilter.addAction(ACTION_SET_TITLE_MENU_SUCCESS);
        intentFilter.addAction("MP4PlayActivity_DEL_VIDEO_SUCCESS");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * Decodes in two passes: the first reads only the size, the second decodes with inSampleSize
     * equal to the short edge divided by the target, using integer division. For a 1200x900 image
     * and target 150 that is 900/150 = 6, and the decoder may round down to a power of two. Images
     * whose short edge is under the target give 0, which the decoder treats as 1, a full-size
     * decode.
     */
    private Bitmap decodeThumbnail(@NonNull String imagePath, int thumbnail) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int minEdge = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = minEdge / thumbnail;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (deviceEditMode) {
                toggleEditMode();
            }
            refreshVideoList();
        } else {
            if(videoLayout.getVisibility() == View.GONE) {
                videoLayout.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
                broadcastTitleBarVisible(false);
            }
            broadcastImageByDevice(false);
        }
        this.hidden = hidden;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view used elsewhere; all other methods expect these fields to be set first.
        View view = inflater.inflate(R.layout.fragment_file_manager_by_device, container, false);
        videoListView = (ListView) view.findViewById(R.id.list_view_video);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_nothing);
        editToolBar = (LinearLayout) view.findViewById(R.id.ll_edit_tool_bar);
        videoLayout = (RelativeLayout) view.findViewById(R.id.relative_video);
        detailsLayout = (RelativeLayout) view.findViewById(R.id.relative_videoDetails);
        imageListView = (ListView) view.findViewById(R.id.datalist);
        emptyFrame = (FrameLayout) view.findViewById(R.id.fl_empty);
        bottomBar = (LinearLayout) view.findViewById(R.id.fl_bottom);
        shareLayout = (LinearLayout) view.findViewById(R.id.ll_share_photo);
        deleteLayout = (LinearLayout) view.findViewById(R.id.ll_del_photo);
        multiSelectLayout = (LinearLayout) view.findViewById(R.id.ll_multi_photo);
        deviceShareLayout = (LinearLayout) view.findViewById(R.id.ll_share_photo_device);
        deviceDeleteLayout = (LinearLayout) view.findViewById(R.id.ll_del_photo_device);
        deviceMultiLayout = (LinearLayout) view.findViewById(R.id.ll_multi_photo_device);
        multiSelectIcon = (ImageView) view.findViewById(R.id.iv_multi_photo);
        deviceMultiIcon = (ImageView) view.findViewById(R.id.iv_multi_photo_device);
        return view;
    }

    /** * 封装了时间的标识符 */
    private String appendTimestamp(String oldMsgId) {
        // Builds a transaction id as the prefix followed by the current milliseconds, e.g. "image"
        // then the millis; a null or empty prefix gives just the millis.
        return TextUtils.isEmpty(oldMsgId) ? String.valueOf(System.currentTimeMillis())
                : oldMsgId + System.currentTimeMillis();
    }

    /**
     * Loads the device's images and sets a new ImageGroupAdapter over imageBeans with checking
     * turned on. The detail buttons get their click listener only here, so they do nothing until a
     * device has been opened.
     */
    protected void showDeviceImages(String deviceId){
        loadImages(deviceId);
        imageAdapter = new ImageGroupAdapter(getActivity(), imageBeans, false);
        imageAdapter.setCheckable(true);
        imageListView.setAdapter(imageAdapter);

        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        multiSelectLayout.setOnClickListener(this);
    }

    /**
     * 将ShareType转换为code
     * 0 ：好友
     * 1 ：朋友圈
     * 2 ：收藏
     */
    private int shareTypeToCode(FileManagerByTimesFragment.ShareType shareType) {
        // FRIENDS gives 0, FRIENDSCIRCLE gives 1 and FAVOURITE gives 2; any other value throws
        // IllegalArgumentException.
        int code;
        if (shareType == FileManagerByTimesFragment.ShareType.FRIENDS) {
            code = 0;
        } else if (shareType == FileManagerByTimesFragment.ShareType.FRIENDSCIRCLE) {
            code = 1;
        } else if (shareType == FileManagerByTimesFragment.ShareType.FAVOURITE) {
            code = 2;
        } else {
            throw new IllegalArgumentException("非法参数: 不识别的ShareType -> "
                    + shareType.name());
        }
        return code;
    }

    private WXMediaMessage createShareRequest(WXMediaMessage.IMediaObject payload, String text, String title) {
        // Copies the three arguments into mediaObject, title and description of a new WXMediaMessage.
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = payload;
        msg.title = text;
        msg.description = title;
        return msg;
    }

    private void selectAllVideos(boolean selected) {
        // Both branches come down to setSelected(selected); setVideos then hands the same list
        // back to the adapter.
        for (VideoFileModel videoFileModel : videoFiles) {
            if (selected)
                videoFileModel.setSelected(selected);
            else
                videoFileModel.setSelected(false);
        }
        adapter.setVideos(videoFiles);
    }

    private  BaseReq createShareParams(WXMediaMessage msg, String transaction, int target) {
        // Copies the message, transaction id and target code into message, transaction and scene of a
        // new SendMessageToWX.Req.
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.transaction = transaction;
        req.scene = target;
        return req;
    }

    /**
     * 分享类型
     */
    public enum ShareType {
        /**
         * 分享至好友
         */
        FRIENDS,
        /**
         * 分享至朋友圈
         */
        FRIENDSCIRCLE,
        /**
         * 分享至收藏
         */
        FAVOURITE
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if registerReceivers ran, and clears the flag first, so a second call
        // cannot unregister twice.
        if (receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Broadcast action this fragment listens for; it returns to the device list if the detail view
     * is open.
     */
    public static final String ACTION_SET_TITLE_MENU_SUCCESS = "FileManagerByDeviceFragment_SET_TITLE_MENU_SUCCESS";
    /**
     * Broadcast action this fragment sends with the "isShow" extra when it opens or closes the
     * detail view.
     */
    public static final String ACTION_SET_TITLE_BACK_SUCCESS = "FileManagerByDeviceFragment_SET_TITLE_BACK_SUCCESS";
}
