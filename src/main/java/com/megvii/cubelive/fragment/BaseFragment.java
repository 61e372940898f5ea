/*
 * Base of the app's fragments. onCreateView builds the view through createView; once it stands
 * in its container, onViewCreated runs initViews and initData. The activity field holds the host from onAttach. Like BaseActivity, it
 * renews two RxBus subscriptions on every resume and passes device commands to onDeviceCmd and
 * connection changes to onConnectStateChanged on the UI thread; they and the subscriptions given
 * to addDisposable are disposed in onDestroy. showLoading and dismissLoading use the host
 * BaseActivity's loading dialog.
 */
package com.megvii.cubelive.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.welteren.gcd10000.core.global.RecvCmdBean;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.activity.BaseActivity;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.rxbus.RxBus;
import com.megvii.cubelive.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    private List<Disposable> disposables = new ArrayList<>();
    private Disposable devCmdSubscription;
    private Disposable connectSubscription;

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Runs after createView, so the views it found are set.
     */
    protected void initViews() {
    }

    /**
     * Runs after initViews.
     */
    protected void initData() {
    }

    /**
     * Called on the UI thread for each RecvCmdBean on "rxbus_dev_cmd" while resumed.
     */
    public void onDeviceCmd(RecvCmdBean cmd) {
    }

    /**
     * Called on the UI thread with a device id from "rxbus_dev_connect_state" and its status in FList.
     */
    public void onConnectStateChanged(String did, int status) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the view stands in its container by now, so views looked up through the activity are found
        initViews();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        unsubscribeRxBus();
        subscribeRxBus();
    }

    @Override
    public void onDestroy() {
        unsubscribeRxBus();
        for (Disposable disposable : disposables) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        super.onDestroy();
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public void showLoading(FinishCallback callback) {
        ((BaseActivity) activity).showLoading(callback);
    }

    public void dismissLoading() {
        ((BaseActivity) activity).dismissLoadingDialog();
    }

    private void subscribeRxBus() {
        devCmdSubscription = RxBus.getInstance().observe("rxbus_dev_cmd", RecvCmdBean.class).subscribe(new Consumer<RecvCmdBean>() {
            @Override
            public void accept(final RecvCmdBean cmd) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceCmd(cmd);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }
            }
        });
        addDisposable(devCmdSubscription);

        connectSubscription = RxBus.getInstance().observe("rxbus_dev_connect_state", String.class).subscribe(new Consumer<String>() {
            @Override
            public void accept(final String did) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
                            onConnectStateChanged(did, deviceInfo.getStatus());
                        }
                    });
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }
            }
        });
        addDisposable(connectSubscription);
    }

    private void unsubscribeRxBus() {
        if (devCmdSubscription != null) {
            devCmdSubscription.dispose();
        }
        if (connectSubscription != null) {
            connectSubscription.dispose();
        }
    }
}
