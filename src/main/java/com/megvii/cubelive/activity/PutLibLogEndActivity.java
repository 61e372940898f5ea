/*
 * Summarises the outcome of a batch of face-library entries. initViews reads a JSON list of
 * PutInLibLogInfo from the "str_data_face_putlib_log" extra. It counts entries with and without
 * input tips into the summary line, then reverses the list and shows it through the adapter. The
 * back control is a text button labelled Done, and the result is set to OK as soon as the content
 * is set.
 */
package com.megvii.cubelive.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.PutLibLogEndAdapter;
import com.megvii.cubelive.bean.PutInLibLogInfo;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PutLibLogEndActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView tipView;
    private PutLibLogEndAdapter adapter;
    /**
     * Both counters are fields that start at zero and are never reset, so updateTipSummary must
     * run only once per instance or the totals add up.
     */
    private int tipCount = 0;
    private int emptyTipCount = 0;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_put_lib_log_end);
        setResult(RESULT_OK);
    }

    @Override
    public void initViews() {
        TextView title = TitleBarViews.getTopTitle(this);
        title.setText(R.string.str50);

        TextView back = TitleBarViews.showLeftTextBack(this);
        back.setText(R.string.Done);

        tipView = findViewById(R.id.tv_put_lib_done_tip);
        recyclerView = findViewById(R.id.rv_put_log);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        List<PutInLibLogInfo> putLogList = getPutLogList();
        // Counting happens before the reverse. Order does not change the counts, only the order in
        // which rows appear.
        updateTipSummary(putLogList);
        Collections.reverse(putLogList);
        adapter = new PutLibLogEndAdapter(putLogList);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void initData() {

    }

    /**
     * Returns an empty list when the extra string is absent or empty or parses to null, so callers
     * can always iterate over the result.
     */
    public List<PutInLibLogInfo> getPutLogList() {
        List<PutInLibLogInfo> putLogs = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();
        String logStr = bundle.getString("str_data_face_putlib_log");
        if (!TextUtils.isEmpty(logStr)) {
            Type logType = new TypeToken<List<PutInLibLogInfo>>() {
            }.getType();
            putLogs = JsonUtil.fromJson(logStr, logType);
            if (putLogs == null) {
                putLogs = new ArrayList<>();
            }
        }
        return putLogs;
    }

    private void updateTipSummary(List<PutInLibLogInfo> logs) {
        for (int i = 0; i < logs.size(); i++) {
            String tips = logs.get(i).getInputTips();
            if (TextUtils.isEmpty(tips)) {
                emptyTipCount++;
            } else {
                tipCount++;
            }
        }
        // Fills the template with tipCount first, then emptyTipCount. For three logs where one has
        // an empty tip, the values are 2 and 1.
        String tipStr = String.format(getString(R.string.intellect_face_into_storage_num_tip), tipCount, emptyTipCount);
        tipView.setText(tipStr);
    }
}
