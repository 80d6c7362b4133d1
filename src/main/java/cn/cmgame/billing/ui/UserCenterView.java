/*
 * Builds the account-center panel inside a billing dialog: avatar and nickname with inline
 * editing, point balance with a recharge button, bound account rows, an activity list, a grid of
 * menu entries and a logout button. The constructor reads cached user data and draws at once, then
 * a background thread queries account details and, when not yet known, the point balance. Network
 * callbacks post results to mHandler, which updates the shared fields (phone, email, accountName,
 * point, activityList) and calls refreshView, which throws away every child and rebuilds the
 * layout from those fields. Sub-screens are pushed onto parentDialog through openSubView, and the
 * broadcast receiver registered in the constructor is released in finish.
 */
package cn.cmgame.billing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.DataPlanApi;
import cn.cmgame.billing.data.GameRecommender;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.data.RechargeApi;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.billing.util.FeatureUtil;
import cn.cmgame.billing.util.ImageLoader;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.layout.UiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用户中心界面
 */
public class UserCenterView extends BaseView {

	/**
	 * True when the point balance is already known. It decides whether loadUserData reads "point"
	 * from userInfo or the background thread queries it. It is passed on to RechargeModeView, and
	 * updatePoint sets it once a query answers.
	 */
	private boolean mIsQuerySuccess = false;

	private ImageView editIcon;
	/**
	 * Column count of the menu grid, set by buildMenuGrid: 2 in landscape, 3 in portrait.
	 */
	private int count;
	/**
	 * Items of the grid currently being built; buildMenuGrid clears and refills it on every
	 * rebuild, so each TextView is attached to only one row.
	 */
	private List<View> menuViews = new ArrayList<View>();
	private TextView nicknameView;
	private TextView balanceView;
	private TextView phoneView;
	private TextView emailView;
	private Button phoneBindButton;
	private Button emailBindButton;
	private EditText nicknameEdit;
	/**
	 * Current user record from getUserInfo; its "uid" and "ub" values go with every request this
	 * view makes, and changeNickname and updatePoint write back into it.
	 */
	private DataMap userInfo;
	/**
	 * Account entries from the last account query; fetchAccountInfo replaces its contents and the
	 * WHAT_UPDATE_ACCOUNT_OK case reads them.
	 */
	private List<DataMap> accountList = new ArrayList<DataMap>();
	/**
	 * An empty or null phone or email means that account is shown as not bound; an empty phone
	 * also blocks the transaction-details menu.
	 */
	private String nickname, phone, email;
	private String accountName;

	/** 是否已经加载账户列表 */
	private boolean accountsLoaded = false;

	/**
	 * Message codes for mHandler. WHAT_UPDATE_POINT_FAIL, sent when the point query fails, has no
	 * case of its own and ends in default.
	 */
	public static final int WHAT_UPDATE_ACCOUNT_OK = 0;
	public static final int WHAT_UPDATE_PHONE = 1;
	public static final int WHAT_UPDATE_MAIL = 2;
	public static final int WHAT_UPDATE_SOFTKEYBOARD = 3;
	public static final int WHAT_UPDATE_POINT_OK = 5;
	public static final int WHAT_UPDATE_POINT_FAIL = 6;

	/**
	 * Created without a Looper argument, so it runs on the thread that built the view; network
	 * callbacks post here so the widgets are rebuilt on that thread and not inside the callback.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Maps each account entry by type: "1" is the personal account name, "3" the phone,
			// "2" the email. A later entry of the same type overwrites an earlier one; for
			// example, a list with one type "3" entry sets only phone and leaves email as it was.
			case WHAT_UPDATE_ACCOUNT_OK:
				if (accountList != null) {
					for (DataMap account : accountList) {
						if ("1".equals(account.get("accounttype"))) {
							accountName = account.get("accountname");
						}
						if ("3".equals(account.get("accounttype"))) {
							phone = account.get("accountname");
						}
						if ("2".equals(account.get("accounttype"))) {
							email = account.get("accountname");
						}
					}
					// Set before the rebuild so the bind buttons built by refreshView become
					// visible.
					accountsLoaded = true;
					refreshView();
				}
				break;
			// Sent with the new phone in msg.obj, which must not be null, followed by a full
			// rebuild.
			case WHAT_UPDATE_PHONE:
				phone = msg.obj.toString();
				refreshView();
				break;
			case WHAT_UPDATE_MAIL:
				// Stores the address and rebuilds the view so that the email row shows it.
				email = msg.obj.toString();
				refreshView();
				break;
			// Second half of the portrait keyboard sequence: focus is requested here, on the
			// handler's thread, after the timer has asked for the keyboard.
			case WHAT_UPDATE_SOFTKEYBOARD:
				nicknameEdit.requestFocus();
				break;
			// Reads back the value updatePoint just stored in userInfo; an empty string gives -1,
			// which the balance row shows as blank.
			case WHAT_UPDATE_POINT_OK:
				String point = userInfo.get("point");
				setCurrentPoint(!TextUtils.isEmpty(point) ? Integer
						.valueOf(point) : -1);
				refreshView();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Recharge choices cached after the first successful fetchRechargeOptions; while null or
	 * empty, every recharge tap fetches them again.
	 */
	private List<DataMap> rechargeOptions;
	/**
	 * Point balance, or -1 when unknown; only values above -1 are printed in the balance row.
	 */
	private int point = -1;
	/**
	 * Receives 1009 after a nickname change and 1003 after logout; when it is null, logout reports
	 * through extendDetailView instead.
	 */
	private Handler parentHandler;
	// 活动折扣信息
	private DataMap cardMarket;
	private List<DataMap> activityList = new ArrayList<DataMap>();
	/**
	 * Bytes of downloaded activity icons, keyed by the activity's position in activityList.
	 */
	private Map<Integer, byte[]> imageCache = new HashMap<Integer, byte[]>();
	/**
	 * Fallback icons for activities at positions 0 to 2 that have no icon address.
	 */
	private String[] defaultIcons = { "gc_recommend_flow_two",
			"gc_recommend_flow_two", "gc_recommend_flow_two" };
	private String gameCode;
	/**
	 * Second logout target, used only when parentHandler is null.
	 */
	private ExtendDetailView extendDetailView;

	/**
	 * The panel width is a fixed share of the screen: 0.875 in landscape, 0.8333333 in portrait.
	 * For example a 1080-pixel portrait width gives (int) 899.99996 = 899, and a 1920-pixel
	 * landscape width gives 1680.
	 */
	public UserCenterView(Context context, boolean querySuccess,
			String gameCode, Handler handler, ExtendDetailView extendDetail) {
		super(context);
		this.mIsQuerySuccess = querySuccess;
		this.gameCode = gameCode;
		this.parentHandler = handler;
		this.extendDetailView = extendDetail;

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);

		int width;
		if (isLandscape) {
			// 横屏时，整个宽度的7/8
			width = (int) (UiDimens.screenWidth * 0.875f);
		} else {
			width = (int) (UiDimens.screenWidth * 0.8333333f);
		}

		setLayoutParams(new LayoutParams(width,
				LayoutParams.MATCH_PARENT));
		// Any broadcast with this action closes the customer-service dialog; finish unregisters
		// the receiver.
		mContext.registerReceiver(onlineServiceReceiver, new IntentFilter(
				"destort_onlineservice"));
		// Runs last, after the fields and layout parameters are set, because it draws the first
		// layout and starts the network thread.
		loadUserData();
	}

	/**
	 * Delegates with a null handler and null detail view, so the first build runs with
	 * parentHandler still null. Click listeners read the field only when tapped, so they see the
	 * handler assigned afterwards.
	 */
	public UserCenterView(Context context, boolean querySuccess,
			String gameCode, Handler handler) {
		this(context, querySuccess, gameCode, null, null);
		this.parentHandler = handler;
		mContext.registerReceiver(onlineServiceReceiver, new IntentFilter(
				"destort_onlineservice"));
	}

	/**
	 * Without user info it returns before any layout is built, and no query starts. Otherwise it
	 * draws from cached data first and then fetches fresh data on a worker thread.
	 */
	private void loadUserData() {
		if (getUserInfo() == null) {
			return;
		}
		userInfo = getUserInfo();
		nickname = userInfo.get("nickname");
		// When the caller already queried points, the stored "point" string is used; an empty one
		// gives -1.
		if (mIsQuerySuccess) {
			String point = userInfo.get("point");
			setCurrentPoint(!TextUtils.isEmpty(point) ? Integer.valueOf(point)
					: -1);
		}
		// cardMarket is kept only when the market config has a non-leaf "cardMarket" child; it
		// controls the sale badge and the recharge-market activity.
		DataMap marketConfig = RechargeApi.getInstance().getMarketConfig();
		if (marketConfig != null) {
			DataMap node = marketConfig.getChild("cardMarket");
			this.cardMarket = (node == null || node.isLeaf()) ? null : node;
		}
		// 更新布局
		refreshView();
		// The account query always runs; the point query runs only when the balance was not
		// supplied. Both answer through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchAccountInfo();
				if (!mIsQuerySuccess) {
					fetchPointBalance();
				}
			}
		}).start();

	}

	/**
	 * 获取当前用户信息，优先使用登录后的用户信息
	 */
	private DataMap getUserInfo() {
		DataMap localInfo = LoginManager.loadLocalUser(mContext);
		DataMap loginInfo = LoginManager.getAvailableUserInfo();
		if (loginInfo == null) {
			loginInfo = localInfo;
		}
		return loginInfo;
	}

	/**
	 * 重新布局
	 */
	@Override
	public void refreshView() {
		this.removeAllViews();
		if (isLandscape) {
			buildLandscapeLayout();
		} else {
			buildPortraitLayout();
		}
	}

	@Override
	public void buildPortraitLayout() {
		addView(buildHeader());
		// 创建中间的用户中心文字条
		addView(buildPortraitTitle("和游戏账号中心"));

		// 创建分隔线
		addView(createSpacer(true, UiDimens.titleLineColor, UiDimens.margin));
		LinearLayout content = buildPortraitContent();
		addView(content);
	}

	@Override
	public void buildLandscapeLayout() {
		// 创建中间的用户中心文字条
		addView(buildLandscapeTitle("和游戏账号中心"));
		// 创建分隔线
		addView(createSpacer(true, UiDimens.titleLineColor, UiDimens.spacingSmall));
		// 创建2列布局
		LinearLayout content = buildLandscapeContent();
		addView(content);
	}

	/**
	 * 创建横屏布局
	 */
	private LinearLayout buildLandscapeContent() {
		final int gravity = Gravity.LEFT;
		final LinearLayout root = createLinearLayout(true, true, gravity, 0);
		root.setPadding(0, UiDimens.margin, 0, 0);
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		LinearLayout left = createLinearLayout(true, true, gravity, 0);
		((LayoutParams) left.getLayoutParams()).weight = 1;
		final LinearLayout leftRoot = createLinearLayout(false, true,
				Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0);

		LinearLayout leftLeft = createLinearLayout(true, true, gravity, 0);
		((LayoutParams) leftLeft.getLayoutParams()).weight = 7;

		LinearLayout lbot = createLinearLayout(false, true, gravity, 0);
		lbot.addView(buildAvatarNicknameRow());

		leftLeft.addView(lbot);
		leftLeft.addView(buildAccountInfoScroll());

		LinearLayout rightLeft = createLinearLayout(true, true, Gravity.RIGHT, 0);
		((LayoutParams) rightLeft.getLayoutParams()).leftMargin = UiDimens.margin;
		((LayoutParams) rightLeft.getLayoutParams()).weight = 9;

		ScrollView scroll = createScaledScrollView(0.8f);

		scroll.addView(buildMenuGrid());
		rightLeft.addView(scroll);

		leftRoot.addView(leftLeft);
		leftRoot.addView(rightLeft);

		left.addView(leftRoot);
		root.addView(left);
		root.addView(createSpacer(true, 0, UiDimens.spacingMedium));
		if (!BillingCore.isLogoutHidden()) {
			root.addView(buildLogoutButton());
		}

		return root;
	}

	/**
	 * 构造头像和昵称布局
	 */
	private LinearLayout buildAvatarNicknameRow() {
		LinearLayout top = createLinearLayout(false, true, Gravity.LEFT, 0);
		top.setPadding(UiDimens.margin, 0, UiDimens.margin, 0);
		ImageView avatar = createImageView("gc_default_icon", UiDimens.avatarSize, UiDimens.avatarSize);
		// The default icon stays unless LoginManager has a user bitmap, which is reshaped into an
		// avatar.
		Bitmap bitmap = LoginManager.getInstance().getUserIcon();
		if (bitmap != null) {
			avatar.setImageBitmap(ToastUtil.toAvatarBitmap(mContext, bitmap));
		}

		// 中间昵称和编辑按钮
		LinearLayout middle = createLinearLayout(false, true, Gravity.CENTER_VERTICAL, 0);

		// An empty nickname shows the placeholder text instead.
		nicknameView = createTextView(TextUtils.isEmpty(nickname) ? "请设置昵称" : nickname,
				UiDimens.nicknameColor, UiDimens.textSizeLarge);
		nicknameView.setSingleLine(true);
		nicknameView.setMaxEms(7);
		LayoutParams lp = new LayoutParams(UiDimens.lineHeight * 5, UiDimens.margin * 2);
		nicknameEdit = new EditText(mContext);
		nicknameEdit.setPadding(UiDimens.editPadding, 0, UiDimens.editPadding, 0);
		nicknameEdit.setTextSize(UiDimens.textSizeNormal);
		nicknameEdit.setLayoutParams(lp);
		nicknameEdit.setBackgroundDrawable(BorderedShapeDrawable
				.createPresetDrawable(4));
		nicknameEdit.setSingleLine();
		// Typed nicknames are capped at 11 characters.
		nicknameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				11) });
		nicknameEdit.setTextColor(UiDimens.textColorDark);
		nicknameEdit.setVisibility(View.GONE);

		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp2.leftMargin = UiDimens.margin;
		editIcon = createIcon("gc_center_edit");
		editIcon = (null == editIcon) ? new ImageView(mContext) : editIcon;
		editIcon.setLayoutParams(lp2);
		// One icon toggles between modes. In edit mode, saving an empty or unchanged name just
		// switches back without a request; a different name goes to changeNickname, whose success
		// rebuilds the view. In display mode it switches to the edit box and the save icon.
		editIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String editNick = nicknameEdit.getText().toString();
				if (nicknameEdit.getVisibility() == View.VISIBLE) {
					if (TextUtils.isEmpty(editNick) || editNick.equals(nickname)) {
						editIcon.setImageDrawable(getDrawable("gc_center_edit"));
						nicknameView.setVisibility(View.VISIBLE);
						nicknameEdit.setVisibility(View.GONE);
					} else {
						changeNickname(editNick);
					}
				} else {
					editIcon.setImageDrawable(getDrawable("gc_center_save"));
					nicknameView.setVisibility(View.GONE);
					nicknameEdit.setVisibility(View.VISIBLE);
					// The nickname field itself is shortened, so it also becomes the baseline for
					// the unchanged check and what later rebuilds show. For example a 15-character
					// name becomes its first 10 characters; saving that untouched text then just
					// returns to display mode.
					if (nickname != null && nickname.length() > 11) {
						// 默认超12个字符 显示10个字符
						nickname = nickname.substring(0, 10);
					}
					nicknameEdit.setText(nickname);
					nicknameEdit.setSelection(nicknameEdit.getText().length());
					nicknameEdit.requestFocus();
				}
			}
		});

		// 添加到中间的布局
		middle.addView(nicknameView);
		middle.addView(nicknameEdit);
		middle.addView(editIcon);

		top.addView(avatar);

		// The balance row goes in a weight-1 block with bottom gravity, so it sits at the bottom
		// of the space beside the avatar.
		LinearLayout top2 = createLinearLayout(true, true, Gravity.LEFT, 0);
		((LayoutParams) top2.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
		top2.setPadding(UiDimens.spacingMedium, 0, 0, 0);
		top2.addView(middle);

		LinearLayout bottom = createLinearLayout(true, true, Gravity.BOTTOM, 0);
		bottom.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1));
		bottom.addView(buildBalanceRow());
		top2.addView(bottom);
		top.addView(top2);
		return top;
	}

	/**
	 * 构造余额布局
	 */
	private RelativeLayout buildBalanceRow() {
		// 创建中间的余额文字条
		String value = (point > -1) ? ToastUtil.formatColoredText(point + "点", UiDimens.pointColor, false, false) : ToastUtil.formatColoredText("", UiDimens.pointColor, false, false);
		String balance = UiDimens.sDpi <= 1 ? "余额：{0}" : "账号余额：{0}";
		balanceView = createFormattedTextView(balance, Color.GRAY, UiDimens.textSizeNormal, new String[] { value });
		balanceView.setTextColor(UiDimens.textColorDark);
		RelativeLayout.LayoutParams balanceLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		balanceLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		balanceLp.addRule(RelativeLayout.CENTER_VERTICAL);
		balanceView.setLayoutParams(balanceLp);

		// 创建充值按钮
		float widthPercent = isLandscape ? 0.1f : 0.2f;
		Button recharge = createButton("充值",
				widthPercent,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The first tap fetches the recharge options and opens the recharge screen
						// from the callback; later taps reuse the cached list.
						if (null == rechargeOptions || rechargeOptions.isEmpty()) {
							// 请求充值配置
							fetchRechargeOptions();
						} else {
							openSubView(new RechargeModeView(mContext, gameCode, UserCenterView.this, parentHandler, userInfo, mIsQuerySuccess, rechargeOptions));
						}
					}
				});
		recharge.setTextSize(UiDimens.textSizeNormal);
		recharge.setPadding(0, UiDimens.paddingSmall, 0, UiDimens.paddingSmall);

		// Computes the same share again for the RelativeLayout params, which replace whatever
		// createButton set.
		widthPercent = !isLandscape ? 0.2f : 0.1f;
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				(int) (UiDimens.screenWidth * widthPercent),
				LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		recharge.setLayoutParams(rlp);

		RelativeLayout bottom = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams rlp_b = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp_b.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottom.setLayoutParams(rlp_b);
		bottom.addView(balanceView);
		bottom.addView(recharge);
		ImageView rechargeSaleIcon = createIcon("gc_recharge_sale");
		if (null != rechargeSaleIcon && this.cardMarket != null) {
			RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
					-2, -2);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rechargeSaleIcon.setLayoutParams(vlp);
			bottom.addView(rechargeSaleIcon);
		}
		return bottom;
	}

	/**
	 * 创建九宫格菜单布局
	 */
	private LinearLayout buildMenuGrid() {
		menuViews.clear();
		// 准备菜单数据
		TextView onlineService;// 在线客服
		TextView marketing;// 交易明细
		TextView recharge;// 充值
		TextView commonProblem;// 常见问题
		TextView gameShare;// 游戏分享
		TextView safeSet;// 安全设置
		TextView about;

		Drawable onlineServiceIcon = getDrawable("gc_center_online_service");
		onlineService = createMenuItem("在线客服", onlineServiceIcon);
		onlineService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks network first and shows the no-network dialog if it is missing. Without a
				// logged-in user carrying an identityid, a login screen opens in a ServiceDialog
				// and customer service opens only after login succeeds; login errors are ignored.
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					WithoutInternetView netRequired = new WithoutInternetView(
							mContext, null);
					netRequired.showDialog();
					return;
				}
				if (null == LoginManager.getAvailableUserInfo()
						|| TextUtils.isEmpty(LoginManager
								.getAvailableUserInfo().get("identityid"))) {
					LoginAccountView luv = new LoginAccountView(mContext,
							new ResultCallback() {
								@Override
								public void onResult(Object result) {
									openCustomerService();
								}

								@Override
								public void onError(String errorCode,
										String errorMsg) {
								}
							});
					ServiceDialog.showView(mContext, luv, true);
				} else {
					openCustomerService();
				}
			}
		});
		Drawable transactionIcon = getDrawable("gc_center_transaction_details");
		// 交易信息
		marketing = createMenuItem("交易明细", transactionIcon);
		marketing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Transaction details need a bound phone, which comes from the account query or
				// from a bind screen.
				if (TextUtils.isEmpty(phone)) {
					showMessageDialog("抱歉,您还没有认证手机号,无法进行\"交易信息\"和\"点数充值\"操作!请先完成手机号码认证");
				} else {
					TransactionDetailsView detailView = new TransactionDetailsView(
							mContext, phone);
					openSubView(detailView);
				}
			}
		});

		// A RelativeLayout wraps the recharge entry so the sale badge can overlap its top right
		// corner; the wrapper, not the TextView, goes into the grid.
		RelativeLayout rechargeGroup = new RelativeLayout(mContext);
		rechargeGroup.setGravity(Gravity.CENTER);
		Drawable rechargeIcon = getDrawable("gc_center_recharge");
		// 我要充值
		recharge = createMenuItem("充值", rechargeIcon);
		recharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == rechargeOptions || rechargeOptions.isEmpty()) {
					// 请求充值配置
					fetchRechargeOptions();
				} else {
					openSubView(new RechargeModeView(mContext, gameCode, UserCenterView.this, parentHandler, userInfo, mIsQuerySuccess, rechargeOptions));
				}
			}
		});
		LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		recharge.setLayoutParams(rLp);
		ImageView rechargeSaleIcon = createIcon("gc_recharge_sale");
		if (null != rechargeSaleIcon && this.cardMarket != null) {
			RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
					-2, -2);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			vlp.rightMargin = UiDimens.margin;
			rechargeGroup.addView(rechargeSaleIcon, vlp);
		}
		rechargeGroup.addView(recharge);

		Drawable helpIcon = getDrawable("gc_center_help");
		// 常见帮助
		commonProblem = createMenuItem("常见问题", helpIcon);
		commonProblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonProblemView problemView = new CommonProblemView(mContext);
				openSubView(problemView);
			}
		});
		Drawable shareIcon = getDrawable("gc_center_gameshare");
		// 游戏分享
		gameShare = createMenuItem("游戏分享", shareIcon);
		gameShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share event is reported on every tap, before any data check. When share data
				// is needed it is loaded behind a progress dialog; on error only the progress is
				// hidden.
				GameRecommender.reportShareEvent(mContext, "2", null);
				if (!FeatureUtil.needsShareData(mContext)) {
					openSubView(new ShareView(mContext, 1, null, "2"));
				} else {
					showProgress("正在加载分享数据,请稍后", true);
					FeatureUtil.loadShareData(mContext,
							new ResultCallback() {
								@Override
								public void onResult(Object result) {
									hideProgress();
									openSubView(new ShareView(mContext, 1, null, "2"));
								}

								@Override
								public void onError(String errorCode, String errorMsg) {
									hideProgress();
								}
							});
				}
			}
		});
		Drawable safeSetIcon = getDrawable("gc_center_safely");
		// 安全设置
		safeSet = createMenuItem("安全设置", safeSetIcon);
		safeSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SecuritySetView set = new SecuritySetView(mContext, userInfo,
						parentHandler);
				openSubView(set);
			}
		});
		Drawable aboutIcon = getDrawable("gc_center_about");
		about = createMenuItem("关于", aboutIcon);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutCMGameView view = new AboutCMGameView(mContext);
				openSubView(view);
			}
		});

		// 开启了在线客服的功能，才显示本菜单
		if (FeatureUtil.isOnlineServiceEnabled(mContext) && (onlineServiceIcon != null)) {
			menuViews.add(onlineService);
		}
		if (transactionIcon != null) {
			menuViews.add(marketing);
		}
		if (rechargeIcon != null) {
			menuViews.add(rechargeGroup);
		}
		if (helpIcon != null) {
			menuViews.add(commonProblem);
		}
		if (FeatureUtil.isGameShareEnabled(mContext)
				&& (shareIcon != null)) {
			menuViews.add(gameShare);
		}
		if (safeSetIcon != null) {
			menuViews.add(safeSet);
		}
		if (aboutIcon != null) {
			menuViews.add(about);
		}

		int height = UiDimens.menuItemHeight;
		int width;
		// Portrait uses three columns over the full width; landscape uses two in a block 35% of
		// screen width.
		count = isLandscape ? 2 : 3;
		if (isLandscape) {
			// 横屏两列
			width = (int) (UiDimens.screenWidth * 0.35f);
		} else {
			// 竖屏三列
			width = LayoutParams.MATCH_PARENT;
		}

		LinearLayout menuGrid = createLinearLayout(true, true, Gravity.CENTER, UiDimens.spacingSmall);
		menuGrid.removeAllViews();
		menuGrid.setLayoutParams(new LayoutParams(width,
				LayoutParams.WRAP_CONTENT));
		int total = menuViews.size();
		// Rounds up: seven entries with three columns give 7 / 3 + 1 = 3 rows.
		int rows = (total % count == 0) ? total / count : total / count + 1;

		for (int i = 0; i < rows; i++) {
			LinearLayout menuRow = createLinearLayout(false, true, Gravity.CENTER, 0);
			menuRow.removeAllViews();
			for (int j = 0; j < count; j++) {
				int index = count * i + j;
				View child;
				// Placeholders fill the empty cells of the last row so every real entry keeps the
				// same width as in full rows.
				if (index >= menuViews.size()) {
					child = new View(mContext);
					child.setVisibility(View.INVISIBLE);
				} else {
					child = menuViews.get(index);
				}

				// The child is added before its params are read because LinearLayout gives or
				// converts params to LinearLayout.LayoutParams on add, which the casts below rely
				// on for the wrapper and placeholders. Width 0 with weight 1/count gives equal
				// cells, about 0.333 each in portrait.
				menuRow.addView(child);
				((LinearLayout.LayoutParams) child.getLayoutParams()).height = height;
				((LinearLayout.LayoutParams) child.getLayoutParams()).width = 0;
				((LinearLayout.LayoutParams) child.getLayoutParams()).weight = 1f / count;
			}
			menuGrid.addView(menuRow);
		}

		return menuGrid;
	}

	/**
	 * 构造竖屏布局
	 */
	private LinearLayout buildPortraitContent() {
		LinearLayout content = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1));

		LinearLayout linearLayout = createLinearLayout(true, true,
				Gravity.LEFT, 0);

		LinearLayout first = createLinearLayout(true, true, Gravity.CENTER, 0);
		first.setPadding(UiDimens.margin, UiDimens.margin, UiDimens.margin, 0);
		ImageView avatar = createImageView("gc_default_icon", UiDimens.avatarSize, UiDimens.avatarSize);
		Bitmap bitmap = LoginManager.getInstance().getUserIcon();
		if (bitmap != null) {
			avatar.setImageBitmap(ToastUtil.toAvatarBitmap(mContext, bitmap));
		}

		RelativeLayout middleLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams mLp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		middleLayout.setLayoutParams(mLp);

		nicknameView = createTextView(TextUtils.isEmpty(nickname) ? "请设置昵称" : nickname,
				UiDimens.nicknameColor, UiDimens.textSizeLarge);
		nicknameView.setGravity(Gravity.CENTER);
		nicknameView.setSingleLine(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, UiDimens.margin * 2);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nicknameView.setMaxEms(6);
		nicknameView.setLayoutParams(lp);
		// The ids 1 and 2 are what the edit icon's RIGHT_OF rule anchors to, so the icon can
		// follow whichever of nicknameView or nicknameEdit is showing.
		nicknameView.setId(1);
		RelativeLayout.LayoutParams editLp = new RelativeLayout.LayoutParams(UiDimens.lineHeight * 5, UiDimens.margin * 2);
		editLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nicknameEdit = new EditText(mContext);
		nicknameEdit.setPadding(UiDimens.editPadding, 0, UiDimens.editPadding, 0);
		nicknameEdit.setTextSize(UiDimens.textSizeNormal);
		nicknameEdit.setLayoutParams(editLp);
		nicknameEdit.setBackgroundDrawable(BorderedShapeDrawable
				.createPresetDrawable(4));
		nicknameEdit.setSingleLine();
		nicknameEdit.setId(2);
		nicknameEdit.setTextColor(UiDimens.textColorDark);
		nicknameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				11) });

		nicknameEdit.setVisibility(View.GONE);

		final RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				UiDimens.margin * 2);
		iconLp.addRule(RelativeLayout.RIGHT_OF, 1);
		iconLp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		iconLp.leftMargin = UiDimens.margin;
		editIcon = createIcon("gc_center_edit");
		editIcon = (null == editIcon) ? new ImageView(mContext) : editIcon;
		editIcon.setLayoutParams(iconLp);
		// Works like the landscape toggle, and also moves the icon's anchor between the text (id
		// 1) and the edit box (id 2) and opens the keyboard.
		editIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String symbol = nicknameEdit.getText().toString();
				if (nicknameEdit.getVisibility() == View.VISIBLE) {
					if (TextUtils.isEmpty(symbol) || symbol.equals(nickname)) {
						editIcon.setImageDrawable(getDrawable("gc_center_edit"));
						// addRule replaces the earlier RIGHT_OF anchor; setting the params again
						// makes the layout use the change.
						iconLp.addRule(RelativeLayout.RIGHT_OF, 1);
						editIcon.setLayoutParams(iconLp);

						nicknameView.setVisibility(View.VISIBLE);
						nicknameEdit.setVisibility(View.GONE);
					} else {
						changeNickname(symbol);
					}
				} else {
					editIcon.setImageDrawable(getDrawable("gc_center_save"));
					iconLp.addRule(RelativeLayout.RIGHT_OF, 2);
					editIcon.setLayoutParams(iconLp);
					nicknameView.setVisibility(View.GONE);
					nicknameEdit.setVisibility(View.VISIBLE);
					if (nickname != null && nickname.length() > 11) {
						// 默认超12个字符 显示10个字符
						nickname = nickname.substring(0, 10);
					}
					nicknameEdit.setText(nickname);
					nicknameEdit.setSelection(nicknameEdit.getText().length());

					// 500 ms after the tap the timer thread asks the input method for the
					// keyboard, and mHandler requests focus 500 ms after that, about one second
					// after the tap.
					new Timer().schedule(new TimerTask() {

						@Override
						public void run() {
							// 显示输入法
							InputMethodManager imm = (InputMethodManager) nicknameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(nicknameEdit, 0);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
							mHandler.sendEmptyMessageDelayed(
									WHAT_UPDATE_SOFTKEYBOARD, 500);
						}
					}, 500);
				}
			}
		});

		middleLayout.addView(nicknameView);
		middleLayout.addView(nicknameEdit);
		middleLayout.addView(editIcon);

		first.addView(avatar);
		first.addView(createSpacer(true, 0, UiDimens.spacingSmall));
		first.addView(middleLayout);
		linearLayout.addView(first);

		// 创建中间的余额文字条
		String value = (point > -1) ? ToastUtil.formatColoredText(point + "点", UiDimens.pointColor, false, false) : ToastUtil.formatColoredText("", UiDimens.pointColor, false, false);
		String balance = "账号余额：{0}";
		RelativeLayout.LayoutParams balanceLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		balanceLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		balanceLp.addRule(RelativeLayout.CENTER_VERTICAL);
		balanceView = createFormattedTextView(balance, Color.GRAY, UiDimens.textSizeNormal, new String[] { value });
		balanceView.setLayoutParams(balanceLp);

		// 创建充值按钮
		float widthPercent = isLandscape ? 0.1f : 0.2f;
		Button recharge = createButton("充值",
				widthPercent,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null == rechargeOptions || rechargeOptions.isEmpty()) {
							// 请求充值配置
							fetchRechargeOptions();
						} else {
							openSubView(new RechargeModeView(mContext, gameCode, UserCenterView.this, parentHandler, userInfo, mIsQuerySuccess, rechargeOptions));
						}
					}
				});
		recharge.setTextSize(UiDimens.textSizeNormal);
		recharge.setPadding(0, UiDimens.paddingSmall, 0, UiDimens.paddingSmall);

		widthPercent = !isLandscape ? 0.2f : 0.1f;
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				(int) (UiDimens.screenWidth * widthPercent),
				LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		recharge.setLayoutParams(rlp);

		RelativeLayout bottom = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams rlp_b = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				UiDimens.lineHeight + UiDimens.margin);
		bottom.setLayoutParams(rlp_b);
		bottom.setPadding(UiDimens.margin, 0, UiDimens.margin, 0);
		bottom.addView(balanceView);
		bottom.addView(recharge);
		ImageView rechargeSaleIcon = createIcon("gc_recharge_sale");

		if (null != rechargeSaleIcon && this.cardMarket != null) {
			RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
					-2, -2);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rechargeSaleIcon.setLayoutParams(vlp);
			bottom.addView(rechargeSaleIcon);
		}

		linearLayout.addView(bottom);

		ScrollView scroll = createScrollView();

		// Activities appear only when the last account query returned some; the personal-account
		// row appears only when accountName is set.
		if (activityList != null && activityList.size() > 0) {
			linearLayout.addView(buildDivider());
			LinearLayout iv = buildActivityList();
			linearLayout.addView(iv);
		}

		if (!TextUtils.isEmpty(accountName)) {
			linearLayout.addView(buildDivider());
			String ban = "个性帐号：{0}";
			String account = Logger.format(ban,
					new String[] { accountName });
			linearLayout.addView(buildRowContainer(createTextView(account, Color.GRAY, UiDimens.textSizeNormal)));
		}
		linearLayout.addView(buildDivider());
		// An unbound phone shows a placeholder and a bind button. The button stays hidden until
		// the account query has answered, because before that an empty phone may only mean it has
		// not loaded yet.
		if (TextUtils.isEmpty(phone)) {
			String ban = "手机号：{0}";
			String account = Logger.format(ban,
					new String[] { "尚未绑定" });
			String bind = "绑定";
			phoneView = createTextView(account, Color.GRAY, UiDimens.textSizeNormal);
			phoneBindButton = createButton(bind,
					isLandscape ? 0.1f : 0.2f,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Type "3" matches the phone account type. The bind screen gets
							// mHandler, whose WHAT_UPDATE_PHONE case expects the new phone in
							// msg.obj.
							BindView view = new BindView(mContext, "3", userInfo, null);
							view.setHandler(false, mHandler);
							openSubView(view);
						}
					});
			phoneBindButton.setTextSize(UiDimens.textSizeNormal);
			phoneBindButton.setPadding(0, UiDimens.paddingSmall, 0, UiDimens.paddingSmall);
			if (accountsLoaded) {
				phoneBindButton.setVisibility(View.VISIBLE);
			} else {
				phoneBindButton.setVisibility(View.GONE);
			}
			LinearLayout phoneRow = createAlignedLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, phoneView, phoneBindButton);
			linearLayout.addView(buildRowContainer(phoneRow));

		} else {
			String ban = "手机号：{0}";
			String account = Logger.format(ban, new String[] { phone });
			phoneView = createTextView(account, Color.GRAY, UiDimens.textSizeNormal);
			linearLayout.addView(buildRowContainer(phoneView));
		}

		linearLayout.addView(buildDivider());
		if (TextUtils.isEmpty(email)) {
			String ban = "邮箱：{0}";
			String account = Logger.format(ban,
					new String[] { "尚未绑定" });
			String bind = "绑定";
			emailView = createTextView(account, Color.GRAY, UiDimens.textSizeNormal);
			emailBindButton = createButton(bind,
					isLandscape ? 0.1f : 0.2f,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Type "2" matches the email account type; WHAT_UPDATE_MAIL expects
							// the address in msg.obj.
							BindView view = new BindView(mContext, "2", userInfo, null);
							view.setHandler(false, mHandler);
							openSubView(view);
						}
					});
			emailBindButton.setTextSize(UiDimens.textSizeNormal);
			emailBindButton.setPadding(0, UiDimens.paddingSmall, 0, UiDimens.paddingSmall);
			if (accountsLoaded) {
				emailBindButton.setVisibility(View.VISIBLE);
			} else {
				emailBindButton.setVisibility(View.GONE);
			}
			LinearLayout mailRow = createAlignedLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, emailView, emailBindButton);
			linearLayout.addView(buildRowContainer(mailRow));

		} else {
			String ban = "邮箱：{0}";
			String account = Logger.format(ban, new String[] { email });
			emailView = createTextView(account, Color.GRAY, UiDimens.textSizeNormal);
			linearLayout.addView(buildRowContainer(emailView));
		}

		linearLayout.addView(buildDivider());

		linearLayout.addView(createSpacer(true, 0, UiDimens.margin));

		linearLayout.addView(buildMenuGrid());
		scroll.addView(linearLayout);
		content.addView(scroll);
		if (!BillingCore.isLogoutHidden()) {
			content.addView(buildLogoutButton());
		}

		return content;
	}

	/**
	 * 构造账户信息滚动区域
	 */
	private ScrollView buildAccountInfoScroll() {
		ScrollView scroll = createScrollView();
		LinearLayout infoBar = createLinearLayout(true, true, Gravity.LEFT, 0);

		infoBar.addView(createSpacer(true, 0, UiDimens.spacingSmall));
		if (activityList != null && activityList.size() > 0) {
			infoBar.addView(buildDivider());
			LinearLayout iv = buildActivityList();
			infoBar.addView(iv);
		}

		if (!TextUtils.isEmpty(accountName)) {
			infoBar.addView(buildDivider());
			String ban = "个性帐号：{0}";
			String account = Logger.format(ban,
					new String[] { accountName });
			infoBar.addView(buildRowContainer(createTextView(account, Color.GRAY, UiDimens.textSizeNormal)));
		}
		infoBar.addView(buildDivider());
		if (TextUtils.isEmpty(phone)) {
			String ban = "手机号：{0}";
			String account = Logger.format(ban,
					new String[] { "尚未绑定" });
			String bind = "绑定";
			phoneView = createTextView(account, Color.GRAY, UiDimens.textSizeNormal);
			phoneBindButton = createButton(bind,
					isLandscape ? 0.1f : 0.2f,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BindView view = new BindView(mContext, "3", userInfo, null);
							view.setHandler(false, mHandler);
							openSubView(view);
						}
					});
			phoneBindButton.setTextSize(UiDimens.textSizeNormal);
			phoneBindButton.setPadding(0, UiDimens.paddingSmall, 0, UiDimens.paddingSmall);
			if (accountsLoaded) {
				phoneBindButton.setVisibility(View.VISIBLE);
			} else {
				phoneBindButton.setVisibility(View.GONE);
			}
			LinearLayout phoneRow = createAlignedLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, phoneView, phoneBindButton);
			infoBar.addView(buildRowContainer(phoneRow));

		} else {
			String ban = "手机号：{0}";
			String account = Logger.format(ban, new String[] { phone });
			phoneView = createTextView(account, Color.GRAY, UiDimens.textSizeNormal);
			infoBar.addView(buildRowContainer(phoneView));
		}

		infoBar.addView(buildDivider());
		if (TextUtils.isEmpty(email)) {
			String ban = "邮箱：{0}";
			String account = Logger.format(ban,
					new String[] { "尚未绑定" });
			String bind = "绑定";
			emailView = createTextView(account, Color.GRAY, UiDimens.textSizeNormal);
			emailBindButton = createButton(bind,
					isLandscape ? 0.1f : 0.2f, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BindView view = new BindView(mContext, "2", userInfo, null);
							view.setHandler(false, mHandler);
							openSubView(view);
						}
					});
			emailBindButton.setTextSize(UiDimens.textSizeNormal);
			emailBindButton.setPadding(0, UiDimens.paddingSmall, 0, UiDimens.paddingSmall);
			if (accountsLoaded) {
				emailBindButton.setVisibility(View.VISIBLE);
			} else {
				emailBindButton.setVisibility(View.GONE);
			}
			LinearLayout mailRow = createAlignedLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, emailView, emailBindButton);
			infoBar.addView(buildRowContainer(mailRow));

		} else {
			String ban = "邮箱：{0}";
			String account = Logger.format(ban, new String[] { email });
			emailView = createTextView(account, Color.GRAY, UiDimens.textSizeNormal);
			infoBar.addView(buildRowContainer(emailView));
		}

		infoBar.addView(buildDivider());
		scroll.addView(infoBar);
		return scroll;
	}

	/**
	 * 构造退出按钮
	 */
	private LinearLayout buildLogoutButton() {
		LinearLayout logoutRow = createLinearLayout(true, true, Gravity.CENTER_HORIZONTAL
				| Gravity.BOTTOM, 0);

		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 0);
		lp.gravity = Gravity.BOTTOM;
		logoutRow.setLayoutParams(lp);

		float percent = isLandscape ? 0.5f : 0.7f;
		Button logout = createStyledButton(false, "退出账号", -1, UiDimens.textSizeLarge, percent, 10);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutConfirm();
			}
		});

		logoutRow.addView(logout);

		logoutRow.addView(createSpacer(true, 0, UiDimens.margin));
		return logoutRow;
	}

	/**
	 * 构造活动信息列表
	 *
	 * @return 返回活动信息布局
	 */
	private LinearLayout buildActivityList() {
		LinearLayout list = createLinearLayout(true, true, Gravity.LEFT, 0);

		int size = activityList.size();
		for (int i = 0; i < size; i++) {
			final DataMap item = activityList.get(i);
			// 充值活动在没有点卡礼包时不显示
			if ("3".equals(item.get("event")) && (cardMarket == null || cardMarket.isLeaf())) {
				continue;
			}
			final LinearLayout row = createLinearLayout(false, true, Gravity.LEFT, 0);
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView icon = new ImageView(mContext);
			icon.setAdjustViewBounds(true);
			// Uses the position in activityList, not the shown row, both as the cache key and to
			// pick a default icon.
			loadActivityIcon(item.get("icon"), i, icon);
			final TextView name = createTextView(item.get("name"), Color.GRAY, UiDimens.textSizeNormal);
			name.setSingleLine(true);
			if (isLandscape) {
				name.setMaxWidth((int) (UiDimens.screenWidth * 0.375f));
			} else {
				name.setMaxWidth((int) (UiDimens.screenWidth * 0.6666667f));
			}
			name.setEllipsize(TextUtils.TruncateAt.END);

			LinearLayout layoutLeft = createAlignedLayout(UiConstants.Alignment.ALIGN_LEFT, false, UiDimens.spacingMedium, icon, name);
			layoutLeft.setGravity(Gravity.CENTER_VERTICAL);
			ImageView look = createIcon("gc_center_look");
			LinearLayout ll1 = createAlignedLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0,
					layoutLeft, (null == look) ? new ImageView(mContext) : look);

			row.addView(ll1);

			final LinearLayout temp = buildRowContainer(row);
			// Returns false so the press colour changes while the click listener still receives
			// the tap.
			temp.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						temp.setBackgroundColor(UiDimens.pressedColor);
					}
					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						temp.setBackgroundColor(Color.TRANSPARENT);
					}
					return false;
				}
			});
			final LinearLayout last = temp;
			temp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String eventtype = item.get("eventtype");
					// Events "1" and "2" open the data-plan screens through openTrafficPackage;
					// event "3" opens the recharge market only while cardMarket is a non-leaf
					// node.
					if (eventtype.equals("1")) {
						String event = item.get("event");
						if ("1".equals(event) || "2".equals(event)) {
							openTrafficPackage(event);
						} else if ("3".equals(event) && cardMarket != null && !cardMarket.isLeaf()) {
							openSubView(new RechargeMarketView(mContext, cardMarket, UserCenterView.this, userInfo));
						}
					} else if (eventtype.equals("2")) {
						String url = item.get("url");
						if (!TextUtils.isEmpty(url)) {
							Logger.openUrl(mContext, url);
						}
					}
				}
			});
			list.addView(last);
			// Adds a divider after each row except one. For more than two items it skips after the
			// last position when a card market exists, otherwise after the second to last; for two
			// or fewer it skips after the last. For example, with 3 items and no card market,
			// dividers follow positions 0 and 2.
			if (size > 2) {
				if (i == (cardMarket != null && !cardMarket.isLeaf() ? size - 1 : size - 2)) continue;
			} else if (i == size - 1) {
				continue;
			}
			list.addView(buildDivider());
		}
		return list;
	}

	/**
	 * 加载活动信息列表的图标
	 *
	 * @param fileName 图标地址，为空时使用默认图标
	 * @param index 活动序号，用于缓存
	 * @param icon 显示图标的控件
	 */
	private void loadActivityIcon(final String fileName, final int index,
			final ImageView icon) {
		if (TextUtils.isEmpty(fileName)) {
			Bitmap bmp;
			if (index > 2) {
				BitmapDrawable drawable = (BitmapDrawable) getDrawable("");
				bmp = (drawable != null) ? drawable.getBitmap() : null;
			} else {
				// Positions 0 to 2 use defaultIcons when the activity has no icon address.
				BitmapDrawable drawable = (BitmapDrawable) getDrawable(defaultIcons[index]);
				bmp = drawable.getBitmap();
			}
			icon.setImageBitmap(bmp);
		} else {
			if (getCachedIcon(index) != null) {
				icon.setImageBitmap(Logger.bytesToBitmap(getCachedIcon(index)));
			} else {
				ImageLoader.load(fileName, new ResultCallback() {
					@Override
					public void onResult(Object result) {
						Bitmap bmp = (Bitmap) result;
						if (null != bmp) {
							ImageLoader loader = new ImageLoader(bmp);
							icon.setImageDrawable(new BitmapDrawable(
									mContext.getResources(), loader.getBitmap()));
						}
						imageCache.put(index, Logger.bitmapToBytes(bmp));
					}

					@Override
					public void onError(String errorCode, String errorMsg) {
					}
				});
			}
		}
	}

	/**
	 * 获取本地缓存图标
	 *
	 * @param index 活动序号
	 * @return 缓存的图标数据，没有时返回null
	 */
	public byte[] getCachedIcon(int index) {
		byte[] b = null;
		for (Iterator<Map.Entry<Integer, byte[]>> it = imageCache.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<Integer, byte[]> entry = it.next();
			if (entry.getKey() == index) {
				b = entry.getValue();
				break;
			}
		}
		return b;
	}

	/**
	 * 构造分隔线
	 */
	private LinearLayout buildDivider() {
		LinearLayout row;
		row = createSpacer(true, UiDimens.dividerColor, UiDimens.paddingSmall);
		((LayoutParams) row.getLayoutParams()).leftMargin = UiDimens.margin;
		((LayoutParams) row.getLayoutParams()).rightMargin = UiDimens.margin;
		return row;
	}

	/**
	 * 显示退出账号警告框
	 */
	@SuppressWarnings("deprecation")
	private void showLogoutConfirm() {
		LinearLayout layout = createLinearLayout(true, true, Gravity.CENTER, UiDimens.lineHeight);
		layout.addView(createTextView("是否确定退出该账号?", Color.BLACK, UiDimens.textSizeDialog));

		createDialog(null, "取消", "确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		}, new OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
				dismissDialog();
			}
		}, layout).show();
	}

	/**
	 * 请求用户账号信息
	 */
	private void fetchAccountInfo() {
		ApiClient.queryAccountInfo(userInfo.get("uid"), userInfo.get("ub"),
				new ResultCallback() {
					@Override
					public void onResult(final Object data) {
						if (data instanceof DataMap) {
							DataMap dataMap = (DataMap) data;

							// 账号列表
							DataMap list = dataMap.getChild("accountlist");
							accountList.clear();
							accountList.addAll(list.getChildren());
							// 活动列表
							DataMap activity = dataMap.getChild("newactivitylist");
							if (activity != null) {
								activityList = activity.getChildren();
							}
							getHandler().sendEmptyMessage(
									WHAT_UPDATE_ACCOUNT_OK);

						}
					}

					@Override
					public void onError(String errorCode, String errorMsg) {
						ToastUtil.showToast(mContext, "获取用户信息失败！");
					}
				});
	}

	/**
	 * 请求点数余额查询
	 */
	public void fetchPointBalance() {
		ApiClient.queryPoints(userInfo.get("uid"), userInfo.get("ub"), new ResultCallback() {
			@Override
			public void onError(String errorCode, String errorMsg) {
				getHandler().sendEmptyMessage(WHAT_UPDATE_POINT_FAIL);
			}

			@Override
			public void onResult(Object result) {
				if (result instanceof DataMap) {
					String total = ((DataMap) result).get("total");
					updatePoint(total);
				}
			}
		});
	}

	/**
	 * 退出账号
	 */
	private void logout() {
		showProgress("正在退出", false);
		LoginManager.getInstance().logout(userInfo.get("uid"), userInfo.get("ub"), new LoginRuleCallback() {
			@Override
			public void onFailure(String errorMsg) {
				hideProgress();
			}

			@Override
			public void onSuccess(String result) {
				hideProgress();
				LoginManager.getInstance().setRefreshing(true);
				if (parentHandler != null) {
					parentDialog.dismiss();
					parentHandler.sendEmptyMessage(1003);
				} else if (extendDetailView != null) {
					parentDialog.dismiss();
					extendDetailView.getHandler().sendEmptyMessage(10004);
				}
			}
		});
	}

	/**
	 * 请求充值选项
	 */
	private void fetchRechargeOptions() {
		showProgress("正在处理...", false);
		ApiClient.queryRechargeOptions(new ResultCallback() {
			@Override
			public void onResult(Object result) {
				hideProgress();
				if (result instanceof DataMap) {
					DataMap node = ((DataMap) result).getChild("rechargeoptions");
					rechargeOptions = node.getChildren();
					RechargeModeView modeView = new RechargeModeView(mContext,
							gameCode, UserCenterView.this, parentHandler,
							userInfo, mIsQuerySuccess, rechargeOptions);
					openSubView(modeView);
				}
			}

			@Override
			public void onError(String errorCode, String errorMsg) {
				hideProgress();
				RechargeApi.showRechargeError(mContext, errorCode, errorMsg);
			}
		});
	}

	/**
	 * 请求流量套餐信息
	 *
	 * @param type 类型编号
	 */
	private void openTrafficPackage(final String type) {
		showProgress("正在处理...", false);
		DataPlanApi.queryUserDataPlan(userInfo.get("uid"), userInfo.get("ub"),
				type, new ResultCallback() {
					@Override
					public void onResult(final Object result) {
						hideProgress();
						if (result instanceof DataMap) {
							DataMap dataMapA = (DataMap) result;
							BaseView view = null;
							if ("1".equals(type)) {
								view = new TrafficPackageView(mContext,
										userInfo, dataMapA);
							} else if ("2".equals(type)) {
								view = new TrafficDetailsView(mContext,
										userInfo, dataMapA);
							}
							if (view != null) {
								openSubView(view);
							}
						}
					}

					@Override
					public void onError(String errorCode, String errorMsg) {
						hideProgress();
						if (errorCode.equals("-1") || errorCode.equals("-2")) {
							ToastUtil.showToast(mContext, "加载失败，请稍候重试！");
						} else {
							ToastUtil.showToast(mContext, errorMsg);
						}
					}
				});
	}

	/**
	 * 创建一行，如头像和昵称是一行
	 */
	private LinearLayout buildRowContainer(View child) {
		LinearLayout row = createLinearLayout(true, true, Gravity.CENTER_VERTICAL, 0);
		row.setPadding(UiDimens.margin, 0, UiDimens.margin, 0);
		((LayoutParams) row.getLayoutParams()).height = UiDimens.lineHeight + UiDimens.margin;
		row.addView(child);
		return row;
	}

	/**
	 * Puts the icon above the title. The touch listener only switches the pressed colour and
	 * returns false, so the caller's click listener still fires.
	 */
	private TextView createMenuItem(String title, Drawable icon) {
		final TextView item = createTextView(title, Color.GRAY, UiDimens.textSizeNormal);
		if (null != icon) {
			item.setCompoundDrawablesWithIntrinsicBounds(null, icon, null,
					null);
		}
		item.setBackgroundColor(Color.TRANSPARENT);
		item.setPadding(0, UiDimens.margin, 0, UiDimens.margin);
		item.setGravity(Gravity.CENTER);
		item.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					item.setBackgroundColor(UiDimens.pressedColor);
				}
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					item.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});
		return item;
	}

	/**
	 * Sub-screens are stacked on parentDialog, which must already be set when any menu entry or
	 * callback opens one.
	 */
	public void openSubView(BaseView baseView) {
		Logger.log("Manager", "mParent:user:" + parentDialog);
		parentDialog.pushView(baseView);
	}

	@Override
	public void finish() {
		super.finish();
		if (null != onlineServiceReceiver) {
			mContext.unregisterReceiver(onlineServiceReceiver);
			onlineServiceReceiver = null;
		}
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Replaces the handler used by the fetch callbacks, updatePoint and bind screens opened later;
	 * the replacement must handle the WHAT_ codes for this view to update.
	 */
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * Only stores the value; callers rebuild with refreshView to show it.
	 */
	public void setCurrentPoint(int point) {
		this.point = point;
	}

	/**
	 * 修改昵称
	 *
	 * @param nickname 新昵称
	 */
	private void changeNickname(final String nickname) {
		showProgress("请稍后...", false);
		ApiClient.updateNickname(userInfo.get("uid"), userInfo.get("ub"), nickname,
				new ResultCallback() {

					@Override
					public void onResult(Object result) {
						hideProgress();
						UserCenterView.this.nickname = nickname;
						userInfo.set("nickname", nickname);
						refreshView();
						if (null != parentHandler) {
							parentHandler
									.sendEmptyMessage(1009);
						}
					}

					@Override
					public void onError(String errorCode, String errorMsg) {
						hideProgress();
					}
				});

	}

	/** 更新点数余额 */
	public void updatePoint(String point) {
		userInfo.set("point", point);
		this.point = Integer.valueOf(point);
		mIsQuerySuccess = true;
		UserCenterView.this.getHandler().sendEmptyMessage(
				WHAT_UPDATE_POINT_OK);
	}

	private BroadcastReceiver onlineServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismissCustomerService();
		}
	};

	/**
	 * 显示消息提示框
	 *
	 * @param message 提示信息
	 */
	private void showMessageDialog(String message) {
		int padding = UiDimens.margin * 2;
		LinearLayout layout = createLinearLayout(true, false, Gravity.CENTER, padding);
		layout.addView(createTextView(message, Color.DKGRAY, UiDimens.textSizeMessage));
		createAlertDialog("", "确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		}, layout).show();
	}

	/**
	 * Created on first use by openCustomerService and cleared when dismissCustomerService closes
	 * it.
	 */
	private ServiceDialog customerServiceDialog = null;

	/**
	 * If the dialog already holds an online-service view it switches to it; otherwise it pushes a
	 * new one and shows the dialog if it is not yet showing.
	 */
	protected void openCustomerService() {
		if (customerServiceDialog == null) {
			customerServiceDialog = new ServiceDialog(mContext);
		}
		if (!customerServiceDialog.switchToView(OnlineCustomerServiceView.class.getName(), null)) {
			customerServiceDialog.pushView(new OnlineCustomerServiceView(mContext, "", ""));
			if (!customerServiceDialog.isShowing()) {
				customerServiceDialog.show();
			}
		}
	}

	/**
	 * 关闭客服界面
	 */
	protected void dismissCustomerService() {
		if (customerServiceDialog != null && customerServiceDialog.isShowing()) {
			customerServiceDialog.dismiss();
			customerServiceDialog = null;
		}
	}
}
