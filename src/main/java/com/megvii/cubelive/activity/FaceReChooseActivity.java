/*
 * Lets the user change which faces are picked for a library push and returns the new set.
 * initContent gets the view model, parses the faces picked so far from the intent, loads the
 * stored faces and lets markChosen mark the picked ones. initViews shows them in a three-column
 * grid where taps toggle faces on and off. The title shows the current count, and OK sends back
 * the chosen faces as JSON.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.FaceLibraryAdapter;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.TitleBarViews;
import com.megvii.cubelive.viewmodel.FaceLibraryViewModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FaceReChooseActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView selectedCountText;

    private List<FaceLibraryInfo> initialInfos;
    private List<FaceLibraryInfo> candidateInfos;
    private FaceLibraryAdapter adapter;
    private FaceLibraryViewModel viewModel;

    @Override
    public void initData() {

    }

    @Override
    public void initViews() {
        TitleBarViews.showLeftTextBack(this).setText(R.string.common_cancel);
        TitleBarViews.getRightSaveText(this).setText(R.string.common_ok);
        TitleBarViews.getRightSaveText(this).setVisibility(View.VISIBLE);
        TitleBarViews.getRightSaveText(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK returns only when at least one face is chosen; with none, the tap does
                // nothing and the screen stays open.
                List<FaceLibraryInfo> result = viewModel.getChosenLibraries();
                if (result!=null && result.size()>0) {
                    Intent data = new Intent();
                    data.putExtra("str_data_face_choose_info",JsonUtil.toJson(result,1));
                    setResult(RESULT_OK,data);
                    finish();
                }
            }
        });
        selectedCountText = TitleBarViews.getTopTitle(this);
        // The title starts from the count passed in, which relies on initContent having set
        // initialInfos before this runs.
        selectedCountText.setText(String.format(getString(R.string.intellect_face_select_num_tip2),initialInfos.size()));
        recyclerView = findViewById(R.id.rv_face_library_rechoose);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new FaceLibraryAdapter();
        adapter.setEditMode(true);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The tapped face's new state is the inverse of its current choose flag.
                boolean selected = !FaceReChooseActivity.this.adapter.getItem(position).isChoose();
                // Selecting a tenth face is refused with a toast once 9 are chosen; unselecting is
                // always allowed past this check.
                if (selected&&viewModel.getChosenLibraries().size()>= 9) {
                    ToastUtil.showToast(FaceReChooseActivity.this,getString(R.string.intellect_face_into_storage_maxnum));
                }else if (FaceReChooseActivity.this.adapter.getItem(position).isPutErr()) {
                    ToastUtil.showToast(FaceReChooseActivity.this,getString(R.string.intellect_face_current_into_storage_fail));
                }else {
                    FaceReChooseActivity.this.adapter.getItem(position).setChoose(selected);
                    FaceReChooseActivity.this.adapter.notifyItemChanged(position);
                    // The count is read again from the view model after each toggle, so the title
                    // follows the chosen list.
                    selectedCountText.setText(String.format(getString(R.string.intellect_face_select_num_tip2),viewModel.getChosenLibraries().size()));
                }
            }
        });
        // The adapter gets its own list holding the same face objects, so a toggle changes those
        // objects and not the list.
        List<FaceLibraryInfo> faceLibraryInfos = new ArrayList<>(candidateInfos);
        adapter.setData(faceLibraryInfos);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_re_choose);
        // The view model comes from a saved-state factory bound to this activity.
        viewModel = ViewModelProviders.of(this,new SavedStateViewModelFactory(getApplication(),this)).get(FaceLibraryViewModel.class);
        Type faceType = new TypeToken<List<FaceLibraryInfo>>() {
        }.getType();
        initialInfos = JsonUtil.fromJson(getIntent().getStringExtra("str_data_face_choose_info"), faceType);
        // The list shown in the grid is the one markChosen returns, computed with the faces passed
        // in.
        candidateInfos = viewModel.loadFaceLibraries();
        candidateInfos = viewModel.markChosen(initialInfos);
    }
}
