/*
 * Builds the SMS-code login screen, where the user enters a mobile number, requests a code and
 * logs in with it. The get-code link checks the number, starts a RechargeWindow bound to the link
 * and calls requestSmsCode. requestSmsCode chooses a saved user id, a cached client voucher or a
 * freshly fetched one before fetchSmsCode calls ApiClient. The login button passes phone, code and
 * the voucher held in sessionToken to LoginManager. On success it goes to reloadUserInfo when a
 * StartView exists, otherwise to the caller's callback or to closing the dialog. The
 * countDownTimer field is shared so that both request paths can report failures to it.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.text.TextUtils;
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
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.callback.ResultCallback;

public class LoginSmscodeView extends BaseView {
  private static final String TAG = "LoginSmscode";
  /**
   * Taken from the "ub" entry of the available user info; when non-null it takes priority over any
   * voucher in requestSmsCode.
   */
  private String savedUserId;
  /**
   * Reset to LoginManager's client voucher on each code request and replaced by a fetched one when
   * that is null. Login sends it as it stands, so it is still null if no code was requested in
   * this view.
   */
  private String sessionToken;
  private DataMap userInfo;
  private StartView startView;
  private TextView getCodeButton;
  /**
   * Created anew on each valid get-code tap. The failure handlers in requestSmsCode and
   * fetchSmsCode rely on such a tap having set it first.
   */
  private RechargeWindow countDownTimer;
  private ResultCallback loginCallback;

  public LoginSmscodeView(Context ctx, StartView view, ResultCallback callback) {
    super(ctx);
    this.startView = view;
    this.loginCallback = callback;
    setOrientation(1);
    setBackgroundColor(-1);
    setGravity(1);
    init();
    initLayout();
  }

  private void init() {
    // Without available user info savedUserId stays null, and code requests fall back to a
    // voucher.
    this.userInfo = LoginManager.getAvailableUserInfo();
    if (this.userInfo != null) {
      savedUserId = this.userInfo.get("ub");
    }
  }

  @Override
  public void buildFullLayout() {
    addView(buildLogo());
    addView(buildTitle("和游戏账号登录"));
    addView(createSpacer(true, UiDimens.contentWidth, UiDimens.spacingNormal));
    addView(buildFormLayout());
  }

  @Override
  public void buildCompactLayout() {
    addView(buildLandscapeTitle("和游戏账号登录"));
    addView(createSpacer(true, UiDimens.contentWidth, UiDimens.spacingSmall));
    addView(buildFormLayout());
  }

  private LinearLayout buildFormLayout() {
    Button loginBtn;
    Button regBtn;
    LinearLayout footerRow;
    LinearLayout form = createLayout(true, true, 3, UiDimens.spacingNormal);
    form.setLayoutParams(new LayoutParams(-1, -1));

    TextView phoneLabel = createLabel("手机号", -16777216, UiDimens.textSizeNormal);
    final EditText phoneInput = createInputField("请输入手机号码", this.landscape ? 0.5f : 1.0f, 2);

    TextView codeLabel = createLabel("验证码", -16777216, UiDimens.textSizeNormal);
    final EditText codeInput = createInputField("请输入验证码", this.landscape ? 0.5f : 1.0f);

    this.getCodeButton = createLink("获取验证码", UiDimens.linkColor, UiDimens.textSizeSmall,
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            String phone = phoneInput.getText().toString();
            // Only numbers Logger.isMobileNumber accepts start the countdown and the request;
            // anything else just shows a toast.
            if (!Logger.isMobileNumber(phone)) {
              ToastUtil.show(LoginSmscodeView.this.mContext, "请输入移动手机号码");
              return;
            }
            // Replaces any earlier instance, so failure reports go to the latest countdown; it is
            // started before the network request is sent.
            LoginSmscodeView.this.countDownTimer = new RechargeWindow(LoginSmscodeView.this.mContext, LoginSmscodeView.this.getCodeButton, null);
            LoginSmscodeView.this.countDownTimer.start();
            LoginSmscodeView.this.requestSmsCode(phone);
          }
        });

    TextView useAccountLink = createLink("使用和游戏账号登录", -7829368, UiDimens.textSizeSmall,
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            LoginSmscodeView.this.switchToAccountLogin();
          }
        });
    useAccountLink.setPadding(0, UiDimens.spacingNormal + UiDimens.spacingExtra, 0, 0);

    loginBtn = createButton("登录", true, this.landscape ? 0.5f : 1.0f, new OnClickListener() {
      @Override
      public void onClick(View v) {
        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        // Only emptiness is checked here, because the number format is validated only on the
        // get-code path; an empty code gets the generic empty-field toast.
        if (TextUtils.isEmpty(phone)) {
          ToastUtil.show(LoginSmscodeView.this.mContext, "请输入移动手机号码");
        } else if (TextUtils.isEmpty(code)) {
          ToastUtil.show(LoginSmscodeView.this.mContext, "输入框不能为空");
        } else {
          LoginSmscodeView.this.loginWithSmsCode(phone, code);
        }
      }
    });

    regBtn = createButton("注册", this.landscape ? 0.2f : 0.4f, new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Being offline and being online without a known phone number both open RegisterTelView;
        // only online with a number opens RegisterTypeView.
        if (!NetworkUtil.isNetworkAvailable(LoginSmscodeView.this.mContext)) {
          LoginSmscodeView.this.dialog.showView(new RegisterTelView(LoginSmscodeView.this.mContext, false, LoginSmscodeView.this.startView));
        } else if (TextUtils.isEmpty(LoginManager.getInstance().getPhoneNumber())) {
          LoginSmscodeView.this.dialog.showView(new RegisterTelView(LoginSmscodeView.this.mContext, false, LoginSmscodeView.this.startView));
        } else {
          LoginSmscodeView.this.dialog.showView(new RegisterTypeView(LoginSmscodeView.this.mContext, LoginSmscodeView.this.startView));
        }
      }
    });

    TextView aboutLink = createLink("关于我的和游戏", -7829368, UiDimens.textSizeSmall, new OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginSmscodeView.this.dialog.showView(new AboutCMGameView(LoginSmscodeView.this.mContext));
      }
    });

    // Landscape centres the form (gravity 17). The get-code row, the login button and the account
    // link are indented by 2 × spacingNormal + spacingSmall (e.g. 16 and 8 give 40), and the rows
    // are half the screen width.
    if (this.landscape) {
      form.setGravity(17);
      form.setPadding(UiDimens.spacingNormal, UiDimens.spacingMedium, UiDimens.spacingNormal, UiDimens.spacingMedium);
      LinearLayout phoneRow = createAlignedRow(Alignment.ALIGN_CENTER, true, UiDimens.spacingLarge, phoneLabel, phoneInput);
      form.addView(phoneRow);

      form.addView(createSpacer(true, 0, UiDimens.spacingSmall));
      LinearLayout codeRow = createAlignedRow(Alignment.ALIGN_CENTER, true, UiDimens.spacingLarge, codeLabel, codeInput);
      form.addView(codeRow);

      form.addView(createSpacer(true, 0, UiDimens.spacingTiny));
      LinearLayout getCodeRow = createAlignedRow(Alignment.ALIGN_RIGHT, true, 0, new View[]{this.getCodeButton});
      ((LayoutParams) getCodeRow.getLayoutParams()).width = (int) (((double) UiDimens.screenWidth) * 0.5d);
      ((LayoutParams) getCodeRow.getLayoutParams()).leftMargin = (UiDimens.spacingNormal * 2) + UiDimens.spacingSmall;
      form.addView(getCodeRow);

      form.addView(createSpacer(true, 0, UiDimens.spacingMedium));
      ((LayoutParams) loginBtn.getLayoutParams()).leftMargin = (UiDimens.spacingNormal * 2) + UiDimens.spacingSmall;
      form.addView(loginBtn);

      LinearLayout linkRow2 = createAlignedRow(Alignment.ALIGN_RIGHT, true, 0, new View[]{useAccountLink});
      ((LayoutParams) linkRow2.getLayoutParams()).width = (int) (((double) UiDimens.screenWidth) * 0.5d);
      ((LayoutParams) linkRow2.getLayoutParams()).leftMargin = (UiDimens.spacingNormal * 2) + UiDimens.spacingSmall;
      form.addView(linkRow2);
      form.addView(createSpacer(true, 0, UiDimens.spacingMedium));

      // Bottom plus centre gravity (81), with weight 1.0 taking leftover height, keeps the
      // register row at the bottom of the form.
      footerRow = createLayout(true, true, 81, 0);
      footerRow.setLayoutParams(new LayoutParams(-1, -2, 1.0f));
      regBtn.setPadding(UiDimens.spacingSmall, UiDimens.spacingSmall, UiDimens.spacingSmall, UiDimens.spacingSmall);
      LinearLayout regRow = createAlignedRow(Alignment.ALIGN_RIGHT, true, UiDimens.spacingNormal, regBtn, aboutLink);
      ((LayoutParams) regRow.getLayoutParams()).width = (int) (((double) UiDimens.screenWidth) * 0.5d);
      footerRow.addView(regRow);
      form.addView(footerRow);
    } else {
      form.addView(phoneLabel);
      form.addView(createSpacer(true, 0, UiDimens.spacingSmall));
      form.addView(phoneInput);
      form.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      form.addView(codeLabel);
      form.addView(createSpacer(true, 0, UiDimens.spacingSmall));
      form.addView(codeInput);
      form.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      form.addView(createAlignedRow(Alignment.ALIGN_RIGHT, true, 0, new View[]{this.getCodeButton}));
      form.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      form.addView(loginBtn);
      form.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      form.addView(createAlignedRow(Alignment.ALIGN_RIGHT, true, 0, new View[]{useAccountLink}));

      footerRow = createLayout(true, true, 81, 0);
      footerRow.setLayoutParams(new LayoutParams(-1, -2, 1.0f));
      footerRow.addView(regBtn);
      footerRow.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      footerRow.addView(aboutLink);
      form.addView(footerRow);
    }

    return form;
  }

  /**
   * Priority order: a saved user id is sent with an empty voucher; otherwise a cached voucher is
   * sent with an empty id; otherwise a voucher is fetched and stored in sessionToken so the later
   * login reuses it.
   */
  private void requestSmsCode(String phone) {
    this.sessionToken = LoginManager.getClientVoucher();
    if (this.savedUserId != null) {
      fetchSmsCode(phone, "", this.savedUserId);
    } else if (this.sessionToken != null) {
      fetchSmsCode(phone, this.sessionToken, "");
    } else {
      LoginManager.getInstance().fetchClientVoucher(new LoginRuleCallback() {
        @Override
        public void onSuccess(String token) {
          LoginSmscodeView.this.sessionToken = token;
          LoginSmscodeView.this.fetchSmsCode(phone, LoginSmscodeView.this.sessionToken, "");
        }

        @Override
        public void onFailure(String msg) {
          // When fetching the voucher fails, its message is shown. No code is requested, and the
          // countdown already started is told the request failed.
          LoginSmscodeView.this.countDownTimer.onRequestFailed("", msg);
        }
      });
    }
  }

  /**
   * A failure toast is shown here and is not passed to loginCallback.
   */
  private void loginWithSmsCode(String phone, String code) {
    showLoading("正在为您登录...", false);
    LoginManager.getInstance().fetchUserIdentity(phone, code, this.sessionToken, new ResultCallback() {
      @Override
      public void onSuccess(Object data) {
        // With a StartView the loading state stays until reloadUserInfo ends.
        if (LoginSmscodeView.this.startView != null) {
          LoginSmscodeView.this.reloadUserInfo();
          return;
        }
        LoginSmscodeView.this.hideLoading();
        // With a callback, switchToAccountLogin runs before the data is handed over; with neither
        // a StartView nor a callback, it runs and the dialog closes.
        if (LoginSmscodeView.this.loginCallback != null) {
          LoginSmscodeView.this.switchToAccountLogin();
          LoginSmscodeView.this.loginCallback.onSuccess(data);
          return;
        }
        LoginSmscodeView.this.switchToAccountLogin();
        LoginSmscodeView.this.dialog.dismiss();
      }

      @Override
      public void onFailure(String errorCode, String errorMsg) {
        LoginSmscodeView.this.hideLoading();
        // Two codes mean a wrong SMS code and "-2" shows the server's message. The rest follow the
        // same rules as the password screen's error handling, including showing nothing when
        // available user info is judged expired.
        if ("1006".equals(errorCode) || "1000".equals(errorCode)) {
          ToastUtil.show(LoginSmscodeView.this.mContext, "验证码错误，请重新输入验证码");
        } else if ("-2".equals(errorCode)) {
          ToastUtil.show(LoginSmscodeView.this.mContext, errorMsg);
        } else if ("601210003".equals(errorCode)) {
          ToastUtil.show(LoginSmscodeView.this.mContext, "登录失败");
        } else if (LoginManager.getAvailableUserInfo() == null
            || !LoginManager.getInstance().isTransExpired(LoginManager.getAvailableUserInfo())) {
          ToastUtil.show(LoginSmscodeView.this.mContext, "登录失败");
        }
      }
    });
  }

  /**
   * requestSmsCode always passes an empty string for one of voucher and prevId. Success is only
   * logged; failure hands the error code and text to the current countdown.
   */
  private void fetchSmsCode(String phone, String voucher, String prevId) {
    ApiClient.getSmsCode(phone, voucher, prevId, new ResultCallback() {
      @Override
      public void onSuccess(Object data) {
        Logger.debug("LoginSmscode", "fetch sms code success");
      }

      @Override
      public void onFailure(String error, String info) {
        LoginSmscodeView.this.countDownTimer.onRequestFailed(error, info);
        Logger.debug("LoginSmscode", "fetch sms code fail");
      }
    });
  }

  private void refreshStartView() {
    if (this.startView != null) {
      this.startView.refresh();
    }
  }

  /**
   * Unlike the password screen, success only refreshes the StartView and does no bind-phone check.
   * Failure counts as success when BillingCore says login is not required; otherwise loading ends
   * with a login-failed toast.
   */
  private void reloadUserInfo() {
    LoginManager.getInstance().notifyOnlineGame(false, new ResultCallback() {
      @Override
      public void onSuccess(Object data) {
        LoginSmscodeView.this.hideLoading();
        LoginSmscodeView.this.refreshStartView();
      }

      @Override
      public void onFailure(String code, String msg) {
        if (!BillingCore.isLoginRequired()) {
          onSuccess("");
          return;
        }
        LoginSmscodeView.this.hideLoading();
        ToastUtil.show(LoginSmscodeView.this.mContext, "登录失败");
      }
    });
  }
}
