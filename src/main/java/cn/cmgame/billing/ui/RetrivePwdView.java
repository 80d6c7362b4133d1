/*
 * Password-recovery screen: it prefills an account field, offers SMS and email recovery buttons,
 * and asks the server which recovery channels the account has once the input passes a local check.
 * Each button click copies the field into account, validates it, then calls startRetrieve, which
 * reuses a stored client voucher or fetches one before calling queryAccountInfo. queryAccountInfo
 * looks in the returned account list for an entry of the chosen type and pushes a ResetPwdView for
 * that entry onto the view stack. If there is no such entry, it shows a toast naming the missing
 * binding. The layout differs by orientation: the constructor calls rebuild, and the two build
 * methods differ in top bar and spacer size.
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

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.layout.UiConstants;

import java.util.List;

/**
 * 找回密码的界面
 */
public class RetrivePwdView extends BaseView {
    /**
     * Last account read from the input field at click time; overwritten on each button press.
     */
    private String account;
    /**
     * Account given by the caller, used only to prefill the input when it is not empty.
     */
    private String initialAccount;
    /**
     * Handed on to ResetPwdView so the next screen keeps the same start view.
     */
    private StartView startView;
    private EditText accountInput;// 账号输入框
    /**
     * Client voucher used for the account query, read from LoginManager or set from a freshly
     * fetched voucher in startRetrieve.
     */
    private String token;

    public RetrivePwdView(Context context, String account, StartView startView) {
        super(context);
        initialAccount = account;
        this.startView = startView;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Runs last, after initialAccount and startView are set, because the form reads
        // initialAccount.
        rebuild();
    }

    @Override
    public void buildWithHeader() {
        // Portrait variant: top bar, portrait title and an XLARGE spacer; the landscape variant
        // has no top bar and uses a MEDIUM spacer.
        addView(buildTopBar());
        addView(buildPortraitTitle("找回密码"));
        addView(createSpacer(true, UiDimens.COLOR_BACKGROUND,
                UiDimens.SPACING_XLARGE));
        addView(buildAccountForm());
    }

    @Override
    public void buildWithoutHeader() {
        addView(buildLandscapeTitle("找回密码"));
        addView(createSpacer(true, UiDimens.COLOR_BACKGROUND,
                UiDimens.SPACING_MEDIUM));
        addView(buildAccountForm());
    }

    /**
     * 构建账号输入框,以及找回密码方式的按钮
     */
    private LinearLayout buildAccountForm() {
        LinearLayout form = createLinearLayout(true, true,
                Gravity.LEFT, UiDimens.SPACING_XLARGE);
        TextView accountTitle = createTextView("账号", Color.BLACK,
                UiDimens.FONT_SIZE_16);
        // Kept in a field so both button listeners read the current text; the size factor is 0.5
        // in landscape and 1.0 in portrait.
        this.accountInput = createInputField("请输入要找回密码的和游戏账号",
                landscape ? 0.5f : 1.0f);
        if (!TextUtils.isEmpty(initialAccount)) {
            accountInput.setText(initialAccount);
        }
        if (landscape) {
            form.setGravity(Gravity.CENTER);
            // Landscape puts label and field on one centered row whose right margin is two XLARGE
            // spacings plus one MEDIUM.
            LinearLayout inputRow = createRow(
                    UiConstants.Alignment.ALIGN_CENTER, true,
                    UiDimens.SPACING_HUGE, accountTitle, accountInput);
            ((LinearLayout.LayoutParams) inputRow.getLayoutParams()).rightMargin = UiDimens.SPACING_XLARGE * 2
                    + UiDimens.SPACING_MEDIUM;
            form.addView(inputRow);
            form.addView(createSpacer(true, Color.TRANSPARENT,
                    UiDimens.SPACING_LARGE));
            // The buttons block, which in landscape carries its own "找回方式" label, goes in a second
            // centered row.
            LinearLayout inputRow2 = createRow(
                    UiConstants.Alignment.ALIGN_CENTER, true,
                    UiDimens.SPACING_HUGE, new View[]{buildRetrieveButtons()});
            ((LinearLayout.LayoutParams) inputRow2.getLayoutParams()).rightMargin = UiDimens.SPACING_LARGE;
            form.addView(inputRow2);
            form.addView(createSpacer(true, Color.TRANSPARENT,
                    UiDimens.SPACING_HUGE));
        } else {
            // In portrait the "找回方式" label is added here above the buttons, while in landscape
            // buildRetrieveButtons places it beside the SMS button.
            TextView selectTitle = createTextView("找回方式", Color.BLACK,
                    UiDimens.FONT_SIZE_16);
            form.addView(accountTitle);
            form.addView(createSpacer(true, Color.TRANSPARENT,
                    UiDimens.SPACING_MEDIUM));
            form.addView(accountInput);
            form.addView(createSpacer(true, Color.TRANSPARENT,
                    UiDimens.SPACING_LARGE));
            form.addView(selectTitle);
            form.addView(createSpacer(true, Color.TRANSPARENT,
                    UiDimens.SPACING_MEDIUM));
            form.addView(buildRetrieveButtons());
            form.addView(createSpacer(true, Color.TRANSPARENT,
                    UiDimens.SPACING_XLARGE * 3));
        }
        return form;
    }

    /**
     * 构建短信找回,邮箱找回按钮
     */
    private LinearLayout buildRetrieveButtons() {
        LinearLayout buttonsLayout = createLinearLayout(true, true,
                landscape ? Gravity.CENTER : Gravity.LEFT,
                0);
        Button smsButton = createButton("短信找回", true, landscape ? 0.5f : 1.0f,
                UiDimens.FONT_SIZE_18, new OnClickListener() {// 短信找回按钮

                    @Override
                    public void onClick(View v) {
                        // Reads the field at click time, so edits made after the view was built
                        // are used.
                        if (accountInput != null) {
                            account = accountInput.getText().toString();
                        }
                        if (TextUtils.isEmpty(account)) {
                            ToastUtil.show(mContext, "输入框不能为空");
                        } else if (Logger.isMobileNumber(account)
                                && !Logger.isRestrictedMobile(account)) {
                            // Reached only when Logger.isMobileNumber is true and
                            // Logger.isRestrictedMobile is false; input failing isMobileNumber
                            // skips this check and goes on to startRetrieve with type "3".
                            ToastUtil.show(mContext, "请输入有效的移动手机号码！");
                        } else {
                            // 进行短信找回密码提交
                            startRetrieve(account, "3");
                        }
                    }
                });
        Button emailButton = createButton("邮箱找回", true,
                landscape ? 0.5f : 1.0f, UiDimens.FONT_SIZE_18,
                new OnClickListener() {// 邮箱找回按钮

                    @Override
                    public void onClick(View v) {
                        if (accountInput != null) {
                            account = accountInput.getText().toString();
                        }
                        if (TextUtils.isEmpty(account)) {
                            ToastUtil.show(mContext, "输入框不能为空");
                        } else if (!Logger.isEmail(account)) {
                            // Email recovery requires a string accepted by Logger.isEmail; valid
                            // input goes on with type "2".
                            ToastUtil.show(mContext, "邮箱地址不合法");
                        } else {
                            // 进行邮箱找回密码提交
                            startRetrieve(account, "2");
                        }
                    }
                });
        // Leading spacer before the SMS button in both orientations.
        buttonsLayout.addView(createSpacer(true, Color.TRANSPARENT,
                UiDimens.SPACING_MEDIUM));
        if (landscape) {
            TextView selectTitle = createTextView("找回方式", Color.BLACK,
                    UiDimens.FONT_SIZE_16);
            // Landscape: label and SMS button share a row with a right margin of three XLARGE
            // spacings; the email button follows on its own.
            LinearLayout smsButtonLayout = createRow(
                    UiConstants.Alignment.ALIGN_CENTER, true,
                    UiDimens.SPACING_HUGE, selectTitle, smsButton);
            ((LinearLayout.LayoutParams) smsButtonLayout.getLayoutParams()).rightMargin = UiDimens.SPACING_XLARGE * 3;
            buttonsLayout.addView(smsButtonLayout);
        } else {
            buttonsLayout.addView(smsButton);
        }
        buttonsLayout.addView(createSpacer(true, Color.TRANSPARENT,
                UiDimens.SPACING_MEDIUM));
        buttonsLayout.addView(emailButton);
        return buttonsLayout;
    }

    /**
     * 点击找回按钮后调用此方法发起找回密码请求,
     * 先判断是否已有凭证号
     *
     * @param accountNo
     *            账号
     * @param accountType
     *            : 2--email 3--phone
     */
    private void startRetrieve(final String accountNo, final String accountType) {
        // 先判断是否有旧的凭证号
        token = LoginManager.getClientVoucher();
        // A voucher already held by LoginManager is reused, skipping the network fetch.
        if (!TextUtils.isEmpty(token)) {
            queryAccountInfo(accountNo, accountType, token);
        } else {
            // No voucher yet: fetch one, then continue with the same account and type; on failure
            // only a toast is shown.
            LoginManager.getInstance().fetchClientVoucher(new LoginRuleCallback() {
                @Override
                public void onSuccess(String voucher) {
                    // 保存凭证号
                    token = voucher;
                    queryAccountInfo(accountNo, accountType, token);
                }

                @Override
                public void onFailure(String action) {
                    ToastUtil.show(mContext, "找回密码失败");
                }
            });
        }
    }

    /**
     * 请求账户信息
     */
    private void queryAccountInfo(final String account, final String type, String token) {
        // The success result is cast to DataMap; null and "" fill the two remaining parameters.
        ApiClient.requestAccountInfo(account, token, null, "", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                DataMap map = (DataMap) result;
                List<DataMap> accountInfoList = map.getMap("accountinfolist").getMapList();
                if (accountInfoList != null) {
                    boolean findAccountType = false;
                    // Example: type "2" with entries of accounttype "3" then "2": the first is
                    // skipped, the second opens ResetPwdView and the loop stops, so at most one
                    // screen is pushed.
                    for (DataMap dataMap : accountInfoList) {
                        if (type.equals(dataMap.get("accounttype"))) {
                            viewStack.showContent(new ResetPwdView(mContext, dataMap, startView));
                            findAccountType = true;
                            break;
                        }
                    }
                    // A missing list and a list without the wanted type both fall back to this
                    // callback's own onFailure, so the user sees the same not-bound message as for
                    // a server failure.
                    if (!findAccountType) {
                        onFailure("", "");
                    }
                } else {
                    onFailure("", "");
                }
            }

            @Override
            public void onFailure(String code, String desc) {
                // The message depends only on type; code and desc are ignored, and a type other
                // than "2" or "3" shows nothing.
                if (type.equals("3")) {
                    ToastUtil.show(mContext, "该账号未绑定手机号，请尝试其他方式找回密码");
                } else if (type.equals("2")) {
                    ToastUtil.show(mContext, "该账号未绑定邮箱，请尝试其他方式找回密码");
                }
            }
        });
    }
}
