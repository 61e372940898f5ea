/*
 * Inflates fragment_intellect and makes itself the click listener of the monitoring-message row.
 * The click handler takes no action for that row or for any other id.
 */
package com.megvii.cubelive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.megvii.cubelive.R;

public class IntellectFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout monitorLayout;
    /**
     * 创建视图
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intellect, container, false);
        monitorLayout = (LinearLayout) view.findViewById(R.id.ll_monitoring_message);
        return view;
    }

    @Override
    protected void initViews() {
        // createView must have run first so that monitorLayout is set.
        monitorLayout.setOnClickListener(this);
    }

    /**
     * 监听事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_monitoring_message:
                break;
            default:
                break;
        }
    }
}
