/*
 * Builds the confirmation screen for subscribing to a game package and runs the order that follows
 * the user's confirmation. The constructor resolves the package id and policy through init. The
 * policy then decides which input section is shown (captcha, password or none) and which request
 * path startSubscribe takes. With secure pay enabled, subscribeWithVerification sends the order
 * over the network through sendOrderRequest; otherwise subscribeByPolicy sends it by SMS through
 * awaitSmsCode, usually after fetching a session secret. Both results go to checkOrderStatus,
 * whose recommend flags choose how the order finishes. Shared fields such as captchaEdit,
 * passwordEdit, sessionId, payTime and actionResult carry state from the UI builders into these
 * asynchronous callbacks.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.GamePackageManager;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.api.DeviceInfo;
import cn.cmgame.sdk.api.SdkApi;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.FileUtil;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.NumberCodec;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.text.DecimalFormat;

/**
 * Uses BaseView helpers for layout, dialogs, progress and navigation. Callers supply billingView,
 * mHandler, billingIndex and discount details through setters, because finishSubscribe and
 * reportOrderEvent read them when an order completes.
 */
public class SubscribeView extends BaseView {

    private String TAG = "SubscribeView";
    /**
     * Package map from the caller. Keys read here include packageid, policy, packagetype,
     * packagename, markettitle, packageprice, confirmcontent, packagedesc and isUpdated.
     */
    private DataMap packageInfo;
    private BillingCompactView billingView;
    /**
     * Not used for any decision here; finishSubscribe passes it back unchanged to the global
     * billing listener.
     */
    private String billingIndex;
    private String packageId;
    private String packageType;
    private String pid;
    private String policy;
    /**
     * Embedded as the source marker in every order and charge request built here; nothing in this
     * class reassigns it.
     */
    private String subscribeFrom = "1";
    /**
     * Starts false and is set true only by the positive button of showSubscribeDialog. Once true,
     * checkOrderStatus ends the order at once, and showOrderDialog reports E0004_5 instead of
     * E0003.
     */
    private boolean announceRecommend;
    /**
     * Holds the negation of the constructor argument. When true, and announceRecommend is false, a
     * successful order ends in finishRecommend instead of finishSubscribe.
     */
    private boolean discountRecommend;
    /**
     * Optional. finishSubscribe posts timing data to it, but only when billingView is also set.
     */
    private Handler mHandler;
    /**
     * Milliseconds between sending a request and its callback, kept as a decimal string. The send
     * and SMS callbacks write it on both success and failure.
     */
    private String payTime = "";
    /**
     * Becomes 28 after a network order succeeds and 27 after an SMS is sent or times out;
     * finishSubscribe forwards it.
     */
    private String actionResult = "";
    private EditText captchaEdit;
    private ImageView captchaImage;
    /**
     * Session id delivered with the most recent captcha image. Both captcha order paths refuse to
     * continue unless it is exactly 6 characters.
     */
    private String sessionId;
    /**
     * Set through setDiscountId and passed only to reportPurchaseEvent.
     */
    private String discountId, discountType, discountValue;
    /**
     * In market mode, the description shows the market title and price (or the confirm content),
     * and reported names use markettitle instead of packagename.
     */
    private boolean marketMode;
    private EditText passwordEdit;
    private Dialog resultDialog;
    /**
     * Mirrors the remember-password checkbox. It is read only after a successful login, to decide
     * whether to save the typed password or discard the stored one.
     */
    private boolean rememberPassword;

    /**
     * init runs before initView so that packageId and policy already exist when the view content
     * is built. If pid is empty, it is replaced by SdkApi.fitField applied to it with width 12.
     */
    public SubscribeView(Context context, DataMap packageInfo, String pid, boolean discountRecommend, boolean marketMode) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);

        this.pid = pid;
        this.packageInfo = packageInfo;
        this.discountRecommend = !discountRecommend;
        this.marketMode = marketMode;
        if (TextUtils.isEmpty(this.pid)) {
            this.pid = SdkApi.fitField(this.pid, 12, false);
        }
        init();

        initView();
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Adds a divider and then the package section. Because the section reads policy, this relies
     * on init having run in the constructor.
     */
    @Override
    public void buildContent() {
        View line = createDivider(true, 0, UiDimens.DIVIDER_SIZE);
        addView(line);
        LinearLayout packageInfoArea = buildPackageSection();
        addView(packageInfoArea);
    }

    /**
     * Builds a block of fixed size: four base units plus the offset wide, three base units high.
     * It holds the description scroll, a link row and at most one input section.
     */
    private LinearLayout buildPackageSection() {
        LinearLayout packageInfoArea = createLinearLayout(true, false, Gravity.CENTER, UiDimens.SECTION_PADDING);
        LinearLayout.LayoutParams packageInfoAreaLp = new LinearLayout.LayoutParams(UiDimens.BASE_UNIT * 4 + UiDimens.BASE_OFFSET, UiDimens.BASE_UNIT * 3);
        packageInfoArea.setLayoutParams(packageInfoAreaLp);
        LinearLayout descriptionLinks = createLinearLayout(false, true, Gravity.RIGHT, UiDimens.LINK_ROW_PADDING);
        TextView detailsButton = createTextView("\u67e5\u770b", Color.GRAY, UiDimens.TEXT_SIZE_NORMAL);
        TextView recommendButton = createLinkText("\u66f4\u591a\u4f1a\u5458\u514d\u8d39\u6e38\u620f", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_NORMAL,
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Without a rule map or a package id, the plain page is opened. Otherwise
                        // packageInfo's package id is appended to the link.
                        DataMap info = GamePackageManager.getInstance().getRule();
                        if (info == null || packageInfo == null || TextUtils.isEmpty(packageInfo.get("packageid"))) {
                            Logger.openUrl(mContext, "http://games.example/a/?dotype=ad3wj");
                        } else {
                            if (packageInfo != null && !TextUtils.isEmpty(packageInfo.get("packageid"))) {
                                Logger.openUrl(mContext, "http://games.example/go/sdkmmg?pid=" + packageInfo.get("packageid"));
                            }
                        }
                    }
                });
        descriptionLinks.addView(detailsButton);
        descriptionLinks.addView(recommendButton);

        packageInfoArea.addView(buildDescriptionScroll());
        packageInfoArea.addView(descriptionLinks);
        // Only one input section is ever added: SINGLE_DIGITS[3] gives the captcha and
        // SINGLE_DIGITS[4] the password. Any other policy adds neither, so captchaEdit and
        // passwordEdit stay null for this view.
        if (SdkApi.SINGLE_DIGITS[3].equals(policy)) {
            packageInfoArea.addView(buildCaptchaSection());
        } else if (SdkApi.SINGLE_DIGITS[4].equals(policy)) {
            packageInfoArea.addView(buildPasswordSection());
        }
        return packageInfoArea;
    }

    /**
     * Shows a confirm dialog that wraps this whole view and returns it. Unlike
     * showSubscribeDialog, its positive button does not check for empty input first; the subscribe
     * paths validate the input themselves and show a toast.
     */
    public Dialog showOrderDialog() {
        OnClickListener onPositiveListener = new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Logger.debug(TAG, "mIsAnnouceRecommend:"
                        + announceRecommend + ";mIsDiscountRecommend:"
                        + discountRecommend);
                // The order starts before the event is reported, so the report is sent even if
                // startSubscribe stops early on bad input or no network.
                startSubscribe();
                if (!announceRecommend && !discountRecommend) {
                    String name = packageInfo.get("packagename");
                    // The package flag is empty for updated packages and 7 otherwise; the
                    // secure-pay state is reported as 1 or 0.
                    String flag = packageInfo.get("isUpdated").equals("true") ? "" : "7";
                    GamePackageManager.reportSubscribeEvent("E0003", packageId, name, pid, policy, DeviceInfo.isSecurePayEnabled() ? "1" : "0", flag);
                } else {
                    reportOrderEvent("E0004_5");
                }
            }
        };
        Dialog dialog = createConfirmDialog(null, "\u53d6\u6d88", "\u8ba2\u8d2d", new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling reports E0004_6 and leaves both this view and, if set, the parent
                // billing view.
                reportOrderEvent("E0004_6");
                goBack();
                if (billingView != null) {
                    billingView.goBack();
                }
            }
        }, onPositiveListener, this);
        dialog.show();
        return dialog;
    }

    /**
     * Creates the captcha input and image, starts loading the first image at once, and adds a link
     * that loads a new one. The input takes 0.3 of the row in landscape and 0.5 in portrait.
     */
    private LinearLayout buildCaptchaSection() {
        LinearLayout captchaArea = createLinearLayout(true, false, Gravity.CENTER, UiDimens.SECTION_PADDING);
        captchaArea.setBackgroundColor(UiDimens.SECTION_BG_COLOR);
        captchaEdit = createEditText("\u8bf7\u8f93\u5165\u56fe\u5f62\u9a8c\u8bc1\u7801", isLandscape ? 0.3f : 0.5f);
        captchaImage = new ImageView(mContext);
        LinearLayout imageArea = wrapImageView(captchaImage, null);
        // The load is asynchronous. sessionId stays at its old value until onPicLoaded runs, so an
        // order sent before then fails the 6-character session check.
        refreshCaptcha(captchaImage);
        LinearLayout editArea = createAlignedLayout(UiConstants.Alignment.ALIGN_SPREAD, true, UiDimens.SECTION_PADDING, captchaEdit, imageArea);
        TextView refreshLink = createLinkText("\u770b\u4e0d\u6e05\uff1f\u6362\u4e00\u5f20", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_LINK, new OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshCaptcha(captchaImage);
            }
        });
        LinearLayout linkArea = createAlignedLayout(UiConstants.Alignment.ALIGN_RIGHT, true, 0, refreshLink);
        captchaArea.addView(editArea);
        captchaArea.addView(linkArea);
        return captchaArea;
    }

    /**
     * Creates the password input (0.4 of the row in landscape, 0.7 in portrait), the remember
     * checkbox and the reset link. The field it assigns is read later by both password order
     * paths.
     */
    private LinearLayout buildPasswordSection() {
        LinearLayout passwordArea = createLinearLayout(true, false, Gravity.CENTER, UiDimens.SECTION_PADDING);
        passwordArea.setBackgroundColor(UiDimens.SECTION_BG_COLOR);
        passwordEdit = createInputEditText("\u8bf7\u8f93\u5165\u8d26\u53f7\u5bc6\u7801", isLandscape ? 0.4f : 0.7f, InputType.TYPE_CLASS_TEXT);
        MyCheckBox rememberPw = createCheckBox("\u8bb0\u4f4f\u5bc6\u7801", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_NORMAL);
        rememberPw.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {

            @Override
            public void onCheckedChanged(MyCheckBox ckb, boolean check) {
                rememberPassword = check;
            }
        });
        // A stored pay password both fills the field and ticks the checkbox.
        String lastPassword = LoginManager.getInstance().getUserPayPwd();
        if (!TextUtils.isEmpty(lastPassword)) {
            passwordEdit.setText(lastPassword);
            rememberPw.setChecked(true);
        }
        TextView forgetLink = createLinkText("\u5fd8\u8bb0\u5bc6\u7801", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_NORMAL, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the reset view for the currently available user inside a service dialog.
                ServiceDialog.show(mContext, new ResetPwd4BillingView(
                        mContext, LoginManager.getAvailableUserInfo()), true);
            }
        });
        // Left padding only, to separate the reset link from the checkbox on the same
        // right-aligned row.
        forgetLink.setPadding(UiDimens.ITEM_SPACING, 0, 0, 0);
        LinearLayout linkArea = createAlignedLayout(UiConstants.Alignment.ALIGN_RIGHT, true, 0, rememberPw, forgetLink);
        passwordArea.addView(passwordEdit);
        passwordArea.addView(linkArea);
        // The extra explanatory line appears only for users that LoginManager marks for second
        // confirmation.
        if (LoginManager.isSecondConfirmUser(mContext)) {
            TextView desc = createTextView("\u4e3a\u4e86\u60a8\u7684\u4ed8\u8d39\u5b89\u5168\uff0c\u8bf7\u8f93\u5165\u7528\u6237\u4e2d\u5fc3\u5bc6\u7801\u786e\u8ba4\u4ed8\u8d39", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_NORMAL);
            passwordArea.addView(desc);
        }
        return passwordArea;
    }

    public void setBillingIndex(String billingIndex) {
        this.billingIndex = billingIndex;
    }

    /**
     * Resolves packageId and policy. In the market-and-announce case, the policy comes from the
     * global subscribe config. Otherwise applyChargeRule is applied to packageInfo first, and then
     * the id and policy are read from that map.
     */
    protected void init() {
        if (marketMode && announceRecommend) {
            packageId = packageInfo.get("packageid");
            policy = BillingCore.getInstance().getSubscribeConfig().get("package_subscribe_policy");
            Logger.debug(TAG, "mPolicy1:" + policy);
        } else {
            GamePackageManager.getInstance().applyChargeRule(packageInfo);
            packageId = packageInfo.get("packageid");
            policy = packageInfo.get("policy");
            Logger.debug(TAG, "mPolicy2:" + policy);
        }
        // packageType is only read from the map when it exists. The two branches above read
        // packageInfo unconditionally.
        if (packageInfo != null) {
            packageType = packageInfo.get("packagetype");
        }
        Logger.debug(TAG, "PackageID=" + packageId + ", RULE=" + policy);
    }

    /**
     * Builds a standalone confirm dialog with the same description, links and input section as
     * buildPackageSection. In landscape its width is fixed to four base units plus the offset, and
     * its height wraps the content.
     */
    public void showSubscribeDialog(final LoginRuleCallback callback) {
        LinearLayout dialogView = createLinearLayout(true, true, Gravity.CENTER, UiDimens.SECTION_PADDING);
        if (isLandscape) {
            dialogView.setLayoutParams(new LinearLayout.LayoutParams(UiDimens.BASE_UNIT * 4 + UiDimens.BASE_OFFSET,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout descriptionLinks = createLinearLayout(false, true, Gravity.RIGHT, UiDimens.LINK_ROW_PADDING);
        TextView detailsButton = createTextView("\u67e5\u770b", Color.GRAY, UiDimens.TEXT_SIZE_NORMAL);
        TextView recommendButton = createLinkText("\u66f4\u591a\u4f1a\u5458\u514d\u8d39\u6e38\u620f", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_NORMAL,
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        DataMap info = GamePackageManager.getInstance().getRule();
                        // Here the link uses the rule map's own package id, not packageInfo's.
                        if (info == null || TextUtils.isEmpty(info.get("packageid"))) {
                            Logger.openUrl(mContext, "http://games.example/a/?dotype=ad3wj");
                        } else {
                            Logger.openUrl(mContext, "http://games.example/go/sdkmmg?pid=" + info.get("packageid"));
                        }
                    }
                });
        descriptionLinks.addView(detailsButton);
        descriptionLinks.addView(recommendButton);

        dialogView.addView(buildDescriptionScroll());
        dialogView.addView(descriptionLinks);
        if (SdkApi.SINGLE_DIGITS[3].equals(policy)) {
            dialogView.addView(buildCaptchaSection());
        } else if (SdkApi.SINGLE_DIGITS[4].equals(policy)) {
            dialogView.addView(buildPasswordSection());
        }

        OnClickListener onPositiveListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is set before the input check, so it stays true even when an empty
                // field stops the order with a toast.
                announceRecommend = true;
                // Only the section matching the policy exists, so each check reads just the field
                // that buildCaptchaSection or buildPasswordSection created.
                if (SdkApi.SINGLE_DIGITS[3].equals(policy)
                        && TextUtils.isEmpty(captchaEdit.getText())) {
                    ToastUtil.show(mContext, "\u8f93\u5165\u6846\u4e0d\u80fd\u4e3a\u7a7a");
                } else if (SdkApi.SINGLE_DIGITS[4].equals(policy)
                        && TextUtils.isEmpty(passwordEdit.getText())) {
                    ToastUtil.show(mContext, "\u8f93\u5165\u6846\u4e0d\u80fd\u4e3a\u7a7a");
                } else {
                    reportOrderEvent("E0004_5");
                    startSubscribe();
                    // Success here only means the order was started; the outcome arrives later
                    // through checkOrderStatus or onOrderError.
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                }
            }
        };

        OnClickListener onNegativeListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel path leaves the view before reporting E0004_6. Unlike
                // showOrderDialog, it does not touch the parent billing view.
                goBack();
                reportOrderEvent("E0004_6");
            }
        };
        Dialog d = createConfirmDialog(null, "\u53d6\u6d88", "\u8ba2\u8d2d",
                onNegativeListener, onPositiveListener, dialogView);
        d.show();
    }

    /**
     * Requests a new captcha for pid and ignores failures, keeping the old image and session id.
     * On load, the bitmap is shown only if present, but sessionId is replaced in every case.
     */
    private void refreshCaptcha(final ImageView captchaImage) {
        SdkApi.requestPicVerifyCode(pid, null, new SdkApi.PicVerifyCallback() {

            @Override
            public void onFailure(String reason) {
            }

            @Override
            public void onPicLoaded(Bitmap bm, String sessionId) {
                if (bm != null && captchaImage != null) {
                    captchaImage.setImageBitmap(bm);
                }
                SubscribeView.this.sessionId = sessionId;
            }
        });
    }

    /**
     * Only policy SINGLE_DIGITS[1] may proceed without a network connection. recordMsgFlag runs
     * before either path; otherwise a toast is shown and nothing is sent.
     */
    public void startSubscribe() {
        if (SdkApi.SINGLE_DIGITS[1].equals(policy)
                || NetworkUtil.isNetworkAvailable(mContext)) {
            recordMsgFlag();
            // With secure pay enabled, every branch ends in sendOrderRequest. Otherwise, the
            // policies that subscribeByPolicy handles end in awaitSmsCode.
            if (DeviceInfo.isSecurePayEnabled()) {
                subscribeWithVerification();
            } else {
                subscribeByPolicy();
            }
        } else {
            ToastUtil.show(mContext, "\u627e\u4e0d\u5230\u53ef\u7528\u7f51\u7edc\uff0c\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u540e\u91cd\u8bd5\uff01");
        }
    }

    /**
     * Reads a millisecond timestamp from msgflag.txt on a background thread, treating an empty or
     * null read as 0. A non-numeric value makes parseLong throw, which ends that thread without
     * writing anything.
     */
    protected void recordMsgFlag() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String time = FileUtil.readFile("msgflag.txt");
                long msgFlagTiem = 0;
                // Example: a stored 1000000 with the current time 1008000 gives a difference of
                // 8000. That is within 10000, so the encoded string true is written to
                // intimemsgflag.txt. The abs also accepts stored times up to 10 seconds in the
                // future.
                if (!TextUtils.isEmpty(time)) {
                    msgFlagTiem = Long.parseLong(time);
                }
                // marks the order as sent within 10 seconds of the last message flag
                if (Math.abs(System.currentTimeMillis() - msgFlagTiem) <= 10000) {
                    FileUtil.writeFile(NumberCodec.encode("true"), "intimemsgflag.txt");
                }
            }
        }).start();
    }

    /**
     * Network form of the order. Each policy validates its input and returns with a toast before
     * the progress dialog appears; every accepted request finally goes through sendOrderRequest.
     */
    private void subscribeWithVerification() {
        if (!DeviceInfo.isSecurePayEnabled()) {
            subscribeByPolicy();
        } else {
            if (SdkApi.SINGLE_DIGITS[3].equals(policy)) {
                if (captchaEdit == null) {
                    ToastUtil.show(mContext, "\u56fe\u5f62\u9a8c\u8bc1\u7801\u9a8c\u8bc1\u5931\u8d25");
                }
                // The captcha must be exactly 4 characters and the session id exactly 6. Both go
                // straight into the charge request, with no session-secret round trip.
                String pic = captchaEdit.getText().toString();
                if (TextUtils.isEmpty(pic) || pic.length() != 4) {
                    ToastUtil.show(mContext, "\u56fe\u5f62\u9a8c\u8bc1\u7801\u9a8c\u8bc1\u5931\u8d25");
                    return;
                }
                if (TextUtils.isEmpty(sessionId) || sessionId.length() != 6) {
                    ToastUtil.show(mContext, "\u83b7\u53d6\u56fe\u5f62\u9a8c\u8bc1\u7801\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                    return;
                }
                showProgress();
                String xml = SdkApi.buildChargeRequest(mContext, policy, null,
                        pic, pid, packageId, subscribeFrom, sessionId, null);
                // In this class, charge requests are always wrapped with the argument 1 and order
                // requests with 0.
                String secretedXml = SdkApi.buildNormalBillingReq(mContext, xml, "1");
                sendOrderRequest(secretedXml);
            } else if (SdkApi.SINGLE_DIGITS[4].equals(policy)) {
                if (passwordEdit == null) {
                    ToastUtil.show(mContext, "\u5bc6\u7801\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u8f93\u51656-20\u7684\u6570\u5b57\u6216\u5b57\u6bcd\uff01");
                    return;
                }
                final String password = passwordEdit.getText().toString();
                // Passwords of 6 to 20 characters pass. For example, 5 or 21 characters are
                // refused with a toast before any login is attempted.
                if (TextUtils.isEmpty(password) || password.length() > 20
                        || password.length() < 6) {
                    ToastUtil.show(mContext, "\u5bc6\u7801\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u8f93\u51656-20\u7684\u6570\u5b57\u6216\u5b57\u6bcd\uff01");
                    return;
                }
                showProgress();
                DataMap userData = LoginManager.getAvailableUserInfo();
                if (userData == null) {
                    ToastUtil.show(mContext, "\u672a\u627e\u5230\u76f8\u5173\u767b\u5f55\u7528\u6237");
                } else {
                    // Logs in with the stored user's tel value and the typed password. After a
                    // successful login, the user transfer is requested, and either of its outcomes
                    // continues in requestSmsOrderConfirm.
                    LoginManager.getInstance().loginWithCredentials(
                            userData.get("tel"), password,
                            new ResultCallback() {

                                @Override
                                public void onSuccess(Object data) {
                                    // The saved password changes only after a successful login, so
                                    // a rejected password never replaces or clears the stored one.
                                    if (rememberPassword) {
                                        LoginManager.getInstance()
                                                .saveUserPayPwd(password);
                                    } else {
                                        // Removes the stored pay password by its preference key,
                                        // built from the fixed prefix plus Const.KEY_SUFFIX.
                                        PrefUtil
                                                .remove(mContext,
                                                        "last_user_pay_pwd_"
                                                                + Const.KEY_SUFFIX);
                                    }
                                    LoginManager
                                            .getInstance()
                                            .requestUserTrans(
                                                    (DataMap) data,
                                                    false,
                                                    new ResultCallback() {

                                                        @Override
                                                        public void onFailure(
                                                                String errCode,
                                                                String errDesc) {
                                                            requestSmsOrderConfirm();
                                                        }

                                                        @Override
                                                        public void onSuccess(
                                                                Object result) {
                                                            requestSmsOrderConfirm();
                                                        }
                                                    });
                                }

                                @Override
                                public void onFailure(String errCode, String errDesc) {
                                    // resetOrderState runs before the toast. Error 601000103 gets
                                    // the password-format toast, and any other code gets a
                                    // different one.
                                    resetOrderState();
                                    if ("601000103".equals(errCode)) {
                                        ToastUtil.show(mContext,
                                                "\u5bc6\u7801\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u8f93\u51656-20\u7684\u6570\u5b57\u6216\u5b57\u6bcd\uff01");
                                    } else {
                                        ToastUtil.show(mContext, "\u767b\u5f55\u5931\u8d25");
                                    }
                                }
                            });
                }
            } else {
                // Other policies first request a session secret, sending a charge request whose
                // secret slot holds SdkApi.ZERO_PADS[7]. The final request is then built from the
                // secret that comes back.
                showProgress();
                final String xml = SdkApi.buildChargeRequest(mContext, policy, null,
                        null, pid, packageId, subscribeFrom, SdkApi.ZERO_PADS[7], null);
                String secretedXml = SdkApi.buildSecureSessionReq(mContext, xml, "1");
                SdkApi.SessionCallback callback = new SdkApi.SessionCallback() {

                    @Override
                    public void onSuccess(String secret) {
                        // An empty secret is treated like a failed session request.
                        if (TextUtils.isEmpty(secret)) {
                            onOrderError();
                        } else {
                            String billingXml;
                            // an 8-character secret is used to encrypt the original request
                            if (secret.length() != 8) {
                                // Any non-empty secret that is not 8 characters goes into the
                                // secret slot of a freshly built charge request, which is then
                                // wrapped normally with argument 1.
                                billingXml = SdkApi.buildChargeRequest(mContext, policy,
                                        null, null, pid, packageId, subscribeFrom, secret, null);
                                String secureXml = SdkApi.buildNormalBillingReq(mContext,
                                        billingXml, "1");
                                sendOrderRequest(secureXml);
                            } else {
                                billingXml = SdkApi.buildSecureBillingReq(mContext,
                                        xml, secret);
                                sendOrderRequest(billingXml);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errDesc) {
                        onOrderError();
                    }
                };
                SdkApi.requestThirdPartySession(secretedXml, pid, packageId, callback);
            }
        }
    }

    /**
     * SMS form of the session-secret flow, reached after a password login in subscribeByPolicy.
     * The first order request carries a fixed placeholder in the secret slot, and the returned
     * secret decides how the final message is built.
     */
    private void requestSmsOrder() {
        final String xml = SdkApi.buildOrderRequest(mContext, policy, pid, packageId,
                subscribeFrom, "@@00000000", null);
        String billingXml = SdkApi.buildSecureSessionReq(mContext, xml, "0");
        SdkApi.SessionCallback callback = new SdkApi.SessionCallback() {

            @Override
            public void onSuccess(String secret) {
                if (TextUtils.isEmpty(secret)) {
                    onOrderError();
                } else {
                    String mgr_message;
                    // Example: an 8-character secret wraps the original xml with
                    // buildSecureBillingReq. A 10-character one is put into a rebuilt order
                    // request wrapped by buildNormalBillingReq. Either message goes to
                    // awaitSmsCode.
                    if (secret.length() != 8) {
                        String xml2 = SdkApi.buildOrderRequest(mContext, policy, pid, packageId,
                                subscribeFrom, secret, null);
                        mgr_message = SdkApi.buildNormalBillingReq(mContext, xml2, "0");
                        awaitSmsCode(mgr_message);
                    } else {
                        mgr_message = SdkApi.buildSecureBillingReq(
                                mContext, xml, secret);
                        awaitSmsCode(mgr_message);
                    }
                }
            }

            @Override
            public void onFailure(String errDesc) {
                onOrderError();
            }
        };
        SdkApi.requestThirdPartySession(billingXml, pid, packageId, callback);
    }

    /**
     * Same secret flow as requestSmsOrder, but it builds a charge request with argument 1 and ends
     * in sendOrderRequest rather than an SMS.
     */
    private void requestSmsOrderConfirm() {
        String secretedXml;
        final String xml = SdkApi.buildChargeRequest(mContext, policy, null, null,
                pid, packageId, subscribeFrom, SdkApi.ZERO_PADS[7], null);
        secretedXml = SdkApi.buildSecureSessionReq(mContext, xml, "1");
        SdkApi.SessionCallback callback = new SdkApi.SessionCallback() {

            @Override
            public void onSuccess(String secret) {
                if (TextUtils.isEmpty(secret)) {
                    onOrderError();
                } else {
                    String request;
                    // As elsewhere, exactly 8 characters selects buildSecureBillingReq over the
                    // original xml, and any other non-empty length rebuilds the request around the
                    // secret.
                    if (secret.length() != 8) {
                        String xml2 = SdkApi.buildChargeRequest(mContext, policy, null, null,
                                pid, packageId, subscribeFrom, secret, null);
                        request = SdkApi.buildNormalBillingReq(mContext, xml2, "1");
                    } else {
                        request = SdkApi.buildSecureBillingReq(mContext, xml, secret);
                    }
                    sendOrderRequest(request);
                }
            }

            @Override
            public void onFailure(String errDesc) {
                onOrderError();
            }
        };
        SdkApi.requestThirdPartySession(secretedXml, pid, packageId, callback);
    }

    /**
     * Submits a prepared request. Both outcomes store the elapsed time in payTime, and a success
     * records 28 and checks the status synchronously.
     */
    private void sendOrderRequest(String xml) {
        final long startTime = System.currentTimeMillis();
        SdkApi.securitySubscribe(xml,
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        // Math.abs keeps payTime non-negative even if the clock moved back between
                        // the two reads.
                        payTime = Math.abs(System.currentTimeMillis() - startTime) + "";
                        actionResult = "28";
                        checkOrderStatus(false);
                    }

                    @Override
                    public void onFailure(String errCode, String errDesc) {
                        payTime = Math.abs(System.currentTimeMillis() - startTime) + "";
                        // Code 201243 loads a new captcha, shows a toast and resets the view. Code
                        // 201242 shows a different toast and resets. Any other code goes through
                        // onOrderError, which also shows the result dialog.
                        if ("201243".equals(errCode)) {
                            refreshCaptcha(captchaImage);
                            ToastUtil.show(mContext, "\u56fe\u5f62\u9a8c\u8bc1\u7801\u9a8c\u8bc1\u5931\u8d25");
                            resetOrderState();
                        } else if ("201242".equals(errCode)) {
                            ToastUtil.show(mContext, "\u77ed\u4fe1\u9a8c\u8bc1\u7801\u9a8c\u8bc1\u5931\u8d25");
                            resetOrderState();
                        } else {
                            onOrderError();
                        }
                    }
                });
    }

    /**
     * Sends the prepared message by SMS to the value stored under usr-buy-smscode in the user
     * config, with a 20000 ms timeout. A send failure or an exception thrown by SmsSender.send
     * goes to onOrderError.
     */
    private void awaitSmsCode(final String xml) {
        final String iccid = BillingCore.getInstance().getUserConfig().get("usr-buy-smscode");
        Logger.debug("GameSDK", "S=" + xml + ",T=" + iccid);
        final long startTime = System.currentTimeMillis();
        SmsCallback callback = new SmsCallback() {

            @Override
            public void onSent(String msisdn, String smsCode) {
                payTime = Math.abs(System.currentTimeMillis() - startTime) + "";
                actionResult = "27";
                // Passing true makes checkOrderStatus wait before finishing, because an SMS result
                // is only known later.
                checkOrderStatus(true);
            }

            @Override
            public void onFailed(String errorCode, String failDesc) {
                payTime = Math.abs(System.currentTimeMillis() - startTime) + "";
                onOrderError();
            }

            @Override
            public void onTimeout() {
                // A timeout reuses onSent, so payTime is measured at the timeout and the order
                // proceeds exactly as if the message had been sent.
                onSent(iccid, xml);
            }
        };
        try {
            SmsSender.send(mContext, iccid, (short) -1, xml,
                    callback, 20000);
        } catch (Exception e) {
            e.printStackTrace();
            onOrderError();
        }
    }

    /**
     * SMS form of the order, used when secure pay is off. SINGLE_DIGITS[1] sends a placeholder
     * order directly. An empty policy or SINGLE_DIGITS[2] fetches a session secret first.
     * SINGLE_DIGITS[3] checks the captcha with the server, and SINGLE_DIGITS[4] logs in and
     * continues in requestSmsOrder. Any other policy does nothing.
     */
    private void subscribeByPolicy() {
        Logger.debug(TAG, "mPolicy:" + policy + ";mPackageId:"
                + packageId + ";mPid:" + pid + ";mSubscribeFrom:"
                + subscribeFrom);
        if (SdkApi.SINGLE_DIGITS[1].equals(policy)) {
            showProgress();
            String xml = SdkApi.buildOrderRequest(mContext, policy, pid, packageId,
                    subscribeFrom, "@@00000000", null);
            String secretedXml = SdkApi.buildNormalBillingReq(mContext, xml, "0");
            awaitSmsCode(secretedXml);
        } else if (TextUtils.isEmpty(policy)
                || SdkApi.SINGLE_DIGITS[2].equals(policy)) {
            showProgress();
            final String xml = SdkApi.buildOrderRequest(mContext, policy, pid, packageId,
                    subscribeFrom, "@@00000000", null);
            String secretedXml = SdkApi.buildSecureSessionReq(mContext, xml, "0");
            SdkApi.SessionCallback callback = new SdkApi.SessionCallback() {

                @Override
                public void onSuccess(String secret) {
                    if (TextUtils.isEmpty(secret)) {
                        onOrderError();
                    } else {
                        String billingXml;
                        // Exactly 8 characters wraps the original order xml with the secret. Any
                        // other length rebuilds the order request with the secret in its slot.
                        if (secret.length() != 8) {
                            String xml2 = SdkApi.buildOrderRequest(mContext, policy, pid, packageId,
                                    subscribeFrom, secret, null);
                            billingXml = SdkApi.buildNormalBillingReq(mContext, xml2, "0");
                            awaitSmsCode(billingXml);
                        } else {
                            billingXml = SdkApi.buildSecureBillingReq(
                                    mContext, xml, secret);
                            awaitSmsCode(billingXml);
                        }
                    }
                }

                @Override
                public void onFailure(String errDesc) {
                    onOrderError();
                }
            };
            SdkApi.requestThirdPartySession(secretedXml, pid, packageId, callback);
        } else if (SdkApi.SINGLE_DIGITS[3].equals(policy)) {
            Logger.debug(TAG, "mEdtVericode:" + captchaEdit);
            // The captcha checks match subscribeWithVerification: 4 characters and a 6-character
            // session id, each failing with a toast before the progress dialog.
            if (captchaEdit == null) {
                ToastUtil.show(mContext, "\u56fe\u5f62\u9a8c\u8bc1\u7801\u9a8c\u8bc1\u5931\u8d25");
                return;
            }
            final String pic = captchaEdit.getText().toString();
            Logger.debug(TAG, "pic:" + pic);
            if (TextUtils.isEmpty(pic) || pic.length() != 4) {
                ToastUtil.show(mContext, "\u56fe\u5f62\u9a8c\u8bc1\u7801\u9a8c\u8bc1\u5931\u8d25");
                return;
            }
            Logger.debug(TAG, "mSessionId:" + sessionId);
            if (TextUtils.isEmpty(sessionId) || sessionId.length() != 6) {
                ToastUtil.show(mContext, "\u83b7\u53d6\u56fe\u5f62\u9a8c\u8bc1\u7801\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                return;
            }
            showProgress();
            Logger.debug(TAG, "mPid:" + pid);
            // The captcha is checked against pid and the session before any SMS is prepared.
            SdkApi.checkPicVerifyCode(pid, pic, sessionId,
                    new ResultCallback() {

                        @Override
                        public void onFailure(String statusCode, String statusMsg) {
                            Logger.debug(TAG, "status:" + statusCode + ";"
                                    + statusMsg);
                            // A rejected captcha closes progress, leaves the view, loads a new
                            // image and shows a toast.
                            resetOrderState();
                            refreshCaptcha(captchaImage);
                            ToastUtil.show(mContext, "\u56fe\u5f62\u9a8c\u8bc1\u7801\u9a8c\u8bc1\u5931\u8d25");
                        }

                        @Override
                        public void onSuccess(Object pcmType) {
                            Logger.debug(TAG, "\u6210\u529f:" + pid);
                            // The secret slot gets the code followed by the session id. For
                            // example, code ab12 with session 345678 gives the 10-character value
                            // ab12345678.
                            String orderxml = SdkApi.buildOrderRequest(mContext, policy, pid,
                                    packageId, subscribeFrom, pic + sessionId, null);
                            String secureXml = SdkApi.buildNormalBillingReq(mContext, orderxml, "0");
                            awaitSmsCode(secureXml);
                        }
                    });
        } else if (SdkApi.SINGLE_DIGITS[4].equals(policy)) {
            if (passwordEdit == null) {
                ToastUtil.show(mContext, "\u5bc6\u7801\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u8f93\u51656-20\u7684\u6570\u5b57\u6216\u5b57\u6bcd\uff01");
                return;
            }
            final String password = passwordEdit.getText().toString();
            if (TextUtils.isEmpty(password) || password.length() > 20
                    || password.length() < 6) {
                ToastUtil.show(mContext, "\u5bc6\u7801\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u8f93\u51656-20\u7684\u6570\u5b57\u6216\u5b57\u6bcd\uff01");
                return;
            }
            showProgress();
            // With no available user, a toast is shown and no login is attempted.
            DataMap loginRule = LoginManager.getAvailableUserInfo();
            if (loginRule == null) {
                ToastUtil.show(mContext, "\u672a\u627e\u5230\u76f8\u5173\u767b\u5f55\u7528\u6237");
            } else {
                LoginManager.getInstance().loginWithCredentials(
                        loginRule.get("tel"), password, new ResultCallback() {

                            @Override
                            public void onFailure(String errCode, String errDesc) {
                                // Unlike the network path, a failed login here only hides the
                                // progress dialog and keeps the view open, so the user can retype
                                // the password.
                                hideProgressDialog();
                                if ("601000103".equals(errCode)) {
                                    ToastUtil.show(mContext, "\u5bc6\u7801\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u8f93\u51656-20\u7684\u6570\u5b57\u6216\u5b57\u6bcd\uff01");
                                } else {
                                    ToastUtil.show(mContext, "\u767b\u5f55\u5931\u8d25");
                                }
                            }

                            @Override
                            public void onSuccess(Object data) {
                                if (rememberPassword) {
                                    LoginManager.getInstance()
                                            .saveUserPayPwd(password);
                                } else {
                                    // Clearing goes through LoginManager here, while the network
                                    // path removes the preference key directly.
                                    LoginManager.getInstance()
                                            .clearUserPayPwd();
                                }
                                LoginManager
                                        .getInstance()
                                        .requestUserTrans(
                                                (DataMap) data,
                                                false,
                                                new ResultCallback() {

                                                    @Override
                                                    public void onFailure(String errCode,
                                                            String errDesc) {
                                                        // Both outcomes of the user transfer continue the
                                                        // order in requestSmsOrder.
                                                        requestSmsOrder();
                                                    }

                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        requestSmsOrder();
                                                    }
                                                });
                            }
                        });
            }
        }
    }

    private void showProgress() {
        showProgressDialog("\u6b63\u5728\u5904\u7406...", false);
    }

    /**
     * Used on both failures and completions: closes the progress dialog and leaves this view.
     */
    private void resetOrderState() {
        hideProgressDialog();
        goBack();
    }

    /**
     * A failure ends with the same result dialog that a success shows.
     */
    private void onOrderError() {
        resetOrderState();
        showSuccessDialog();
    }

    /**
     * async is true for SMS sends and false for network orders. In announce mode the order ends at
     * once. In discount mode it goes to finishRecommend, after 10000 ms for SMS. Otherwise a
     * package refresh is requested, and a network order finishes immediately.
     */
    private void checkOrderStatus(final boolean async) {
        if (announceRecommend) {
            resetOrderState();
            showSuccessDialog();
        } else {
            if (discountRecommend) {
                if (!async) {
                    finishRecommend(false);
                } else {
                    BillingCore.getHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            finishRecommend(true);
                        }
                    }, 10000);
                }
            } else {
                // For an SMS order the subscription is checked after 10000 ms on the BillingCore
                // handler. It finishes only if isSubscriptionValid returns true, otherwise it goes
                // to onOrderError.
                GamePackageManager.refresh(10000);
                if (!async) {
                    finishSubscribe(false);
                } else {
                    // give the server time to register the SMS order before checking it
                    BillingCore.getHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (GamePackageManager.getInstance()
                                    .isSubscriptionValid()) {
                                finishSubscribe(true);
                            } else {
                                onOrderError();
                            }
                        }
                    }, 10000);
                }
            }
        }
    }

    /**
     * Closes progress, leaves the view and shows the result dialog, then refreshes the parent
     * billing view if one is set.
     */
    private void finishRecommend(boolean async) {
        resetOrderState();
        showSuccessDialog();
        if (billingView != null) {
            billingView.refreshView();
        }
    }

    /**
     * Closes progress, shows the result dialog, then finishes and leaves this view. When a parent
     * billing view is set, it sends message 1011 with payTime and actionResult to mHandler (if
     * set) and finishes the parent. The global listener, if present, gets result 4 together with
     * billingIndex.
     */
    private void finishSubscribe(boolean async) {
        resetOrderState();
        showSuccessDialog();
        finish();
        goBack();
        if (billingView != null) {
            if (mHandler != null) {
                Message message = mHandler.obtainMessage();
                message.what = 1011;
                Bundle b = new Bundle();
                b.putString("payTime", payTime);
                b.putString("actionResult", actionResult);
                message.setData(b);
                mHandler.sendMessage(message);
            }
            billingView.finish();
        }
        if (BillingCore.getListener() != null) {
            BillingCore.getListener().onResult(4, billingIndex, "Packaged subscribe OK.");
        }
    }

    /**
     * Outside market mode, packagedesc is shown as it is. In market mode, confirmcontent is shown
     * if present; otherwise a two-line summary of market title and monthly price is built.
     */
    public ScrollView buildDescriptionScroll() {
        ScrollView scroll = createScrollView();
        LinearLayout content = createLinearLayout(true, true, Gravity.LEFT, UiDimens.CONTENT_PADDING);
        if (marketMode) {
            if (TextUtils.isEmpty(packageInfo.get("confirmcontent"))) {
                // price is given in thousandths of a yuan
                double price = Double
                        .valueOf(packageInfo.get("packageprice")) / 1000.0;
                // #.00 keeps two decimals and drops a leading zero. For example, packageprice
                // 15000 gives 15.00 and 500 gives .50. A missing or non-numeric price makes
                // Double.valueOf throw.
                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                TextView descriptionText = createTextView(
                        Logger.format("\u5957\u9910\u540d\u79f0\uff1a{0}",
                                new String[] { packageInfo.get("markettitle") }), Color.BLACK, UiDimens.TEXT_SIZE_CONTENT);
                TextView descriptionText1 = createTextView(
                        Logger.format("\u8d44\u8d39\uff1a{0}\u5143/\u6708",
                                new String[] { decimalFormat.format(price)
                                        + "" }), Color.BLACK, UiDimens.TEXT_SIZE_CONTENT);
                content.addView(descriptionText);
                content.addView(descriptionText1);
            } else {
                String packageDescription = packageInfo.get("confirmcontent");
                // Every Const.LINE_SEPARATOR in the confirm content becomes a real newline before
                // display.
                if (!TextUtils.isEmpty(packageDescription)
                        && packageDescription.contains(Const.LINE_SEPARATOR)) {
                    packageDescription = packageDescription.replace(
                            Const.LINE_SEPARATOR, "\n");
                    Logger.debug(TAG, "packageDescription:" + packageDescription);
                }
                TextView descriptionText = createTextView(packageDescription, Color.BLACK, UiDimens.TEXT_SIZE_CONTENT);
                content.addView(descriptionText);
            }
        } else {
            String packageDescription = packageInfo.get("packagedesc");
            TextView descriptionText = createTextView(packageDescription, Color.BLACK, UiDimens.TEXT_SIZE_CONTENT);
            content.addView(descriptionText);
        }
        scroll.addView(content);
        return scroll;
    }

    public void setBillingView(BillingCompactView mBillingView) {
        this.billingView = mBillingView;
    }

    /**
     * Reports op with the package id, name, pid, policy, secure-pay flag 1 or 0, the discount
     * details and a package flag. The flag is empty for updated packages and 7 otherwise. With no
     * packageInfo, both name and flag stay empty strings.
     */
    private void reportOrderEvent(String op) {
        String flag = DeviceInfo.isSecurePayEnabled() ? "1" : "0";
        String name = "";
        String packageFlag = "";
        if (packageInfo != null) {
            name = marketMode ? packageInfo.get("markettitle") : packageInfo.get("packagename");
            packageFlag = packageInfo.get("isUpdated").equals("true") ? "" : "7";
        }
        GamePackageManager.reportPurchaseEvent(op, packageId, name, pid,
                policy, flag, discountId, discountType, discountValue, packageFlag);
    }

    /**
     * Values are only forwarded in purchase reports; none of them affects the order requests.
     */
    public void setDiscountId(String discountId, String discountType,
            String discountValue) {
        this.discountId = discountId;
        this.discountType = discountType;
        this.discountValue = discountValue;
    }

    /**
     * Builds a new alert dialog on each call and keeps it in resultDialog so the button can
     * dismiss it. Pressing the button also takes the parent billing view back, if one is set.
     */
    private void showSuccessDialog() {
        LinearLayout dialogView = createLinearLayout(true, true, Gravity.CENTER, UiDimens.ITEM_SPACING);
        TextView title = createTextView("\u60a8\u7684\u8ba2\u8d2d\u8bf7\u6c42\u5df2\u63d0\u4ea4\uff01", Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
        dialogView.addView(title);
        resultDialog = createAlertDialog("", "\u786e\u5b9a", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (resultDialog != null) {
                    resultDialog.dismiss();
                }
                if (billingView != null) {
                    billingView.goBack();
                }
            }
        }, dialogView);
        resultDialog.show();
    }
}
