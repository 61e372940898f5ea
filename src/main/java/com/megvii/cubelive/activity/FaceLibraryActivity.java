/*
 * Shows the saved face images in a three-column grid and lets the user add, select, delete and
 * submit them. Adding goes through a permission request, the gallery or camera, cropping, optional
 * compression and an info screen, with each step started by startActivityForResult and picked up
 * by request code in onActivityResult; the returned info is added to FaceLibraryViewModel and the
 * grid is reloaded. Edit mode is entered by the title button or a long press and left by the same
 * button, the back key or any reload. In edit mode, taps toggle each item's chosen flag, and
 * delete and put-into-library act on the view model's chosen items. The view model is the only
 * data source; refreshList copies its list into the adapter.
 */
package com.megvii.cubelive.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.functions.Consumer;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.FaceLibraryAdapter;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.util.ImageFileUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.crop.ImageCropper;
import com.megvii.cubelive.view.ImageSourceDialog;
import com.megvii.cubelive.view.TitleBarViews;
import com.megvii.cubelive.viewmodel.FaceLibraryViewModel;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class FaceLibraryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that tell apart the results in onActivityResult; each screen started for a
     * result uses one of these, and the crop result arrives under its own code there.
     */
    private static final int REQUEST_TAKE_PHOTO = 100;
    private static final int REQUEST_PICK_IMAGE = 101;
    private static final int REQUEST_EDIT_INFO = 102;
    private static final int REQUEST_DETAIL = 103;
    private static final int REQUEST_PUT_LIB = 104;

    private String TAG = FaceLibraryActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private FaceLibraryAdapter adapter;

    private FrameLayout chooseView;
    private LinearLayout bottomView;
    private TextView putLibView;
    private TextView deleteView;
    private TextView addView;
    private TextView logView;

    /**
     * Only ever set to true, by the title's select-all action; nothing shown reads it back or
     * clears it.
     */
    private boolean allSelected = false;

    /**
     * Holds the face list and each item's chosen flag; obtained in initContent, so every method
     * that reads it needs initContent to have run first.
     */
    private FaceLibraryViewModel viewModel;

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(R.string.intellect_face_into_storage_item);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
        // Back arrow shares the back-key logic: it leaves edit mode if active, otherwise finishes.
        TitleBarViews.showLeftImageBack(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        TitleBarViews.getRightSaveText(this).setText(R.string.my_file_management_select);
        TitleBarViews.getRightSaveText(this).setVisibility(View.VISIBLE);
        // Toggles edit mode; setSelectMode also switches this button's text between select and
        // cancel, so it works as both enter and exit.
        TitleBarViews.getRightSaveText(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    setSelectMode(!adapter.isEditMode());
                }
            }
        });
        chooseView = (FrameLayout) findViewById(R.id.fl_choose_view);
        // 底部的view
        bottomView = (LinearLayout) findViewById(R.id.fl_bottome_view);

        putLibView = (TextView) findViewById(R.id.tv_face_put_lib);
        deleteView = (TextView) findViewById(R.id.tv_face_delete);
        addView = (TextView) findViewById(R.id.tv_face_add);
        logView = (TextView) findViewById(R.id.tv_face_log);

        recyclerView = (RecyclerView) findViewById(R.id.rv_face_library);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FaceLibraryAdapter();
        recyclerView.setAdapter(adapter);

        // Outside edit mode a tap opens the detail screen with the item as JSON plus its position;
        // inside edit mode it flips that item's chosen flag and redraws only that cell.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (!FaceLibraryActivity.this.adapter.isEditMode()) {
                    Intent intent = new Intent(FaceLibraryActivity.this, FaceLibraryDetailActivity.class);

                    // The position from the click indexes this list directly, so the list and the
                    // grid must be in the same order.
                    List<FaceLibraryInfo> libraries = adapter.getData();
                    FaceLibraryInfo libraryInfo = libraries.get(position);

                    intent.putExtra("str_data_face_info", JsonUtil.toJson(libraryInfo, 1));
                    intent.putExtra("str_data_face_info_pos", position);
                    startActivityForResult(intent, REQUEST_DETAIL);
                } else {
                    boolean isChoose = !FaceLibraryActivity.this.adapter.getItem(position).isChoose();
                    FaceLibraryActivity.this.adapter.getItem(position).setChoose(isChoose);
                    FaceLibraryActivity.this.adapter.notifyItemChanged(position);
                }
            }
        });

        // A long press always enters edit mode; it never toggles back out, even if already
        // selecting.
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // 进入编辑模式
                setSelectMode(true);
                return false;
            }
        });

        // The view from createEmptyView, a tip saying there are no pictures, is handed to
        // adapter.setEmptyView; refreshList then fills the grid from the view model, which needs viewModel
        // set in initContent beforehand.
        adapter.setEmptyView(createEmptyView());
        refreshList();
    }

    /**
     * Builds an empty-list tip view; passing recyclerView as parent with attach false gives it the
     * grid's layout params without adding it.
     */
    private View createEmptyView() {
        View view = getLayoutInflater().inflate(R.layout.list_empty_view, recyclerView, false);
        TextView tipView = view.findViewById(R.id.tv_empty_tip);
        tipView.setText(R.string.intellect_face_no_picture);
        return view;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with RESULT_OK move the add flow on; a cancelled camera, gallery, crop or
        // info screen does nothing, and only the put-into-library screen reloads the list even
        // when cancelled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    try {
                        // photoFile was created in takePhoto before the camera was started,
                        // so the crop reads the file the camera wrote; any failure here is only
                        // reported, not shown.
                        startCrop(Uri.fromFile(photoFile));
                        DownloadStopper.scanFile(photoFile.getPath(),this,"image/jpeg");
                    } catch (Exception e) {
                        LogUtil.reportException(e);
                    }
                    break;
                case REQUEST_PICK_IMAGE:
                    // The gallery returns the picked image's content URI in data; without data no
                    // crop is started.
                    if (data != null) {
                        startCrop(data.getData());
                    }
                    break;
                // 裁剪结果
                case 69:
                    Uri resultUri = ImageCropper.getOutput(data);
                    handleCropResult(resultUri);
                    break;
                case REQUEST_EDIT_INFO:
                    // The info screen returns the edited item as JSON under the same key used to
                    // send it; it is parsed back to FaceLibraryInfo and, if parsing succeeds,
                    // added to the view model before the reload.
                    String infoJson = data.getStringExtra("str_data_face_info");
                    Type t = new TypeToken<FaceLibraryInfo>() {}.getType();
                    FaceLibraryInfo libraryInfo = JsonUtil.fromJson(infoJson, t);
                    if (libraryInfo != null) {
                        viewModel.addFaceLibrary(libraryInfo);
                        refreshList();
                    }
                    break;
                // The detail and put screens may change stored items themselves, so the grid is
                // only reloaded from the view model.
                case REQUEST_DETAIL:
                case REQUEST_PUT_LIB:
                    refreshList();
                    break;
            }
        } else if (requestCode == REQUEST_PUT_LIB) {
            refreshList();
        }
    }

    /**
     * Bottom-bar buttons, wired in initData: add opens the image-source dialog, delete asks for
     * confirmation, log opens the full log, and put submits the chosen items.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_face_add:
                ImageSourceDialog.getInstance().show(this, new ImageSourceDialog.OnImageSourceListener() {
                    @Override
                    public void onPickFromGallery() {
                        FaceLibraryActivity.this.pickImage();
                    }

                    @Override
                    public void onTakePhoto() {
                        // The camera choice goes through takePhoto, which asks for storage
                        // and camera permissions before starting the camera.
                        FaceLibraryActivity.this.takePhoto();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            case R.id.tv_face_delete:
                deleteChosen();
                break;
            case R.id.tv_face_log:
                startActivity(new Intent(FaceLibraryActivity.this, PutLibAllLogActivity.class));
                break;
            case R.id.tv_face_put_lib:
                putIntoLibrary(viewModel.getChosenLibraries());
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here so that, in edit mode, it only leaves edit mode
        // instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back handling: leaves edit mode if it is on, otherwise closes the activity.
     */
    private void handleBack() {
        if (adapter.isEditMode()) {
            setSelectMode(false);
        } else {
            finish();
        }
    }

    /**
     * Switches the title bar and bottom area between browse and select layouts, then tells the
     * adapter last so isEditMode reflects the new state for later clicks.
     */
    private void setSelectMode(final boolean selectMode) {
        if (selectMode) {
            //进入选择模式
            TitleBarViews.showLeftTextBack(this).setText(R.string.my_file_management_all_select);
            // In select mode the left title slot becomes a select-all text; tapping it marks every
            // item chosen.
            TitleBarViews.showLeftTextBack(this).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAll();
                }
            });
            TitleBarViews.getRightSaveText(this).setText(R.string.common_cancel);
            // 显示编辑模式的选择view
            chooseView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.GONE);
        } else {
            //取消选择模式，还原UI
            TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
            TitleBarViews.showLeftImageBack(this).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBack();
                }
            });
            TitleBarViews.getRightSaveText(this).setText(R.string.my_file_management_select);
            // 隐藏编辑模式的选择view
            chooseView.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
        }
        adapter.setEditMode(selectMode);
    }

    @Override
    public void initData() {
        // All four bottom buttons share onClick; the views are found in initViews, so that must
        // have run before this.
        putLibView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        addView.setOnClickListener(this);
        logView.setOnClickListener(this);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_library);

        // Using SavedStateViewModelFactory with this activity as owner lets the view model keep
        // the list across configuration changes.
        viewModel = ViewModelProviders.of(this,
                        new SavedStateViewModelFactory(getApplication(), this))
                .get(FaceLibraryViewModel.class);

        if (savedInstanceState != null && savedInstanceState.getString("str_photo_file_path") != null) {
            photoFile = new File(savedInstanceState.getString("str_photo_file_path"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("str_photo_file_path", photoFile.getPath());
        }
    }

    /**
     * Marks every item chosen in the view model and redraws the whole grid; there is no matching
     * deselect-all path.
     */
    private void selectAll() {
        // 全选
        allSelected  = true;
        viewModel.setAllChoose(allSelected);
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes the chosen items after a confirmation dialog; with none chosen (null or empty list)
     * it only shows a tip toast.
     */
    private void deleteChosen() {

        final List<FaceLibraryInfo> data = viewModel.getChosenLibraries();

        if (data == null || 0 == data.size()) {
            ToastUtil.showToast(this, getString(R.string.intellect_face_select_image_tip));
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.my_file_management_delect_tip))
                    .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //执行删除操作
                            if (viewModel.removeChosen()) {
                                refreshList();
                            }
                        }
                    }).setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Reloads the view model's list from the store (other screens change it too) and hands a copy
     * to the adapter, then always leaves edit mode; the select button is hidden when the list is
     * empty, for example after deleting the last item, so edit mode cannot be entered on an empty
     * grid.
     */
    private void refreshList() {
        List<FaceLibraryInfo> data = new ArrayList<>(viewModel.loadFaceLibraries());
        adapter.setData(data);
        setSelectMode(false);

        if (data.size() > 0) {
            TitleBarViews.getRightSaveText(FaceLibraryActivity.this).setVisibility(View.VISIBLE);
        } else {
            TitleBarViews.getRightSaveText(FaceLibraryActivity.this).setVisibility(View.GONE);
        }
    }

    /**
     * Target file for the camera, set just before the capture intent is started and read back when
     * REQUEST_TAKE_PHOTO returns.
     */
    private File photoFile;
    private Uri cropUri;

    // 授权（选择照片）
    private void pickImage() {

        // Requests both storage permissions; the consumer is called for each permission result,
        // and a granted result opens the system image picker.
        final RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.requestEachCombined(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) {
                if (permission.granted) {
                    // `permission.name` is granted !
                    LogUtil.logDebug(TAG, permission.name + " is granted.");

                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
                } else if (permission.shouldShowRequestPermissionRationale) {
                    // Denied permission without ask never again
                    LogUtil.logDebug(TAG, permission.name + " is denied. More info should be provided.");
                } else {
                    // Denied permission with ask never again
                    // Need to go to the settings
                    LogUtil.logDebug(TAG, permission.name + " is denied.");
                }
            }
        });
    }

    //授权（拍照）
    private void takePhoto() {
        // Requests storage and camera permissions; for each granted result it makes a new
        // timestamped JPEG path under cubelive on external storage and starts the camera writing
        // to it.
        final RxPermissions rxPermissionCamera = new RxPermissions(this);
        rxPermissionCamera.requestEachCombined(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) {
                //'granted=true' permission is granted
                if (permission.granted) {
                    Log.d(TAG, "*****************打开相机********************");

                    String saveDir = Environment.getExternalStorageDirectory().getPath() + "/cubelive/";
                    // 保证文件夹的创建
                    saveDir = ImageFileUtils.ensureDirectory(saveDir);
                    photoFile = new File(saveDir,System.currentTimeMillis()+".jpg");
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//android.provider.MediaStore.ACTION_IMAGE_CAPTURE
                    /**
                     * Android 24以上要采用FileProvider，不能在使用file://URI格式传递URL,否则导致崩溃
                     */
                    if(Build.VERSION.SDK_INT >= 24){
                        //增加写权限
                        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Uri uriForFile = FileProvider.getUriForFile(FaceLibraryActivity.this, "com.megvii.cubelive.fileProvider", photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,uriForFile);

                        //对所有要启动的Activity进行授权
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            FaceLibraryActivity.this.grantUriPermission(packageName,uriForFile,Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }else {
                        // Below API 24 a plain file URI is passed as the capture output.
                        Uri uri = Uri.fromFile(photoFile);
                        //设置拍照后图片保存到文件中
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }

                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                    LogUtil.logDebug(TAG, permission.name + " is granted.");
                } else if (permission.shouldShowRequestPermissionRationale) {
                    // Denied permission without ask never again
                    LogUtil.logDebug(TAG, permission.name + " is denied. More info should be provided.");
                } else {
                    // Denied permission with ask never again
                    // Need to go to the settings
                    LogUtil.logDebug(TAG, permission.name + " is denied.");
                }
            }
        });
    }

    //裁剪
    private void startCrop(Uri uri) {
        // The crop writes a timestamped JPEG into the user face library directory; the crop is
        // fixed to a 3:4 ratio and at most 360 by 480 pixels, and runs in FaceLibraryCropActivity.
        String destinationFileName = "cropImage_" + System.currentTimeMillis()+".jpeg";
        String cropFileName = StoragePaths.getInstance().getUserFaceLibDir();
        cropUri = Uri.fromFile(new File(cropFileName,destinationFileName));

        ImageCropper.of(uri,cropUri).withCropActivity(FaceLibraryCropActivity.class).withAspectRatio(3.0F, 4.0F).withMaxResultSize(360, 480).start(this);
    }

    // 执行
    private void handleCropResult(Uri resultUri) {
        if (resultUri != null) {
            Intent intent = new Intent(this, FaceLibraryInfoActivity.class);

            FaceLibraryInfo libraryInfo = new FaceLibraryInfo();
            try {

                showLoading(new FinishCallback() {
                    @Override
                    public void onFinished() {

                    }
                });

                File originalFile = new File(new URI(resultUri.toString()));
                LogUtil.logDebug("vcLog_command_","senPutCmd fileLength:"+originalFile.length());
                // Files of at most 80896 bytes are used as they are; a 100000-byte crop is instead
                // compressed with quality argument 79 into a new timestamped file under cubelive.
                if(originalFile.length() <= 80896L){
                    libraryInfo.setImagePath(resultUri.toString());
                } else {
                    // 压缩
                    String destinationFileName = Environment.getExternalStorageDirectory().getPath()+"/cubelive/";
                    String fileName = ImageFileUtils.ensureDirectory(destinationFileName) + System.currentTimeMillis()+".jpg";

                    boolean isCompressed = ImageFileUtils.compressBitmapToFile(originalFile.getPath(), 79, fileName);

                    // If compression fails the uncompressed crop is used, so the info screen
                    // always gets an image path.
                    if (isCompressed) {
                        Uri childUri = Uri.parse("file:" + fileName);
                        libraryInfo.setImagePath(childUri.toString());
                    } else {
                        libraryInfo.setImagePath(resultUri.toString());
                    }
                }

                intent.putExtra("str_data_face_info", JsonUtil.toJson(libraryInfo, 1));
                startActivityForResult(intent, REQUEST_EDIT_INFO);
            } catch (URISyntaxException e) {
                LogUtil.reportException(e);
                Toast.makeText(FaceLibraryActivity.this, "无法剪切选择图片", Toast.LENGTH_SHORT).show();
            }
            // Runs after the info screen is started or after a URI error, so the loading indicator
            // shown above is always dismissed.
            dismissLoadingDialog();
        } else {
            Toast.makeText(FaceLibraryActivity.this, "无法剪切选择图片", Toast.LENGTH_SHORT).show();
        }
    }

    // 入库
    private void putIntoLibrary(List<FaceLibraryInfo> data) {
        if (data != null && data.size() > 0) {
            // At most nine items per submit: choosing ten shows the limit toast and sends nothing.
            if (data.size() > 9) {
                ToastUtil.showToast(this, getString(R.string.intellect_face_into_storage_maxnum));
                return;
            }

            // One item marked isPutErr stops the whole submit with an error toast, before any
            // screen is started.
            for (FaceLibraryInfo item: data) {
                if (item.isPutErr()) {
                    ToastUtil.showToast(this, getString(R.string.intellect_face_into_storage_image_err));
                    return;
                }
            }

            Intent intent = new Intent(this, FaceLibraryPutActivity.class);
            intent.putExtra("str_data_face_choose_info", JsonUtil.toJson(data, 1));
            startActivityForResult(intent, REQUEST_PUT_LIB);
        } else {
            ToastUtil.showToast(this, getString(R.string.intellect_face_select_image_tip));
        }
    }
}
