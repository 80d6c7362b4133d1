/*
 * Shows the saved account name and icon, counts down about three seconds, then logs in with the
 * username and password that LoginManager saved earlier. Tapping the switch-account link sets
 * loginAborted, stops the countdown and replaces this view with a cleared LoginAccountView.
 * Because a request already sent is not cancelled here, that flag is what makes late results be
 * ignored. A success with a caller callback dismisses the dialog and forwards the result; without
 * one it notifies the online game, then prompts for phone binding or refreshes the StartView.
 * Detaching the view cancels the timer, so no login starts once it is gone.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

public class LoginAutoView extends BaseView {
  private LinearLayout loadingLayout;
  /**
   * Holds the countdown label; a null or empty text passed to updateLoadingText hides the whole
   * loading bar.
   */
  private TextView countdownText;
  private StartView startView;
  private ResultCallback loginCallback;
  private CountDownTimer loginTimer;
  /**
   * Set only by the switch-account link and checked at the start of every login and notification
   * success handler.
   */
  private boolean loginAborted;
  /**
   * Read once in the constructor and sent unchanged at the end of the countdown, even if null or
   * empty.
   */
  private String accountName;
  private String password;

  /**
   * The saved credentials must be read before buildView, which puts accountName in a label, and
   * the timer must start after it, because its first tick writes to countdownText.
   */
  public LoginAutoView(Context context, StartView mStartView, ResultCallback resultCallback) {
    super(context);
    this.startView = mStartView;
    this.loginCallback = resultCallback;
    setOrientation(LinearLayout.VERTICAL);
    setBackgroundColor(Color.WHITE);
    setGravity(Gravity.CENTER_HORIZONTAL);
    accountName = LoginManager.getInstance().getUserName();
    password = LoginManager.getInstance().getLastPassword();
    buildView();
    startAutoLoginTimer();
  }

  public LoginAutoView(Context context, StartView mStartView) {
    this(context, mStartView, null);
  }

  @Override public void buildLayout() {
    addView(createHeader());
    addView(createTitleBar("和游戏账号登录"));
    addView(createSpacer(true, UiDimens.LOGO_SIZE, UiDimens.SPACING_XLARGE));
    addView(buildAutoLoginForm());
  }

  @Override public void buildCompactLayout() {
    addView(createCompactTitleBar("和游戏账号登录"));
    addView(createSpacer(true, UiDimens.LOGO_SIZE, UiDimens.SPACING_MEDIUM));
    addView(buildAutoLoginForm());
  }

  private LinearLayout buildAutoLoginForm() {
    final LinearLayout ll =
        createContainer(true, true, Gravity.CENTER_HORIZONTAL, UiDimens.SPACING_XLARGE);
    ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    LinearLayout ll1 = createContainer(false, true, Gravity.CENTER_HORIZONTAL, 0);
    ll1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    final ImageView icon = new ImageView(mContext);
    final Bitmap bp = LoginManager.getInstance().getUserIcon();
    if (bp != null) {
      icon.setImageBitmap(bp);
    }
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    params.rightMargin = -(UiDimens.SPACING_HUGE * 3);
    icon.setLayoutParams(params);

    final TextView tvCancel = createLinkText("切换账号", UiDimens.PRIMARY_COLOR, UiDimens.FONT_SIZE_16, new OnClickListener() {

      @Override public void onClick(View v) {
        // The flag is set before the timer is cancelled so that a login already in flight is
        // ignored when it returns.
        loginAborted = true;
        if (loginTimer != null) {
          loginTimer.cancel();
          updateLoadingText(null);
        }
        hostDialog.replaceView(new LoginAccountView(mContext, startView, true));
      }
    });
    tvCancel.setGravity(Gravity.RIGHT);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
    layoutParams.gravity = Gravity.BOTTOM;
    tvCancel.setLayoutParams(layoutParams);

    ll1.addView(icon);
    ll1.addView(tvCancel);

    final TextView tv = createLabel(accountName, Color.GRAY, UiDimens.FONT_SIZE_16);
    if (isWideLayout) {
      ll.setPadding(UiDimens.SPACING_HUGE * 3, UiDimens.SPACING_XLARGE, UiDimens.SPACING_HUGE * 3, 0);
      ll.addView(ll1);
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
      ll.addView(tv);
    } else {
      ll.addView(ll1);
      ll.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
      ll.addView(tv);
    }

    //↓ bottom loading
    loadingLayout = createContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
    LinearLayout.LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
    params1.bottomMargin = UiDimens.SPACING_HUGE * 4;
    loadingLayout.setLayoutParams(params1);
    final ProgressBar loading =
        new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmallInverse);
    // Starts at 3 to match the first value the timer shows, so the label does not change at the
    // first tick.
    countdownText =
        createLabel(Logger.format("正在为您登录（{0}秒）...", new String[] { "3" }), Color.WHITE, UiDimens.FONT_SIZE_16);
    LinearLayout ll2 =
        createRow(Alignment.ALIGN_CENTER, true, UiDimens.SPACING_LARGE, loading, countdownText);
    ll2.setBackgroundColor(Color.GRAY);
    ll2.setPadding(UiDimens.SPACING_LARGE, UiDimens.SPACING_LARGE, UiDimens.SPACING_LARGE, UiDimens.SPACING_LARGE);
    loadingLayout.addView(ll2);
    ll.addView(loadingLayout);
    return ll;
  }

  /**
   * Hiding is one-way: nothing here makes the bar visible again, and the text is still set even
   * when the bar is hidden.
   */
  protected void updateLoadingText(String text) {
    if (loadingLayout != null && countdownText != null) {
      if (TextUtils.isEmpty(text)) {
        loadingLayout.setVisibility(View.GONE);
      }
      countdownText.setText(text);
    }
  }

  private void startAutoLoginTimer() {
    // The first tick arrives at about 3200 ms remaining and shows 3; later ticks show 2 and 1. The
    // extra 200 ms keeps late ticks from losing a second: with 3000 ms, a tick at 1999 ms would
    // show 1 instead of 2.
    loginTimer = new CountDownTimer(3200L, 1000L) {

      @Override public void onTick(long millisUntilFinished) {
        updateLoadingText(Logger.format("正在为您登录（{0}秒）...", new String[] { (millisUntilFinished/1000)+"" }));
      }

      // The login is sent once, only when the countdown ends, using the credentials captured in
      // the constructor.
      @Override public void onFinish() {
        updateLoadingText(Logger.format("正在为您登录..."));
        // 执行登录
        LoginManager.getInstance()
            .loginWithCredentials(accountName, password, new ResultCallback() {

              @Override public void onSuccess(Object obj) {
                // The refreshing flag is cleared before the abort check, so it is reset even when
                // the user has switched accounts.
                LoginManager.getInstance().setRefreshing(false);
                if (loginAborted) {
                  return;
                }
                // With a callback, the online-game notification and bind check are skipped; the
                // caller receives the raw login result.
                if (loginCallback != null) {
                  updateLoadingText(null);
                  hostDialog.dismiss();
                  loginCallback.onSuccess(obj);
                } else {
                  fetchUserInfo(); // 执行登录后后续流程
                }
              }

              // Without a callback, the view stays open with the loading bar hidden and only the
              // error toast shown; no retry is started.
              @Override public void onFailure(String code, String msg) {
                if (loginAborted) {
                  return;
                }
                updateLoadingText(null);
                handleLoginError(code, msg);
                if (loginCallback != null) {
                  hostDialog.dismiss();
                  loginCallback.onFailure(code, msg);
                }
              }
            });
      }
    }.start();
  }

  /**
   * Cancelling on detach stops onFinish from sending a login after the view has left the window.
   */
  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (loginTimer != null) {
      loginTimer.cancel();
    }
  }

  /**
   * Unlike LoginAccountView, this always shows the dialog, checking startView only in the cancel
   * handler; BindView receives startView even when it is null.
   */
  private void showBindPrompt(final DataMap info) {
    final LinearLayout llContent = createContainer(true, false, Gravity.CENTER, UiDimens.SPACING_HUGE);
    llContent.setBackgroundColor(Color.WHITE);

    TextView tvSend = createLabel("为了更好的游戏体验，请先绑定手机号码。", Color.DKGRAY, UiDimens.FONT_SIZE_16);
    llContent.addView(tvSend);

    // ↓ build dialog
    createDialog("", "取消", "确定", new OnClickListener() {

      @Override public void onClick(View v) {
        dismissDialog();
        if (startView != null) {
          startView.refresh();
        }
      }
    }, new OnClickListener() {

      @Override public void onClick(View v) {
        dismissDialog();
        hostDialog.pushView(new BindView(mContext,"3",info, startView));
      }
    }, llContent).show();
  }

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
   * Only the success path checks loginAborted; a failure with billing disabled goes through
   * onSuccess, so the abort check still applies to it.
   */
  private void fetchUserInfo() {
    LoginManager.getInstance().notifyOnlineGame(false, new ResultCallback() {

      @Override public void onSuccess(final Object obj) {
        if (loginAborted) {
          return;
        }
        updateLoadingText(null);
        checkBindStatus();
      }

      @Override public void onFailure(String code, String msg) {
        if (!BillingCore.isEnabled()) {
          // 继续按成功流程处理
          onSuccess("");
        } else {
          updateLoadingText(null);
          ToastUtil.show(mContext, "登录失败");
        }
      }
    });
  }

  /**
   * Same code-to-message mapping as in LoginAccountView; unrecognised codes show no toast when the
   * available user info exists and its trans has expired.
   */
  private void handleLoginError(String error, String msg) {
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
