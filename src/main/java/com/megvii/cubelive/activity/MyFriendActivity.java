/*
 * Lets the user pick one friend from a list stored locally in preferences, marks the current
 * choice, and returns the chosen name to the caller as an activity result. The same extra key,
 * "str_data_friend_info", carries the incoming selection and the returned one.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.MyFriendAdapter;
import com.megvii.cubelive.bean.MyFriendInfo;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.view.TitleBarViews;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MyFriendActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private MyFriendAdapter adapter;
    private String selectedName;

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_friend);
        // The incoming selected name may be absent. The adapter uses it only to mark the matching
        // row.
        selectedName = getIntent().getStringExtra("str_data_friend_info");
    }

    @Override
    public void initViews() {
        TitleBarViews.getTopTitle(this).setText(R.string.my_device_share_select_friend);
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.close);
        recyclerView = findViewById(R.id.rv_share_myfriend_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The friend list is read from preferences synchronously while the adapter is built. There
        // is no network request.
        adapter = new MyFriendAdapter(getFriendList());
        recyclerView.setAdapter(adapter);
        adapter.setSelectedName(selectedName);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // MyFriendActivity.this.adapter is used because the listener's own adapter
                // parameter has the same name.
                selectedName = MyFriendActivity.this.adapter.getItem(position).getName();
                MyFriendActivity.this.adapter.setSelectedName(selectedName);
                Intent intent = new Intent();
                intent.putExtra("str_data_friend_info", selectedName);
                // RESULT_OK together with the picked name is the only result this screen sets.
                // Leaving with back sets none.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void initData() {

    }

    /**
     * Returns an empty list when the scoped preference is empty or when parsing yields null, so
     * the adapter never receives null.
     */
    private List<MyFriendInfo> getFriendList() {
        List<MyFriendInfo> list = new ArrayList<>();
        // The value is expected to be a JSON array of MyFriendInfo entries.
        String shareVisitor = UserPreferences.getInstance().getScopedString("str_data_share_visitor");
        if (!TextUtils.isEmpty(shareVisitor)) {
            Type type = new TypeToken<List<MyFriendInfo>>() {
            }.getType();
            list = JsonUtil.fromJson(shareVisitor, type);
            if (list == null) {
                list = new ArrayList<>();
            }
        }
        return list;
    }
}
