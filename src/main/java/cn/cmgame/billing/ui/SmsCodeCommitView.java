/*
 * Shows a verification-code form that binds a phone number (account type "3") or an email address
 * (any other type) to the user. Tapping the get-code text checks the account, requests a code by
 * SMS or email, and starts countdownTimer on that text. Tapping confirm sends the entered code
 * through submitCode. On success, the result goes to the first receiver present, in this order:
 * startView, the handler set by setHandler, the LoginRuleCallback, or else the dialog is just
 * dismissed. Code-request failures go to countdownTimer.showError, and verification failures go to
 * toasts.
 */
package cn.cmgame.billing.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.RechargeWindow;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

@SuppressLint("NewApi")
public class SmsCodeCommitView extends BaseView {
	public static final String BUNDLE_KEY_ACCOUNT = "account";
	public static final String BUNDLE_KEY_ACCOUNT_TYPE = "accounttype";

	final private StartView startView;
	final private LoginRuleCallback successCallback;
	final private DataMap userInfo;

	private Handler mHandler;
	private String accountValue;
	private String accountType;

	private TextView sendCodeButton;
	private RechargeWindow countdownTimer;

	/**
	 * userId and userBindKey come from the userInfo keys "uid" and "ub". They stay null when
	 * userInfo is null, which makes code requests use the client voucher instead.
	 */
	private String userId;
	private String userBindKey;
	private String verifyToken;
	/**
	 * Set by setHandler; it chooses between the bare 1006 message and notifySuccess.
	 */
	private boolean finishWithMessage;

	public SmsCodeCommitView(Context context, Bundle params,
			DataMap userInfo, StartView parentView,
			LoginRuleCallback callback) {
		super(context, params);
		startView = parentView;
		this.userInfo = userInfo;
		if (this.userInfo != null) {
			userBindKey = this.userInfo.get("ub");
			userId = this.userInfo.get("uid");
		}
		// params must be non-null; the account and its type come from the two bundle keys defined
		// above.
		accountValue = params.getString(BUNDLE_KEY_ACCOUNT);
		accountType = params.getString(BUNDLE_KEY_ACCOUNT_TYPE);

		successCallback = callback;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// accountType is read by both layout builders, so it is set before initLayout runs.
		initLayout();
	}

	@Override
	public void initLayout() {
		super.initLayout();
	}

	@Override
	public void buildPortraitLayout() {
		addView(createHeader());
		if("3".equals(accountType)){
			addView(createPortraitTitle("绑定手机"));
		}else{
			addView(createPortraitTitle("绑定邮箱"));
		}
		addView(createDivider(true,UiDimens.DIVIDER_COLOR, UiDimens.SPACING_XLARGE));
		addView(buildCodeForm());
	}

	@Override
	public void buildLandscapeLayout() {
		if("3".equals(accountType)){
			addView(createLandscapeTitle("绑定手机"));
		}else{
			addView(createLandscapeTitle("绑定邮箱"));
		}
		addView(createDivider(true,UiDimens.DIVIDER_COLOR, UiDimens.SPACING_MEDIUM));
		addView(buildCodeForm());
	}

	private LinearLayout buildCodeForm() {
		LinearLayout layout = createLayout(true,true, isLandscape ? Gravity.CENTER : Gravity.LEFT, UiDimens.SPACING_HUGE);
		TextView tv1 = createText("验证码", Color.BLACK, UiDimens.FONT_SIZE_16);
		final EditText codeInput = createInput("请输入收到的验证码", isLandscape ? 0.5f : 1.0f);

		sendCodeButton = createClickableText("获取验证码",
				Color.GRAY, UiDimens.FONT_SIZE_16,
				new OnClickListener() {
					public void onClick(View view) {
						// The account is validated before any request. An invalid value only shows
						// a toast: no request is sent and no countdown starts.
						if ("3".equals(accountType)) {
							if (!Logger.isValidPhone(accountValue)) {
								ToastUtil.show(mContext, "请输入移动手机号码");
								return;
							}
							requestPhoneCode(accountValue);
						} else {
							if (!Logger.isValidEmail(accountValue)) {
								ToastUtil.show(
										mContext,
										"邮箱地址无效,请重新输入您的邮箱地址。");
								return;
							}
							requestEmailCode(accountValue);
						}
						// A new countdown object is made on each tap. Request failure callbacks
						// report through whichever object this field holds when they arrive.
						countdownTimer = new RechargeWindow(
								mContext,
								sendCodeButton,
								null);
						countdownTimer.start();
					}
				});

		Button confirmButton = createActionButton("确定",true, !isLandscape ? 1.0f : 0.5f, UiDimens.FONT_SIZE_18,new OnClickListener() {
			@Override
			public void onClick(View view) {
				String code = codeInput.getText().toString();
				if (TextUtils.isEmpty(code)) {
					ToastUtil.show(mContext, "请输入验证码");
				} else {
					submitCode(accountType, code, accountValue);
				}
			}
		});
		if(isLandscape){
			layout.addView(createAlignedLayout(UiConstants.Alignment.ALIGN_CENTER,true,UiDimens.SPACING_XLARGE, tv1, codeInput));
			LinearLayout codeLayout = createAlignedLayout(UiConstants.Alignment.ALIGN_RIGHT,true,0,sendCodeButton);
			((LayoutParams)codeLayout.getLayoutParams()).width = (int)(UiDimens.BASE_WIDTH*0.5);
			((LayoutParams)codeLayout.getLayoutParams()).leftMargin = UiDimens.SPACING_XLARGE*2;
			layout.addView(codeLayout);

			layout.addView(createDivider(true,Color.TRANSPARENT,UiDimens.SPACING_XLARGE*3));

			LinearLayout buttonLayout = createAlignedLayout(UiConstants.Alignment.ALIGN_CENTER,true,0,confirmButton);
			((LayoutParams)buttonLayout.getLayoutParams()).leftMargin = UiDimens.SPACING_XLARGE*2;
			
			layout.addView(buttonLayout);
		}else{
			layout.addView(tv1);
			layout.addView(createDivider(true,Color.TRANSPARENT, UiDimens.SPACING_MEDIUM));
			layout.addView(codeInput);
			layout.addView(createDivider(true,Color.TRANSPARENT, UiDimens.SPACING_MEDIUM));
			layout.addView(createAlignedLayout(UiConstants.Alignment.ALIGN_RIGHT,true,Color.TRANSPARENT,sendCodeButton));
			layout.addView(createDivider(true,Color.TRANSPARENT, UiDimens.SPACING_XLARGE*3));
			layout.addView(confirmButton);
		}

		return layout;
	}

	private void submitCode(final String accountType, String code, final String account) {
		showProgress("正在处理...", false);
		ApiClient.verifyCode(userId, userBindKey, code,
				accountType, account, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						dismissProgress();
						// Only a phone binding updates the secondary user info, storing the number
						// under "tel".
						if(accountType.equals("3")){
							LoginManager
							.getInstance().getSecondaryUserInfo()
							.set("tel", account);
						}

						// Only the first receiver present is used. A handler takes priority over
						// successCallback, and the callback path closes the two recharge views
						// instead of dismissing the whole dialog.
						if (startView != null) {
							startView.refresh();
						} else if (getHandler() != null) {
							// With finishWithMessage set, the handler gets only an empty message
							// with what = 1006; otherwise notifySuccess sends the account itself.
							if(finishWithMessage){
								getHandler().sendEmptyMessage(1006);
							}else{
								notifySuccess();
							}
							serviceDialog.dismiss();
						} else if (successCallback != null) {
							successCallback.onSuccess(null);
							serviceDialog.closeViews(
									RechargeModeView.class
									.getName(),
									RechargeInfoView.class
									.getName());
						} else {
							serviceDialog.dismiss();
						}
					}

					@Override
					public void onFailure(String stateCode,
							String message) {
						dismissProgress();
						// State code 1006 gets a fixed wrong-code hint. Codes 2002, 2001 and -2
						// show the server's own message, and any other code gets a generic
						// bind-failed toast.
						if ("1006".equals(stateCode)) {
							ToastUtil.show(mContext,
									"验证码错误，请重新输入验证码");
						} else if ("2002".equals(stateCode)
								|| "2001".equals(stateCode)
								|| "-2".equals(stateCode)) {
							ToastUtil.show(mContext, message);
						} else {
							ToastUtil.show(mContext, "绑定失败！");
						}
					}
				});
	}
	
	private void notifySuccess(){
		// Maps the account type to the message's what: "2" gives 2, "3" gives 1, and anything else
		// gives 0 with an empty account. For example, a phone binding sends what = 1 with the
		// number as obj. This is called only after getHandler() was checked to be non-null.
		int type=0;
		String account="";
		if(accountType.equals("2")){
			type=2;
			account=accountValue;
		}else if(accountType.equals("3")){
			type=1;
			account=accountValue;
		}
		
		Message msg = new Message();
		msg.what = type;
		msg.obj = account;
		mHandler.sendMessage(msg);
	}

	public void setHandler(boolean finish, Handler handler) {
		mHandler = handler;
		this.finishWithMessage=finish;
	}

	public Handler getHandler() {
		return mHandler;
	}

	private void requestPhoneCode(final String account) {
		// Credentials are tried in this order: the user's bind key, then a cached client voucher,
		// then a freshly fetched voucher. The credential not used is passed as an empty string. If
		// the fetch fails, no code is requested.
		verifyToken = LoginManager.getClientVoucher();
		if (userBindKey != null) {
			requestSmsCode(account,"", userBindKey);
		} else if (verifyToken != null) {
			requestSmsCode(account,verifyToken, "");
		} else {
			LoginManager.getInstance().fetchClientVoucher(new LoginRuleCallback() {
						@Override
						public void onFailure(final String error) {
						}

						@Override
						public void onSuccess(final String token) {
							verifyToken = token;
							requestSmsCode(account, verifyToken, "");
						}
					});
		}
	}

	private void requestSmsCode(String account, String verifyToken,
			String userBindKey) {
		ApiClient.sendSmsCode(account, verifyToken, userBindKey,  new ResultCallback() {
			@Override
			public void onSuccess(Object result) {

			}

			@Override
			public void onFailure(String stateCode, String message) {
				countdownTimer.showError(stateCode, message);
			}
		});
	}

	private void requestEmailCode(final String account) {
		// Uses the same precedence as phone codes but never fetches a voucher. With no bind key,
		// the cached voucher is sent as it is.
		ApiClient.sendEmailCode(account, userBindKey == null ? LoginManager.getClientVoucher() : "",
				userBindKey == null ? "" : userBindKey, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {

					}

					@Override
					public void onFailure(String stateCode, String message) {
						countdownTimer.showError(stateCode, message);
					}
				});
	}
}
