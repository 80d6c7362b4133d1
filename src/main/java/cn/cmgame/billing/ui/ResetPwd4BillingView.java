/*
 * Shows a password-reset form for the account in userInfo, which must hold at least name, tel,
 * uid, ub and identityid. Tapping the code link starts a countdown on that link and requests an
 * SMS code for tel; tapping confirm checks the inputs and calls resetPassword. resetPassword first
 * calls fetchUserIdentity with tel, the typed code and the client voucher. Only when that returns
 * non-null data does it call modifyPassword with the stored user fields. On success the optional
 * LoginRuleCallback is told and goBack() leaves the view.
 */
package cn.cmgame.billing.ui;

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

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.RechargeWindow;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

public class ResetPwd4BillingView extends BaseView {

	private static final String TAG = "ResetPwd4BillingView";
	/**
	 * Kept as a field so the click handler can bind each new RechargeWindow to it.
	 */
	private TextView codeButton;
	private DataMap userInfo;
	/**
	 * Replaced by a fresh RechargeWindow on every tap of the code link.
	 */
	private RechargeWindow countdownTimer;
	/**
	 * Null when the two-argument constructor is used; read only after a successful password
	 * change.
	 */
	private LoginRuleCallback callback;

	public ResetPwd4BillingView(Context context, DataMap userInfo) {
		this(context, userInfo, null);
	}

	public ResetPwd4BillingView(Context context, DataMap userInfo, LoginRuleCallback callback) {
		super(context);
		// userInfo and callback are assigned before buildView() so they are already set when the
		// form is built, since buildForm reads userInfo for the account label.
		this.userInfo = userInfo;
		this.callback = callback;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		buildView();
	}

	@Override
	public void buildWithHeader() {
		addView(createTopBar());

		addView(createHeaderTitle("重置密码"));

		addView(createSpacer(true, HEADER_SPACING, SPACING_XLARGE));
		LinearLayout layout = buildForm();
		addView(layout);
	}

	@Override
	public void buildWithoutHeader() {
		addView(createTitleBar("重置密码"));

		addView(createSpacer(true, HEADER_SPACING, SPACING_XLARGE));
		LinearLayout layout = buildForm();
		addView(layout);
	}

	private LinearLayout buildForm() {
		LinearLayout layout = createContainer(true, true, Gravity.CENTER, SPACING_XLARGE);
		TextView labelUserName = createLabel("和游戏账号:" + userInfo.get("name"), Color.BLACK, TEXT_SIZE);

		TextView label0 = createLabel("验证码", Color.BLACK, TEXT_SIZE);
		final EditText smsCodeInput = createInput("请输入验证码", isLandscape ? 0.5f : 1, 0);
		codeButton = createLinkButton("获取验证码", LINK_COLOR, TEXT_SIZE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new countdown bound to codeButton and starts it before the
				// request goes out, so the countdown runs whether or not sending succeeds; the
				// code always goes to the stored tel, never to anything typed.
				countdownTimer = new RechargeWindow(mContext, codeButton, null);
				countdownTimer.start();
				sendCode(userInfo.get("tel"));
			}
		});
		((LinearLayout.LayoutParams) codeButton.getLayoutParams()).gravity = Gravity.RIGHT;// 让按钮显示在右边
		TextView label1 = createLabel("新密码", Color.BLACK, TEXT_SIZE);
		final EditText newPasswordInput = createInput("请输入新密码", isLandscape ? 0.5f : 1, 1);
		MyCheckBox showPassword = createCheckBox("显示密码", Color.GRAY, TEXT_SIZE);
		showPassword.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {

			@Override
			public void onCheckedChanged(MyCheckBox view, boolean isChecked) {
				// Checked swaps in HideReturnsTransformationMethod, which shows the password as
				// plain text; unchecked restores PasswordTransformationMethod, which masks it.
				if (isChecked)
					newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});
		Button submit = createButton("确定", true, !isLandscape ? 1 : 0.5f, BUTTON_TEXT_SIZE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newPassword = newPasswordInput.getText().toString();
				String smsCode = smsCodeInput.getText().toString();
				// Checks run in order and stop at the first failure: an empty code is reported
				// before the password rule is tested, and resetPassword is reached only when both
				// pass.
				if (TextUtils.isEmpty(smsCode)) {
					ToastUtil.show(mContext, "请输入短信验证码");
				} else if (!ApiClient.isValidPassword(newPassword)) {
					ToastUtil.show(mContext, "密码必须由6-18位数字或字母构成");
				} else {
					resetPassword(userInfo.get("tel"), smsCode, newPassword);
				}
			}
		});

		// Portrait stacks every control in one left-aligned column with medium spacers, while
		// landscape nests two rows of label, input and action inside a second container. Either
		// way submit is appended last, after this branch.
		if (!isLandscape) {
			layout.setGravity(Gravity.LEFT);
			layout.addView(labelUserName);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(label0);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(smsCodeInput);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(codeButton);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(label1);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(newPasswordInput);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
			layout.addView(showPassword);
			layout.addView(createSpacer(true, 0, SPACING_MEDIUM));
		} else {// 横屏

			LinearLayout layout0 = createContainer(true, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, SPACING_LARGE);
			LinearLayout layout1 = createRow(Alignment.ALIGN_LEFT, false, SPACING_MEDIUM, label0, smsCodeInput, codeButton);
			layout0.addView(createSpacer(true, 0, SPACING_LARGE));
			layout0.addView(layout1);
			LinearLayout layout2 = createRow(Alignment.ALIGN_LEFT, false, SPACING_MEDIUM, label1, newPasswordInput, showPassword);
			layout0.addView(createSpacer(true, 0, SPACING_LARGE));
			layout0.addView(layout2);
			layout0.addView(createSpacer(true, 0, SPACING_HUGE));
			layout.addView(layout0);
		}

		layout.addView(submit);
		return layout;
	}

	private void sendCode(final String tel) {
		showProgress("正在处理...", false);
		// The progress dialog opened above is hidden in both callbacks, so either outcome leaves
		// the view usable again.
		ApiClient.getSmsVerifyCode(tel, LoginManager.getClientVoucher(), "", new ResultCallback() {

			@Override
			public void onSuccess(Object data) {
				hideProgress();
				ToastUtil.show(mContext, "验证码已经发送，请注意查收。");
			}

			@Override
			public void onFailure(String flag, String result) {
				hideProgress();
				ToastUtil.show(mContext, "验证码获取失败，请重新获取！");
			}
		});
	}

	private void resetPassword(String tel, String code, final String newPassword) {
		showProgress("正在处理...", false);
		LoginManager.getInstance().fetchUserIdentity(tel, code, LoginManager.getClientVoucher(), new ResultCallback() {

			@Override
			public void onSuccess(Object data) {
				// The non-null result serves only as a pass signal; modifyPassword below takes
				// uid, ub, identityid and tel from userInfo, and the typed code is not sent again.
				if (data == null) {
					hideProgress();
					ToastUtil.show(mContext, "找回密码失败！");
				} else {
					final String uid = userInfo.get("uid");

					final String ub = userInfo.get("ub");

					final String identityid = userInfo.get("identityid");
					final String tel = userInfo.get("tel");
					final String userName = userInfo.get("name");
					ApiClient.modifyPassword(uid, ub, tel, newPassword, identityid, new ResultCallback() {

						@Override
						public void onSuccess(Object data) {
							hideProgress();
							// 返回原先的窗口
							ToastUtil.show(mContext, Logger.format("亲爱的{0}，欢迎回来！", new String[] { userName }));
							// The caller is notified before goBack() runs; with no callback the
							// view simply goes back.
							if (callback != null) {
								callback.onSuccess("Setting pwd ok...");
							}
							goBack();

						}

						@Override
						public void onFailure(String flag, String result) {
							hideProgress();
							ToastUtil.show(mContext, result);
						}
					});
				}
			}

			@Override
			public void onFailure(String flag, String result) {
				hideProgress();
				ToastUtil.show(mContext, result);
			}
		});
	}

}
