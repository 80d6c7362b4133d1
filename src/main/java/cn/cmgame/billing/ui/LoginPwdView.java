/*
 * Builds the password login screen for one account, in either a portrait or a landscape
 * arrangement, and runs the login. The constructor fixes the account and the prefilled password.
 * buildFullLayout and buildCompactLayout both end in buildFormLayout, which creates and wires
 * every control. Pressing login calls doLogin, whose result decides what LoginManager persists and
 * where control goes next: reloadUserInfo then checkBindPhone when a StartView was given, the
 * caller's callback when one was given, or else a phone-binding prompt. The two check boxes are
 * kept as fields so the form listeners and doLogin's callback share their state.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.callback.ResultCallback;

public class LoginPwdView extends BaseView {
  /**
   * Uses the remembered account and password and no callback, so on success either reloadUserInfo
   * runs (with a StartView) or the bind-phone check on the login result does.
   */
  public LoginPwdView(Context ctx, StartView view) {
    this(ctx, view, null, null);
  }

  /**
   * A null or empty inAccount falls back to the stored user name and last password; any other
   * value is shown with an empty password, so the user must type it. The callback is used on
   * success only when startView is null, but on failure it is called whenever set.
   */
  public LoginPwdView(Context ctx, StartView view, String inAccount, ResultCallback callback) {
    super(ctx);
    this.startView = view;
    if (inAccount == null || TextUtils.isEmpty(inAccount)) {
      this.account = LoginManager.getInstance().getUserName();
      this.password = LoginManager.getInstance().getLastPassword();
    } else {
      this.account = inAccount;
      this.password = "";
    }

    this.loginCallback = callback;
    // In Android's encodings these are vertical orientation (1), a white background (-1) and
    // horizontal centring (gravity 1).
    setOrientation(1);
    setBackgroundColor(-1);
    setGravity(1);
    // Runs last because the layout builders read account, password and startView, which are set
    // above.
    initLayout();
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

  /**
   * Creates each control once and wires its listener, then places the same views in one of two
   * arrangements chosen by the landscape flag. Both branches add the avatar, name, password field,
   * both check boxes, the links and both buttons, grouped into different rows.
   */
  private LinearLayout buildFormLayout() {
    LinearLayout wrapper;

    LinearLayout formPanel = createLayout(true, true, 1, UiDimens.spacingNormal);
    formPanel.setLayoutParams(new LayoutParams(-1, -1));
    ImageView avatarView = new ImageView(this.mContext);
    Bitmap icon = LoginManager.getInstance().getUserIcon();
    // With no stored icon the ImageView stays empty but is still laid out.
    if (icon != null) {
      avatarView.setImageBitmap(icon);
    }

    TextView switchAccountLink = createLink("切换账号", UiDimens.linkColor, UiDimens.textSizeNormal, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginPwdView.this.dialog.showView(new LoginAccountView(LoginPwdView.this.mContext, LoginPwdView.this.startView, true));
      }
    });

    TextView nameLabel = createLabel(this.account, -7829368, UiDimens.textSizeNormal);
    final EditText pwdInput = createInputField("请输入密码", this.landscape ? 0.5f : 1.0f, 1);
    // Prefills only when the constructor carried a password in; for a passed-in account it is
    // empty, so the field shows its hint.
    if (!TextUtils.isEmpty(this.password)) {
      pwdInput.setText(this.password);
    }

    this.rememberPwdBox = createCheckBox("记住密码", -7829368, UiDimens.textSizeSmall);
    // Remember-password starts ticked on every build, while auto-login follows the stored flag
    // read below.
    this.rememberPwdBox.setChecked(true);
    // Unticking remember-password also unticks auto-login, and the auto-login listener ticks
    // remember-password when it is checked, so through these boxes auto-login only stays on
    // together with remember-password.
    this.rememberPwdBox.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {
      @Override
      public void onCheckedChanged(MyCheckBox cb, boolean checked) {
        if (!checked) {
          LoginPwdView.this.autoLoginBox.setChecked(false);
        }
      }
    });

    TextView findPwdLink = createLink("找回密码", UiDimens.linkColor, UiDimens.textSizeSmall, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginPwdView.this.dialog.showView(new RetrivePwdView(LoginPwdView.this.mContext, LoginPwdView.this.account, LoginPwdView.this.startView));
      }
    });

    String autoLoginStr = LoginManager.getInstance().getAutoLoginIndex();
    this.autoLoginBox = createCheckBox("自动登录", -7829368, UiDimens.textSizeSmall);
    // Boolean.valueOf only yields true for the text "true" in any letter case, so null, empty or
    // any other stored value leaves the box unticked; doLogin saves exactly String.valueOf(true)
    // to match.
    this.autoLoginBox.setChecked(!TextUtils.isEmpty(autoLoginStr) && Boolean.valueOf(autoLoginStr).booleanValue());
    this.autoLoginBox.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {
      @Override
      public void onCheckedChanged(MyCheckBox cb, boolean checked) {
        if (checked) {
          LoginPwdView.this.rememberPwdBox.setChecked(checked);
        }
      }
    });

    Button loginBtn2 = createButton("登录", true, this.landscape ? 0.5f : 1.0f, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty field only shows a toast; any other text is sent as typed, without trimming.
        String pwd = pwdInput.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
          ToastUtil.show(LoginPwdView.this.mContext, "请输入密码");
        } else {
          LoginPwdView.this.doLogin(pwd);
        }
      }
    });

    Button registerBtn = createButton("注册", this.landscape ? 0.2f : 0.4f, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Being offline and being online without a phone number from LoginManager both open
        // RegisterTelView; only online with a known number opens RegisterTypeView.
        if (!NetworkUtil.isNetworkAvailable(LoginPwdView.this.mContext)) {
          LoginPwdView.this.dialog.showView(new RegisterTelView(LoginPwdView.this.mContext, false, LoginPwdView.this.startView));
        } else if (TextUtils.isEmpty(LoginManager.getInstance().getPhoneNumber())) {
          LoginPwdView.this.dialog.showView(new RegisterTelView(LoginPwdView.this.mContext, false, LoginPwdView.this.startView));
        } else {
          LoginPwdView.this.dialog.showView(new RegisterTypeView(LoginPwdView.this.mContext, LoginPwdView.this.startView));
        }
      }
    });

    TextView aboutLink = createLink("关于我的和游戏", -7829368, UiDimens.textSizeSmall, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginPwdView.this.dialog.showView(new AboutCMGameView(LoginPwdView.this.mContext));
      }
    });

    // Landscape rows are fixed at half the screen width (e.g. a screenWidth of 1280 gives 640),
    // the password row is indented by formIndent and bottom-aligned (gravity 80) with its check
    // box.
    if (this.landscape) {
      formPanel.setPadding(UiDimens.spacingNormal, UiDimens.spacingMedium, UiDimens.spacingNormal, UiDimens.spacingMedium);
      LinearLayout avatarAndLabel = createAlignedRow(Alignment.ALIGN_LEFT, false, UiDimens.spacingMedium, avatarView, nameLabel);
      avatarAndLabel.setGravity(16);
      LinearLayout nameSwitchRow = createAlignedRow(Alignment.ALIGN_ENDS_BOTH, true, 0, avatarAndLabel, switchAccountLink);
      ((LayoutParams) nameSwitchRow.getLayoutParams()).width = (int) (((double) UiDimens.screenWidth) * 0.5d);
      formPanel.addView(nameSwitchRow);
      formPanel.addView(createSpacer(true, 0, UiDimens.spacingSmall));

      LinearLayout pwdRow = createAlignedRow(Alignment.ALIGN_LEFT, false, UiDimens.spacingNormal,
          new View[] { pwdInput, this.rememberPwdBox });
      pwdRow.setGravity(80);
      ((LayoutParams) pwdRow.getLayoutParams()).leftMargin = UiDimens.formIndent;
      formPanel.addView(pwdRow);
      formPanel.addView(createSpacer(true, 0, UiDimens.spacingMedium));
      formPanel.addView(loginBtn2);

      LinearLayout autoFindPwdRow = createAlignedRow(Alignment.ALIGN_ENDS_BOTH, true, 0,
          this.autoLoginBox, findPwdLink);
      ((LayoutParams) autoFindPwdRow.getLayoutParams()).width = (int) (((double) UiDimens.screenWidth) * 0.5d);
      formPanel.addView(autoFindPwdRow);

      // Gravity 81 is bottom plus horizontal centre; a wrap-content height with weight 1.0 lets
      // the wrapper take the panel's leftover height, so the register row sits at the bottom.
      wrapper = createLayout(true, true, 81, 0);
      wrapper.setLayoutParams(new LayoutParams(-1, -2, 1.0f));
      registerBtn.setPadding(UiDimens.spacingMedium, UiDimens.spacingSmall, UiDimens.spacingMedium, UiDimens.spacingSmall);
      LinearLayout footerRow = createAlignedRow(Alignment.ALIGN_CENTER, true, UiDimens.spacingNormal, registerBtn, aboutLink);
      ((LayoutParams) footerRow.getLayoutParams()).width = (int) (((double) UiDimens.screenWidth) * 0.5d);
      wrapper.addView(footerRow);
      formPanel.addView(wrapper);
    } else {
      LinearLayout avatarSwitchRow = createLayout(false, true, 1, 0);
      avatarSwitchRow.setLayoutParams(new LayoutParams(-1, -2));
      LayoutParams avatarLp = new LayoutParams(-2, -2, 1.0f);
      avatarLp.gravity = 1;
      // A negative right margin of three spacingLarge lets the switch-account link overlap the
      // avatar's weighted cell instead of pushing the centred avatar aside.
      avatarLp.rightMargin = -(UiDimens.spacingLarge * 3);
      avatarView.setLayoutParams(avatarLp);
      switchAccountLink.setGravity(5);
      LayoutParams linkLp = new LayoutParams(-2, -2, 0.0f);
      linkLp.gravity = 80;
      switchAccountLink.setLayoutParams(linkLp);
      avatarSwitchRow.addView(avatarView);
      avatarSwitchRow.addView(switchAccountLink);
      formPanel.addView(createSpacer(true, 0, UiDimens.spacingMedium));
      formPanel.addView(avatarSwitchRow);
      formPanel.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      formPanel.addView(nameLabel);
      formPanel.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      formPanel.addView(pwdInput);
      formPanel.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      formPanel.addView(loginBtn2);
      LinearLayout savePwdRow = createAlignedRow(Alignment.ALIGN_ENDS_BOTH, true, 0,
          this.rememberPwdBox, findPwdLink);
      formPanel.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      formPanel.addView(savePwdRow);
      formPanel.addView(this.autoLoginBox);
      wrapper = createLayout(true, true, 81, 0);
      wrapper.setLayoutParams(new LayoutParams(-1, -2, 1.0f));
      wrapper.addView(registerBtn);
      wrapper.addView(createSpacer(true, 0, UiDimens.spacingNormal));
      wrapper.addView(aboutLink);
      formPanel.addView(wrapper);
    }

    return formPanel;
  }

  /**
   * Sends the account fixed at construction with the typed password. On success the check boxes
   * decide what is persisted before the screen moves on.
   */
  private void doLogin(String password) {
    showLoading("正在为您登录...", false);
    LoginManager.getInstance().loginWithCredentials(this.account, password, new ResultCallback() {
      @Override
      public void onSuccess(Object data) {
        LoginPwdView.this.hideLoading();
        LoginManager.getInstance().setRefreshing(false);
        LoginManager.getInstance().saveUserName(LoginPwdView.this.account);
        // A null or unticked box clears the stored password, so only an explicit tick keeps it;
        // the auto-login flag is handled the same way just below.
        if (LoginPwdView.this.rememberPwdBox == null || !LoginPwdView.this.rememberPwdBox.isChecked()) {
          LoginManager.getInstance().clearLastPassword();
        } else {
          LoginManager.getInstance().savePassword(password);
        }
        if (LoginPwdView.this.autoLoginBox == null || !LoginPwdView.this.autoLoginBox.isChecked()) {
          LoginManager.getInstance().clearAutoLoginIndex();
        } else {
          LoginManager.getInstance().saveAutoLoginIndex(String.valueOf(true));
        }

        // With a StartView the loading state lasts until reloadUserInfo ends. Without one, a
        // callback receives the data after the dialog closes; otherwise the result is read as a
        // DataMap and the bind-phone prompt appears only when its tel entry is empty.
        if (LoginPwdView.this.startView != null) {
          LoginPwdView.this.reloadUserInfo();
        } else {
          LoginPwdView.this.hideLoading();
          if (LoginPwdView.this.loginCallback != null) {
            LoginPwdView.this.dialog.dismiss();
            LoginPwdView.this.loginCallback.onSuccess(data);
          } else {
            DataMap retMap = (DataMap) data;
            String tel = retMap.get("tel");
            if (TextUtils.isEmpty(tel)) {
              LoginPwdView.this.showBindPhoneDialog(retMap);
            }
          }
        }
      }

      @Override
      public void onFailure(String error, String msg) {
        // The error is toasted through handleLoginError first; a callback, if set, then gets the
        // same error after the dialog closes.
        LoginPwdView.this.hideLoading();
        LoginPwdView.this.handleLoginError(error, msg);
        if (LoginPwdView.this.loginCallback != null) {
          LoginPwdView.this.dialog.dismiss();
          LoginPwdView.this.loginCallback.onFailure(error, msg);
        }
      }
    });
  }

  /**
   * Cancel closes the prompt and refreshes the StartView if there is one; confirm closes it and
   * opens BindView with the given data and "3" passed through unchanged.
   */
  private void showBindPhoneDialog(final DataMap retMap) {
    LinearLayout dialogLayout = createLayout(true, false, 17, UiDimens.spacingLarge);
    dialogLayout.setBackgroundColor(-1);
    TextView tip = createLabel("为了更好的游戏体验，请先绑定手机号码。", -12303292, UiDimens.textSizeNormal);
    dialogLayout.addView(tip);
    createDialog("", "取消", "确定", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginPwdView.this.dismissDialog();
        if (LoginPwdView.this.startView != null) {
          LoginPwdView.this.startView.refresh();
        }
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginPwdView.this.dismissDialog();
        LoginPwdView.this.dialog.showView(new BindView(LoginPwdView.this.mContext, "3", retMap, LoginPwdView.this.startView));
      }
    }, dialogLayout).show();
  }

  /**
   * Reads LoginManager's secondary user info, not the login result. Missing info or a non-empty
   * tel just refreshes the StartView; only info with an empty tel raises the bind prompt.
   */
  private void checkBindPhone() {
    DataMap loginInfo = LoginManager.getInstance().getSecondaryUserInfo();
    if (loginInfo == null || !TextUtils.isEmpty(loginInfo.get("tel"))) {
      if (this.startView != null) {
        this.startView.refresh();
      }
    } else {
      showBindPhoneDialog(loginInfo);
    }
  }

  /**
   * Reached only when a StartView exists. A notifyOnlineGame failure counts as success when
   * BillingCore says login is not required, through this callback's own onSuccess with an empty
   * string; otherwise loading ends with a login-failed toast and the screen stays.
   */
  private void reloadUserInfo() {
    LoginManager.getInstance().notifyOnlineGame(false, new ResultCallback() {
      @Override
      public void onSuccess(Object data) {
        LoginPwdView.this.hideLoading();
        LoginPwdView.this.checkBindPhone();
      }

      @Override
      public void onFailure(String code, String msg) {
        if (!BillingCore.isLoginRequired()) {
          onSuccess("");
          return;
        }
        LoginPwdView.this.hideLoading();
        ToastUtil.show(LoginPwdView.this.mContext, "登录失败");
      }
    });
  }

  private void handleLoginError(String error, String msg) {
    // Three codes mean a wrong account or password, "-2" shows the server's own message, and one
    // more code gives the generic failure toast.
    if ("601000006".equals(error) || "601000001".equals(error) || "601000103".equals(error)) {
      ToastUtil.show(this.mContext, "账号或密码错误，请重新输入");
    } else if ("-2".equals(error)) {
      ToastUtil.show(this.mContext, msg);
    } else if ("601210003".equals(error)) {
      ToastUtil.show(this.mContext, "登录失败");
    } else if (LoginManager.getAvailableUserInfo() == null
        || !LoginManager.getInstance().isTransExpired(LoginManager.getAvailableUserInfo())) {
      ToastUtil.show(this.mContext, "登录失败");
    }
  }

  /**
   * Fixed at construction and used for both login and the find-password screen.
   */
  private String account;
  /**
   * Holds only the prefill value; the password that is sent comes from the input field.
   */
  private String password;
  private StartView startView;
  private MyCheckBox rememberPwdBox;
  private MyCheckBox autoLoginBox;
  private ResultCallback loginCallback;
}
