package cn.cmgame.sdk.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * 次数记录：每次调用把键下保存的计数加一
 */
public class RecordUtil {

	public static void record(Context context, String key) {
		String count = PrefUtil.getString(context, key);
		int n = 0;
		try {
			n = TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
		} catch (NumberFormatException e) {
		}
		PrefUtil.putString(context, key, String.valueOf(n + 1));
	}
}
