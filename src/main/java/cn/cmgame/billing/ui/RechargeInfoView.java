/*
 * Builds the account recharge form and turns what the user enters into a request for the order
 * page. The constructor stores the account data and the point options, starts an asynchronous
 * query for the monthly failure limit in mode 2, reads the promo title, and then lays out the
 * form. Both the portrait and the landscape builders clear the view and then pick a
 * point-selection section (modes 1 and 4) or a card-password section (modes 2 and 3). Radio-button
 * listeners and the other-amount watcher write the chosen amount into rechargePoint, which
 * outlives a rebuild and is used to restore the selection. The next button validates the entries
 * for the current mode, packs them into a Bundle, shows RechargeOrderView through pageManager and
 * reports the step through RechargeApi.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.RechargeApi;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.common.CommonUtils;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值信息页
 */
public class RechargeInfoView extends BaseView {
    /**
     * Log tag for the Logger.debug calls in the radio builder and the limit query.
     */
    private String TAG = "RechargeInfoView";

    /**
     * 充值方式：
     * 2：充值卡充值
     * 3：赠送点数卡充值
     */
    private int mode;

    /**
     * Passed unchanged into every order Bundle under modeName. The view itself branches only on
     * mode: 1 and 4 pick points, 2 is the recharge card and 3 the gift card, and the submit switch
     * handles only these four.
     */
    private String modeName;
    /**
     * Put into the order Bundle under propertyId when modes 2 to 4 submit.
     */
    private String propertyId;
    /** 当前充值点数 **/
    private int rechargePoint;
    /** 充值点数列表 **/
    private List<DataMap> pointOptions = new ArrayList<DataMap>();

    /** 充值账号手机号码控件 **/
    private EditText phoneInput;
    /** 其他充值点数控件 **/
    private EditText otherAmountInput;
    /** 赠送点数卡密码控件 **/
    private EditText giftCardPwdInput;
    /** 通知信息接收手机号控件 **/
    private EditText receiverPhoneInput;
    /** 下一步按钮控件 **/
    private Button nextButton;
    /** 单选组 **/
    private RadioGroup singleRadioGroup;
    /** 点数UI单选组1 **/
    private RadioGroup leftRadioGroup;
    /** 点数UI单选组2 **/
    private RadioGroup rightRadioGroup;
    /** 点数UI单选控件组 **/
    private RadioButton[] pointRadioButtons;
    /** 其他点数提示控件 **/
    private TextView pointHintView;
    /** 账号信息数据对象 */
    private DataMap accountInfo;
    /** 充值卡密码输入 */
    private EditText cardNumberInput; // 充值卡密码（单个输入框）
    /**
     * Password boxes built only in portrait. Box 1 advances after 2 characters and boxes 2 to 4
     * after 4, so a full entry is 2+4+4+4+4 = 18 characters, the length the next button requires.
     * They stay null in landscape, where cardNumberInput is used instead.
     */
    private EditText cardPwdPart1; // 密码
    private EditText cardPwdPart2; // 密码
    private EditText cardPwdPart3; // 密码
    private EditText cardPwdPart4; // 密码
    private EditText cardPwdPart5; // 密码

    /** 充值订单回调 */
    private LoginRuleCallback orderCallback;
    /** 用户中心页面 */
    private UserCenterView userCenterView;

    /**
     * Not used by this view except to be passed to each RechargeOrderView it opens.
     */
    private Handler handler;
    /** 绑定手机号 **/
    private String accountTel;
    /** 计费帐号Id */
    private String accountUid;
    /**
     * Read with accountUid from accountInfo's "ub" and "uid" keys and sent with the failure-limit
     * query. Both stay null when accountInfo is null.
     */
    private String accountUb;
    /** 标题 */
    private String rechargeTitle;
    /** 当前获得焦点的密码框序号 */
    private int selectedCardIndex = 0;
    /** 是否为本机 */
    private boolean isLocalAccount = false;
    /** 充值失败次数上限提示 */
    private TextView limitTipView;
    /** 每月充值失败次数上限 */
    private int rechargeLimitCount = 10;

    /**
     * The limit query starts before any section is built, so its callback can arrive before or
     * after limitTipView exists; loadRechargeLimit handles both cases. init fills accountTel and
     * rechargeTitle, which the input section and the next listener read.
     */
    public RechargeInfoView(Context context, int mode, String modeName,String propertyId, DataMap accountInfo,
            UserCenterView userCenterView, Handler handler, List<DataMap> points) {
        super(context);

        this.handler = handler;
        this.userCenterView = userCenterView;
        this.mode = mode;
        this.propertyId = propertyId;
        this.modeName = modeName;
        this.accountInfo = accountInfo;
        if (accountInfo != null) {
            this.accountUb = accountInfo.get("ub");
            this.accountUid = accountInfo.get("uid");
        }

        // The points argument is copied into this view's own list. When it is null or empty,
        // pointOptions stays empty, and the size-1 lookups in the amount watcher and isOverLimit
        // then throw and are caught, which gives 0 points and no limit.
        pointOptions.clear();
        if (points != null && !points.isEmpty()) {
            pointOptions.addAll(points);
        }
        if (2 == this.mode) {// 充值卡充值
            loadRechargeLimit();
        }

        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(Color.WHITE);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        init();
        initLayout();
    }

    /**
     * If the market config has no rechargetitle child, or that child is a leaf, the title is empty
     * and the promo line is not shown. If getMarketConfig returns null, rechargeTitle stays null,
     * which TextUtils.isEmpty also treats as empty.
     */
    private void init() {
        if (accountInfo != null) {
            this.accountTel = accountInfo.get("tel");
        }

        DataMap marketConfig = RechargeApi.getInstance().getMarketConfig();
        if (marketConfig != null) {
            DataMap rechargereminder = marketConfig.getChild("rechargetitle");
            rechargeTitle = rechargereminder != null && !rechargereminder.isLeaf() ? rechargereminder
                    .get("rechargetitle") : "";
        }
    }

    @Override
    public void buildPortraitLayout() {
        // Old children are removed first because a rebuild creates every input widget again and
        // points the fields at the new views. rechargePoint is not reset, and it is used to
        // restore the chosen amount.
        this.removeAllViews();
        addView(createTopBar());
        // Only the portrait layout gets the top bar; the landscape builder goes straight to its
        // title.
        addView(createPortraitTitle("账号充值"));
        addView(createSpacer(true,
                UiDimens.headerMargin,
                UiDimens.spacingMedium));
        addView(createSectionTitle("填写充值信息",
                UiDimens.sectionTitleHeight,
                UiDimens.textSizeNormal,
                UiDimens.spacingMedium));
        // Modes 1 and 4 choose an amount of points; every other mode gets the card or gift-card
        // password section.
        if (4 == mode || 1 == mode) {
            addView(createPointSection());
        } else {
            addView(createInputSection());
        }
        addView(createNextButtonBar());
    }

    @Override
    public void buildLandscapeLayout() {
        // Landscape stretches the view to fill its parent in both directions before it rebuilds
        // the same sequence of sections, minus the top bar.
        this.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        this.removeAllViews();
        addView(createLandscapeTitle("账号充值"));
        addView(createSpacer(true,
                UiDimens.headerMargin,
                UiDimens.spacingMedium));
        addView(createSectionTitle("填写充值信息",
                UiDimens.sectionTitleHeight,
                UiDimens.textSizeNormal,
                UiDimens.spacingMedium));
        if (4 == mode || 1 == mode) {
            addView(createPointSection());
        } else {
            addView(createInputSection());
        }
        addView(createNextButtonBar());
    }

    /**充值输入号码*/
    @SuppressWarnings("deprecation")
    public View createInputSection() {
        // The account row is built first, so phoneInput exists. receiverPhoneInput is created only
        // further down in the recharge-card branch, so it is null while the row is built, and mode
        // 3 never creates it.
        ScrollView scrollView = createScrollView();
        LinearLayout contentLayout = createLinearLayout(true,
                true,
                Gravity.LEFT,
                0);
        contentLayout.addView(createAccountRow());
        contentLayout.addView(createSpacer(true,
                0,
                UiDimens.spacingMedium));
        contentLayout.addView(createDivider());

        // Mode 3 shows one gift-card password field. Any other mode that reaches this method gets
        // the recharge-card layout with password, receiver number and hints.
        if (3 == mode) {
            // 赠送点数卡充值页面
            TextView giftCardHint = createTextView("赠送点数卡密码：",
                    Color.BLACK,
                    UiDimens.textSizeNormal);
            giftCardPwdInput = createEditText("请输入赠送点数卡密码", isLandscape ? 0.39f
                    : 1.0f, InputType.TYPE_CLASS_NUMBER);

            if (isLandscape) {
                LinearLayout giftCardHintLayout = createAlignedLayout(Alignment.ALIGN_LEFT,
                        true,
                        0,
                        giftCardHint,
                        giftCardPwdInput);
                giftCardHintLayout.setPadding(UiDimens.spacingXLarge,
                        UiDimens.spacingMedium,
                        UiDimens.spacingXLarge,
                        UiDimens.spacingMedium);
                contentLayout.addView(giftCardHintLayout);
            } else {
                LinearLayout giftCardHintLayout = createLinearLayout(true,
                        true,
                        Gravity.LEFT,
                        0);
                giftCardHintLayout.setPadding(UiDimens.spacingXLarge,
                        UiDimens.spacingLarge,
                        UiDimens.spacingXLarge,
                        UiDimens.spacingLarge);

                giftCardHintLayout.addView(giftCardHint);
                giftCardHintLayout.addView(createSpacer(true,
                        0,
                        UiDimens.spacingMedium));
                giftCardHintLayout.addView(giftCardPwdInput);
                contentLayout.addView(giftCardHintLayout);
            }

        } else {
            // 充值卡充值
            TextView cardPwdHint = createTextView("充值卡密码：",
                    Color.BLACK,
                    UiDimens.textSizeNormal);
            cardPwdHint.setGravity(Gravity.CENTER_VERTICAL);
            TextView chkPwdHint = createTextView("提示 ："
                    + "1.仅支持中国移动全国充值卡",
                    Color.RED,
                    UiDimens.textSizeSmall);
            TextView cardReceiverHint = createTextView("通知信息接收手机号：",
                    Color.BLACK,
                    UiDimens.textSizeNormal);
            receiverPhoneInput = createEditText("请输入移动手机号码", isLandscape ? 0.34f
                    : 1.0f, InputType.TYPE_CLASS_NUMBER);
            // Pre-fills the notice receiver with the bound phone and puts the cursor at its end.
            // accountInfo is read here without a null check, so this layout needs a non-null
            // accountInfo.
            if (!TextUtils.isEmpty((accountInfo.get("tel")))) {
                receiverPhoneInput.setText(accountInfo.get("tel"));
                receiverPhoneInput.setSelection(accountInfo.get("tel").length());
            }
            TextView cardReceiver = createTextView("2.可参考输入默认充值账号绑定手机，也可输入其他手机号码",
                    Color.RED,
                    UiDimens.textSizeSmall);
            cardReceiver.setPadding(UiDimens.shortBoxWidth
                    + UiDimens.spacingSmall
                    + UiDimens.spacingTiny, 0, 0, 0);

            // Built with the limit known at this moment, which is 10 until the query answers.
            // loadRechargeLimit rewrites this text if the answer arrives after the view exists.
            limitTipView = createTextView(Logger.format("3.使用移动充值卡充值点数功能，每月累计充值失败次数上限{0}次。",
                    new String[] {
                        rechargeLimitCount + ""
                    }), Color.RED, UiDimens.textSizeSmall);
            limitTipView.setPadding(UiDimens.shortBoxWidth
                    + UiDimens.spacingSmall
                    + UiDimens.spacingTiny,
                    0,
                    0,
                    0);

            // The three red hints are stacked in one padded block that goes below the receiver row
            // in both orientations.
            LinearLayout chkPwdLayout = createLinearLayout(true, true,
                    Gravity.LEFT,
                    UiDimens.spacingXLarge);
            chkPwdLayout.addView(chkPwdHint);
            chkPwdLayout.addView(cardReceiver);
            chkPwdLayout.addView(limitTipView);

            // The promo line is built in both orientations but added only when rechargeTitle is
            // non-empty.
            TextView multiRecharge = createTextView(Logger.format("多充多送：{0}",
                    new String[] {
                        rechargeTitle
                    }), Color.RED, UiDimens.textSizeNote);
            multiRecharge.setPadding(UiDimens.spacingXLarge, 0, 0, 0);
            // Landscape uses one self-spacing field for the whole card password, and portrait uses
            // the five boxes from createCardPwdRow. The next listener reads whichever set belongs
            // to the current orientation.
            if (isLandscape) {
                LinearLayout cardNumberLayout = createAlignedLayout(Alignment.ALIGN_LEFT,
                        true,
                        0,
                        cardPwdHint,
                        createCardNumberInput());
                cardNumberLayout.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout receiverLayout = createAlignedLayout(Alignment.ALIGN_LEFT,
                        true,
                        0,
                        cardReceiverHint,
                        receiverPhoneInput);

                LinearLayout cardNumberHintLayout = createAlignedLayout(Alignment.ALIGN_LEFT,
                        true,
                        UiDimens.spacingTiny,
                        new View[] {
                            cardNumberLayout,
                        });
                cardNumberHintLayout.setPadding(UiDimens.spacingXLarge,
                        UiDimens.spacingMedium,
                        UiDimens.spacingXLarge,
                        UiDimens.spacingMedium);
                contentLayout.addView(cardNumberHintLayout);

                contentLayout.addView(createDivider());

                LinearLayout receiverHintLayout = createAlignedLayout(Alignment.ALIGN_LEFT,
                        true,
                        UiDimens.spacingMedium,
                        new View[] {
                            receiverLayout,
                        });
                receiverHintLayout.setPadding(UiDimens.spacingXLarge,
                        UiDimens.spacingMedium,
                        UiDimens.spacingXLarge,
                        UiDimens.spacingMedium);
                contentLayout.addView(receiverHintLayout);
                if (!TextUtils.isEmpty(rechargeTitle)) {
                    contentLayout.addView(multiRecharge);
                }
                contentLayout.addView(chkPwdLayout);

            } else {
                LinearLayout cardPwdHintLayout = createLinearLayout(true,
                        true,
                        Gravity.LEFT,
                        0);
                cardPwdHintLayout.setPadding(UiDimens.spacingXLarge,
                        UiDimens.spacingLarge,
                        UiDimens.spacingXLarge,
                        UiDimens.spacingLarge);

                cardPwdHintLayout.addView(cardPwdHint);
                cardPwdHintLayout.addView(createSpacer(true,
                        0,
                        UiDimens.spacingMedium));
                cardPwdHintLayout.addView(createCardPwdRow());
                contentLayout.addView(cardPwdHintLayout);

                contentLayout.addView(createDivider());

                LinearLayout cardReceiverHintLayout = createLinearLayout(true,
                        true,
                        Gravity.LEFT,
                        0);
                cardReceiverHintLayout.setPadding(UiDimens.spacingXLarge,
                        UiDimens.spacingLarge,
                        UiDimens.spacingXLarge,
                        0);
                cardReceiverHintLayout.addView(cardReceiverHint);
                cardReceiverHintLayout.addView(createSpacer(true,
                        0,
                        UiDimens.spacingMedium));
                cardReceiverHintLayout.addView(receiverPhoneInput);
                contentLayout.addView(cardReceiverHintLayout);

                if (!TextUtils.isEmpty(rechargeTitle)) {
                    contentLayout.addView(multiRecharge);
                }

                contentLayout.addView(chkPwdLayout);

            }

        }

        scrollView.addView(contentLayout);
        return scrollView;
    }

    /**充值价格点数*/
    private View createPointSection() {
        ScrollView scrollView = createScrollView();
        LinearLayout contentLayout = createLinearLayout(true, true,
                Gravity.LEFT,
                0);

        // 创建充值账号输入
        LinearLayout accountLayout = createLinearLayout(true, true,
                Gravity.LEFT,
                0);
        // Mode 4 lets the user type the target phone through createAccountRow. Mode 1 only shows
        // the account name and creates no phoneInput, so on submit the next listener uses
        // accountInfo's name.
        if (4 == mode) {
            accountLayout.addView(createAccountRow());
        } else {
            TextView userAccount = createTextView(Logger.format("充值账号：{0}",
                    new String[] {
                        accountInfo.get("name")
                    }), Color.BLACK,
                    UiDimens.textSizeNormal);
            accountLayout.addView(userAccount);
            if (1 == mode) {
                accountLayout.setPadding(UiDimens.spacingXLarge,
                        UiDimens.spacingXLarge,
                        0,
                        UiDimens.spacingXLarge);
            }
        }
        contentLayout.addView(accountLayout);

        contentLayout.addView(createDivider());

        // 充值金额部分
        TextView moneyHint = createTextView("充值金额：",
                Color.BLACK,
                UiDimens.textSizeNormal);
        // The option count is passed on so the radio builder can split the options into columns
        // and the amount watcher can find the last option, whose value serves as the maximum.
        int size = pointOptions.size();
        TextView other = createTextView("其他金额：",
                Color.BLACK,
                UiDimens.textSizeNormal);
        // Starts at zero points. The amount watcher and the radio listeners rewrite this hint
        // whenever the amount changes.
        pointHintView = createTextView(Logger.format("元({0}点)",
                new String[] {
                    CommonUtils.yuanToCents(0)
                }),
                Color.BLACK,
                UiDimens.textSizeNormal);

        TextView hint = createTextView("注：充值点数须为整数。",
                Color.GRAY,
                UiDimens.textSizeNote);

        LinearLayout contentPointLayout = createLinearLayout(true, true,
                Gravity.LEFT,
                UiDimens.spacingXLarge);

        // Landscape places the preset options and the other-amount field side by side with equal
        // weights. Portrait stacks them with a divider between.
        if (isLandscape) {
            LinearLayout pointLayout = createLinearLayout(true, true, Gravity.LEFT, 0);
            ((LayoutParams)pointLayout.getLayoutParams()).weight = 1.0f;
            pointLayout.addView(moneyHint);
            // The radio group is built before the other-amount field. On a first build,
            // otherAmountInput is still null when the default option gets checked, which is why
            // the listeners test it for null.
            LinearLayout pointRadioLayout = createPointRadioGroup(size);
            ((LayoutParams)pointRadioLayout.getLayoutParams()).leftMargin = -UiDimens.spacingLarge / 2;
            pointLayout.addView(pointRadioLayout);

            LinearLayout otherLayout = createLinearLayout(true, true, Gravity.LEFT, 0);
            ((LayoutParams)otherLayout.getLayoutParams()).weight = 1.0f;
            otherLayout.addView(other);
            otherLayout.addView(createSpacer(true, 0, UiDimens.spacingLarge));
            LinearLayout otherRadioLayout = createAlignedLayout(Alignment.ALIGN_LEFT, true, UiDimens.spacingSmall,
                    createOtherAmountInput(size),
                    pointHintView);
            otherLayout.addView(otherRadioLayout);
            otherLayout.addView(createSpacer(true, 0, UiDimens.spacingLarge));
            otherLayout.addView(hint);
            otherLayout.setPadding(UiDimens.spacingXLarge, 0, 0, 0);
            LinearLayout amountLayout = createAlignedLayout(Alignment.ALIGN_LEFT, true, UiDimens.spacingSmall, pointLayout, otherLayout);

            contentPointLayout.addView(amountLayout);
            contentLayout.addView(contentPointLayout);
        } else {

            LinearLayout pointLayout = createAlignedLayout(Alignment.ALIGN_LEFT, true, 0, moneyHint, createPointRadioGroup(size));
            pointLayout.setGravity(Gravity.TOP);
            contentPointLayout.addView(pointLayout);
            contentLayout.addView(contentPointLayout);

            contentLayout.addView(createDivider());

            LinearLayout contentotherLayout = createLinearLayout(true, true,
                    Gravity.LEFT,
                    UiDimens.spacingXLarge);
            LinearLayout otherLayout = createAlignedLayout(Alignment.ALIGN_LEFT, false, 0, other, createOtherAmountInput(size));
            LinearLayout amountLayout = createAlignedLayout(Alignment.ALIGN_LEFT, true, UiDimens.spacingMedium, otherLayout, pointHintView);
            amountLayout.setGravity(Gravity.CENTER_VERTICAL);
            contentotherLayout.addView(amountLayout);

            contentLayout.addView(contentotherLayout);

            // The note is indented on its own because in portrait it is added outside the amount
            // row.
            hint.setPadding(UiDimens.spacingXXLarge * 5 - UiDimens.spacingLarge, 0, 0, 0);
            contentLayout.addView(hint);
        }
        scrollView.addView(contentLayout);
        return scrollView;
    }

    private LinearLayout createPointRadioGroup(int size) {
        // Landscape spreads the options over two vertical RadioGroups, and portrait uses one. Each
        // button's listener writes its option's value into rechargePoint when the button becomes
        // checked, and empties the other-amount field.
        if (isLandscape) {
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            leftRadioGroup = new RadioGroup(mContext);
            leftRadioGroup.setOrientation(RadioGroup.VERTICAL);
            leftRadioGroup.setGravity(Gravity.LEFT);
            leftRadioGroup.setLayoutParams(params);
            rightRadioGroup = new RadioGroup(mContext);
            rightRadioGroup.setOrientation(RadioGroup.VERTICAL);
            rightRadioGroup.setGravity(Gravity.RIGHT);
            rightRadioGroup.setLayoutParams(params);
            pointRadioButtons = new RadioButton[size];
            // The left column gets the first ceil(size/2) options. With 5 options, s = 3, so
            // indices 0 to 2 go left with tag "0" and indices 3 and 4 go right with tag "1".
            int s = (size % 2 == 0) ? (size / 2) : ((size / 2) + 1);
            for (int i = 0; i < size; i++) {
                final DataMap option = pointOptions.get(i);
                RadioButton button = createPointRadioButton(getDisplayName(option));
                pointRadioButtons[i] = button;
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 点选按钮时，自动清空其他内容
                        if (buttonView.getTag().equals("0")) {
                            // Two separate RadioGroups do not exclude each other, so a change in
                            // one column clears the other column, picked by the tag set below.
                            rightRadioGroup.clearCheck();

                        } else {
                            leftRadioGroup.clearCheck();
                        }

                        if (isChecked) {
                            buttonView.setChecked(isChecked);
                            if (otherAmountInput != null && pointHintView != null) {
                                // Emptying the field runs its watcher, which fails to parse the
                                // empty text and sets rechargePoint to 0. The setRechargePoint
                                // call below then replaces that 0 with this option's value, so the
                                // order of these steps matters.
                                otherAmountInput.setText("");
                                pointHintView.setText(Logger.format("元({0}点)",
                                        new String[] {
                                            CommonUtils.yuanToCents(0)
                                        }));
                            }
                            // Integer.valueOf needs every option's value to be a plain integer
                            // string, which is treated as points, the same unit the other-amount
                            // path produces.
                            setRechargePoint(Integer.valueOf(option.get("value")));

                        }
                    }
                });

                if (i > s - 1) {
                    button.setTag("1");
                    rightRadioGroup.addView(button);
                } else {
                    button.setTag("0");
                    leftRadioGroup.addView(button);
                }

                // Restores the selection after a rebuild. With no amount yet, the first option is
                // checked; this fires the listener above and makes its value the current
                // rechargePoint. Otherwise the option whose value equals rechargePoint is checked,
                // and none is when the amount came from the other-amount field.
                if (getRechargePoint() == 0 &&
                        i == 0) {// 默认勾选第一个
                    button.setChecked(true);
                } else {
                    if (getRechargePoint() == Integer.valueOf(option.get("value"))) {
                        button.setChecked(true);
                    }
                }
            }
            LinearLayout linearLayout = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, UiDimens.spacingMedium, leftRadioGroup, rightRadioGroup);
            linearLayout.setPadding(0, UiDimens.spacingMedium, 0, UiDimens.spacingMedium);
            return linearLayout;
        } else {
            // Portrait puts every option in one vertical group, so RadioGroup itself keeps a
            // single choice and no tags are needed.
            singleRadioGroup = new RadioGroup(mContext);
            RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            radioParams.topMargin = -UiDimens.spacingMedium;
            singleRadioGroup.setOrientation(RadioGroup.VERTICAL);
            singleRadioGroup.setLayoutParams(radioParams);
            for (int i = 0; i < pointOptions.size(); i++) {
                final DataMap option = pointOptions.get(i);
                Logger.debug(TAG, "name=" + getDisplayName(option));
                RadioButton button = createPointRadioButton(getDisplayName(option));
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 点选按钮时，自动清空其他内容

                        if (isChecked) {
                            buttonView.setChecked(isChecked);
                            if (otherAmountInput != null && pointHintView != null) {
                                otherAmountInput.setText("");
                                pointHintView.setText(Logger.format("元({0}点)",
                                        new String[] {
                                            CommonUtils.yuanToCents(0)
                                        }));
                            }
                            setRechargePoint(Integer.valueOf(option.get("value")));

                        }
                    }
                });

                singleRadioGroup.addView(button);
                // Same restore rule as in the landscape branch: the first option when nothing is
                // chosen, otherwise the option with the matching value.
                if (getRechargePoint() == 0 &&
                        i == 0) {// 默认勾选第一个
                    button.setChecked(true);
                } else {
                    if (getRechargePoint() == Integer.valueOf(option.get("value"))) {
                        button.setChecked(true);
                    }
                }
            }

            return singleRadioGroup;
        }
    }

    /**创建充值输入手机号码*/
    private LinearLayout createAccountRow() {
        LinearLayout linearLayout = createLinearLayout(true,
                true,
                Gravity.LEFT,
                0);

        // In mode 2 landscape, the label gets a trailing ideographic space (U+3000), which makes
        // 充值账号： six characters wide, like the 充值卡密码： label in the next row.
        TextView accountHint = createTextView(
                (2 == mode && isLandscape ? "充值账号：\u3000"
                        : "充值账号："),
                Color.BLACK,
                UiDimens.textSizeNormal);

        phoneInput = createEditText("请输入移动手机号码", isLandscape ? 0.35f
                : 1.0f, InputType.TYPE_CLASS_NUMBER);

        // The checkbox reflects whether the account field holds the bound phone. Checking it fills
        // that number in, and unchecking it empties the field.
        final MyCheckBox bindCheckBox = createCheckBox("为本账号充值", Color.BLACK, UiDimens.textSizeNormal);

        // The field is pre-filled and the box checked before either listener is attached below, so
        // neither listener fires for this initial state.
        if (!TextUtils.isEmpty(accountInfo.get("tel"))) {
            phoneInput.setText(accountInfo.get("tel"));
            phoneInput.setSelection(accountInfo.get("tel").length());
            bindCheckBox.setChecked(true);

        }

        phoneInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            // Keeps the checkbox in step with the typed text. It is checked only while the text
            // equals the bound phone exactly, so deleting one digit of that number unchecks it.
            public void afterTextChanged(Editable s) {

                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    if (str.equals(accountInfo.get("tel"))) {
                        bindCheckBox.setChecked(true);
                    } else {
                        bindCheckBox.setChecked(false);
                    }
                } else {
                    bindCheckBox.setChecked(false);
                }
            }
        });

        bindCheckBox.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyCheckBox button, boolean select) {
                // Checking copies the bound phone into the account field, and in mode 2 into the
                // receiver field as well. With no bound phone it opens the bind dialog instead.
                // Unchecking empties the account field, and the receiver field in mode 2.
                if (select) {
                    String tel = accountInfo.get("tel");
                    if (!TextUtils.isEmpty(tel)) {
                        phoneInput.setText(tel);
                        phoneInput.setSelection(tel.length());
                        if (2 == mode) {
                            receiverPhoneInput.setText(tel);
                            receiverPhoneInput.setSelection(tel.length());
                        }
                    } else {
                        showBindPhoneDialog(bindCheckBox);
                    }

                } else {
                    phoneInput.setText("");
                    phoneInput.setHint("请输入移动手机号码");
                    if (2 == mode) {
                        receiverPhoneInput.setText("");
                    }
                }
            }
        });

        // Landscape puts the phone field and the checkbox at the two ends of one row. Portrait
        // gives the checkbox its own right-aligned row under the centered phone field.
        if (isLandscape) {
            LinearLayout phoneLayout = createAlignedLayout(Alignment.ALIGN_LEFT, true, 0, accountHint, phoneInput);
            LinearLayout chkLayout = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, 0, new View[] {
                    phoneLayout,
                    bindCheckBox
            });
            chkLayout.setPadding(UiDimens.spacingXLarge,
                    UiDimens.spacingMedium,
                    UiDimens.spacingXLarge,
                    0);
            linearLayout.addView(chkLayout);
        } else {
            LinearLayout phoneLayout = createAlignedLayout(Alignment.ALIGN_CENTER, true, 0, accountHint, phoneInput);
            phoneLayout.setPadding(UiDimens.spacingXLarge,
                    UiDimens.spacingMedium,
                    UiDimens.spacingXLarge,
                    0);
            LinearLayout chkLayout = createAlignedLayout(Alignment.ALIGN_RIGHT, true, 0, new View[] {
                bindCheckBox
            });
            chkLayout.setPadding(0, 0, UiDimens.spacingXLarge, 0);
            linearLayout.addView(phoneLayout);
            linearLayout.addView(chkLayout);
        }

        return linearLayout;
    }

    /**充值其他金额*/
    private EditText createOtherAmountInput(final int size) {
        // The field accepts a decimal point. Whole-yuan amounts are checked against the maximum
        // while typing; amounts with decimals are checked only by isOverLimit on submit in modes 1
        // and 4.
        otherAmountInput = createInputField("请输入其他金额", isLandscape ? 0.30f
                : 0.43f);
        otherAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        otherAmountInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // A non-zero rechargePoint that matches no listed option came from this field before a
        // rebuild, so the field gets text again instead of starting empty.
        if (getRechargePoint() != 0) {
            boolean filter = false;
            for (DataMap option : pointOptions) {
                if (getRechargePoint() == Integer.valueOf(option.get("value"))) {
                    filter = true;
                    break;
                }
            }
            if (!filter) {
                otherAmountInput.setText(getRechargePoint() + "");
                otherAmountInput.setText(Logger.format("元({0}点)",
                        new String[] {
                            getRechargePoint() + ""
                        }));
            }
        }

        // 触摸其他金额输入框时清除点数选择
        otherAmountInput.setOnTouchListener(new OnTouchListener() {
            // Touching the field drops any radio choice, and an empty field also resets
            // rechargePoint to 0 so no option value stays behind. Returning false lets the
            // EditText still handle the touch for focus and cursor placement.
            public boolean onTouch(View view, MotionEvent event) {
                if (leftRadioGroup != null) {
                    leftRadioGroup.clearCheck();
                }
                if (rightRadioGroup != null) {
                    rightRadioGroup.clearCheck();
                }
                if (singleRadioGroup != null) {
                    singleRadioGroup.clearCheck();
                }

                String money = otherAmountInput.getText().toString();
                if (TextUtils.isEmpty(money)) {
                    setRechargePoint(0);
                }

                return false;
            }
        });

        otherAmountInput.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            private CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @SuppressWarnings("unused")
            @Override
            public void afterTextChanged(Editable s) {
                // The selection is saved first because the over-limit branch below removes the
                // character just before the cursor.
                selectionStart = otherAmountInput.getSelectionStart();
                selectionEnd = otherAmountInput.getSelectionEnd();
                int yuans = 0;
                float price = 0;
                try {

                    int decimalPlacesIndex = s.toString().indexOf(".");
                    // A point at index 0 skips this branch. Integer.valueOf in the else branch
                    // then throws, so ".5" ends in the outer catch with 0 points.
                    if (decimalPlacesIndex > 0) {// 小数点后大于2位时，只保留两位小数
                        int len = s.toString().length() - decimalPlacesIndex - 1;
                        if (len > 2) {
                            // Removes only the third decimal digit. For "12.345" the point is at 2
                            // and three decimals follow, so delete(5, 6) leaves "12.34". Editing s
                            // here runs this watcher again with the shorter text.
                            s.delete(decimalPlacesIndex + 3,
                                    decimalPlacesIndex + 4);
                        }

                        // A trailing point, as in "12.", leaves rechargePoint and the hint
                        // unchanged until a digit follows.
                        String pennyStr = s.toString().substring(s.length() - 1, s.length());

                        if (!pennyStr.equals(".")) {
                            price = Float.valueOf(s.toString());
                            // The decimal amount is turned into points by
                            // CommonUtils.yuanToCentsText, and the method returns before the
                            // maximum check below.
                            setRechargePoint(Integer.valueOf(CommonUtils.yuanToCentsText(price)));
                            pointHintView.setText(Logger.format("元({0}点)",
                                    new String[] {
                                        CommonUtils.yuanToCentsText(price)
                                    }));
                        }

                        return;

                    } else {
                        // Whole amounts only. Empty text makes Integer.valueOf throw, and the
                        // outer catch then sets rechargePoint to 0 and shows zero points.
                        yuans = Integer.valueOf(s.toString().trim());
                    }

                    try {
                        // The last option's value is the ceiling. If the whole amount times 100 is
                        // above it, for example 501 against a last value of 50000 (50100 > 50000),
                        // a toast states the limit and the character before the cursor is deleted.
                        DataMap option = pointOptions.get(size - 1);
                        int maxPoint = Integer.valueOf(option.get("value"));
                        if (yuans * 100 > maxPoint) {
                            ToastUtil.show(mContext, Logger.format("每次充值金额上限{0}点（折合人民币{1}元）！",
                                    new String[] {
                                            String.valueOf(maxPoint), CommonUtils.centsToYuanText(maxPoint) + ""
                                    }));
                            s.delete(selectionStart - 1, selectionEnd);
                            int tempSelection = selectionStart;
                            otherAmountInput.setText(s);
                            otherAmountInput.setSelection(tempSelection);
                        } else {
                            String accountString = s.toString();
                            if (!TextUtils.isEmpty(accountString) && !"".equals(accountString)) {
                                // Stores the whole amount converted by CommonUtils.yuanToCents,
                                // the same string the hint shows.
                                setRechargePoint(Integer.valueOf(CommonUtils.yuanToCents(yuans)));
                            } else {
                                setRechargePoint(0);
                            }

                            pointHintView.setText(Logger.format("元({0}点)",
                                    new String[] {
                                        CommonUtils.yuanToCents(yuans)
                                    }));
                        }
                    } catch (Exception e) {
                        // Reached, for example, when pointOptions is empty (get(-1)) or the last
                        // option's value is not numeric. The typed amount then counts as 0 points.
                        e.printStackTrace();
                        setRechargePoint(0);
                        pointHintView.setText(Logger.format("元({0}点)",
                                new String[] {
                                    CommonUtils.yuanToCents(yuans)
                                }));
                    }

                } catch (Exception e) {
                    // Reached for empty text, a leading point, or any text that Integer.valueOf or
                    // Float.valueOf cannot parse. The amount falls back to 0 points.
                    e.printStackTrace();
                    setRechargePoint(0);
                    pointHintView.setText(Logger.format("元({0}点)",
                            new String[] {
                                CommonUtils.yuanToCents(yuans)
                            }));
                }

            }
        });

        return otherAmountInput;
    }

    /**创建充值点数按钮*/
    @SuppressWarnings("deprecation")
    private RadioButton createPointRadioButton(String text) {
        // Each option button fills the width of its column so a long name stays on its own row.
        RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        RadioButton radioButton = new RadioButton(mContext);
        radioButton.setText(text);
        radioButton.setTextColor(Color.BLACK);
        radioButton.setGravity(Gravity.CENTER_VERTICAL);
        radioButton.setLayoutParams(radioParams);
        return radioButton;
    }

    /**设置充值输入下一步按钮*/
    private LinearLayout createNextButtonBar() {
        // Weight 0 gives the bar only its wrapped height, so it sits under the sections instead of
        // sharing leftover space.
        LinearLayout nextButtonLayout = createLinearLayout(true, true,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
        nextButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, 0.0f));

        // 横屏时底部增加间距，避免按钮显示不全
        if (isLandscape) {
            ((LinearLayout.LayoutParams)nextButtonLayout.getLayoutParams()).bottomMargin = UiDimens.spacingMedium;
        }

        // The click listener from createNextClickListener holds all validation and navigation for
        // this page.
        nextButton = createButton("下一步",
                false,
                isLandscape ? 0.5f
                        : 1.0f,
                createNextClickListener());
        nextButton.setTextSize(UiDimens.textSizeButton);
        nextButton.setPadding(0,
                UiDimens.spacingXLarge,
                0,
                UiDimens.spacingXLarge);
        // Only mode 3 passes its button to RechargeApi.setRechargeButton.
        if (3 == mode) {
            RechargeApi.setRechargeButton(nextButton);
        }

        nextButtonLayout.addView(nextButton);

        return nextButtonLayout;
    }

    /**创建充值卡密码输入框，输入时自动按位插入空格*/
    private EditText createCardNumberInput() {
        // A length of 22 leaves room for 18 password characters plus four spaces at positions 2,
        // 7, 12 and 17, the same 2-4-4-4-4 grouping as the portrait boxes.
        cardNumberInput = createEditText("", 0.46f, InputType.TYPE_CLASS_NUMBER);
        cardNumberInput.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(22)
        });

        cardNumberInput.addTextChangedListener(new TextWatcher() {
            // State shared by the three callbacks of one edit. beforeTextChanged records the old
            // length and space count, onTextChanged copies the new text into digits and decides
            // whether to reformat, and afterTextChanged rebuilds the spacing.
            int previousLength = 0; // 变化前字符长度
            int currentLength = 0; // 变化后当前字符长度
            boolean reformat = false; // 是否重置标记位
            int cursorPos = 0; // 光标位置
            int spaceCount = 0; // 变化前空格数目
            private StringBuffer digits = new StringBuffer();

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = s.length();

                if (digits.length() > 0) {
                    digits.delete(0, digits.length());
                }

                // Spaces in the old text are counted so afterTextChanged can tell how many new
                // spaces its pass adds.
                spaceCount = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        spaceCount++;
                    }
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentLength = s.length();
                digits.append(s.toString());
                // No reformat when the length is unchanged or at most 3, so "123" stays as typed
                // and a fourth digit turns it into "12 34". Otherwise the flag toggles: a user
                // edit sets it, and the setText inside afterTextChanged runs these callbacks again
                // while it is still set, which clears it, so the rewrite does not reformat itself.
                if ((currentLength == previousLength) || currentLength <= 3) {
                    reformat = false;
                } else if (currentLength > 3) {
                    if (!reformat) {
                        reformat = true;
                    } else {
                        reformat = false;

                    }

                }
            }

            public void afterTextChanged(Editable s) {
                if (reformat) {
                    cursorPos = cardNumberInput.getSelectionEnd();
                    int tempIndex = 0;

                    // Every space is stripped so the grouping is rebuilt from the bare characters.
                    while (tempIndex < digits.length()) {
                        if (digits.charAt(tempIndex) == ' ') {
                            digits.deleteCharAt(tempIndex);
                        } else {
                            tempIndex++;
                        }
                    }

                    int insertedSpaces = 0;
                    int index = 0;
                    // Spaces are inserted while index moves forward, so each position is tested
                    // against the already spaced string. For 18 characters this gives groups of 2,
                    // 4, 4, 4 and 4.
                    while (index < digits.length()) {
                        if (index == 2 || index == 7 || index == 12
                                || index == 17 || index == 22) {
                            digits.insert(index, ' ');
                            insertedSpaces++;
                        }
                        index++;
                    }
                    // Moves the cursor past spaces added by this pass. "12 3456" plus a 7 becomes
                    // "12 3456 7", with two spaces against one before, so the cursor moves from 8
                    // to 9.
                    if (insertedSpaces > spaceCount) {
                        cursorPos = insertedSpaces - spaceCount + cursorPos;
                    }

                    char[] newChar = new char[digits.length()];
                    digits.getChars(0, digits.length(), newChar, 0);
                    String resultString = digits.toString();
                    // 判断光标位置
                    if (cursorPos > resultString.length()) {
                        cursorPos = resultString.length();
                    } else if (cursorPos < 0) {
                        cursorPos = 0;
                    }

                    cardNumberInput.setText(resultString);
                    Selection.setSelection(cardNumberInput.getText(),
                            cursorPos);
                    reformat = false; // 字符已重置完毕，把标记位恢复为默认
                }

            }
        });

        return cardNumberInput;
    }

    /**创建分段的充值卡密码输入框组*/
    private LinearLayout createCardPwdRow() {
        // One watcher serves all five boxes. Its callbacks do not say which box changed, so it
        // uses selectedCardIndex, set by each box's focus listener, and treats the focused box as
        // the one being edited.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                switch (selectedCardIndex) {
                    // Box 1 moves on at 2 characters. With no break, it also runs the case 2
                    // tests: 2 characters match neither test, and an emptied box 1 requests focus
                    // for itself again.
                    case 1: {
                        if (text.length() == 2) {
                            cardPwdPart2.requestFocus();
                            cardPwdPart2.setSelected(true);
                        }
                    }
                    // Boxes 2 to 4 move forward at 4 characters and back to the previous box when
                    // emptied, so deleting the last character of a box carries the cursor into the
                    // box before it.
                    case 2: {
                        if (text.length() == 4) {
                            cardPwdPart3.requestFocus();
                            cardPwdPart3.setSelected(true);
                        } else if (text.length() == 0) {
                            cardPwdPart1.requestFocus();
                            cardPwdPart1.setSelected(true);
                        }
                    }
                        break;
                    case 3: {
                        if (text.length() == 4) {
                            cardPwdPart4.requestFocus();
                            cardPwdPart4.setSelected(true);
                        } else if (text.length() == 0) {
                            cardPwdPart2.requestFocus();
                            cardPwdPart2.setSelected(true);
                        }
                    }
                        break;

                    case 4: {
                        if (text.length() == 4) {
                            cardPwdPart5.requestFocus();
                            cardPwdPart5.setSelected(true);
                        } else if (text.length() == 0) {
                            cardPwdPart3.requestFocus();
                            cardPwdPart3.setSelected(true);
                        }
                    }
                        break;
                    // Box 5 is the last box, so it only moves back when emptied.
                    case 5: {
                        if (text.length() == 0) {
                            cardPwdPart4.requestFocus();
                            cardPwdPart4.setSelected(true);
                        }
                    }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the last character of the box is checked. An empty box makes substring(-1,
                // 0) throw, and the catch absorbs it without changing the text.
                String originalText = s.toString();
                try {
                    // 取出最后输入的一个字符
                    String lastString = originalText.substring(originalText.length() - 1, originalText.length());

                    char[] lastchars = lastString.toCharArray();
                    // 判断输入的字符是否规范，如果不规范就删除该字符
                    if (!((lastchars[0] >= '0' && lastchars[0] <= '9')
                            || (lastchars[0] >= 'A' && lastchars[0] <= 'Z') || (lastchars[0] > 'a' && lastchars[0] <= 'z'))) {
                        // Deleting from s runs this watcher again on the shorter text.
                        s.delete(originalText.length() - 1, originalText.length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // The index given to each box is what its focus listener writes into selectedCardIndex.
        // The second argument only selects the short width for the 2-character first box.
        cardPwdPart1 = createCardPwdBox(1, 2, watcher);
        cardPwdPart2 = createCardPwdBox(2, 4, watcher);
        cardPwdPart3 = createCardPwdBox(3, 4, watcher);
        cardPwdPart4 = createCardPwdBox(4, 4, watcher);
        cardPwdPart5 = createCardPwdBox(5, 4, watcher);

        return createAlignedLayout(Alignment.ALIGN_LEFT, false, UiDimens.spacingSmall,
                cardPwdPart1, cardPwdPart2, cardPwdPart3, cardPwdPart4, cardPwdPart5);

    }

    /** 获取密码框 */
    private EditText createCardPwdBox(final int index, int width, TextWatcher watcher) {
        EditText item;
        item = new EditText(mContext);
        // The width argument only picks the narrow or the regular box size. Every box still
        // accepts up to 4 characters through the length filter below.
        LayoutParams param = new LinearLayout.LayoutParams(width == 2 ? UiDimens.shortBoxWidth : UiDimens.boxWidth,
                LayoutParams.WRAP_CONTENT);
        item.setLayoutParams(param);
        item.setTextColor(Color.GRAY);
        item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiDimens.textSizeNormal);
        item.setPadding(
                UiDimens.spacingSmall,
                UiDimens.spacingMedium,
                UiDimens.spacingSmall,
                UiDimens.spacingMedium);
        item.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(4));
        item.setSingleLine();
        item.setInputType(InputType.TYPE_CLASS_NUMBER);
        item.addTextChangedListener(watcher);
        item.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(4)
        });
        // Records which box has focus for the shared watcher. Losing focus leaves the index
        // unchanged.
        item.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    selectedCardIndex = index;
                }

            }
        });
        return item;
    }

    /**
     * 去除计费点名称中的"@"
     */
    private String getDisplayName(DataMap point) {
        // Removes every "@" from the option's name. An option without a name makes this call
        // throw.
        return point.get("name").replace("@", "");
    }

    /**显示绑定手机号码提示*/
    private void showBindPhoneDialog(final MyCheckBox checkBox) {
        // Cancel unchecks the box. Confirm opens BindView, whose callback checks or unchecks the
        // box depending on the outcome.
        LinearLayout contentView = createLinearLayout(true, false, Gravity.CENTER,
                UiDimens.spacingXLarge);
        contentView.addView(createTextView("为了更好的游戏体验，请先绑定手机号，未绑定手机号无法充值。",
                Color.DKGRAY,
                UiDimens.textSizeNormal));

        // 构建对话框
        createConfirmDialog("",
                "取消", "确定",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        if (checkBox != null) {
                            checkBox.setChecked(false);
                            isLocalAccount = false;
                        }

                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BindView bindView = new BindView(mContext, "3", accountInfo, null);
                        bindView.setBindCallback(new LoginRuleCallback() {
                            @Override
                            public void onSuccess(String message) {
                                // tel is read from accountInfo at callback time, so the field
                                // shows whatever number accountInfo holds after binding.
                                // accountTel keeps the value read in init.
                                phoneInput.setText(accountInfo.get("tel"));
                                if (checkBox != null) {
                                    checkBox.setChecked(true);
                                    isLocalAccount = true;
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                if (checkBox != null) {
                                    checkBox.setChecked(false);
                                    isLocalAccount = false;
                                }

                            }
                        });
                        // The bind page is shown first and the dialog dismissed after it.
                        pageManager.showPage(bindView);
                        dismissDialog();

                    }
                }, contentView).show();
    }

    /**对输入的号码进行长度和规则校验  并且跳转到充值结果页面*/
    private OnClickListener createNextClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // phoneInput is created only by the account row (modes 2, 3 and 4). In mode 1 the
                // account name is submitted instead.
                String account;
                if (phoneInput != null) {
                    account = phoneInput.getText().toString();
                } else {
                    account = accountInfo.get("name");
                }
                switch (mode) {
                    case 1: {

                        // Mode 1 needs a non-zero amount and, when the other-amount field holds a
                        // number, one no higher than the last option's value. Its order is always
                        // marked local.
                        if (getRechargePoint() == 0) {
                            ToastUtil.show(mContext, "请选择需要充值的点数！");
                            break;
                        }

                        if (isOverLimit()) {
                            ToastUtil.show(mContext, "超过最大充值限额");
                            break;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("account", account);
                        bundle.putString("modeName", modeName);
                        bundle.putInt("modeType", mode);
                        bundle.putInt("point", getRechargePoint());
                        bundle.putString("tel", accountInfo.get("tel"));
                        bundle.putBoolean("isLocal", true);
                        bundle.putBoolean("propertyId", true);
                        pageManager.showPage(new RechargeOrderView(mContext, bundle,
                                accountInfo, userCenterView, handler, orderCallback));
                        // Each successful submit reports E0011_2 with the mode as a string. Modes
                        // 1 and 4 also send the point count.
                        RechargeApi.reportRecharge(mContext,
                                "E0011_2", "1", null,
                                accountInfo.get("tel"),
                                getRechargePoint() + "");
                    }
                        break;
                    case 2: {
                        // Mode 2 checks the account number, then the card password, then the
                        // receiver number, and stops at the first failure. Only a wrong password
                        // length gets a dialog; the other failures get a toast.
                        if (TextUtils.isEmpty(account) || !Logger.isMobileNumber(account)) {
                            ToastUtil.show(mContext, "请输入移动手机号码");
                        } else {
                            StringBuffer buffer = new StringBuffer("");
                            // Reads the widget set built for the current orientation. Spaces added
                            // by the landscape formatter are removed, so both orientations give
                            // the bare password.
                            if (isLandscape) {
                                String card = cardNumberInput.getText().toString();
                                if (!TextUtils.isEmpty(card)) {
                                    buffer.append(card.replace(" ", ""));
                                }
                            } else {
                                buffer.append(cardPwdPart1.getText().toString());
                                buffer.append(cardPwdPart2.getText().toString());
                                buffer.append(cardPwdPart3.getText().toString());
                                buffer.append(cardPwdPart4.getText().toString());
                                buffer.append(cardPwdPart5.getText().toString());
                            }
                            String pwd = buffer.toString();

                            if (TextUtils.isEmpty(pwd)) {
                                ToastUtil.show(mContext, "请输入有效的充值卡密码");
                            } else if (pwd.length() != 18) {
                                showErrorDialog("充值卡密码长度不合法");
                            } else {
                                String receiverAccount = receiverPhoneInput.getText().toString();

                                if (TextUtils.isEmpty(receiverAccount)
                                        || !Logger.isMobileNumber(receiverAccount)) {
                                    ToastUtil.show(mContext, "请输入移动手机号码");
                                } else {
                                    // The order counts as local only when the typed account equals
                                    // the bound phone. With no bound phone it is never local.
                                    if (!TextUtils.isEmpty(accountTel)
                                            && account.equals(accountTel)) {
                                        isLocalAccount = true;
                                    } else {
                                        isLocalAccount = false;
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("account", account);
                                    bundle.putString("modeName", modeName);
                                    bundle.putInt("modeType", mode);
                                    bundle.putString("tel", account);
                                    bundle.putString("receivertel", receiverAccount);
                                    bundle.putString("cardPwd", pwd);
                                    // limitTime carries the failure limit as known at this moment,
                                    // which is the default 10 until the query has answered.
                                    bundle.putInt("limitTime", rechargeLimitCount);
                                    bundle.putBoolean("isLocal", isLocalAccount);
                                    bundle.putString("propertyId", propertyId);
                                    pageManager.showPage(new RechargeOrderView(mContext, bundle,
                                            accountInfo, userCenterView, handler, orderCallback));
                                    RechargeApi.reportRecharge(mContext,
                                            "E0011_2", "2", null,
                                            account, null);
                                }
                            }
                        }
                    }

                        break;
                    case 3: {
                        if (TextUtils.isEmpty(account) || !Logger.isMobileNumber(account)) {
                            ToastUtil.show(mContext, "请输入移动手机号码");
                        } else {
                            // Mode 3 only requires a non-empty gift-card password; no length check
                            // applies.
                            String pwd = giftCardPwdInput.getText().toString();
                            if (TextUtils.isEmpty(pwd)) {
                                ToastUtil.show(mContext, "请输入有效的赠送点数卡密码");
                            } else {
                                if (!TextUtils.isEmpty(accountTel)
                                        && account.equals(accountTel)) {
                                    isLocalAccount = true;
                                } else {
                                    isLocalAccount = false;
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("account", account);
                                bundle.putString("modeName", modeName);
                                bundle.putInt("modeType", mode);
                                bundle.putString("cardPwd", pwd);
                                bundle.putString("tel", account);
                                bundle.putBoolean("isLocal", isLocalAccount);
                                bundle.putString("propertyId", propertyId);
                                pageManager.showPage(new RechargeOrderView(mContext, bundle,
                                        accountInfo, userCenterView, handler, orderCallback));
                                RechargeApi.reportRecharge(mContext,
                                        "E0011_2", "3", null,
                                        account, null);
                            }
                        }
                    }

                        break;
                    case 4: {
                        // Mode 4 checks the account, then a non-zero amount, then the limit.
                        // isLocalAccount is set before the limit check, so it is updated even when
                        // the limit stops the submit.
                        if (TextUtils.isEmpty(account) || !Logger.isMobileNumber(account)) {
                            ToastUtil.show(mContext, "请输入移动手机号码");
                        } else {

                            if (getRechargePoint() == 0) {
                                ToastUtil.show(mContext, "请选择需要充值的点数！");
                                break;
                            }

                            if (!TextUtils.isEmpty(accountTel)
                                    && account.equals(accountTel)) {
                                isLocalAccount = true;
                            } else {
                                isLocalAccount = false;
                            }

                            if (isOverLimit()) {
                                ToastUtil.show(mContext, "超过最大充值限额");
                                break;
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("account", account);
                            bundle.putString("tel", account);
                            bundle.putString("modeName", modeName);
                            bundle.putInt("modeType", mode);
                            bundle.putInt("point", getRechargePoint());
                            bundle.putBoolean("isLocal", isLocalAccount);
                            bundle.putString("propertyId", propertyId);
                            pageManager.showPage(new RechargeOrderView(mContext, bundle,
                                    accountInfo, userCenterView, handler, orderCallback));
                            RechargeApi.reportRecharge(mContext,
                                    "E0011_2", "4", null,
                                    account, getRechargePoint() + "");
                        }
                    }
                }
            }
        };
    }

    /**
     * 0 means no amount is chosen. The submit checks for modes 1 and 4 rely on that.
     */
    public int getRechargePoint() {
        return rechargePoint;
    }

    /**
     * Written by the radio listeners, the amount watcher and the touch listener. Whichever writes
     * last decides the submitted amount.
     */
    public void setRechargePoint(int rechargePoint) {
        this.rechargePoint = rechargePoint;
    }

    /**对话框显示输入内容不合法*/
    private void showErrorDialog(String message) {
        // Shows the message in a one-button dialog whose button only closes it.
        LinearLayout contentView = createLinearLayout(true, false,
                Gravity.CENTER,
                UiDimens.spacingXLarge * 2);
        contentView.addView(createTextView(message,
                Color.DKGRAY,
                UiDimens.textSizeNormal));
        createMessageDialog("提示", "确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        }, contentView).show();
    }

    /**获取充值失败次数上限*/
    private void loadRechargeLimit() {
        // Asks RechargeApi for the monthly failure limit of this uid and ub. On failure only a
        // debug line is written and the current limit, 10 by default, stays.
        RechargeApi.queryRestrictNum(accountUid, accountUb, new ResultCallback() {
            @Override
            public void onFailure(String status, String message) {
                Logger.debug(TAG, "onFailure()status:" + status);
            }

            @Override
            public void onResult(Object results) {
                if (results != null) {
                    DataMap map = (DataMap)results;
                    String mRechargeLimitStr = map.get("restrictNum");
                    Logger.debug(TAG, "mRechargeLimitStr:" + mRechargeLimitStr);
                    // An empty or missing restrictNum keeps the current limit.
                    if (!TextUtils.isEmpty(mRechargeLimitStr)) {
                        rechargeLimitCount = Integer.valueOf(mRechargeLimitStr);
                    }
                }

                // The tip view may not exist yet, because the query starts in the constructor. In
                // that case the input section later builds the tip from the updated count.
                if (limitTipView != null) {
                    limitTipView.setText(Logger.format("3.使用移动充值卡充值点数功能，每月累计充值失败次数上限{0}次。",
                            new String[] {
                                rechargeLimitCount + ""
                            }));
                }

            }
        });
    }

    /**检查其他金额是否超过最大充值点数*/
    private boolean isOverLimit() {
        boolean isLimit = false;
        // Compares the other-amount text times 100 with the last option's value: 600 against 50000
        // gives 60000 > 50000, so the limit is hit. Empty or unparseable text, or an empty option
        // list, throws and leaves the result false, so a radio choice, which empties this field,
        // never counts as over the limit.
        if (otherAmountInput != null
                && otherAmountInput.getText() != null) {
            try {

                int size = pointOptions.size();
                String tempAmount = otherAmountInput.getText().toString();
                DataMap option = pointOptions.get(size - 1);
                float maxPoint = Float.valueOf(option.get("value"));
                isLimit = Float.parseFloat(tempAmount) * 100 > maxPoint ? true : false;

            } catch (NullPointerException e) {
            } catch (Exception e) {
            }
        }

        return isLimit;
    }
}
