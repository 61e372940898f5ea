/*
 * Shows one stored face-library entry and lets the user push it, view its logs, edit it or delete
 * it from a bottom popup menu. The entry arrives as JSON under "str_data_face_info", and its index
 * arrives under "str_data_face_info_pos". An edit or a delete reloads the whole list from
 * FaceLibraryStore, changes the element at that index and writes the list back, setting RESULT_OK
 * so the caller can refresh. faceLibraryInfo is parsed in initContent and read by showFaceInfo
 * from initViews. Edited copies come back through onActivityResult, which replaces the held entry,
 * saves it and redraws it.
 */
package com.megvii.cubelive.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.megvii.cubelive.R;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.util.FaceLibraryStore;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.util.ArrayList;
import java.util.List;

public class FaceLibraryDetailActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult. onActivityResult reacts only to REQUEST_EDIT and
     * REQUEST_PUT_LIB.
     */
    private static final int REQUEST_PUT_LIB = 100;
    private static final int REQUEST_SEE_LOG = 101;
    private static final int REQUEST_EDIT = 102;

    private ImageView faceImage;
    private TextView nameText;
    private TextView sexText;
    private TextView birthText;

    /**
     * Index of this entry in the list that FaceLibraryStore.loadFaceLibraryInfo returns. Deleting
     * and saving use it, so it must still match the stored order. It is 0 when the extra is
     * absent.
     */
    private int position;

    /**
     * The entry on screen. After a successful edit it is replaced by the edited copy, which is
     * also written to the store at position.
     */
    private FaceLibraryInfo faceLibraryInfo;
    /**
     * Kept so that dismissMoreMenu can close the menu after any row is tapped. It is set back to
     * null once dismissed.
     */
    private PopupWindow moreMenuPopup;

    /**
     * Deletes the entry: reloads the stored list, removes the element at position, saves the list
     * and finishes. It is reached only from the OK button of the confirmation in showDeleteDialog.
     * List.remove(int) throws if position is outside the reloaded list.
     */
    private void deleteFaceInfo() {
        List<FaceLibraryInfo> faceLibList = loadFaceLibraryList();
        faceLibList.remove(position);
        saveFaceLibraryList(faceLibList);
        finish();
    }

    /**
     * Loads the list from FaceLibraryStore at call time. Callers change one element by index and
     * hand the same list to saveFaceLibraryList.
     */
    private List<FaceLibraryInfo> loadFaceLibraryList() {
        return FaceLibraryStore.loadFaceLibraryInfo();
    }

    /**
     * FaceLibraryPutActivity receives a JSON list under "str_data_face_choose_info", so the single
     * entry is wrapped in a one-element list. A successful REQUEST_PUT_LIB result then closes this
     * screen too.
     */
    private void putIntoLibrary() {
        List<FaceLibraryInfo> faceInfoList = new ArrayList<>();
        faceInfoList.add(faceLibraryInfo);

        Intent intent = new Intent(this, FaceLibraryPutActivity.class);
        intent.putExtra("str_data_face_choose_info",
                JsonUtil.toJson(faceInfoList, 1));
        startActivityForResult(intent, REQUEST_PUT_LIB);
    }

    /**
     * Asks for confirmation before deleting. OK calls deleteFaceInfo and Cancel only dismisses
     * the dialog, so nothing is removed until the user confirms.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.my_file_management_delect_tip))
                .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        deleteFaceInfo();
                    }
                })

                .setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .create().show();
    }

    /**
     * Builds and shows a fresh bottom menu each time the title-bar right icon is tapped. The push
     * row is hidden when the entry's isPutErr flag is set. While the popup is open, the window
     * alpha is 0.5 to dim the screen. The dismiss listener restores it to 1, so every way of
     * closing the popup, outside touches included, removes the dim.
     */
    private void showMoreMenu() {
        View view = View.inflate(this,
                R.layout.dialog_face_library_detail, null);
        LinearLayout putLayout = view.findViewById(R.id.ll_dialog_put_lib);
        LinearLayout seeLayout = view.findViewById(R.id.ll_dialog_see_log);
        LinearLayout linEdit = view.findViewById(R.id.ll_dialog_edit);
        LinearLayout linDelete = view.findViewById(R.id.ll_dialog_delete);
        LinearLayout linCancel = view.findViewById(R.id.ll_dialog_cancel);

        if (faceLibraryInfo.isPutErr()) {
            putLayout.setVisibility(View.GONE);
        } else {
            putLayout.setVisibility(View.VISIBLE);
        }

        moreMenuPopup = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background is set together with outside-touchable so that a touch outside the
        // popup closes it.
        moreMenuPopup.setBackgroundDrawable(new ColorDrawable(0));
        moreMenuPopup.setOutsideTouchable(true);
        moreMenuPopup.setFocusable(true);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        moreMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow()
                        .getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        moreMenuPopup.setAnimationStyle(R.style.main_menu_photo_anim);
        moreMenuPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM,
                0, 0);
        // One listener serves all five rows and dispatches on the view id. After any action,
        // including Cancel, dismissMoreMenu closes the menu.
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                switch (v.getId()) {
                    case R.id.ll_dialog_put_lib:
                        putIntoLibrary();
                        break;

                    case R.id.ll_dialog_see_log:
                        // The log screen is started without a request code, so returning from it
                        // changes nothing here.
                        intent = new Intent(FaceLibraryDetailActivity.this,
                                PutLibLogActivity.class);
                        intent.putExtra("str_data_face_info",
                                JsonUtil.toJson(faceLibraryInfo,
                                        1));
                        startActivity(intent);
                        break;

                    case R.id.ll_dialog_edit:
                        // The edit screen receives the current entry as JSON and returns the
                        // edited copy under the same key.
                        intent = new Intent(FaceLibraryDetailActivity.this, FaceLibraryInfoActivity.class);
                        intent.putExtra("str_data_face_info",
                                JsonUtil.toJson(faceLibraryInfo, 1));
                        startActivityForResult(intent, REQUEST_EDIT);
                        break;

                    case R.id.ll_dialog_delete:
                        showDeleteDialog();
                        break;

                    case R.id.ll_dialog_cancel:
                        break;
                }
                dismissMoreMenu();
            }
        };
        putLayout.setOnClickListener(onclick);
        seeLayout.setOnClickListener(onclick);
        linEdit.setOnClickListener(onclick);
        linDelete.setOnClickListener(onclick);
        linCancel.setOnClickListener(onclick);
    }

    /**
     * Fills the image, the title-bar text and the name, sex and birthday fields from
     * faceLibraryInfo. Called at start and again after each edit. Uri.parse needs a non-null image
     * path.
     */
    private void showFaceInfo() {
        ImageLoadUtils.loadUri(this,
                Uri.parse(faceLibraryInfo.getImagePath()), faceImage);
        TitleBarViews.getTopTitle(this).setText(faceLibraryInfo.getName());
        nameText.setText(faceLibraryInfo.getName());
        sexText.setText(faceLibraryInfo.getShowSex(this));
        birthText.setText(faceLibraryInfo.getBirthday());
    }

    @Override
    public void initData() {
    }

    @Override
    public void initViews() {
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);
        TitleBarViews.getRightImageBack(this).setImageResource(R.drawable.listview_item_more);
        TitleBarViews.getRightImageBack(this).setVisibility(View.VISIBLE);
        TitleBarViews.getRightImageBack(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu();
            }
        });

        faceImage = findViewById(R.id.img_face_library);
        nameText = findViewById(R.id.tv_name);
        sexText = findViewById(R.id.tv_sex);
        birthText = findViewById(R.id.tv_birth);

        position = getIntent().getIntExtra("str_data_face_info_pos", 0);

        showFaceInfo();
    }

    public void dismissMoreMenu() {
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
            moreMenuPopup = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child results are ignored, so an aborted edit leaves both the screen
        // and the store unchanged.
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQUEST_EDIT) {
            if (data != null) {
                FaceLibraryInfo mFaceInfo = JsonUtil.fromJson(
                        data.getStringExtra("str_data_face_info"),
                        new com.google.gson.reflect.TypeToken<FaceLibraryInfo>() {
                        }.getType());
                if (mFaceInfo != null) {
                    // The edited copy keeps the time value of the entry held before editing.
                    mFaceInfo.setTime(faceLibraryInfo.getTime());
                    // A changed image path clears the putErr flag. For example, an entry with
                    // isPutErr true that gets a new photo shows the push row again in the next
                    // menu.
                    if (!faceLibraryInfo.getImagePath().equals(mFaceInfo.getImagePath())) {
                        mFaceInfo.setPutErr(false);
                    }
                    // Replaces the held entry, writes it back at position and redraws the screen
                    // with it.
                    faceLibraryInfo = mFaceInfo;
                    updateFaceLibraryInfo(faceLibraryInfo);
                    showFaceInfo();
                }
            }
        } else if (requestCode == REQUEST_PUT_LIB) {
            // After a successful push, this screen also closes and reports RESULT_OK to its own
            // caller.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_library_detail);
        // Parsed here so that showFaceInfo, called from initViews, has an entry to read.
        faceLibraryInfo = JsonUtil.fromJson(getIntent().getStringExtra("str_data_face_info"),
                        new com.google.gson.reflect.TypeToken<FaceLibraryInfo>() {
                        }.getType());
    }

    /**
     * Replaces only the element at position through List.set, so the list length and the order of
     * the other entries stay the same.
     */
    private void updateFaceLibraryInfo(FaceLibraryInfo libraryInfo) {
        List<FaceLibraryInfo> faceLibList = loadFaceLibraryList();
        faceLibList.set(position, libraryInfo);
        saveFaceLibraryList(faceLibList);
    }

    /**
     * RESULT_OK is set before the store call, whatever its outcome. Exceptions are reported
     * through LogUtil and turned into a false return, as is a false result from the store.
     */
    public boolean saveFaceLibraryList(List<FaceLibraryInfo> faceLibList) {
        try {
            setResult(RESULT_OK);
            if (FaceLibraryStore.saveFaceLibraryInfo(faceLibList)) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return false;
    }
}
