/*
 * Presents an order-confirmation screen for an account recharge and carries the chosen payment
 * through to a result dialog. The constructor reads the order from a Bundle and picks a
 * rechargeMode from SIM, Wi-Fi and SMS availability. For modeType 1 it also asks the server for a
 * rechargePolicy and refreshes the layout when the policy arrives. The confirm button dispatches
 * on modeType: types 2 to 4 each call one RechargeApi method. Type 1 goes through
 * rechargeByPhone2, which uses rechargeMode to choose an SMS-sent payment (submitVerifiedPayment),
 * a network payment (submitPayment) or an SMS-code request, and inside those rechargePolicy
 * selects the captcha, password, session or SMS-code path. The input fields each path reads are
 * created only by the verification layout built for that policy, and most remote calls show a
 * progress indicator that their callbacks hide again.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingApi;
import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.data.RechargeApi;
import cn.cmgame.billing.menu.SlidingMenu;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.RechargeWindow;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.common.CommonUtils;
import cn.cmgame.sdk.api.DeviceInfo;
import cn.cmgame.sdk.api.SdkApi;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.NetworkInfo;
import cn.cmgame.sdk.util.RecordUtil;
import cn.cmgame.sdk.util.ToastUtil;

/**
 * Recharge order confirmation view.
 */
public class RechargeOrderView extends BaseView {
	/**
	 * Account data for the logged-in user. It is read for "ub", "uid" and "registermode" and may
	 * receive an updated "point" value. needsPassword and syncPointBalance read it without a null
	 * check, so the type-1 flow expects it to be non-null.
	 */
	private DataMap accountInfo;

	/**
	 * Optional parent screen. When it is present, syncPointBalance pushes the new point total to
	 * it instead of writing into accountInfo.
	 */
	private UserCenterView userCenterView;
	/**
	 * Handler passed on unchanged to SecuritySetView when the account first has to set a password.
	 */
	private Handler handler;

	// UI controls
	private Button confirmButton;

	// Input fields
	private EditText passwordInput;
	/**
	 * Created only by createCaptchaLayout, so it stays null unless the captcha policy layout was
	 * built. The submit paths and the error handling in sendRechargeRequest check this before
	 * using it.
	 */
	private EditText captchaInput;
	/**
	 * Created only by createSmsLayout, under the SINGLE_DIGITS[5] policy.
	 */
	private EditText smsCodeInput;

	// Labels
	private TextView smsCodeButton;

	/**
	 * Holds the current captcha bitmap. refreshCaptcha replaces the image each time a new code is
	 * loaded.
	 */
	private ImageView captchaImage;

	/**
	 * Countdown bound to smsCodeButton. A new one is created and started on every press of the
	 * get-code link.
	 */
	private RechargeWindow smsCountdown;

	// Confirmation parameters
	private String account;
	/**
	 * Display name of the payment method, used only in the "充值方式" info lines.
	 */
	private String modeName;
	/**
	 * Recharge amount in points. It is sent as a decimal string, for example 500 becomes "500", in
	 * every request built by this view.
	 */
	private int point;
	private String telephone;
	private String cardPassword;
	private String receiverTel;
	private String smsCode;
	/**
	 * Server-side captcha token from the most recent refreshCaptcha call. The submit paths accept
	 * it only when it is exactly 6 characters long, and it is appended to the user's 4-character
	 * answer.
	 */
	private String captchaCode = "00000000";

	// Payment request parameters
	private String userBillId;
	/**
	 * Both id fields come from accountInfo keys "uid" and "ub", and they stay null when no
	 * accountInfo is given.
	 */
	private String userId;
	private int modeType;
	/**
	 * Delivery route for type-1 payments, as dispatched in rechargeByPhone2: 0 sends through
	 * submitVerifiedPayment, 1 and 4 through submitPayment, and 2 requests an SMS code first.
	 * requestSmsCode switches it from 2 to 4 once a code has been sent.
	 */
	private int rechargeMode;
	private boolean isLocal;

	private String TAG = "RechargeOrderView";

	/**
	 * Policy code returned by queryChargePolicy. It is compared against SdkApi.SINGLE_DIGITS
	 * entries [2] to [5] to choose both the verification UI and the request format, and it holds
	 * "-1" until the query answers.
	 */
	private String rechargePolicy = "-1";
	private static final int CAPTCHA_LENGTH = 4;
	private static final String DEFAULT_CODE = "00000000";
	/**
	 * Property id normalised by SdkApi.fitField with width 12. It is passed with every captcha,
	 * session, SMS-code and recharge request.
	 */
	private String mPropsId;

    /**
     * Bundle keys the caller must use when building the config passed to the constructor.
     */
    public static final String BUNDLE_KEY_TEL = "tel";
    public static final String BUNDLE_KEY_PROPERTY_ID = "propertyId";
    public static final String BUNDLE_KEY_ACCOUNT = "account";
    public static final String BUNDLE_KEY_MODE_NAME = "modeName";
    public static final String BUNDLE_KEY_POINT = "point";
    public static final String BUNDLE_KEY_RECEIVER_TEL = "receivertel";
    public static final String BUNDLE_KEY_MODE_TYPE = "modeType";
    public static final String BUNDLE_KEY_LOCAL = "isLocal";
    public static final String BUNDLE_KEY_PWD = "cardPwd";
    public static final String BUNDLE_KEY_CODE= "code";
    public static final String BUNDLE_KEY_LIMIT = "limitTime";

	/**
	 * Monthly failure limit, shown only in the message for status "201258" of the mobile-card
	 * recharge.
	 */
	private int mRechargeLimit;

	/**
	 * Reads the order details from config, so config must be non-null. Missing int keys read as 0
	 * and a missing "isLocal" reads as false, following Bundle defaults. The policy query is
	 * started before the first refreshLayout, and its callback refreshes the layout again.
	 */
	public RechargeOrderView(final Context context, final Bundle config,
			final DataMap accountInfo, final UserCenterView userCenterView,
			final Handler handler, final LoginRuleCallback loginCallback) {
		super(context);
		
		this.accountInfo = accountInfo;
		if (this.accountInfo != null) {
			// Both ids are cached now because the recharge calls read the fields rather than
			// accountInfo.
			userBillId = accountInfo.get("ub");
			userId = accountInfo.get("uid");
		}

		this.userCenterView = userCenterView;
		this.handler = handler;
		
		// The property id is normalised once here, so every later request shares the same value.
		mPropsId = SdkApi.fitField(config.getString(BUNDLE_KEY_PROPERTY_ID), 12, false);
		account = config.getString(BUNDLE_KEY_ACCOUNT);
		modeName = config.getString(BUNDLE_KEY_MODE_NAME);
		point = config.getInt(BUNDLE_KEY_POINT);
		telephone = config.getString(BUNDLE_KEY_TEL);
		receiverTel = config.getString(BUNDLE_KEY_RECEIVER_TEL);
		modeType = config.getInt(BUNDLE_KEY_MODE_TYPE);
		isLocal = config.getBoolean(BUNDLE_KEY_LOCAL);
		cardPassword = config.getString(BUNDLE_KEY_PWD);
		mRechargeLimit = config.getInt(BUNDLE_KEY_LIMIT);
		Logger.debug(TAG, "mRechargeLimit:" + mRechargeLimit);


		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// SMS delivery is considered only with a ready SIM and no Wi-Fi connection.
		boolean canUseSms = NetworkUtil.isSimReady(mContext)
				&& !NetworkUtil.isWifi(mContext);

		// rechargeMode is still at its field default when this line runs, so canUseSms decides.
		// With SMS usable the mode is 1 if the device reports SMS available and 0 otherwise, and
		// without SMS usable it is 2.
		if (2 != rechargeMode && canUseSms) {
			if (DeviceInfo.isSmsAvailable()) {
				rechargeMode = 1;
			} else {
				rechargeMode = 0;
			}
		} else {
			rechargeMode = 2;
		}

		// Only phone-bill recharge (type 1) depends on a server policy. The other types show a
		// fixed layout.
		if (1 == modeType) {
			fetchRechargePolicy();
		}

		// Builds the first layout. For type 1 the policy is usually not known yet, so the
		// verification section is added only when fetchRechargePolicy refreshes again.
		refreshLayout();
	}

	@Override
	public void buildPortraitLayout() {
		// Clearing first lets the layout be rebuilt repeatedly, for example after the policy
		// arrives, without stacking duplicate views.
		removeAllViews();
		addView(createTitleBar("账号充值"));
		addView(createDivider(true,
				UiDimens.LINE_COLOR, UiDimens.SPACE_SMALL));
		addView(createLabelLayout("确认订单",
				UiDimens.TITLE_COLOR,
				UiDimens.TEXT_SIZE, UiDimens.SPACE_SMALL));
		// Portrait wraps the order details in a scroll view weighted 0.5 so the confirm area below
		// stays on screen.
		ScrollView scrollView = createScrollView(0.5f);
		scrollView.addView(buildInfoLayout());
		addView(scrollView);
		addView(createConfirmLayout());
	}

	@Override
	public void buildLandscapeLayout() {
		removeAllViews();
		addView(createTopBar());
		addView(createCompactTitleBar("账号充值"));
		addView(createDivider(true,
				UiDimens.LINE_COLOR, UiDimens.SPACE_SMALL));
		addView(createLabelLayout("确认订单",
				UiDimens.TITLE_COLOR,
				UiDimens.TEXT_SIZE, UiDimens.SPACE_SMALL));
		// Landscape adds the details directly, without a scroll view.
		addView(buildInfoLayout());
		addView(createConfirmLayout());
	}

	/**
	 * Builds the order information layout.
	 */
	private LinearLayout buildInfoLayout() {
		// The section shown depends on modeType. Types 2 to 4 get a fixed set of lines, while type
		// 1 also appends the policy-dependent verification layout.
		LinearLayout layout = createLinearLayout(true, true, Gravity.LEFT, 0);

		TextView useInfo = null;
		// Type 1 builds its own account line inside its case, so the shared account line is added
		// only for the other types.
		if (modeType != 1) {
			useInfo = createInfoText(Logger.format("充值账号：{0}", new String[] { account }));
			layout.addView(useInfo);
			layout.addView(createSeparator());
		}
		switch (modeType) {
		case 2:
			useInfo = createInfoText(Logger.format("手机号码：{0}", new String[] { telephone }));
			layout.addView(useInfo);
			layout.addView(createSeparator());
			useInfo = createInfoText(Logger.format("充值方式：使用{0}", new String[] { modeName }));
			layout.addView(useInfo);
			break;
		case 3:
			useInfo = createInfoText(Logger.format("充值方式：使用{0}", new String[] { modeName }));
			layout.addView(useInfo);
			layout.addView(createSeparator());
			useInfo = createInfoText(Logger.format("赠送点数卡：{0}", new String[] { cardPassword }));
			layout.addView(useInfo);
			break;
		case 4:
			// The amount line shows the points and their conversion by CommonUtils.centsToYuanText
			// in the same text.
			useInfo = createInfoText(Logger.format("充值点数：{0}点({1}元)",
					new String[] { point + "", CommonUtils.centsToYuanText(point) }));
			layout.addView(useInfo);
			layout.addView(createSeparator());
			useInfo = createInfoText("充值方式：支付宝");
			layout.addView(useInfo);
			break;
        case 1:
            // In landscape this account text is placed in the first pair; in portrait a fresh
            // account text is created instead.
            useInfo = createInfoText(Logger.format("充值账号：{0}", new String[] { account }));

            TextView pointText = createInfoText(Logger.format("充值点数：{0}点({1}元)",
                    new String[] { point + "", CommonUtils.centsToYuanText(point) }));

            TextView payBtn = createInfoText(Logger.format("充值方式：使用{0}",
                    new String[] { modeName }));
            TextView phoneText = createInfoText(Logger.format("支付手机号：{0}",
                    new String[] { telephone }));

            // Landscape arranges the four lines as two rows of two, each half weighted 1.0. Row
            // one holds account and points, and row two holds method and phone. The account text
            // is limited to one line of 12 ems so a long account does not widen the row.
            if (isLandscape) {
                LinearLayout infoLayout = createLinearLayout(true, true, Gravity.LEFT, UiDimens.SPACE_TINY);

                LinearLayout accountLayout = createLinearLayout(false, true,
                        Gravity.LEFT, 0);
                ((LinearLayout.LayoutParams) accountLayout.getLayoutParams()).weight = 1.0f;
                useInfo.setSingleLine();
                useInfo.setMaxEms(12);
                accountLayout.addView(useInfo);

                LinearLayout pointLayout = createLinearLayout(false, true,
                        Gravity.LEFT, 0);
                ((LinearLayout.LayoutParams) pointLayout.getLayoutParams()).weight = 1.0f;
                pointLayout.addView(pointText);

                infoLayout.addView(createPairLayout(UiConstants.Alignment.ALIGN_LEFT, true,
                        UiDimens.SPACE_NORMAL * 2, accountLayout, pointLayout));

                LinearLayout payLayout = createLinearLayout(false, true,
                        Gravity.LEFT, 0);
                ((LinearLayout.LayoutParams) payLayout.getLayoutParams()).weight = 1.0f;
                payLayout.addView(payBtn);

                LinearLayout phoneLayout = createLinearLayout(false, true,
                        Gravity.LEFT, 0);
                ((LinearLayout.LayoutParams) phoneLayout.getLayoutParams()).weight = 1.0f;
                phoneLayout.addView(phoneText);

                infoLayout.addView(createPairLayout(UiConstants.Alignment.ALIGN_LEFT, true,
                        UiDimens.SPACE_NORMAL * 2, payLayout, phoneLayout));

                layout.addView(infoLayout);
                layout.addView(createVerifyLayout());
            } else {
                layout.addView(createInfoText(Logger.format("充值账号：{0}", new String[] { account })));
                layout.addView(createSeparator());

                layout.addView(pointText);
                layout.addView(createSeparator());

                layout.addView(payBtn);
                layout.addView(createSeparator());

                layout.addView(phoneText);

                // Appended last so the captcha, password or SMS-code input sits directly under the
                // order details.
                layout.addView(createVerifyLayout());
            }

            break;
		}
		return layout;
	}

	/**
	 * Creates a styled info text view.
	 */
	private TextView createInfoText(final String text) {
		final TextView view = createTextView(text, Color.DKGRAY,
				UiDimens.TEXT_SIZE);
		view.setPadding(UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL, 0, UiDimens.SPACE_SMALL);
		return view;
	}

	/**
	 * Builds the confirm button layout.
	 */
	private LinearLayout createConfirmLayout() {
		LinearLayout layout = createLinearLayout(true, true,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0);
		((LinearLayout.LayoutParams) layout.getLayoutParams()).weight = 1.0f;
		if (isLandscape) {
			((LinearLayout.LayoutParams) layout.getLayoutParams()).bottomMargin = 
					UiDimens.SPACE_SMALL;
		}
		// The button spans half the width in landscape and the full width in portrait.
		confirmButton = createButton("确认支付", false, isLandscape ? 0.5f : 1.0f,
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						switch (modeType) {
						case 1:
							// An account that still needs a password is sent to SecuritySetView
							// instead of paying. The button label is changed to match further
							// down.
							if (needsPassword()) {
								parentContainer.push(new SecuritySetView(mContext,
										accountInfo, handler));
								return;
							}
							rechargeByPhone2();
							break;
						case 2:
							submitMobileRecharge();
							break;
						case 3:
							// The recharge window is shown before the card request is submitted.
							RechargeApi.showRechargeWindow(mContext);
							submitCardRecharge();
							break;
						case 4:
							submitAlipayRecharge();
							break;
						}
					}
				});
		// needsPassword is checked when the layout is built, so the label follows whatever policy
		// is known at that moment.
		if (needsPassword()) {
			confirmButton.setText("设置密码");
		}
		confirmButton.setTextSize(UiDimens.BUTTON_TEXT_SIZE);
		confirmButton.setPadding(0, UiDimens.SPACE_NORMAL, 0,
				UiDimens.SPACE_NORMAL);
		layout.addView(confirmButton);
		return layout;
	}

	/**
	 * Handles phone billing payment request after confirming information.
	 */
	private void rechargeByPhone2() {
		// Entry point for type-1 payments. It needs a network connection even for the SMS routes,
		// because the report call and the session requests use the network.
		Logger.debug(TAG, "rechargeByPhone():" + rechargeMode);
		if (!NetworkUtil.isNetworkAvailable(mContext)) {
			ToastUtil.show(mContext,
					"网络信号异常，请稍后再试");
			return;
		}

		// Records the recharge attempt with the policy, phone and points before any delivery route
		// is tried.
		RechargeApi.reportRecharge(mContext, "E0011_3", "1", rechargePolicy,
				telephone, point + "");
		switch (rechargeMode) {
		case 0:
			submitVerifiedPayment();
			break;
		case 1:
			submitPayment();
			break;
		case 2:
			// Mode 2 first sends an SMS code and does not pay. After the code is sent,
			// rechargeMode becomes 4, so the next press of the confirm button goes to
			// submitPayment.
			requestSmsCode();
			break;
		case 4:
			submitPayment();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles mobile recharge card payment request.
	 */
	private void submitMobileRecharge() {
		// Reports the attempt as type "2", then submits the card with receiverTel and
		// cardPassword. The progress indicator is hidden in both callbacks.
		RechargeApi.reportRecharge(mContext, "E0011_3", "2", null,
				telephone, null);
		showProgress("正在处理...", false);
		RechargeApi.rechargeByCard(this.userId, userBillId, isLocal, telephone,
				"3", receiverTel, cardPassword, new ResultCallback() {
					@Override
					public void onSuccess(final Object result) {
						hideProgress();
						showResult(true);
					}

					@Override
					public void onFailure(final String status,
							final String exception) {
						hideProgress();
						// "201210" and "201258" show their own dialogs and skip showRechargeError.
						// "201258" also records the monthly limit hit. "1007" and "201225" go back
						// instead of showing the failure dialog.
						if ("201210".equals(status)) {
				            showErrorMessage("暂时无法充值");
					     } else if ("201258".equals(status)) {
							showMessageDialog(
									"提示",
									Logger
											.format("抱歉！该账户本月使用移动充值卡充值失败次数已达{0}次，请次月再试，或使用其他充值方式。",
													new String[] { mRechargeLimit + "" }));
							// Stores a marker under a key built from Const.LIMIT_KEY_SUFFIX so the
							// limit hit can be found later.
							RecordUtil.record(mContext,
									"limit_recharge_card_error_"
									+ Const.LIMIT_KEY_SUFFIX);
					     } else {
					    	Logger.debug(TAG, "message" + status);
							if (!"1007".equals(status) && !"201225".equals(status)) {
								showResult(false);
							} else {
								goBack();
							}
							RechargeApi.showRechargeError(mContext, status, exception);
						}
					}
				});
	}

	/**
	 * Handles gift card recharge payment request.
	 */
	private void submitCardRecharge() {
		// Reports the attempt as type "3" and submits smsCode together with cardPassword through
		// rechargeByPoint.
		RechargeApi.reportRecharge(mContext, "E0011_3", "3", null,
				telephone, null);
		showProgress("正在处理...", false);
		RechargeApi.rechargeByPoint(userId, userBillId, isLocal, telephone,
				"3", smsCode, cardPassword, new ResultCallback() {
					@Override
					public void onSuccess(final Object result) {
						hideProgress();
						showResult(true);
					}

					@Override
					public void onFailure(final String status, final String exception) {
						hideProgress();
						// The listed statuses return to the previous screen. showRechargeError always
						// runs, including for an empty status, and no failure dialog is shown
						// here.
						if (!TextUtils.isEmpty(status)) {
							if ("201225".equals(status)) {
								goBack();
							} else if ("200091".equals(status)) {
								goBack();
							} else if ("200108".equals(status)) {
								goBack();
							} else if ("201228".equals(status)) {
								goBack();
							}
						}
						RechargeApi.showRechargeError(mContext, status, exception);
					}
				});
	}

	/**
	 * Handles Alipay recharge payment request.
	 */
	private void submitAlipayRecharge() {
		// Reports the attempt as type "4" with the points. The server answers with a web payment
		// URL instead of a final result.
		RechargeApi.reportRecharge(mContext, "E0011_3", "4", null,
				telephone, point + "");
		showProgress("正在处理...", false);
		RechargeApi.rechargeByCash(this.userId, userBillId, isLocal, telephone,
				"3", point + "", new ResultCallback() {
					@Override
					public void onSuccess(final Object obj) {
						hideProgress();
						// If the result is not a DataMap, or has no "rechargeurl", only the
						// progress indicator is hidden and nothing else is shown.
						if (obj instanceof DataMap) {
							DataMap info = (DataMap) obj;
							String rechargeUrl = info.get("rechargeurl");
							if (!TextUtils.isEmpty(rechargeUrl)) {
								// Unescapes HTML ampersands, so "a=1&amp;b=2" becomes "a=1&b=2"
								// before loading.
								rechargeUrl = rechargeUrl.replace("&amp;", "&");
								// The confirmation dialog is created first and the full-screen web
								// dialog is shown after it, so the user pays in the web page and
								// then answers the question underneath.
								showPaymentResultDialog();
								openWebRecharge(rechargeUrl);
							}
						}
					}

					@Override
					public void onFailure(final String status,
							final String exception) {
						hideProgress();
						// These statuses return to the previous screen. showRechargeError runs for every
						// failure.
						if ("201004".equals(status)) {
							goBack();
						} else if ("1010".equals(status)) {
							goBack();
						} else if ("1011".equals(status)) {
							goBack();
						}
						RechargeApi.showRechargeError(mContext, status, exception);
					}
				});
	}
	
	/**
	 * Fetches the current point total and copies it into the login state and the visible screen.
	 * Failures are ignored, so the old balance stays shown.
	 */
	private void syncPointBalance() {
		ApiClient.queryPoints(accountInfo.get("uid"), accountInfo.get("ub"),
				new ResultCallback() {
			@Override
			public void onFailure(final String status,
					final String exception) {
			}

			@Override
			public void onSuccess(final Object result) {
				if (result instanceof DataMap) {
					String point = ((DataMap) result).get("total");
					DataMap userInfo = LoginManager.getInstance().getUserInfo();
					// The secondary account's info takes precedence. The primary user info is
					// updated only when no secondary info exists.
					if (LoginManager.getInstance().getSecondaryUserInfo() != null) {
						LoginManager.getInstance().getSecondaryUserInfo().set("point", point);
					} else if (userInfo != null) {
						LoginManager.getInstance().getUserInfo().set("point", point);
					}
					// The user center view is told about the new total when present. Otherwise the
					// value goes into accountInfo for the caller to read.
					if (userCenterView != null) {
						userCenterView.updatePoint(point);
					} else {
						accountInfo.set("point", point);
					}
				}
			}
		});
	}

	/**
	 * Shows payment result confirmation dialog.
	 */
	private void showPaymentResultDialog() {
		// Asks whether the web payment succeeded, because this view gets no callback from the web
		// page itself.
		LinearLayout layout = createLinearLayout(true, false,
				Gravity.CENTER, UiDimens.SPACE_LARGE * 2);
		layout.addView(
				createTextView("是否支付宝充值成功？", Color.BLACK,
				UiDimens.TEXT_SIZE));
		createChoiceDialog("", "已成功充值", "未成功充值",
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						dismissDialog();
						// Only local accounts have their balance refreshed, and a successful
						// answer then returns to the user center screen in the menu.
						if (isLocal) {
							syncPointBalance();
						}
						
						parentContainer.popTo(SlidingMenu.class.getName(),
								UserCenterView.class.getName());
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						dismissDialog();
						goBack();
					}
				}, layout).show();
	}
	
	/**
	 * Ends the whole recharge flow: the current dialog is dismissed and then the container holding
	 * this view, if any.
	 */
	private void closeRechargeView() {
		dismissDialog();
		Logger.debug(TAG, "mCenterView:" + userCenterView + ";mParent:" + parentContainer);
		if (parentContainer != null) {
			parentContainer.dismiss();
		}
	}

	/**
	 * Shows payment result dialog.
	 */
	private void showResult(final boolean isSuccess) {
		// Thin wrapper that always passes isVerifying as false.
		showResultDialog(isSuccess, false);
	}

	/**
	 * Shows payment result dialog with specific message.
	 */
	private void showResultDialog(final boolean isSuccess,
			final boolean isVerifying) {
		LinearLayout layout = createLinearLayout(true, false,
				Gravity.CENTER, UiDimens.SPACE_LARGE * 2);
		if (isSuccess) {
			// Type 2 (mobile card) is also reported as pending on success, so its balance is never
			// refreshed when the dialog closes.
			if (2 == modeType || isVerifying) {
				layout.addView(createTextView("您的充值已提交，请稍候查询！", Color.BLACK,
						UiDimens.TEXT_SIZE));
			} else {
				layout.addView(createTextView("您已充值成功！", Color.BLACK,
						UiDimens.TEXT_SIZE));
			}
			createConfirmDialog("", "确认", new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Logger.debug(TAG, "mIsLocal:" + isLocal + ";mModeType:" + modeType);
					// The balance is refreshed only for local accounts and never for type 2,
					// matching the pending message above.
					if (isLocal) {
						if (2 != modeType) {
							syncPointBalance();
						}
					}
					closeRechargeView();
				}
			}, layout).show();
		} else {
			layout.addView(createTextView("充值失败！", Color.BLACK,
					UiDimens.TEXT_SIZE));
			// On failure the first button closes the flow just like on success. "重试" drops this
			// view and pops one level, back to the previous screen.
			createChoiceDialog("", "确认", "重试", new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (isLocal) {
						if (2 != modeType) {
							syncPointBalance();
						}
					}
					closeRechargeView();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dismissDialog();
					// finish runs before pop so this view is closed before the container shows the
					// previous screen.
					finish();
					if (parentContainer != null) {
						parentContainer.pop();
					}
				}
			}, layout).show();
		}
	}

	/**
	 * Opens WebView for Alipay payment.
	 */
	private void openWebRecharge(final String url) {
		// Builds a full-screen WebView inside a Dialog for the web payment page, with JavaScript
		// enabled.
		final WebView webView = new WebView(mContext);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The URL is loaded before the client is attached; the client only affects navigation
		// after the first load starts.
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				// Every link is loaded in this WebView and true is returned, so the payment pages
				// never open in an outside browser.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onFormResubmission(final WebView view,
					final Message dontResend, final Message resend) {
				// Form resubmission is always accepted, so a reloaded POST page is sent again
				// without asking.
				resend.sendToTarget();
			}

			@Override
			public void onPageStarted(final WebView view, final String url,
					final Bitmap favicon) {
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view,
					final int newProgress) {
			}
		});
		webView.requestFocus();
		// A full-screen, untitled theme makes the page cover the whole screen.
		final Dialog dialog = new Dialog(mContext,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(webView);
		dialog.show();
	}

	/**
	 * Creates verification layout based on recharge policy.
	 * 
	 * @return LinearLayout with appropriate verification UI
	 */
	private LinearLayout createVerifyLayout() {
		// Chooses the verification section from rechargePolicy: SINGLE_DIGITS[3] gives a captcha,
		// [4] a password (compact in landscape) and [5] an SMS code.
		LinearLayout layout = createLinearLayout(true, true,
				0, 0);
		if (SdkApi.SINGLE_DIGITS[3].equals(rechargePolicy)) {
			layout.addView(createCaptchaLayout());
		} else if (SdkApi.SINGLE_DIGITS[4].equals(rechargePolicy)) {
			if (isLandscape) {
				layout.addView(createPasswordLayoutCompact());
			} else {
				layout.addView(createPasswordLayout());
			}
		} else if (SdkApi.SINGLE_DIGITS[5].equals(rechargePolicy)) {
			layout.addView(createSmsLayout());
		} else {
			// Any other policy, including the initial "-1", gets an empty layout, so no
			// verification input is created.
			layout = new LinearLayout(mContext);
		}

		return layout;
	}

	/**
	 * Creates captcha verification layout.
	 * 
	 * @return LinearLayout with captcha input and refresh button
	 */
	private LinearLayout createCaptchaLayout() {
		LinearLayout layout = createLinearLayout(true, true,
				Gravity.CENTER_VERTICAL, 0);
		LinearLayout captchaLayout = createLinearLayout(true, true,
				Gravity.CENTER_VERTICAL, UiDimens.SPACE_MEDIUM);
		captchaLayout.setPadding(UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL,
				UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL);

		// The captcha input and image are stored in fields because the submit and error paths read
		// and refresh them later.
		captchaInput = createEditText("", 0.5f);
		captchaImage = new ImageView(mContext);

		int fontSize = UiDimens.TEXT_SIZE;
		TextView refreshText = createLinkText("看不清?换一张",
				UiDimens.LINK_COLOR, fontSize, new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						refreshCaptcha(captchaImage);
					}
				});
		// Loads the first captcha as soon as the layout is built; the link reloads it on demand.
		refreshCaptcha(captchaImage);

		// Landscape puts input and image side by side with the refresh link at the far end.
		// Portrait stacks the refresh link under the image inside its image layout.
		if (isLandscape) {
			LinearLayout imageLayout = createImageLayout(captchaImage, null);
			LinearLayout refreshLayout = createPairLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH,
					false, UiDimens.SPACE_MEDIUM, imageLayout, refreshText);
			((LinearLayout.LayoutParams) refreshLayout.getLayoutParams()).weight = 0.5f;
			captchaLayout.addView(createPairLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH,
					true, UiDimens.SPACE_MEDIUM, captchaInput, refreshLayout));
		} else {
			LinearLayout imageLayout = createImageLayout(captchaImage, refreshText);
			captchaLayout.addView(createPairLayout(UiConstants.Alignment.ALIGN_LEFT,
					false, UiDimens.SPACE_MEDIUM, captchaInput,
					imageLayout));
		}

		layout.addView(createSectionTitle("请输入图形验证码"));
		layout.addView(captchaLayout);

		return layout;
	}

	/**
	 * Loads a new captcha image.
	 */
	private void refreshCaptcha(final ImageView image) {
		// Asks for a new captcha for the current property id. The callback stores both the bitmap
		// and its token.
		SdkApi.requestPicVerifyCode(mPropsId, null, new SdkApi.PicVerifyCallback() {
			@Override
			public void onPicLoaded(final Bitmap bitmap, final String vcode) {
				if (bitmap != null && image != null) {
					image.setImageBitmap(bitmap);
				}
				// The token is replaced even when no bitmap arrived, while a failure leaves the
				// previous token in place.
				captchaCode = vcode;
			}

			@Override
			public void onFailure(final String errorMessage) {
			}
		});
	}

	/**
	 * Creates password verification layout.
	 * 
	 * @return LinearLayout with password input
	 */
	private LinearLayout createPasswordLayout() {
		LinearLayout layout = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		// An account that needs a password gets only a notice here. passwordInput is then not
		// created, and the submit paths report "支付密码获取失败".
		if (needsPassword()) {
			layout.setPadding(UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL,
					UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL);
			layout.addView(createTextView("您的和游戏账号未设置密码，无法使用话费充值，是否进行密码充值？",
					Color.GRAY, UiDimens.TEXT_SIZE));
		} else {
			LinearLayout passwordLayout = createLinearLayout(true, true,
					Gravity.LEFT, UiDimens.SPACE_MEDIUM);
			passwordLayout.setPadding(UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL,
					0, UiDimens.SPACE_SMALL);
			passwordInput = createInputText("", 0.5f, EditorInfo.TYPE_CLASS_TEXT);
			TextView forgetText = createLinkText("忘记密码",
					UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE,
					new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							// Password reset needs the account data. Without it the user only sees
							// a toast.
							if (accountInfo != null) {
								parentContainer.push(new ResetPwd4BillingView(mContext,
										accountInfo));
							} else {
								ToastUtil.show(
										mContext,
										"找回密码失败，您可稍后重新尝试！");
							}
						}
					});
			passwordLayout.addView(createPairLayout(UiConstants.Alignment.ALIGN_LEFT, true, UiDimens.SPACE_TINY,
					passwordInput, forgetText));

			layout.addView(createSectionTitle("请输入账号密码"));
			layout.addView(passwordLayout);
		}
		return layout;
	}

	/**
	 * Creates SMS verification layout.
	 * 
	 * @return LinearLayout with SMS code input
	 */
	private LinearLayout createSmsLayout() {
		LinearLayout layout = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		LinearLayout smsLayout = createLinearLayout(true, true,
				Gravity.LEFT, UiDimens.SPACE_MEDIUM);
		smsLayout.setPadding(UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL, 0,
				UiDimens.SPACE_SMALL);
		// Numeric phone-style keyboard for the SMS code.
		smsCodeInput = createEditText("", 0.5f);
		smsCodeInput.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		smsCodeButton = createLinkText("获取验证码", UiDimens.LINK_COLOR,
				UiDimens.TEXT_SIZE, new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The phone number comes from the order, not from user input, so an
						// invalid number blocks the request entirely.
						if (!Logger.isMobileNumber(telephone)) {
							ToastUtil.show(mContext,
									"请输入移动手机号码");
						} else {
							// The countdown is started before the request, so the link is
							// throttled even if the request later fails.
							smsCountdown = new RechargeWindow(mContext,
									smsCodeButton, null);
							smsCountdown.start();
							requestSmsCode();
						}
					}
				});
		smsLayout.addView(createPairLayout(UiConstants.Alignment.ALIGN_LEFT, false, UiDimens.SPACE_MEDIUM,
				smsCodeInput, smsCodeButton));

		layout.addView(createSectionTitle("请输入短信验证码"));
		layout.addView(smsLayout);

		return layout;
	}

	/**
	 * Requests SMS verification code.
	 */
	private void requestSmsCode() {
		// Shared by the get-code link and by rechargeByPhone2 in mode 2. The extra arguments pass
		// "1" and the points as a string.
		if (!NetworkUtil.isNetworkAvailable(mContext)) {
			ToastUtil.show(mContext,
					"网络连接失败，请设置网络后重试！");
		} else {
			showProgress("正在处理...", false);
			BillingApi.submitGetRequest(telephone, mPropsId, new ResultCallback() {
				@Override
				public void onSuccess(final Object result) {
					hideProgress();
					// Switches rechargeByPhone2 over to submitPayment, so the next confirm press
					// submits the code the user entered.
					rechargeMode = 4;
				}

				@Override
				public void onFailure(final String status, final String exception) {
					hideProgress();
					Logger.debug(TAG, "status:" + status + "exception:" + exception);
					// The failure message is picked in order: an exception containing
					// Const.ERROR_TOO_FREQUENT is checked first, then status
					// Const.STATUS_SMS_LIMIT, and anything else gets the generic message.
					if (!TextUtils.isEmpty(exception)
							&& exception.contains(Const.ERROR_TOO_FREQUENT)) {
						ToastUtil.show(mContext,
								"充值提交过于频繁，请稍后再试");
					} else if (Const.STATUS_SMS_LIMIT.equals(status)) {
						ToastUtil.show(mContext,
								"短信验证码发送次数超限，请稍后再试");
					} else {
						ToastUtil.show(mContext,
								"短信验证码获取失败");
					}
				}
			}, "1", point + "");
		}
	}

	/**
	 * Creates a styled section title.
	 * 
	 * @return LinearLayout containing title text
	 */
	private LinearLayout createSectionTitle(final String title) {
		LinearLayout layout = createLabelLayout(title,
				UiDimens.TITLE_COLOR,
				UiDimens.TEXT_SIZE, 0);
		// The left padding differs by orientation: SPACE_MEDIUM in landscape and SPACE_SMALL in
		// portrait.
		if (isLandscape) {
			layout.setPadding(UiDimens.SPACE_MEDIUM, UiDimens.SPACE_SMALL, 0,
					UiDimens.SPACE_SMALL);
		} else {
			layout.setPadding(UiDimens.SPACE_SMALL, UiDimens.SPACE_SMALL, 0,
					UiDimens.SPACE_SMALL);
		}
		return layout;
	}

	/**
	 * Creates the compact password verification layout.
	 * 
	 * @return LinearLayout with password input
	 */
	private LinearLayout createPasswordLayoutCompact() {
		// Same behaviour as createPasswordLayout, but the inner row has no extra padding and wider
		// SPACE_NORMAL spacing between input and link.
		LinearLayout layout = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		if (needsPassword()) {
			layout.setPadding(UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL,
					UiDimens.SPACE_LARGE, UiDimens.SPACE_SMALL);
			layout.addView(createTextView("您的和游戏账号未设置密码，无法使用话费充值，是否进行密码充值？",
					Color.GRAY, UiDimens.TEXT_SIZE));
		} else {
			LinearLayout passwordLayout = createLinearLayout(true, true,
					Gravity.LEFT, UiDimens.SPACE_MEDIUM);
			passwordInput = createInputText("", 0.5f, EditorInfo.TYPE_CLASS_TEXT);
			TextView forgetText = createLinkText("忘记密码",
					UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE,
					new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							if (accountInfo != null) {
								parentContainer.push(new ResetPwd4BillingView(mContext,
										accountInfo));
							} else {
								ToastUtil.show(
										mContext,
										"找回密码失败，您可稍后重新尝试！");
							}
						}
					});
			passwordLayout.addView(createPairLayout(UiConstants.Alignment.ALIGN_LEFT, true, UiDimens.SPACE_NORMAL,
					passwordInput, forgetText));

			layout.addView(createSectionTitle("请输入账号密码"));
			layout.addView(passwordLayout);
		}
		return layout;
	}

	/**
	 * Shows message dialog with title and message.
	 */
	private void showMessageDialog(final String title, final String message) {
		// Message dialog with one "取消" button that only dismisses it and leaves the view as it is.
		LinearLayout layout = createLinearLayout(true, false,
				Gravity.CENTER, UiDimens.SPACE_NORMAL * 2);
		layout.addView(createTextView(message, Color.DKGRAY,
				UiDimens.TEXT_SIZE));
		createConfirmDialog(title, "取消", new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismissDialog();
			}
		}, layout).show();
	}

	/**
	 * Shows error message dialog with default title.
	 */
	private void showErrorMessage(final String message) {
		showMessageDialog("", message);
	}

	/**
	 * Submits payment with verification based on policy.
	 */
	private void submitVerifiedPayment() {
		// Sends the payment as an SMS through sendSmsPayment instead of a network call. Each
		// policy first collects its proof: a session ([2]), a checked captcha ([3]) or a password
		// login ([4]). Any other policy hands over to submitPayment.
		if (SdkApi.SINGLE_DIGITS[2].equals(rechargePolicy)) {
			final String encryptedData = SdkApi.buildCompressedRequest(mContext,
					rechargePolicy, point + "", mPropsId,
					"@@00000000");
			// The first request asks for a third-party session using the built data and flag "0".
			String request = SdkApi.buildSecureSessionReq(
					mContext, encryptedData, "0");
			showProgress("正在处理...", false);
			SdkApi.requestThirdPartySession(request, mPropsId,
					null, new SdkApi.SessionCallback() {
						@Override
						public void onSuccess(final String session) {
							if (TextUtils.isEmpty(session)) {
								hideProgress();
								showResult(false);
							} else {
								String finalRequest;
								// An 8-character session is combined with the first encrypted data
								// into a secure request. Any other non-empty session, for example
								// 12 characters, is used as the code in a rebuilt compressed
								// request sent as a normal billing request.
								if (session.length() != 8) {
									String encryptedReq = SdkApi
											.buildCompressedRequest(mContext, rechargePolicy,
													point + "", mPropsId,
													session);
									finalRequest = SdkApi.buildNormalBillingReq(mContext,
											encryptedReq,
											"0");
								} else {
									finalRequest = SdkApi.buildSecureBillingReq(mContext,
											encryptedData, session);
								}
								sendSmsPayment(finalRequest);
							}
						}

						@Override
						public void onFailure(final String errorMessage) {
							hideProgress();
							showResult(false);
						}
					});
		} else if (SdkApi.SINGLE_DIGITS[3].equals(rechargePolicy)) {
			if (captchaInput == null) {
				ToastUtil.show(mContext, "图形验证码验证失败");
			} else {
				final String text = captchaInput.getText().toString();
				// Both lengths must match before the server is asked. The user's answer must be
				// exactly CAPTCHA_LENGTH (4) characters and the stored token exactly 6. For
				// example "ab1" is rejected locally, and the captcha is cleared and reloaded.
				if (TextUtils.isEmpty(text)
						|| text.length() != CAPTCHA_LENGTH) {
					captchaInput.setText("");
					refreshCaptcha(captchaImage);
					showErrorMessage("验证码有误，请重新输入");
				} else if (TextUtils.isEmpty(captchaCode)
						|| captchaCode.length() != 6) {
					captchaInput.setText("");
					refreshCaptcha(captchaImage);
					showErrorMessage("验证码有误，请重新输入");
				} else {
					showProgress("正在处理...", false);
					SdkApi.checkPicVerifyCode(mPropsId,
							text, captchaCode, new ResultCallback() {
								@Override
								public void onSuccess(
										final Object result) {
									// Once the server accepts the captcha, the answer and token
									// are joined into one value, for example "abcd" plus a
									// 6-character token gives 10 characters.
									String encryptedData = SdkApi
											.buildCompressedRequest(mContext,
													rechargePolicy,
													point + "",
													mPropsId,
													new StringBuilder(
															text)
															.append(captchaCode)
															.toString());
									String request = SdkApi.buildNormalBillingReq(mContext,
											encryptedData,
											"0");
									sendSmsPayment(request);
								}

								@Override
								public void onFailure(
										final String status,
										final String exception) {
									Logger.debug(TAG, "status:" + status + ";exception:" + exception);
									hideProgress();
									captchaInput.setText("");
									refreshCaptcha(captchaImage);
									showErrorMessage("验证码有误，请重新输入");
								}
							});
				}
			}
		} else if (SdkApi.SINGLE_DIGITS[4].equals(rechargePolicy)) {
			if (passwordInput == null) {
				ToastUtil.show(mContext, "支付密码获取失败");
			} else {
				String password = passwordInput.getText()
						.toString();
				// Passwords must be 6 to 20 characters long. For example 5 characters and 21
				// characters are both rejected before any login is tried.
				if (TextUtils.isEmpty(password)
						|| password.length() > 20
						|| password.length() < 6) {
					passwordInput.setText("");
					showErrorMessage("密码有误，请重新输入");
				} else {
					showProgress("正在处理...", false);
					// Logs in with the order's phone number and the typed password, then requests
					// a user transfer. Payment continues whether the transfer succeeds or fails,
					// and the progress indicator stays up until the session callbacks.
					LoginManager.getInstance().loginWithCredentials(
							telephone, password,
							new ResultCallback() {
								@Override
								public void onSuccess(
										final Object result) {
									LoginManager.getInstance()
											.requestUserTrans(
													(DataMap) result,
													false,
													new ResultCallback() {
														@Override
														public void onSuccess(
																final Object result) {
															submitPasswordPayment();
														}

														@Override
														public void onFailure(
																final String status,
																final String exception) {
															submitPasswordPayment();
														}
													});
								}

								@Override
								public void onFailure(
										final String status,
										final String exception) {
									hideProgress();
									// Status "601000103" is treated as a wrong password and clears
									// the input. Any other login failure only shows a toast.
									if ("601000103".equals(status)) {
										passwordInput.setText("");
										showErrorMessage("密码有误，请重新输入");
									} else {
										ToastUtil.show(
												mContext,
												"登录失败");
									}
								}
							});
				}
			}
		} else {
			submitPayment();
		}
	}

	/**
	 * Sends SMS payment request.
	 */
	private void sendSmsPayment(final String sms) {
		// The destination number comes from the billing config key "usr-buy-smscode".
		final String target = BillingCore.getInstance().getConfig()
				.get("usr-buy-smscode");
		Logger.debug(TAG, "S=" + sms + ",T=" + target);

		final SmsCallback callback = new SmsCallback() {
			@Override
			public void onSendSuccess(final String target, final String sms) {
				Logger.debug(TAG, "onSendSuccess():S=" + sms + ",T=" + target);
				hideProgress();
				showResultDialog(true, true);
			}

			@Override
			public void onSendFailure(final String target, final String sms) {
				hideProgress();
				showResult(false);
			}

			@Override
			public void onTimeout() {
				// A timeout is handled as a successful send, so the user sees the pending
				// "submitted" dialog instead of a failure.
				onSendSuccess(target, sms);
			}
		};
		// The send is given a 20000 ms limit. If the send call throws, the progress indicator is
		// removed and no result dialog is shown.
		try {
			SmsSender.send(mContext,
					target, (short) -1, sms,
					callback, 20000);
		} catch (Exception e) {
			e.printStackTrace();
			hideProgress();
		}
	}

	/**
	 * Submits password-based payment.
	 */
	private void submitPasswordPayment() {
		// Session step of the password policy once login has finished. It follows the same request
		// pattern as the [2] branch of submitVerifiedPayment and also ends in sendSmsPayment.
		final String encryptedData = SdkApi.buildCompressedRequest(mContext, rechargePolicy,
				point + "", mPropsId, "@@00000000");
		String request =
				SdkApi.buildSecureSessionReq(mContext, encryptedData, "0");

		SdkApi.requestThirdPartySession(request, mPropsId,
				null, new SdkApi.SessionCallback() {
					@Override
					public void onSuccess(final String session) {
						if (TextUtils.isEmpty(session)) {
							hideProgress();
							showResult(false);
						} else {
							String finalRequest;
							// For a session that is not 8 characters, the request is rebuilt with
							// the same literal suffix used for the first request, not with the
							// session itself.
							if (session.length() != 8) {
								String encryptedReq = SdkApi.buildCompressedRequest(mContext,
										rechargePolicy, point + "", mPropsId,
										"@@00000000");
								finalRequest = SdkApi.buildNormalBillingReq(mContext,
										encryptedReq, "0");
							} else {
								finalRequest = SdkApi.buildSecureBillingReq(mContext,
										encryptedData, session);
							}
							sendSmsPayment(finalRequest);
						}
					}

					@Override
					public void onFailure(final String errorMessage) {
						hideProgress();
						showResult(false);
					}
				});
	}

	/**
	 * Submits payment based on network and policy.
	 */
	private void submitPayment() {
		// On Wi-Fi, every policy except the SMS-code one is handed to submitVerifiedPayment, which
		// sends the payment by SMS.
		if (NetworkInfo.NetworkType.WIFI.equals(DeviceInfo.getNetworkType())) {
			if (!SdkApi.SINGLE_DIGITS[5].equals(rechargePolicy)) {
				submitVerifiedPayment();
				return;
			}
		}

		if (SdkApi.SINGLE_DIGITS[2].equals(rechargePolicy)) {
			// Network variant of the session flow. It uses buildDepositsRequest with the phone
			// number and flag "1", and sends the result through sendRechargeRequest instead of
			// SMS.
			final String encryptedData = SdkApi.buildDepositsRequest(mContext,
					rechargePolicy, point + "", null, mPropsId,
					telephone, SdkApi.ZERO_PADS[7]);
			String request = SdkApi.buildSecureSessionReq(
					mContext, encryptedData,
					"1");
			showProgress("正在处理...", false);
			SdkApi.requestThirdPartySession(request, mPropsId,
					null, new SdkApi.SessionCallback() {
						@Override
						public void onSuccess(final String session) {
							if (TextUtils.isEmpty(session)) {
								hideProgress();
								showResult(false);
							} else {
								String finalRequest;
								// A non-8-character session is rebuilt into a deposits request
								// that uses receiverTel, while the initial request used telephone.
								if (session.length() != 8) {
									String encryptedReq = SdkApi.buildDepositsRequest(
											mContext, rechargePolicy,
											point + "", null,
											mPropsId, receiverTel,
											session);
									finalRequest = SdkApi.buildNormalBillingReq(mContext,
											encryptedReq,
											"1");
								} else {
									finalRequest = SdkApi.buildSecureBillingReq(mContext,
											encryptedData, session);
								}
								sendRechargeRequest(mPropsId,
										finalRequest);
							}
						}

						@Override
						public void onFailure(final String errorMessage) {
							hideProgress();
							showResult(false);
						}
					});
		} else if (SdkApi.SINGLE_DIGITS[3].equals(rechargePolicy)) {
			if (captchaInput == null) {
				ToastUtil.show(mContext, "图形验证码验证失败");
			}
			// The captcha answer and token travel inside the deposits request, and the server
			// checks them during the recharge. There is no separate captcha check here.
			final String text = captchaInput.getText().toString();
			if (TextUtils.isEmpty(text)
					|| text.length() != CAPTCHA_LENGTH) {
				ToastUtil.show(mContext, "图形验证码验证失败");
			} else if (TextUtils.isEmpty(captchaCode)
					|| captchaCode.length() != 6) {
				captchaInput.setText("");
				refreshCaptcha(captchaImage);
				showErrorMessage("验证码有误，请重新输入");
			} else {
				showProgress("正在处理...", false);
				String encryptedData = SdkApi.buildDepositsRequest(mContext,
						rechargePolicy, point + "", text,
						mPropsId, telephone, captchaCode);
				String request = SdkApi.buildNormalBillingReq(
						mContext, encryptedData,
						"1");
				sendRechargeRequest(mPropsId, request);
			}
		} else if (SdkApi.SINGLE_DIGITS[4].equals(rechargePolicy)) {
			if (passwordInput == null) {
				ToastUtil.show(mContext, "支付密码获取失败");
			} else {
				String password = passwordInput.getText()
						.toString();
				if (TextUtils.isEmpty(password)
						|| password.length() > 20
						|| password.length() < 6) {
					passwordInput.setText("");
					showErrorMessage("密码有误，请重新输入");
				} else {
					// Logs in with the display phone from LoginManager, not the order's phone
					// number, before continuing with submitPhonePayment.
					String name = LoginManager.getInstance()
							.getDisplayTel();
					showProgress("正在处理...", false);
					LoginManager.getInstance().loginWithCredentials(name,
							password, new ResultCallback() {
								@Override
								public void onSuccess(
										final Object result) {
									LoginManager.getInstance()
											.requestUserTrans(
													(DataMap) result,
													false,
													new ResultCallback() {
														@Override
														public void onSuccess(
																final Object result) {
															submitPhonePayment();
														}

														@Override
														public void onFailure(
																final String status,
																final String exception) {
															submitPhonePayment();
														}
													});
								}

								@Override
								public void onFailure(
										final String status,
										final String exception) {
									hideProgress();
									if ("601000103".equals(status)) {
										passwordInput.setText("");
										showErrorMessage("密码有误，请重新输入");
									} else {
										ToastUtil.show(
												mContext,
												"登录失败");
									}
								}
							});
				}
			}
		} else {
			// SMS-code policy (SINGLE_DIGITS[5]), and also any unmatched policy. It expects the
			// user to have requested and typed a code first.
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				ToastUtil.show(mContext,
						"网络不可用，开启网络才能享受和游戏的会员权益");
			} else {
				// This branch reads smsCodeInput, which is created only by createSmsLayout under
				// SINGLE_DIGITS[5]. Codes longer than 6 characters are rejected locally.
				String code = smsCodeInput.getText()
						.toString();
				if (TextUtils.isEmpty(code)) {
					ToastUtil.show(mContext,
							"请输入您收到的短信验证码！");
				} else if (code.length() > 6) {
					smsCodeInput.setText("");
					showErrorMessage("短信验证码有误，请重新输入");
				} else {
					String encryptedData = SdkApi.buildDepositsRequest(mContext,
							rechargePolicy, point + "", code, mPropsId,
							telephone, null);
					String request = SdkApi.buildNormalBillingReq(
							mContext, encryptedData,
							"1");
					showProgress("正在处理...", false);
					sendRechargeRequest(mPropsId, request);
				}
			}
		}
	}

	/**
	 * Final network submission for submitPayment and submitPhonePayment. Success shows the
	 * completed-result dialog, and failures are sorted by the checks below.
	 */
	private void sendRechargeRequest(final String propsId,
			final String request) {
		SdkApi.securityReCharge(request, new ResultCallback() {
			@Override
			public void onSuccess(final Object result) {
				hideProgress();
				showResult(true);
			}

			@Override
			public void onFailure(final String status,
					final String exception) {
				hideProgress();
				// Logged under the "GameSDK" tag so every recharge failure leaves a trace whatever
				// dialog follows.
				Logger.log("GameSDK",
						"Failed:" + status + "," + exception, true);

				// Order matters. The captcha and SMS-code errors are matched first, and only when
				// that input exists, i.e. the matching layout was built. Insufficient balance is
				// reported only outside the SMS-code policy. showRechargeError runs only in the generic
				// branch.
				if (captchaInput != null
						&& exception.contains("201243")) {
					captchaInput.setText("");
					refreshCaptcha(captchaImage);
					showErrorMessage("验证码有误，请重新输入");
				} else if (smsCodeInput != null
						&& exception.contains("201242")) {
					smsCodeInput.setText("");
					showErrorMessage("短信验证码有误，请重新输入");
				} else if (exception.contains("201006")
						&& !SdkApi.SINGLE_DIGITS[5].equals(rechargePolicy)) {
					ToastUtil.show(mContext, "话费余额不足");
				} else if ("201210".equals(status)) {
					showErrorMessage("暂时无法充值");
				} else {
					showResult(false);
					RechargeApi.showRechargeError(mContext, status, exception);
				}
			}
		});
	}

	/**
	 * Submits phone-based payment.
	 */
	private void submitPhonePayment() {
		// Session step for the password policy after login. It always uses the order's telephone
		// for both the initial and the rebuilt request, then sends through sendRechargeRequest.
		final String encryptedData = SdkApi.buildDepositsRequest(mContext,
				rechargePolicy, point + "", null, mPropsId, telephone,
				SdkApi.ZERO_PADS[7]);
		String request = SdkApi.buildSecureSessionReq(
				mContext, encryptedData,
				"1");
		SdkApi.requestThirdPartySession(request, mPropsId,
				null, new SdkApi.SessionCallback() {
					@Override
					public void onSuccess(final String session) {
						if (TextUtils.isEmpty(session)) {
							hideProgress();
							showResult(false);
						} else {
							String finalRequest;
							if (session.length() != 8) {
								String encryptedReq = SdkApi.buildDepositsRequest(mContext,
										rechargePolicy, point + "", null,
										mPropsId, telephone,
										session);
								finalRequest = SdkApi.buildNormalBillingReq(mContext,
										encryptedReq,
										"1");
							} else {
								finalRequest = SdkApi.buildSecureBillingReq(mContext,
										encryptedData, session);
							}
							sendRechargeRequest(mPropsId,
									finalRequest);
						}
					}

					@Override
					public void onFailure(final String errorMessage) {
						hideProgress();
						showResult(false);
					}
				});
	}

	/**
	 * Applies fallback policy when needed.
	 */
	private void applyFallbackPolicy() {
		// Applied after every policy result. When account data is present but the primary and
		// secondary accounts differ, the policy is forced to the SMS-code one and rechargeMode to
		// 2, so the user must request a code first.
		if (accountInfo != null && !isSameAccount()) {
			rechargePolicy = SdkApi.SINGLE_DIGITS[5];
			rechargeMode = 2;
		}
	}

	/**
	 * Fetches the recharge policy from server.
	 */
	private void fetchRechargePolicy() {
		Logger.debug(TAG, "getRechargePolicy()");
		String phoneNumber;
		// The third query argument is "2" in standalone billing and "6" otherwise.
		if (BillingCore.isStandalone()) {
			phoneNumber = "2";
		} else {
			phoneNumber = "6";
		}

		showProgress("正在处理...", false);
		RechargeApi.queryChargePolicy(telephone,
				point + "", phoneNumber, new ResultCallback() {
					@Override
					public void onSuccess(final Object result) {
						hideProgress();
						// A null result keeps the current policy, and the layout is not refreshed.
						if (result == null)
							return;
						DataMap map = (DataMap) result;
						rechargePolicy = map.get("result");
						applyFallbackPolicy();
						// createVerifyLayout and needsPassword read rechargePolicy while the
						// layout is built, so refreshing here brings the verification section and
						// button label in line with the new policy.
						refreshLayout();
					}

					@Override
					public void onFailure(final String status,
							final String exception) {
						hideProgress();
						Logger.debug(TAG, "onFailure()status:" + status);
						// Any failure falls back to the SMS-code policy, SINGLE_DIGITS[5].
						rechargePolicy = SdkApi.SINGLE_DIGITS[5];
						applyFallbackPolicy();
						refreshLayout();
					}
				});
	}

	/**
	 * Checks if main and secondary accounts are the same.
	 * 
	 * @return true if accounts are the same
	 */
	private boolean isSameAccount() {
		// Decides by which login records exist. Neither existing gives false, and only primary
		// gives true. Only secondary compares its "tel" with the display phone, and both existing
		// compares the two "tel" values. For example, with both present and the same tel, the
		// result is true.
		if (BillingCore.getInstance() != null) {
			DataMap userInfo = LoginManager.getInstance().getUserInfo();
			DataMap secondaryUserInfo = LoginManager.getInstance()
					.getSecondaryUserInfo();
			if (userInfo == null && secondaryUserInfo == null) {
				return false;
			} else if (userInfo != null && secondaryUserInfo == null) {
				return true;
			} else {
				String tel = LoginManager.getInstance().getDisplayTel();
				if (userInfo == null) {
					if (!TextUtils.isEmpty(tel)
							&& tel.equals(secondaryUserInfo.get("tel"))) {
						return true;
					} else {
						return false;
					}
				} else {
					tel = userInfo.get("tel");
					if (tel.equals(secondaryUserInfo.get("tel"))) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Determines if account needs password setup.
	 * 
	 * @return true if password is needed
	 */
	private boolean needsPassword() {
		// Requires accountInfo to be non-null. True only for accounts whose "registermode" is not
		// "0" under the password policy, SINGLE_DIGITS[4].
		return !"0".equals(accountInfo.get("registermode"))
				&& SdkApi.SINGLE_DIGITS[4].equals(rechargePolicy);
	}
}
