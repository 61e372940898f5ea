/*
 * Lists the devices the user owns so one can be picked for sharing. createView builds the list
 * once from FList, keeping only devices whose isOwner is true, sets up the adapter and its empty
 * view, and opens MyDevShareListActivity with the chosen device's did on click.
 */
package com.megvii.cubelive.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MyDevShareListActivity;
import com.megvii.cubelive.adapter.ShareMyDevAdapter;
import com.megvii.cubelive.util.CollectionUtils;
import com.megvii.cubelive.util.Predicate;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.model.DeviceInfo;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ShareMyDevFragment extends BaseFragment implements View.OnClickListener {
    private SwipeRecyclerView deviceList;
    private ShareMyDevAdapter adapter;
    /**
     * Returns the owner-only devices from FList; if the filter throws, the error is reported and
     * the empty list made above is returned, which brings up the empty view.
     */
    private List<DeviceInfo> getOwnedDevices(){
        List<DeviceInfo> list = new ArrayList<>();
        try {
            list = CollectionUtils.filter(FList.getInstance().list(), new Predicate<DeviceInfo>() {
                @Override
                public boolean test(DeviceInfo deviceInfo) {
                    return deviceInfo.isOwner(); // 只显示拥有者的设备
                }
            });
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return list;
    }
    private void initEmptyView(){
        // Uses the adapter, so it must run after the adapter is created; the tip text is set on
        // the inflated empty layout.
        adapter.setEmptyView(R.layout.list_empty_view);// 列表为空时显示的背景图
        TextView tip = (TextView) adapter.getEmptyLayout().findViewById(R.id.tv_empty_tip);
        tip.setText(R.string.str42);// 列表为空时显示的文字
    }

    @Override
    public void onResume() {
        super.onResume();
        // This only redraws the list held by the adapter; it does not read FList again, so devices
        // added or removed elsewhere appear only after the view is rebuilt.
        if (!isHidden()) {
            if(adapter != null)
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mInflate = inflater.inflate(R.layout.fragment_my_device, container, false);
        deviceList = mInflate.findViewById(R.id.rv_mydevice_list);
        deviceList.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new ShareMyDevAdapter(getOwnedDevices()); // 注册适配器
        deviceList.setAdapter(adapter);
        initEmptyView(); // 加载列表背景
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent i = new Intent(activity,MyDevShareListActivity.class);
                // The did is read from this fragment's adapter at the clicked position and passed
                // under the key "str_data_did_info".
                i.putExtra("str_data_did_info", ShareMyDevFragment.this.adapter.getData().get(position).getDid());
                startActivity(i);
            }
        });
        return mInflate;
    }

    @Override
    public void onClick(View v) {

    }
}
