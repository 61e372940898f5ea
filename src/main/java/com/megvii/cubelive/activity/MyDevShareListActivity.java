/*
 * Shows the users a device is shared with, and lets the user open a share's details, add a new
 * share, or cancel one from a row's swipe menu. The device id arrives in the launching intent and
 * is used for the title lookup, the list request and the add screen. Every onResume clears the
 * adapter and reloads the list from the server, sorted newest first. Canceling goes from the swipe
 * item to a confirmation dialog, then to a POST carrying the share id, and removes that row on
 * success. The adapter is the single holder of the rows that every handler reads and changes.
 */
package com.megvii.cubelive.activity;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.adapter.MyDevShareListAdapter;
import com.megvii.cubelive.bean.ShareUserListInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.view.TitleBarViews;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class MyDevShareListActivity extends BaseActivity implements View.OnClickListener {
    private FrameLayout loadingView;
    private LinearLayout addLayout;
    private SwipeRecyclerView recyclerView;
    private MyDevShareListAdapter adapter;
    private String deviceId;
    private DeviceInfo deviceInfo;
    /**
     * Every row gets the same single right-side item: the red color, the cancel-share label,
     * white, the dp_80 pixel size and MATCH_PARENT. viewType is ignored, so all rows look alike.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            int width = getResources().getDimensionPixelSize(R.dimen.dp_80);
            SwipeMenuItem cancelShare = new SwipeMenuItem(MyDevShareListActivity.this)
                    .setBackgroundColor(getResources().getColor(R.color.color_FE475C))
                    .setText(getString(R.string.my_device_share_cancel))
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Only the right menu gets an item, so this is the only item that can reach the
            // item-menu listener set in initViews.
            swipeRightMenu.addMenuItem(cancelShare);
        }
    };

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_dev_share_list);
        // This id is the one key for the local device lookup, the share-list request body and the
        // add-share screen.
        deviceId = getIntent().getStringExtra("str_data_did_info");
        // This is null when FList has no device with this id, so initViews checks it before
        // setting the title.
        deviceInfo = FList.getInstance().getDeviceInfoById(deviceId);
    }

    @Override
    public void initViews() {
        if (deviceInfo != null) {
            // If deviceInfo is null, the title text is left untouched.
            TitleBarViews.getTopTitle(this).setText(deviceInfo.getNickName());
        }
        TitleBarViews.showLeftImageBack(this).setImageResource(R.drawable.top_back_left_selector);

        addLayout = findViewById(R.id.ll_share_add);
        loadingView = findViewById(R.id.list_loading);
        recyclerView = findViewById(R.id.rv_dev_share_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        // Tapping the swipe item only opens a confirmation dialog. The share is not canceled here.
        recyclerView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge swipeMenuBridge, int adapterPosition) {
                showCancelDialog(swipeMenuBridge, adapterPosition);
            }
        });
        // The adapter starts empty and is filled by the request sent from onResume. The click
        // listener below reads from it by position.
        adapter = new MyDevShareListAdapter();
        recyclerView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(MyDevShareListActivity.this, MyDevShareDetailActivity.class);
                // The tapped share entry is passed as a JSON string, so the detail screen rebuilds
                // it from text and does not receive the object itself.
                intent.putExtra("str_data_req_content", JsonUtil.toJson(adapter.getItem(position), 1));
                startActivity(intent);
                MyDevShareListActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        // Only the add button is wired here. The list loads in onResume, so it refreshes each time
        // the user returns, for example after adding a share.
        addLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_share_add:
                Intent intent = new Intent(MyDevShareListActivity.this, MyDevShareAddActivity.class);
                // The add screen gets the same device id this screen was opened with.
                intent.putExtra("str_data_did_info", deviceId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The bridge and position are captured when the menu is tapped and used later, when the user
     * confirms.
     */
    private void showCancelDialog(final SwipeMenuBridge bridge, final int adapterPosition) {
        AlertDialog cancelDialog = new AlertDialog
                .Builder(this)
                .setTitle(getText(R.string.my_device_share_cancel_tip))
                .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bridge.closeMenu();
                        // bridge.closeMenu() is called first, and the cancel request is sent only when
                        // bridge.getDirection() then returns -1. Otherwise the dialog just closes.
                        if (bridge.getDirection() == -1) {
                            cancelShare(adapterPosition);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        cancelDialog.show();
    }

    /**
     * The share id is read from the row at position, {"id": shareId} is posted to shareDeleteUrl,
     * and on success the row at that same position is removed from the adapter. On failure the
     * server's message is shown as a toast. If building the request throws, the exception is
     * reported and no request is sent.
     */
    private void cancelShare(final int position) {
        try {
            String url = ApiConfig.shareDeleteUrl;
            int shareId = adapter.getData().get(position).getId();
            JSONObject obj = new JSONObject();
            // accumulate on a fresh object acts like a plain put, so the body holds the single key
            // "id".
            obj.accumulate("id", shareId);
            HttpPostTask postTask = new HttpPostTask(url, obj, 2, new HttpCallback() {
                @Override
                public void onStart() {
                    // Showing the loading dialog is wrapped in runOnUiThread, so it runs on the
                    // main thread whichever thread calls onStart.
                    MyDevShareListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(new FinishCallback() {
                                @Override
                                public void onFinished() {
                                }
                            });
                        }
                    });
                }

                @Override
                public void onSuccess(Object obj) {
                    adapter.removeAt(position);
                }

                @Override
                public void onFailure(String code, String url, String errorMsg) {
                    ToastUtil.showToast(MyDevShareListActivity.this, errorMsg);
                }

                @Override
                public void onFinish() {
                    // This closes the loading dialog opened in onStart.
                    dismissLoadingDialog();
                }
            });
            postTask.execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadShareList();
    }


    /**
     * {"did": deviceId} is posted to shareListUrl and the response replaces the adapter's rows.
     * Any exception while building the request is reported and leaves the list as it was.
     */
    private void loadShareList() {
        try {
            String url = ApiConfig.shareListUrl;
            JSONObject obj = new JSONObject();
            obj.accumulate("did", deviceId);
            HttpPostTask postTask = new HttpPostTask(url, obj, 0, new HttpCallback() {
                @Override
                public void onStart() {
                    MyDevShareListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The old rows are cleared before loading, so entries from an earlier
                            // visit are not shown while the loading view is up.
                            adapter.setList(new ArrayList<ShareUserListInfo>());
                            loadingView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onSuccess(Object obj) {
                    // The response is treated as a JSON array string and parsed into a list of
                    // ShareUserListInfo.
                    String jsonStr = (String) obj;
                    Type type = new TypeToken<List<ShareUserListInfo>>() {
                    }.getType();
                    List<ShareUserListInfo> list = JsonUtil.fromJson(jsonStr, type);
                    // newest share first
                    Collections.sort(list, new Comparator<ShareUserListInfo>() {
                        @Override
                        public int compare(ShareUserListInfo o1, ShareUserListInfo o2) {
                            // The arguments are swapped (o2 before o1), which gives descending
                            // order. For example, an entry with createTimeLong 200 sorts ahead of
                            // one with 100.
                            return AppHelper.compareLongs(o2.getCreateTimeLong(), o1.getCreateTimeLong());
                        }
                    });
                    adapter.setList(list);
                }

                @Override
                public void onFailure(String code, String url, String errorMsg) {
                    ToastUtil.showToast(MyDevShareListActivity.this, errorMsg);
                }

                @Override
                public void onFinish() {
                    // This hides the loading view that onStart made visible.
                    loadingView.setVisibility(View.GONE);
                }
            });
            postTask.execute();
        } catch (Exception ex) {
            LogUtil.reportException(ex);
        }
    }
}
