/*
 * Shows the channel slots of one device in a pull-to-refresh list and lets the user open, add,
 * edit and delete channels. Startup gets the channel count from the launching intent or from a
 * device-info broadcast. It fills the shared channels list with disabled placeholder entries, then
 * asks the device manager for the channel list and the status list. Broadcast replies overwrite
 * slots by channel index and redraw the adapter. Deletes go out as JSON arrays through
 * setChannelList, and the setSingle and setBatch flags tell the receiver which pending request a
 * set result answers. A timer re-requests the lists after 15 seconds without a request, and a
 * handler drives the wait dialog, its timeout and the end of a pull refresh.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.entity.ChannelStatus;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.widget.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for list refresh, row taps, long presses and toolbar buttons, so every
 * user action lands in the methods below.
 */
public class ChannelsManager extends Activity implements XListView.XListViewListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

	/**
	 * Raw status values as the device reports them; getView and the click handlers compare against
	 * these, while the screen shows the localized str_* texts instead.
	 */
	private final String statusDisabled = "disabled";
	private final String statusConnecting = "connecting";
	private final String statusConnected = "connected";

	/**
	 * Holds a row's child views in the row's tag, so getView looks them up once per inflated row
	 * rather than on every redraw.
	 */
	private class ChannelViewHolder {
		TextView nameText;
		TextView statusText;
		FrameLayout eventImageLayout;
		FrameLayout eventLayout;
		ImageView selectIcon;
		ImageView editIcon;
		TextView uidText;
		TextView ipText;
		LinearLayout uidLayout;
		LinearLayout uidRightLayout;
		LinearLayout ipLayout;
		LinearLayout ipRightLayout;
	}

	/**
	 * Channel count as a decimal string, taken from the "channel_count" extra or later from a
	 * device-info broadcast; null, "" and "0" all mean the count is not known yet.
	 */
	private String channelCount;
	private XListView lv_dev_manager; // 下拉刷新
	private ChannelAdapter adapter;

	private Activity activity;
	private Dialog dialog;
	private ImageView leftImv;
	private ImageView rightImv;
	private TextView tv_top_title;

	/**
	 * Device id from the "did" extra; every device-manager request uses it, and the device-info
	 * branch of the receiver ignores replies for any other id.
	 */
	private String devId;
	/**
	 * One entry per channel slot, built so that the entry at index i has ch equal to i; the
	 * receiver, the adapter and the click handlers all index into it by that number. The whole
	 * list is also handed to the add-channel screen as a Serializable extra.
	 */
	public List<ChannalInfo> channels = Collections
			.synchronizedList(new ArrayList<ChannalInfo>());

	private ImageView delete_all;
	private Button mSelectAll;
	private Button mInverse;
	private LinearLayout mEditToolBar;

	/**
	 * Runs StatusPollTask on its own background thread; it is cancelled and cleared in onDestroy.
	 */
	private Timer timer;
	/**
	 * Broadcast action that, when received, makes the receiver fetch the channel list again.
	 */
	private String setResultAction = "AddChannalByHandActivity_RET_SET_CODEC_CFG_SUCCESS";
	/**
	 * Request codes passed to startActivityForResult for the add-channel and edit-channel screens.
	 */
	private static final int REQUEST_ADD_CHANNEL = 10001;
	private static final int REQUEST_EDIT_CHANNEL = 1001;
	/**
	 * Ch strings of the channels named in the latest status reply; any channel missing from it is
	 * forced to disabled.
	 */
	private List<String> filArray;

	/**
	 * Device type from the device-info broadcast, forwarded to the add-channel screen; it stays
	 * empty until that broadcast arrives.
	 */
	private String deviceType = "";

	/**
	 * Raised just before a single-channel delete is sent and cleared when the set result arrives,
	 * so that result resets the slot at deletePosition.
	 */
	private boolean setSingle = false;
	/**
	 * Raised just before a batch delete is sent; the matching result resets every selected channel
	 * and may leave edit mode.
	 */
	private boolean setBatch = false; // 批量删除的标帜
	/**
	 * -1 means no single delete is pending; it goes back to -1 after a successful single delete.
	 */
	private int deletePosition = -1; // 要删除的item的位置

	/**
	 * Handler message codes: show the wait dialog, time it out, and end a pull refresh.
	 */
	private static final int MSG_SHOW_WAIT_DIALOG = 100;
	private static final int MSG_WAIT_TIMEOUT = 120;
	private static final int MSG_REFRESH_COMPLETE = 10006;

	/**
	 * Wall-clock millis of the last channel-list request. It starts at 0, so the first poll always
	 * requests. StatusPollTask reads it on the timer thread while UI-thread code writes it.
	 */
	private long requestListTime = 0;

	/**
	 * True while the receiver is registered, so onDestroy unregisters it only when
	 * registerStatusReceiver actually ran.
	 */
	private boolean flag = false;

	/**
	 * Localized texts for the three known statuses, loaded once in setupViews and used on every
	 * getView call.
	 */
	private String str_disabled;
	private String str_connecting;
	private String str_connected;

    // 是否处于编辑模式.
    private boolean mInEditMode = false;

    @Override
    public void onClick(View v) {
        // Taps arriving too quickly after the previous one are dropped before any button is
        // handled.
        if(ClickThrottle.isRapidClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btnDeleteAll:
                // The selection holds ch strings of the channels ticked in edit mode; with nothing
                // ticked a hint is shown and no dialog opens.
                List<String> selectChannelArray = adapter.getSelectedChannels();
                if (selectChannelArray == null || selectChannelArray.size() <= 0) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_please_select_channel));
                    return;
                }

                new AlertDialog.Builder(activity)
                        .setMessage(R.string.my_file_management_delect_tip)
                        .setPositiveButton(R.string.common_ok,
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The selection is read again when OK is pressed, because
                                        // it can change while the dialog is open.
                                        JSONArray channelJsonArray = new JSONArray();
                                        List<String> selectChannelArray = adapter.getSelectedChannels();
                                        // 将选中的通道逐个组装成删除请求.
                                        for (String channelStr : selectChannelArray) {
                                            JSONObject jsonObj = new JSONObject();
                                            try {
                                                // Each entry asks the device to delete one channel.
                                                // Only ch and operate carry data, port is fixed at
                                                // "6060", and the other fields are empty strings.
                                                jsonObj.put("ch", "" + channelStr);
                                                jsonObj.put("mode", "");
                                                jsonObj.put("operate", "delete");
                                                jsonObj.put("uid", "");
                                                jsonObj.put("proto", "");
                                                jsonObj.put("username", "");
                                                jsonObj.put("password", "");
                                                jsonObj.put("ipc_address", "");
                                                jsonObj.put("port", "6060");
                                                jsonObj.put("devicename", "");
                                                jsonObj.put("mac", "");

                                                channelJsonArray.put(jsonObj);

                                            } catch (JSONException e) {
                                                // A failing put is reported and that channel is left
                                                // out, while the other channels still go into the
                                                // array.
                                                LogUtil.reportException(e);
                                            }
                                        }

                                        // The flag must be raised before sending so the set-result
                                        // broadcast takes the batch branch. That branch reads the
                                        // selection again, so the selection should not change
                                        // before the reply comes back.
                                        setBatch = true;
                                        setChannelList(channelJsonArray.toString());
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.common_cancel,
                                new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 取消按钮，关闭对话框.
                                        dialog.dismiss();
                                    }

                                }).show();

                break;

            case R.id.btn_inverse_all:
                selectAll(false);
                break;

            case R.id.btn_select_all:
                selectAll(true);
                break;

            case R.id.iv_left_back:
                finish();
                break;

            case R.id.iv_right_back:
                // Edit mode is allowed only if at least one channel is not disabled. For example,
                // with all four slots disabled the toast shows and the mode stays as it is.
                boolean hasChannel = false;
                for ( ChannalInfo info : channels ) {
                    if ( !info.getStatus().equals(statusDisabled) ) {
                        hasChannel = true;
                    }
                }

                if ( !hasChannel ) {
                    Toast.makeText(
                            activity,
                            R.string.no_channel_delete,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // Leaving edit mode hides the delete button and toolbar and brings back the back
                // arrow; entering does the opposite and swaps the edit icon for a cancel icon.
                if( mInEditMode ) {
                    mInEditMode = false;

                    delete_all.setVisibility(View.GONE);

                    rightImv.setBackgroundResource(R.drawable.images_edit_selector);

                    leftImv.setVisibility(View.VISIBLE);
                    mEditToolBar.setVisibility(View.GONE);
                }
                else {
                    mInEditMode = true;

                    delete_all.setVisibility(View.VISIBLE);

                    rightImv.setBackgroundResource(R.drawable.image_cancel);
                    leftImv.setVisibility(View.GONE);
                    mEditToolBar.setVisibility(View.VISIBLE);
                }

                // setEditMode also clears the selection, so every toggle starts with nothing
                // ticked.
                if( adapter != null ) {
                    adapter.setEditMode(mInEditMode);
                }

                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. findViews creates the adapter, and setupViews reads devId and starts
        // the poll timer. The receiver must be registered before the device-info and count
        // requests so their reply broadcasts are caught.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tong_dao_manager);

        findViews();
        setupViews();

        registerStatusReceiver();

        // Asking for device info fills deviceType through the receiver; requestChannelCount may
        // ask again when no count was passed in.
        DevicesManage.getInstance().getDeviceInfo(devId);
        requestChannelCount();

        // 显示等待提示.
        handler.sendEmptyMessage(MSG_SHOW_WAIT_DIALOG);
    }

    @Override
    protected void onDestroy() {
        // The poll timer is cancelled so it stops issuing requests once the activity is gone.
        if( flag ) {
            flag = false;
            unregisterReceiver(receiver);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroy();
    }

	/**
	 * Load-more is turned off in setupViews, so this callback has no work.
	 */
	@Override
	public void onLoadMore() {
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Stamping the request time makes the poller wait a full 15 seconds. The spinner is
		// stopped after 1200 ms whether or not a reply has arrived.
		requestListTime = System.currentTimeMillis();
		requestChannelList();

		handler.sendEmptyMessageDelayed(MSG_REFRESH_COMPLETE, 1200);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the list's pull-to-refresh header, so data rows are shifted by one; for
		// example, the row at position 3 is channels index 2.
		if (position == 0) {
			return;
		}

        int temp = position - 1;

        // In edit mode a tap toggles the tapped channel's ch string in the selection, relying on
        // ch being equal to the index; for example, tapping position 3 toggles "2".
        if( mInEditMode ) {
            String clickedChannel = String.valueOf(temp);
            if( adapter.selectedChannels.contains(clickedChannel) ) {
                adapter.selectedChannels.remove(clickedChannel);
            }
            else {
                adapter.selectedChannels.add(clickedChannel);
            }

            adapter.notifyDataSetChanged();
            return;
        }

		// A disabled slot opens the add screen with its ch, the device id, the whole list and the
		// device type; any other slot opens the edit screen with its ChannalInfo.
		ChannalInfo info = channels.get(temp);
		if (info.getStatus().equals(statusDisabled)) {
			// 进入添加通道页面
            Intent intent = new Intent(activity, AddChannalActivity.class);
            intent.putExtra("ch", info.getCh());
            intent.putExtra("did", devId);
            intent.putExtra("list", (Serializable) channels);
            intent.putExtra("type", deviceType);

            // 跳转到添加通道页面
            startActivityForResult(intent, REQUEST_ADD_CHANNEL);
		} else {
			// 进入编辑通道的页面...
            Intent intent = new Intent(activity, ChannelEditActivity.class);
            intent.putExtra("channelInfo", info);
            intent.putExtra("did", devId);

            startActivityForResult(intent, REQUEST_EDIT_CHANNEL);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		// The header row is not handled, and in edit mode or on a disabled slot the long press is
		// consumed without any action.
		if (position == 0) {
			return false;
		}

        if( this.mInEditMode ) {
            return true;
        }

        List<ChannalInfo> ciList = channels;
        int index = position - 1;
        ChannalInfo ci = ciList.get(index);
        String isOnLine = ci.getStatus();

        if (isOnLine.equals(statusDisabled)) {
            return true;
        } else {
            if (index < channels.size()) {
                // 删除一个通道.
                new AlertDialog.Builder(this)
                        .setMessage(getText(R.string.tips_remove_camera_confirm))
                        .setTitle(getText(R.string.tips_warning))
                        .setPositiveButton(getText(R.string.common_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The index is recomputed from the captured position
                                        // because the dialog callback runs after this method has
                                        // returned.
                                        int temp = position -1;
                                        JSONObject jsonObj = new JSONObject();
                                        try {
                                            jsonObj.put("ch", "" + temp);
                                            jsonObj.put("mode", "");
                                            jsonObj.put("operate", "delete");
                                            jsonObj.put("uid", "");
                                            jsonObj.put("proto", "");
                                            jsonObj.put("username", "");
                                            jsonObj.put("password", "");
                                            jsonObj.put("ipc_address", "");
                                            jsonObj.put("port", "6060");
                                            jsonObj.put("devicename", "");
                                            jsonObj.put("mac", "");

                                            JSONArray jsonArr = new JSONArray();
                                            jsonArr.put(jsonObj);

                                            // setSingle is raised before sending so the result
                                            // takes the single-delete branch. deletePosition is
                                            // set after the send but still before that reply is
                                            // handled, because the receiver runs on the main
                                            // thread only after this callback returns.
                                            setSingle = true;
                                            setChannelList(jsonArr.toString());

                                            // 删除，等成功了再更改UI
                                            deletePosition = temp;
                                        } catch (JSONException e) {
                                            LogUtil.reportException(e);
                                        }

                                        dialog.dismiss();
                                    }

                                })
                        .setNegativeButton(
                                getText(R.string.common_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                return true;
            }
        }

        return false;
	}

    private void setupViews() {
        tv_top_title.setText(R.string.channelList);
        leftImv.setImageResource(R.drawable.top_back_left_selector);
        rightImv.setBackgroundResource(R.drawable.images_edit_selector);

        // Only pull-to-refresh is on; load-more and auto-load stay off.
        lv_dev_manager.setPullRefreshEnable((true));
        lv_dev_manager.setPullLoadEnable(false);
        lv_dev_manager.setAutoLoadEnable(false);// 自动加载
        lv_dev_manager.setXListViewListener(this);
        lv_dev_manager.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA).format(new Date()));
        lv_dev_manager.setAdapter(adapter);

        lv_dev_manager.setOnItemClickListener(this);
        lv_dev_manager.setOnItemLongClickListener(this);
        rightImv.setOnClickListener(this);
        leftImv.setOnClickListener(this);
        // devId and channelCount come from the launch intent; if the count is missing, the
        // device-info broadcast supplies it later.
        Intent intent1 = getIntent();
        if (intent1 != null) {
            devId = intent1.getStringExtra("did");
            channelCount = intent1.getStringExtra("channel_count");
        }

        delete_all.setOnClickListener(this);

        // The first poll runs after 5 seconds and then every 15 seconds, and each run still checks
        // requestListTime before requesting.
        timer = new Timer();
        timer.schedule(new StatusPollTask(), 5000, 15000);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mSelectAll.setOnClickListener(this);
        mInverse.setOnClickListener(this);

        str_disabled = getString(R.string.channel_status_disabled);
        str_connecting = getString(R.string.channel_status_connecting);
        str_connected = getString(R.string.channel_status_connected);

        // Created empty here and refilled by every status reply.
        filArray = new ArrayList<String>();
    }

	/**
	 * 初始化界面
	 */
	private void findViews() {
		lv_dev_manager = (XListView)this.findViewById(R.id.lv_dev_manager); // 设备列表
		leftImv = (ImageView)this.findViewById(R.id.iv_left_back); // 左上角
		rightImv = (ImageView)this.findViewById(R.id.iv_right_back); // 右上角
		tv_top_title = (TextView)this.findViewById(R.id.tv_top_title); // 标题

        // Kept as a field so dialogs, toasts and intents built inside the inner classes have a
        // context.
        activity = this;

		// 初始化adapter, 主要设置Item的Layout.
		adapter = new ChannelAdapter(activity);

		delete_all = (ImageView) findViewById(R.id.btnDeleteAll);

		mSelectAll = (Button) findViewById(R.id.btn_select_all);
		mInverse = (Button) findViewById(R.id.btn_inverse_all);
		mEditToolBar = (LinearLayout) findViewById(R.id.ll_edit_tool_bar);
	}

	// 根据返回的通道数来填充channels列表.
	private void createChannels(String channelCount) {
		// Parses the count and adds one disabled placeholder per slot. For example, "4" yields
		// device names "1" to "4" with ch "0" to "3". A null count gives 0 and only asks for
		// device info again.
		int nCount = 0;
		if( channelCount != null ) {
			nCount = Integer.parseInt(channelCount);
		}
		else if( devId != null ) {
			DevicesManage.getInstance().getDeviceInfo(devId);
		}

        // Placeholders are added only when the list size differs from the count; the real list and
        // statuses are then requested to fill them in.
        if (channels.size() != nCount) {
            for (int i = 0; i < nCount; i++) {
                ChannalInfo tempInfo = new ChannalInfo(String.valueOf(i + 1), "", "", String.valueOf(i), "", "", "", "", statusDisabled);
                channels.add(tempInfo);
            }

            adapter.notifyDataSetChanged();

            // get device list.
            requestChannelList();
        }
	}

	// 获取每个通道的详细信息.
	private void requestChannelList() {
		// The two requests are answered by separate broadcasts. Without devId nothing is requested
		// and only an error is logged.
		if( devId != null ) {
			DevicesManage.getInstance().getChanelList(devId, "all");
			DevicesManage.getInstance().getChanelStatusList(devId, "all");
		}
		else {
			Log.e("Test_getChannelList", "null");
		}
	}

	public void registerStatusReceiver() {
		// Raising the flag lets onDestroy know the receiver needs unregistering.
		flag = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.GET_FRONT_DEVICE_LIST");
		filter.addAction(setResultAction);
		filter.addAction("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST");
		filter.addAction("com.welteren.gcd10000.GET_FRONT_DEVICE_STATUS_LIST");

		// 为了获取设备的类型.
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");

		// 注册接收消息
		registerReceiver(receiver, filter);
	}

	/**
	 * Handles list, status, set-result and device-info broadcasts on the main thread; each branch
	 * updates channels and then redraws through the adapter.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.welteren.gcd10000.GET_FRONT_DEVICE_LIST")) {
                // Any list reply closes the wait dialog. Until placeholders exist there are no
                // slots to fill, so the reply is then dropped.
                AppHelper.dismissDialog(dialog);

				if (channels.size() == 0) {
					return;
				}

				List<ChannalInfo> list = (List<ChannalInfo>) intent
						.getSerializableExtra("list");
				int numChannels = channels.size();
				String chanel;
				String strChannel;

				ChannalInfo ci;
				for (int i = 0; i < list.size(); i++) {
					ci = list.get(i);
					chanel = ci.getCh();
					int c = Integer.parseInt(chanel);

					// Each returned entry replaces the slot named by its ch. For example, with 4
					// slots, ch "2" replaces index 2, while ch "7" is only logged.
					if (c >= 0 && c < numChannels) {
						channels.set(c, ci);
					} else {
						strChannel = "" + c;
						Log.e("Test_errorch", strChannel);
					}
				}

				adapter.notifyDataSetChanged();
			} else if (action.equals(setResultAction)) {
				// 设置成功后重新获取通道列表.
				requestListTime = System.currentTimeMillis();
				// Resetting requestListTime keeps the poller from repeating this request within
				// the next 15 seconds.
				requestChannelList();
			} else if (action.equals("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST")) {
                // 设置完成后，相应地更新通道
                if (setSingle) {
                    // On "ok" the deleted slot goes back to a disabled placeholder shaped like
                    // those from createChannels. Each known error text shows its own toast, and
                    // any other result is ignored.
                    setSingle = false;

                    String result = intent.getStringExtra("result");
                    if (result.equals("ok")) {
                        if (deletePosition != -1) {
                            ChannalInfo temp = new ChannalInfo(String.valueOf(deletePosition + 1), "", "", String.valueOf(deletePosition), "", "", "", "", "disabled");
                            channels.set(deletePosition, temp);
                            deletePosition = -1;
                            adapter.notifyDataSetChanged();
                        }
                    } else if (result.equals("auth failure")) {
                        Toast.makeText(activity, R.string.channel_validation_errors, Toast.LENGTH_LONG).show();
                    } else if (result.equals("Invalid channel")) {
                        Toast.makeText(activity, R.string.Wrong_channel_number, Toast.LENGTH_LONG).show();
                    } else if (result.equals("other error")) {
                        Toast.makeText(activity, R.string.device_add_fail, Toast.LENGTH_LONG).show();
                    }
                } else if(setBatch) {
                    // 批量删除后，将相应的数据进行更改一下.
                    List<String> selectedList = adapter.getSelectedChannels();

                    setBatch = false;

                    int tempPos = 0;
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        for (String chStr : selectedList) {
                            tempPos = Integer.parseInt(chStr);
                            ChannalInfo temp = new ChannalInfo(String.valueOf(tempPos + 1), "", "", chStr, "", "", "", "", "disabled");
                            channels.set(tempPos, temp);
                        }
                    } else {
                        Toast.makeText(activity, R.string.device_add_fail, Toast.LENGTH_LONG).show();
                    }

                    // isAllDisabled also clears the selection and redraws. If no active channel
                    // remains, edit mode is left the same way the toggle button leaves it.
                    boolean kb = adapter.isAllDisabled();

                    if (kb) {
                        mInEditMode = false;
                        delete_all.setVisibility(View.GONE);
                        rightImv.setBackgroundResource(R.drawable.images_edit_selector);
                        adapter.setEditMode(mInEditMode);

                        mEditToolBar.setVisibility(View.GONE);
                        leftImv.setVisibility(View.VISIBLE);
                    }

                } else {
                    // A set result with neither flag raised was not started here, so the list is
                    // fetched again.
                    requestListTime = System.currentTimeMillis();
                    requestChannelList();
                }

            } else if( action.equals("com.welteren.gcd10000.GET_FRONT_DEVICE_STATUS_LIST") ) {
                // Statuses can only be applied once placeholder slots exist.
                if (channels.size() == 0) {
                    return;
                }

                List<ChannelStatus> statusList = (List<ChannelStatus>)intent.getSerializableExtra("list");

                // 记录本次返回状态的通道，未返回的通道设置成disabled.
                filArray.clear();

                // Each reported status is applied by index, and that slot's device name is reset
                // to index plus one. Then every channel whose ch was not reported is set to
                // disabled. For example, with 4 slots and statuses for "0" and "2", slots 1 and 3
                // become disabled.
                int channelIndex = 0;
				for ( ChannelStatus status : statusList ) {
                    channelIndex = Integer.parseInt(status.getCh());
                    if (channelIndex < 0 || channelIndex >= channels.size()) {
                        Log.e("Test_errorch", "" + channelIndex);
                        continue;
                    }

                    channels.get(channelIndex).setStatus(status.getStatus());
                    channels.get(channelIndex).setDeviceName(String.valueOf(channelIndex + 1));

                    filArray.add(status.getCh());
				}

				for ( ChannalInfo ci : channels ) {
					if ( !filArray.contains(ci.getCh()) ) {
						ci.setStatus(statusDisabled);
					}
				}

				adapter.notifyDataSetChanged();
			} else if (action.equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
				String didStr = intent.getStringExtra("DID");
				// Only the reply for this device counts. deviceType is always updated, but the
				// count is taken only while no slots exist, and a usable count builds them through
				// requestChannelCount.
				if (didStr != null && didStr.equals(devId)) {
					String chStr = intent.getStringExtra("channel");
					deviceType = intent.getStringExtra("dev_type");
					Log.e("dev__", "devType:" + deviceType);
					if (channels.size() == 0) {
						channelCount = chStr;
						if (chStr != null && !chStr.equals("") && !chStr.equals("0")) {
							requestChannelCount();
						}
					}
				}
			}
		}
	};

	private void requestChannelCount() {
		// Builds the slots from a known count, otherwise asks the device for its info. The
		// device-info branch of the receiver calls back here once a non-zero count arrives, so
		// slots are built at most once from either source.
		if (channelCount != null && !(channelCount.equals(""))
				&& !(channelCount.equals("0"))) {
			createChannels(channelCount);
		} else {
			DevicesManage.getInstance().getDeviceInfo(devId);
		}
	}

	/**
	 * ListView适配器
	 */
	private class ChannelAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private boolean editMode;
		/**
		 * Ch strings ticked in edit mode; onItemClick and selectAll change it directly, bypassing
		 * the adapter's methods.
		 */
		private List<String> selectedChannels;

		public ChannelAdapter(Context mContext) {
			this.editMode = false;
			inflater = LayoutInflater.from(mContext);
			selectedChannels = new ArrayList<String>();
		}

		/**
		 * Clearing the selection and redrawing happen as side effects. The result is true when
		 * every channel is disabled, and an empty list also counts as all disabled.
		 */
		public boolean isAllDisabled() {
			selectedChannels.clear();

			boolean kb = true;

			for ( ChannalInfo info : channels ) {
				if ( !info.getStatus().equals(statusDisabled) ) {
					kb = false;

					break;
				}
			}

			notifyDataSetChanged();
			return kb;
		}

		@Override
		public int getCount() {
			return channels == null ? 0 : channels.size();
		}

		@Override
		public Object getItem(int position) {
			return channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse their tagged holder, so every visibility and text must be set
            // below for both branches, or a row would keep a previous channel's state.
            final ChannalInfo info = channels.get(position);

			ChannelViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_listview_chanel, null);
				holder = new ChannelViewHolder();
                holder.statusText = (TextView) convertView.findViewById(R.id.tv_dev_status);
                holder.eventLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_dev_name);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.id_item_select);
				holder.editIcon = (ImageView) convertView.findViewById(R.id.jump2edit);
				holder.eventImageLayout = (FrameLayout) convertView.findViewById(R.id.eventImage);

				holder.uidText = (TextView) convertView.findViewById(R.id.tv_dev_uid);
				holder.ipText = (TextView) convertView.findViewById(R.id.tv_dev_ip);

				holder.uidLayout = (LinearLayout) convertView.findViewById(R.id.liner_dev_uid);
				holder.ipLayout = (LinearLayout) convertView.findViewById(R.id.liner_dev_ip);

				holder.uidRightLayout = (LinearLayout) convertView.findViewById(R.id.liner_dev_uid_right);
				holder.ipRightLayout = (LinearLayout) convertView.findViewById(R.id.liner_dev_ip_right);

				convertView.setTag(holder);
			} else {
                holder = (ChannelViewHolder) convertView.getTag();
            }

			if (holder != null) {
				holder.nameText.setText(info.getDeviceName());

				// Known raw statuses map to localized text; any other value shows the generic
				// other-error text.
				String status = info.getStatus();
                if (status.equals(statusDisabled)) {
                    holder.statusText.setText(str_disabled);
                } else if (status.equals(statusConnecting)) {
                    holder.statusText.setText(str_connecting);
                } else if (status.equals(statusConnected)) {
                    holder.statusText.setText(str_connected);
				} else if (status.equals("user name or password error")) {
					holder.statusText.setText(getString(R.string.device_list_wrong_pwd));
				} else if (status.equals("network exception")) {
					holder.statusText.setText(getString(R.string.channel_status_network_exception));
				} else if (status.equals("network disconnect")) {
					holder.statusText.setText(getString(R.string.channel_status_disconnected));
				} else if (status.equals("get config failed")) {
                    holder.statusText.setText(getString(R.string.channel_status_get_config_failed));
                } else if (status.equals("ip confilict")) {
					holder.statusText.setText(getString(R.string.channel_status_ip_confilict));
				} else if (status.equals("unsupport")) {
					holder.statusText.setText(getString(R.string.channel_status_unsupport));
				}else {
					holder.statusText.setText(getString(R.string.channel_status_other_error));
				}

				// Outside edit mode the row's event area opens the add screen for a disabled slot
				// and otherwise shows a hint toast. It reads channels at click time, not the info
				// captured when the row was drawn.
				if (editMode == false) {
					holder.eventLayout.setClickable(true);

					holder.selectIcon.setVisibility(View.GONE);
					holder.eventImageLayout.setVisibility(View.GONE);

					holder.eventLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 点击跳到添加通道的界面.
                            if (channels.get(position).getStatus().equals(statusDisabled)) {
                                Intent intent = new Intent(activity, AddChannalActivity.class);
                                intent.putExtra("ch", channels.get(position).getCh());
                                intent.putExtra("did", devId);
                                intent.putExtra("list", (Serializable) channels);
                                intent.putExtra("type", deviceType);

                                // 跳转到添加通道页面
                                startActivityForResult(intent, REQUEST_ADD_CHANNEL);
                            }
                            else {
                                Toast.makeText(activity, R.string.jump2addChannelInformation, Toast.LENGTH_LONG).show();
                            }
						}
					});
				} else {
					// 先设置选框的显示问题.
					if (this.selectedChannels.contains(info.getCh())) {
						// In edit mode the checkbox drawable follows the selection, and the
						// checkbox and event image appear only for channels that are not disabled.
						holder.selectIcon.setBackgroundResource(R.drawable.img_checkbox);
					} else {
						holder.selectIcon.setBackgroundResource(R.drawable.img_checkbox_press);
					}

					// 然后设置选框和事件图标的显示问题.
                    if (channels.get(position).getStatus().equals(statusDisabled)) {
						holder.selectIcon.setVisibility(View.GONE);
						holder.eventImageLayout.setVisibility(View.GONE);
					} else {
						holder.selectIcon.setVisibility(View.VISIBLE);
						holder.eventImageLayout.setVisibility(View.VISIBLE);
					}

					// 在编辑状态取消点击事件.
					holder.eventLayout.setClickable(false);
				}

				// uid和ip都为空时显示事件布局.
                if (channels.get(position).getUID().equals("") && channels.get(position).getIp().equals("")) {
					// The event area shows only for slots with neither UID nor IP, and never in
					// edit mode.
					holder.eventLayout.setVisibility(View.VISIBLE);
				}
                else {
					holder.eventLayout.setVisibility(View.GONE);
				}

				// 编辑状态下隐藏.
				if( editMode ) {
					holder.eventLayout.setVisibility(View.GONE);
				}

                // The UID and IP rows each hide when their value is empty.
                holder.uidText.setText(info.getUID());
                holder.ipText.setText(info.getIp());

                // 如果没有uid不显示.
                if (info.getUID().equals("")) {
                    holder.uidLayout.setVisibility(View.GONE);
                    holder.uidRightLayout.setVisibility(View.GONE);
                } else {
                    holder.uidLayout.setVisibility(View.VISIBLE);
                    holder.uidRightLayout.setVisibility(View.VISIBLE);
                }

                // 如果没有ip,也不显示.
                if( info.getIp().equals("") ) {
                    holder.ipLayout .setVisibility(View.GONE);
                    holder.ipRightLayout.setVisibility(View.GONE);
                }
                else {
                    holder.ipLayout.setVisibility(View.VISIBLE);
                    holder.ipRightLayout.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
		}

		public void setEditMode(boolean edit) {
			// Every mode change clears the selection before redrawing.
			this.selectedChannels.clear();
			this.editMode = edit;

			notifyDataSetChanged();
		}

		public List<String> getSelectedChannels() {
			// Returns the live list rather than a copy, so callers see later changes and clearing.
			return this.selectedChannels;
		}
	}

    /**
	 * 全选和反选的操作.
	 */
	private void selectAll(boolean isAll) {
		// Invert flips each non-disabled channel in or out of the selection and leaves disabled
		// ones alone. For example, selection {"0"} over active "0" and "1" plus disabled "2"
		// becomes {"1"}.
		if ( !isAll ) {
			for ( ChannalInfo info : channels ) {
				// 遍历channel列表的选中项.
				if ( adapter.selectedChannels.contains(info.getCh()) ) {
					if ( !info.getStatus().equals(statusDisabled) ) {
						adapter.selectedChannels.remove(info.getCh());
					}
				} else {
					if ( !info.getStatus().equals(statusDisabled) ) {
						adapter.selectedChannels.add(info.getCh());
					}
				}
			}
		} else {
			// Select-all adds each non-disabled ch that is not already selected, so no duplicates
			// appear.
			for ( ChannalInfo info : channels ) {
				if ( !adapter.selectedChannels.contains(info.getCh()) ) {
					if ( !info.getStatus().equals(statusDisabled) ) {
						adapter.selectedChannels.add(info.getCh());
					}
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	private void setChannelList(String param) {
        // Sends the JSON array for all channels of the device; the outcome comes back as the
        // set-result broadcast handled in the receiver.
        DevicesManage.getInstance().setChanelList(devId, "all", param);
    }

    // 超过15秒未请求时重新获取通道列表.
    class StatusPollTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer thread and requests only when 15 seconds have passed since the
            // last request. For example, a pull refresh at 10 s makes the poll at 20 s skip and
            // the poll at 35 s fire.
            if ( (System.currentTimeMillis() - requestListTime) >= 1000 * 15 ) {
                requestChannelList();

                requestListTime = System.currentTimeMillis();
            }
        }

    }

	/**
	 * Runs on the main thread, so the dialog, toasts and list view can be touched here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_WAIT_DIALOG:
					// The dialog is created once and reused. It cannot be cancelled, so only a
					// list reply or the timeout closes it.
					if( dialog == null ) {
						dialog = new Dialog(activity, R.style.CommonDialogStyle);
						dialog.setContentView(R.layout.dialog_layout);
						dialog.getWindow().setBackgroundDrawableResource(R.color.cache);
						dialog.setCancelable(false);
					}

					dialog.show();

					// 同时要启动一个定时器.
					handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
							// If the dialog is still visible after 5 seconds, no list reply has
							// come, so the timeout message is sent.
							if( dialog.isShowing() ) {
								handler.sendEmptyMessage(MSG_WAIT_TIMEOUT);
							}
						}
					}, 5000);
					break;

				case MSG_WAIT_TIMEOUT:
					// The toast and dismissal happen only if a list reply has not already closed
					// the dialog.
					if ( dialog.isShowing() ) {
						Toast.makeText(activity, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
						AppHelper.dismissDialog(dialog);
					}
					break;

			case MSG_REFRESH_COMPLETE:
				// Stops the pull header and stamps the refresh time in the same format setupViews
				// uses.
				lv_dev_manager.stopRefresh();
				lv_dev_manager.stopLoadMore();
				lv_dev_manager.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
				break;
			}
		}
	};
}
