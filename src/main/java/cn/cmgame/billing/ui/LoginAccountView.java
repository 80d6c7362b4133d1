/*
 * Builds the account-and-password login form inside a host dialog, pre-filled from the username,
 * password and auto-login flag that LoginManager saved after an earlier login, and submits the
 * entered credentials through LoginManager. On success it saves the username, and saves or clears
 * the password and auto-login flag according to the two checkboxes. It then takes one of three
 * routes: with a StartView it notifies the online game and may prompt to bind a phone; with a
 * ResultCallback it hands the result to the caller; with neither it checks the returned "tel"
 * itself. Links and buttons push the password-retrieval, SMS-code login, registration and about
 * views onto the same host dialog.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

public class LoginAccountView extends BaseView {
  public static final String TAG = "LoginAccount";
  private MyCheckBox rememberPwdBox;
  private ResultCallback loginCallback;
  private MyCheckBox autoLoginBox;
  /**
   * When set, a successful login continues through fetchUserInfo and StartView.refresh instead of
   * the callback or direct-dismiss routes.
   */
  private StartView startView;
  /**
   * Read only while the form is built, so changing it after construction has no effect.
   */
  private boolean clearOnShow;
  /**
   * When true, the callback gets onSuccess(null) instead of the login result, and onFailure is
   * never forwarded.
   */
  private boolean callbackOnly;

  /**
   * Fields are assigned before buildView because buildAccountForm reads clearOnShow while filling
   * in the saved values.
   */
  public LoginAccountView(Context context, StartView mStartView, ResultCallback resultCallback,
      boolean fClear, boolean fCancelSendResult) {
    super(context);
    this.startView = mStartView;
    this.loginCallback = resultCallback;
    this.clearOnShow = fClear;
    this.callbackOnly = fCancelSendResult;
    setOrientation(LinearLayout.VERTICAL);
    setBackgroundColor(Color.WHITE);
    setGravity(Gravity.CENTER_HORIZONTAL);
    buildView();
  }

  /**
   * No StartView here, so a successful login skips fetchUserInfo and goes to the callback.
   */
  public LoginAccountView(Context context, ResultCallback callback,
      boolean fCancelSendResult) {
    this(context, null, callback, false, fCancelSendResult);
  }

  public LoginAccountView(Context context, StartView mStartView, boolean fClear) {
    this(context, mStartView, null, fClear, false);
  }

  public LoginAccountView(Context context, boolean fClear) {
    this(context, null, null, fClear, false);
  }

  public LoginAccountView(Context context, ResultCallback callback) {
    this(context, null, callback, false, false);
  }

  public LoginAccountView(Context context, StartView mStartView) {
    this(context, mStartView, null, false, false);
  }

  @Override public void buildLayout() {
    addView(createHeader());
    addView(createTitleBar("和游戏账号登录"));
    addView(createSpacer(true, UiDimens.LOGO_SIZE, UiDimens.SPACING_XLARGE));
    addView(buildAccountForm());
  }

  @Override public void buildCompactLayout() {
    addView(createCompactTitleBar("和游戏账号登录"));
    addView(createSpacer(true, UiDimens.LOGO_SIZE, UiDimens.SPACING_MEDIUM));
    addView(buildAccountForm());
  }

  /**
   * The widgets are created and their saved state restored before either layout branch runs, so
   * both arrangements show the same pre-filled values; the wide layout gives inputs and the login
   * button weight 0.5 instead of 1.
   */
  private LinearLayout buildAccountForm() {
    // 账号输入
    LinearLayout ll =
        createContainer(true, true, isWideLayout ? Gravity.CENTER : Gravity.LEFT, UiDimens.SPACING_XLARGE);
    ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    TextView tvAccount = createLabel("账号", Color.BLACK, UiDimens.FONT_SIZE_16);
    final EditText etAccount = createEditText("请输入手机/邮箱/个性账号", isWideLayout ? 0.5f : 1f);

    // 密码输入
    TextView tvPwd = createLabel("密码", Color.BLACK, UiDimens.FONT_SIZE_16);
    final EditText etPwd = createTypedEditText("请输入密码", isWideLayout ? 0.5f : 1f, 1);
    // These three values are read once when the form is built; a later save by doLogin does not
    // refresh this form.
    final String lastLoginID = LoginManager.getInstance().getUserName();
    final String lastLoginPwd = LoginManager.getInstance().getLastPassword();
    final String autoLoginIndex = LoginManager.getInstance().getAutoLoginIndex();

    // 记住密码
    rememberPwdBox = createCheckBox("记住密码", Color.GRAY, UiDimens.FONT_SIZE_14);
    rememberPwdBox.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {

      @Override public void onCheckedChanged(MyCheckBox checkBox, boolean isChecked) {
        if (!isChecked) {
          autoLoginBox.setChecked(isChecked);
        }
      }
    });

    // 找回密码
    TextView tvFind = createLinkText("找回密码", UiDimens.PRIMARY_COLOR, UiDimens.FONT_SIZE_14, new OnClickListener() {

      @Override public void onClick(View v) {
        hostDialog.pushView(new RetrivePwdView(mContext, etAccount.getText().toString(), startView));
      }
    });
    // 自动登录
    autoLoginBox = createCheckBox("自动登录", Color.GRAY, UiDimens.FONT_SIZE_14);
    // Together with the remember-password listener this keeps the boxes consistent: ticking
    // auto-login ticks remember-password, and unticking remember-password unticks auto-login.
    autoLoginBox.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {

      @Override public void onCheckedChanged(MyCheckBox checkBox, boolean isChecked) {
        if (isChecked) {
          rememberPwdBox.setChecked(isChecked);
        }
      }
    });
    rememberPwdBox = createCheckBox("记住密码", Color.GRAY, UiDimens.FONT_SIZE_14);
    rememberPwdBox.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {

      @Override public void onCheckedChanged(MyCheckBox checkBox, boolean isChecked) {
        if (!isChecked) {
          autoLoginBox.setChecked(isChecked);
        }
      }
    });
    // Remember-password starts ticked even when no password was saved, so a first login stores the
    // password unless the user unticks it.
    rememberPwdBox.setChecked(true);
    if (!TextUtils.isEmpty(lastLoginID)) {
      etAccount.setText(lastLoginID);
    }
    if (!TextUtils.isEmpty(lastLoginPwd)) {
      rememberPwdBox.setChecked(true);
      etPwd.setText(lastLoginPwd);
    }
    // 复原自动登录状态
    if (!TextUtils.isEmpty(autoLoginIndex) && Boolean.valueOf(autoLoginIndex)) {
      autoLoginBox.setChecked(true);
      etAccount.setText(lastLoginID);
      etPwd.setText(lastLoginPwd);
    }

    // 是否清除上次账号密码
    if (clearOnShow) {
      etAccount.setText("");
      etPwd.setText("");
      autoLoginBox.setChecked(false);
    }
    // 登录按钮
    Button btnLogin = createButton("登录", true, isWideLayout ? 0.5f : 1f, new OnClickListener() {

      // Only emptiness is checked, so a whitespace-only account or password still goes to doLogin;
      // each failed check shows a toast and returns before any network call.
      @Override public void onClick(View v) {
        // 检查账号联网登录
        final String user = etAccount.getText().toString();
        final String pwd = etPwd.getText().toString();

        if (TextUtils.isEmpty(user)) {
          ToastUtil.show(mContext, "请输入账号名称");
          return;
        }
        if (TextUtils.isEmpty(pwd)) {
          ToastUtil.show(mContext, "请输入密码");
          return;
        }
        doLogin(user, pwd);
      }
    });

    // 短信验证登录
    TextView tvSms =
        createLinkText("使用短信验证码登录", Color.GRAY, UiDimens.FONT_SIZE_14, new View.OnClickListener() {

          @Override public void onClick(View v) {
            hostDialog.pushView(new LoginSmscodeView(mContext, startView, loginCallback));
          }
        });

    // 注册按钮
    Button btnReg = createPlainButton("注册", isWideLayout ? 0.2f : 0.4f, new OnClickListener() {

      // Without a network connection, or when LoginManager has no phone number, this goes straight
      // to RegisterTelView; only a known number leads to RegisterTypeView.
      @Override public void onClick(View v) {
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
          hostDialog.pushView(new RegisterTelView(mContext, false, startView));
        } else {
          final String phone = LoginManager.getInstance().getPhoneNumber();
          if (TextUtils.isEmpty(phone)) {
            hostDialog.pushView(new RegisterTelView(mContext, false, startView));
          } else {
            hostDialog.pushView(new RegisterTypeView(mContext, startView));
          }
        }
      }
    });

    TextView tvInfo = createLinkText("关于我的和游戏", Color.GRAY, UiDimens.FONT_SIZE_14, new OnClickListener() {

      @Override public void onClick(View v) {
        hostDialog.pushView(new AboutCMGameView(mContext));
      }
    });

    // layout
    if (isWideLayout) {
      // ↓ layout : account form
      ll.setPadding(UiDimens.SPACING_XLARGE, UiDimens.SPACING_LARGE, UiDimens.SPACING_XLARGE, UiDimens.SPACING_LARGE);

      // 帐号
      ll.addView(createRow(Alignment.ALIGN_CENTER, true, UiDimens.SPACING_HUGE, tvAccount, etAccount));
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
      // 密码
      ll.addView(createRow(Alignment.ALIGN_CENTER, true, UiDimens.SPACING_HUGE, tvPwd, etPwd));
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
      // 登录
      ((LinearLayout.LayoutParams) btnLogin.getLayoutParams()).leftMargin = UiDimens.SPACING_XLARGE * 2;
      ll.addView(btnLogin);
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
      // 记住密码、找回密码
      LinearLayout ll1 =
          createRow(Alignment.ALIGN_ENDS_BOTH, true, 0, rememberPwdBox, tvFind);
      ((LinearLayout.LayoutParams) ll1.getLayoutParams()).width = (int) (UiDimens.BASE_WIDTH * 0.5);
      ((LinearLayout.LayoutParams) ll1.getLayoutParams()).leftMargin = UiDimens.SPACING_HUGE;
      if (!isWideLayout) {
        ((LinearLayout.LayoutParams) ll1.getLayoutParams()).topMargin = -UiDimens.SPACING_XLARGE;
      }
      ll.addView(ll1);
      // 自动登录、短信验证登录
      LinearLayout ll2 = createRow(Alignment.ALIGN_ENDS_BOTH, true, 0, autoLoginBox, tvSms);
      ((LinearLayout.LayoutParams) ll2.getLayoutParams()).width = (int) (UiDimens.BASE_WIDTH * 0.5);
      ((LinearLayout.LayoutParams) ll2.getLayoutParams()).leftMargin = UiDimens.SPACING_HUGE;
      if (!isWideLayout) {
        ((LinearLayout.LayoutParams) ll2.getLayoutParams()).topMargin = -UiDimens.SPACING_XLARGE;
      }
      ll.addView(ll2);
      // ↓ layout : bottom
      LinearLayout llBottom = createContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
      // Weight 1 lets this container take the form's leftover height, and its bottom gravity keeps
      // the register row at the bottom of the dialog.
      llBottom.setLayoutParams(
          new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
      btnReg.setPadding(UiDimens.SPACING_LARGE, UiDimens.SPACING_MEDIUM, UiDimens.SPACING_LARGE, UiDimens.SPACING_MEDIUM);
      // 注册、关于我的和游戏
      LinearLayout ll3 =
          createRow(Alignment.ALIGN_CENTER, true, UiDimens.SPACING_XLARGE, btnReg, tvInfo);
      ((LinearLayout.LayoutParams) ll3.getLayoutParams()).width = (int) (UiDimens.BASE_WIDTH * 0.5);
      llBottom.addView(ll3);
      ll.addView(llBottom);
    } else {
      // account form
      ll.addView(tvAccount);
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
      ll.addView(etAccount);
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_XLARGE));
      // pwd
      ll.addView(tvPwd);
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
      ll.addView(etPwd);
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_XLARGE));
      // login
      ll.addView(btnLogin);
      // The compact branch stacks labels and fields vertically and leaves the rows at their
      // default width.
      ll.addView(createRow(Alignment.ALIGN_ENDS_BOTH, true, 0, rememberPwdBox, tvFind));
      ll.addView(createRow(Alignment.ALIGN_ENDS_BOTH, true, 0, autoLoginBox, tvSms));

      // bottom
      LinearLayout llBottom = createContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
      llBottom.setLayoutParams(
          new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
      llBottom.addView(btnReg);
      llBottom.addView(createSpacer(true, 0, UiDimens.SPACING_XLARGE));
      llBottom.addView(tvInfo);
      ll.addView(llBottom);
    }
    return ll;
  }

  /**
   * The progress indicator opened here is closed on every path, by hideProgress in both outcomes;
   * the checkbox state is read when the response arrives, not when the button was tapped.
   */
  private void doLogin(final String account, final String password) {
    showProgress("正在为您登录...", false);
    LoginManager.getInstance()
        .loginWithCredentials(account, password, new ResultCallback() {

          @Override public void onSuccess(Object arg0) {
            hideProgress();
            LoginManager.getInstance().setRefreshing(false);
            // 保存上次用户名
            LoginManager.getInstance().saveUserName(account);
            // 如果记住密码，保存上次密码
            if (rememberPwdBox != null && rememberPwdBox.isChecked()) {
              LoginManager.getInstance().savePassword(password);
            } else {
              LoginManager.getInstance().clearLastPassword();
            }
            // 如果自动登录，保存自动登录状态
            if (autoLoginBox != null && autoLoginBox.isChecked()) {
              LoginManager.getInstance().saveAutoLoginIndex(String.valueOf(true));
            } else {
              LoginManager.getInstance().clearAutoLoginIndex();
            }
            // For example, when built with a callback and callbackOnly true, a success calls
            // finishLogin and then loginCallback.onSuccess(null).
            if (startView != null) {
              fetchUserInfo(); // 执行登录后后续流程
            } else {
              hideProgress();
              if (callbackOnly && loginCallback != null) {
                finishLogin();
                loginCallback.onSuccess(null);
              } else if (loginCallback != null) {
                finishLogin();
                loginCallback.onSuccess(arg0);
              } else {
                // 判断是否有绑定过手机号
                final DataMap info = (DataMap) arg0;
                if (TextUtils.isEmpty(info.get("tel"))) {
                  showBindPrompt(info);
                } else {
                  finishLogin();
                  hostDialog.dismiss();
                }
              }
            }
          }

          // The error toast is always shown here, even when the failure is also forwarded to the
          // caller's callback.
          @Override public void onFailure(String arg0, final String arg1) {
            hideProgress();
            handleLoginError(arg0, arg1);
            if (!callbackOnly && loginCallback != null) {
              loginCallback.onFailure(arg0, arg1);
            }
          }
        });
  }

  /**
   * With no StartView the prompt is never shown and the host dialog is simply closed; otherwise
   * cancel refreshes the StartView and confirm opens BindView with the user info.
   */
  private void showBindPrompt(final DataMap info) {
    final LinearLayout llContent = createContainer(true, false, Gravity.CENTER, UiDimens.SPACING_HUGE);

    TextView tvSend =
        createLabel("为了更好的游戏体验，请先绑定手机号码。", Color.DKGRAY, UiDimens.FONT_SIZE_18);
    llContent.addView(tvSend);
    Logger.log(TAG, "mStartView:" + startView);
    if (startView == null) {
      hostDialog.dismiss();
    } else {
      // ↓ build dialog
      createDialog("", "取消", "确定", new OnClickListener() {

            @Override public void onClick(View v) {
              dismissDialog();
              startView.refresh();
            }
          }, new OnClickListener() {

            @Override public void onClick(View v) {
              dismissDialog();
              hostDialog.pushView(new BindView(mContext, "3", info, startView));
            }
          }, llContent).show();
    }
  }

  /**
   * Checks the secondary user info held by LoginManager rather than the login result; a null info
   * skips the prompt and only refreshes the StartView.
   */
  private void checkBindStatus() {
    final DataMap info = LoginManager.getInstance().getSecondaryUserInfo();
    if (info != null && TextUtils.isEmpty(info.get("tel"))) {
      showBindPrompt(info);
    } else {
      if (startView != null) {
        startView.refresh();
      }
    }
  }

  /**
   * When BillingCore is disabled, a failed notification is treated as success by calling onSuccess
   * with an empty string, which that method ignores.
   */
  private void fetchUserInfo() {
    LoginManager.getInstance().notifyOnlineGame(false, new ResultCallback() {

      @Override public void onSuccess(final Object obj) {
        hideProgress();
        checkBindStatus();
      }

      @Override public void onFailure(String code, String msg) {
        if (!BillingCore.isEnabled()) {
          // 继续按成功流程处理
          onSuccess("");
        } else {
          hideProgress();
          ToastUtil.show(mContext, "登录失败");
        }
      }
    });
  }

  private void handleLoginError(final String error, String msg) {
    // The first three codes share the wrong-credentials toast, "-2" shows the server's own
    // message, and "601210003" shows the generic failure.
    if ("601000006".equals(error) || "601000001".equals(error) || "601000103".equals(error)) {
      ToastUtil.show(mContext, "账号或密码错误，请重新输入");
    } else if ("-2".equals(error)) {
      ToastUtil.show(mContext, msg);
    } else if ("601210003".equals(error)) {
      ToastUtil.show(mContext, "登录失败");
    } else if (LoginManager.getAvailableUserInfo() == null
        || !LoginManager.getInstance().isTransExpired(LoginManager.getAvailableUserInfo())) {
      ToastUtil.show(mContext, "登录失败");
    }
  }
}
