package cn.cmgame.billing.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import cn.cmgame.sdk.util.ToastUtil;

/**
 * The wait before a verification code may be asked for again: start() disables the code view and
 * the button, counts 60 seconds down on the code view and then gives both back. A failed request
 * ends the wait at once and shows its message.
 */
public class RechargeWindow {
	private static final int SECONDS = 60;
	private final Context context;
	private final TextView codeView;
	private final CharSequence codeText;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Button button;
	private boolean active = true;
	private int remaining;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (--remaining <= 0) {
				finish();
				return;
			}
			showRemaining();
			handler.postDelayed(this, 1000);
		}
	};

	public RechargeWindow(Context context, TextView codeView, Button button) {
		this.context = context;
		this.codeView = codeView;
		this.codeText = codeView != null ? codeView.getText() : null;
		this.button = button;
	}

	/** An inactive window does not start. */
	public void setActive(boolean active) {
		this.active = active;
	}

	/** Swaps the button; during a wait the new one is disabled and the old one given back. */
	public void setButton(Button button) {
		if (remaining > 0) {
			enable(this.button, true);
			enable(button, false);
		}
		this.button = button;
	}

	public void start() {
		if (!active) {
			return;
		}
		handler.removeCallbacks(tick);
		remaining = SECONDS;
		enable(codeView, false);
		enable(button, false);
		showRemaining();
		handler.postDelayed(tick, 1000);
	}

	public void showError(String code, String message) {
		finish();
		ToastUtil.show(context, TextUtils.isEmpty(message) ? "获取验证码失败，请稍后重试" : message);
	}

	public void handleFailure(String code, String message) {
		showError(code, message);
	}

	public void onRequestFailed(String code, String message) {
		showError(code, message);
	}

	private void showRemaining() {
		if (codeView != null) {
			codeView.setText(remaining + "秒后重新获取");
		}
	}

	private void finish() {
		handler.removeCallbacks(tick);
		remaining = 0;
		if (codeView != null) {
			codeView.setText(codeText);
		}
		enable(codeView, true);
		enable(button, true);
	}

	private static void enable(TextView view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}
}
