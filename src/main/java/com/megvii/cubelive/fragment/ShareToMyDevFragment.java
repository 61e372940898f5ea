/*
 * Lists the device shares sent to the current account and lets the user confirm, cancel or delete
 * them. loadShareList posts the account to the share-list endpoint. It merges the parsed server
 * list with the guest devices already held in FList, which getGuestShares collects, and hands the
 * result to the adapter. initViews and a tap on the empty view both start that load. Swiping or
 * long-pressing a row opens a confirmation dialog that leads to cancelShare or deleteShareRecord,
 * and a row's confirm button leads to confirmShare. Each request then updates the loading and
 * empty views and the parent activity's pending-share indicator, and confirm or cancel also posts
 * a home refresh on RxBus.
 */
package com.megvii.cubelive.fragment;

import com.megvii.cubelive.network.http.ApiConfig;
import com.megvii.cubelive.network.http.HttpCallback;
import com.megvii.cubelive.network.http.HttpPostTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.global.FList;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceSharingActivity;
import com.megvii.cubelive.adapter.ShareToMyDevAdapter;
import com.megvii.cubelive.bean.ShareToMyDevInfo;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.rxbus.RxBus;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ShareToMyDevFragment extends BaseFragment implements View.OnClickListener {

    private SwipeRecyclerView recyclerView;
    /**
     * Assigned in createView. menuCreator, updateEmptyView and updateParentVisibility check it for
     * null, while the request methods and listeners assume it is set.
     */
    private ShareToMyDevAdapter adapter;

    /**
     * Found in createView and changed only inside runOnUiThread blocks in showLoading and
     * updateEmptyView.
     */
    private FrameLayout loadingView;
    private FrameLayout emptyView;

    /**
     * Builds the right-side swipe menu for each row: a confirmed row returns before any item is
     * added, so it gets no menu. An unconfirmed row, or any row while adapter is still null, gets
     * one delete button as wide as the dp_80 dimension.
     */
    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
            // With no adapter there is no row to inspect, so the delete item is added without the
            // confirm check.
            if (adapter != null) {
                ShareToMyDevInfo info = adapter.getItem(position);
                if (info.isConfirm()) {
                    return;
                }
            }
            int width = getResources().getDimensionPixelSize(R.dimen.dp_80);
            SwipeMenuItem deleteItem = new SwipeMenuItem(activity)
                    .setBackgroundColor(activity.getResources()
                            .getColor(R.color.color_FE475C))
                    .setText(activity.getString(R.string.common_delete))
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Only the right menu ever gets an item, and showItemMenu acts only when the bridge
            // reports direction -1.
            rightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * Collects every FList device whose isGuest() is true and turns it into a ShareToMyDevInfo,
     * with true as the first constructor argument. The did, create time, share type, host,
     * nickname and share account are copied from the device. The nested loops are one filtered
     * scan: the inner do-while skips non-guest entries, and the method returns as soon as the
     * iterator runs out, so an empty FList gives an empty list.
     */
    private List<ShareToMyDevInfo> getGuestShares() {
        List<ShareToMyDevInfo> adds = new ArrayList<>();
        List<DeviceInfo> devices = FList.getInstance().list();
        Iterator iterator = devices.iterator();

        while (true) {
            DeviceInfo d;
            do {
                if (!iterator.hasNext()) {
                    return adds;
                }

                d = (DeviceInfo) iterator.next();
            } while (!d.isGuest());

            ShareToMyDevInfo v = new ShareToMyDevInfo(true, d.getCreateTime(), d.getShareDevType(), d.getHost(), d.getNickName(), d.getSharAccount(), d.getDid());
            adds.add(v);
        }
    }

    /**
     * Requests the share list for the stored account, with the app key appended to
     * shareToMyDevListUrl as a path segment. onStart shows the inline loading view. onSuccess
     * parses the string payload into a list, appends the local guest rows, passes the list to
     * adapter.setNewData and recomputes the parent indicator. Any exception while building or starting the
     * request is reported through LogUtil and not rethrown.
     */
    private void loadShareList() {
        try {
            String url = ApiConfig.shareToMyDevListUrl + "/" + ErpConstants.WELTEREN_APPKEY;
            String account = AccountStore.getAccount();
            JSONObject jsonObject = new JSONObject();
            // On a fresh JSONObject, accumulate just stores the value, because the key has no
            // earlier value to combine with.
            jsonObject.accumulate("account", account);
            new HttpPostTask(url, jsonObject, 0, new HttpCallback() {
                @Override
                public void onFailure(String code, String type, String msg) {
                    ToastUtil.showToast(activity, msg);
                }

                @Override
                public void onStart() {
                    showLoading(true);
                }

                @Override
                public void onSuccess(Object data) {
                    String list = (String) data;
                    Type type = new TypeToken<List<ShareToMyDevInfo>>() {
                    }.getType();
                    List<ShareToMyDevInfo> modelList = JsonUtil.fromJson(list, type);
                    // Server rows come first and local guest devices follow them in the list
                    // handed to the adapter.
                    modelList.addAll(getGuestShares());
                    adapter.setNewData(modelList);
                    updateParentVisibility();
                }

                @Override
                public void onFinished() {
                    // The empty-view update runs in onFinished, not onSuccess, and updateEmptyView
                    // also hides the loading view that onStart showed.
                    updateEmptyView();
                }
            }).execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * If the adapter has rows, hides both placeholders. Otherwise, including when adapter is null,
     * it hides loading, shows the empty view with the empty-share tip and makes a tap on it rerun
     * the list request. Wrapped in runOnUiThread so request callbacks can call it directly.
     */
    private void updateEmptyView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    if (adapter.getItemCount() > 0) {
                        loadingView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        return;
                    }
                }
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                ((TextView) emptyView.findViewById(R.id.tv_empty_tip)).setText(R.string.my_device_share_empty_tip);
                // setOnClickListener replaces any earlier listener, so re-entering the empty state
                // never stacks listeners and each tap starts exactly one reload.
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadShareList();
                    }
                });
            }
        });
    }

    /**
     * Shows the activity's share indicator only when the adapter reports unconfirmed rows, and
     * hides it otherwise. The cast requires this fragment to be hosted in DeviceSharingActivity.
     */
    private void updateParentVisibility() {
        int visibility = View.GONE;
        if (adapter != null) {
            if (adapter.hasUnconfirmed()) {
                visibility = View.VISIBLE;
            }
        }
        ((DeviceSharingActivity) activity).setHasShareVisible(visibility);
    }

    @Override
    protected void initViews() {
        // Starts the first list load; the empty view later reuses the same request as its retry.
        loadShareList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Cancels a confirmed share by posting the row's did and visitor to cancelShareUrl. On success
     * it shows a toast, removes the row at that position, posts the home refresh event on RxBus
     * and recomputes the indicator. onFinished dismisses the loading dialog and recomputes the
     * empty view. The position is captured when the dialog is confirmed, so the row must still be
     * at that index when the response arrives.
     */
    private void cancelShare(int position) {
        try {
            String url = ApiConfig.cancelShareUrl;
            ShareToMyDevInfo shareInfo = adapter.getItem(position);
            String did = shareInfo.getDid();
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("did", did);
            jsonObject.accumulate("visitor", shareInfo.getVisitor());
            new HttpPostTask(url, jsonObject, 2, new HttpCallback() {
                @Override
                public void onFailure(String code, String type, String msg) {
                    ToastUtil.showToast(activity, msg);
                }

                @Override
                public void onStart() {
                    // This is the showLoading(FinishCallback) overload, which does not belong to
                    // this class, not the inline showLoading(boolean) below. It is posted to the
                    // UI thread with a finish callback that does nothing.
                    activity.runOnUiThread(new Runnable() {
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
                public void onSuccess(Object data) {
                    ToastUtil.showToast(activity, activity.getString(R.string.my_device_share_delected));
                    adapter.removeAt(position);
                    RxBus.getInstance().post("rxbus_home_refresh", "");
                    updateParentVisibility();
                }

                @Override
                public void onFinished() {
                    dismissLoading();
                    updateEmptyView();
                }
            }).execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Removes an unconfirmed share record by posting only its numeric id to shareDeleteUrl.
     * The callbacks match cancelShare's, except that success posts no RxBus refresh.
     */
    private void deleteShareRecord(int position) {
        try {
            String url = ApiConfig.shareDeleteUrl;
            int id = adapter.getItem(position).getId();
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("id", id);
            new HttpPostTask(url, jsonObject, 2, new HttpCallback() {
                @Override
                public void onFailure(String code, String type, String msg) {
                    ToastUtil.showToast(activity, msg);
                }

                @Override
                public void onStart() {
                    activity.runOnUiThread(new Runnable() {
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
                public void onSuccess(Object data) {
                    ToastUtil.showToast(activity, activity.getString(R.string.my_device_share_delected));
                    adapter.removeAt(position);
                    updateParentVisibility();
                }

                @Override
                public void onFinished() {
                    dismissLoading();
                    updateEmptyView();
                }
            }).execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_my_share_device, container, false);
        emptyView = contentView.findViewById(R.id.list_empty);
        loadingView = contentView.findViewById(R.id.list_loading);
        recyclerView = contentView.findViewById(R.id.rv_share_to_mydevice_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setSwipeMenuCreator(menuCreator);
        recyclerView.setOnItemMenuClickListener(new OnItemMenuClickListener() {

            @Override
            public void onItemClick(final SwipeMenuBridge menuBridge, final int position) {
                // A swipe-menu tap never acts directly; it only opens the confirmation dialog in
                // showItemMenu.
                showItemMenu(menuBridge, position);
            }

        });
        adapter = new ShareToMyDevAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // Only the confirm button inside a row is handled; other child clicks do nothing.
                switch (view.getId()) {
                    case R.id.tv_share_confirm: {
                        confirmShare(position);
                        break;
                    }
                }
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
                // Reads the fragment's adapter field, because the listener parameter of the same
                // name hides it.
                ShareToMyDevInfo shareInfo = ShareToMyDevFragment.this.adapter.getItem(position);
                // A long press offers deletion only for unconfirmed rows; a confirmed row shows no
                // dialog.
                if (!shareInfo.isConfirm()) {
                    new AlertDialog.Builder(ShareToMyDevFragment.this.activity).setTitle(getText(R.string
                            .my_file_management_delect_tip)).setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteShareRecord(position);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        return contentView;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Toggles the inline loading view. Showing it also hides the empty view, so the two are not
     * visible together after this call. Only the list load uses this overload; the row actions use
     * the dialog overload.
     */
    private void showLoading(final boolean isoLoading) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isoLoading) {
                    loadingView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Accepts a pending share. If the preference keyed by the did plus a fixed suffix is true, it
     * is cleared first and a SharePushSubscribeTask is posted to run the push subscription. The method
     * then posts the did, with the account from default SharedPreferences as visitor, to
     * confirmShareUrl, the app key appended.
     */
    private void confirmShare(int position) {
        try {
            String url = ApiConfig.confirmShareUrl + "/" + ErpConstants.WELTEREN_APPKEY;
            final ShareToMyDevInfo shareInfo = adapter.getItem(position);
            boolean isFirstAddDeviceByScan = UserPreferences.getInstance().getBoolean(shareInfo.getDid() + "str_data_dev_push_info:");
            if(isFirstAddDeviceByScan){
                // Cleared before subscribing, so confirming the same device again skips the
                // subscription.
                UserPreferences.getInstance().putBoolean(shareInfo.getDid() + "str_data_dev_push_info:",false);
                // new Handler() binds to the calling thread's looper, here the main thread of the
                // click listener; the task later moves the actual work to a pool thread.
                Handler handler = new Handler();
                SharePushSubscribeTask socketRunnable = new SharePushSubscribeTask(this, handler, shareInfo);
                handler.post(socketRunnable);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("did", shareInfo.getDid());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The visitor comes from the default preferences' account key, not from AccountStore
            // as in the list request. If the key is missing, the default given here is sent.
            String share_visitor = preferences.getString("account", "");
            jsonObject.accumulate("visitor", share_visitor);
            new HttpPostTask(url, jsonObject, 0, new HttpCallback() {
                @Override
                public void onFailure(String state, String code, String msg) {
                    // With state 1, codes 1 to 4 map to localized messages and any other code
                    // shows the server text; any other state also shows the server text. For
                    // example, state 1 with code 3 shows the err_data_3 string.
                    if ("1".equals(state)) {
                        switch (code) {
                            case "1":
                                ToastUtil.showToast(activity, getString(R.string.common_param_error));
                                break;
                            case "2":
                                ToastUtil.showToast(activity, getString(R.string.my_device_share_confire_share_err_data_2));
                                break;
                            case "3":
                                ToastUtil.showToast(activity, getString(R.string.my_device_share_confire_share_err_data_3));
                                break;
                            case "4":
                                ToastUtil.showToast(activity, getString(R.string.my_device_share_confire_share_err_data_4));
                                break;
                            default:
                                ToastUtil.showToast(activity, msg);
                                break;
                        }
                        return;
                    }
                    ToastUtil.showToast(activity, msg);
                }

                @Override
                public void onStart() {
                    activity.runOnUiThread(new Runnable() {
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
                public void onSuccess(Object data) {
                    ToastUtil.showToast(activity, activity.getString(R.string.my_device_share_received));
                    // The captured item is marked confirmed and passed back to adapter.setData at the
                    // same position, then the home refresh is posted and the indicator recomputed.
                    shareInfo.setConfirm(true);
                    adapter.setData(position, shareInfo);
                    RxBus.getInstance().post("rxbus_home_refresh", "");
                    updateParentVisibility();
                }

                @Override
                public void onFinished() {
                    // Unlike the delete paths, only the dialog is dismissed here; the empty view
                    // is not recomputed.
                    dismissLoading();
                }
            }).execute();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    private void saveDeviceLocally(ShareToMyDevInfo info) {
        DatabaseHelper dbHelper = new DatabaseHelper(activity);
        final long mCloudSecretID = dbHelper.addDevice(info.getAlias(), info.getDid(), "", "", info.getVisitor(), info.getPwd(), 3, 0);
        DeviceInfo deviceInfo = new DeviceInfo(mCloudSecretID, info.getAlias(), info.getDid(), info.getVisitor(), info.getPwd(), 0, 3, 0, "");
        deviceInfo.setCreateTime(info.getCreate_time());
        deviceInfo.setHost(info.getHost());
        deviceInfo.setSharAccount(info.getVisitor());
        deviceInfo.setShareDevType(info.getDtype());
        deviceInfo.setShareID(info.getId());
        deviceInfo.setShareSN(info.getSn());
        FList.getInstance().deleteCloudDevice(deviceInfo);
        FList.getInstance().put(deviceInfo);
    }

    /**
     * Confirms a swipe-menu action. On OK it closes the menu and, for direction -1, calls
     * cancelShare or deleteShareRecord depending on the row's confirm flag. Any other direction
     * only closes the menu and the dialog. Cancel dismisses the dialog but leaves the swipe menu
     * open.
     */
    private void showItemMenu(SwipeMenuBridge menuBridge, final int position) {
        new AlertDialog.Builder(ShareToMyDevFragment.this.activity).setTitle(getText(R.string
                .my_file_management_delect_tip)).setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menuBridge.closeMenu();
                int direction = menuBridge.getDirection();
                if (direction == -1) {
                    ShareToMyDevInfo shareInfo = ShareToMyDevFragment.this.adapter.getItem(position);
                    if (shareInfo.isConfirm()) { //已确认的 , 取消分享
                        cancelShare(position);
                    } else { //未确认的 , 仅删除服务端的记录
                        deleteShareRecord(position);
                    }
                }
                dialog.dismiss();
            }
        }).setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }
}
