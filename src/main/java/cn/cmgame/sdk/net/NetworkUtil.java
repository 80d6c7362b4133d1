/*
 * Wraps ConnectivityManager, TelephonyManager and system settings in static yes/no checks; a
 * missing system service reads as no network or no SIM rather than throwing.
 */
package cn.cmgame.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 网络与SIM卡状态
 */
public class NetworkUtil {
	// 中国移动的SIM运营商代码
	private static final String[] CMCC_OPERATORS = { "46000", "46002", "46004", "46007", "46008" };

	private static android.net.NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private static int simState(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? TelephonyManager.SIM_STATE_ABSENT : tm.getSimState();
	}

	public static boolean isNetworkAvailable(Context context) {
		// A null context reads as no network; isWifi depends on this check running first, since it
		// then calls activeNetwork again.
		android.net.NetworkInfo info = context == null ? null : activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		// Looks the active network up a second time after the availability check.
		return isNetworkAvailable(context) && activeNetwork(context).getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean hasSimCard(Context context) {
		int state = simState(context);
		// UNKNOWN also counts as no card; locked states such as PIN_REQUIRED count as a card
		// present, though isSimReady is false for them.
		return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
	}

	public static boolean isSimReady(Context context) {
		return simState(context) == TelephonyManager.SIM_STATE_READY;
	}

	@SuppressWarnings("deprecation")
	public static boolean isAirplaneMode(Context context) {
		// From API 17 the setting is read from Settings.Global, before that from Settings.System;
		// an unset value reads as off.
		if (Build.VERSION.SDK_INT >= 17) {
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * SIM卡属于中国移动
	 */
	public static boolean isCmccNetwork(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The whole operator code must equal a listed entry; a null or unlisted code, or no
		// TelephonyManager, gives false.
		String operator = tm == null ? null : tm.getSimOperator();
		if (operator != null) {
			for (String cmcc : CMCC_OPERATORS) {
				if (cmcc.equals(operator)) {
					return true;
				}
			}
		}
		return false;
	}
}
