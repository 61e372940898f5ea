/*
 * App-wide helpers: alarm labels, phone and email checks, share permissions, logout, device checks
 * before opening a device screen, dialog and screen utilities, and upgrade checks. flag and
 * upgradeChecking are static state shared by all callers. Most methods swallow exceptions and
 * return a default, so their failures are silent.
 */
package com.megvii.cubelive.util;

import com.google.gson.reflect.TypeToken;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.LoginActivity;
import com.megvii.cubelive.bean.SharePermissionInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.tencent.bugly.beta.Beta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppHelper {

	private static boolean flag = false;

	private static Pattern phonePattern = Pattern.compile("^[0-9]{6,15}$");
	private static Pattern emailPattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

	public static boolean getFlag() {
		return flag;
	}

	/**
	 * Codes 21 and 100 share one label. Any unlisted code keeps the unknown label that is set
	 * before the switch.
	 */
	public static String getAlarmTypeName(int alarmType) {
		Context context = MyApplication.getInstance();

		String name = context.getString(R.string.intellect_alarm_msg_type_unkonw);
		try {
			switch(alarmType) {
			case 12: {
				name = context.getString(R.string.intellect_alarm_msg_type_testing);
				break;
			}
			case 14: {
				name = context.getString(R.string.intellect_alarm_msg_type_distinuish);
				break;
			}
			case 16: {
				name = context.getString(R.string.intellect_alarm_msg_type_stanger);
				break;
			}
			case 21:
			case 100: {
				name = context.getString(R.string.intellect_alarm_msg_type_man_in_warn);
				break;
			}
			case 20: {
				name = context.getString(R.string.intellect_alarm_msg_type_man_over_warn);
				break;
			}
            case 22: {
                name = context.getString(R.string.intellect_alarm_msg_type_car_over_warn);
                break;
            }
            case 23: {
	    		name = context.getString(R.string.intellect_alarm_msg_type_car_in_warn);
	    		break;
            }
            default: {
				break;
			}
			}
		}
		catch (Exception e) {
		}

		return name;
	}

	/**
	 * Needs at least three dash-separated parts: "a-b-c" gives "b", but "a-b" gives "" even though
	 * it has a second part.
	 */
	public static String getSecondSegment(String text) {
		String[] array = text.split("-");
		if(array == null || array.length <= 2) {
			return "";
		}
		return array[1];
	}

	/**
	 * Accepts only 6 to 15 ASCII digits and nothing else: "123456" passes, while "12345" and
	 * "+123456" fail. Null fails through the caught exception.
	 */
	public static boolean isValidPhone(String val) {
		try {
			Matcher matcher = phonePattern.matcher(val);
			return matcher.matches();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Never returns null; asset text that cannot be parsed gives an empty list.
	 */
	public static List<SharePermissionInfo> getSharePermissions() {
		String json = AssetUtil.readAssetText(MyApplication.getInstance(), "sharePermission.json");
		List<SharePermissionInfo> list = JsonUtil.fromJson(json, new TypeToken<List<SharePermissionInfo>>() {}.getType());

		if(list == null) {
			list = new ArrayList<>();
		}

		return list;
	}

	/**
	 * Removes the stored user_id, starts LoginActivity in a cleared task and cancels every
	 * notification before finishing. The casts need an Activity context; any other context throws
	 * after the login screen has already been started, and that exception is swallowed.
	 */
	public static void logout(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().remove("user_id").commit();

			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("logOut", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);

			// 清空消息通知
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

			((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			((Activity) context).finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Sorts in place: the list is copied to an array, the array is sorted, and each element is
	 * written back through a ListIterator, so the list needs set but not add or remove. For
	 * example, [3, 1, 2] becomes [1, 2, 3].
	 */
	public static <T extends Comparable<? super T>> void sortList(List<T> list) {
		Object[] a = list.toArray();
		Arrays.sort(a);
		ListIterator<T> iterator = list.listIterator();
		for (int i = 0; i < a.length; i++) {
			iterator.next();
			iterator.set((T) a[i]);
		}
	}

	public static void setFlag(boolean state) {
		flag = state;
	}

	public static boolean isValidEmail(String val) {
		try {
			if(val.length() > 64) {
				return false;
			}

			Matcher matcher = emailPattern.matcher(val);
			return matcher.matches();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks in order that the device is known, that it supports the named permission if one is
	 * given, that the network is up and that the device is online, and stops at the first failure.
	 * Every failure except the permission check shows a toast. An exception during the checks ends
	 * them, and the method then returns true.
	 */
	public static boolean checkDeviceAvailable(Context context, String deviceId, String permission) {
		try {
			DeviceInfo dev = FList.getInstance().getDeviceInfoById(deviceId);
			if(dev == null) {
				ToastUtil.showToast(context, context.getString(R.string.device_no_exit));
				return false;
			}

			if(!TextUtils.isEmpty(permission) && !dev.isSupporPermission(permission)) {
				return false;
			}

			if (!WifiUtils.isNetworkAvailable(context)) {
				ToastUtil.showToast(context, context.getString(R.string.common_net_error));
				return false;
			}

			if (!dev.isOnline()) {
				ToastUtil.showToast(context, context.getString(R.string.device_playback_device_offline));
				return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	public static void keepScreenOn(Activity activity) {
		if(activity == null) {
			return;
		}
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void scrollToPosition(LinearLayoutManager layoutManager, int position) {
		layoutManager.scrollToPositionWithOffset(position, 0);
	}

	/**
	 * Dismisses only a dialog that is showing and whose base context is not a finishing or
	 * destroyed Activity. Any exception, such as a context that is not a ContextWrapper, is
	 * swallowed.
	 */
	public static void dismissDialog(Dialog dialog) {
		try {
			if(dialog != null && dialog.isShowing()) {
				Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
				if(context instanceof Activity) {
					if(((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
						return;
					}
				}
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/* 检测升级 */
	public static boolean upgradeChecking = false;

	/**
	 * With forceCheck true, the call is skipped once upgradeChecking has been set by any earlier
	 * call; with forceCheck false it always proceeds. promptResult decides whether the three Beta
	 * toast texts are set from resources or to null before Beta.checkUpgrade runs.
	 */
	public static void checkUpgrade(boolean promptResult, boolean forceCheck) {
		try {
			if(forceCheck && upgradeChecking) {
				return;
			}

			upgradeChecking = true;

			if(promptResult) {
				Beta.strToastYourAreTheLatestVersion = MyApplication.getInstance().getResources().getString(R.string.strToastYourAreTheLatestVersion);
				Beta.strToastCheckUpgradeError = MyApplication.getInstance().getResources().getString(R.string.strToastCheckUpgradeError);
				Beta.strToastCheckingUpgrade = MyApplication.getInstance().getResources().getString(R.string.strToastCheckingUpgrade);
			} else {
				Beta.strToastYourAreTheLatestVersion = null;
				Beta.strToastCheckingUpgrade = null;
				Beta.strToastCheckUpgradeError = null;
			}

			Beta.checkUpgrade();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 1, 0 or -1 as x is greater than, equal to or less than y; for example,
	 * compareLongs(5, 9) is -1.
	 */
	public static int compareLongs(long x, long y) {
		return (x > y) ? 1 : ((x == y) ? 0 : -1);
	}

}
