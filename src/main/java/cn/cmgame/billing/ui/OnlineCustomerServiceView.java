/*
 * Shows an online customer-service page in a WebView that fills this view. Each relayout builds a
 * query string from the login, terminal and game info, plus the constructor's consume code and
 * first sentence. It encrypts that string, Base64-encodes it, URL-encodes it and loads it as the
 * req parameter. Page start and finish events are sent through mHandler, which shows and hides a
 * loading indicator. A JavaScript bridge lets the page pop the view stack or show toasts on the
 * handler thread. When the view is shown, the page's doIt function is invoked.
 */
package cn.cmgame.billing.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.CryptoUtil;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OnlineCustomerServiceView extends BaseView {
	
	private final String TAG = "OnlineCustomerServiceView";
	
	/**
	 * Created on the constructing thread. Bridge callbacks arrive on a WebView thread, so they
	 * post their UI work here.
	 */
	private Handler mainHandler = new Handler();
	
	private String firstSentence = "";
	private String consumeCode = "";
	private WebView webView;
	private String sign = "sharedPassword";
	/**
	 * Static, so it is shared by every instance. When non-empty, it replaces the login nickname as
	 * the user name sent to the page.
	 */
	public static String userIdInGame = null;
	/**
	 * Keeps the loading indicator from being shown twice, or hidden when it is not showing.
	 */
	boolean loading = false;

	public OnlineCustomerServiceView(Context context, String firstSentence,
			String consumeCode) {
		
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.firstSentence = firstSentence;
		this.consumeCode = consumeCode;
		relayout();
	}

	@Override
	public void relayout() {
		removeAllViews();
		if (landscape) {
			layoutLandscape();
		} else {
			layoutPortrait();
		}
		initWebView();
	}

	@Override
	public void layoutLandscape() {
		// Only clears the children; initWebView, called afterwards, supplies the content.
		removeAllViews();
	}

	@Override
	public void layoutPortrait() {
		removeAllViews();
	}

	@SuppressLint("JavascriptInterface")
	private void initWebView() {
		webView = new WebView(mContext);
		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Page events are forwarded as messages instead of touching the UI directly in the
				// callback.
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MSG_PAGE_STARTED);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				if (mHandler != null) {
					mHandler.sendEmptyMessage(MSG_PAGE_FINISHED);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
		webView.setWebViewClient(client);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		JsBridge bridge = new JsBridge(mContext);
		// Exposes back and toast to page scripts under the name AndroidFunction.
		webView.addJavascriptInterface(bridge, "AndroidFunction");
		webView.setWebChromeClient(new WebChromeClient());
		// The parameter string travels encrypted in the req value; see encodeParams.
		String url = "http://cc.service.example:8321/yxjd/startOl.do?req="
				+ encodeParams(buildParams());
		Logger.debug(TAG, "loadUrl---:" + url);
		webView.loadUrl(url);

		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(webView);
	}
	
	/**
	 * Message codes that the WebViewClient sends to mHandler.
	 */
	private final static int MSG_PAGE_STARTED = 0;
	private final static int MSG_PAGE_FINISHED = 1;
	
	// Shows a loading indicator while the page loads and hides it when done.
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_PAGE_STARTED:
				// A second page start before a finish, such as a redirect, keeps the one indicator
				// already showing.
				if (!loading) {
					loading = true;
					showLoading("正在进入在线客服,请稍后...", true);
				}
				break;

			case MSG_PAGE_FINISHED:
				if (loading) {
					hideLoading();
					loading = false;
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Joins identityId, provisionId, gameName, channelId, consumeCode, userIdInGame,
	 * firstSentence, time and s as name=value pairs separated by &. The values are appended
	 * unescaped; the whole string is encoded later in encodeParams.
	 */
	private String buildParams() {
		String userName;
		// userIdInGame wins when it is non-empty. Otherwise the login nickname is used, and if
		// that is empty too, a fixed placeholder name is sent.
		if (TextUtils.isEmpty(userIdInGame)) {
			userName = LoginManager.getAvailableUserInfo().get("nickname");
		} else {
			userName = userIdInGame;
		}
		StringBuilder parameters = new StringBuilder();

		parameters.append("identityId=").append(
				LoginManager.getAvailableUserInfo().get("identityid")).append(
				"&provisionId=").append(
				BillingCore.getInstance().getTerminalInfo().get("usr-tb-cid"))
				.append("&gameName=").append(
						BillingCore.getInstance().getGameInfo().get("gamename")).append(
						"&channelId=").append(
						BillingCore.getInstance().getTerminalInfo().get("usr-tb-chid")).append(
						"&consumeCode=").append(consumeCode).append(
						"&userIdInGame=").append(
						TextUtils.isEmpty(userName) ? "玩家" : userName).append(
						"&firstSentence=").append(firstSentence).append(
						"&time=").append(currentTime())

		.append("&s=").append(sign);

		// The logged copy replaces the s value with asterisks.
		Logger.debug(TAG, "parameters---:" + parameters.toString().replace("&s=" + sign, "&s=***"));

		return parameters.toString();
	}

	private String currentTime() {
		// Local time as 14 digits, from the year down to the seconds.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = sDateFormat.format(new Date());
		return date;
	}

	/**
	 * Converts to UTF-8 bytes, encrypts them with CryptoUtil and Base64-encodes the result. It
	 * then URL-encodes that, so Base64 characters such as +, / and = survive as one query value.
	 */
	private String encodeParams(String params) {
		byte[] data = null;
		try {
			// Java platforms are required to support UTF-8, so this exception is not expected in
			// practice.
			data = params.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return URLEncoder.encode(Base64Util.encode(CryptoUtil.encrypt(data)));
	}

	/**
	 * Methods called from page JavaScript. They run off the main thread, so each one posts its UI
	 * work to mainHandler.
	 */
	public class JsBridge {
		Context mContext;

		JsBridge(Context mContext) {
			this.mContext = mContext;
		}

		@JavascriptInterface
		public void back() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Pops the current view only when a viewStack is attached.
					if (viewStack != null)
						viewStack.pop();
				}
			});
		}

		@JavascriptInterface
		public void toast(final String msg) {
			// Null or empty messages are ignored.
			if (!TextUtils.isEmpty(msg)) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtil.show(mContext, msg);
					}
				});
			}
		}
	}

	@Override
	protected void onShown() {
		super.onShown();
		// Calls the page's doIt function each time the view is shown.
		webView.loadUrl("javascript:doIt()");
	}

	@Override
	protected void finish() {
		super.finish();
	}
}
