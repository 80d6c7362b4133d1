/*
 * Builds a two-tab email sign-up screen. The first tab takes an email and password and registers
 * them through ApiClient, fetching a client voucher first when none is cached. The second tab
 * binds a China Mobile number by SMS code. Dialogs, tab switches and later callbacks depend on the
 * input fields and code timer that the layout builders store on the instance. After a successful
 * register, the account is either logged in through StartView or moved straight to the binding
 * tab, depending on whether a StartView was supplied.
 */
package cn.cmgame.billing.ui;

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
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.layout.UiConstants;

public class RegisterEmailView extends BaseView {

	/**
	 * May be null, which changes the flow: when absent, registration skips the post-register
	 * login, and the skip button calls goBack instead of refreshing.
	 */
	private StartView startView;
	/**
	 * Filled by buildPasswordLayout and buildPhoneLayout each time a tab is built, so the click
	 * handlers and dialogs always read the widgets of the most recently built tab.
	 */
	private EditText accountInput, passwordInput, phoneInput, codeInput;
	private TextView fetchCodeButton;
	private LinearLayout contentLayout;
	/**
	 * Created anew on every valid fetch-code click, before the SMS request is sent, so
	 * sendSmsCode's failure callback always finds a non-null timer.
	 */
	private RechargeWindow codeTimer;
	/**
	 * Client voucher used for registration; it is reloaded from LoginManager on every
	 * registerWithEmail call and replaced by a freshly fetched one when that is empty.
	 */
	private String token;
	/**
	 * Set by verifyPhoneBind; its uid and ub entries go into the bind request.
	 */
	private DataMap userInfo;

	public RegisterEmailView(Context context, StartView startView) {
		super(context);
		this.startView = startView;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		initView();
	}

	@Override
	public void initView() {
		super.initView();
	}

	@Override
	public void buildEmailPage() {
		addView(createTopBar());
		addView(createTitleBar("邮箱注册"));
		addView(createSpacer(true, UiDimens.DIVIDER_COLOR, UiDimens.SPACING_NORMAL));
		// contentLayout must exist before showTab runs, because showTab does nothing while it is
		// null.
		contentLayout = createLayout(true, true, Gravity.LEFT, 0);
		contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showTab(0, buildPasswordLayout());
		addView(contentLayout);
	}

	@Override
	public void buildEmailPageAlt() {
		addView(createSmallTitleBar("邮箱注册"));
		addView(createSpacer(true, UiDimens.DIVIDER_COLOR, UiDimens.SPACING_SMALL));
		contentLayout = createLayout(true, true, Gravity.LEFT, 0);
		contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showTab(0, buildPasswordLayout());
		addView(contentLayout);
	}

	/**
	 * Clears the content area and rebuilds the tab bar with the given index selected (0 for
	 * password setup, 1 for phone binding) above the supplied content. This means switching tabs
	 * always discards the previous tab's widgets.
	 */
	public void showTab(int tab, View content) {
		if (contentLayout != null) {
			contentLayout.removeAllViews();
			contentLayout.addView(createTabBar(tab, new String[] {"密码设置", "手机绑定"}));
			contentLayout.addView(content);
		}
	}

	public LinearLayout buildPasswordLayout() {
		LinearLayout passwordLayout = createLayout(true, true, isLandscape ? Gravity.CENTER : Gravity.LEFT, UiDimens.SPACING_NORMAL);
		((LinearLayout.LayoutParams) passwordLayout.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
		TextView accountTitle = createLabel("账号", Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
		accountInput = createInput("请输入注册邮箱", isLandscape ? 0.5f : 1f);
		TextView passwordTitle = createLabel("密码", Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
		passwordInput = createTypedInput("请输入6-18位数字或字母", isLandscape ? 0.5f : 1f, 1);
		MyCheckBox rememberCheck = createCheckBox("显示密码", Color.GRAY, UiDimens.TEXT_SIZE_NORMAL);
		// Checked shows the password as plain text and unchecked masks it again, despite the
		// variable name.
		rememberCheck.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {

			@Override
			public void onCheckedChanged(MyCheckBox paramCheckBox, boolean isChecked) {
				if (isChecked) {
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else {
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		// Validation runs in order: empty email, empty password, email format, then the 6 to 18
		// letters-or-digits rule. Only the first failing check is toasted.
		Button confirmButton = createButton("确定", true, isLandscape ? 0.5f : 1f, UiDimens.TEXT_SIZE_NORMAL, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = accountInput.getText().toString();
				String password = passwordInput.getText().toString();
				if (TextUtils.isEmpty(email)) {
					ToastUtil.show(mContext, "请输入账号名称");
				}
				else if (TextUtils.isEmpty(password)) {
					ToastUtil.show(mContext, "请输入密码");
				}
				else if (!Logger.isEmail(email)) {
					ToastUtil.show(mContext, "您输入的邮箱不正确！");
				}
				else if (!ApiClient.isValidPassword(password)) {
					ToastUtil.show(mContext, "密码必须由6-18位数字或字母构成");
				}
				else {
					// Registration is asynchronous, so the event below is logged as soon as the
					// request starts, whatever its outcome. The false argument makes
					// registerAccount send 0 for the primary flag.
					registerWithEmail(email, false, password);
					LoginManager.logRegisterEvent(mContext, "E0010_0", "2", email);
				}
			}
		});
		TextView phoneTab = createLinkText("使用手机号注册", Color.GRAY, UiDimens.TEXT_SIZE_NORMAL, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The phone-register link returns to the previous view rather than switching tabs.
				goBack();
			}
		});
		if (isLandscape) {
			passwordLayout.setPadding(UiDimens.SPACING_NORMAL, UiDimens.SPACING_MEDIUM, UiDimens.SPACING_NORMAL, UiDimens.SPACING_MEDIUM);
			passwordLayout.addView(createRow(UiConstants.Alignment.ALIGN_CENTER, true, UiDimens.SPACING_NORMAL, accountTitle, accountInput));
			passwordLayout.addView(createSpacer(true, 0, UiDimens.SPACING_SMALL));
			passwordLayout.addView(createRow(UiConstants.Alignment.ALIGN_CENTER, true, UiDimens.SPACING_NORMAL, passwordTitle, passwordInput));
			LinearLayout bottomLayout = createRow(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, rememberCheck, phoneTab);
			((LinearLayout.LayoutParams) bottomLayout.getLayoutParams()).width = (int) (0.5 * UiDimens.SCREEN_WIDTH);
			((LinearLayout.LayoutParams) bottomLayout.getLayoutParams()).leftMargin = 2 * UiDimens.SPACING_NORMAL - UiDimens.EDGE_OFFSET;
			passwordLayout.addView(bottomLayout);
			passwordLayout.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
			LinearLayout buttonLayout = createRow(UiConstants.Alignment.ALIGN_CENTER, true, 0, confirmButton);
			((LinearLayout.LayoutParams) buttonLayout.getLayoutParams()).leftMargin = 2 * UiDimens.SPACING_NORMAL - UiDimens.EDGE_OFFSET;
			passwordLayout.addView(buttonLayout);
		}
		else {
			passwordLayout.addView(accountTitle);
			passwordLayout.addView(createSpacer(true, 0, UiDimens.SPACING_SMALL));
			passwordLayout.addView(accountInput);
			passwordLayout.addView(createSpacer(true, 0, UiDimens.SPACING_NORMAL));
			passwordLayout.addView(passwordTitle);
			passwordLayout.addView(createSpacer(true, 0, UiDimens.SPACING_SMALL));
			passwordLayout.addView(passwordInput);
			passwordLayout.addView(createSpacer(true, 0, UiDimens.SPACING_NORMAL));
			passwordLayout.addView(rememberCheck);
			passwordLayout.addView(createSpacer(true, 0, 3 * UiDimens.SPACING_NORMAL));
			passwordLayout.addView(confirmButton);
			LinearLayout bottomLayout = createLayout(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
			// A weight of 1.0 makes this row take the remaining height, and its bottom gravity
			// places the link at the foot of the tab.
			bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			bottomLayout.addView(phoneTab);
			passwordLayout.addView(bottomLayout);
		}
		return passwordLayout;
	}

	/**
	 * Builds the binding tab and rebinds phoneInput, codeInput and fetchCodeButton to the new
	 * widgets. Landscape inputs use weight 0.4 so the phone tip and fetch-code link fit on the
	 * same row.
	 */
	public LinearLayout buildPhoneLayout() {
		LinearLayout phoneLayout = createLayout(true, true, Gravity.LEFT, UiDimens.SPACING_NORMAL);
		TextView phoneTitle = createLabel("手机号", Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
		phoneInput = createInput("请输入移动手机号码", isLandscape ? 0.4f : 1f);
		TextView phoneTip = createLabel("暂不支持非中国移动号码注册", Color.GRAY, UiDimens.TEXT_SIZE_SMALL);
		TextView codeTitle = createLabel("验证码", Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
		codeInput = createInput("请输入收到的验证码", isLandscape ? 0.4f : 1f);
		fetchCodeButton = createLinkText("获取验证码", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_SMALL, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = phoneInput.getText().toString();
				if (TextUtils.isEmpty(phone)) {
					ToastUtil.show(mContext, "请输入移动手机号码");
				}
				else if (phone.length() != 11) {
					ToastUtil.show(mContext, "手机号输入错误，请重新输入！");
				}
				else if (!Logger.isChinaMobileNumber(phone)) {
					showNonChinaDialog();
				}
				else {
					// The timer is tied to the fetch-code link and started before the request.
					// sendBindPhone may send nothing when there is no secondary user info, but the
					// timer still runs.
					codeTimer = new RechargeWindow(mContext, fetchCodeButton, null);
					codeTimer.start();
					sendBindPhone(phone);
				}
			}
		});
		Button confirmButton = createButton("确定", true, isLandscape ? 0.4f : 1f, UiDimens.TEXT_SIZE_MEDIUM, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = phoneInput.getText().toString();
				String code = codeInput.getText().toString();
				if (TextUtils.isEmpty(phone)) {
					ToastUtil.show(mContext, "请输入移动手机号码");
				}
				else if (phone.length() != 11) {
					ToastUtil.show(mContext, "手机号输入错误，请重新输入！");
				}
				else if (TextUtils.isEmpty(code)) {
					ToastUtil.show(mContext, "验证码错误，请重新输入验证码");
				}
				else if (!Logger.isChinaMobileNumber(phone)) {
					showNonChinaDialog();
				}
				else {
					verifyPhoneBind(code, phone);
				}
			}
		});
		Button skipButton = createButton("暂不绑定", true, isLandscape ? 0.4f : 1f, UiDimens.TEXT_SIZE_MEDIUM, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (startView != null) {
					startView.refresh();
				}
				else {
					goBack();
				}
			}
		});
		if (isLandscape) {
			phoneLayout.addView(createLabel("为了您的账号安全,请先绑定手机号码", Color.BLACK, UiDimens.TEXT_SIZE_SMALL));
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_SMALL));
			phoneLayout.addView(createRow(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, UiDimens.SPACING_NORMAL, phoneTitle, phoneInput, phoneTip));
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
			phoneLayout.addView(createRow(UiConstants.Alignment.ALIGN_LEFT, true, UiDimens.SPACING_NORMAL, codeTitle, codeInput, fetchCodeButton));
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_NORMAL));
			phoneLayout.addView(createRow(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, skipButton, confirmButton));
		}
		else {
			phoneLayout.addView(createLabel("为了您的账号安全,请先绑定手机号码", Color.BLACK, UiDimens.TEXT_SIZE_TITLE));
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_NORMAL));
			phoneLayout.addView(phoneTitle);
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_SMALL));
			phoneLayout.addView(phoneInput);
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_SMALL));
			phoneLayout.addView(phoneTip);
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_NORMAL));
			phoneLayout.addView(codeTitle);
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_SMALL));
			phoneLayout.addView(codeInput);
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_NORMAL));
			phoneLayout.addView(createRow(UiConstants.Alignment.ALIGN_RIGHT, true, 0, fetchCodeButton));
			phoneLayout.addView(createSpacer(true, 0, 3 * UiDimens.SPACING_NORMAL));
			phoneLayout.addView(confirmButton);
			phoneLayout.addView(createSpacer(true, 0, UiDimens.SPACING_NORMAL));
			phoneLayout.addView(skipButton);
		}
		return phoneLayout;
	}

	/**
	 * Sends the registration with account type 2, the voucher, an empty field, the primary flag as
	 * 1 or 0, the password and the configured usr-tb-cid value.
	 */
	private void registerAccount(final String email, final boolean isPrimary, final String password, final String token) {
		final String userNo = BillingCore.getInstance().getConfig().get("usr-tb-cid");
		ApiClient.register(email, 2, token, "", isPrimary ? 1 : 0, password, userNo, new ResultCallback() {

			@Override
			public void onFailure(String errorId, String errorMsg) {
				hideProgress();
				// 2002 and 2003 both concern an existing email. 2002 only toasts, 2003 offers to
				// log in with it, and -2 shows the server's own message.
				if ("2002".equals(errorId)) {
					ToastUtil.show(mContext, "您输入的邮箱已被注册，请重新输入");
				}
				else if ("-2".equals(errorId)) {
					ToastUtil.show(mContext, errorMsg);
				}
				else if ("2003".equals(errorId)) {
					showEmailExistsDialog();
				}
				else {
					ToastUtil.show(mContext, "注册失败");
				}
			}

			@Override
			public void onSuccess(Object result) {
				// The new email is saved as the user name and any stored password is cleared
				// before the next step.
				LoginManager.getInstance().saveUserName(email);
				LoginManager.getInstance().clearLastPassword();
				if (startView != null) {
					// Progress stays visible here; loginAfterRegister hides it when the login
					// callback returns.
					loginAfterRegister(email);
				}
				else {
					hideProgress();
					// Without a StartView, an email that is not a China Mobile number goes to the
					// binding tab. Otherwise the view stays as it is.
					if (!Logger.isChinaMobileNumber(email)) {
						showTab(1, buildPhoneLayout());
					}
				}
			}
		});
	}

	private void registerWithEmail(final String email, final boolean isPrimary, final String password) {
		// A cached voucher lets registration go straight to the request. An empty one triggers an
		// asynchronous fetch, and registration continues only after that fetch succeeds.
		token = LoginManager.getClientVoucher();
		if (!TextUtils.isEmpty(token)) {
			registerAccount(email, isPrimary, password, token);
		}
		else {
			showProgress("正在为您注册...", false);
			LoginManager.getInstance().fetchClientVoucher(new LoginRuleCallback() {

				@Override
				public void onFailure(String errorMsg) {
					hideProgress();
					ToastUtil.show(mContext, "注册失败");
				}

				@Override
				public void onSuccess(String result) {
					token = result;
					registerAccount(email, isPrimary, password, token);
				}
			});
		}
	}

	private void sendBindPhone(final String phone) {
		// If there is no secondary user info, no code is requested.
		if (LoginManager.getInstance().getSecondaryUserInfo() != null) {
			sendSmsCode(phone, LoginManager.getInstance().getSecondaryUserInfo().get("ub"));
		}
	}

	private void verifyPhoneBind(final String code, final String phone) {
		showProgress("正在处理...", false);
		// Without available user info, the request is not sent and the progress message is simply
		// removed with no toast.
		userInfo = LoginManager.getAvailableUserInfo();
		if (userInfo != null) {
			// Binds with the user's uid and ub, the entered code, type 3 and the phone number.
			ApiClient.bindPhone(userInfo.get("uid"), userInfo.get("ub"), code, "3", phone, new ResultCallback() {

				@Override
				public void onFailure(String errorId, String errorMsg) {
					hideProgress();
					handleBindError(errorId, errorMsg);
				}

				@Override
				public void onSuccess(Object result) {
					hideProgress();
					if (startView != null) {
						startView.refresh();
					}
					// The bound number is stored under tel in the secondary user info after the
					// view refresh is requested.
					LoginManager.getInstance().getSecondaryUserInfo().set("tel", phone);
				}
			});
		}
		else {
			hideProgress();
		}
	}

	/**
	 * The value passed as deviceId is the secondary user info's ub entry. Failures go to the code
	 * timer, and success needs no further action.
	 */
	private void sendSmsCode(final String phone, String deviceId) {
		ApiClient.sendVerifyCode(phone, "", deviceId, new ResultCallback() {

			@Override
			public void onFailure(String errorId, String errorMsg) {
				codeTimer.showError(errorId, errorMsg);
			}

			@Override
			public void onSuccess(Object result) {
			}
		});
	}

	/**
	 * Every bind failure is logged first. Error 1006 means a wrong code, 2001 means the number is
	 * already bound, -2 shows the server message, and anything else gets a generic toast.
	 */
	private void handleBindError(String errorId, String errorMsg) {
		Logger.log("GameSDK", "exception:" + errorMsg + ";status:" + errorId);
		if ("1006".equals(errorId)) {
			ToastUtil.show(mContext, "验证码错误，请重新输入验证码");
		}
		else if ("2001".equals(errorId)) {
			showNumberBoundDialog();
		}
		else if ("-2".equals(errorId)) {
			ToastUtil.show(mContext, errorMsg);
		}
		else {
			ToastUtil.show(mContext, "绑定失败！");
		}
	}

	private void afterBindCheck(String email) {
		if (!Logger.isChinaMobileNumber(email)) {
			showTab(1, buildPhoneLayout());
		}
		else if (startView != null) {
			startView.refresh();
		}
	}

	private void showNumberBoundDialog() {
		LinearLayout dialogContent = createLayout(true, false, Gravity.CENTER, UiDimens.DIALOG_PADDING);
		dialogContent.addView(createLabel("该号码已被绑定，请使用其他中国移动手机号。", Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL));
		createDialog("", "好的", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				// Both phone and code are cleared so a different number can be entered from
				// scratch.
				phoneInput.setText("");
				codeInput.setText("");
			}
		}, dialogContent).show();
	}

	private void showNonChinaDialog() {
		LinearLayout dialogContent = createLayout(true, false, Gravity.CENTER, UiDimens.DIALOG_PADDING);
		dialogContent.addView(createLabel("暂不支持非中国移动号码注册", Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL));
		createDialog("", "知道了", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				// Only the phone field is cleared; any code already typed stays.
				phoneInput.setText("");
			}
		}, dialogContent).show();
	}

	private void showEmailExistsDialog() {
		LinearLayout dialogContent = createLayout(true, false, Gravity.CENTER, UiDimens.DIALOG_PADDING);
		dialogContent.addView(createLabel("该邮箱已被注册，是否立即使用该账号登录？", Color.DKGRAY, UiDimens.TEXT_SIZE_MEDIUM));
		createConfirmDialog("", "立即登录", "其他邮箱注册", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				String email = accountInput.getText().toString();
				// The login view opens with the current email filled in. It reads the email from
				// the input field, not from the registration call.
				viewController.showView(new LoginPwdView(mContext, startView, email, null));
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
				if (accountInput != null) {
					accountInput.setText("");
				}
				if (passwordInput != null) {
					passwordInput.setText("");
				}
			}
		}, dialogContent).show();
	}

	/**
	 * Reports the new session with a false flag. On success, progress is hidden and afterBindCheck
	 * picks the next screen.
	 */
	private void loginAfterRegister(final String email) {
		LoginManager.getInstance().notifyOnlineGame(false, new ResultCallback() {

			@Override
			public void onFailure(String errorId, String errorMsg) {
				// When login is required, failure stops here with a toast and the binding step is
				// not shown.
				if (!BillingCore.isLoginRequired()) {
					// Login failure is tolerated here: continue as on success
					onSuccess("");
				}
				else {
					hideProgress();
					ToastUtil.show(mContext, "登录失败");
				}
			}

			@Override
			public void onSuccess(Object result) {
				hideProgress();
				afterBindCheck(email);
			}
		});
	}
}
