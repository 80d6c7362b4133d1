/*
 * Lets the user bind a phone number (type "3") or, for any other type, an email address. The typed
 * address is checked for format, then a verification code is requested, with a progress indicator
 * shown until the reply arrives. When the request succeeds, SmsCodeCommitView is pushed onto the
 * host dialog with the account, type, user info, StartView, bind callback and handler.
 * setBindCallback and setHandler must be called before that success to be passed on.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

/**
 * Binds a phone ("3") or an email ("2") to the account: the address is entered here, a code is
 * sent to it, then SmsCodeCommitView commits the code with the same user, StartView, callback
 * and handler.
 */
public class BindView extends BaseView {

	private static final String TAG = "BindView";

	private String accountType;
	private DataMap userInfo;
	private StartView startView;
	private LoginRuleCallback bindCallback;
	private Handler mHandler;
	private boolean finishWithMessage;
	private EditText accountInput;

	public BindView(Context context, String type, DataMap userInfo, StartView startView) {
		super(context);
		this.accountType = type;
		this.userInfo = userInfo;
		this.startView = startView;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		buildPage();
	}

	/**
	 * This single test drives the title, labels, input type, validation rule, error text and send
	 * call, so every type other than "3" follows the email path.
	 */
	private boolean isPhone() {
		return "3".equals(accountType);
	}

	private void buildPage() {
		String title = isPhone() ? "绑定手机" : "绑定邮箱";
		if (isLandscape) {
			addView(createLandscapeTitle(title));
			addView(createDivider(true, UiDimens.DIVIDER_COLOR, UiDimens.SPACING_MEDIUM));
		} else {
			addView(createHeader());
			addView(createPortraitTitle(title));
			addView(createDivider(true, UiDimens.DIVIDER_COLOR, UiDimens.SPACING_XLARGE));
		}
		LinearLayout form = createLayout(true, true, isLandscape ? Gravity.CENTER : Gravity.LEFT, UiDimens.SPACING_HUGE);
		form.addView(createText(isPhone() ? "手机号码" : "邮箱地址", Color.BLACK, UiDimens.FONT_SIZE_16));
		// Landscape gives the field and the button half the row (0.5f); portrait gives them the
		// full width.
		accountInput = createInput(isPhone() ? "请输入移动手机号码" : "请输入邮箱地址", isLandscape ? 0.5f : 1.0f);
		accountInput.setInputType(isPhone() ? InputType.TYPE_CLASS_PHONE
				: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		form.addView(accountInput);
		form.addView(createDivider(true, Color.TRANSPARENT, UiDimens.SPACING_XLARGE));
		form.addView(createButton("获取验证码", isLandscape ? 0.5f : 1.0f, new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestCode();
			}
		}));
		addView(form);
	}

	/** 与 SmsCodeCommitView 相同：有 ub 时用 ub，否则用客户端凭证 */
	private void requestCode() {
		// Surrounding spaces are stripped before validation, and the trimmed text is what is sent
		// and passed on.
		final String account = accountInput.getText().toString().trim();
		if (isPhone() ? !Logger.isValidPhone(account) : !Logger.isValidEmail(account)) {
			ToastUtil.show(mContext, isPhone() ? "请输入移动手机号码" : "邮箱地址无效,请重新输入您的邮箱地址。");
			return;
		}
		// The ub is null both when there is no user info and when the map has no "ub" entry.
		String ub = userInfo == null ? null : userInfo.get("ub");
		ResultCallback callback = new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				// The commit view opens only after the server has accepted the send request, so a
				// failed send leaves the user on this page.
				hideProgress();
				openCommitView(account);
			}

			@Override
			public void onFailure(String code, String message) {
				hideProgress();
				Logger.log(TAG, "send code failed: " + code + " " + message);
				ToastUtil.show(mContext, TextUtils.isEmpty(message) ? "获取验证码失败，请稍后重试！" : message);
				// The bind callback hears the server's message even when it is empty and the toast
				// falls back to the default text.
				if (bindCallback != null) {
					bindCallback.onFailure(message);
				}
			}
		};
		showProgress("正在处理...", false);
		// Both branches reach the same getSmsCode request in ApiClient, so the phone and email
		// paths differ only in validation and wording.
		if (isPhone()) {
			ApiClient.sendSmsCode(account, ub == null ? LoginManager.getClientVoucher() : "", ub == null ? "" : ub, callback);
		} else {
			ApiClient.sendEmailCode(account, ub == null ? LoginManager.getClientVoucher() : "", ub == null ? "" : ub, callback);
		}
	}

	private void openCommitView(String account) {
		Bundle params = new Bundle();
		params.putString(SmsCodeCommitView.BUNDLE_KEY_ACCOUNT, account);
		params.putString(SmsCodeCommitView.BUNDLE_KEY_ACCOUNT_TYPE, accountType);
		// The commit view gets the same bind callback, so the caller learns the final result from
		// there.
		SmsCodeCommitView view = new SmsCodeCommitView(mContext, params, userInfo, startView, bindCallback);
		// The handler and its finish flag are passed on only when setHandler supplied one.
		if (mHandler != null) {
			view.setHandler(finishWithMessage, mHandler);
		}
		hostDialog.pushView(view);
	}

	public void setBindCallback(LoginRuleCallback callback) {
		bindCallback = callback;
	}

	/** 传给验证码页：绑定成功后发送消息给该 handler */
	public void setHandler(boolean finish, Handler handler) {
		mHandler = handler;
		finishWithMessage = finish;
	}
}
