/*
 * Builds an Android security-settings screen where a user can turn password payment on or off,
 * bind a phone when the account has none, and set or change the account password. The constructor
 * turns the pwdpay and registermode entries of the account DataMap into two flags. The section
 * builders use those flags and the inherited landscape flag to pick labels and arrange rows.
 * Button handlers check input with ApiClient.isValidPassword and then call ApiClient; the
 * ResultCallback handlers update the fields, clear inputs, write back into the shared accountInfo
 * map and, when a Handler was supplied, post message 1006 or 1010 to it. switchButton, oldPassword
 * and newPassword are stored as fields by the builders so those later callbacks can reach them.
 */
package cn.cmgame.billing.ui;

import static cn.cmgame.billing.util.UiDimens.GAP_LARGE;
import static cn.cmgame.billing.util.UiDimens.GAP_MEDIUM;
import static cn.cmgame.billing.util.UiDimens.GAP_SMALL;
import static cn.cmgame.billing.util.UiDimens.GAP_XLARGE;
import static cn.cmgame.billing.util.UiDimens.SEPARATOR_SIZE;
import static cn.cmgame.billing.util.UiDimens.TEXT_SIZE_LARGE;
import static cn.cmgame.billing.util.UiDimens.TEXT_SIZE_SMALL;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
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
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ToastUtil;

/**
 * Security settings screen.
 */
public class SecuritySetView extends BaseView {
    /**
     * Optional receiver for result messages; it may be null, and every use in this class checks
     * for that first.
     */
    private Handler mHandler;
    /**
     * Account record shared with the caller and with BindView; toggling payment writes pwdpay back
     * into it, and setting a password without a handler writes registermode.
     */
    private DataMap accountInfo;
    /**
     * True only when pwdpay equals "1". It is flipped before the server request and flipped back
     * if the request fails.
     */
    private boolean pwdPayEnabled;
    /**
     * True only when registermode equals "0". It selects the change form (old and new fields) over
     * the set form (new field only), and it is assigned only here, so a successful set does not
     * switch the form.
     */
    private boolean passwordSet;
    private Button switchButton;
    private EditText oldPassword;
    private EditText newPassword;

    /**
     * accountInfo must not be null, since it is read at once; handler may be null.
     */
    public SecuritySetView(Context context, DataMap accountInfo, Handler handler) {
        super(context);
        mHandler = handler;
        this.accountInfo = accountInfo;
        // Because the literal is the receiver, a missing key yields null and counts as disabled
        // rather than throwing.
        pwdPayEnabled = "1".equals(this.accountInfo.get("pwdpay"));
        // The same null-tolerant check means a missing registermode counts as no password set.
        passwordSet = "0".equals(this.accountInfo.get("registermode"));
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.LEFT);
        initLayout();
    }

    @Override
    public void buildFullLayout() {
        addView(createTopBar());
        addView(createTitleBar("安全设置"));
        addView(createSpacer(true, SEPARATOR_SIZE, GAP_XLARGE));
        addView(buildPaymentSection());
        addView(createSpacer(true, SEPARATOR_SIZE, GAP_XLARGE));
        addView(buildPasswordSection());
    }

    @Override
    public void buildCompactLayout() {
        addView(createCompactTitleBar("安全设置"));
        addView(createSpacer(true, SEPARATOR_SIZE, GAP_MEDIUM));
        addView(buildPaymentSection());
        addView(createSpacer(true, SEPARATOR_SIZE, GAP_XLARGE));
        addView(buildPasswordSection());
    }

    /**
     * Builds the payment toggle block and, only when the account has no phone number, a
     * phone-binding block below a separator. Landscape stacks heading and description in a left
     * column with the button at the far end; portrait puts heading and button in one row with the
     * description underneath.
     */
    private LinearLayout buildPaymentSection() {
        LinearLayout section = createLinearLayout(true, true, Gravity.LEFT, 0);
        TextView heading = createTextView("启用密码支付", Color.BLACK, TEXT_SIZE_LARGE);
        // The label names the next action: "关闭" (turn off) while enabled, "启用" (enable) while
        // disabled. Button weight is 0.1 in landscape and 0.2 in portrait.
        switchButton = createButton(pwdPayEnabled ? "关闭" : "启用",
                landscape ? 0.1f : 0.2f, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePwdPayment();
                    }
                });
        switchButton.setPadding(0, GAP_SMALL, 0, GAP_SMALL);
        // Only the landscape text contains an explicit \r\n line break; the portrait text wraps on
        // its own.
        TextView description = createTextView(
                landscape ? "启用密码支付功能后，每次支付都需要验证和游戏\r\n账户的密码"
                        : "启用密码支付功能后，每次支付都需要验证和游戏账户的密码",
                Color.LTGRAY, TEXT_SIZE_SMALL);

        TextView phoneHeading = createTextView("绑定手机", Color.BLACK, TEXT_SIZE_LARGE);
        Button bindButton = createButton("绑定",
                landscape ? 0.1f : 0.2f, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens BindView with the shared accountInfo and no handler, so any change
                        // it makes reaches this screen only through that map.
                        viewManager.showView(new BindView(mContext, "3", accountInfo, null));
                    }
                });
        bindButton.setPadding(0, GAP_SMALL, 0, GAP_SMALL);
        TextView phoneDescription = createTextView(
                "绑定手机号，享受更安全便捷的支付体验",
                Color.LTGRAY, TEXT_SIZE_SMALL);

        if (landscape) {
            LinearLayout leftColumn = createAlignedLayout(Alignment.ALIGN_LEFT, false,
                    GAP_SMALL, heading, description);
            LinearLayout container = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true,
                    GAP_SMALL, leftColumn, switchButton);
            container.setPadding(GAP_XLARGE, GAP_LARGE, GAP_XLARGE, GAP_LARGE);
            section.addView(container);

            // TextUtils.isEmpty treats null and "" alike, so the binding row is skipped only when
            // a non-empty tel value exists.
            String phoneNum = accountInfo.get("tel");
            if (TextUtils.isEmpty(phoneNum)) {
                section.addView(createSpacer(true, SEPARATOR_SIZE, GAP_LARGE));
                leftColumn = createAlignedLayout(Alignment.ALIGN_LEFT, false, GAP_SMALL,
                        phoneHeading, phoneDescription);
                container = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, 0, leftColumn, bindButton);
                container.setPadding(GAP_XLARGE, GAP_LARGE, GAP_XLARGE, GAP_LARGE);
                section.addView(container);
            }
        } else {
            LinearLayout container = createLinearLayout(true, true, Gravity.LEFT, 0);
            container.setPadding(GAP_XLARGE, GAP_LARGE, GAP_XLARGE, GAP_LARGE);
            LinearLayout row = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, 0, heading, switchButton);
            container.addView(row);
            container.addView(description);
            section.addView(container);

            String phoneNum = accountInfo.get("tel");
            if (TextUtils.isEmpty(phoneNum)) {
                section.addView(createSpacer(true, SEPARATOR_SIZE, GAP_LARGE));
                container = createLinearLayout(true, true, Gravity.LEFT, 0);
                container.setPadding(GAP_XLARGE, GAP_LARGE, GAP_XLARGE, GAP_LARGE);
                row = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, 0, phoneHeading, bindButton);
                container.addView(row);
                container.addView(phoneDescription);
                section.addView(container);
            }
        }

        return section;
    }

    /**
     * Builds the set or change password form; the heading and submit label follow passwordSet.
     */
    private LinearLayout buildPasswordSection() {
        LinearLayout section = createLinearLayout(true, true, Gravity.LEFT, GAP_XLARGE);
        TextView heading = createTextView(passwordSet ? "修改密码" : "设置密码",
                Color.BLACK, TEXT_SIZE_LARGE);
        // The hint and the error toast both describe 6 to 18 digits or letters, but the check
        // actually applied is ApiClient.isValidPassword.
        String hint = "请输入6-18位数字或字母";
        oldPassword = createEditText(hint, landscape ? 0.4f : 1.0f);
        // Both inputs start masked; the checkbox below switches them together.
        oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        TextView oldPasswordLabel = createTextView("原密码", Color.BLACK, TEXT_SIZE_LARGE);
        newPassword = createEditText(hint, landscape ? 0.4f : 1.0f);
        newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        TextView newPasswordLabel = createTextView("新密码", Color.BLACK, TEXT_SIZE_LARGE);
        MyCheckBox showPassword = createCheckBox("显示密码", Color.GRAY, TEXT_SIZE_LARGE);
        // Checking shows plain text in both fields through HideReturnsTransformationMethod;
        // unchecking masks both again.
        showPassword.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyCheckBox checkBox, boolean checked) {
                if (checked) {
                    oldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        Button submitButton = createButton(passwordSet ? "保存修改" : "保存设置",
                landscape ? 0.15f : 0.25f, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both fields are read in either mode. In set mode oldPassword is created
                        // but never added to the layout, so its text is not used.
                        String oldPwd = oldPassword.getText().toString();
                        String newPwd = newPassword.getText().toString();
                        // Set mode validates only the new password; change mode requires both to
                        // pass. Any failure shows a toast and sends no request.
                        if (!passwordSet) {
                            if (ApiClient.isValidPassword(newPwd)) {
                                setPassword(newPwd);
                            } else {
                                ToastUtil.showToast(mContext, "密码必须由6-18位数字或字母构成");
                            }
                        } else {
                            if (ApiClient.isValidPassword(oldPwd) && ApiClient.isValidPassword(newPwd)) {
                                changePassword(oldPwd, newPwd);
                            } else {
                                ToastUtil.showToast(mContext, "密码必须由6-18位数字或字母构成");
                            }
                        }
                    }
                }
        );
        submitButton.setPadding(0, GAP_SMALL, 0, GAP_SMALL);

        section.addView(heading);
        section.addView(createSpacer(true, 0, GAP_XLARGE));
        if (landscape) {
            LinearLayout row;
            // Landscape change mode: the old-password row, a gap, then a row with label, new field
            // and checkbox on the left and the submit button at the far end. Set mode drops the
            // labels and the old-password row.
            if (passwordSet) {
                row = createAlignedLayout(Alignment.ALIGN_LEFT, true, GAP_LARGE,
                        oldPasswordLabel, oldPassword);
                section.addView(row);
                section.addView(createSpacer(true, 0, GAP_XLARGE));
                LinearLayout left = createAlignedLayout(Alignment.ALIGN_LEFT, true,
                        GAP_LARGE, newPasswordLabel, newPassword, showPassword);
                row = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, 0, left, submitButton);
                section.addView(row);
            } else {
                LinearLayout left = createAlignedLayout(Alignment.ALIGN_LEFT, true,
                        GAP_LARGE, newPassword, showPassword);
                row = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, 0, left, submitButton);
                section.addView(row);
            }
        } else {
            LinearLayout row;
            // Portrait shows labels and the old field only in change mode; the new field and the
            // checkbox/submit row always appear.
            if (passwordSet) {
                section.addView(oldPasswordLabel);
                section.addView(createSpacer(true, 0, GAP_SMALL));
                section.addView(oldPassword);
                section.addView(createSpacer(true, 0, GAP_XLARGE));
                section.addView(newPasswordLabel);
                section.addView(createSpacer(true, 0, GAP_SMALL));
            }
            section.addView(newPassword);
            section.addView(createSpacer(true, 0, GAP_XLARGE));
            row = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, 0, showPassword, submitButton);
            section.addView(row);
        }

        return section;
    }

    /**
     * Flips the flag first so the request carries the wanted state. Example: enabled true becomes
     * false and "0" is sent; on success the label becomes "启用" and pwdpay becomes "0"; on failure
     * the flag returns to true and the label is set back to "关闭". The label is not changed before
     * the reply.
     */
    private void togglePwdPayment() {
        pwdPayEnabled = !pwdPayEnabled;
        ApiClient.updatePwdPay(accountInfo.get("uid"), accountInfo.get("ub"), pwdPayEnabled ? "1" : "0", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                switchButton.setText(pwdPayEnabled ? "关闭" : "启用");
                // Keeps the shared map in step with the accepted state so other screens reading
                // accountInfo see it.
                accountInfo.set("pwdpay", pwdPayEnabled ? "1" : "0");
                if (mHandler != null) {
                    // Posted only after success; a failure sends no message.
                    mHandler.sendEmptyMessage(1006);
                }
                ToastUtil.showToast(mContext, pwdPayEnabled ? "启用密码支付设置成功" : "取消密码支付设置成功");
            }

            @Override
            public void onFailure(String error, String message) {
                pwdPayEnabled = !pwdPayEnabled;
                switchButton.setText(pwdPayEnabled ? "关闭" : "启用");
                ToastUtil.showToast(mContext, "密码支付设置失败");
            }
        });
    }

    /**
     * Sends uid, ub, the old and the new password. newPwd is final so the success callback can
     * store it.
     */
    private void changePassword(String oldPwd, final String newPwd) {
        ApiClient.modifyPassword(accountInfo.get("uid"), accountInfo.get("ub"), oldPwd, newPwd,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        oldPassword.setText("");
                        newPassword.setText("");
                        // After success both inputs are cleared and the new password is saved
                        // through LoginManager; on failure the inputs are left as typed.
                        LoginManager.getInstance().savePassword(newPwd);
                        ToastUtil.showToast(mContext, "修改密码成功");
                    }

                    @Override
                    public void onFailure(String error, String message) {
                        ToastUtil.showToast(mContext, "修改密码失败");
                    }
                });
    }

    /**
     * Sends uid, ub, the phone number held by LoginManager, the new password and identityid; the
     * old field plays no part.
     */
    private void setPassword(String newPwd) {
        ApiClient.requestSetPassword(
                accountInfo.get("uid"),
                accountInfo.get("ub"),
                LoginManager.getInstance().getPhoneNumber(),
                newPwd,
                accountInfo.get("identityid"),
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        newPassword.setText("");
                        ToastUtil.showToast(mContext, "设置密码成功");
                        // With a handler, message 1010 is posted and registermode is left as it
                        // is; without one, registermode is set to "0" in the map instead.
                        // passwordSet is not updated in either case.
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(1010);
                        } else {
                            accountInfo.set("registermode", "0");
                        }
                    }

                    @Override
                    public void onFailure(String error, String message) {
                        ToastUtil.showToast(mContext, "设置密码失败");
                    }
                }
        );
    }
}
