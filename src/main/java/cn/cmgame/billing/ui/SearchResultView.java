/*
 * Common-question result screen: for a keyword it shows a header with the hit count, a list of
 * question items with a "load more" footer, and an online-service button. The constructor
 * registers a broadcast receiver that closes the service dialog and stores the keyword. It then
 * fills questions and the adapter in loadQuestions and calls rebuild, so the build methods can
 * rely on keyword, questions, questionAdapter and onlineServiceEnabled being set. The service
 * button either opens a ServiceDialog holding OnlineCustomerServiceView or asks the user to log in
 * first. finish unregisters the receiver.
 */
package cn.cmgame.billing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;

import java.util.ArrayList;
import java.util.List;

public class SearchResultView extends BaseView implements AdapterView.OnItemClickListener {

    /**
     * Backing list shared with questionAdapter; the header count reads its size.
     */
    private List<SearchItem> questions = new ArrayList<SearchItem>();
    /**
     * Substituted for "_EMAG_" in the header texts and handed to the adapter through setKey.
     */
    private String keyword = null;// 关键字
    private SearchResultAdapter questionAdapter = null;// 列表adapter
    private ListView listView = null;
    /**
     * Current footer; replaced whenever buildListView adds a new one, so the click handler removes
     * the one actually attached.
     */
    private TextView loadMoreFooter = null;
    /**
     * Registered in the constructor for action "destort_onlineservice" and unregistered in finish;
     * any such broadcast dismisses the service dialog.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            closeOnlineService();
        }
    };
    /**
     * Read from FeatureUtil in loadQuestions; decides the service button visibility and which
     * empty-result prompt is shown.
     */
    private boolean onlineServiceEnabled = false;// 在线客服配置开关
    /**
     * Created lazily in openOnlineService and reset to null in closeOnlineService.
     */
    private ServiceDialog serviceDialog = null;

    public SearchResultView(Context context, String keyword) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Registered first so a close broadcast is caught for the whole life of the view; paired
        // with the unregister in finish.
        mContext.registerReceiver(closeReceiver, new IntentFilter(
                "destort_onlineservice"));
        this.keyword = keyword;
        // Built here and again in buildListView whenever the adapter reports truncation.
        loadMoreFooter = buildLoadMoreFooter();
        // Must run before rebuild, since buildHeader, buildListView and buildOnlineServiceButton
        // use what it sets.
        loadQuestions();
        rebuild();
    }

    private void loadQuestions() {
        // Read once here; a later change of the setting only takes effect when a new view is
        // built.
        onlineServiceEnabled = FeatureUtil.isOnlineServiceEnabled(mContext);
        // 构造测试数据
        // 1
        SearchItem s1 = new SearchItem();
        s1.setTitle("问题1忘记密码登录失败");
        s1.setSubtitle("jahdsjhajhdsfa忘记密码hdjkfh支付问题sjkdfksjdfsdkjf忘记密码j交啊山东矿机阿时间肯定分撒撒娇肯定发jahdsjhajhdsfahdjkfhsjkdfksjdfsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发");
        questions.add(s1);
        // 2
        SearchItem s2 = new SearchItem();
        s2.setTitle("问题2忘记密码登录失败");
        s2.setSubtitle("jahdsjh支付方式aj忘记密码忘登录失败记密码忘记密码hds忘记密码fah支付问题djkfhsjkd忘记密码fksjdfsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发jahdsjhajhdsfahdjkfhsjkdfksjdfsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发");
        questions.add(s2);
        // 3
        SearchItem s3 = new SearchItem();
        s3.setTitle("问题3支付问题");
        s3.setSubtitle("jahdsjhaj支付问题hdsf支付方式ahdjkfhsjkdfksjdfsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发jahdsjhajhdsfahdjkfhsjkdfksjdfsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发");
        questions.add(s3);
        // 4
        SearchItem s4 = new SearchItem();
        s4.setTitle("问题4忘记密码");
        s4.setSubtitle("jahdsjhajhdsfah支付问题djkfh忘记密码sjkd忘记密码fksjdfs登录失败d忘记密码kjfj交啊山东矿机阿时间肯定分撒撒娇肯定发jahdsjhajhdsfahdjkfhsjkdfksjdfsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发");
        questions.add(s4);
        // 5
        SearchItem s5 = new SearchItem();
        s5.setTitle("问题5支付方式支付问题");
        s5.setSubtitle("jahdsjh支付方式ajhdsfahdjkfhsjkdfksjdfsd支付方式kjfj交啊山东矿登录失败机阿时间肯定分撒撒娇肯定发jahdsjhajhdsfahdjkfhsjkdfksjdfsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发");
        questions.add(s5);
        // 6
        SearchItem s6 = new SearchItem();
        s6.setTitle("问题6支付方式登录失败");
        s6.setSubtitle("jahdsjhajhdsfahdjkfh支付方式sjkdfksjd登录失败fsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发jahdsjhajhdsfahdjkfhsjkdfksjdfsdkjfj交啊山东矿机阿时间肯定分撒撒娇肯定发");
        questions.add(s6);

        // The adapter gets the same list object, so its items match the header count.
        questionAdapter = new SearchResultAdapter(questions);
        questionAdapter.setKey(keyword);
        // A single SearchReultItemView is handed to the adapter as its item view.
        questionAdapter.setItemView(new SearchReultItemView(mContext));
    }

    @Override
    public void rebuild() {
        // Clears, then picks the variant from landscape; each variant also clears, so calling one
        // directly also starts from an empty layout.
        removeAllViews();
        if (landscape) {
            buildWithoutHeader();
        } else {
            buildWithHeader();
        }
    }

    @Override
    public void buildWithoutHeader() {
        removeAllViews();
        addView(buildLandscapeTitle("常见问题"));
        addView(createSpacer(true, UiDimens.COLOR_BACKGROUND,
                UiDimens.SPACING_MEDIUM));
        // Order: title, header, list, then service button; the list container has weight 1 and
        // takes the height left over.
        addView(buildHeader());
        addView(createSpacer(true, UiDimens.COLOR_BACKGROUND,
                UiDimens.SPACING_SMALL));
        addView(buildListView());
        addView(buildOnlineServiceButton());
    }

    @Override
    public void buildWithHeader() {
        removeAllViews();
        addView(buildTopBar());
        addView(buildPortraitTitle("常见问题"));
        addView(createSpacer(true, UiDimens.COLOR_BACKGROUND,
                UiDimens.SPACING_MEDIUM));
        addView(buildHeader());
        addView(createSpacer(true, UiDimens.COLOR_BACKGROUND,
                UiDimens.SPACING_SMALL));
        addView(buildListView());
        addView(buildOnlineServiceButton());
    }

    /**
     * 构建列表顶部
     */
    public TextView buildHeader() {
        // Example: keyword "支付" and six questions give "您搜索的“支付”共有{0}个结果", and "6" highlighted in
        // #FFA204 is passed to createRichText for the {0} placeholder.
        String promtMsg = "您搜索的“_EMAG_”共有{0}个结果".replace("_EMAG_", keyword);
        String retStr = "";
        String colorStr = "#FFA204";
        retStr = ToastUtil.highlight(questions.size() + "", colorStr, false,
                false);
        TextView header;
        // With no items the plain text tells the user to try another keyword, or to ask online
        // service when that feature is on.
        if (questions == null || questions.size() == 0) {
            String promtInfo = "";
            if (!onlineServiceEnabled) {
                promtInfo = "您搜索的“_EMAG_”暂无相应问题，换个关键词搜索吧！";
                promtInfo = promtInfo.replace("_EMAG_", keyword);
            } else {
                promtInfo = "您搜索的“_EMAG_”暂无相应问题,快点击在线客服提问吧！";
                promtInfo = promtInfo.replace("_EMAG_", keyword);
            }
            header = createTextView(promtInfo, Color.BLACK,
                    UiDimens.FONT_SIZE_16);
        } else {
            header = createRichText(promtMsg, Color.BLACK,
                    UiDimens.FONT_SIZE_16, new String[]{retStr});
        }
        // Fixed height of 0.2 × UiDimens.BASE_HEIGHT in landscape and 0.1 in portrait, e.g. 80 for
        // a base of 800 in portrait.
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(UiDimens.SPACING_XLARGE, 0, UiDimens.SPACING_XLARGE,
                0);
        ((LinearLayout.LayoutParams) header.getLayoutParams()).height = (int) ((landscape ? 0.2f
                : 0.1f) * UiDimens.BASE_HEIGHT);
        return header;
    }

    /**
     * 构建列表
     */
    private LinearLayout buildListView() {
        // Weight 1 lets the list fill the height between the header and the service button.
        LinearLayout listViewContainer = createLinearLayout(true, true,
                Gravity.CENTER, 0);
        ((LinearLayout.LayoutParams) listViewContainer.getLayoutParams()).weight = 1.0f;
        listView = new ListView(mContext);
        // The footer is added only while the adapter reports truncation, and before setAdapter,
        // since older ListView versions reject footers added after an adapter is set.
        if (questionAdapter.isTruncated()) {
            loadMoreFooter = buildLoadMoreFooter();
            listView.addFooterView(loadMoreFooter);
        }
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(ResourceUtil
                .getDrawable("gc_leaderboard_list_divider_line"));
        // Listeners are cleared before the adapter is set; this view is then registered as the
        // item click listener.
        listView.setOnItemClickListener(null);
        listView.setOnLongClickListener(null);
        listView.setAdapter(questionAdapter);
        listView.setOnItemClickListener(this);
        listView.setSelector(new BorderedShapeDrawable(new RectShape(), 0, 0, 0));
        listViewContainer.addView(listView);
        return listViewContainer;
    }

    /**
     * 构建列表底部，加载更多项
     */
    private TextView buildLoadMoreFooter() {
        TextView loadMoreItem = new TextView(mContext);
        loadMoreItem.setGravity(Gravity.CENTER);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        loadMoreItem.setPadding(UiDimens.SPACING_SMALL,
                UiDimens.SPACING_XLARGE, UiDimens.SPACING_SMALL,
                UiDimens.SPACING_XLARGE);
        loadMoreItem.setLayoutParams(params);
        loadMoreItem.setText(Html.fromHtml("<u>加载更多...</u>"));
        loadMoreItem.setTextColor(Color.BLACK);
        loadMoreItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                UiDimens.FONT_SIZE_20);
        loadMoreItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Expands the adapter to all items, refreshes the list and removes the footer so
                // it cannot be pressed again.
                questionAdapter.setTruncated(false);
                questionAdapter.notifyDataSetChanged();
                listView.removeFooterView(loadMoreFooter);
            }
        });
        return loadMoreItem;
    }

    /**
     * 构建在线客服按钮
     */
    private Button buildOnlineServiceButton() {
        // Size factor 0.52 in landscape and 0.9 in portrait.
        Button serviceButton = createButton("在线客服", true, landscape ? 0.52f
                        : 0.9f,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Three paths: no network shows WithoutInternetView, a stored user with a
                        // non-empty identityid opens service directly, and otherwise a login view
                        // is shown in a ServiceDialog.
                        if (!NetworkUtil
                                .isNetworkAvailable(SearchResultView.this.mContext)) {
                            WithoutInternetView wifiView = new WithoutInternetView(
                                    SearchResultView.this.mContext, null);
                            wifiView.showDialog();
                        } else if (LoginManager.getAvailableUserInfo() != null
                                && !TextUtils.isEmpty(LoginManager.getAvailableUserInfo()
                                .get("identityid"))) {
                            openOnlineService();
                        } else {
                            LoginAccountView userRegsiterView = new LoginAccountView(
                                    SearchResultView.this.mContext,
                                    new ResultCallback() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            // After a successful login, service opens and
                                            // "action_login_state_change" is broadcast; a failed
                                            // login does nothing.
                                            openOnlineService();
                                            SearchResultView.this.mContext
                                                    .sendBroadcast(new Intent("action_login_state_change"));
                                        }

                                        @Override
                                        public void onFailure(String code, String message) {
                                        }
                                    });
                            ServiceDialog.showLogin(
                                    SearchResultView.this.mContext,
                                    userRegsiterView, true);
                        }
                    }
                });
        ((LinearLayout.LayoutParams) serviceButton.getLayoutParams()).bottomMargin = UiDimens.SPACING_XLARGE;
        // GONE rather than INVISIBLE, so a disabled service leaves its space to the list.
        if (onlineServiceEnabled) {
            serviceButton.setVisibility(View.VISIBLE);
        } else {
            serviceButton.setVisibility(View.GONE);
        }
        return serviceButton;
    }

    /**
     * 打开在线客服dialog
     */
    protected void openOnlineService() {
        // A single dialog is reused; content is added only if no OnlineCustomerServiceView is
        // already in it, so repeated clicks do not stack views.
        if (serviceDialog == null) {
            serviceDialog = new ServiceDialog(UiHost.context);
        }
        if (!serviceDialog.hasView(
                OnlineCustomerServiceView.class.getName(), null)) {
            OnlineCustomerServiceView contentView = new OnlineCustomerServiceView(
                    UiHost.context, "", "");
            serviceDialog.showContent(contentView);
            if (!serviceDialog.isShowing()) {
                serviceDialog.show();
            }
        }
    }

    /**
     * 关闭在线客服dialog
     */
    protected void closeOnlineService() {
        if (serviceDialog != null && serviceDialog.isShowing()) {
            // Dropping the reference after dismiss makes the next open build a fresh dialog.
            serviceDialog.dismiss();
            serviceDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // An item click only toggles the selection state of that position in the adapter.
        questionAdapter.toggleSelected(position);
    }

    @Override
    protected void finish() {
        super.finish();
        // The null check and reset stop a second finish from unregistering the receiver twice.
        if (closeReceiver != null) {
            mContext.unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }
}
