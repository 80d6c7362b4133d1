package cn.cmgame.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的本地存储，所有键值都在同一个SharedPreferences文件中。读取不到时返回空串
 */
public class PrefUtil {
	private static final String PREFS_NAME = "cn_cmgame_sdk";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return context == null ? "" : prefs(context).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	public static String getValue(Context context, String key) {
		return getString(context, key);
	}

	public static String loadString(Context context, String key) {
		return getString(context, key);
	}

	public static String readString(Context context, String key, boolean unused) {
		return getString(context, key);
	}

	public static void putValue(Context context, String key, String value) {
		putString(context, key, value);
	}
}
