/*
 * Logs statistics events: reportEvent forwards to report, which writes only the event map through
 * Logger and does not use the context or extra arguments.
 */
package cn.cmgame.device;

import android.content.Context;

import cn.cmgame.sdk.util.Logger;

import java.util.Map;

/**
 * 统计事件：记录到日志（TAG "EventReporter"），不单独联网
 */
public class EventReporter {
	private static final String TAG = "EventReporter";

	public static void report(Context context, Map<String, String> event, Object extra) {
		// A null map still logs, as the text "event null", because string concatenation turns null
		// into "null".
		Logger.log(TAG, "event " + event);
	}

	public static void reportEvent(Context context, Map<String, String> event, Object extra) {
		report(context, event, extra);
	}
}
