/*
 * Builds, once on class load, an ordered list of settings intents, each paired with its own
 * request code. Most entries are added without checking that their target exists, so callers
 * filter with canResolve before calling launch on an Activity. The static initializer reads
 * MyApplication.app, so that field must be set before this class is first touched; otherwise
 * initialization fails and the class cannot be used.
 */
package com.megvii.cubelive.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.megvii.cubelive.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Intents that open system or vendor settings for battery optimization and auto-start.
 */
public class PowerWhitelistIntent {

    /**
     * Filled by the static initializer in the order entries are added. The list is public and
     * mutable, so anything appended later also reaches callers.
     */
    public static final List<PowerWhitelistIntent> shortcuts = new ArrayList<>();

    public Intent intent;
    public int requestCode;

    PowerWhitelistIntent(Intent intent, int requestCode) {
        this.intent = intent;
        this.requestCode = requestCode;
    }

    static {
        // On API level N and above, the system prompt to ignore battery optimizations comes first,
        // and only when the app is not already exempt. The package: URI names this app as the one
        // to exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!((PowerManager) MyApplication.app.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(MyApplication.app.getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + MyApplication.app.getPackageName()));
                shortcuts.add(new PowerWhitelistIntent(intent, 98));
            }
        }

        // The remaining entries target settings screens by action or by explicit component. They
        // are added on every device, because whether each one exists is checked later by
        // canResolve.
        Intent intent = new Intent();
        intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
        shortcuts.add(new PowerWhitelistIntent(intent, 99));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 100));

        intent = new Intent();
        intent.setAction("miui.intent.action.OP_AUTO_START");
        intent.addCategory("android.intent.category.DEFAULT");
        shortcuts.add(new PowerWhitelistIntent(intent, 101));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 102));

        // This entry alone is checked now. getLaunchIntentForPackage returns null when that
        // package has no launchable activity, and only a non-null intent is kept.
        intent = MyApplication.app.getPackageManager().getLaunchIntentForPackage("com.samsung.android.sm");
        if (intent != null) {
            shortcuts.add(new PowerWhitelistIntent(intent, 103));
        }

        intent = new Intent();
        intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 107));

        intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", MyApplication.app.getPackageName());
        shortcuts.add(new PowerWhitelistIntent(intent, 104));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 105));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 106));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 109));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.gionee.softmanager", "com.gionee.softmanager.MainActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 110));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 111));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.BackgroundAppManageActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 112));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.yulong.android.security", "com.yulong.android.seccenter.tabbarmain"));
        shortcuts.add(new PowerWhitelistIntent(intent, 113));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.lenovo.security", "com.lenovo.security.purebackground.PureBackgroundActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 114));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.lenovo.powersetting", "com.lenovo.powersetting.ui.Settings$HighPowerApplicationsActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 115));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.zte.heartyservice", "com.zte.heartyservice.autorun.AppAutoRunManager"));
        shortcuts.add(new PowerWhitelistIntent(intent, 116));

        intent = new Intent();
        intent.setComponent(new ComponentName("com.zte.heartyservice", "com.zte.heartyservice.setting.ClearAppSettingsActivity"));
        shortcuts.add(new PowerWhitelistIntent(intent, 117));
    }

    /**
     * Asks the package manager for activities that match the intent with MATCH_DEFAULT_ONLY.
     * Returns true when at least one matches.
     */
    public boolean canResolve() {
        List<ResolveInfo> list = MyApplication.app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * Starts the intent so a result comes back to the activity. An exception, such as having no
     * matching activity, is reported and swallowed, so the caller never learns that the launch
     * failed.
     */
    public void launch(Activity activity) {
        try {
            activity.startActivityForResult(intent, 4369);
        } catch(Exception e) {
            LogUtil.reportException(e);
        }
    }

}
