/*
 * Shows every face-library entry log on one screen. initViews loads the stored libraries through
 * FaceLibraryStore and flattens each library's limit-queue list into one list in getPutLogList.
 * That list is sorted by timestamp with the comparison reversed, then handed to adapter.setNewData, and
 * the empty-state view from createEmptyView goes to adapter.setEmptyView. All of this work happens while the
 * views are set up; initData does nothing.
 */
package com.megvii.cubelive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.PutLibAllLogAdapter;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.bean.PutInLibLogInfo;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.FaceLibraryStore;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PutLibAllLogActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private PutLibAllLogAdapter adapter;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_put_lib_all_log);
    }

    @Override
    public void initViews() {
        TextView title = TitleBarViews.getTopTitle(this);
        title.setText(R.string.intellect_face_into_storage_record_title);

        ImageView back = TitleBarViews.showLeftImageBack(this);
        back.setImageResource(R.drawable.top_back_left_selector);

        recyclerView = findViewById(R.id.rv_put_log);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        // Built before the adapter exists; on any load failure this is still a list, possibly
        // empty or partial, never null.
        List<PutInLibLogInfo> dataList = getPutLogList();
        adapter = new PutLibAllLogAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setNewData(dataList);
        adapter.setEmptyView(createEmptyView());
    }

    /**
     * Merges the logs of all libraries. A null or empty library list adds nothing, and so does a
     * library whose queue list is null.
     */
    private List<PutInLibLogInfo> getPutLogList() {
        List<PutInLibLogInfo> putLogList = new ArrayList<>();
        try {
            List<FaceLibraryInfo> faceInfoList = FaceLibraryStore.loadFaceLibraryInfo();
            if (faceInfoList != null && faceInfoList.size() > 0) {
                for (int i = 0; i < faceInfoList.size(); i++) {
                    FaceLibraryInfo libraryInfo = faceInfoList.get(i);
                    LinkedList<PutInLibLogInfo> logList = libraryInfo.getLimitQueue().getItems();
                    if (logList != null) {
                        putLogList.addAll(logList);
                    }
                }
            }
            // Sorting is skipped for zero or one entry. Passing o2 before o1 reverses the order
            // compareLongs gives, so for timestamps 100 and 200 the entry at 200 comes first when
            // compareLongs orders ascending.
            if (putLogList.size() > 1) {
                Collections.sort(putLogList, new Comparator<PutInLibLogInfo>() {
                    @Override
                    public int compare(PutInLibLogInfo o1, PutInLibLogInfo o2) {
                        return AppHelper.compareLongs(o2.getTimestamp(), o1.getTimestamp());
                    }
                });
            }
        } catch (Exception e) {
            // A failure while loading or sorting is reported, and the entries gathered so far are
            // still returned, so the screen opens with whatever could be read.
            LogUtil.reportException(e);
        }
        return putLogList;
    }

    @Override
    public void initData() {

    }

    /**
     * 空数据
     */
    private View createEmptyView() {
        // Inflated against the RecyclerView without attaching it, so the layout params resolve for
        // that parent while the view itself stays detached.
        View contentView = getLayoutInflater().inflate(R.layout.list_empty_view, recyclerView, false);
        ((TextView) contentView.findViewById(R.id.tv_empty_tip)).setText(R.string.intellect_face_no_into_log);
        return contentView;
    }
}
