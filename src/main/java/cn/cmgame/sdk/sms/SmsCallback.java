package cn.cmgame.sdk.sms;

/**
 * 短信发送结果，在主线程回调。SmsSender调用onSent/onFailed/onTimeout；
 * onSent默认转给onSendSuccess，onFailed默认转给onSendFailure。
 */
public abstract class SmsCallback {

	public void onSent(String target, String message) {
		onSendSuccess(target, message);
	}

	public void onFailed(String target, String message) {
		onSendFailure(target, message);
	}

	public void onSendSuccess(String target, String message) {
	}

	public void onSendFailure(String target, String message) {
	}

	public void onTimeout() {
	}
}
