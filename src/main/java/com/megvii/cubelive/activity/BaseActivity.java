/*
 * Base screen that fixes the start-up order in onCreate: restartIfNeeded, no title bar, status bar
 * styling, initContent, back buttons, initViews, then initData. It offers subclasses one loading
 * dialog whose timeout runs on handler and calls an optional FinishCallback. On every resume it
 * renews two RxBus subscriptions that pass device commands to onCmdReceived on the UI thread.
 * createDialogHelper keeps at most one live DialogHelper.
 */
package com.megvii.cubelive.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.welteren.gcd10000.core.global.RecvCmdBean;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.callback.FinishCallback;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.DialogHelper;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppConfig;
import com.megvii.cubelive.rxbus.RxBus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
    public Handler handler = new Handler();
    private Dialog loadingDialog;
    /**
     * Callback from the latest showLoading call; timeoutRunnable runs it after dismissing the
     * dialog.
     */
    private FinishCallback timeoutCallback;

    /**
     * Fires when the showLoading delay passes without a call to dismissLoadingDialog.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissLoadingDialog();
            ToastUtil.showToast(BaseActivity.this, getString(R.string.common_timeout));
            if (timeoutCallback != null) {
                timeoutCallback.onFinished();
            }
        }
    };
    /**
     * Collects every subscription and is disposed only in onDestroy. The two fields below also
     * hold the current subscriptions so each resume can replace them.
     */
    private List<Disposable> disposables = new ArrayList<>();
    private Disposable devCmdSubscription;
    private Disposable connectSubscription;
    private DialogHelper dialogHelper;

    public abstract void initViews();

    public abstract void initData();

    public abstract void initContent(Bundle savedInstanceState);

    /**
     * Hook a subclass overrides. It is called on the UI thread for each RecvCmdBean on
     * "rxbus_dev_cmd" while the subscription is live.
     */
    public void onCmdReceived(RecvCmdBean msg) {

    }

    /**
     * When the global flag is 0, launches SplashActivity with FLAG_ACTIVITY_CLEAR_TASK and this
     * intent's extras. onCreate still goes on afterwards.
     */
    private void restartIfNeeded() {
        int global_flag = AppConfig.getInstance().getGlobalFlag();
        if (global_flag == 0) {
            LogUtil.logDebug("vcLog", "--------------------------restart app  " + BaseActivity.this.getClass().getSimpleName() + "--------------------");
            Intent restartIntent = new Intent(this, SplashActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                restartIntent.putExtras(bundle);
            }
            startActivity(restartIntent);
        }
    }

    /**
     * Each call builds a new dialog and overwrites loadingDialog, so dismissLoadingDialog and
     * isLoadingShowing only see the latest one.
     */
    private void showLoadingDialog() {
        if (loadingDialog != null) {
            AppHelper.dismissDialog(loadingDialog);
        }
        loadingDialog = new Dialog(this, R.style.CommonDialogStyle);
        loadingDialog.setContentView(R.layout.dialog_layout);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Both back views are optional; a layout without them simply gets no listener.
     */
    private void bindBackButtons() {
        ImageView leftBack = (ImageView) findViewById(R.id.iv_left_back);
        if (leftBack != null) {
            leftBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView tvLeftBack = (TextView) findViewById(R.id.tv_left_back);
        if (tvLeftBack != null) {
            tvLeftBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * From Lollipop on, the layout draws behind the status bar, which is painted activity_bg. From
     * M on, the same layout flags are set again. Any exception is only logged.
     */
    private void setStatusBarTransparent() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.activity_bg));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    private void subscribeRxBus() {
        // runOnUiThread moves the handling onto the UI thread whatever thread the RxBus event
        // arrives on.
        devCmdSubscription = RxBus.getInstance().observe("rxbus_dev_cmd", RecvCmdBean.class).subscribe(new Consumer<RecvCmdBean>() {
            @Override
            public void accept(final RecvCmdBean cmd) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCmdReceived(cmd);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }
            }
        });

        addSubscription(devCmdSubscription);

        // The message is a device id. Its status is looked up in FList and passed to
        // onDeviceConnectState.
        connectSubscription = RxBus.getInstance().observe("rxbus_dev_connect_state", String.class).subscribe(new Consumer<String>() {
            @Override
            public void accept(final String msg) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(msg);
                            int deviceStatus = deviceInfo.getStatus();
                            onDeviceConnectState(msg, deviceStatus);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.reportException(e);
                }
            }
        });

        addSubscription(connectSubscription);
    }

    private void onDeviceConnectState(String did, int status) {

    }

    /**
     * Disposes only the two current subscriptions and removes them from disposables.
     */
    private void unsubscribeRxBus() {
        try {
            if (devCmdSubscription != null) {
                devCmdSubscription.dispose();
                disposables.remove(devCmdSubscription);
            }

            if (connectSubscription != null) {
                connectSubscription.dispose();
                disposables.remove(connectSubscription);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Dismisses the old helper's dialogs before replacing it, so dialogs from only one helper stay
     * on screen.
     */
    public DialogHelper createDialogHelper() {
        if (dialogHelper != null) {
            dialogHelper.dismissDialogs();
            dialogHelper = null;
        }

        dialogHelper = new DialogHelper(this);

        return dialogHelper;
    }

    public void dismissLoadingDialog() {
        try {
            // The timeout is removed first so it can't fire and toast after the dialog has already
            // closed.
            handler.removeCallbacks(timeoutRunnable);

            AppHelper.dismissDialog(loadingDialog);
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    public boolean isLoadingShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * Disposed entries stay in the list; isDisposed keeps a second call from disposing them again.
     */
    public void disposeAll() {
        if (disposables != null) {
            for (Disposable disposable : disposables) {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restartIfNeeded();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setStatusBarTransparent();
        // initContent must set the content view first, because bindBackButtons and initViews look
        // up views in it.
        initContent(savedInstanceState);
        bindBackButtons();
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        unsubscribeRxBus();
        disposeAll();
        handler.removeCallbacks(timeoutRunnable);
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // AppHelper's flag is true while this screen is paused and false while it is resumed.
        AppHelper.setFlag(true);
    }

    @Override
    public void onResume() {
        // Unsubscribing first means a resume never leaves two live subscriptions per topic.
        unsubscribeRxBus();
        subscribeRxBus();

        AppHelper.setFlag(false);
        super.onResume();
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public void addSubscription(Disposable disposable) {
        if (disposables == null) {
            disposables = new ArrayList<>();
        }
        disposables.add(disposable);
    }

    /**
     * Fixed 10 s timeout. It replaces any pending timeout and callback, and it always builds a new
     * dialog.
     */
    public void showLoading(FinishCallback callback) {
        try {
            handler.removeCallbacks(timeoutRunnable);

            handler.postDelayed(timeoutRunnable, 10000L);

            timeoutCallback = callback;

            showLoadingDialog();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Converts seconds to milliseconds; for example, 15 gives a 15000 ms delay.
     */
    public void showLoadingWithTimeout(FinishCallback callback, int timeoutInSeconds) {
        try {
            handler.removeCallbacks(timeoutRunnable);

            handler.postDelayed(timeoutRunnable, 1000 * timeoutInSeconds);

            timeoutCallback = callback;

            showLoadingDialog();
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }
}
