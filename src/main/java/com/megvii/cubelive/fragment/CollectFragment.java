/*
 * Shows the user's collected devices as a swipeable list, with a snapshot image, a device count
 * and a popup for adding devices. The list is stored as JSON in UserPreferences.
 * loadCollectDevices reads it and drops entries whose DID FList no longer knows, and
 * refreshCollectView hands the list to the adapter and picks the snapshot device. The method named
 * reloadCollectDevices runs both steps, and it is called on init, whenever the fragment becomes visible
 * and after a removal. Add flows start DeviceAddActivity or ScanActivity, return through
 * onActivityResult, and may start a one-time push subscription for the new device.
 */
package com.megvii.cubelive.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.module.spinner.DropDownSpinner;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.DeviceAddActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.activity.ScanActivity;
import com.megvii.cubelive.adapter.CollectListAdapter;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.rxbus.RxBus;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import java.util.ArrayList;
import java.util.List;

public class CollectFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Request code for ScanActivity; its result is split in onActivityResult by which extra it
   * carries.
   */
  private static final int REQUEST_SCAN = 1002;
  /**
   * Request code for DeviceAddActivity; openAddDevice uses it too, so both add paths end in
   * handleAddResult.
   */
  private static final int REQUEST_ADD_MANUAL = 1000;

  private TextView devCountText;
  private TextView titleDevListView;
  private TextView titleCollectView;
  private ImageView rightBackImage;
  private ImageView snapshotImage;
  private LinearLayout contentLayout;
  private FrameLayout emptyLayout;
  private SwipeRecyclerView collectList;
  private CollectListAdapter adapter;
  /**
   * Collected entries currently shown. The list is replaced on every reload, and row positions
   * from the list view are used directly as indexes into it.
   */
  private List<CollectDevListInfo> devices = new ArrayList<>();
  private Disposable busSubscription;

  /**
   * Gives every row one right-side menu item, using the dp_80 dimension as its pixel size; tapping
   * it goes to confirmCancelCollect.
   */
  private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
    @Override
    public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
      int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.dp_80);
      rightMenu.addMenuItem(new SwipeMenuItem(getContext()).setBackgroundColor(getContext().getResources().getColor(R.color.color_FE475C)).setText(getContext().getString(R.string.device_mycollect_cancel_collect)).setTextColor(-1).setWidth(dimensionPixelSize).setHeight(-1));
    }
  };

  /**
   * Casts the host to MainActivity, so this fragment only works inside that activity. The
   * image-update subscription is set up here, once per view.
   */
  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.VISIBLE);
    View view = inflater.inflate(R.layout.fragment_collect, container, false);
    titleDevListView = (TextView) view.findViewById(R.id.tv_collect_title_devlist);
    titleCollectView = (TextView) view.findViewById(R.id.tv_collect_title_collect);
    devCountText = (TextView) view.findViewById(R.id.tv_collect_dev_count);
    rightBackImage = (ImageView) view.findViewById(R.id.iv_right_back);
    emptyLayout = (FrameLayout) view.findViewById(R.id.fl_empty);
    contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
    snapshotImage = (ImageView) view.findViewById(R.id.img_snapshot);
    collectList = (SwipeRecyclerView) view.findViewById(R.id.rv_collect_list);
    collectList.setLayoutManager(new LinearLayoutManager(getContext()));
    collectList.setSwipeMenuCreator(swipeMenuCreator);
    collectList.setOnItemMenuClickListener(new OnItemMenuClickListener() {
      @Override
      public void onItemClick(SwipeMenuBridge bridge, int position) {
        confirmCancelCollect(bridge, position);
      }
    });
    collectList.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(View view, int adapterPosition) {
        startCollectPlayback(adapterPosition);
      }
    });
    adapter = new CollectListAdapter();
    collectList.setAdapter(adapter);
    subscribeImageUpdate();
    return view;
  }

  /**
   * Selects the camera tab, reloads the stored list, filtered against FList, and redraws. It does
   * nothing when the fragment is detached, and any exception is reported instead of thrown.
   */
  public void reloadCollectDevices() {
    try {
      if ((MainActivity) getActivity() != null) {
        ((MainActivity) getActivity()).bottomTabLayout.selectTab("tag_camera");
        devices = loadCollectDevices();
        refreshCollectView();
      }
    } catch (Exception e) {
      LogUtil.reportException(e);
    }
  }

  @Override
  protected void initViews() {
    titleDevListView.setOnClickListener(this);
    titleCollectView.setOnClickListener(this);
    rightBackImage.setOnClickListener(this);
    snapshotImage.setOnClickListener(this);
    reloadCollectDevices();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Reloads on every return to visible, so entries added or removed while hidden show up.
    if (!hidden) {
      reloadCollectDevices();
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_right_back:
        togglePopupMenu(view);
        break;
      case R.id.ll_manually_add:
        Intent addIntent = new Intent(getActivity(), DeviceAddActivity.class);
        startActivityForResult(addIntent, REQUEST_ADD_MANUAL);
        // The popup is a static shared through DropDownSpinner, so it is closed here explicitly
        // after choosing an action.
        if (DropDownSpinner.popupWindow != null) {
          DropDownSpinner.popupWindow.dismiss();
        }
        break;
      case R.id.ll_qrcode_add:
        Intent scanIntent = new Intent(activity, ScanActivity.class);
        // Asks ScanActivity for QR mode; its result comes back under REQUEST_SCAN.
        scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(scanIntent, REQUEST_SCAN);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (DropDownSpinner.popupWindow != null) {
          DropDownSpinner.popupWindow.dismiss();
        }
        break;
      case R.id.tv_collect_title_devlist:
        ((MainActivity) getActivity()).switchPage(1);
        break;
      case R.id.img_snapshot:
        // Here -2 marks the snapshot tap; startCollectPlayback maps any position at or below 0 to
        // the first row but stores the raw value.
        startCollectPlayback(-2);
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results that arrive while the fragment is hidden are dropped entirely.
    if (!isHidden()) {
      if (requestCode != REQUEST_ADD_MANUAL) {
        if (requestCode == REQUEST_SCAN) {
          String qrContent;
          String scanDid;
          if (data != null) {
            qrContent = data.getStringExtra("content");
            scanDid = data.getStringExtra("DID");
            // A scanned QR string is sent on to DeviceAddActivity as its DID, so the device is
            // added there and the answer comes back in the REQUEST_ADD_MANUAL branch. A direct DID
            // means the scan already added it.
            if (!TextUtils.isEmpty(qrContent)) {
              openAddDevice(qrContent);
            } else if (!TextUtils.isEmpty(scanDid)) {
              handleAddResult(data);
            } else {
              ToastUtil.showToast(activity, getString(R.string.dev_add_failed));
            }
          }
        }
      } else {
        // Passes data even when it is null; handleAddResult ignores a null result.
        handleAddResult(data);
      }
    }
  }

  @Override
  public void onConnectStateChanged(String did, int state) {
    // Redraws every row on any connection change, but only while visible and after createView has
    // built the adapter.
    if (!isHidden() && adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void startCollectPlayback(int position) {
    try {
      FList devList = FList.getInstance();
      // Position 5 reads row 5, while 0 and the snapshot's -2 both read row 0. The device must be
      // in FList and online, otherwise a toast is shown and nothing else changes.
      DeviceInfo deviceInfo = devList.getDeviceInfoById(adapter.getItem(position > 0 ? position : 0).getDid());
      if (deviceInfo == null || !deviceInfo.isOnline()) {
        ToastUtil.showToast(activity, getString(R.string.device_playback_device_offline));
        return;
      }
      // Rebuilds FList's live-view list from all collected entries in their stored order, not just
      // the tapped one. For example, channel index 2 on a recorder named Gate gets the title
      // "<prefix> 3 Gate".
      devList.clearLiveViews();
      String prefix = getString(R.string.device_mycollect_channel);
      for (CollectDevListInfo info : devices) {
        String title = String.format("%s %d %s", prefix, info.getChannel() + 1, info.getNvrName());
        devList.addLiveViewData(new ChannelInfo(info.getDid(), info.getChannel(), false, title, info.getNvrName(), info.getChannelSize()));
      }
      FList.setDeviceMenegment(true);
      // Stores the raw position, which can be -2, for whoever reads this preference key next.
      UserPreferences.getInstance().putInt("str_data_collect_dev_jump_info", position);
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
      MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
      // Only when the MENU fragment exists does it open the favourites live page and reset the
      // favo_name preference to NONE.
      if (menuFragment != null) {
        menuFragment.selectSecondItem();
        sharedPreferences.edit().putString("favo_name", "NONE").commit();
      }
    } catch (Exception e) {
      LogUtil.reportException(e);
    }
  }

  private void handleAddResult(Intent data) {
    if (data != null) {
      ToastUtil.showToast(getContext(), getString(R.string.device_add_success));
      String did = (String) data.getExtras().get("DID");
      DevicesManage.getInstance().checkStatus(did);
      // Per-device flag: subscribe to push once after the device was added
      if (UserPreferences.getInstance().getBoolean(did + "str_data_dev_push_info:")) {
        UserPreferences.getInstance().putBoolean(did + "str_data_dev_push_info:", false);
        // The Handler binds to the looper of the calling thread, here the one delivering
        // onActivityResult. It is also passed on to PushManager.
        Handler handler = new Handler();
        handler.post(new PushSubscribeTask(CollectFragment.this, handler, did));
      }
    }
  }

  private void confirmCancelCollect(final SwipeMenuBridge bridge, final int position) {
    new AlertDialog.Builder(getContext())
            .setTitle(getText(R.string.device_liveview_cancel_coleect_confirm))
            .setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface di, int i) {
                // Calls the bridge's closeMenu() first; the entry is removed only when getDirection() returns -1.
                // Cancel just closes the dialog and leaves the list unchanged.
                bridge.closeMenu();
                if (bridge.getDirection() == -1) {
                  removeDevice(position);
                }
                di.dismiss();
              }
            })
            .setNegativeButton(getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface di, int which) {
                di.dismiss();
              }
            })
            .create().show();
  }

  private void removeDevice(int position) {
    // Relies on the adapter showing this same list in the same order, as refreshCollectView sets
    // it. The save and reload that follow rebuild the view from storage.
    devices.remove(position);
    saveCollectDevices();
    reloadCollectDevices();
  }

  private void saveCollectDevices() {
    try {
      // A null or empty list is saved as an empty list rather than skipped, so removing the last
      // entry also clears storage.
      String saveDevList = JsonUtil.toJson(devices != null && devices.size() > 0 ? new ArrayList<>(devices) : new ArrayList<CollectDevListInfo>(), 1);
      UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", saveDevList);
    } catch (Exception e) {
      LogUtil.reportException(e);
    }
  }

  private List<CollectDevListInfo> loadCollectDevices() {
    List<CollectDevListInfo> devices = new ArrayList<>();
    String saveDevList = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
    if (!TextUtils.isEmpty(saveDevList)) {
      // Unparseable or null JSON yields an empty list, and a missing value skips parsing and
      // leaves the list empty.
      devices = JsonUtil.fromJson(saveDevList, new TypeToken<List<CollectDevListInfo>>() {
      }.getType());
      if (devices == null) {
        return new ArrayList<>();
      }
    }

    List<CollectDevListInfo> updatedDevices;
    try {
      if (devices.size() <= 0) {
        return devices;
      }
      updatedDevices = new ArrayList<>();

      // Keeps only entries whose DID FList still knows. For example, stored A, B, C with FList
      // holding A and C gives A, C, which is saved back and returned.
      for (CollectDevListInfo collectDevListInfo : devices) {
        if (FList.getInstance().hasDevByDid(collectDevListInfo.getDid())) {
          updatedDevices.add(collectDevListInfo);
        }
      }

      // If no entry matches, or the check throws, the stored list is returned unfiltered and
      // storage is left as it was.
      if (updatedDevices.size() <= 0) {
        return devices;
      }
    } catch (Exception e) {
      LogUtil.reportException(e);
      return devices;
    }

    try {
      saveDevList = JsonUtil.toJson(updatedDevices, 1);
      UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", saveDevList);
    } catch (Exception e) {
      LogUtil.reportException(e);
    }
    return updatedDevices;
  }

  private void togglePopupMenu(View view) {
    DisplayMetrics display = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(display);
    int width = display.widthPixels;
    View contentView;
    // Built lazily and kept in a static field, and built again when the host activity changed.
    // Its two row listeners are pointed at this fragment on every call.
    if (DropDownSpinner.popupWindow == null || DropDownSpinner.popupWindow.getContentView().getContext() != activity) {
      contentView = LayoutInflater.from(activity).inflate(R.layout.add_dev_popupwindow, null);
      // -2 is WRAP_CONTENT for both width and height.
      DropDownSpinner.popupWindow = new PopupWindow(contentView, -2, -2);
      DropDownSpinner.popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
      DropDownSpinner.popupWindow.setFocusable(true);
      DropDownSpinner.popupWindow.setAnimationStyle(R.style.AnimationPreview);
    }
    contentView = DropDownSpinner.popupWindow.getContentView();
    contentView.findViewById(R.id.ll_manually_add).setOnClickListener(this);
    contentView.findViewById(R.id.ll_qrcode_add).setOnClickListener(this);

    if (DropDownSpinner.popupWindow.isShowing()) {
      DropDownSpinner.popupWindow.dismiss();
    } else {
      DropDownSpinner.popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      DropDownSpinner.popupWindow.getContentView().getMeasuredWidth();
      // Opens under the title icon, shifted left by the x8 dimension and 10 pixels down.
      DropDownSpinner.popupWindow.showAsDropDown(view, -(int) getResources().getDimension(R.dimen.x8), 10);
    }
  }

  private void openAddDevice(String did) {
    Intent intent = new Intent(activity, DeviceAddActivity.class);
    intent.putExtra("DID", did);
    // Under REQUEST_ADD_MANUAL, so the result goes to handleAddResult.
    startActivityForResult(intent, REQUEST_ADD_MANUAL);
    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  private void refreshCollectView() {
    try {
      if (getActivity() != null) {
        ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.VISIBLE);
        if (devices != null && devices.size() > 0) {
          String snapshotDid;
          // The count and content panel show only for a non-empty list; otherwise the empty layout
          // shows with "0".
          devCountText.setText(String.valueOf(devices.size()));
          emptyLayout.setVisibility(View.GONE);
          contentLayout.setVisibility(View.VISIBLE);
          adapter.setNewData(devices);
          adapter.notifyDataSetChanged();

          // Uses the stored jump DID when it is set and still in FList, otherwise the first entry.
          // If FList has no info for the chosen DID, the snapshot is left unchanged.
          snapshotDid = UserPreferences.getInstance().getScopedString("str_data_collect_dev_jump_did");
          LogUtil.logDebug("vcLog", "RXBUS_COLLEC_IMG_UPDATE 333 did:" + snapshotDid);
          if (TextUtils.isEmpty(snapshotDid) || !FList.getInstance().hasDevByDid(snapshotDid)) {
            snapshotDid = devices.get(0).getDid();
          }
          LogUtil.logDebug("vcLog", "RXBUS_COLLEC_IMG_UPDATE 444 did:" + snapshotDid);
          DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(snapshotDid);
          if (deviceInfo != null) {
            String imagePath = deviceInfo.imagePath;
            // R.drawable.img_mycollect is shown as the placeholder while imagePath loads.
            ImageLoadUtils.loadWithPlaceholder(getContext(), imagePath, snapshotImage, R.drawable.img_mycollect);
          }
        } else {
          devCountText.setText("0");
          emptyLayout.setVisibility(View.VISIBLE);
          contentLayout.setVisibility(View.GONE);
        }
      }
    } catch (Exception e) {
      LogUtil.reportException(e);
    }
  }

  private void subscribeImageUpdate() {
    busSubscription = RxBus.getInstance().observe("rxbus_collect_img_update", String.class)
            .subscribe(new Consumer<String>() {
              @Override
              public void accept(String event) {
                // Each bus event waits 100 ms on the snapshot view's queue and then redraws only
                // if still visible. Events that arrive while hidden are covered by the reload in
                // onHiddenChanged.
                snapshotImage.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    if (!isHidden()) {
                      refreshCollectView();
                    }
                  }
                }, 100);
              }
            });
    // The subscription is registered through BaseFragment's addDisposable.
    addDisposable(busSubscription);
  }
}
