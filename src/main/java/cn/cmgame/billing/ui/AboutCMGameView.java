package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.util.NetworkInfo;

/**
 * 关于和游戏界面
 */
public class AboutCMGameView extends BaseView {
	
	private String TAG = "AboutCMGameView";
	
	/**
	 * Kept from the constructor; createFooterLayout builds the version row's RelativeLayout from
	 * it.
	 */
	private Context mContext;
	
	public AboutCMGameView(Context cx) {
		super(cx);
		mContext = cx;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Runs last, so the orientation, background and mContext set above are already in place
        // when the child views are created.
        buildLayout();
	}

	/**
	 * 用于展示关于和游戏界面
	 */
	@Override
	public void buildDefaultLayout() {
		// Clearing first means a rebuild replaces the page instead of appending a second copy of
		// every section.
		removeAllViews();
        // 顶部Logo
        addView(createLogoView());
        // 中文标题
        addView(createTitleView("关于我的和游戏"));
        // 分割线
        addView(createBar(true, UiDimens.DIVIDER_COLOR, UiDimens.CONTENT_PADDING));
        // 创建关于和游戏的信息界面
        ScrollView layScrollContent = createScrollView();

		layScrollContent.addView(createDescriptionLayout());
		// 添加关于我的和游戏信息详情布局
		addView(layScrollContent);
		// 底部关于我的和游戏信息界面
		addView(createFooterLayout());
	}

	@Override
	public void buildFallbackLayout() {
		// Same sequence as the default layout, but without the logo and with the simpler title
		// view; the description and footer come from the same builders.
		removeAllViews();
        // 中文标题
        addView(createSimpleTitleView("关于我的和游戏"));
        // 分割线
        addView(createBar(true, UiDimens.DIVIDER_COLOR, UiDimens.CONTENT_PADDING));
        
        // 创建关于和游戏的信息界面
        ScrollView layScrollContent = createScrollView();

		layScrollContent.addView(createDescriptionLayout());
		// 添加关于我的和游戏信息详情布局
		addView(layScrollContent);

		addView(createFooterLayout());
	}

	/**
	 * 生成游戏关于的描述布局
	 * 
	 * @return
	 */
	private LinearLayout createDescriptionLayout() {
		LinearLayout layLinearLayout = createLinearLayout(true, true,
				Gravity.LEFT, 0);
		layLinearLayout.setPadding(UiDimens.SIDE_PADDING,//left
				UiDimens.TOP_PADDING, // top
				UiDimens.SIDE_PADDING, // right
				0); // bottom
		layLinearLayout.addView(createTextView("\t\t“和游戏”是示例公司商业主品牌，是示例公司全力打造的安全绿色的互动娱乐游戏平台，为您提供上万款最新最热的正版无病毒游戏。通过手机号码、邮箱注册即可加入和游戏大家庭，享受安全便捷的游戏支付和轻松愉悦的游戏体验。登录和游戏账号即可体验点数充值、安全设置、好友互动等多项功能。\n\t\t和游戏为您提供 7*24小时不间断服务，让您享受最贴心的关怀，有什么问题需要帮助？请随时联系客服进行咨询。", UiDimens.DESC_TEXT_COLOR,
				UiDimens.TEXT_SIZE_NORMAL));
		((LayoutParams) layLinearLayout.getLayoutParams()).weight = 1;
		return layLinearLayout;
	}

	/**
	 * 游戏关于的显示的版本和copy right信息。
	 * 
	 * @return
	 */
	private LinearLayout createFooterLayout() {
		LinearLayout layout = createLinearLayout(true, true,
				Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0);
		layout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setPadding( 0, //left
				UiDimens.SIDE_PADDING,//top
				UiDimens.SIDE_PADDING,//right
				UiDimens.TOGGLE_PADDING);//bottom
		layout.addView(createTextView("和游戏", Color.GRAY, UiDimens.TEXT_SIZE_SMALL));
		//app版本部分的id
		final int versionId = 1111;
		// 连续点击版本号该次数后显示频道编号
		final int maxClicKTime = 5;
		//app版本号
		RelativeLayout layVersion = new RelativeLayout(mContext);
		layVersion.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView txtVersion = createTextView("版本号 : " + NetworkInfo.SDK_VERSION, Color.GRAY, UiDimens.TEXT_SIZE_SMALL);
        RelativeLayout.LayoutParams paramsVersion = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsVersion.addRule(RelativeLayout.CENTER_IN_PARENT);
        txtVersion.setLayoutParams(paramsVersion);
        // The fixed id 1111 lets the channel id label be placed RIGHT_OF this label further down;
        // it only has to be unique among layVersion's children.
        txtVersion.setId(versionId);
        txtVersion.setOnClickListener(new View.OnClickListener() {
        	// The counter lives in the listener, so it counts taps for the life of this footer and
        	// is never reset.
        	int clickCount = 0;
			@Override
			public void onClick(View v) {
				clickCount++;
				// Uses == rather than >=, so the message is sent once, on exactly the fifth tap;
				// later taps only keep incrementing the counter.
				if(clickCount == maxClicKTime)
					channelIdHandler.sendEmptyMessage(0);
			}
		});
		
        layVersion.addView(txtVersion);
        
        //app频道编号
        String spreadChannelId = BillingCore.getInstance().getUserData().get("usr-tb-spreadchannelid");
        // A null or empty channel id from the user data is shown as the fixed 无法查询 text instead.
        channelIdView = createTextView(TextUtils.isEmpty(spreadChannelId) ? "无法查询" : spreadChannelId, UiDimens.HIGHLIGHT_COLOR, UiDimens.TEXT_SIZE_SMALL);

        RelativeLayout.LayoutParams paramsChannelId = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsChannelId.addRule(RelativeLayout.RIGHT_OF, versionId);
        paramsChannelId.setMargins(UiDimens.SIDE_PADDING, 0, 0, 0);
        channelIdView.setLayoutParams(paramsChannelId);
        // Stays hidden until channelIdHandler makes it visible after the fifth tap on the version
        // label.
        channelIdView.setVisibility(INVISIBLE);
        layVersion.addView(channelIdView);
        //添加版本编号布局到整个布局中
        layout.addView(layVersion);
        layout.addView(createTextView("games.example", Color.GRAY, UiDimens.TEXT_SIZE_SMALL));
        layout.addView(createTextView("Copyright@2014示例公司版权所有",
                Color.GRAY, UiDimens.TEXT_SIZE_SMALL));
		return layout;
	}
	
	/**
	 * Created without a Looper argument, so it handles messages on the thread that constructs this
	 * view; whatever message arrives, it only makes channelIdView visible. That field is assigned
	 * when the footer is built, before the version label exists to be tapped.
	 */
	private Handler channelIdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			channelIdView.setVisibility(VISIBLE);
		};
	};
	
	/**
	 *  显示app的频道编号
	 */
	private TextView channelIdView;
}
