/*
 * Lets a user reset a forgotten password after proving control of the phone or email bound to the
 * account, then optionally logs them in again. The constructor calls init() before building the
 * form, so a verification code is requested as soon as the view is created, and buildForm starts
 * the link's countdown to match. sendPhoneCode and sendEmailCode store the client voucher in
 * sessionToken, which submitReset later passes to both checkVerifyCode and setNewPassword. After a
 * successful reset, a view with a startView logs in with the new password and checks phone
 * binding; without one it returns to LoginAccountView.
 */
package cn.cmgame.billing.ui;

import static cn.cmgame.billing.util.UiDimens.BASE_WIDTH;
import static cn.cmgame.billing.util.UiDimens.BUTTON_TEXT_SIZE;
import static cn.cmgame.billing.util.UiDimens.HEADER_SPACING;
import static cn.cmgame.billing.util.UiDimens.LINK_COLOR;
import static cn.cmgame.billing.util.UiDimens.SPACING_HUGE;
import static cn.cmgame.billing.util.UiDimens.SPACING_LARGE;
import static cn.cmgame.billing.util.UiDimens.SPACING_MEDIUM;
import static cn.cmgame.billing.util.UiDimens.SPACING_XLARGE;
import static cn.cmgame.billing.util.UiDimens.TEXT_SIZE;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.RechargeWindow;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

public class ResetPwdView extends BaseView {

	private static final String TAG = "ResetPwdView";
	private DataMap userInfo;
	private RechargeWindow countdownTimer;
	/**
	 * Set only by the send methods; stays null if no code was ever requested, for example when
	 * accounttype is neither "2" nor "3".
	 */
	private String sessionToken;
	/**
	 * Null selects the plain return-to-login path after a reset instead of the automatic login.
	 */
	private StartView startView;

	public ResetPwdView(Context context, DataMap userInfo, StartView startView) {
		super(context);
		this.userInfo = userInfo;
		this.startView = startView;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		// init() runs before buildView(), so the code request starts before the form exists.
		init();
		buildView();
	}

	private void init() {
		String type = userInfo.get("accounttype");
		// Only "3" (phone) and "2" (email) trigger a request; any other type sends nothing and
		// leaves sessionToken unset.
		if ("3".equals(type)) {// 手机
			String tel = userInfo.get("accountname");
			sendPhoneCode(tel);
		} else if ("2".equals(type)) {// 邮箱
			String email = userInfo.get("accountname");
			sendEmailCode(email);
		}
	}

	@Override
	public void buildWithoutHeader() {
		addView(createTitleBar("重置密码"));
		addView(createSpacer(true, HEADER_SPACING, SPACING_MEDIUM));
		LinearLayout layout = buildForm();
		addView(layout);
	}

	@Override
	public void buildWithHeader() {
		addView(createTopBar());
		addView(createHeaderTitle("重置密码"));
		addView(createSpacer(true, HEADER_SPACING, SPACING_XLARGE));
		LinearLayout layout = buildForm();
		addView(layout);
	}

	private LinearLayout buildForm() {
		LinearLayout layout = createContainer(true, true, isLandscape ? Gravity.CENTER : Gravity.LEFT, SPACING_XLARGE);
		TextView labelAccountName = createLabel(Logger.format("账号：\u3000{0}", new String[] { userInfo.get("accountname") }), Color.BLACK,
				TEXT_SIZE);
		TextView label0 = createLabel("验证码", Color.BLACK, TEXT_SIZE);
		final EditText smsCodeInput = createInput("请输入收到的验证码", isLandscape ? 0.5f : 1);
		TextView codeButton = createLinkButton("获取验证码", LINK_COLOR, TEXT_SIZE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retap restarts the shared countdown and reruns init(), which resends by the
				// same account type.
				countdownTimer.start();
				init();
			}
		});
		// Created and started while building, matching the request init() already sent from the
		// constructor.
		countdownTimer = new RechargeWindow(mContext, codeButton, null);
		countdownTimer.start();
		TextView label1 = createLabel("新密码", Color.BLACK, TEXT_SIZE);
		final EditText newPasswordInput = createInput("请输入6-18位数字或字母", isLandscape ? 0.5f : 1, 1);
		MyCheckBox showPassword = createCheckBox("显示密码", Color.GRAY, TEXT_SIZE);
		showPassword.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {
			@Override
			public void onCheckedChanged(MyCheckBox view, boolean isChecked) {
				if (isChecked)
					newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});
		Button submit = createButton("确定", true, isLandscape ? 0.5f : 1, BUTTON_TEXT_SIZE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newPassword = newPasswordInput.getText().toString();
				String smsCode = smsCodeInput.getText().toString();
				if (TextUtils.isEmpty(smsCode)) {
					ToastUtil.show(mContext, "请输入验证码");
				} else if (!ApiClient.isValidPassword(newPassword)) {
					ToastUtil.show(mContext, "密码必须由6-18位数字或字母构成");
				} else {
					submitReset(userInfo.get("accountname"), userInfo.get("accounttype"), smsCode, newPassword);
				}
			}
		});
		if (isLandscape) {
			layout.setPadding(SPACING_XLARGE, SPACING_LARGE, SPACING_XLARGE, SPACING_LARGE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
			// In landscape the account label, the code-link row and the checkbox row each get half
			// of BASE_WIDTH, e.g. 400 when BASE_WIDTH is 800; the link and checkbox rows also get
			// a left margin of twice SPACING_XLARGE.
			lp.width = (int) (BASE_WIDTH * 0.5);
			lp.rightMargin = SPACING_XLARGE * 2;
			labelAccountName.setLayoutParams(lp);
			layout.addView(labelAccountName);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			LinearLayout layout0 = createRow(Alignment.ALIGN_CENTER, true, SPACING_XLARGE, label0, smsCodeInput);
			layout.addView(layout0);
			LinearLayout layout1 = createRow(Alignment.ALIGN_RIGHT, true, 0, codeButton);
			lp = (LinearLayout.LayoutParams) layout1.getLayoutParams();
			lp.width = (int) (BASE_WIDTH * 0.5);
			lp.leftMargin = SPACING_XLARGE * 2;
			layout.addView(layout1);

			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			LinearLayout layout2 = createRow(Alignment.ALIGN_CENTER, true, SPACING_XLARGE, label1, newPasswordInput);
			layout.addView(layout2);
			LinearLayout layout3 = createRow(Alignment.ALIGN_LEFT, true, 0, showPassword);
			lp = (LinearLayout.LayoutParams) layout3.getLayoutParams();
			lp.width = (int) (BASE_WIDTH * 0.5);
			lp.leftMargin = SPACING_XLARGE * 2;
			layout.addView(layout3);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			LinearLayout layout4 = createRow(Alignment.ALIGN_CENTER, true, 0, submit);
			((LinearLayout.LayoutParams) layout4.getLayoutParams()).leftMargin = SPACING_XLARGE * 2;
			layout.addView(layout4);
		} else {
			layout.addView(labelAccountName);
			layout.addView(createSpacer(true, 0, SPACING_XLARGE));
			layout.addView(label0);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(smsCodeInput);
			LinearLayout layout0 = createRow(Alignment.ALIGN_RIGHT, true, 0, codeButton);
			layout.addView(layout0);
			layout.addView(createSpacer(true, 0, SPACING_XLARGE));
			layout.addView(label1);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(newPasswordInput);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(showPassword);
			// Portrait keeps one column and leaves a gap of three times SPACING_XLARGE above the
			// submit button.
			layout.addView(createSpacer(true, 0, SPACING_XLARGE * 3));
			layout.addView(submit);
		}
		return layout;
	}

	private void sendPhoneCode(final String tel) {
		// Reuses the voucher LoginManager already holds; only when it is null is one fetched
		// first, and the code request then waits for that fetch.
		sessionToken = LoginManager.getClientVoucher();
		if (sessionToken == null) {
			LoginManager.getInstance().fetchClientVoucher(new LoginRuleCallback() {

				@Override
				public void onFailure(String message) {
					// If fetching the voucher fails, only a toast is shown; no code is requested
					// and the countdown already started keeps running.
					ToastUtil.show(mContext, message);

				}

				@Override
				public void onSuccess(String clientVoucher) {
					sessionToken = clientVoucher;
					requestSmsCode(tel, sessionToken);
				}
			});
		} else {
			requestSmsCode(tel, sessionToken);
		}
	}

	private void requestSmsCode(String tel, String clientVoucher) {
		ApiClient.getSmsVerifyCode(tel, clientVoucher, "", new ResultCallback() {

			@Override
			public void onSuccess(Object data) {
				ToastUtil.show(mContext, "已通过短信下发验证码至账号绑定的手机上，请注意查收。");
			}

			@Override
			public void onFailure(String flag, String result) {
				// Failures are handed to the countdown timer with the server's flag and message
				// rather than shown here.
				countdownTimer.handleFailure(flag, result);
			}
		});
	}

	private void sendEmailCode(final String email) {
		// Same voucher handling as sendPhoneCode, ending in an email request.
		sessionToken = LoginManager.getClientVoucher();
		if (sessionToken == null) {
			LoginManager.getInstance().fetchClientVoucher(new LoginRuleCallback() {

				@Override
				public void onFailure(String message) {
					ToastUtil.show(mContext, message);

				}

				@Override
				public void onSuccess(String clientVoucher) {
					sessionToken = clientVoucher;
					requestEmailCode(email, sessionToken);
				}
			});
		} else {
			requestEmailCode(email, sessionToken);
		}
	}

	private void requestEmailCode(String email, String token4Argument) {
		ApiClient.getEmailVerifyCode(email, token4Argument, "", new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				ToastUtil.show(mContext, "已通过邮件下发验证码至账号绑定的邮箱上，请注意查收。");
			}

			@Override
			public void onFailure(String flag, String result) {
				countdownTimer.handleFailure(flag, result);
			}
		});
	}

	private void submitReset(final String accountName, String accountType, String validateCode, final String newPassword) {
		// The progress dialog stays up across checkVerifyCode and setNewPassword and is hidden in
		// whichever callback ends the chain.
		showProgress("正在处理...", false);
		ApiClient.checkVerifyCode(accountName, accountType, validateCode, sessionToken, new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				// The new password is sent only after the code has been accepted, under the same
				// sessionToken used to request and check the code.
				ApiClient.setNewPassword(newPassword, sessionToken, new ResultCallback() {
					@Override
					public void onSuccess(Object data) {
						hideProgress();
						// Login state is reset right after the password change, before the branch
						// on startView, so it happens on both paths.
						LoginManager.getInstance().resetLoginState();
						if (startView != null) {
							ToastUtil.show(mContext, "重置密码成功");
							showProgress("正在为您登录...", false);
							LoginManager.getInstance().loginWithCredentials(accountName, newPassword, new ResultCallback() {
								@Override
								public void onSuccess(Object data) {
									// The auto-login index is cleared only after the login with
									// the new password succeeds.
									LoginManager.getInstance().clearAutoLoginIndex();
									LoginManager.getInstance().notifyOnlineGame(false, new ResultCallback() {
										@Override
										public void onSuccess(Object data) {
											hideProgress();
											checkPhoneBinding();
										}

										@Override
										public void onFailure(String flag, String result) {
											// When login is not required, a failed
											// notifyOnlineGame is treated as success by calling
											// onSuccess(""), which hides progress and goes on to
											// checkPhoneBinding; otherwise it reports a login
											// failure.
											if (!BillingCore.isLoginRequired()) {
												onSuccess("");
											} else {
												hideProgress();
												ToastUtil.show(mContext, "登录失败");
											}
										}
									});
								}

								@Override
								public void onFailure(String flag, String result) {
									hideProgress();
									// With login optional, a failed re-login still returns to the
									// start view through refresh() instead of showing an error.
									if (startView != null && !BillingCore.isLoginRequired()) {
										startView.refresh();
									} else {
										ToastUtil.show(mContext, "登录失败");
									}
								}
							});
						} else {
							ToastUtil.show(mContext, Logger.format("亲爱的{0}，欢迎回来！", new String[] { accountName }));
							// Without a start view, the user is greeted by account name and sent
							// back to LoginAccountView.
							navigator.backTo(LoginAccountView.class.getName(), "");
						}
					}

					@Override
					public void onFailure(String flag, String result) {
						hideProgress();
						// Flag "-2" shows the server's own message; any other flag gets a generic
						// failure text.
						if ("-2".equals(flag)) {
							ToastUtil.show(mContext, result);
						} else {
							ToastUtil.show(mContext, "设置密码失败");
						}

					}
				});
			}

			@Override
			public void onFailure(String flag, String result) {
				hideProgress();
				// "1006" and "-1" both show the wrong-code message, "-2" shows the server message,
				// and every other flag a generic failure.
				if ("1006".equals(flag)) {
					ToastUtil.show(mContext, "验证码错误，请重新输入验证码");
				} else if ("-1".equals(flag)) {
					ToastUtil.show(mContext, "验证码错误，请重新输入验证码");
				} else if ("-2".equals(flag)) {
					ToastUtil.show(mContext, result);
				} else {
					ToastUtil.show(mContext, "设置密码失败");
				}
			}
		});
	}

	private void checkPhoneBinding() {
		final DataMap user = LoginManager.getInstance().getSecondaryUserInfo();

		// The bind prompt appears only when secondary user info exists and its tel is empty; a
		// null user or one with a phone goes straight to refresh().
		if (user != null && TextUtils.isEmpty(user.get("tel"))) {
			showBindDialog(user);
		} else {
			if (startView != null)
				startView.refresh();
		}
	}

	private void showBindDialog(final DataMap user) {
		LinearLayout customView = createContainer(true, false, Gravity.CENTER, SPACING_HUGE);
		customView.setBackgroundColor(Color.WHITE);
		TextView label = createLabel("为了更好的游戏体验，请先绑定手机号码。", Color.DKGRAY, TEXT_SIZE);
		customView.addView(label);
		// Both buttons dismiss the dialog first; cancel refreshes the start view, while confirm
		// pushes a BindView with type "3", the value init() treats as phone, passing the user and
		// startView along.
		createDialog("", "取消", "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				if (startView != null)
					startView.refresh();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				navigator.push(new BindView(mContext, "3", user, startView));
			}
		}, customView).show();
	}
}
