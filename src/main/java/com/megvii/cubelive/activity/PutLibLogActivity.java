/*
 * Shows the entry logs of a single face library that is passed in as JSON. initViews parses the
 * "str_data_face_info" extra into a FaceLibraryInfo and reverses its queue list in place. It then
 * gives that list to the adapter along with an empty-state view built by createEmptyView.
 */
package com.megvii.cubelive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.PutLibLogAdapter;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.bean.PutInLibLogInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedList;

public class PutLibLogActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private PutLibLogAdapter adapter;
    private FaceLibraryInfo libraryInfo;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_put_lib_log);
        // The result is set to OK up front, so the caller sees RESULT_OK however this screen is
        // closed.
        setResult(RESULT_OK);
    }

    @Override
    public void initViews() {
        TextView title = TitleBarViews.getTopTitle(this);
        title.setText(R.string.intellect_face_into_storage_log);

        ImageView back = TitleBarViews.showLeftImageBack(this);
        back.setImageResource(R.drawable.top_back_left_selector);

        recyclerView = findViewById(R.id.rv_put_log);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        String strFaceInfo = getIntent().getStringExtra("str_data_face_info");
        Type logType = new TypeToken<FaceLibraryInfo>() {
        }.getType();
        // Precondition: the caller must put a JSON-encoded FaceLibraryInfo under this key, because
        // the next line dereferences the parsed object and its queue directly.
        libraryInfo = JsonUtil.fromJson(strFaceInfo, logType);
        LinkedList<PutInLibLogInfo> logInfos = libraryInfo.getLimitQueue().getItems();
        // Reverses the list in place, so the adapter shows entries in the opposite order to the
        // queue; a queue holding A, B, C appears as C, B, A.
        Collections.reverse(logInfos);
        adapter = new PutLibLogAdapter(logInfos);
        recyclerView.setAdapter(adapter);
        adapter.setEmptyView(createEmptyView());
    }

    @Override
    public void initData() {

    }

    /**
     * 空数据
     */
    private View createEmptyView() {
        // Builds the view shown when the list is empty, carrying the no-entry-log tip text.
        View contentView = getLayoutInflater().inflate(R.layout.list_empty_view, recyclerView, false);
        ((TextView) contentView.findViewById(R.id.tv_empty_tip)).setText(R.string.intellect_face_no_into_log);
        return contentView;
    }
}
