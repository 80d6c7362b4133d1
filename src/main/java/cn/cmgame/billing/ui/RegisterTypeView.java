/*
 * Offers three registration routes: device number, another phone number and email, the last two
 * only pushing RegisterTelView or RegisterEmailView. The device route reads the number from
 * LoginManager at construction, gets a voucher into authToken, then checks the account. Code
 * "1010" runs dispatchLogin and, on its success, opens RegisterTelView in direct-password mode.
 * Any other failure code offers login for that number or switches to registration with another
 * phone.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.ToastUtil;

/**
 * 注册类型选择，本机，其他手机号，邮箱
 * 
 */
public class RegisterTypeView extends BaseView {
	private StartView startView;

	/**
	 * Read once in init, before the layout exists; tapping the device-number button checks this
	 * value.
	 */
	private String phoneNumber;

	/**
	 * Null until requestTokenAndCheck sets it; checkAccount needs it.
	 */
	private String authToken;

	public RegisterTypeView(Context context, StartView startView) {
		super(context);
		this.startView = startView;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		init();
		buildLayout();
	}

	private void init() {
		phoneNumber = LoginManager.getInstance().getPhoneNumber();
	}

	@Override
	public void buildPortraitLayout() {
		addView(createTopBar());
		addView(createPortraitTitle("和游戏账号注册"));
		addView(createLine(true,UiDimens.dividerColor,UiDimens.paddingNormal));
		addView(buildTypeChoices());
	}

	@Override
	public void buildLandscapeLayout() {
		addView(createLandscapeTitle("和游戏账号注册"));
		addView(createLine(true, UiDimens.dividerColor,UiDimens.spacingSmall));
		addView(buildTypeChoices());
	}

	//主体
	private LinearLayout buildTypeChoices() {
		LinearLayout lstContainer = createLayout(true, true, Gravity.CENTER,
				UiDimens.paddingNormal);
		lstContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		Button useDevicePhone = createButton("使用本机号码快速注册", true, isLandscape ? 0.5f : 1, UiDimens.textSizeLarge, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				requestTokenAndCheck();
			}
		});

		// Weight 1 lets the device-number button's block take the free height, leaving the other
		// options at their natural size below.
		LinearLayout itemUseDeviceNumber = createLayout(true, true, Gravity.CENTER, 0);
		itemUseDeviceNumber.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		itemUseDeviceNumber.addView(useDevicePhone);
		lstContainer.addView(itemUseDeviceNumber);

		//其他注册方式
		LinearLayout itemUseOrtherwayRes = createLayout(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		// Weight 0 plus bottom gravity and margin keeps the other-options block at the foot of the
		// container.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
		lp2.bottomMargin = UiDimens.paddingNormal;
		itemUseOrtherwayRes.setLayoutParams(lp2);
		
		itemUseOrtherwayRes.addView(createText("使用其他方式注册", Color.GRAY, UiDimens.textSizeNormal));
		itemUseOrtherwayRes.addView(createLine(true,0, UiDimens.paddingNormal));

		itemUseOrtherwayRes.addView(createOptionButton("使用其他手机号注册", isLandscape ? 0.4f : 0.5f, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigator.push(new RegisterTelView(mContext, false, startView));
			}
		}));
		itemUseOrtherwayRes.addView(createLine(true, 0, UiDimens.paddingNormal));
		itemUseOrtherwayRes.addView(createOptionButton("使用邮箱注册", !isLandscape ? 0.5f : 0.4f, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						navigator.push(new RegisterEmailView(mContext, startView));
					}
				}));
		lstContainer.addView(itemUseOrtherwayRes);

		return lstContainer;
	}

	// 获取token后向服务器验证本机号码是否已经注册过
	private void requestTokenAndCheck() {

		// Reuses a non-empty cached voucher; otherwise fetches one and continues from the
		// callback, with a fetch failure ending in a toast only.
		authToken = LoginManager.getClientVoucher();
		if (!TextUtils.isEmpty(authToken)) {
			checkPhoneRegistered();
			return;
		}

		LoginManager.getInstance().fetchClientVoucher(new LoginRuleCallback() {

			@Override
			public void onSuccess(String authToken) {

				RegisterTypeView.this.authToken = authToken;
				checkPhoneRegistered();
			}

			@Override
			public void onFailure(String errorMsg) {

				ToastUtil.show(mContext, errorMsg);
			}
		});
	}

	private void checkPhoneRegistered() {
		showLoading("正在处理...", false);

		// Success only hides the loading indicator; every failure code leads somewhere below.
		ApiClient.checkAccount(phoneNumber, authToken, "", new ResultCallback() {

			@Override
			public void onSuccess(Object data) {
				hideLoading();
			}

			@Override
			public void onFailure(String errorCode, String errorMsg) {

				hideLoading();
				// The indicator is shown again because dispatchLogin is asynchronous and the
				// previous one was just hidden.
				if ("1010".equals(errorCode)) {// 未注册
					showLoading("正在为您注册...", false);

					// After dispatchLogin succeeds, the phone flow opens directly at password
					// setup and skips SMS verification. On failure the indicator is hidden and the
					// error message is shown.
					LoginManager.getInstance().dispatchLogin(new ResultCallback() {

						@Override
						public void onSuccess(Object data) {
							hideLoading();
							navigator.push(new RegisterTelView(mContext, true, startView));
						}

						@Override
						public void onFailure(String errorCode, String errorMsg) {
							hideLoading();
							ToastUtil.show(mContext, errorMsg);
						}
					});
				} else {
					// Every failure code other than "1010" lands here, not only an
					// already-registered answer.
					showAlreadyRegisteredDialog();
				}
			}
		});
	}

	// 本机号已注册过
	private void showAlreadyRegisteredDialog() {
		LinearLayout sub = createLayout(true, false, Gravity.CENTER,UiDimens.dialogPadding);
		sub.addView(createText("已经注册过该号码，是否立即使用该号码登录？", 0xff444444, UiDimens.textSizeLarge));

		// Login opens LoginPwdView for the device number; the other button opens the phone
		// registration flow starting at its phone screen.
		createConfirmDialog("", "立即登录", "其他号码注册", new View.OnClickListener() {
			public void onClick(View arg0) {
				dismissDialog();
				navigator.push(new LoginPwdView(mContext, startView, phoneNumber, null));
			}
		}, new View.OnClickListener() {
			public void onClick(View arg0) {
				dismissDialog();
				navigator.push(new RegisterTelView(mContext, false, startView));
			}
		}, sub).show();
	}
}
