/*
 * Edit form for one face-library entry. It receives the entry as JSON under "str_data_face_info",
 * lets the user change the name, sex, birthday and photo, and on Save returns the updated entry as
 * JSON under the same key with RESULT_OK. A photo comes from the gallery or the camera after a
 * permission request, is cropped through ImageCropper at 3:4, and is stored by
 * handleSelectedImage, which recompresses files over 80896 bytes. Sex is chosen in
 * FaceLibrarySexActivity, and the birthday comes from a picker built once in initBirthPicker.
 * initData attaches listeners to the views that initViews looks up.
 */
package com.megvii.cubelive.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import io.reactivex.functions.Consumer;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.util.ImageFileUtils;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.crop.ImageCropper;
import com.megvii.cubelive.view.ImageSourceDialog;
import com.megvii.cubelive.view.TitleBarViews;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FaceLibraryInfoActivity extends BaseActivity implements OnClickListener {
    private final String TAG = "FaceLibraryInfoActivity";
    /**
     * Request codes for the child screens. The crop result is handled separately in
     * onActivityResult.
     */
    private static final int REQUEST_SEX = 100;
    private static final int REQUEST_RESERVED = 101;
    private static final int REQUEST_TAKE_PHOTO = 102;
    private static final int REQUEST_PICK_IMAGE = 103;

    private RelativeLayout imageContainer;
    private ImageView faceImage;
    private LinearLayout sexLayout;
    private LinearLayout birthLayout;
    private TextView sexText;
    private TextView birthText;
    private EditText nameEdit;
    private FaceLibraryInfo faceLibraryInfo;

    /**
     * Camera output file. It is set just before the capture intent starts and read when
     * REQUEST_TAKE_PHOTO returns, so it must still hold the same file then.
     */
    private File photoFile;

    /**
     * Birthday picker built in initBirthPicker and opened from the birthday row in onClick.
     */
    private TimePickerView birthPicker;

    /**
     * Destination URI of the latest crop request, inside the user face-library directory.
     */
    private Uri cropUri;

    /**
     * Requests storage write and read permissions. The callback receives a Permission. When it is
     * granted, the system gallery picker opens with REQUEST_PICK_IMAGE. Otherwise it only logs
     * whether a rationale should be shown.
     */
    private void pickImage() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                ).subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) {
                        if (permission.granted) {
                            LogUtil.logDebug(TAG, permission.name + " is granted.");
                            Intent intent_pick_image = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent_pick_image, REQUEST_PICK_IMAGE);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            LogUtil.logDebug(TAG, permission.name + " is denied. More info should be provided.");
                        } else {
                            LogUtil.logDebug(TAG, permission.name + " is denied.");
                        }
                    }
                });
    }

    /**
     * Requests storage and camera permissions. When a Permission is granted, a timestamped .jpg
     * under a cubelive directory on external storage becomes the camera's output target, and the
     * capture intent starts with REQUEST_TAKE_PHOTO. When it is denied, only a log line is
     * written.
     */
    private void takePhoto() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ).subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) {
                        if (permission.granted) {
                            photoFile = new File(ImageFileUtils.ensureDirectory(
                                    Environment.getExternalStorageDirectory().getPath() + "/cubelive/"
                            ), System.currentTimeMillis() + ".jpg");
                            Intent intent_take_photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent_take_photo.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                Uri uriForFile = FileProvider.getUriForFile(FaceLibraryInfoActivity.this, "com.megvii.cubelive.fileProvider", photoFile);
                                intent_take_photo.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                                List<ResolveInfo> resInfoList = getPackageManager()
                                        .queryIntentActivities(intent_take_photo, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    grantUriPermission(packageName, uriForFile,
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                            } else {
                                intent_take_photo.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            }
                            startActivityForResult(intent_take_photo, REQUEST_TAKE_PHOTO);
                            LogUtil.logDebug(TAG, permission.name + " is granted.");
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            LogUtil.logDebug(TAG, permission.name + " is denied. More info should be provided.");
                        } else {
                            LogUtil.logDebug(TAG, permission.name + " is denied.");
                        }
                    }
                });
    }

    /**
     * Builds the birthday picker, preset to the entry's selected date, with a range from 1 January
     * 1900 to the current moment. When a date is picked, it is stored as a yyyy-MM-dd string
     * through formatDate and the form is refreshed.
     */
    private void initBirthPicker() {
        Calendar calendar = faceLibraryInfo.getSelectDate();
        Calendar startDate = Calendar.getInstance();
        // Calendar months are zero-based, so month 0 here means January.
        startDate.set(1900, 0, 1);
        Calendar endDate = Calendar.getInstance();

        birthPicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                faceLibraryInfo.setBirthday(formatDate(date));
                showFaceInfo();
            }
        }).setBgColor(getResources().getColor(R.color.color_202029))
                .setDate(calendar).setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        // The custom layout supplies its own finish button, and its click is
                        // routed to the picker.
                        TextView tvSubmit = v.findViewById(R.id.tv_finish);
                        tvSubmit.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                birthPicker.returnData();
                                birthPicker.dismiss();
                            }
                        });
                    }
                })
                .setContentTextSize(20)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(1.6f)
                .setTextXOffset(0, 0, 0, 40, 0, -40)
                .isCenterLabel(false)
                .setDividerColor(getResources().getColor(R.color.color_2A2A36))
                .setTextColorCenter(getResources().getColor(R.color.color_common_white))
                .setTextColorOut(getResources().getColor(R.color.color_BABABB))
                .build();
        birthPicker.setDate(calendar);
    }

    /**
     * Copies the name, sex and birthday from faceLibraryInfo into the form. Setting the name fires
     * the watcher from initData, which writes the trimmed name back. The cursor moves to the end
     * of a non-empty name; for example, "abc" puts it at 3.
     */
    private void showFaceInfo() {
        nameEdit.setText(faceLibraryInfo.getName());
        if (!TextUtils.isEmpty(faceLibraryInfo.getName())) {
            nameEdit.setSelection(faceLibraryInfo.getName().length());
        }
        sexText.setText(faceLibraryInfo.getShowSex(this));
        birthText.setText(faceLibraryInfo.getBirthday());
    }

    @Override
    public void initData() {
        // Tapping the photo, sex or birthday row goes to this activity's onClick.
        imageContainer.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        birthLayout.setOnClickListener(this);

        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is not written back, so clearing the field keeps the previous name in
                // the entry. Save reads the field itself and rejects an empty name.
                if (!TextUtils.isEmpty(s)) {
                    faceLibraryInfo.setName(s.toString().trim());
                }
            }
        });
    }

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(R.string.intellect_face_add);
        TitleBarViews.showLeftTextBack(this).setText(R.string.common_cancel);
        TitleBarViews.getRightSaveText(this).setText(R.string.common_save);
        TitleBarViews.getRightSaveText(this).setVisibility(View.VISIBLE);
        TitleBarViews.getRightSaveText(this).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the trimmed field text. An empty name shows a tip, and a name over 20
                // characters shows the length tip: 21 characters is rejected, 20 is accepted. Only
                // a valid name is stored and returned with RESULT_OK, which finishes the screen.
                String faceName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(faceName)) {
                    ToastUtil.showToast(FaceLibraryInfoActivity.this, getString(R.string.intellect_face_name_empty_tip));
                } else {
                    if (faceName.length() > 20) {
                        ToastUtil.showToast(FaceLibraryInfoActivity.this, getString(R.string.tips_base_lib_name_max));
                    } else {
                        faceLibraryInfo.setName(faceName);
                        Intent intent = new Intent();
                        intent.putExtra("str_data_face_info", JsonUtil.toJson(
                                faceLibraryInfo, 1));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        imageContainer = findViewById(R.id.rl_face_img);
        faceImage = findViewById(R.id.img_face_library);
        sexLayout = findViewById(R.id.ll_face_sex);
        birthLayout = findViewById(R.id.ll_face_birth);
        sexText = findViewById(R.id.tv_sex);
        birthText = findViewById(R.id.tv_birth);
        nameEdit = findViewById(R.id.edt_face_name);

        // Parsed here, before initBirthPicker and showFaceInfo read it.
        faceLibraryInfo = JsonUtil.fromJson(getIntent().getStringExtra(
                "str_data_face_info"),
                new com.google.gson.reflect.TypeToken<FaceLibraryInfo>() {
                }.getType());

        // A failure while loading the image is reported, and the rest of the form still fills.
        try {
            ImageLoadUtils.loadUri(this,
                    Uri.parse(faceLibraryInfo.getImagePath()), faceImage);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        // The picker is built after the entry is parsed because it is preset from the entry's
        // selected date.
        initBirthPicker();
        showFaceInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results are handled, so a cancelled crop, pick, capture or sex choice
        // leaves the entry unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 69:
                    // result of the crop screen
                    handleSelectedImage(ImageCropper.getOutput(intent));
                    break;
                case REQUEST_PICK_IMAGE:
                    if (intent != null) {
                        // The picked image is not used directly; its URI goes through the cropper
                        // first.
                        cropImage(intent.getData());
                    }
                    break;
                case REQUEST_SEX:
                    if (intent != null) {
                        // The chosen sex comes back under the same key it was sent with, and the
                        // form is redrawn.
                        String sex = intent.getStringExtra("str_data_face_info_sex");
                        faceLibraryInfo.setSex(sex);
                        showFaceInfo();
                    }
                    break;
                case REQUEST_TAKE_PHOTO:
                    try {
                        // The camera wrote to photoFile, so that file's URI is cropped. The file
                        // is then passed to DownloadStopper.scanFile as image/jpeg. Failures here
                        // are reported without changing the entry.
                        cropImage(Uri.fromFile(photoFile));
                        DownloadStopper.scanFile(photoFile.getPath(), FaceLibraryInfoActivity.this, "image/jpeg");
                    } catch (Exception e) {
                        LogUtil.reportException(e);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.rl_face_img:
                // Gallery calls pickImage and camera calls takePhoto. Both end in
                // cropImage through onActivityResult. Cancel does nothing.
                ImageSourceDialog.getInstance().show(FaceLibraryInfoActivity.this, new ImageSourceDialog.OnImageSourceListener() {
                    @Override
                    public void onPickFromGallery() {
                        pickImage();
                    }

                    @Override
                    public void onTakePhoto() {
                        takePhoto();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;

            case R.id.ll_face_sex:
                intent = new Intent(this, FaceLibrarySexActivity.class);
                // The current sex is sent along so the chooser can start from it.
                intent.putExtra("str_data_face_info_sex", faceLibraryInfo.getSex());
                startActivityForResult(intent, REQUEST_SEX);
                break;

            case R.id.ll_face_birth:
                birthPicker.show();
                break;

        }
    }

    /**
     * Turns the crop output into the entry's image path. A null URI only shows a toast. Otherwise
     * the URI is converted to a java.net.URI and a File, which needs a file: URI. A file over
     * 80896 bytes is recompressed into a new timestamped .jpg in the cubelive directory, and that
     * file's URI is stored if compression succeeds. Otherwise, or for a smaller file such as 50000
     * bytes, the crop URI itself is stored. The image view then reloads from the stored path.
     */
    private void handleSelectedImage(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, "无法剪切选择图片", Toast.LENGTH_SHORT).show();
        } else {
            String imagePath;
            try {
                // The loading indicator's callback is empty. The indicator is closed by
                // dismissLoadingDialog at the end of this method.
                showLoading(new FinishCallback() {
                    @Override
                    public void onFinished() {

                    }
                });
                URI imageFileUri = new URI(imageUri.toString());
                File imageFile = new File(imageFileUri);
                LogUtil.logDebug("vcLog_command_", "senPutCmd fileLength:" + imageFile.length());
                if (imageFile.length() > 80896L) {
                    String compressedImagePath = ImageFileUtils.ensureDirectory(
                            Environment.getExternalStorageDirectory().getPath() + "/cubelive/"
                    ) + System.currentTimeMillis() + ".jpg";
                    boolean compressed = ImageFileUtils.compressBitmapToFile(
                            imageFile.getPath(), 79, compressedImagePath);
                    if (compressed) {
                        // Prefixing "file:" gives the compressed path the same URI form as the
                        // crop output.
                        imagePath = Uri.parse("file:" + compressedImagePath)
                                .toString();
                        faceLibraryInfo.setImagePath(imagePath);
                    } else {
                        imagePath = imageUri.toString();
                        faceLibraryInfo.setImagePath(imagePath);
                    }
                } else {
                    imagePath = imageUri.toString();
                    faceLibraryInfo.setImagePath(imagePath);
                }
            } catch (URISyntaxException e) {
                LogUtil.reportException(e);
                Toast.makeText(this, "无法剪切选择图片", Toast.LENGTH_SHORT).show();
            }
            ImageLoadUtils.loadUri(this,
                    Uri.parse(faceLibraryInfo.getImagePath()), faceImage);
        }
        // Runs on both branches, including the null-URI case.
        dismissLoadingDialog();
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_library_info);
        if (savedInstanceState != null && savedInstanceState.getString("photo_file_path") != null) {
            photoFile = new File(savedInstanceState.getString("photo_file_path"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photo_file_path", photoFile.getPath());
        }
    }

    /**
     * Uses the default time zone and locale. For example, a date of 5 March 1990 becomes
     * "1990-03-05".
     */
    private String formatDate(Date date) {

        Log.d("getTime()", "choice date millis: " + date.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Starts FaceLibraryCropActivity through ImageCropper. The output goes to a timestamped .jpeg
     * in the user face-library directory, at a 3:4 aspect ratio, capped at 360 by 480 pixels. The
     * result is handled in onActivityResult, which passes the output URI to handleSelectedImage.
     */
    private void cropImage(Uri uri) {
        String fileName = "cropImage_" + System.currentTimeMillis() + ".jpeg";
        String directory = StoragePaths.getInstance().getUserFaceLibDir();

        cropUri = Uri.fromFile(new File(directory, fileName));
        ImageCropper.of(uri, cropUri)
                .withCropActivity(FaceLibraryCropActivity.class)
                .withAspectRatio(3.0F, 4.0F)
                .withMaxResultSize(360, 480)
                .start(this);
    }

}
