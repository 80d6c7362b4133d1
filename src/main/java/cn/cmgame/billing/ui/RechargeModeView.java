/*
 * Shows a recharge-method picker. The screen displays the account name and point balance, then one
 * radio option per rechargeOptions entry, each with a "name" and a numeric "value". Portrait uses
 * a single vertical group; landscape splits the options into two column groups that clear each
 * other. Each checked-change listener writes the option's value into selectedOption, which
 * onNextStep reads to choose the next screen. The balance comes either from userInfo "point" or
 * from an async query whose callback posts WHAT_UPDATE_POINT_OK to mHandler. The constructor must
 * run init() before initLayout(), because the layout reads balance and rechargeTitle.
 */
package cn.cmgame.billing.ui;

import static cn.cmgame.billing.util.UiDimens.BASE_HEIGHT;
import static cn.cmgame.billing.util.UiDimens.DIVIDER_COLOR;
import static cn.cmgame.billing.util.UiDimens.FONT_SIZE_14;
import static cn.cmgame.billing.util.UiDimens.FONT_SIZE_16;
import static cn.cmgame.billing.util.UiDimens.FONT_SIZE_18;
import static cn.cmgame.billing.util.UiDimens.LIGHT_GRAY;
import static cn.cmgame.billing.util.UiDimens.SPACING_HUGE;
import static cn.cmgame.billing.util.UiDimens.SPACING_LARGE;
import static cn.cmgame.billing.util.UiDimens.SPACING_MEDIUM;
import static cn.cmgame.billing.util.UiDimens.SPACING_XLARGE;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.RechargeApi;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RechargeModeView extends BaseView {

	/**
	 * Assigned only by buildPortraitLayout, because the landscape layout uses its own local text
	 * view. The handler null-checks it, so a balance update while in landscape changes nothing on
	 * screen.
	 */
	private TextView balanceView;

	// 余额
	private String balance = "0";

	/**
	 * Codes that queryBalance's callback sends to mHandler. Only OK is handled; FAIL falls to the
	 * default branch and does nothing.
	 */
	public final static int WHAT_UPDATE_POINT_OK = 1;
	public final static int WHAT_UPDATE_POINT_FAIL = 2;

	private String TAG = "RechargeModeView";

	private UserCenterView userCenterView;

	private Handler parentHandler;

	private String account;

	private DataMap userInfo;
	/**
	 * When true, init reads the balance from userInfo "point" instead of starting queryBalance.
	 */
	private boolean mIsQuerySuccess;
	

	/**
	 * Read from the market config in init; it stays null if that config is null. When non-empty,
	 * it is shown in red after the option whose value is 2. In landscape it can also cause the
	 * options to be wrapped in a ScrollView.
	 */
	private String rechargeTitle;

	/**
	 * Replaced by the constructor argument only when that argument is non-null and non-empty;
	 * otherwise it stays empty and no option buttons are built.
	 */
	private List<DataMap> rechargeOptions = new ArrayList<DataMap>();

	/**
	 * Created on the thread that constructs the view, so its handleMessage runs on that thread's
	 * Looper, whichever thread the balance callback uses.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case WHAT_UPDATE_POINT_OK:
					if(balanceView!=null){
						// Rebuilds the text from the balance field, which the callback writes
						// before it sends this message.
						balanceView.setText(Logger.format("当前账号余额:{0}点",  new String[]{balance}));
					}
					break;
	
				default:
					break;
			}

		}

	};

	/**
	 * Holds an option's "value", not its list index. Building a layout checks the first button,
	 * whose listener overwrites this with the first option's value.
	 */
	private int selectedOption = 1;

	public int getSelectedOption() {
		return selectedOption;
	}

	public void setSelectedOption(int selectedOption) {
		this.selectedOption = selectedOption;
	}

	private RadioGroup optionGroup;
	
	/** 横屏主面板 */
	private RadioGroup leftOptionGroup;	
	private RadioGroup rightOptionGroup;
	private RadioButton[] optionButtons;
	

	/**
	 * Field assignment, init() and then initLayout() must stay in this order: the layout reads
	 * userInfo, balance and rechargeTitle.
	 */
	public RechargeModeView(Context context, String account,
			UserCenterView userCenterView, Handler parentHandler,
			DataMap userInfo, boolean isQuerySuccess,List<DataMap> rechargeOptions) {
		super(context);
		this.userCenterView = userCenterView;
		this.parentHandler = parentHandler;
		this.account = account;
		this.userInfo = userInfo;
		this.mIsQuerySuccess = isQuerySuccess;
		// Keeps the caller's list object itself, so later changes to that list show in
		// getRechargeOptions and onNextStep.
		if (rechargeOptions != null && rechargeOptions.size() > 0) {
			this.rechargeOptions.clear();
			this.rechargeOptions = rechargeOptions;		
		}
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		init();
		initLayout();
		Logger.debug(TAG, "RechargeModeView.start");
		// Reports event E0011_0 when the screen opens; E0011_1 and E0011_4 follow in onNextStep
		// and onRelease.
		RechargeApi.reportRecharge(context, "E0011_0", null, null, null, null);
	}

	private void init() {
		
		setSelectedOption(1);
		// Without a successful earlier query, balance stays "0" until queryBalance's callback
		// replaces it and posts the update message.
		if(!mIsQuerySuccess){
			queryBalance();
		}else{
			balance = userInfo.get("point");
		}
		
		DataMap marketConfig = RechargeApi.getInstance().getMarketConfig();
		if (marketConfig != null) {
			DataMap personConfig = marketConfig.getNode("rechargetitle");
			// A missing node or a leaf node gives an empty title. A null market config leaves it
			// null, and TextUtils.isEmpty also treats null as empty.
			if (personConfig != null && !personConfig.isLeaf()) {
				rechargeTitle = personConfig.get("rechargetitle");
				
			}else {
				rechargeTitle = "";
			}
		}
		
		
	}

	@Override
	public void initLayout() {
		// Also called again after removeAllViews when the bind-phone dialog is declined, so both
		// builders must only append views.
		if (isLandscape) {
			buildLandscapeLayout();
		} else {
			buildPortraitLayout();
		}
	}

	@Override
	public void buildPortraitLayout() {
		addView(createTopBar());
		addView(createTitleBar("账号充值"));
		addView(createLine(true, DIVIDER_COLOR,SPACING_MEDIUM));
		addView(createSubtitle("选择充值方式", LIGHT_GRAY,
				FONT_SIZE_16, SPACING_MEDIUM));
		LinearLayout mainPanel = createLinearLayout(true, true, Gravity.LEFT, SPACING_HUGE);
		mainPanel.addView(createTextView(
				Logger.format("当前账号:{0}",  new String[]{userInfo.get("name")}),
				Color.BLACK, FONT_SIZE_16));
		balanceView = createTextView(Logger.format("当前账号余额:{0}点",  new String[]{balance}), Color.BLACK,
				FONT_SIZE_16);
		
		
		mainPanel.addView(balanceView);

		LinearLayout optionsPanel = createLinearLayout(true, true, Gravity.LEFT, 0);
		LinearLayout.LayoutParams panelPara = (LinearLayout.LayoutParams) optionsPanel.getLayoutParams();
		panelPara.setMargins(0, SPACING_XLARGE, SPACING_XLARGE, SPACING_XLARGE);
		optionsPanel.setBackgroundDrawable(ToastUtil.createBackground(
				2, 0xffcccccc, 10, Color.WHITE));
		optionGroup = new RadioGroup(mContext);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		optionGroup.setOrientation(RadioGroup.VERTICAL);
		optionGroup.setLayoutParams(params);

		// Each iteration adds one button and, where they apply, a red title line and a separator.
		// Each option's "value" must parse as an int, or Integer.valueOf throws
		// NumberFormatException.
		for (int i = 0; i < getRechargeOptions().size(); i++) {
			DataMap temp = getRechargeOptions().get(i);
			final int optionValue = Integer.valueOf(temp.get("value"));

			RadioButton radioButton = createOptionButton(temp
					.get("name"));
			radioButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked) {
							// Uncheck events reach this listener too, so selection changes only on
							// the check event.
							if (isChecked) {
								buttonView.setChecked(isChecked);
								setSelectedOption(optionValue);
							}

						}

					});

			optionGroup.addView(radioButton);
			if (2==optionValue &&!TextUtils.isEmpty(rechargeTitle)) {

				TextView txt = createTextView(rechargeTitle, Color.RED,
						FONT_SIZE_14);
				txt.setPadding(SPACING_XLARGE, 0, 0, SPACING_MEDIUM);
				optionGroup.addView(txt);

			}
			// Separators go only between entries: three options give two separators.
			if (i != getRechargeOptions().size() - 1) {
				optionGroup.addView(createSeparator());
			}

			// The listener is already attached, so this check sets selectedOption to the first
			// option's value; for example, 3 if the first value is 3, replacing init's 1.
			if (i == 0) {
				radioButton.setChecked(true);
			}

		}
		optionsPanel.addView(optionGroup);
		mainPanel.addView(optionsPanel);

		LinearLayout bottomPanel = createLinearLayout(true, true,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		((LinearLayout.LayoutParams) bottomPanel.getLayoutParams()).weight = 1;
		Button nextButton = createButton("下一步", false, 1, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				onNextStep();
			}
		});
		nextButton.setTextSize(FONT_SIZE_18);
		nextButton.setPadding(0, SPACING_XLARGE, 0, SPACING_XLARGE);
		bottomPanel.addView(nextButton);

		addView(mainPanel);
		addView(bottomPanel);

	}
	
	@Override
	public void buildLandscapeLayout() {
	
		/***** title ****/
		addView(createLandscapeTitleBar("账号充值"));
		addView(createLine(true, DIVIDER_COLOR, SPACING_MEDIUM));
		addView(createSubtitle("选择充值方式", LIGHT_GRAY,FONT_SIZE_16, SPACING_MEDIUM));
		setLayoutParams(new LinearLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		/**** 账号 余额 start*****/
		TextView nameView = createTextView(Logger.format("当前账号:{0}",  new String[]{userInfo.get("name")}),
				Color.BLACK, FONT_SIZE_16);
		TextView username_balance = createTextView(Logger.format("当前账号余额:{0}点",  new String[]{balance}), Color.BLACK,
				FONT_SIZE_16);
		
		LinearLayout nameLayout = createLinearLayout(true, true, Gravity.LEFT,
				SPACING_XLARGE);
		LinearLayout usernameSub = createLinearLayout(false, true, Gravity.LEFT, 0);
		LinearLayout.LayoutParams usernameSubParam = (LinearLayout.LayoutParams) usernameSub
				.getLayoutParams();
		usernameSubParam.weight = 1;

		nameView.setSingleLine();
		nameView.setMaxEms(12);
		usernameSub.addView(nameView);
		LinearLayout balanceSub = createLinearLayout(false, true, Gravity.LEFT, 0);
		LinearLayout.LayoutParams balanceSubParam = (LinearLayout.LayoutParams) balanceSub
				.getLayoutParams();
		balanceSubParam.weight = 1;
		balanceSub.addView(username_balance);
		nameLayout.addView(createRow(
				UiConstants.Alignment.ALIGN_LEFT,
				true, SPACING_XLARGE * 2, usernameSub,
				balanceSub));
		addView(nameLayout);
		/**** 账号 余额 end ****/

		addView(createSeparator());
		int size = getRechargeOptions().size();
		RadioGroup.LayoutParams paramsLeft = new RadioGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsLeft.weight = 1;
		paramsLeft.rightMargin = SPACING_XLARGE * 2;

		leftOptionGroup = new RadioGroup(mContext);
		leftOptionGroup.setOrientation(RadioGroup.VERTICAL);
		leftOptionGroup.setGravity(Gravity.LEFT);
		leftOptionGroup.setLayoutParams(paramsLeft);

		RadioGroup.LayoutParams paramsRight = new RadioGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsRight.weight = 1;

		rightOptionGroup = new RadioGroup(mContext);
		rightOptionGroup.setOrientation(RadioGroup.VERTICAL);
		rightOptionGroup.setGravity(Gravity.RIGHT);
		rightOptionGroup.setLayoutParams(paramsRight);

		optionButtons = new RadioButton[size];

		// the first half of the options goes to the left column, the rest to the right
		int border = size % 2 == 0 ? (size / 2) : (size / 2 + 1);
		for (int i = 0; i < size; i++) {
			DataMap opt = getRechargeOptions().get(i);
			final int optValue = Integer.valueOf(opt.get("value"));
			RadioButton radioButton = createOptionButton(opt.get("name"));
			optionButtons[i] = radioButton;
			radioButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							Logger.debug(TAG, "onCheckedChanged()");
							// The two RadioGroups don't exclude each other, so checking a button
							// in one column clears the other. The tag identifies the column and is
							// set below, before any setChecked call.
							if (buttonView.getTag().equals("0")) {
								rightOptionGroup.clearCheck();
							} else {
								leftOptionGroup.clearCheck();
							}

							if (isChecked) {
								buttonView.setChecked(isChecked);
								setSelectedOption(optValue);
							}

						}

					});
			// Equivalent to i >= border, so indices from border upward go to the right column.
			if (i > border - 1) {
				radioButton.setTag("1");
				rightOptionGroup.addView(radioButton);
			} else {
				radioButton.setTag("0");
				leftOptionGroup.addView(radioButton);
			}

			// The title line is always added to the left group, even when the value-2 option sits
			// in the right column.
			if (2==optValue &&!TextUtils.isEmpty(rechargeTitle)) {
				TextView txt = createTextView(rechargeTitle, Color.RED,FONT_SIZE_14);
				txt.setPadding(SPACING_XLARGE, 0, 0, SPACING_MEDIUM);
				leftOptionGroup.addView(txt);

			}

			// The first option always has tag "0", so checking it clears the right group, which is
			// still empty at this point.
			if (i == 0) {
				radioButton.setChecked(true);
			}

		}

		/**** 充值方式 start ****/
		LinearLayout mainPanel = createLinearLayout(true, true, Gravity.LEFT, 0);
		((LinearLayout.LayoutParams) mainPanel.getLayoutParams()).weight = 1;

		LinearLayout optionsPanel = createLinearLayout(false, true, Gravity.LEFT, SPACING_XLARGE);
		((LinearLayout.LayoutParams) leftOptionGroup.getLayoutParams()).leftMargin = -SPACING_LARGE / 2;
		((LinearLayout.LayoutParams) rightOptionGroup.getLayoutParams()).leftMargin = -SPACING_LARGE / 2;
		optionsPanel.addView(leftOptionGroup);
		optionsPanel.addView(rightOptionGroup);
		mainPanel.addView(optionsPanel);
		/**** 充值方式 end ****/

		
		if(!TextUtils.isEmpty(rechargeTitle)&&BASE_HEIGHT<=480){
			ScrollView mainScrollView = createScrollView();
			mainScrollView.addView(mainPanel);
			addView(mainScrollView);
		}else{
			addView(mainPanel);
		}


		LinearLayout bottomPanel = createLinearLayout(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		// A weight of 0 keeps the bottom panel at its wrapped height, while mainPanel's weight of
		// 1 takes the rest of the height.
		LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
		bottomParam.bottomMargin = SPACING_MEDIUM;
		bottomPanel.setLayoutParams(bottomParam);
		Button nextButton = createButtonWithTextSize("下一步", false, 0.5f,
				FONT_SIZE_18, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onNextStep();

					}
				});
		nextButton.setPadding(0, SPACING_XLARGE, 0, SPACING_XLARGE);
		bottomPanel.addView(nextButton);
		addView(bottomPanel);

	}

	private void onNextStep() {

		// The selected value is reported as a string, for example "2".
		RechargeApi.reportRecharge(mContext, "E0011_1",getSelectedOption()+"", null, null, null);
		
		// Value 1 needs a bound phone number. Without "tel", the dialog is shown and navigation
		// stops here.
		if ( 1 ==   getSelectedOption()) {

			String tel = userInfo.get("tel");
			if (TextUtils.isEmpty(tel)) {
				showBindPhoneDialog();
				return;
			}
		}
		String channelExchange = "";
		// Picks the name of the last option whose value matches the selection. If none matches,
		// channelExchange stays empty.
		for (DataMap dataMap : getRechargeOptions()) {
			if (dataMap.get("value").equals(getSelectedOption()+"")) {
				channelExchange = dataMap.get("name");
			}
		}
		// Values 1 and 4 go through submitRecharge, which first fetches deposit options. Every
		// other value opens RechargeInfoView directly, with null options.
		if(  4 != getSelectedOption() && 1 != getSelectedOption()){
			viewManager.push(new RechargeInfoView(mContext, getSelectedOption(), channelExchange, account, userInfo, userCenterView, parentHandler, null));
		}else {
			submitRecharge(channelExchange);
		}
		
	}

	private RadioButton createOptionButton(String text) {
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RadioButton radioView = new RadioButton(mContext);
		radioView.setText(text);
		radioView.setTextColor(Color.BLACK);
		radioView.setGravity(Gravity.CENTER_VERTICAL);
		radioView.setLayoutParams(params);

		return radioView;
	}

	private void queryBalance() {
		
		ApiClient.queryBalance(
				userInfo.get("uid"),
				userInfo.get("ub"),
				new ResultCallback(){

					@Override
					public void onResult(Object value) {
						// A result that isn't a DataMap is ignored: userInfo, balance and the
						// screen stay unchanged, and no message is sent.
						if (value instanceof DataMap) {
							DataMap dataMap = (DataMap) value;
							String newPoint = dataMap.get("total");
							// Writing the total back into userInfo also updates the map shared
							// with the views that receive userInfo.
							userInfo.set("point", newPoint);
							balance = newPoint;
							getHandler().sendEmptyMessage(WHAT_UPDATE_POINT_OK);
						}
					}

					@Override
					public void onError(String msg,String code) {
						// FAIL has no case in mHandler, so a failed query leaves the shown balance
						// as it was.
						getHandler().sendEmptyMessage(WHAT_UPDATE_POINT_FAIL);
					}
	    });
	}

	@Override
	public android.os.Handler getHandler() {
		return mHandler;
	}

	/**
	 * Changes only the field. The screen shows it after a WHAT_UPDATE_POINT_OK message or a layout
	 * rebuild.
	 */
	public void setmBlance(String blance) {
		balance = blance;
	}

	/**
	 * Replaces the handler that queryBalance's callbacks post to. Set it before the query answers,
	 * or the old handler gets the message.
	 */
	public void setHandler(android.os.Handler mHandler) {
		this.mHandler = mHandler;
	}

	public List<DataMap> getRechargeOptions() {
		return rechargeOptions;
	}

	/**
	 * Doesn't rebuild the buttons, but onNextStep looks up names in the list set here.
	 */
	public void setRechargeOptions(List<DataMap> depositOptions) {
		this.rechargeOptions = depositOptions;
	}

	private void showBindPhoneDialog() {

		LinearLayout contentRoot = createLinearLayout(true, false,
				Gravity.CENTER, SPACING_XLARGE * 2);
		TextView contentView = createTextView("您尚未绑定手机号无法使用话费充值，是否进行手机号绑定？",
				Color.DKGRAY, FONT_SIZE_16);
		contentRoot.addView(contentView);
		createDialog("", "暂不绑定", "绑定", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// "暂不绑定" switches to value 2 and rebuilds. removeAllViews must come first, or
				// initLayout would append a second copy of the screen.
				dismissDialog();
				setSelectedOption(2);
				removeAllViews();
				initLayout();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Binding success has no handler here; binding failure rebuilds this screen in the
				// same way as declining in the dialog.
				BindView bindView = new BindView(mContext, "3", userInfo, null);
				bindView.setBindCallback(new LoginRuleCallback() {
					
					@Override
					public void onSuccess(String cb) {
						
					}
					
					@Override
					public void onFailure(String cb) {
						setSelectedOption(2);
						removeAllViews();
						initLayout();
					}
				});
				viewManager.push(bindView);
				dismissDialog();
			}
		}, contentRoot).show();
	}
	
	private void submitRecharge(final String channelExchange) {
		
		// The progress indicator is hidden in both callbacks, on success and on error.
		showProgress("正在处理...", false);
		
		
		RechargeApi.queryDepositOptions(new ResultCallback(){

			@Override
			public void onResult(Object value) {
				hideProgress();
				if (value instanceof DataMap) {
					DataMap result = (DataMap) value;
					DataMap depositOptionsNode = result.getNode("depositoptions");
					// getSelectedOption is read when the response arrives, not when the request is
					// sent, and the "depositoptions" node becomes the option list passed on.
					viewManager.push(new RechargeInfoView(mContext, getSelectedOption(), channelExchange, account, userInfo, userCenterView, parentHandler, depositOptionsNode.toList()));
				}
				
			}

			@Override
			public void onError(String msg, String code) {
				hideProgress();
				// The toast shows the error code, not the message text.
				ToastUtil.showToast(mContext, code);
			}
			
		});
		
	}
	

	@Override
	protected void onRelease() {
		super.onRelease();
		// Reports event E0011_4 when this view is released, after BaseView's own release.
		RechargeApi.reportRecharge(mContext, "E0011_4", null, null, null, null);

	}
	
	@Override
	public void finish() {
		super.finish();

		Logger.debug(TAG, "RechargeModeView.finish()");

	}

}
