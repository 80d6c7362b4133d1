/*
 * Builds a scrollable details screen from a user map and a details map: a web-rendered chart at
 * the top, then the balance row, an optional subscribed-product block and an optional tips block.
 * The constructor stores both maps, parses the details into fields through parseInfo and then lays
 * out children through rebuild, which picks the landscape or portrait layout from the inherited
 * isLandscape flag. parseInfo also fires an HTTP request whose success stores the chart and
 * redirect URLs and calls rebuild again. The refresh button re-queries the plan, replaces
 * trafficInfo and repeats parseInfo followed by rebuild.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.DataPlanApi;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.net.HttpRequest;
import cn.cmgame.sdk.net.RequestParams;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

public class TrafficDetailsView extends BaseView {
	
	/**
	 * Supplies the uid and ub values sent with both the chart request and the balance refresh.
	 */
	private DataMap userInfo;
	/**
	 * Raw details map. parseInfo reads the balance, openedbiz and tips entries from it, and
	 * refreshBalance replaces it whole.
	 */
	private DataMap trafficInfo;
	private DataMap openedBiz; //已订购业务
	private DataMap tips; //活动说明
	private String chartUrl; //图表链接
	private String redirectUrl; //点击图表跳转链接
	private String balance; //话费余额
	private Context mContext;
	/**
	 * Set when the chart WebView reports an error so onPageFinished keeps the retry tip visible
	 * instead of hiding it. It is cleared again on each page start.
	 */
	private boolean loadFailed = false;
	/**
	 * @param details 包含balance、openedbiz、tips等字段
	 */
	public TrafficDetailsView(Context context, DataMap userinfo, DataMap details) {
		super(context);
		mContext = context;
		userInfo = userinfo;
		trafficInfo = details;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// parseInfo must run before rebuild because the panels read balance, openedBiz and tips,
		// which are unset until parsed.
		parseInfo();
		rebuild();
	}
	
	/**
	 * 解析并构造要显示的数据
	 */
	private void parseInfo() {
		
		/* 话费余额信息 */
		DataMap dataMap = trafficInfo.getMap("balance");
		// A missing balance map yields an empty string instead of null.
		balance = dataMap == null ? "" : dataMap.get("balance");
		
		/* 已订购流量产品信息 */
		openedBiz = trafficInfo.getMap("openedbiz");
		/* 活动说明信息 */
		tips = trafficInfo.getMap("tips");
		
		/* 请求流量使用图表地址 */
		loadChartUrl();
	}
	
	@Override
	public void rebuild() {
		// Clears existing children so that repeated calls do not stack duplicate panels. Repeated
		// calls come from the chart response and from a refresh.
		removeAllViews();
		if (isLandscape) {
			buildLandscape();
		} else {
			buildPortrait();
		}
	}
	
	@Override
	public void buildPortrait() {
		addView(createHeader());
		addView(createTitleBar("\u6d3b\u52a8\u8be6\u60c5"));
		// The first divider is a theme-coloured bar; the second, with colour 0, serves as blank
		// spacing.
		addView(createDivider(true, UiDimens.COLOR_THEME, UiDimens.SPACING_L));
		addView(createDivider(true, 0, UiDimens.SPACING_L));
		// Chart and balance panels share one vertical container, since a ScrollView takes a single
		// direct child.
		ScrollView sv = createScrollView();
		LinearLayout content = createLinearLayout(true, true, Gravity.LEFT, 0);
		content.addView(buildChartPanel());
		content.addView(buildBalancePanel());
		sv.addView(content);
		addView(sv);
	}
	
	@Override
	public void buildLandscape() {
		addView(createLandscapeTitleBar("\u6d3b\u52a8\u8be6\u60c5"));
		// Same structure as portrait but without the header and with smaller spacing.
		addView(createDivider(true, UiDimens.COLOR_THEME, UiDimens.SPACING_S));
		addView(createDivider(true, 0, UiDimens.SPACING_M));
		ScrollView sv = createScrollView();
		LinearLayout content = createLinearLayout(true, true, Gravity.LEFT, 0);
		content.addView(buildChartPanel());
		content.addView(buildBalancePanel());
		sv.addView(content);
		addView(sv);
	}
	
	/**
	 * 创建话费及流量信息
	 */
	private LinearLayout buildBalancePanel() {
		// Sections are appended in a fixed order. The balance row comes first, then the usage
		// block only when openedBiz exists, then the tips block only when tips exists.
		LinearLayout panel = createLinearLayout(true, true, Gravity.LEFT, 0);
		panel.addView(createDivider(true, 0, UiDimens.SPACING_L));
		panel.addView(createSectionTitle("\u672c\u6708\u8d44\u8d39", UiDimens.COLOR_THEME, Gravity.CENTER, UiDimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
		
		LinearLayout more = createLinearLayout(true, true, Gravity.LEFT, UiDimens.SPACING_M);
		// The balance string is wrapped as coloured HTML and substituted into the {0} slot of the
		// label.
		String b = ToastUtil.toColoredHtml(balance, "#aa0000", false, false);
		TextView tv = createFormattedText("\u8bdd\u8d39\u4f59\u989d\uff1a{0}", Color.BLACK, UiDimens.TEXT_SIZE_NORMAL, new String[]{b});
		// Passes 0.1 in landscape and 0.2 in portrait as the button's size factor.
		Button btn = createButton("\u5237\u65b0", isLandscape ? .1f : .2f, new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refreshBalance();
			}
		});
		btn.setPadding(0, UiDimens.SPACING_XS, 0, UiDimens.SPACING_XS);
		
		// ALIGN_ENDS_BOTH puts the balance text and the refresh button at opposite ends of one
		// row.
		more.addView(createAlignedLayout(UiConstants.Alignment.ALIGN_ENDS_BOTH, true, 0, tv, btn));
		panel.addView(more);
		
		if (openedBiz != null) { 
			TextView tv2_0 = createText("\u5df2\u8ba2\u8d2d\u6d41\u91cf\u4e1a\u52a1\uff1a", Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
			TextView tv2_1 = createText(openedBiz.get("name"), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
			LinearLayout more2 = createAlignedLayout(UiConstants.Alignment.ALIGN_LEFT, true, 0, tv2_0, tv2_1);
			more2.setPadding(0, UiDimens.SPACING_S, 0, 0);
			// The product-name row goes into the balance block rather than into panel, so it sits
			// directly under the balance row.
			more.addView(more2);
			
			panel.addView(createSectionTitle("\u5957\u9910\u6d41\u91cf\u4f7f\u7528\u60c5\u51b5", UiDimens.COLOR_THEME, Gravity.CENTER, UiDimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
			LinearLayout more3 = createLinearLayout(true, true, Gravity.LEFT, UiDimens.SPACING_M);
			// Used and remaining amounts are inserted verbatim from the openedbiz map; nothing
			// here formats or computes them.
			more3.addView(createText(Logger.format("\u5df2\u4f7f\u7528\u6d41\u91cf\uff1a{0}", new String[]{openedBiz.get("useddata")}), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
			more3.addView(createDivider(true,0, UiDimens.SPACING_M));
			more3.addView(createText(Logger.format("\u5269\u4f59\u6d41\u91cf\uff1a{0}", new String[]{openedBiz.get("leftdata")}), Color.BLACK, UiDimens.TEXT_SIZE_NORMAL));
			panel.addView(more3);
		}
		if (tips != null) {
			// Both the heading and the body of this section come from the tips map's title and
			// content keys.
			panel.addView(createSectionTitle(tips.get("title"), UiDimens.COLOR_THEME, Gravity.CENTER, UiDimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
			panel.addView(createText(tips.get("content"), Color.BLACK, UiDimens.TEXT_SIZE_SMALL));
		}
		return panel;
	}
	
	/**
	 * 创建流量使用图表
	 */
	private LinearLayout buildChartPanel() {
		LinearLayout panel = createLinearLayout(true, true, Gravity.LEFT, 0);
		// The RelativeLayout stacks the tip text over the WebView at the same fixed chart height,
		// so the tip covers the chart until loading ends.
		RelativeLayout rl = new RelativeLayout(mContext);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiDimens.CHART_HEIGHT));
		final WebView chart = new WebView(mContext);
		chart.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiDimens.CHART_HEIGHT));
		final TextView tip = createText("\u6b63\u5728\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019......", Color.BLACK, UiDimens.TEXT_SIZE_HINT);
		tip.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiDimens.CHART_HEIGHT));
		tip.setGravity(Gravity.CENTER);
		// Each rebuild creates a new WebView. The URL that arrives from loadChartUrl is therefore
		// loaded by the rebuild its success handler triggers.
		chart.loadUrl(chartUrl);
		chart.getSettings().setJavaScriptEnabled(true);
		chart.requestFocus();
		// Returning true consumes every touch, so the page itself never receives taps. Lifting a
		// finger opens redirectUrl when one is set.
		chart.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 switch (event.getAction()){
				 case MotionEvent.ACTION_UP:
					 if (!TextUtils.isEmpty(redirectUrl)) {
						 Logger.openUrl(mContext, redirectUrl);
					 }
				 	break;
				 }
				 
				return true;
			}
		});
		// The client drives the tip overlay. It shows the tip on page start and on in-page
		// navigation, swaps in a tap-to-retry message on error, and hides the tip on finish only
		// when no error was seen.
		chart.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Resetting here lets a reload after a failure end with the tip hidden.
				loadFailed = false;
				tip.setText("\u6b63\u5728\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019......");
				tip.setVisibility(View.VISIBLE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				tip.setVisibility(View.VISIBLE);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The flag is read by onPageFinished so that it shows the failure message rather
				// than hiding the tip.
				loadFailed = true;
				tip.setText("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5......");
				tip.setVisibility(View.VISIBLE);
				tip.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						chart.reload();
					}
				});
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (loadFailed) {
					tip.setText("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5......");
					tip.setVisibility(View.VISIBLE);
					tip.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							loadFailed = false;
							chart.reload();
						}
					});
				} else {
					tip.setVisibility(View.GONE);
				}
			}
		});
		rl.addView(chart);
		rl.addView(tip);
		panel.addView(rl);
		
		return panel;
	}
	
	/**
	 * 流量使用图请求
	 */
	private void loadChartUrl() {
		// Sends uid and ub to the chart endpoint. Success stores url and redirectUrl and rebuilds;
		// failure only shows a toast, and chartUrl keeps its previous value.
		RequestParams params = new RequestParams();
		params.put("uid", userInfo.get("uid"));
		params.put("ub", userInfo.get("ub"));
		new HttpRequest(params) {
			
			@Override
			public String getUrl() {
				return "http://billing.example/egsb/dataPlan/chartURL";
			}
			
			@Override
			public void onFailure(String extraMsg, String errMsg) {
				super.onFailure(extraMsg, errMsg);
				ToastUtil.showToast(mContext, errMsg);
			}
			
			@Override
			public void onSuccess(Object msg) {
				// Responses that are not a DataMap are ignored, leaving the view as it was built.
				if (msg instanceof DataMap) {
					DataMap result = (DataMap) msg;
					if (result == null) {
						return;
					}
					chartUrl = result.get("url");
					redirectUrl = result.get("redirectUrl");
					rebuild();
				}
			}
		}.execute();
	}
	
	/**
	 * 刷新话费余额
	 */
	private void refreshBalance() {
		// Shows a progress indicator, then queries the plan with type "2". Both callbacks hide the
		// indicator before doing anything else.
		showProgress("\u6b63\u5728\u5237\u65b0...", false);
		DataPlanApi.queryUserDataPlan(userInfo.get("uid"), userInfo.get("ub"), "2", new ResultCallback() {
			
			@Override
			public void onFailure(String extraMsg, String errMsg) {
				hideProgress();
				ToastUtil.showToast(mContext, errMsg);
			}
			
			@Override
			public void onSuccess(Object msg) {
				hideProgress();
				if (msg instanceof DataMap) {
					DataMap dataMap = (DataMap) msg;
					// The response replaces the whole details map. parseInfo re-reads it and also
					// re-requests the chart URL, so the chart is rebuilt again when that request
					// returns.
					trafficInfo = dataMap;
					parseInfo();
					rebuild();
				}
			}
		});
	}
}
