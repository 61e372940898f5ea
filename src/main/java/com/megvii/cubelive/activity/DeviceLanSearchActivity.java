/*
 * Runs a timed LAN device search through the ShakeManager singleton and lets the user pick one
 * found device, which is returned to the caller as DID and IP extras. ShakeManager is given
 * searchHandler, and every search event arrives there. Message 18 carries a JSON packet that is
 * filtered, deduplicated by IP and appended to devices, which DeviceAdapter renders directly. A
 * 15-second MSG_SEARCH_TIMEOUT, rescheduled on each start, decides between showing the list and
 * showing the empty mask with an optional network prompt. When the caller passes a "list" of
 * ChannalInfo, its UIDs replace the FList lookups as the record of already-known devices.
 */
package com.megvii.cubelive.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.FList;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.FavoriteDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceLanSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * These are searchHandler message codes. 100 begins a search cycle, and 120 ends it if no accepted
     * device cancelled it first.
     */
    private static final int MSG_START_SEARCH = 100;
    private static final int MSG_SEARCH_TIMEOUT = 120;
    /**
     * DID_KEY and IP_KEY are the JSON field names read from search packets and also the extra keys
     * of the result intent. DID_KEY is also the label shown in each list row.
     */
    public static final String DID_KEY = "DID";
    public static final String CHUM_KEY = "chum";
    public static final String IP_KEY = "ip";
    public static final String SEPARATOR = ":";
    /**
     * Appended to a found IP to build the FList key checked in the handler.
     */
    public static final String DEFAULT_PORT = "6060";
    private RelativeLayout maskLayout;

    /**
     * Backs the adapter and is only ever appended to, always inside searchHandler on the main thread.
     */
    private List<SearchResult> devices = new ArrayList<SearchResult>();
    private ProgressBar progressBar;// 加载动画
    private DeviceAdapter adapter;
    private ListView listView;
    public List<ChannalInfo> channelList;
    /**
     * Stays null unless the launching intent carries "list". Whether it is null decides which
     * duplicate checks the handler and onItemClick apply.
     */
    public List<String> existingDeviceIds;
    /**
     * Maps each accepted IP to its UID and is used only to drop later packets from the same IP. It
     * is never cleared, so a repeated search keeps rejecting IPs it has already seen.
     */
    private Map<String, String> ipToDid = new HashMap<String, String>();
    private static final String TAG = "DeviceLanSearchActivity";

    private TextView countView;
    private String countFormat;

    private NetworkStateHelper lanChecker = null;
    /**
     * Holds the "notCheckLan" flag that silences the empty-result network prompt.
     */
    private SharedPreferences preferences;

    /**
     * App Indexing API 客户端
     */
    private GoogleApiClient apiClient;

    /**
     * Posts MSG_START_SEARCH instead of touching views, so the UI reset and the timeout scheduling
     * run on searchHandler before the scan starts.
     */
    private void startLanSearch() {
        searchHandler.sendEmptyMessage(MSG_START_SEARCH);
        ShakeManager.getInstance().shaking();
    }

    /**
     * 构建 App Indexing API 的浏览动作
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("DeviceLanSearch Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    /**
     * One list row, holding the UID and IP exactly as they came from a search packet.
     */
    private class SearchResult implements Serializable {
        private String UID, IP;

        public SearchResult(String uid, String ip) {
            this.UID = uid;
            this.IP = ip;
        }

        public String getIP() {
            return IP;
        }

        public String getUID() {
            return UID;
        }

        public void setIP(String ip) {
            this.IP = ip;
        }

        public void setUID(String uid) {
            this.UID = uid;
        }
    }

    /**
     * Reads the activity's devices field directly rather than a copy, so every append must be
     * followed by notifyDataSetChanged.
     */
    private class DeviceAdapter extends BaseAdapter {

        private Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            SearchResult result = devices.get(position);
            if (convertView == null) {
                // Rows are inflated once, and later calls reuse them through the ViewHolder
                // stored as the tag.
                View layout = LayoutInflater.from(context).inflate(R.layout.item_search_device_result, null);
                holder = new ViewHolder();
                holder.uidView = (TextView) layout.findViewById(R.id.tv_uid);
                holder.ipView = (TextView) layout.findViewById(R.id.tv_ip);
                layout.setTag(holder);
                convertView = layout;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.uidView.setText(DID_KEY + SEPARATOR + result.getUID());
            holder.ipView.setText("IP" + SEPARATOR + result.getIP());

            return convertView;
        }

        private final class ViewHolder {
            public TextView uidView;
            public TextView ipView;
        }

    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are dropped before dispatch.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.iv_right_back:
                // Only the count text is cleared. devices and ipToDid keep their entries, so
                // earlier rows stay and the same IPs are not added twice.
                countView.setText("");
                startLanSearch();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending timeout and queued search messages so they cannot touch views after
        // destruction, then stops the scan and detaches searchHandler from the singleton.
        if (null != searchHandler) {
            searchHandler.removeCallbacksAndMessages(null);
        }
        ShakeManager.getInstance().stopShaking();
        ShakeManager.getInstance().setHandler(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String uid = devices.get(position).getUID();
        String ip = devices.get(position).getIP();
        if (!TextUtils.isEmpty(uid)) {
            // With no caller list, FList decides whether the UID is already known. With a caller
            // list, the handler has already excluded those UIDs.
            if (existingDeviceIds == null && FList.getInstance().isDeviceInfo(uid) != null) {
                ToastUtil.showToast(this, getString(R.string.dev_has_been_exist));
            } else {
                Intent intent = new Intent();
                intent.putExtra(DID_KEY, uid);
                intent.putExtra(IP_KEY, ip);
                // -1 is Activity.RESULT_OK. The caller reads the chosen UID and IP from the DID
                // and ip extras.
                setResult(-1, intent);
                finish();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();

        // The client is connected first, and this start is paired with the end call in onStop.
        AppIndex.AppIndexApi.start(apiClient, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(apiClient, getIndexApiAction());

        apiClient.disconnect();
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_lan_search);
    }

    @Override
    public void initData() {
        findViewById(R.id.iv_left_back).setOnClickListener(this);
        findViewById(R.id.iv_right_back).setOnClickListener(this);
        countView = (TextView) findViewById(R.id.acti_lan_search_count);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.lan_search_listview);
        maskLayout = (RelativeLayout) findViewById(R.id.rl_scan_result_mask);
        progressBar = (ProgressBar) findViewById(R.id.window_progressbar);
        adapter = new DeviceAdapter(this);
        listView.setAdapter(adapter);
        Intent intent = getIntent();
        if (intent != null) {
            Serializable serializable = intent.getSerializableExtra("list");
            if (serializable != null) {
                // Each caller-supplied entry contributes its UID to existingDeviceIds.
                channelList = (List<ChannalInfo>) serializable;
                existingDeviceIds = new ArrayList<String>();
                for (ChannalInfo channelInfo : channelList) {
                    String deviceId = channelInfo.getUID();
                    existingDeviceIds.add(deviceId);
                }
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        lanChecker = new NetworkStateHelper(this);
        countFormat = getResources().getString(R.string.acti_lan_search_count);
        // The handler and search time are set before startLanSearch starts shaking, so the
        // first results reach searchHandler. The 15000 here matches the 15000 ms timeout delay.
        ShakeManager.getInstance().setHandler(searchHandler);
        ShakeManager.getInstance().setSearchTime(15000);
        startLanSearch();
    }

    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity.
     * All view updates for the search happen here.
     */
    private Handler searchHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_SEARCH:
                    // Drops any earlier timeout so that back-to-back starts do not end the new
                    // search early.
                    searchHandler.removeMessages(MSG_SEARCH_TIMEOUT);

                    if (maskLayout.getVisibility() == View.VISIBLE) {
                        maskLayout.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    searchHandler.sendEmptyMessageDelayed(MSG_SEARCH_TIMEOUT, 15000);
                    break;
                case MSG_SEARCH_TIMEOUT:
                    // At least one device was found: show the list and the count, and skip the
                    // empty-state path.
                    if (devices == null || devices.size() != 0) {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        countView.setText(String.format(countFormat, devices.size()));
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    // Nothing was found: show the mask and hide the spinner.
                    if (maskLayout.getVisibility() == View.GONE) {
                        maskLayout.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);

                    // 记录手机网络通知不在提醒
                    if (preferences.getBoolean("notCheckLan", false)) {
                        return;
                    }

                    // 检测手机网络是否可用
                    if (lanChecker.isNetworkConnected()) {
                        final FavoriteDialog dialog = new FavoriteDialog(DeviceLanSearchActivity.this,
                                R.style.CommonDialogStyle, R.layout.dialog_close_mobile);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setCancelable(true);
                        dialog.show();
                        dialog.findViewById(R.id.mobile_set).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.mobile_not).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                preferences.edit().putBoolean("notCheckLan", true)
                                        .commit();
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                // Code 17 is received but deliberately ignored.
                case 17:
                    break;
                case 18:// 成功

                    // Expects JSON with "ip", "DID" and an optional "chum". getString throws on a
                    // missing key, and the catch below drops that packet.
                    String responsePacket = msg.obj.toString();

                    if (!TextUtils.isEmpty(responsePacket)) {
                        try {
                            JSONObject resultJSon = new JSONObject(responsePacket);
                            String ip = resultJSon.getString(IP_KEY);
                            String uid = resultJSon.getString(DID_KEY);
                            String chum = resultJSon.optString(CHUM_KEY);

                            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ip)) {
                                // Packets whose UID matches none of these prefix tests are
                                // dropped. A UID that fails the first tests and is shorter than six
                                // characters throws in substring and is dropped by the catch.
                                if (!("ZWYZ".equals(uid.substring(0, 4)) || uid
                                        .substring(0, 5).equalsIgnoreCase("KYPTP") || uid
                                        .substring(0, 6).equalsIgnoreCase("SZWAAA") || uid
                                        .substring(0, 6).contains("NGLS") || uid.substring(0, 6)
                                        .contains("NGL") || uid.substring(0, 6).contains("IOTB"))) {
                                    return;
                                }

                                // With no caller list, three cases are dropped: a UID FList
                                // already holds, a 20-character UID, and an IP already registered.
                                if (existingDeviceIds == null) {
                                    if (FList.getInstance().isLocalDevice(uid)) {
                                        return;
                                    }
                                    if (uid.length() == 20) {
                                        return;
                                    } else if (FList.getInstance().isLocalDevice("p6s---" + ip + SEPARATOR + DEFAULT_PORT)) {
                                        Log.e("test_ip", uid + " " + ip);
                                        return;
                                    }
                                }

                                // The first accepted packet for an IP wins, and later ones are
                                // ignored.
                                if (ipToDid.containsKey(ip)) {
                                    return;
                                }
                                // 若设备IP长度大于15，不允许添加
                                if (ip.length() > 15) {
                                    return;
                                }

                                if (existingDeviceIds != null) {
                                    // UID判重
                                    if (existingDeviceIds.contains(uid)) {
                                        return;
                                    }
                                    // chum 大于 1 的设备不添加
                                    if (chum != null && !chum.equals("")
                                            && Integer.parseInt(chum) > 1) {
                                        return;
                                    }
                                }

                                // The first accepted device cancels the timeout, so the
                                // empty-state path cannot run for this search.
                                searchHandler.removeMessages(MSG_SEARCH_TIMEOUT);
                                progressBar.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                maskLayout.setVisibility(View.GONE);
                                // ipToDid and devices are updated together in the same handler
                                // call, so the IP check and the list never disagree.
                                ipToDid.put(ip, uid);
                                devices.add(new SearchResult(uid, ip));
                                countView.setText(String.format(countFormat, devices.size()));
                                adapter.notifyDataSetChanged();
                            }

                        } catch (Exception e) {
                            // Any parsing failure is reported and the packet is discarded, leaving
                            // the list unchanged.
                            LogUtil.reportException(e);
                        }
                    }

                    break;
            }
        }

        ;
    };
}
