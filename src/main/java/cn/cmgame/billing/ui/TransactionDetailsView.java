/*
 * Shows a transaction page in a WebView below a title bar, with a progress indicator while pages
 * load and cookie cleanup when the view closes. The constructor configures the WebView, builds the
 * page URL from userLabel plus an auth digest and starts loading, then rebuild places the same
 * WebView in the landscape or portrait layout. WebViewClient callbacks post start and finish
 * messages to mHandler, which uses the loading flag so each showProgress is matched by one
 * hideProgress. A load error opens a dialog whose confirm button closes the view and clears
 * cookies, cache and history.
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
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.util.DigestUtil;
import cn.cmgame.sdk.util.Logger;

public class TransactionDetailsView extends BaseView {

    /**
     * Appended to userLabel before digesting to form the auth query parameter.
     */
    private static final String KEY = "YOUR_AUTH_KEY";
    private static final int MSG_PAGE_START = 0;
    private static final int MSG_PAGE_FINISH = 1;

    private final String TAG = "TransactionDetailsView";

    private String url;
    private String userLabel;
    private WebView webView;
    /**
     * Keeps several start messages before one finish from showing progress again, and keeps stray
     * finish messages from hiding it twice.
     */
    boolean loading = false;
    /**
     * A Handler built with no arguments binds to the constructing thread's looper, so progress
     * changes run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAGE_START:
                    if (!loading) {
                        loading = true;
                        showProgress("loading", true);
                    }
                    break;
                case MSG_PAGE_FINISH:
                    if (loading) {
                        hideProgress();
                        loading = false;
                    }
                    break;
            }
        }
    };

    public TransactionDetailsView(Context context, String userLabel) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // The WebView is created once and re-added by each layout build, so switching orientation
        // keeps the loaded page.
        webView = new WebView(mContext);
        this.userLabel = userLabel;
        setupWebView();
        loadPage();

        rebuild();
    }

    @Override
    public void rebuild() {
        removeAllViews();
        if (isLandscape) {
            buildLandscape();
        } else {
            buildPortrait();
        }
    }

    @Override
    public void buildLandscape() {
        // Removing all views also detaches webView before it is added again; Android throws if a
        // view that still has a parent is added.
        removeAllViews();
        addView(createLandscapeTitleBar("\u4ea4\u6613\u660e\u7ec6"));
        addView(webView);
    }

    @Override
    public void buildPortrait() {
        removeAllViews();
        addView(createHeader());
        addView(createTitleBar("\u4ea4\u6613\u660e\u7ec6"));
        addView(createDivider(true, UiDimens.COLOR_THEME, UiDimens.SPACING_S));
        addView(webView);
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = webView.getSettings();
        // The limit is 1024*1024*8 = 8,388,608 bytes.
        settings.setAppCacheMaxSize(1024 * 1024 * 8); // 设置缓冲大小
        settings.setAppCacheEnabled(false); // 是否使用缓存
        // LOAD_DEFAULT uses the HTTP cache as the response cache headers allow.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        WebViewClient mWebViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_PAGE_START);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_PAGE_FINISH);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 提示页面加载出错
                showError("\u51fa\u9519\u4e86\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");

            }

        };
        webView.setWebViewClient(mWebViewClient);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        // The auth parameter is the digest of userLabel concatenated with KEY.
        url = "http://portal.example/a/marketingUserInf/sdk/?activity=20140014&userlabel=" + userLabel + "&auth=" + DigestUtil.digest(userLabel + KEY);
        if (!TextUtils.isEmpty(url))
            webView.loadUrl(url);

    }

    private void showError(String message) {
        // The dialog body is a centred text block padded by twice SPACING_L.
        LinearLayout error = createLinearLayout(true, false, Gravity.CENTER, 2 * UiDimens.SPACING_L);
        TextView contentView = createText(message, Color.DKGRAY, UiDimens.TEXT_SIZE_NORMAL);
        error.addView(contentView);
        createDialog("", "\u786e\u5b9a", new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming closes this view, dismisses the dialog and wipes cookies, so a failed
                // load also ends the page session.
                closeView();
                mAlertDialog.dismiss();
                clearCookies(mContext);
            }
        }, error).show();
    }

    @Override
    protected void onViewClosed() {
        super.onViewClosed();
        // Clears cookies whenever the view closes, so the page session does not carry over to the
        // next opening.
        clearCookies(mContext);
    }

    @SuppressWarnings("deprecation")
    public void clearCookies(Context context) {

        // CookieSyncManager is created first because sync is later called on its instance.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // 只记录是否存在cookie，不输出cookie内容
        Logger.log(TAG, "\u6e05\u9664cookie\u4e4b\u524d" + (cookieManager.getCookie(url) != null));
        // Removes session cookies and then all cookies, and syncs the change to storage. The
        // WebView's cache and history are dropped afterwards.
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();

        webView.clearCache(true);
        webView.clearHistory();

        Logger.log(TAG, "\u6e05\u9664cookie\u4e4b\u540e" + (cookieManager.getCookie(url) != null));
    }

}
