/*
 * Builds a scrollable help screen with a title bar, an FAQ list of six titles each over a
 * collapsible answer, and a footer with the version and a hidden channel id. One build method adds
 * a top bar and the other does not. Tapping a title toggles its answer, and opening one first
 * hides all the others, so at most one answer is visible at a time. The two view arrays are
 * recreated on every build and are the state shared by the click listeners and hideAllContents.
 * Tapping the version text five times posts a message whose handler reveals the channel id.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.util.NetworkInfo;

public class HelpView extends BaseView {
	private String TAG = "HelpView";
	private TextView[] titleViews;
	private TextView[] contentViews;

	private Context mContext;
	private int currentIndex;

	/**
	 * Runs on the thread that created the view. It only makes the already laid-out channel text
	 * visible, so every message it receives has the same effect.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			spreadChannelView.setVisibility(View.VISIBLE);
		};
	};

	private TextView spreadChannelView;

	/**
	 * Titles and contents are paired by position, so both arrays must keep six entries to match
	 * the view arrays. Each item adds, in order, a spacer, its title, its hidden answer, another
	 * spacer and a divider.
	 */
	private void addFaqItems(LinearLayout bgLayout, int index) {
		titleViews = new TextView[6];
		contentViews = new TextView[6];
		String[] titles = { "关于我的和游戏", "点数", "充值", "绑定手机号", "绑定邮箱", "密码支付" };

		final String[] contents = {
				"\t\t“和游戏”是示例通信游戏基地商业主品牌，是示例通信游戏基地全力打造的安全绿色的互动娱乐游戏平台，为您提供上万款最新最热的正版无病毒游戏。通过手机号码、邮箱注册即可加入和游戏大家庭，享受安全便捷的游戏支付和轻松愉悦的游戏体验。登录和游戏账号即可体验点数充值、安全设置、好友互动等多项功能。\n"
						+ "\t\t和游戏为您提供 7*24小时不间断服务，让您享受最贴心的关怀，有什么问题需要帮助？请随时联系客服进行咨询。",
				"\t\t和游戏点数是示例通信手机游戏的统一货币，可用于在和游戏平台购买游戏业务以及道具消费（游戏玩家及包月业务除外）。每100点折合人民币1元。\n"
						+ "\t\t和游戏点数适用于客户端网游/单机、网页网游/单机、试玩转激活多点/单点、PC网游、MP业务、短彩业务。",
				"\t\t在支付页面或和游戏账号页面点击“充值”按钮，即可为账号充值点数，"
						+ " 充值前请仔细核对充值账号，我们提供话费充值、移动充值卡充值、赠送点数卡密充值、支付宝充值等多种充值方式供您选择，充值点数兑换比例为1：100（即1元兑换100点）。每次用户成功进行游戏点数充值、游戏点数消费后，都会收到游戏业务平台的短信通知。",
				"\t\t为和游戏账号绑定专属手机号码，可享受更安全便捷的支付体验。如您忘记和游戏账号密码，可以通过绑定手机号码快速找回。未绑定手机号的用户支持游戏浏览、下载及安装，不支持点数充值，游戏付费仅支持好友代付方式。注：暂不支持非移动号码绑定，同一手机号码仅能与一个和游戏账号绑定，且绑定后不能更换绑定手机号码。",
				"\t\t绑定邮箱，为您的和游戏账号安全增加一重保障。如您忘记和游戏账号密码，可以通过绑定邮箱快速找回。在游戏账号中心或安全设置页面中点击“邮箱绑定”即可为和游戏账号绑定邮箱，绑定邮箱后可根据需要解绑或更换绑定的邮箱。",
				"\t\t启用密码支付，可避免因操作失误造成的损失，享受更安全的支付体验。启用密码支付功能后，每次支付时均需要验证您的和游戏账号登录密码。进入和游戏账号安全设置页面，可开启/关闭密码支付功能。" };

		currentIndex = 0;
		// currentIndex is a field reused as the loop counter, so the click listener cannot rely on
		// it; after the loop it holds 6.
		while (currentIndex < titleViews.length) {
			titleViews[currentIndex] = createTitleView(titles[currentIndex]);
			titleViews[currentIndex].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The tag carries the item's position into the click listener. For example, the third
			// title gets tag 2 and toggles contentViews[2].
			titleViews[currentIndex].setTag(currentIndex);
			titleViews[currentIndex].setPadding(UiDimens.SPACING_HORIZONTAL, UiDimens.SPACING_VERTICAL, UiDimens.SPACING_HORIZONTAL, UiDimens.SPACING_VERTICAL);
			titleViews[currentIndex].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					// Tapping an open answer just closes it. Tapping a closed one hides every
					// answer first, so switching from item 0 to item 3 leaves only item 3 visible.
					if (contentViews[index].getVisibility() == View.VISIBLE) {
						contentViews[index].setVisibility(View.GONE);
					} else {
						hideAllContents();
						contentViews[index].setVisibility(View.VISIBLE);
					}
				}
			});
			bgLayout.addView(createSpacer(true, 0x00000000, UiDimens.SPACING_VERTICAL));
			bgLayout.addView(titleViews[currentIndex]);
			// Answers are created GONE, so they take no space until their title is tapped.
			contentViews[currentIndex] = createContentView(contents[currentIndex], false);
			bgLayout.addView(contentViews[currentIndex]);
			bgLayout.addView(createSpacer(true, 0x00000000, UiDimens.SPACING_VERTICAL));
			bgLayout.addView(createDivider());
			currentIndex++;
		}
	}

	public HelpView(Context c) {
		super(c);
		this.mContext = c;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		initLayout();
	}

	@Override
	public void buildLayoutWithTopBar() {
		// Clearing first keeps a repeated build from stacking a second copy of the screen under
		// the first.
		this.removeAllViews();
		addView(createTopBar());
		addView(createTitleBar("帮助说明"));
		addView(createSpacer(true, UiDimens.COLOR_CONTENT_BACKGROUND, UiDimens.SPACING_VERTICAL));
		ScrollView scView = createScrollView();
		scView.addView(createContentLayout());
		addView(scView);
		addView(createFooter());
	}

	@Override
	public void buildLayoutWithoutTopBar() {
		this.removeAllViews();
		addView(createTopTitleBar("帮助说明"));
		addView(createSpacer(true, UiDimens.COLOR_CONTENT_BACKGROUND, UiDimens.SPACING_VERTICAL));
		ScrollView scView = createScrollView();
		scView.addView(createContentLayout());
		addView(scView);
		addView(createFooter());
	}

	/**
	 * Each call refills titleViews and contentViews, replacing the references to the previous
	 * build's views.
	 */
	private LinearLayout createContentLayout() {
		LinearLayout linearLayout = createLinearLayout(true, true, Gravity.LEFT, 0);
		addFaqItems(linearLayout, -1);
		return linearLayout;
	}

	private TextView createContentView(String string, boolean defaultShow) {
		TextView contentView = createTextView(string, UiDimens.COLOR_CONTENT_TEXT, UiDimens.TEXT_SIZE_CONTENT);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.setMargins(UiDimens.SPACING_HORIZONTAL, 0, UiDimens.SPACING_HORIZONTAL, 0);
		contentView.setLayoutParams(layoutParams);

		if (defaultShow) {
			contentView.setVisibility(View.VISIBLE);
		} else {
			contentView.setVisibility(View.GONE);
		}
		contentView.setBackgroundColor(UiDimens.COLOR_CONTENT_BACKGROUND);
		contentView.setPadding(UiDimens.SPACING_HORIZONTAL, UiDimens.SPACING_VERTICAL, UiDimens.SPACING_HORIZONTAL, UiDimens.SPACING_VERTICAL);
		return contentView;
	}

	/**
	 * hide all contents.
	 */
	public void hideAllContents() {
		// Returns early when it is called before any FAQ items have been built.
		if (contentViews == null) {
			return;
		}
		for (int i = 0; i < contentViews.length; i++) {
			contentViews[i].setVisibility(View.GONE);
		}
	}

	/**
	 * create Title TextView
	 */
	public TextView createTitleView(String string) {
		final TextView titleView = new TextView(mContext);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleView.setText(string);
		titleView.setTextColor(Color.GRAY);
		titleView.setLayoutParams(layoutParams);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiDimens.TEXT_SIZE_CONTENT);
		// Tints the title while pressed and restores gray on lift or move. Returning false leaves
		// the event unconsumed, so the click listener still fires.
		titleView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					titleView.setTextColor(UiDimens.COLOR_TITLE_PRESSED);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					titleView.setTextColor(Color.GRAY);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					titleView.setTextColor(Color.GRAY);
				}

				return false;
			}
		});

		return titleView;

	}

	private LinearLayout createFooter() {
		LinearLayout footer = createLinearLayout(true, true, Gravity.CENTER, 0);
		footer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		footer.setPadding(0, UiDimens.SPACING_HORIZONTAL, UiDimens.SPACING_HORIZONTAL, UiDimens.SPACING_BOTTOM);
		TextView rightTitle = createTextView("和游戏", Color.GRAY, UiDimens.TEXT_SIZE_FOOTER);
		footer.addView(rightTitle);

		RelativeLayout rl = new RelativeLayout(mContext);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		TextView versionView = createTextView("版本号 : " + NetworkInfo.SDK_VERSION, Color.GRAY, UiDimens.TEXT_SIZE_FOOTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		versionView.setLayoutParams(params);
		// The fixed id lets spreadChannelView be placed to its right through the RIGHT_OF rule
		// below.
		versionView.setId(1111);
		// tapping the version five times reveals the spread channel id
		versionView.setOnClickListener(new View.OnClickListener() {
			// The count lives in this listener and is never reset, so only the fifth tap sends the
			// message and later taps do nothing more.
			int clickCount = 0;

			@Override
			public void onClick(View v) {
				clickCount++;
				if (clickCount == 5) {
					handler.sendEmptyMessage(0);
				}
			}

		});
		rl.addView(versionView);
		// A null or empty channel id from the user info map shows a fallback text instead.
		String spreadChannelid = BillingCore.getInstance().getUserInfo().get("usr-tb-spreadchannelid");
		spreadChannelView = createTextView(TextUtils.isEmpty(spreadChannelid) ? "无法查询" : spreadChannelid, UiDimens.COLOR_CHANNEL_TEXT, UiDimens.TEXT_SIZE_FOOTER);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.RIGHT_OF, 1111);
		params2.setMargins(UiDimens.SPACING_HORIZONTAL, 0, 0, 0);
		spreadChannelView.setLayoutParams(params2);
		// INVISIBLE keeps the text laid out but unseen until the handler sets it VISIBLE.
		spreadChannelView.setVisibility(View.INVISIBLE);
		rl.addView(spreadChannelView);
		footer.addView(rl);
		TextView webUrl = createTextView("g.example", Color.GRAY, UiDimens.TEXT_SIZE_FOOTER);
		footer.addView(webUrl);
		TextView copyRight = createTextView("Copyright@2014示例通信版权所有", Color.GRAY, UiDimens.TEXT_SIZE_FOOTER);
		footer.addView(copyRight);
		return footer;
	}

}
