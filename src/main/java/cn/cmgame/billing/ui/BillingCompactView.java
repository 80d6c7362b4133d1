/*
 * Drives one purchase to a single reported result. show() either fails, reports an active package,
 * pays at once, or builds the screen through refreshView() and opens it in a ServiceDialog. Paying
 * runs pay() for an optional login with the account password, then charge() to build the order and
 * perhaps fetch a session, then deliver() by secure charge or by SMS, after which checkPayment()
 * asks the server for the result. The done and closed flags make report() and closeScreen() act
 * once, while padDialogOpen and subscribeOpen decide what goBack() and the gamepad A key do.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.cmgame.billing.api.BillingResult;
import cn.cmgame.billing.api.GameInterface.IPayCallback;
import cn.cmgame.billing.data.BillingApi;
import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.GamePackageManager;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.FeatureUtil;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.common.CommonUtils;
import cn.cmgame.gamepad.manager.GamepadManager;
import cn.cmgame.sdk.api.DeviceInfo;
import cn.cmgame.sdk.api.SdkApi;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

/**
 * Payment screen of one billing point. The point is read from the config: consumername.N,
 * price.N (fen), consumercode.N (charge id) and policy.N (1 plain order, 4 account password,
 * any other a session first). The order goes through securityCharge when secure pay is on, else
 * by SMS to usr-buy-smscode, after which queryPayment tells whether it was paid. The gamepad
 * (GamepadView) and the monthly package (SubscribeView) report through BillingCore's pay callback
 * and then call finish() or goBack() here. An exchange code (PropsConvertView) redeems the item
 * instead. The callback given here gets one result; a failed gamepad payment reports its own and
 * leaves this screen open for another way or cancel.
 */
public class BillingCompactView extends BaseView {

	private static final String TAG = "BillingCompactView";

	/**
	 * When true, refreshView() also shows the logged-in user's phone number, if there is one.
	 */
	private boolean acNumVis;
	private int authAlertMode;
	private String billingIndex;
	private String cpParam;
	private IPayCallback callback;
	/**
	 * Read once in the constructor for billingIndex; price stays in fen and is converted only for
	 * display.
	 */
	private String name, price, chargeId, policy;

	private EditText passwordInput;
	/**
	 * Created in show() only when a gamepad is ready; while it is null, the gamepad button and the
	 * A key do nothing.
	 */
	private GamepadView gamepadView;
	/**
	 * done blocks a second result, closed a second dismiss; padDialogOpen and subscribeOpen record
	 * which overlay goBack() must respect.
	 */
	private boolean padDialogOpen, subscribeOpen, done, closed;

	/**
	 * @param authAlertMode 1 shows this screen; 0 pays at once when the policy needs no input
	 * @param feeCode the billing point when billingIndex is empty
	 */
	public BillingCompactView(Context context, boolean acNumVis, int authAlertMode, int feeCode,
			String billingIndex, String cpParam, IPayCallback callback) {
		super(context);
		this.acNumVis = acNumVis;
		this.authAlertMode = authAlertMode;
		// An empty or null index falls back to the fee code, e.g. feeCode 3 gives "3" and config
		// keys such as price.3.
		this.billingIndex = TextUtils.isEmpty(billingIndex) ? String.valueOf(feeCode) : billingIndex;
		this.cpParam = cpParam;
		this.callback = callback;
		DataMap config = BillingCore.getInstance().getConfig();
		name = config.get("consumername." + this.billingIndex);
		price = config.get("price." + this.billingIndex);
		chargeId = config.get("consumercode." + this.billingIndex);
		policy = config.get("policy." + this.billingIndex);
		if (TextUtils.isEmpty(policy)) {
			policy = SdkApi.SINGLE_DIGITS[2];
		}
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void show() {
		Logger.log(TAG, "billing " + billingIndex + ": " + chargeId + ", policy " + policy);
		// Without a charge code there is nothing to bill, so the callback gets FAILED and no
		// screen is built.
		if (TextUtils.isEmpty(chargeId)) {
			report(BillingResult.FAILED, "计费点不存在：" + billingIndex);
			return;
		}
		// 包月会员无需再次付费
		if (GamePackageManager.getInstance() != null && GamePackageManager.isOrdered()) {
			report(BillingResult.SUBSCRIBED, "Packaged subscribe OK.");
			return;
		}
		// The transaction id is the charge code with the current time in milliseconds appended,
		// e.g. code X at time 1000 gives X1000, so each show() makes a new one.
		if (GamepadManager.isGamepadReady(mContext)) {
			gamepadView = new GamepadView(mContext, this);
			Bundle data = new Bundle();
			data.putString(GamepadView.KEY_PID_INDEX, billingIndex);
			data.putString(GamepadView.KEY_TRANS_ID, chargeId + System.currentTimeMillis());
			gamepadView.setData(data);
		}
		// Silent mode skips the screen only when no password is needed; under the password policy
		// the screen is always shown so one can be typed.
		if (authAlertMode == 0 && !SdkApi.SINGLE_DIGITS[4].equals(policy)) {
			pay();
			return;
		}
		refreshView();
		ServiceDialog.show(mContext, this, true);
	}

	@Override
	public void refreshView() {
		// Old children are removed first, so the layout can be rebuilt at any time, as goBack()
		// does after the monthly package view.
		removeAllViews();
		addView(createTitleBar("确认支付"));
		addView(createDivider(true, UiDimens.COLOR_THEME, UiDimens.SPACING_S));
		// Inputs and buttons use 40% of the width in landscape and 80% in portrait.
		float width = isLandscape ? 0.4f : 0.8f;
		LinearLayout content = createLinearLayout(true, true, Gravity.LEFT, UiDimens.SPACING_M);
		content.addView(createTextView(Logger.format("商品名称：{0}", new String[] { name }), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
		content.addView(createTextView(Logger.format("资费：{0}元", new String[] { toYuan(price) }), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
		DataMap user = acNumVis ? LoginManager.getAvailableUserInfo() : null;
		if (user != null && !TextUtils.isEmpty(user.get("tel"))) {
			content.addView(createTextView(Logger.format("支付账号：{0}", new String[] { user.get("tel") }), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
		}
		// The password field exists only under the password policy; pay() treats a missing field
		// as an empty password.
		if (SdkApi.SINGLE_DIGITS[4].equals(policy)) {
			passwordInput = createEditText("请输入账号密码", width);
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			content.addView(passwordInput);
		}
		content.addView(createButton("确认支付", true, width, new OnClickListener() {

			@Override
			public void onClick(View v) {
				pay();
			}
		}));
		if (gamepadView != null) {
			content.addView(createButton("手柄支付", width, new OnClickListener() {

				@Override
				public void onClick(View v) {
					openGamepadPay();
				}
			}));
		}
		if (GamePackageManager.getInstance().getRule() != null) {
			content.addView(createButton("开通包月", width, new OnClickListener() {

				@Override
				public void onClick(View v) {
					openSubscribe();
				}
			}));
		}
		content.addView(createButton("使用兑换码", width, new OnClickListener() {

			@Override
			public void onClick(View v) {
				new PropsConvertView(mContext, chargeId, name, cpParam, null).showConfirmDialog();
			}
		}));
		content.addView(createButton("取消", false, width, new OnClickListener() {

			@Override
			public void onClick(View v) {
				report(BillingResult.CANCELLED, "用户取消支付");
			}
		}));
		// 帮助说明与在线客服（带上该计费点的消费代码）
		content.addView(createLinkText("帮助说明", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_LINK, new OnClickListener() {

			@Override
			public void onClick(View v) {
				hostDialog.pushView(new HelpView(mContext));
			}
		}));
		if (FeatureUtil.isOnlineServiceEnabled(mContext)) {
			content.addView(createLinkText("在线客服", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_LINK, new OnClickListener() {

				@Override
				public void onClick(View v) {
					new OnlineServiceTransitionView(mContext, chargeId).showDialog();
				}
			}));
		}
		addView(content);
	}

	/**
	 * Formats a fen string through centsToYuan for display; a null or non-numeric price makes
	 * parseFloat throw and is shown unchanged.
	 */
	private static String toYuan(String fen) {
		try {
			return CommonUtils.centsToYuan(Float.parseFloat(fen));
		} catch (Exception e) {
			return fen;
		}
	}

	/** 密码策略先校验账号密码，其余直接下单 */
	private void pay() {
		if (!SdkApi.SINGLE_DIGITS[4].equals(policy)) {
			showProgress("正在处理...", false);
			charge();
			return;
		}
		final String password = passwordInput == null ? "" : passwordInput.getText().toString();
		// Only the length is checked here: 6 to 20 characters pass.
		if (password.length() < 6 || password.length() > 20) {
			ToastUtil.show(mContext, "密码输入有误，请输入6-20的数字或字母！");
			return;
		}
		DataMap user = LoginManager.getAvailableUserInfo();
		if (user == null) {
			ToastUtil.show(mContext, "未找到相关登录用户");
			return;
		}
		showProgress("正在处理...", false);
		// Logs in with the stored phone number and the typed password; on success the login data
		// goes to requestUserTrans and charge() runs whichever way that ends, so only a failed
		// login stops the payment.
		LoginManager.getInstance().loginWithCredentials(user.get("tel"), password, new ResultCallback() {

			@Override
			public void onSuccess(Object data) {
				LoginManager.getInstance().requestUserTrans((DataMap) data, false, new ResultCallback() {

					@Override
					public void onSuccess(Object result) {
						charge();
					}

					@Override
					public void onFailure(String errCode, String errDesc) {
						charge();
					}
				});
			}

			@Override
			public void onFailure(String errCode, String errDesc) {
				hideProgress();
				// One error code gets the password message and any other a generic one; the screen
				// stays open for another try.
				ToastUtil.show(mContext, "601000103".equals(errCode) ? "密码输入有误，请输入6-20的数字或字母！" : "登录失败");
			}
		});
	}

	/** 策略1直接下单，其余先取session：8位session加密原请求，否则带入请求重建 */
	private void charge() {
		// Secure pay picks both the flag sent in the request ("1" or "0") and, in deliver(), the
		// channel.
		final boolean secure = DeviceInfo.isSecurePayEnabled();
		final String flag = secure ? "1" : "0";
		// The plain policy builds its order with the placeholder id and needs no session.
		if (SdkApi.SINGLE_DIGITS[1].equals(policy)) {
			deliver(SdkApi.buildNormalBillingReq(mContext, buildOrder(secure, SdkApi.PLACEHOLDER_ID), flag), secure);
			return;
		}
		// Every other policy first builds an order for the session request, using ZERO_PADS[7]
		// under secure pay and the placeholder id otherwise.
		final String order = buildOrder(secure, secure ? SdkApi.ZERO_PADS[7] : SdkApi.PLACEHOLDER_ID);
		SdkApi.requestThirdPartySession(SdkApi.buildSecureSessionReq(mContext, order, flag), chargeId, null, new SdkApi.SessionCallback() {

			@Override
			public void onSuccess(String session) {
				// An empty session fails; an 8-character one wraps the order already built in a
				// secure billing request; any other session goes into a rebuilt order sent as a
				// normal request.
				if (TextUtils.isEmpty(session)) {
					onFailure("请求失败，请稍后重试！");
				} else if (session.length() == 8) {
					deliver(SdkApi.buildSecureBillingReq(mContext, order, session), secure);
				} else {
					deliver(SdkApi.buildNormalBillingReq(mContext, buildOrder(secure, session), flag), secure);
				}
			}

			@Override
			public void onFailure(String msg) {
				hideProgress();
				report(BillingResult.FAILED, msg);
			}
		});
	}

	/**
	 * Both builders take policy, charge code, session and cpParam; the secure one passes null for
	 * its third and fourth arguments.
	 */
	private String buildOrder(boolean secure, String session) {
		return secure ? SdkApi.buildPayRequest(mContext, policy, null, null, chargeId, session, cpParam)
				: SdkApi.buildEncryptedOrder(mContext, policy, chargeId, session, cpParam);
	}

	private void deliver(String req, boolean secure) {
		if (secure) {
			// Under secure pay the result comes straight from securityCharge, with no later status
			// query.
			SdkApi.securityCharge(req, new ResultCallback() {

				@Override
				public void onSuccess(Object result) {
					hideProgress();
					report(BillingResult.SUCCESS, "支付成功");
				}

				@Override
				public void onFailure(String errCode, String errMsg) {
					hideProgress();
					report(BillingResult.FAILED, errMsg);
				}
			});
			return;
		}
		String target = BillingCore.getInstance().getConfig().get("usr-buy-smscode");
		Logger.log(TAG, "S=" + req + ",T=" + target);
		try {
			// Sent to the usr-buy-smscode number with a 20000 ms limit; both a sent message and a
			// timeout go on to checkPayment(), where the server decides the result, while a failed
			// send reports FAILED at once.
			SmsSender.send(mContext, target, (short) -1, req, new SmsCallback() {

				@Override
				public void onSent(String dest, String sms) {
					checkPayment();
				}

				@Override
				public void onFailed(String errCode, String errMsg) {
					hideProgress();
					report(BillingResult.FAILED, "短信发送失败");
				}

				@Override
				public void onTimeout() {
					checkPayment();
				}
			}, 20000);
		} catch (Exception e) {
			e.printStackTrace();
			hideProgress();
			report(BillingResult.FAILED, "短信发送失败");
		}
	}

	/** 短信发出后向服务器查询该计费点是否已付费（paystatus 为 1） */
	private void checkPayment() {
		// Without a logged-in user, uid and ub are sent as empty strings.
		DataMap user = LoginManager.getAvailableUserInfo();
		BillingApi.queryPaymentStatus(user == null ? "" : user.get("uid"), user == null ? "" : user.get("ub"), chargeId,
				BillingCore.getInstance().getConfig().get("usr-tv-pkgid"), new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				hideProgress();
				// Only a DataMap whose paystatus is "1" counts as paid; any other reply, a non-map
				// included, reports FAILED.
				if (result instanceof DataMap && "1".equals(((DataMap) result).get("paystatus"))) {
					report(BillingResult.SUCCESS, "支付成功");
				} else {
					report(BillingResult.FAILED, "支付失败");
				}
			}

			@Override
			public void onFailure(String errCode, String errMsg) {
				hideProgress();
				report(BillingResult.FAILED, errMsg);
			}
		});
	}

	private void openGamepadPay() {
		// Set before the dialog opens so goBack() and the A key ignore input while it is up; only
		// the dismiss listener clears it.
		padDialogOpen = true;
		if (SdkApi.SINGLE_DIGITS[4].equals(policy)) {
			gamepadView.showPasswordDialog();
		} else {
			gamepadView.showConfirmDialog();
		}
		// SELECT or the cancel button closes the pad's dialog: A opens it again, B cancels
		gamepadView.mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				padDialogOpen = false;
			}
		});
	}

	private void openSubscribe() {
		SubscribeView view = new SubscribeView(mContext, GamePackageManager.getInstance().getRule(), chargeId, true, false);
		view.setBillingView(this);
		view.setBillingIndex(billingIndex);
		// Makes the next goBack() rebuild this screen instead of cancelling the payment.
		subscribeOpen = true;
		view.showOrderDialog();
	}

	/** 手柄A键：在支付页上打开手柄支付 */
	public void handleGamepadConfirm() {
		// Ignored once a result exists, while the pad dialog is already open, or when no gamepad
		// was found.
		if (!done && !padDialogOpen && gamepadView != null) {
			openGamepadPay();
		}
	}

	/**
	 * 返回键、标题栏返回、手柄B键：从包月结果返回支付页；在支付页上则取消支付。手柄密码框打开时不处理（B键也是数字8）
	 */
	@Override
	public void goBack() {
		if (padDialogOpen) {
			return;
		}
		if (subscribeOpen) {
			subscribeOpen = false;
			refreshView();
		} else {
			report(BillingResult.CANCELLED, "用户取消支付");
		}
	}

	/** 手柄或包月已通过 BillingCore 的回调报告结果，这里只关闭支付页 */
	@Override
	public void finish() {
		super.finish();
		// Setting done blocks any later report(), so this screen's callback stays silent once the
		// package or gamepad flow has reported through BillingCore.
		done = true;
		closeScreen();
	}

	private void report(int code, String msg) {
		// The first result wins; later successes, failures or cancels from pending callbacks are
		// dropped.
		if (done) {
			return;
		}
		done = true;
		Logger.log(TAG, "billing " + billingIndex + " result " + code + ": " + msg);
		// The screen is closed before the callback runs.
		closeScreen();
		if (callback != null) {
			callback.onResult(code, billingIndex, msg);
		}
	}

	private void closeScreen() {
		// A separate flag from done, since finish() sets done itself and then calls here, where a
		// check on done would stop the close.
		if (closed) {
			return;
		}
		closed = true;
		if (gamepadView != null) {
			gamepadView.setInputFromGamepad(true);
		}
		if (hostDialog != null) {
			hostDialog.dismiss();
		}
	}
}
