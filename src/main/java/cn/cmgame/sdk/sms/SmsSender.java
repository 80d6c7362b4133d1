package cn.cmgame.sdk.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import cn.cmgame.sdk.util.Logger;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通过SmsManager发送短信，按发送回执（sent PendingIntent）报告成功或失败，
 * 超过timeoutMs没有回执时报告超时。
 */
public class SmsSender {
	private static final String TAG = "SmsSender";
	private static final String ACTION_SENT = "cn.cmgame.sdk.sms.SENT";
	private static final AtomicInteger sRequest = new AtomicInteger();

	/**
	 * port &lt; 0 sends a text message; port &gt;= 0 sends a data message to that port.
	 * content is a String or a byte[].
	 */
	public static void send(final Context context, final String target, short port, Object content,
			final SmsCallback callback, int timeoutMs) {
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final String text = content instanceof byte[] ? new String((byte[]) content, Charset.forName("UTF-8"))
				: String.valueOf(content);
		final Handler handler = new Handler(Looper.getMainLooper());
		final boolean[] done = new boolean[1];
		int request = sRequest.incrementAndGet();
		final String action = ACTION_SENT + "." + request;
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (finish(app, this, done)) {
					Logger.log(TAG, "sms to " + target + " result " + getResultCode());
					if (getResultCode() == Activity.RESULT_OK) {
						callback.onSent(target, text);
					} else {
						callback.onFailed(target, text);
					}
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 33) {
			app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.registerReceiver(receiver, new IntentFilter(action));
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (finish(app, receiver, done)) {
					Logger.log(TAG, "sms to " + target + " timed out");
					callback.onTimeout();
				}
			}
		}, timeoutMs);
		PendingIntent sent = PendingIntent.getBroadcast(app, request,
				new Intent(action).setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		try {
			SmsManager sms = SmsManager.getDefault();
			if (port >= 0) {
				byte[] data = content instanceof byte[] ? (byte[]) content : text.getBytes(Charset.forName("UTF-8"));
				sms.sendDataMessage(target, null, port, data, sent, null);
			} else {
				sms.sendTextMessage(target, null, text, sent, null);
			}
		} catch (RuntimeException e) {
			finish(app, receiver, done);
			throw e;
		}
	}

	/**
	 * Returns true only for the first outcome (receipt or timeout) and unregisters the receiver.
	 */
	private static boolean finish(Context app, BroadcastReceiver receiver, boolean[] done) {
		synchronized (done) {
			if (done[0]) {
				return false;
			}
			done[0] = true;
		}
		try {
			app.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
		return true;
	}
}
