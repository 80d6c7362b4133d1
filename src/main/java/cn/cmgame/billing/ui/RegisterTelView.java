/*
 * Runs phone-number registration as a series of screens swapped inside stepContainer by showStep.
 * On the normal path, the phone screen validates an 11-digit number. requestTokenAndCheck then
 * puts a client voucher into authToken, and checkPhoneRegistered asks the server; error code
 * "1010" swaps in the code screen and requests an SMS. The entered code goes into smsCode, and the
 * password screen sends number, token, code and password to ApiClient.register; after success with
 * a StartView present, loginAfterRegister notifies the game and refreshes that view. The fields
 * phoneNumber, authToken, smsCode and step carry state between screens and callbacks, so each
 * later request relies on earlier steps having filled them.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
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
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

/**
 * Two-step phone registration. Step 0 covers both the phone entry screen and the code entry
 * screen; step 1 is password setup. When directPassword is true the view opens at step 1 for the
 * device's own number, which needs no SMS code.
 */
public class RegisterTelView extends BaseView {

	private static final String TAG = "RegisterTel";
	/**
	 * Handed on to the login and email-registration views and refreshed after login; when null,
	 * submitRegister skips the post-registration login.
	 */
	private StartView startView;
	/**
	 * True opens straight at password setup for the number LoginManager reports, with smsCode left
	 * null.
	 */
	private boolean directPassword;//是否直接设置密码

	/**
	 * Holds the step bar plus the current screen; stays null until a layout builder creates it.
	 */
	private LinearLayout stepContainer;

	private EditText phoneInput;
	private Button sendCodeButton;

	/**
	 * Null until requestTokenAndCheck sets it; then reused by the account check, every SMS request
	 * and register.
	 */
	private String authToken;
	/**
	 * 0 for both the phone screen and the code screen, 1 for password setup; confirmBack reads it
	 * to decide whether to ask before leaving.
	 */
	private int step;
	/**
	 * Replaced each time the code screen is built or resend is tapped; fetchSmsCode reports
	 * failures to whichever instance is current.
	 */
	private RechargeWindow smsCountdown;
	/**
	 * Stays null until a code is submitted, and submitRegister treats null as the sign of a
	 * direct-password registration.
	 */
	private String smsCode;
	/**
	 * Filled from the device number in direct mode, otherwise from the validated input when the
	 * send-code button is tapped.
	 */
	private String phoneNumber;
	/**
	 * Created by buildCodeStep, so it is null before the code screen exists.
	 */
	private TextView resendButton;

	/**
	 * phoneNumber is read before init so it is already set when the layout is built in direct
	 * mode.
	 */
	public RegisterTelView(Context context, boolean directPassword,
			StartView startView) {
		super(context);
		this.startView = startView;
		this.directPassword = directPassword;
		if (directPassword) {
			phoneNumber = LoginManager.getInstance().getPhoneNumber();
		}
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		buildLayout();
	}

	/**
	 * Portrait adds top bar, title, divider and spacer, then the step container opened at step 1
	 * in direct mode and at step 0 otherwise.
	 */
	@Override
	public void buildPortraitLayout() {
		addView(createTopBar());
		addView(createPortraitTitle("手机号注册"));

		addView(createLine(true,UiDimens.dividerColor,UiDimens.paddingNormal));

		addView(createLine(true, 0, UiDimens.paddingNormal));

		stepContainer = createLayout(true, true, Gravity.LEFT, 0);
		stepContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (directPassword) {
			showStep(1, buildPasswordStep());
		} else {
			showStep(0, buildPhoneStep());
		}
		addView(stepContainer);
	}

	/**
	 * Same start-step choice as portrait, but without the top bar and with smaller divider
	 * spacing.
	 */
	@Override
	public void buildLandscapeLayout() {
		addView(createLandscapeTitle("手机号注册"));
		addView(createLine(true,UiDimens.dividerColor,UiDimens.spacingSmall));

		stepContainer = createLayout(true, true, Gravity.LEFT, 0);
		stepContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (directPassword) {
			showStep(1, buildPasswordStep());
		} else {
			showStep(0, buildPhoneStep());
		}
		addView(stepContainer);
	}

	/**
	 * The step is recorded even when stepContainer is null; otherwise the container is cleared and
	 * refilled with a two-label step bar and the given screen, which is why the code screen reuses
	 * index 0.
	 */
	public void showStep(int step, View stepView) {
		this.step = step;
		if (stepContainer != null) {
			stepContainer.removeAllViews();
			stepContainer.addView(createStepBar(step,new String[] { "手机号码验证","密码设置"}));
			stepContainer.addView(stepView);
		}
	}
	
	//第一个步骤
	public LinearLayout buildPhoneStep() {
		// Rebuilt each time it is shown, so a new phoneInput and sendCodeButton replace the fields
		// and the input starts empty.
		LinearLayout phoneStep = createLayout(true, true, isLandscape ? Gravity.CENTER : Gravity.LEFT,UiDimens.paddingNormal);
		phoneStep.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView phoneLable = createText("手机号", Color.BLACK, UiDimens.textSizeNormal);
		phoneInput = createInput("请输入移动手机号码", isLandscape ? 0.5f : 1, InputType.TYPE_CLASS_NUMBER);
		TextView phoneTip = createText("暂不支持非中国移动号码注册", Color.GRAY,UiDimens.textSizeSmall);
		sendCodeButton = createButton("向我发送验证码", true, isLandscape ? 0.5f : 1, UiDimens.textSizeNormal, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in order and the first failure shows its message and stops; e.g. a
				// 10-digit entry gets the re-enter toast and never reaches the carrier check.
				String phoneNum = phoneInput.getText().toString();
				if (TextUtils.isEmpty(phoneNum)) {
					ToastUtil.show(mContext, "请输入移动手机号码");
					return;
				}
				if (phoneNum.length() != 11) {
					ToastUtil.show(mContext, "手机号输入错误，请重新输入！");
					return;
				}
				if (!Logger.isChinaMobileNumber(phoneNum)) {
					showUnsupportedDialog();
					return;
				}
				// The field must be set first because checkPhoneRegistered and fetchSmsCode read
				// phoneNumber rather than this local.
				RegisterTelView.this.phoneNumber = phoneNum;
				requestTokenAndCheck();
				// Logged right after the token request starts, whatever the later server answer.
				LoginManager.logRegisterEvent(mContext, "E0010_0", "1", phoneNum);
			}
		});
		
		// The tip and button get a left margin of two paddings to line up under the input; the tip
		// is half the screen wide, e.g. 640 pixels when screenWidth is 1280.
		if (isLandscape) {
			// 横屏
			// 输入框中间对齐，始终只占一半屏幕
			phoneStep.setPadding(UiDimens.paddingNormal, UiDimens.paddingVertical, UiDimens.paddingNormal, UiDimens.paddingVertical);
			phoneStep.addView(createAlignedLayout(Alignment.ALIGN_CENTER,true,UiDimens.paddingNormal,phoneLable,phoneInput));

			phoneStep.addView(createLine(true,0,UiDimens.spacingMedium));
			LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.width  = (int) (UiDimens.screenWidth * 0.5f);
			lp.leftMargin =  UiDimens.paddingNormal*2;
			phoneTip.setLayoutParams(lp);
			phoneStep.addView(phoneTip);

			phoneStep.addView(createLine(true, 0, UiDimens.paddingNormal * 3));

			LinearLayout btnContainer = createAlignedLayout(Alignment.ALIGN_CENTER,true,0,sendCodeButton);
			// Edits the params object createAlignedLayout attached, in place; no setLayoutParams
			// call follows.
			lp = (LinearLayout.LayoutParams) btnContainer.getLayoutParams();
			lp.leftMargin = UiDimens.paddingNormal*2;
			phoneStep.addView(btnContainer);
			
		} else {
			//竖屏
			phoneStep.addView(phoneLable);
			phoneStep.addView(createLine(true, 0,UiDimens.spacingSmall));
			phoneStep.addView(phoneInput);
			phoneStep.addView(createLine(true, 0,UiDimens.spacingSmall));

			phoneStep.addView(phoneTip);
			phoneStep.addView(createLine(true, 0, UiDimens.paddingNormal * 3));
			phoneStep.addView(sendCodeButton);
		}

		// Weight 1 with bottom gravity takes the remaining height and pins the email link to its
		// bottom.
		LinearLayout emaillayout = createLayout( true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		emaillayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		emaillayout.addView(createLinkText("使用邮箱注册", Color.GRAY, UiDimens.textSizeNormal, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigator.push(new RegisterEmailView(mContext, startView));
			}
		}));
		phoneStep.addView(emaillayout);
		return phoneStep;
	}

	//验证码步骤
	public LinearLayout buildCodeStep() {
		// Built only from checkPhoneRegistered on code "1010", after phoneNumber and authToken are
		// set.
		LinearLayout codeStep = createLayout(true, true, isLandscape ? Gravity.CENTER : Gravity.LEFT,UiDimens.paddingNormal);
		codeStep.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView codeLable = createText("验证码", Color.BLACK, UiDimens.textSizeNormal);
		final EditText codeInput = createPlainInput("请输入收到的验证码", isLandscape ? 0.5f : 1);
		resendButton = createLinkText("重新获取", UiDimens.linkColor, UiDimens.textSizeNormal, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resend starts a fresh countdown without sendCodeButton and requests another code
				// for the same number and token.
				smsCountdown = new RechargeWindow(mContext, resendButton, null);
				smsCountdown.start();
				fetchSmsCode(phoneNumber, authToken, "");

			}
		});
		
		// Building the screen starts the countdown at once; the sendCodeButton passed here belongs
		// to the phone screen just replaced.
		smsCountdown = new RechargeWindow(mContext, resendButton,
				sendCodeButton);
		smsCountdown.start();
		//验证码跳转到密码
		Button submitCodeButton = createButton("提交验证码", true, !isLandscape ? 1 : 0.5f,UiDimens.textSizeNormal, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String codeStr = codeInput.getText().toString();
				if (TextUtils.isEmpty(codeStr)) {
					ToastUtil.show(mContext, "请输入收到的验证码");
					return;
				}
				// Only emptiness is checked here; the server judges the code at register time,
				// where "1006" reports it as wrong.
				smsCode = codeStr;
				showStep(1, buildPasswordStep());

			}
		});
		
		if (isLandscape) {
			codeStep.setPadding(UiDimens.paddingNormal, UiDimens.paddingVertical, UiDimens.paddingNormal, UiDimens.paddingVertical);
			codeStep.addView(createAlignedLayout(Alignment.ALIGN_CENTER,true,UiDimens.paddingNormal,codeLable,codeInput));
			codeStep.addView(createLine(true, 0,UiDimens.spacingSmall));
			// The resend link is right-aligned within a half-screen-wide row so it ends at the
			// input's right edge.
			LinearLayout ly = createAlignedLayout(Alignment.ALIGN_RIGHT,true,0,resendButton);
			((LinearLayout.LayoutParams)ly.getLayoutParams()).width = (int)(UiDimens.screenWidth * 0.5f);
			((LinearLayout.LayoutParams)ly.getLayoutParams()).leftMargin = UiDimens.paddingNormal *2;
			codeStep.addView(ly);

			codeStep.addView(createLine(true, 0,UiDimens.paddingNormal * 3));

			LinearLayout ly2 = createAlignedLayout(Alignment.ALIGN_CENTER,true, 0, submitCodeButton);
			((LinearLayout.LayoutParams)ly2.getLayoutParams()).leftMargin = UiDimens.paddingNormal * 2;
			codeStep.addView(ly2);
		} else {
			codeStep.addView(codeLable);
			codeStep.addView(createLine(true, 0,UiDimens.spacingSmall));
			codeStep.addView(codeInput);
			codeStep.addView(createLine(true, 0,UiDimens.spacingSmall));

			codeStep.addView(createAlignedLayout(Alignment.ALIGN_RIGHT,true, 0,resendButton));
			codeStep.addView(createLine(true, 0, UiDimens.paddingNormal * 3));
			codeStep.addView(submitCodeButton);
		}
		return codeStep;
	}
	//密码步骤
	public LinearLayout buildPasswordStep() {
		LinearLayout passwordStep = createLayout(true, true, isLandscape ? Gravity.CENTER : Gravity.LEFT,UiDimens.paddingNormal);

		TextView passwordLable = createText("设置密码", Color.BLACK, UiDimens.textSizeNormal);
		// Rebuilt on each visit, so any typed password is lost when the screen is shown again.
		final EditText passwordInput = createInput("请输入6-18位数字或字母", isLandscape ? 0.5f : 1, InputType.TYPE_CLASS_TEXT);
		MyCheckBox passwordSwitch = createCheckBox("显示密码", Color.GRAY, UiDimens.textSizeNormal);
		passwordSwitch.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(MyCheckBox checkBox, boolean checked) {
				// Checked shows plain text through HideReturnsTransformationMethod; unchecked
				// masks it with PasswordTransformationMethod.
				if (checked) {
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				} else {
					passwordInput.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
				}
			}
		});
		Button submitPasswordButton = createButton("注册完成", true, !isLandscape ? 1 : 0.5f,UiDimens.textSizeNormal, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After the empty and ApiClient.isValidPassword checks, the direct flag sent to
				// submitRegister is true only in direct mode with smsCode still null; a
				// direct-mode user who went back and re-verified through the code screen has a
				// code, so the flag becomes false.
				String passwordStr = passwordInput.getText().toString();
				if (TextUtils.isEmpty(passwordStr)) {
					ToastUtil.show(mContext, "请输入6-18位数字或字母");
					return;
				}
				if (!ApiClient.isValidPassword(passwordStr)) {
					ToastUtil.show(mContext, "密码必须由6-18位数字或字母构成");
					return;
				}
				//提交注册
				submitRegister(phoneNumber, smsCode, directPassword && smsCode == null, passwordStr);
			}
		});
		
		if (isLandscape) {
			// 横屏情况下，占屏 1/2
			passwordStep.setPadding(UiDimens.paddingNormal, UiDimens.paddingVertical, UiDimens.paddingNormal, UiDimens.paddingVertical);
			passwordStep.addView(createAlignedLayout(Alignment.ALIGN_CENTER,true,UiDimens.paddingNormal,passwordLable,passwordInput));

			LinearLayout ly = createAlignedLayout(Alignment.ALIGN_LEFT,true, 0, passwordSwitch);
			((LinearLayout.LayoutParams) ly.getLayoutParams()).width = (int) (UiDimens.screenWidth * 0.5f);
			((LinearLayout.LayoutParams) ly.getLayoutParams()).leftMargin = UiDimens.paddingNormal * 2;
			passwordStep.addView(ly);
			passwordStep.addView(createLine(true, 0, UiDimens.paddingNormal));

			LinearLayout ly2 =  createAlignedLayout(Alignment.ALIGN_CENTER,true, 0, new View[]{submitPasswordButton});
			((LinearLayout.LayoutParams) ly2.getLayoutParams()).leftMargin = UiDimens.paddingNormal * 2;
			passwordStep.addView(ly2);
		} else {
			// 竖屏情况下全屏宽度
			passwordStep.addView(passwordLable);
			passwordStep.addView(createLine(true,0,UiDimens.spacingSmall));
			passwordStep.addView(passwordInput);
			passwordStep.addView(createLine(true,0,UiDimens.spacingSmall));
			passwordStep.addView(passwordSwitch);
			passwordStep.addView(createLine(true, 0, UiDimens.paddingNormal * 3));
			passwordStep.addView(submitPasswordButton);
		}
		return passwordStep;
	}

	/**
	 * Failure hides the loading indicator and maps the error code; success saves the number as
	 * user name and clears the last password, and only with a StartView continues to
	 * loginAfterRegister, which hides the indicator.
	 */
	private void submitRegister(String phoneNum, String smscode, boolean directPassword, String password) {
		
		showLoading("正在为您注册...", false);
		// The config value under "usr-tb-cid" is passed through as adId; the flag travels as 1 or
		// 0.
		String adId = BillingCore.getInstance().getConfig().get("usr-tb-cid");
		ApiClient.register(phoneNum, 3, authToken,
					smscode,directPassword ? 1 : 0, password,adId, new ResultCallback() {

					@Override
					public void onSuccess(Object data) {
						
						LoginManager.getInstance().saveUserName(phoneNum);
						LoginManager.getInstance().clearLastPassword();
						if (startView != null) {
							loginAfterRegister();
						}
					}

					@Override
					public void onFailure(String errorCode, String errorMsg) {
						
						hideLoading();
						handleRegisterError(errorCode, errorMsg);
					}
				});
	}

	/**
	 * Success is only logged; failure goes to smsCountdown, which is non-null because every caller
	 * runs after buildCodeStep.
	 */
	private void fetchSmsCode(String phone, String token,String code) {
		
		ApiClient.fetchSmsCode(phone, token, code, new ResultCallback() {

					@Override
					public void onSuccess(Object data) {
						
						Logger.debug(TAG, "fetchSmscode>>>OK");
					}

					@Override
					public void onFailure(String errorCode, String errorMsg) {
						
						smsCountdown.onRequestFailed(errorCode, errorMsg);
						Logger.debug(TAG, "fetchSmscode>>>FAILED=" + errorMsg);
					}
				});
	}

	//获取token，并查询手机是否已经注册
	private void requestTokenAndCheck() {
		
		// A non-empty cached voucher is used at once; otherwise it is fetched asynchronously and
		// the check continues from the callback, while a fetch failure only shows a toast and
		// leaves the phone screen in place.
		authToken = LoginManager.getClientVoucher();
		if (!TextUtils.isEmpty(authToken)) {
			checkPhoneRegistered();
			return;
		}

		LoginManager.getInstance().fetchClientVoucher(new LoginRuleCallback() {

			@Override
			public void onSuccess(String authToken) {
				
				RegisterTelView.this.authToken = authToken;
				checkPhoneRegistered();
			}

			@Override
			public void onFailure(String errorMsg) {
				
				ToastUtil.show(mContext, errorMsg);
			}
		});
	}

	//检查手机号是否已经注册
	private void checkPhoneRegistered() {
		// Success and unlisted error codes only hide the loading indicator; the cases below are
		// the only ones that move the flow on.
		showLoading("正在处理...", false);

		ApiClient.checkAccount(phoneNumber, authToken, "", new ResultCallback() {

			@Override
			public void onSuccess(Object data) {
				
				hideLoading();
			}

			@Override
			public void onFailure(String errorCode, String errorMsg) {
				
				hideLoading();
				if ("1010".equals(errorCode)) {// 未注册
					// The code screen is built before the SMS request so smsCountdown exists if
					// that request fails.
					showStep(0, buildCodeStep());
					fetchSmsCode(phoneNumber, authToken, "");
				} else if ("2001".equals(errorCode)) {// 已注册
					showAlreadyRegisteredDialog();
				} else if ("-2".equals(errorCode)) {
					ToastUtil.show(mContext, errorMsg);
				}
			}
		});
	}

	//注册失败处理
	private void handleRegisterError(String errorCode, String errorMsg) {
		// "1006" leaves the user on the password screen with a wrong-code toast; "2003" offers
		// login; "-2" shows the server message; anything else gets a generic failure toast.
		if ("1006".equals(errorCode)) {
			ToastUtil.show(mContext, "验证码错误，请重新输入验证码");
		} else if ("2003".equals(errorCode)) {
			showAlreadyRegisteredDialog();
		} else if ("-2".equals(errorCode)) {
			ToastUtil.show(mContext, errorMsg);
		} else {
			ToastUtil.show(mContext, "注册失败");
		}

	}

	/**
	 * Closing the dialog also clears the number so another one can be typed.
	 */
	private void showUnsupportedDialog() {
		LinearLayout sub = createLayout(true, false, Gravity.CENTER, UiDimens.dialogPadding);
		sub.addView(createText("暂不支持非中国移动号码注册", 0xff444444, UiDimens.textSizeNormal));

		createDialog("", "知道了", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
				phoneInput.setText("");
			}
		}, sub).show();
	}

	/**
	 * The login button opens LoginPwdView with phoneNumber; the other button clears the input for
	 * a different number.
	 */
	private void showAlreadyRegisteredDialog() {
		LinearLayout sub = createLayout( true, false, Gravity.CENTER, UiDimens.dialogPadding);
		sub.addView(createText("已经注册过该号码，是否立即使用该号码登录？", 0xff444444, UiDimens.textSizeLarge));

		createConfirmDialog("", "立即登录", "其他号码注册", new View.OnClickListener() {
			public void onClick(View arg0) {
				dismissDialog();
				navigator.push(new LoginPwdView(mContext, startView, phoneNumber, null));
			}
		}, new View.OnClickListener() {
			public void onClick(View arg0) {
				dismissDialog();
				phoneInput.setText("");
			}
		}, sub).show();
	}

	/**
	 * When the notify fails and BillingCore.isLoginRequired is false, onSuccess("") is reused, so
	 * loading is hidden and the StartView refreshed exactly as on success.
	 */
	private void loginAfterRegister() {
		LoginManager.getInstance().notifyOnlineGame(false,new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				
				hideLoading();
				if (startView != null) {
					startView.refresh();
				}
			}
			@Override
			public void onFailure(String errorCode, String errorMsg) {
				
				if (!BillingCore.isLoginRequired()) {
					// 不要求登录成功时按成功处理
					onSuccess("");
				} else {
					hideLoading();
					ToastUtil.show(mContext, "登录失败");
				}
			}
		});
	}

	/**
	 * Step 0 covers the code screen too, so backing out of it skips the dialog; from password
	 * setup, confirming rebuilds the phone screen.
	 */
	@Override
	public void confirmBack() {
		if (step == 0) {
			super.confirmBack();
			return;
		}
		
		LinearLayout sub = createLayout( true, false,Gravity.CENTER, UiDimens.dialogPadding);
		sub.addView(createText("你已验证手机号了，是否需要重新验证？", 0xff000000, UiDimens.textSizeNormal));

		createConfirmDialog("", "确定", "取消", new View.OnClickListener() {
			public void onClick(View arg0) {
				dismissDialog();
				showStep(0, buildPhoneStep());
			}
		}, new View.OnClickListener() {
			public void onClick(View arg0) {
				dismissDialog();
			}
		}, sub).show();
	}
}
