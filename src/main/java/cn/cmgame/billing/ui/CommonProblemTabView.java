/*
 * Shows a frequently-asked-questions screen with four tabs (pay, account, login, other), each
 * backed by a fixed list of questions in its own ListView, with an online-service button below.
 * The constructor registers a broadcast receiver, builds the four adapters in initQuestions, then
 * refreshViews builds the layouts and calls selectTab, which shows one list and hides the other
 * three. selectedTab is the shared state: tab clicks store it, and both onItemClick and the "load
 * more" footers route by it rather than by the view that raised the event. The service button
 * checks the network and login state before opening a ServiceDialog; finish unregisters the
 * receiver.
 */
package cn.cmgame.billing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.search.SearchItem;
import cn.cmgame.billing.search.SearchResultAdapter;
import cn.cmgame.billing.util.FeatureUtil;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.HtmlUtil;
import cn.cmgame.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class CommonProblemTabView extends BaseView implements AdapterView.OnItemClickListener {
	/**
	 * Tab indices read by selectTab, updateTabColors, onItemClick and the footer handler. Any
	 * other value matches no case, so selectTab hides all four lists and no tab is highlighted.
	 */
	public static final int TPYE_PAY_PROBLEM = 0;
	public static final int TPYE_ACCOUNT_PROBLEM = 1;
	public static final int TPYE_LOGIN_PROBLEM = 2;
	public static final int TPYE_OTHER_PROBLEM = 3;
	/**
	 * Comes from the constructor without range checks. refreshViews reapplies it, so rebuilding
	 * the layout keeps the same tab open.
	 */
	private int selectedTab = 0;
	/**
	 * Any broadcast with the action "destort_onlineservice" closes the service dialog. The
	 * receiver is registered in the constructor and released in finish.
	 */
	BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismissServiceDialog();
		}
	};
	/**
	 * Filled once by initQuestions and handed to the adapters. Nothing else in this class adds to
	 * or removes from them later.
	 */
	private List<SearchItem> payQuestions = new ArrayList<SearchItem>();
	private List<SearchItem> accountQuestions = new ArrayList<SearchItem>();
	private List<SearchItem> loginQuestions = new ArrayList<SearchItem>();
	private List<SearchItem> otherQuestions = new ArrayList<SearchItem>();
	private String title = null;
	private SearchResultAdapter payAdapter = null;
	private SearchResultAdapter accountAdapter = null;
	private SearchResultAdapter loginAdapter = null;
	private SearchResultAdapter otherAdapter = null;
	private ListView payListView = null;
	private ListView accountListView = null;
	private ListView loginListView = null;
	private ListView otherListView = null;
	private LinearLayout payLayout = null;
	private LinearLayout accountLayout = null;
	private LinearLayout loginLayout = null;
	private LinearLayout otherLayout = null;
	private Button payTab = null;
	private View payTabDivider = null;
	private Button accountTab = null;
	private View accountTabDivider = null;
	private Button loginTab = null;
	private View loginTabDivider = null;
	private Button otherTab = null;
	private View otherTabDivider = null;
	/**
	 * Created lazily by showOnlineService. It is reset to null only when it is dismissed while
	 * showing.
	 */
	private ServiceDialog serviceDialog = null;

	public CommonProblemTabView(Context context, String title, int selectedTab) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);

		this.title = title;
		this.selectedTab = selectedTab;

		// Each construction registers the receiver once. finish must run to unregister it, or the
		// context keeps a reference to this view.
		mContext.registerReceiver(serviceReceiver, new IntentFilter("destort_onlineservice"));
		// Each list gets its own footer instance. The click handler decides which list to
		// expand from selectedTab, not from the list it is attached to.
		// Adapters must exist before refreshViews(), because the create*ListLayout methods read
		// isTruncated() and attach them.
		initQuestions();
		refreshViews();
	}

	/**
	 * Builds fixed question and answer text: seven pay items (b1 to b7), five account items (b8 to
	 * b12), four login items (b13 to b16) and four other items (b17 to b20). Some answers carry
	 * "\n" line breaks inside the subtitle. Each list then gets its own adapter.
	 */
	private void initQuestions() {
		SearchItem b1 = new SearchItem();
		b1.setTitle("什么是“点数”？");
		b1.setSubtitle("和游戏点数是中国移动手机游戏的统一货币，可用于在和游戏平台购买游戏业务以及道具消费（游戏玩家及包月业务除外）。每100点折合人民币1元。\n和游戏点数适用于客户端网游/单机、网页网游/单机、试玩转激活多点/单点、PC网游、MP业务、短彩业务。");
		payQuestions.add(b1);
		SearchItem b2 = new SearchItem();
		b2.setTitle("如何充值？");
		b2.setSubtitle("在支付页面或和游戏帐号页面点击“充值”按钮，即可为帐号充值点数， 充值前请仔细核对充值账号，我们提供话费充值、移动充值卡充值、赠送点数卡密充值、支付宝充值等多种充值方式供您选择，充值点数兑换比例为1：100（即1元兑换100点）。每次用户成功进行游戏点数充值、游戏点数消费后，都会收到游戏业务平台的短信通知。");
		payQuestions.add(b2);
		SearchItem b3 = new SearchItem();
		b3.setTitle("什么是密码支付？如何设置密码支付？");
		b3.setSubtitle("启用密码支付，可避免因操作失误造成的损失，享受更安全的支付体验。启用密码支付功能后，每次支付时均需要验证您的和游戏账号登录密码。进入和游戏帐号安全设置页面，可开启/关闭密码支付功能。");
		payQuestions.add(b3);
		SearchItem b4 = new SearchItem();
		b4.setTitle("同一款游戏多次下载会多次扣费吗？");
		b4.setSubtitle("您好，会的。同一款单机游戏在多次下载后，会多次扣费，只要有成功下载以及安装到手机上，就会进行扣费。");
		payQuestions.add(b4);
		SearchItem b5 = new SearchItem();
		b5.setTitle("游戏包业务信息费什么时间扣费？");
		b5.setSubtitle("您好，游戏包业务在您订购时即扣取当月的游戏包业务信息费，之后如果没有退订，则在每个自然月的1号零时扣取当月的游戏包业务信息费，如果不退订下个月自动续订。");
		payQuestions.add(b5);
		SearchItem b6 = new SearchItem();
		b6.setTitle("手机网游业务的资费标准是什么？");
		b6.setSubtitle("您好，使用手机网游业务所需要的费用包括4个部分：下载游戏时产生的通信费，网络游戏联网时产生的通信费，充值游戏点数后产生的话费扣除，通过短信购买道具后产生的信息费扣除。\n"
				+ "1)下载业务通信费：在下载游戏业务时会提示客户端大小说明，对应用户选择的GPRS资费方式可以得知下载该业务所需的通信费;\n"
				+ "(2)网络游戏业务通信费：网络游戏在使用过程中将产生GPRS流量，将根据流量多少收取通信费，用户在进行网络游戏时就会产生通信费;\n"
				+ "(3)点数充值消费：在使用点数版网游时，用户通过话费充值了点数后，会根据1：100的兑换比例扣除相应话费;(100点游戏点数折合人民币1元)\n"
				+ "(4)短信购买道具消费：在使用短信计费版网游时，用户通过发送短信购买游戏中的道具，则会根据道具价格扣除相应的信息费;\n"
				+ "每次用户成功进行游戏点数充值、游戏点数消费、短信购买道具消费后，都会收到游戏业务平台的短信通知，但根据各省网关配置不同，有可能部分地区的用户短信会延迟一段时间到达。");
		payQuestions.add(b6);
		SearchItem b7 = new SearchItem();
		b7.setTitle("试玩转激活业务的资费标准是什么？");
		b7.setSubtitle("您好：\n"
				+ "a)通信费：游戏下载过程中产生的GPRS流量费全免(仅在和游戏客户端下载享受此优惠)。\n"
				+ "b)信息费：试玩转激活游戏的激活价格从1元至15元不等。\n"
				+ "注：\n"
				+ "(1)试玩转激活业务下载全部免费，在用户游戏进行了一段时间后提示用户收费;\n"
				+ "(2)现阶段试玩转激活业务暂时只采用WAP计费方式，用户计费需联网;\n"
				+ "(3)包括两种计费方式：话费计费：只有一个计费点，用户一次性激活终身使用;点数计费：计费点最多有五处，各处计费点的单价总和(即每处计费点按使用一次计算)不得超过15元。道具计费点可采用重复计费的方式。");
		payQuestions.add(b7);

		SearchItem b8 = new SearchItem();
		b8.setTitle("为什么要绑定手机号码？");
		b8.setSubtitle("为和游戏帐号绑定专属手机号码，可享受更安全便捷的支付体验。如您忘记和游戏帐号密码，可以通过绑定手机号码快速找回。未绑定手机号的用户支持游戏浏览、下载及安装，不支持点数充值，游戏付费仅支持好友代付方式。注：暂不支持非移动号码绑定，同一手机号码仅能与一个和游戏帐号绑定，且绑定后不能更换绑定手机号码。");
		accountQuestions.add(b8);
		SearchItem b9 = new SearchItem();
		b9.setTitle("为什么要绑定邮箱？");
		b9.setSubtitle("绑定邮箱，为您的和游戏帐号安全增加一重保障。如您忘记和游戏帐号密码，可以通过绑定邮箱快速找回。在游戏帐号中心或安全设置页面中点击“邮箱绑定”即可为和游戏帐号绑定邮箱，绑定邮箱后可根据需要解绑或更换绑定的邮箱。");
		accountQuestions.add(b9);
		SearchItem b10 = new SearchItem();
		b10.setTitle("网络游戏账号有哪些注册和登陆方式？");
		b10.setSubtitle("您好，网络游戏的账号目前支持手机号码和邮箱地址两种注册方式，账号注册完毕后支持绑定手机号码和邮箱号，并可设定个性化账号，游戏支持手机号码、邮箱地址、个性化账号三种登陆方式。");
		accountQuestions.add(b10);
		SearchItem b11 = new SearchItem();
		b11.setTitle("如何成为游戏玩家的会员？");
		b11.setSubtitle("您好，点击游戏大厅客户端左上方的VIP图标或者进入个人页面点击游戏玩家均可进入会员页面。在会员页面点击订购按钮后即可成为大厅会员，享受会员专有特权，会员有效期为30天。");
		accountQuestions.add(b11);
		SearchItem b12 = new SearchItem();
		b12.setTitle("如何查看我的会员权益？");
		b12.setSubtitle("您好，当您成为游戏玩家用户后，点击游戏大厅左上方的游戏VIP图标，或者进入个人页面点击游戏玩家，均可以进入到会员页面，查看您的会员权益。");
		accountQuestions.add(b12);

		SearchItem b13 = new SearchItem();
		b13.setTitle("在游戏大厅下载后的游戏该如何启动？");
		b13.setSubtitle("您好，可以选择在手机内部的应用列表中选择已安装的游戏进行启动，也可以在游戏大厅中我的游戏里选择已下载安装后的游戏进行启动。");
		loginQuestions.add(b13);
		SearchItem b14 = new SearchItem();
		b14.setTitle("如何搜索游戏？");
		b14.setSubtitle("您好，点击大厅最上方的搜索栏，在弹出的键盘上输入你想要搜索的游戏名称，支持模糊搜索。");
		loginQuestions.add(b14);
		SearchItem b15 = new SearchItem();
		b15.setTitle("客户端游戏下载后无法正常使用。");
		b15.setSubtitle("a)请用户检查手机号码是否为欠费或停机状态。\n"
				+ "b)请用户检查GPRS、WIFI等网络连接是否正确。\n"
				+ "c)请用户查看游戏公告该游戏是否处于停服维护状态。");
		loginQuestions.add(b15);
		SearchItem b16 = new SearchItem();
		b16.setTitle("无法正常登陆门户或客户端。");
		b16.setSubtitle("a)请用户检查GPRS、WIFI等网络连接是否正确。\n"
				+ "b)如是使用电脑登陆，请用户检查浏览器版本是否能够支持。\n"
				+ "c)请用户查看平台公告该平台是否处于停服维护状态。");
		loginQuestions.add(b16);
		SearchItem b17 = new SearchItem();
		b17.setTitle("游戏客户端无法正常下载。");
		b17.setSubtitle("a)请用户检查手机号码是否为欠费或停机状态。\n"
				+ "b)请用户检查GPRS、WIFI等网络连接是否正确。\n"
				+ "c)请用户判断下载文件格式是否支持。\n"
				+ "d)如是安卓系统，请用户检查手机中允许安装费安卓市场的软件是否已经勾选。(例：三星I9308路径在设置—更多—安全—未知来源)\n"
				+ "e)请用户检查手机的内存是否充足。");
		otherQuestions.add(b17);
		SearchItem b18 = new SearchItem();
		b18.setTitle("下载游戏的流量是否收费？");
		b18.setSubtitle("您好，流量依据您所在地的收费标准，正常收取;流量计费依据是：上行(发出的)流量和下行(接收的)流量都要计算费用，一般收费是0.01元/KB(根据本地区收费标准而定)。");
		otherQuestions.add(b18);
		SearchItem b19 = new SearchItem();
		b19.setTitle("什么是在线客服？");
		b19.setSubtitle("您好，在线客服是您可在工作时间内通过在线客服界面直接和客服人员进行业务咨询，客服MM工作时间为工作日的9：00—21:00。");
		otherQuestions.add(b19);
		SearchItem b20 = new SearchItem();
		b20.setTitle("游戏打开时提示系统错误，资源未找到？");
		b20.setSubtitle("您好，这可能是系统服务错误或者系统跟您的手机不兼容导致。请检查您的手机适配的机型是否正确。并尝试下载其他游戏盒打开其他页面，如果再次出现请关闭浏览器后再访问。如果依然出现这样的问题，请与在线客服联系。");
		otherQuestions.add(b20);
		// The adapters outlive every refreshViews call. Their truncated state therefore persists
		// across layout rebuilds, while the ListViews are recreated.
		payAdapter = new SearchResultAdapter(payQuestions);
		accountAdapter = new SearchResultAdapter(accountQuestions);
		loginAdapter = new SearchResultAdapter(loginQuestions);
		otherAdapter = new SearchResultAdapter(otherQuestions);
		// Each adapter is given a separate SearchReultItemView instance built on the same context.
		payAdapter.setItemView(new SearchReultItemView(mContext));
		accountAdapter.setItemView(new SearchReultItemView(mContext));
		loginAdapter.setItemView(new SearchReultItemView(mContext));
		otherAdapter.setItemView(new SearchReultItemView(mContext));
	}

	/**
	 * Rebuilds the whole view tree. It creates new ListViews and new footers but reuses the
	 * adapters, so a list that was already expanded through "load more" gets no footer this time.
	 * isLandscape comes from BaseView and picks the layout variant. selectTab must run last,
	 * because the tab buttons and dividers it recolours are created inside the build methods.
	 */
	@Override
	public void refreshViews() {
		removeAllViews();
		payLayout = createPayListLayout();
		accountLayout = createAccountListLayout();
		loginLayout = createLoginListLayout();
		otherLayout = createOtherListLayout();
		if (isLandscape) {
			buildLayoutWithoutBack();
		} else {
			buildLayoutWithBack();
		}
		selectTab(selectedTab);
	}

	/**
	 * The landscape variant has a title without a back bar. All four list containers are added;
	 * visibility decides which one shows. Because each container has weight 1, the one visible
	 * list takes the remaining height, and GONE lists take no space.
	 */
	@Override
	public void buildLayoutWithoutBack() {
		removeAllViews();
		addView(createLandscapeTitle("常见问题"));
		addView(createLine(true, UiDimens.LINE_COLOR, UiDimens.HEADER_SPACING));
		addView(createTabBar());
		addView(createLine(true, UiDimens.LINE_COLOR, UiDimens.SPACING));
		addView(payLayout);
		addView(accountLayout);
		addView(loginLayout);
		addView(otherLayout);
		addView(createOnlineServiceButton());
	}

	/**
	 * The portrait variant is identical to the landscape one except for the back bar on top and
	 * the plain title.
	 */
	@Override
	public void buildLayoutWithBack() {
		removeAllViews();
		addView(createBackBar());
		addView(createTitle("常见问题"));
		addView(createLine(true, UiDimens.LINE_COLOR, UiDimens.HEADER_SPACING));
		addView(createTabBar());
		addView(createLine(true, UiDimens.LINE_COLOR, UiDimens.SPACING));
		addView(payLayout);
		addView(accountLayout);
		addView(loginLayout);
		addView(otherLayout);
		addView(createOnlineServiceButton());
	}

	/**
	 * Returns a row of four equal-weight columns. Each column holds a tab button with an underline
	 * view beneath it that is a quarter of the screen wide. Each call replaces the tab and divider
	 * fields. The locals historyTabLayout, newTabLayout and rankTabLayout hold the account, login
	 * and other tabs.
	 */
	private LinearLayout createTabBar() {
		LinearLayout container = createLayout(false, true, 16, 0);
		LinearLayout payTabLayout = createLayout(true, true, 16, 0);
		((LinearLayout.LayoutParams) payTabLayout.getLayoutParams()).weight = 1f;
		payTab = createTabButton("支付问题");
		// Stores the tab before calling selectTab, so later item clicks and footer clicks are
		// routed to this tab's list.
		payTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = TPYE_PAY_PROBLEM;
				selectTab(TPYE_PAY_PROBLEM);
			}
		});
		payTabDivider = new View(mContext);
		payTabLayout.addView(payTab);
		payTabLayout.addView(payTabDivider);
		// The size is set after addView because the view has no LayoutParams until a parent has
		// attached them. Calling getLayoutParams earlier would return null.
		payTabDivider.getLayoutParams().width = (int) (UiDimens.SCREEN_WIDTH * 0.25f);
		payTabDivider.getLayoutParams().height = UiDimens.SPACING;
		LinearLayout historyTabLayout = createLayout(true, true, 16, 0);
		((LinearLayout.LayoutParams) historyTabLayout.getLayoutParams()).weight = 1f;
		accountTab = createTabButton("账号问题");
		accountTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = TPYE_ACCOUNT_PROBLEM;
				selectTab(TPYE_ACCOUNT_PROBLEM);
			}
		});
		accountTabDivider = new View(mContext);
		historyTabLayout.addView(accountTab);
		historyTabLayout.addView(accountTabDivider);
		accountTabDivider.getLayoutParams().width = (int) (UiDimens.SCREEN_WIDTH * 0.25f);
		accountTabDivider.getLayoutParams().height = UiDimens.SPACING;
		LinearLayout newTabLayout = createLayout(true, true, 16, 0);
		((LinearLayout.LayoutParams) newTabLayout.getLayoutParams()).weight = 1f;
		loginTab = createTabButton("登录问题");
		loginTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = TPYE_LOGIN_PROBLEM;
				selectTab(TPYE_LOGIN_PROBLEM);
			}
		});
		loginTabDivider = new View(mContext);
		newTabLayout.addView(loginTab);
		newTabLayout.addView(loginTabDivider);
		loginTabDivider.getLayoutParams().width = (int) (UiDimens.SCREEN_WIDTH * 0.25f);
		loginTabDivider.getLayoutParams().height = UiDimens.SPACING;
		LinearLayout rankTabLayout = createLayout(true, true, 16, 0);
		((LinearLayout.LayoutParams) rankTabLayout.getLayoutParams()).weight = 1f;
		otherTab = createTabButton("其他问题");
		otherTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = TPYE_OTHER_PROBLEM;
				selectTab(TPYE_OTHER_PROBLEM);
			}
		});
		otherTabDivider = new View(mContext);
		rankTabLayout.addView(otherTab);
		rankTabLayout.addView(otherTabDivider);
		otherTabDivider.getLayoutParams().width = (int) (UiDimens.SCREEN_WIDTH * 0.25f);
		otherTabDivider.getLayoutParams().height = UiDimens.SPACING;

		container.addView(payTabLayout);
		container.addView(historyTabLayout);
		container.addView(newTabLayout);
		container.addView(rankTabLayout);
		return container;
	}

	/**
	 * Each button is a quarter of the screen wide with wrap-content height. The white background
	 * is cleared by updateTabColors on the first selectTab.
	 */
	private Button createTabButton(String label) {
		Button button = new Button(mContext);
		button.setLayoutParams(new LinearLayout.LayoutParams((int) (UiDimens.SCREEN_WIDTH * 0.25f), LinearLayout.LayoutParams.WRAP_CONTENT));
		button.setText(label);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiDimens.TEXT_SIZE_TAB);
		button.setBackgroundColor(Color.WHITE);
		return button;
	}

	/**
	 * Builds the pay list inside a weight-1 container. The same steps repeat for the other three
	 * lists.
	 */
	private LinearLayout createPayListLayout() {
		LinearLayout container = createLayout(true, true, 17, 0);
		((LinearLayout.LayoutParams) container.getLayoutParams()).weight = 1f;
		payListView = new ListView(mContext);
		// The footer is added before setAdapter, since older ListView versions reject
		// addFooterView once an adapter is set. It appears only while the adapter reports
		// truncation.
		if (payAdapter.isTruncated()) {
			payListView.addFooterView(createLoadMoreView());
		}
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		payListView.setLayoutParams(lp);
		payListView.setScrollingCacheEnabled(false);
		// A cache colour hint of 0 (transparent) and the disabled scrolling cache keep the white
		// background from flashing while the list scrolls.
		payListView.setCacheColorHint(0);
		payListView.setBackgroundColor(Color.WHITE);
		payListView.setDivider(ResourceUtil.getDrawable("gc_leaderboard_list_divider_line"));
		// The listener is cleared, the adapter is attached, and then this view is installed as the
		// single item-click handler shared by all four lists.
		payListView.setOnItemClickListener(null);
		payListView.setOnLongClickListener(null);
		payListView.setAdapter(payAdapter);
		payListView.setOnItemClickListener(this);
		payListView.setSelector(new BorderedShapeDrawable(new RectShape(), 0, 0, 0));
		container.addView(payListView);
		return container;
	}

	/**
	 * Same construction as the pay list, but bound to the account adapter and the accountListView
	 * field.
	 */
	private LinearLayout createAccountListLayout() {
		LinearLayout container = createLayout(true, true, 17, 0);
		((LinearLayout.LayoutParams) container.getLayoutParams()).weight = 1f;
		accountListView = new ListView(mContext);
		if (accountAdapter.isTruncated()) {
			accountListView.addFooterView(createLoadMoreView());
		}
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		accountListView.setLayoutParams(lp);
		accountListView.setScrollingCacheEnabled(false);
		accountListView.setCacheColorHint(0);
		accountListView.setBackgroundColor(Color.WHITE);
		accountListView.setDivider(ResourceUtil.getDrawable("gc_leaderboard_list_divider_line"));
		accountListView.setOnItemClickListener(null);
		accountListView.setOnLongClickListener(null);
		accountListView.setAdapter(accountAdapter);
		accountListView.setOnItemClickListener(this);
		accountListView.setSelector(new BorderedShapeDrawable(new RectShape(), 0, 0, 0));
		container.addView(accountListView);
		return container;
	}

	/**
	 * Same construction as the pay list, but bound to the login adapter and the loginListView
	 * field.
	 */
	private LinearLayout createLoginListLayout() {
		LinearLayout container = createLayout(true, true, 17, 0);
		((LinearLayout.LayoutParams) container.getLayoutParams()).weight = 1f;
		loginListView = new ListView(mContext);
		if (loginAdapter.isTruncated()) {
			loginListView.addFooterView(createLoadMoreView());
		}
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		loginListView.setLayoutParams(lp);
		loginListView.setScrollingCacheEnabled(false);
		loginListView.setCacheColorHint(0);
		loginListView.setBackgroundColor(Color.WHITE);
		loginListView.setDivider(ResourceUtil.getDrawable("gc_leaderboard_list_divider_line"));
		loginListView.setOnItemClickListener(null);
		loginListView.setOnLongClickListener(null);
		loginListView.setAdapter(loginAdapter);
		loginListView.setOnItemClickListener(this);
		loginListView.setSelector(new BorderedShapeDrawable(new RectShape(), 0, 0, 0));
		container.addView(loginListView);
		return container;
	}

	/**
	 * Same construction as the pay list, but bound to the other adapter and the otherListView
	 * field.
	 */
	private LinearLayout createOtherListLayout() {
		LinearLayout container = createLayout(true, true, 17, 0);
		((LinearLayout.LayoutParams) container.getLayoutParams()).weight = 1f;
		otherListView = new ListView(mContext);
		if (otherAdapter.isTruncated()) {
			otherListView.addFooterView(createLoadMoreView());
		}
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		otherListView.setLayoutParams(lp);
		otherListView.setScrollingCacheEnabled(false);
		otherListView.setCacheColorHint(0);
		otherListView.setBackgroundColor(Color.WHITE);
		otherListView.setDivider(ResourceUtil.getDrawable("gc_leaderboard_list_divider_line"));
		otherListView.setOnItemClickListener(null);
		otherListView.setOnLongClickListener(null);
		otherListView.setAdapter(otherAdapter);
		otherListView.setOnItemClickListener(this);
		otherListView.setSelector(new BorderedShapeDrawable(new RectShape(), 0, 0, 0));
		container.addView(otherListView);
		return container;
	}

	/**
	 * Creates a "load more" footer for one list.
	 */
	private TextView createLoadMoreView() {
		// The label is built as coloured HTML by HtmlUtil and rendered through Html.fromHtml. It
		// is centred with padding so it reads as a full-width row.
		TextView moreView = new TextView(mContext);
		moreView.setGravity(Gravity.CENTER);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		moreView.setPadding(UiDimens.SPACING, UiDimens.VERTICAL_SPACING, UiDimens.SPACING, UiDimens.VERTICAL_SPACING);
		moreView.setLayoutParams(lp);
		moreView.setText(Html.fromHtml(HtmlUtil.buildColoredText("加载更多...", "#000000", false, true)));
		moreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiDimens.TEXT_SIZE_HINT);

		// Expands the list of the current tab and drops the footer
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Routing by selectedTab is sound here because only the selected tab's list is
				// visible, so only its footer can be clicked. Every selectTab call in this class
				// passes the value that was just stored.
				switch (selectedTab) {
				case TPYE_PAY_PROBLEM:
					payAdapter.setTruncated(false);
					payAdapter.notifyDataSetChanged();
					// paramView is the clicked footer itself, so exactly that footer is removed
					// after the adapter has been expanded and refreshed.
					payListView.removeFooterView(paramView);
					break;
				case TPYE_ACCOUNT_PROBLEM:
					accountAdapter.setTruncated(false);
					accountAdapter.notifyDataSetChanged();
					accountListView.removeFooterView(paramView);
					break;
				case TPYE_LOGIN_PROBLEM:
					loginAdapter.setTruncated(false);
					loginAdapter.notifyDataSetChanged();
					loginListView.removeFooterView(paramView);
					break;
				case TPYE_OTHER_PROBLEM:
					otherAdapter.setTruncated(false);
					otherAdapter.notifyDataSetChanged();
					otherListView.removeFooterView(paramView);
					break;
				default:
					break;
				}
			}
		});
		return moreView;
	}

	/**
	 * There are three paths. With no network, a WithoutInternetView dialog appears. With stored
	 * user info that has a non-empty "identityid", the service opens directly. Otherwise a login
	 * view is shown first, and only a successful login opens the service; failure does nothing.
	 */
	private Button createOnlineServiceButton() {
		Button btn = createButton("在线客服", true, 1f, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					WithoutInternetView withoutInternetView = new WithoutInternetView(mContext, null);
					withoutInternetView.showDialog();
				} else if (LoginManager.getAvailableUserInfo() != null && !TextUtils.isEmpty(LoginManager.getAvailableUserInfo().get("identityid"))) {
					showOnlineService();
				} else {
					// Not logged in yet: log in first, then open the online service
					ServiceDialog.showView(mContext, new LoginAccountView(mContext, new ResultCallback() {
						@Override
						public void onSuccess(Object result) {
							showOnlineService();
							// After a successful login, other components are told of the change
							// through the "action_login_state_change" broadcast.
							mContext.sendBroadcast(new Intent("action_login_state_change"));
						}

						@Override
						public void onFailure(String errorCode, String msg) {

						}
					}), true);
				}
			}
		});
		// The cast relies on createButton having given the button LinearLayout.LayoutParams. The
		// width is 52% of the screen in landscape and 90% in portrait.
		LinearLayout.LayoutParams itemLp = (LinearLayout.LayoutParams) btn.getLayoutParams();
		itemLp.bottomMargin = UiDimens.VERTICAL_SPACING;
		itemLp.width = isLandscape ? (int) (UiDimens.SCREEN_WIDTH * 0.52f) : (int) (UiDimens.SCREEN_WIDTH * 0.9f);
		// When the feature is off, GONE removes the button from layout entirely instead of leaving
		// an empty gap.
		if (FeatureUtil.isOnlineServiceEnabled(mContext)) {
			btn.setVisibility(View.VISIBLE);
		}else {
			btn.setVisibility(View.GONE);
		}
		return btn;
	}

	/**
	 * Hides all four lists first and then shows at most one. For example, tab 2 leaves only
	 * loginLayout visible, and tab 7 leaves none visible. It needs the layouts and tab views to be
	 * built already.
	 */
	private void selectTab(int tab) {
		payLayout.setVisibility(View.GONE);
		accountLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.GONE);
		otherLayout.setVisibility(View.GONE);
		switch (tab) {
		case TPYE_PAY_PROBLEM:
			payLayout.setVisibility(View.VISIBLE);
			break;
		case TPYE_ACCOUNT_PROBLEM:
			accountLayout.setVisibility(View.VISIBLE);
			break;
		case TPYE_LOGIN_PROBLEM:
			loginLayout.setVisibility(View.VISIBLE);
			break;
		case TPYE_OTHER_PROBLEM:
			otherLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		updateTabColors(tab);
	}

	/**
	 * Resets every tab to black text with no background and clears every underline. It then
	 * colours the chosen tab and gives its divider a freshly built drawable, so at most one tab is
	 * ever marked.
	 */
	private void updateTabColors(int tab) {
		payTab.setTextColor(Color.BLACK);
		accountTab.setTextColor(Color.BLACK);
		loginTab.setTextColor(Color.BLACK);
		otherTab.setTextColor(Color.BLACK);
		payTab.setBackgroundDrawable(null);
		accountTab.setBackgroundDrawable(null);
		loginTab.setBackgroundDrawable(null);
		otherTab.setBackgroundDrawable(null);
		payTabDivider.setBackgroundDrawable(null);
		accountTabDivider.setBackgroundDrawable(null);
		loginTabDivider.setBackgroundDrawable(null);
		otherTabDivider.setBackgroundDrawable(null);
		switch (tab) {
		case TPYE_PAY_PROBLEM:
			payTab.setTextColor(UiDimens.HIGHLIGHT_COLOR);
			payTabDivider.setBackgroundDrawable(createDividerDrawable());
			break;
		case TPYE_ACCOUNT_PROBLEM:
			accountTab.setTextColor(UiDimens.HIGHLIGHT_COLOR);
			accountTabDivider.setBackgroundDrawable(createDividerDrawable());
			break;
		case TPYE_LOGIN_PROBLEM:
			loginTab.setTextColor(UiDimens.HIGHLIGHT_COLOR);
			loginTabDivider.setBackgroundDrawable(createDividerDrawable());
			break;
		case TPYE_OTHER_PROBLEM:
			otherTab.setTextColor(UiDimens.HIGHLIGHT_COLOR);
			otherTabDivider.setBackgroundDrawable(createDividerDrawable());
			break;
		default:
			break;
		}
	}

	/**
	 * All four lists share this handler, so the adapter is chosen from selectedTab and adapterView
	 * is not consulted. position is passed unchanged to toggleSelected.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		switch (selectedTab) {
		case TPYE_PAY_PROBLEM:
			payAdapter.toggleSelected(position);
			break;
		case TPYE_ACCOUNT_PROBLEM:
			accountAdapter.toggleSelected(position);
			break;
		case TPYE_LOGIN_PROBLEM:
			loginAdapter.toggleSelected(position);
			break;
		case TPYE_OTHER_PROBLEM:
			otherAdapter.toggleSelected(position);
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog is created on first use. The containsView check stops a second service view from
	 * being pushed while one is already in the dialog's stack, and show is called only when the
	 * dialog is not already on screen.
	 */
	protected void showOnlineService() {
		if (serviceDialog == null) {
			serviceDialog = new ServiceDialog(mContext);
		}

		if (!serviceDialog.containsView(OnlineCustomerServiceView.class.getName(), null)) {
			serviceDialog.pushView(new OnlineCustomerServiceView(mContext, "", ""));
			if (!serviceDialog.isShowing()) {
				serviceDialog.show();
			}
		}
	}

	/**
	 * Acts only on a showing dialog, then drops it so the next showOnlineService builds a new one.
	 * A dialog that exists but is hidden is kept.
	 */
	protected void dismissServiceDialog() {
		if (serviceDialog != null && serviceDialog.isShowing()) {
			serviceDialog.dismiss();
			serviceDialog = null;
		}
	}

	/**
	 * Returns a solid strip in the indicator colour. Its bounds match the divider view: a quarter
	 * of the screen wide and SPACING high.
	 */
	private Drawable createDividerDrawable() {
		GradientDrawable dividerDrawable = new GradientDrawable();
		dividerDrawable.setColor(UiDimens.INDICATOR_COLOR);
		dividerDrawable.setBounds(0, 0, (int) (UiDimens.SCREEN_WIDTH * 0.25f), UiDimens.SPACING);
		return dividerDrawable;
	}

	/**
	 * The null check and reset make a second finish skip unregisterReceiver, which would throw for
	 * a receiver that is no longer registered.
	 */
	@Override
	protected void finish() {
		super.finish();
		if (serviceReceiver != null) {
			mContext.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
	}
}
