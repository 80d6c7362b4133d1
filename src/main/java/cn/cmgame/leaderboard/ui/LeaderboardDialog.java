/*
 * Builds and shows one full-screen dialog that switches between several social screens: friend and
 * global high-score lists, a friend-request list, a user search, and two lists built from the
 * device address book. Each build method creates its views and sets listType. The add-friend and
 * contacts screens then call refreshList, which binds the matching list and adapter and starts a
 * page-1 load through loadCurrentPage; the main screen's tab listeners do the same, and the search
 * screen calls searchUsers directly. Server callbacks append rows to per-type lists, overwrite the
 * shared currentPage and pageCount, and notify the adapter. Scroll events feed lastVisiblePosition
 * into loadMoreIfNeeded, which requests the next score page or the next 20-number contact batch,
 * while mHandler keeps the friend-request badge in step with appliesCount.
 */
package cn.cmgame.leaderboard.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.ui.BaseView;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.leaderboard.adapter.ApplyListAdapter;
import cn.cmgame.leaderboard.adapter.ContactsAdapter;
import cn.cmgame.leaderboard.adapter.LeaderboardListAdapter;
import cn.cmgame.leaderboard.adapter.LeaderboardSearchAdapter;
import cn.cmgame.leaderboard.social.FriendRequests;
import cn.cmgame.leaderboard.social.HighScores;
import cn.cmgame.leaderboard.social.Notifications;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.StringUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Extends BaseView and is itself the scroll listener for both the score list and the contacts
 * list, so one pair of onScroll methods serves every paged screen and tells them apart only
 * through listType. The adapters are constructed with this instance. The public row builders
 * (buildFriendItem, buildApplyItem, buildContactItem, buildListItem, buildLoadingView) return bare
 * view trees with no text or listeners. Whoever uses them has to fill in the child views
 * themselves.
 */
public class LeaderboardDialog extends BaseView implements OnScrollListener {

    /**
     * Rows requested per page from HighScores for both score lists. Contact paging does not use
     * it; buildPhoneBatch and loadContactPages use a fixed batch of 20 numbers instead.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Used as the background of every list and also as the first tab color, so changing it
     * restyles the tabs too.
     */
    private static final int listBackgroundColor = Color.parseColor("#ECECEE");
    /**
     * Background of the invite footer row that sits under the score list.
     */
    private static final int footerColor = Color.parseColor("#E4E4E6");
    private Context mContext;
    /**
     * One Dialog for the whole lifetime of this object. Every screen change calls setContentView
     * on it, so the previous screen's views are detached but stay referenced by the view fields
     * until those are reassigned.
     */
    private Dialog dialog;

    /**
     * Header title on the main screen. It starts as a fixed string and is replaced with the
     * formatted high score when a page-1 score response includes the user's own score.
     */
    private TextView highScoreView;
    /**
     * Shared by the friend and player score tabs; refreshList swaps which adapter it shows. It is
     * the only list with a footer view, which shifts its last position by one in loadMoreIfNeeded.
     */
    private ListView friendListView;
    /**
     * Null until buildAddFriendLayout runs. refreshList with listType APPLIES therefore needs that
     * screen built first.
     */
    private ListView applyListView;
    /**
     * Created in buildSearchLayout. searchUsers calls setAdapter on it, so a search can only run
     * after that screen is built.
     */
    private ListView searchListView;
    /**
     * Shared by the CONTACTS and CONTACT_FRIENDS screens and created in buildContactsLayout. It
     * has no footer view, unlike friendListView.
     */
    private ListView contactsListView;

    /**
     * In landscape, buildMainLayout replaces the instance created just before, so only the last
     * assignment is ever shown.
     */
    private TabView tabView;
    /**
     * Created fresh on every buildMainLayout call. Rebuilding the main screen drops any
     * adapter-side state while friendScores keeps its rows.
     */
    private LeaderboardListAdapter friendScoreAdapter;

    private LeaderboardListAdapter playerScoreAdapter;

    private ApplyListAdapter applyAdapter;

    private LeaderboardSearchAdapter searchAdapter;
    private ContactsAdapter contactsAdapter;

    /**
     * Backs the CONTACT_FRIENDS screen. contactsAdapter backs CONTACTS, and both are recreated by
     * each buildContactsLayout call.
     */
    private ContactsAdapter contactFriendsAdapter;

    /**
     * Last page reported by whichever load finished most recently, across all list types. The
     * score callbacks take it from the server; the contact callbacks take the page they requested.
     * loadMoreIfNeeded asks for currentPage + 1.
     */
    protected int currentPage = 1;
    /**
     * Total pages for the list currently paging. Score responses overwrite it with the server's
     * pagecount, and loadContactPages sets it to the number of 20-number batches in the address
     * book.
     */
    protected int pageCount = 1;
    /**
     * ListView position of the last visible row, captured in onScroll and onScrollStateChanged
     * just before loadMoreIfNeeded compares it with the adapter count.
     */
    protected int lastVisiblePosition = 0;

    /**
     * Badge over the add-friend icon. It is null until buildMainLayout runs, which is why the
     * handler checks it before use.
     */
    private LinearLayout appliesBadge;
    private TextView appliesBadgeText;

    /**
     * Sizes below are in unscaled units and are multiplied once by UiDimens.sDpi in scaleSizes.
     * For example, avatarSize 64 with sDpi 1.5 becomes 96 pixels.
     */
    private int avatarSize = 64;

    private int iconSize = 48;
    private int headerHeight = 70;
    private int rowHeight = 60;

    private int largeSize = 120;

    /**
     * Accumulates friend score rows across pages. loadCurrentPage clears it before reloading page
     * 1, and loadFriendScores appends each later page.
     */
    private List<DataMap> friendScores = new ArrayList<DataMap>();

    /**
     * Accumulates global score rows across pages, with the same clear-then-append rule as
     * friendScores.
     */
    private List<DataMap> playerScores = new ArrayList<DataMap>();

    /**
     * Raw address-book entries from readContacts. This is the source that buildPhoneBatch slices
     * into 20-number batches, and it is refilled on each loadContactPages call.
     */
    private List<DataMap> contacts = new ArrayList<DataMap>();
    /**
     * Contacts returned by checkGameStatus, minus the current user. The local filter in
     * buildContactsLayout searches this list.
     */
    private List<DataMap> contactFriends = new ArrayList<DataMap>();

    /**
     * Contacts returned by checkFriendStatus, minus uid "0" and the current user. Named like the
     * local in readContacts but is a separate field.
     */
    private List<DataMap> contactList = new ArrayList<DataMap>();

    /**
     * Friend-request rows from the notify list, with the response's first child skipped by
     * loadApplies.
     */
    private List<DataMap> applies = new ArrayList<DataMap>();

    /**
     * Search hits from queryUser. searchUsers clears it before each query.
     */
    private List<DataMap> searchResults = new ArrayList<DataMap>();

    /**
     * Set true when a friend-score request starts and false in either callback. While true,
     * loadCurrentPage and loadMoreIfNeeded start no second friend-score request.
     */
    private boolean friendLoading = false;
    private boolean playerLoading = false;
    private boolean contactFriendsLoading = false;

    private boolean contactsLoading = false;

    /**
     * Guards loadApplies the same way; loadCurrentPage skips clearing and reloading applies while
     * it is true.
     */
    private boolean applyLoading = false;
    /**
     * Guards searchUsers; a search requested while one is in flight is ignored rather than queued.
     */
    private boolean searchLoading = false;

    /**
     * Selects the active screen and list using the ListType codes. refreshList, loadCurrentPage,
     * loadMoreIfNeeded and setAdaptersScrolling all dispatch on it, so it has to be set before
     * they are called.
     */
    private int listType;
    /**
     * Tab to select when buildMainLayout runs. It changes only through setTabIndex, not when a tab
     * is tapped.
     */
    private int tabIndex = 0;

    private int headerColor = Color.parseColor("#52C60D");
    private int tabSelectedColor = Color.parseColor("#A5D687");
    /**
     * Request count shown on the badge. It is written through setAppliesCount, which also posts
     * the badge refresh.
     */
    private int appliesCount;

    /**
     * True while a non-empty local filter is showing on a contacts screen. loadMoreIfNeeded checks
     * it so that paging does not append server batches under a filtered view.
     */
    private boolean searchActive = false;

    /**
     * Read once when the object is constructed. The contact callbacks compare each returned uid
     * with it to leave the current user out of the lists.
     */
    private DataMap currentUser = LoginManager.getAvailableUserInfo();


    /**
     * Sizes are scaled before any layout is built, since every builder reads the scaled fields.
     * The dialog is full screen, blurs what is behind it and can be closed with back. Nothing is
     * shown until showLeaderboard or showAddFriend is called.
     */
    public LeaderboardDialog(Context context) {
        super(context);
        mContext = context;
        scaleSizes();
        dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.setCancelable(true);
    }

    /**
     * Opens straight onto the add-friend screen. buildAddFriendLayout sets listType to APPLIES and
     * starts loading requests, while the badge stays null because the main screen was never built.
     */
    public void showAddFriend() {
        dialog.setContentView(buildAddFriendLayout());
        dialog.show();
    }

    /**
     * Multiplies the size fields in place, so it must run only once. A second call would scale
     * again, for example turning 64 into 144 at a factor of 1.5.
     */
    private void scaleSizes() {
        float scale = UiDimens.sDpi;
        avatarSize = (int) (avatarSize * scale);
        iconSize = (int) (iconSize * scale);
        headerHeight = (int) (headerHeight * scale);
        rowHeight = (int) (rowHeight * scale);
        largeSize = (int) (largeSize * scale);
    }

    /**
     * Created during construction, so it posts to the constructing thread's Looper. Server
     * callbacks and setAppliesCount send message 0 through it, so the badge views are touched on
     * that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the only code handled. It shows the badge with the current count when
            // the count is positive and hides it otherwise.
            switch (msg.what) {
                case 0:
                    // The badge exists only after buildMainLayout has run. When the dialog was
                    // opened with showAddFriend, the message is dropped here.
                    if (appliesBadge == null) {
                        break;
                    }
                    if (getAppliesCount() > 0) {
                        appliesBadge.setVisibility(View.VISIBLE);
                        appliesBadgeText.setText(String.valueOf(getAppliesCount()));
                    } else {
                        appliesBadge.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * The count request goes out before the layout is built. Its response is handled
     * asynchronously and reaches the badge through mHandler, by which time buildMainLayout has
     * created it.
     */
    public void showLeaderboard() {
        loadAppliesCount();
        dialog.setContentView(buildMainLayout());
        dialog.show();
    }

    /**
     * Swaps the dialog content in place. Every screen transition goes through here, so there is no
     * back stack between screens.
     */
    private void showLayout(LinearLayout layout) {
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Builds the main screen: a header with the high-score text and an add-friend icon with its
     * badge, the shared score list with the invite footer, and two tabs switching between
     * FRIEND_SCORES and PLAYER_SCORES. In landscape the tabs sit beside the list. In portrait they
     * sit above the start-game button at the bottom. This method does not call refreshList; the
     * tab listeners do.
     */
    private LinearLayout buildMainLayout() {
        LinearLayout layout = createRootLayout();
        LinearLayout layout_header = new LinearLayout(mContext);
        layout_header.setOrientation(LinearLayout.HORIZONTAL);
        layout_header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
        layout_header.setBackgroundColor(headerColor);
        layout_header.setGravity(Gravity.RIGHT);

        LinearLayout.LayoutParams layout_headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_headerLayoutParams.weight = 1;
        layout_headerLayoutParams.gravity = Gravity.CENTER;
        // Shows a fixed prompt until a page-1 score response replaces it with the user's high
        // score.
        highScoreView = createTextView(ResourceUtil.getString("gc_leaderboard_create_record"), Color.WHITE, UiDimens.titleTextSize);
        highScoreView.setGravity(Gravity.CENTER_HORIZONTAL);
        highScoreView.setLayoutParams(layout_headerLayoutParams);
        layout_header.addView(highScoreView);

        LinearLayout layout_addfriend = new LinearLayout(mContext);
        layout_addfriend.setOrientation(LinearLayout.VERTICAL);
        layout_addfriend.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layout_addfriendLayoutParams = new LinearLayout.LayoutParams(headerHeight, headerHeight);
        layout_addfriendLayoutParams.weight = 0;
        layout_addfriend.setLayoutParams(layout_addfriendLayoutParams);

        RelativeLayout add = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams addLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addLayoutParams.addRule(RelativeLayout.RIGHT_OF);


        ImageView add_y = new ImageView(mContext);
        add_y.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_title_remind"));
        add_y.setScaleType(ScaleType.FIT_XY);
        RelativeLayout.LayoutParams add_yLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        add_yLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        add_yLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        add_y.setLayoutParams(add_yLayoutParams);

        // Hidden until appliesCount becomes positive; message 0 on mHandler toggles it and sets
        // its text.
        appliesBadge = new LinearLayout(mContext);
        RelativeLayout.LayoutParams appliesBadgeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        appliesBadgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        appliesBadgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        appliesBadge.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_message_number_bg"));
        appliesBadge.setGravity(Gravity.CENTER);
        appliesBadge.setLayoutParams(appliesBadgeLayoutParams);
        appliesBadgeText = new TextView(mContext);
        appliesBadgeText.setTextColor(Color.WHITE);
        appliesBadgeText.setTextSize(UiDimens.badgeTextSize);
        appliesBadgeText.setGravity(Gravity.CENTER);
        appliesBadge.addView(appliesBadgeText);
        appliesBadge.setVisibility(View.GONE);

        // Leaves the main screen for the add-friend screen. That screen sets listType to APPLIES,
        // so the score adapters stop receiving scroll-state updates.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(buildAddFriendLayout());
            }
        });
        add.addView(add_y);
        add.addView(appliesBadge);

        layout_addfriend.addView(add);

        layout_header.addView(layout_addfriend);

        layout.addView(layout_header);

        friendListView = new ListView(mContext);
        AbsListView.LayoutParams friendListViewLayoutParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        friendListView.setLayoutParams(friendListViewLayoutParams);
        // Scrolling cache off and a zero cache color hint keep the list background from being
        // drawn as a solid block during scrolls.
        friendListView.setScrollingCacheEnabled(false);
        friendListView.setCacheColorHint(0);
        friendListView.setBackgroundColor(listBackgroundColor);
        friendListView.setDivider(ResourceUtil.getDrawable("gc_leaderboard_list_divider_line"));
        friendListView.setOnItemClickListener(null);
        friendListView.setOnLongClickListener(null);
        // Registers this instance so that reaching the footer triggers loadMoreIfNeeded for the
        // active score tab.
        friendListView.setOnScrollListener(this);
        // The footer is added before any adapter is set, because older Android releases reject
        // addFooterView after setAdapter. It occupies the position right after the last data row.
        friendListView.addFooterView(buildInviteFooter());

        // Both score adapters share friendListView. refreshList attaches whichever one matches
        // listType.
        friendScoreAdapter = new LeaderboardListAdapter(this, mContext, ListType.FRIEND_SCORES);
        playerScoreAdapter = new LeaderboardListAdapter(this, mContext, ListType.PLAYER_SCORES);

        tabView = new TabView(mContext);

        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins of paddingMedium on every side of the content block. The landscape tab margin
        // below is set against the left one.
        contentLayoutParams.setMargins(UiDimens.paddingMedium, UiDimens.paddingMedium, UiDimens.paddingMedium, UiDimens.paddingMedium);
        contentLayoutParams.weight = 1;
        content.setLayoutParams(contentLayoutParams);

        // isLandscape, inherited from BaseView, picks between a side tab column and a bottom tab
        // row; both branches reuse the same list and adapters.
        if (isLandscape) {
            LinearLayout mainLayout = new LinearLayout(mContext);
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            tabView = new TabView(mContext);
            LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            tabLayoutParams.rightMargin = UiDimens.paddingMedium;
            // A negative left margin equal to the content's paddingMedium margin pulls the tab
            // column back to the screen edge.
            tabLayoutParams.leftMargin = -UiDimens.paddingMedium;
            tabView.setTabContents(
                    new int[]{ResourceUtil.getStringId("gc_leaderboard_land_friend"), ResourceUtil.getStringId("gc_leaderboard_land_player")},
                    new int[]{listBackgroundColor, tabSelectedColor}, true);
            tabView.setLayoutParams(tabLayoutParams);

            tabView.setListener(0, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // listType is set first because refreshList dispatches on it. refreshList then
                    // rebinds the list and reloads page 1 of the chosen tab.
                    setListType(ListType.FRIEND_SCORES);
                    refreshList();

                }
            });
            tabView.setListener(1, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setListType(ListType.PLAYER_SCORES);
                    refreshList();

                }
            });
            // Applies the stored tabIndex. The listeners above are already attached by this point.
            tabView.selectTab(getTabIndex());

            mainLayout.addView(tabView);
            mainLayout.addView(friendListView);
            content.addView(mainLayout);

            LinearLayout bottomLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams bottomLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bottomLayoutLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            bottomLayout.setLayoutParams(bottomLayoutLayoutParams);
            bottomLayout.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams playGameLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            playGameLayoutLayoutParams.topMargin = UiDimens.buttonMargin;
            playGameLayoutLayoutParams.bottomMargin = UiDimens.buttonMargin;
            Button playGameButton = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getStringId("gc_leaderboard_start_game"), UiDimens.titleTextSize, Color.WHITE);
            playGameButton.setPadding(UiDimens.paddingLarge * 2, UiDimens.paddingMedium, UiDimens.paddingLarge * 2, UiDimens.paddingMedium);
            playGameButton.setLayoutParams(playGameLayoutLayoutParams);
            playGameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The start-game button only closes the dialog; it triggers no other action
                    // here.
                    dialog.dismiss();
                }
            });

            bottomLayout.addView(playGameButton);

            layout.addView(content);
            layout.addView(bottomLayout);
        } else {

            // In portrait the tab row is placed in bottomLayout, above the start-game button,
            // instead of beside the list.
            tabView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tabView.setPortraitTabContents(
                    new int[]{ResourceUtil.getStringId("gc_leaderboard_friend"), ResourceUtil.getStringId("gc_leaderboard_player")},
                    new int[]{listBackgroundColor, tabSelectedColor}, true);
            tabView.setListener(0, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setListType(ListType.FRIEND_SCORES);
                    refreshList();

                }
            });
            tabView.setListener(1, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setListType(ListType.PLAYER_SCORES);
                    refreshList();

                }
            });
            tabView.selectTab(getTabIndex());

            content.addView(friendListView);

            LinearLayout bottomLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams bottomLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bottomLayoutLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            bottomLayout.setLayoutParams(bottomLayoutLayoutParams);
            bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams playGameLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            playGameLayoutLayoutParams.topMargin = UiDimens.buttonTopMargin;
            playGameLayoutLayoutParams.bottomMargin = UiDimens.buttonMargin;
            Button playGameButton = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getStringId("gc_leaderboard_start_game"), UiDimens.titleTextSize, Color.WHITE);
            playGameButton.setPadding(UiDimens.paddingLarge * 2, UiDimens.paddingMedium, UiDimens.paddingLarge * 2, UiDimens.paddingMedium);
            playGameButton.setLayoutParams(playGameLayoutLayoutParams);
            playGameButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            // Tabs are added before the button, so they appear above it in the vertical bottom
            // block.
            bottomLayout.addView(tabView);
            bottomLayout.addView(playGameButton);

            layout.addView(content);
            layout.addView(bottomLayout);

        }
        return layout;
    }


    /**
     * Points the active list's adapter at its backing collection and attaches that adapter to the
     * view, which resets the scroll position. It then calls loadCurrentPage to clear and reload
     * page 1. For SEARCH_RESULTS only the rebinding happens, because loadCurrentPage has no search
     * case. The view and adapter for listType must already exist.
     */
    public void refreshList() {
        switch (listType) {
            case ListType.FRIEND_SCORES:
                friendScoreAdapter.setItems(friendScores);
                friendListView.setAdapter(friendScoreAdapter);
                break;
            case ListType.PLAYER_SCORES:
                playerScoreAdapter.setItems(playerScores);
                friendListView.setAdapter(playerScoreAdapter);
                break;
            case ListType.APPLIES:
                applyAdapter.setItems(applies);
                applyListView.setAdapter(applyAdapter);
                break;
            case ListType.SEARCH_RESULTS:
                searchAdapter.setItems(searchResults);
                searchListView.setAdapter(searchAdapter);
                break;
            case ListType.CONTACT_FRIENDS:
                contactFriendsAdapter.setItems(contactFriends);
                contactsListView.setAdapter(contactFriendsAdapter);
                break;
            case ListType.CONTACTS:
                contactsAdapter.setItems(contactList);
                contactsListView.setAdapter(contactsAdapter);
                break;
        }
        loadCurrentPage();
    }

    /**
     * Ignored while a search is in flight. Otherwise it clears old hits and calls setEmpty(false)
     * before querying, so the list is reset until the response calls setEmpty(true).
     * searchListView and searchAdapter must already be built.
     */
    private void searchUsers(String keyWord) {
        if (!searchLoading) {
            searchResults.clear();
            searchListView.setAdapter(searchAdapter);
            searchAdapter.setEmpty(false);
            searchAdapter.notifyDataSetChanged();
            loadSearchResults(keyWord);
        }

    }

    /**
     * For the active type, and only when no load of that type is running, this empties the backing
     * list and notifies the adapter so old rows disappear, then requests the first page. The
     * contact types send the first batch of up to 20 numbers. If a load is already running,
     * nothing is cleared, and that response appends to the existing rows.
     */
    private void loadCurrentPage() {
        switch (listType) {
            case ListType.FRIEND_SCORES:
                if (!friendLoading) {
                    friendScores.clear();
                    friendScoreAdapter.setEmpty(false);
                    friendScoreAdapter.notifyDataSetChanged();
                    loadFriendScores(1);
                }
                break;
            case ListType.PLAYER_SCORES:
                if (!playerLoading) {
                    playerScores.clear();
                    playerScoreAdapter.setEmpty(false);
                    playerScoreAdapter.notifyDataSetChanged();
                    loadPlayerScores(1);
                }
                break;
            case ListType.APPLIES:
                if (!applyLoading) {
                    applies.clear();
                    applyAdapter.setEmpty(false);
                    applyAdapter.notifyDataSetChanged();
                    loadApplies();
                }
                break;
            case ListType.CONTACT_FRIENDS:
                if (!contactFriendsLoading) {
                    contactFriends.clear();
                    contactFriendsAdapter.setEmpty(false);
                    contactFriendsAdapter.notifyDataSetChanged();
                    loadContactFriends(buildPhoneBatch(1), 1);
                }
                break;
            case ListType.CONTACTS:
                if (!contactsLoading) {
                    contactList.clear();
                    contactsAdapter.setEmpty(false);
                    contactsAdapter.notifyDataSetChanged();
                    loadContacts(buildPhoneBatch(1), 1);
                }
                break;
        }
    }

    /**
     * Requests one page of global high scores. The response's highScores child carries
     * currentpage, pagecount and one child per row, and a separate currentuserhighscore child may
     * hold the user's own score. Rows are appended to playerScores, and the shared paging fields
     * are overwritten.
     */
    private void loadPlayerScores(int page) {
        playerLoading = true;
        HighScores.getHighScores("", page, PAGE_SIZE, new ResultCallback() {

            @Override
            public void onSuccess(Object resp) {
                DataMap data = (DataMap) resp;
                DataMap scoresData = data.getChild("highScores");
                // Parsed into locals and copied to the shared fields only after the loading flag
                // is cleared.
                int currentPage = Integer.valueOf(scoresData.get("currentpage")).intValue();
                int pageCount = Integer.valueOf(scoresData.get("pagecount")).intValue();
                DataMap myScoreData = data.getChild("currentuserhighscore");
                DataMap myScore = null;
                if (myScoreData != null) {
                    myScore = myScoreData.getChild("highscore");
                }
                List<DataMap> scores = new ArrayList<DataMap>();
                for (DataMap item : scoresData.getChildren()) {
                    // Rows without a uid are dropped before numbering, so ids stay consecutive
                    // over kept rows only.
                    if (item != null && !TextUtils.isEmpty(item.get("uid"))) {
                        scores.add(item);
                    }
                }
                playerLoading = false;
                LeaderboardDialog.this.currentPage = currentPage;
                LeaderboardDialog.this.pageCount = pageCount;
                // Only page 1 rewrites the header, so later pages do not reformat it; the
                // own-score flag on myScore is also set only here.
                if (LeaderboardDialog.this.currentPage == 1) {
                    if (myScore != null) {
                        myScore.set("isMyScore", String.valueOf(true));
                        highScoreView.setText(StringUtil.format(ResourceUtil.getString("gc_leaderboard_current_high_score"),
                                new String[]{String.valueOf(myScore.get("score"))}));
                    }
                }
                if (scores != null && scores.size() > 0) {
                    // Ids continue from the rows already loaded. With 10 rows present, the next
                    // page's rows get ids "10" to "19".
                    int start = playerScores.size();
                    int index;
                    for (int i = 0; i < scores.size(); i++) {
                        index = start + i;
                        DataMap item = scores.get(i);
                        item.set("id", String.valueOf(index));
                        if (!TextUtils.isEmpty(item.get("tel"))) {//先在本地匹配通讯录中同名
                            // A phone number on the row lets fillContactName replace the server
                            // name with the address-book name. Each call queries the contacts
                            // provider again.
                            fillContactName(item);
                        }
                        if (TextUtils.isEmpty(item.get("name")) || "".equals(item.get("name"))) {
                            item.set("name", ResourceUtil.getString("gc_leaderboard_default_nick_name"));
                        }
                        if (myScore != null) {
                            // Marks the user's own row so the adapter can treat it apart. This
                            // compares uids, so it also matches on pages after the first.
                            if (item.get("uid").equals(myScore.get("uid"))) {
                                item.set("isMyScore", String.valueOf(true));
                            }
                        }
                    }
                }
                if (scores != null) {
                    playerScores.addAll(scores);
                }
                // setEmpty(true) ends the loading state. The footer shows while more pages remain;
                // for example, page 2 of 5 shows it and page 5 of 5 hides it.
                playerScoreAdapter.setEmpty(true);
                playerScoreAdapter.setFooterShown(LeaderboardDialog.this.currentPage < LeaderboardDialog.this.pageCount);
                playerScoreAdapter.notifyDataSetChanged();
            }

            // On failure the flag is cleared so a later scroll or tab tap can retry. The server
            // message is shown as a toast and the adapter is put in its error state; rows loaded
            // earlier are kept.
            @Override
            public void onFailure(String errCode, String errMsg) {
                playerLoading = false;
                ToastUtil.showToast(mContext, errMsg);
                playerScoreAdapter.setEmpty(true);
                playerScoreAdapter.updateLoadError(true);
            }
        });
    }


    /**
     * Same flow as loadPlayerScores against the friends endpoint. The difference is that an empty
     * page still yields one row when the user has a score of their own, so a user with no friends
     * sees only their own entry.
     */
    private void loadFriendScores(int page) {
        friendLoading = true;
        HighScores.getFriendsScores("", page, PAGE_SIZE, new ResultCallback() {

            @Override
            public void onSuccess(Object resp) {
                DataMap data = (DataMap) resp;
                DataMap scoresData = data.getChild("highScores");
                int currentPage = Integer.valueOf(scoresData.get("currentpage")).intValue();
                int pageCount = Integer.valueOf(scoresData.get("pagecount")).intValue();
                DataMap myScoreData = data.getChild("currentuserhighscore");
                DataMap myScore = null;
                if (myScoreData != null) {
                    // 判断用户是否有高分，myScoreData不为空
                    myScore = myScoreData.getChild("highscore");
                }
                List<DataMap> scores = new ArrayList<DataMap>();
                for (DataMap item : scoresData.getChildren()) {
                    if (item != null && !TextUtils.isEmpty(item.get("uid"))) {
                        scores.add(item);
                    }
                }
                friendLoading = false;
                LeaderboardDialog.this.pageCount = pageCount;
                LeaderboardDialog.this.currentPage = currentPage;
                if (LeaderboardDialog.this.currentPage == 1) {
                    if (myScore != null) {
                        myScore.set("isMyScore", String.valueOf(true));
                        highScoreView.setText(StringUtil.format(ResourceUtil.getString("gc_leaderboard_current_high_score"),
                                new String[]{String.valueOf(myScore.get("score"))}));
                    }
                }
                if (scores != null && scores.size() > 0) {
                    int s = friendScores.size();
                    for (int i = 0; i < scores.size(); i++) {
                        DataMap item = scores.get(i);
                        // Same running id scheme as the player list: the position of the row
                        // within friendScores.
                        item.set("id", String.valueOf(s + i));
                        if (!TextUtils.isEmpty(item.get("tel"))) {//先在本地匹配通讯录中同名
                            fillContactName(item);
                        }
                        // Only the empty check applies here; the player branch also tests for an
                        // empty string, which isEmpty already covers.
                        if (TextUtils.isEmpty(item.get("name"))) {
                            item.set("name", ResourceUtil.getString("gc_leaderboard_default_nick_name"));
                        }
                        if (myScore != null) {
                            if (item.get("uid").equals(myScore.get("uid"))) {
                                item.set("isMyScore", String.valueOf(true));
                            }
                        }
                    }
                } else {
                    // Only reached when the page had no valid rows. On pages after the first, this
                    // row lacks the isMyScore flag, since that flag is set only in the page-1
                    // branch.
                    if (myScore != null) {//本人分数列表
                        scores.add(myScore);
                    }
                }
                if (scores != null) {
                    friendScores.addAll(scores);
                }
                // Logs the accumulated row count to standard output after each successful page.
                System.out.println("mFriendScores=" + friendScores.size());
                friendScoreAdapter.setEmpty(true);
                // The same footer rule as the player list: visible while currentPage is below
                // pageCount.
                friendScoreAdapter.setFooterShown(LeaderboardDialog.this.currentPage < LeaderboardDialog.this.pageCount);
                friendScoreAdapter.notifyDataSetChanged();
            }

            // The friend list keeps earlier rows on failure and shows the server message as a
            // toast.
            @Override
            public void onFailure(String errCode, String errMsg) {
                friendLoading = false;
                ToastUtil.showToast(mContext, errMsg);
                friendScoreAdapter.setEmpty(true);
                friendScoreAdapter.updateLoadError(true);
            }
        });
    }

    /**
     * Reads the whole address book and copies the name of the first contact whose normalized
     * number equals the row's tel. When nothing matches, the row keeps its server name. Callers
     * check that tel is non-empty before calling, so the equals call has a receiver.
     */
    private void fillContactName(DataMap friend) {
        List<DataMap> localContacts = readContacts(mContext);
        if (localContacts != null && localContacts.size() > 0) {
            for (DataMap contact : localContacts) {
                if (friend.get("tel").equals(contact.get("tel"))) {
                    friend.set("name", contact.get("name"));
                    break;
                }
            }
        }
    }

    /**
     * Static, so it needs only a Context. It queries the phone-number table sorted by display name
     * and keeps only rows whose number passes StringUtil.isPhoneNumber. Each kept row becomes a
     * DataMap with the contact id under "uid", the number under "tel" and the display name under
     * "name". Any exception, such as a query refused for lack of contacts permission, is logged,
     * and the contacts read so far are returned.
     */
    public static List<DataMap> readContacts(Context context) {
        List<DataMap> contactList = new ArrayList<DataMap>();
        ContentResolver cr = context.getContentResolver();

        Cursor c = null;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        };
        try {
            // Column positions follow the projection: 0 is the display name, 1 the number, 3 the
            // contact id.
            c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "display_name COLLATE LOCALIZED ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    String number = c.getString(1);
                    if (!TextUtils.isEmpty(number) && StringUtil.isPhoneNumber(number)) {
                        // A number containing "+86" loses its first three characters, so "+86"
                        // followed by digits keeps just the digits. This lets tel match numbers
                        // stored without the prefix.
                        if (number.contains("+86")) {
                            number = number.substring(3, number.length());
                        }
                        String name = c.getString(0);
                        String uid = c.getString(3);
                        DataMap info = new DataMap("");
                        info.set("uid", uid);
                        info.set("tel", number);
                        info.set("name", name);
                        contactList.add(info);
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            if (c != null) {
                c.close();
            }
        }
        return contactList;
    }

    /**
     * Fetches the notify list only to read its count. A positive count is stored and pushed to the
     * badge through mHandler. Zero, failure and parse errors leave the badge as it was, and the
     * catch keeps a malformed response from escaping the callback.
     */
    private void loadAppliesCount() {
        Notifications.getNotifyList("0", "3", new ResultCallback() {

            @Override
            public void onSuccess(Object resp) {
                try {
                    if (resp instanceof DataMap) {
                        DataMap data = (DataMap) resp;
                        DataMap notifyList = data.getChild("notifylist");
                        int counts = Integer.valueOf(notifyList.get("count")).intValue();
                        if (counts > 0) {
                            setAppliesCount(counts);
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {

            }
        });
    }

    /**
     * Loads friend requests into applies. The notify list's first child is skipped and the rest
     * become rows; for example, four children give three requests. The count from the same
     * response also refreshes the badge through setAppliesCount.
     */
    private void loadApplies() {
        applyLoading = true;
        Notifications.getNotifyList("0", "3", new ResultCallback() {

            @Override
            public void onSuccess(Object resp) {
                if (resp instanceof DataMap) {
                    DataMap data = (DataMap) resp;
                    DataMap notifyList = data.getChild("notifylist");
                    int counts = Integer.valueOf(notifyList.get("count")).intValue();
                    List<DataMap> data_series = null;
                    if (notifyList.getChildren().size() > 1) {
                        // subList from 1 leaves out the first child. The guard above returns null
                        // instead when there is at most one child.
                        data_series = notifyList.getChildren().subList(1, notifyList.getChildren().size());
                    }
                    applyLoading = false;
                    if (data_series != null && data_series.size() > 0) {
                        applies.addAll(data_series);
                    }
                    setAppliesCount(counts);
                    applyAdapter.setEmpty(true);
                    applyAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                applyLoading = false;
                applyAdapter.setEmpty(true);
                applyAdapter.updateLoadError(true);
            }
        });
    }


    /**
     * Sends a ";"-joined batch of numbers to checkGameStatus and appends the returned users to
     * contactFriends. The page argument is final because the callback stores it in the shared
     * currentPage. The footer compares it with the pageCount set by loadContactPages; with 45
     * contacts there are 3 batches, so page 1 shows the footer.
     */
    private void loadContactFriends(String tels, final int currentPage) {
        contactFriendsLoading = true;
        FriendRequests.checkGameStatus(tels, new ResultCallback() {

            @Override
            public void onSuccess(Object resp) {
                if (resp instanceof DataMap) {
                    DataMap data = (DataMap) resp;
                    List<DataMap> contactData = data.getChild("users").getChildren();
                    if (contactData != null && contactData.size() > 0) {
                        for (DataMap item : contactData) {
                            if (item.get("tel") != null && !TextUtils.isEmpty(item.get("tel"))) {//先在本地匹配通讯录中同名
                                fillContactName(item);
                            }
                            if (TextUtils.isEmpty(item.get("name")) || "".equals(item.get("name"))) {
                                item.set("name", ResourceUtil.getString("gc_leaderboard_default_nick_name"));
                            }
                            // Rows carrying the current user's uid are dropped; rows with no uid
                            // at all are kept.
                            if (item.get("uid") != null) {
                                if (!item.get("uid").equals(currentUser.get("uid"))) {
                                    contactFriends.add(item);
                                }
                            } else {
                                contactFriends.add(item);
                            }
                        }
                    }
                    // Only the DataMap branch clears the flag and refreshes the adapter.
                    contactFriendsLoading = false;
                    LeaderboardDialog.this.currentPage = currentPage;
                    contactFriendsAdapter.setEmpty(true);
                    contactFriendsAdapter.setFooterShown(LeaderboardDialog.this.currentPage < pageCount);
                    contactFriendsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                contactFriendsLoading = false;
                contactFriendsAdapter.setEmpty(true);
                contactFriendsAdapter.updateLoadError(true);
            }
        });

    }

    /**
     * Same batch flow as loadContactFriends but against checkFriendStatus, appending to
     * contactList. Rows whose uid is "0" or the current user's uid are left out, while rows
     * without a uid are kept.
     */
    private void loadContacts(String tels, final int currentPage) {
        contactsLoading = true;
        FriendRequests.checkFriendStatus(tels, new ResultCallback() {

            @Override
            public void onSuccess(Object resp) {
                if (resp instanceof DataMap) {
                    DataMap data = (DataMap) resp;
                    List<DataMap> contactData = data.getChild("users").getChildren();
                    if (contactData != null && contactData.size() > 0) {
                        for (DataMap item : contactData) {
                            if (item.get("tel") != null && !TextUtils.isEmpty(item.get("tel"))) {//先在本地匹配通讯录中同名
                                fillContactName(item);
                            }
                            if (TextUtils.isEmpty(item.get("name")) || "".equals(item.get("name"))) {
                                item.set("name", ResourceUtil.getString("gc_leaderboard_default_nick_name"));
                            }
                            String uid = item.get("uid");
                            if (uid != null) {
                                if (!uid.equals("0") && !uid.equals(currentUser.get("uid"))) {
                                    contactList.add(item);
                                }
                            } else {
                                contactList.add(item);
                            }
                        }
                    }
                    // The page number requested becomes the shared currentPage, which
                    // loadMoreIfNeeded then compares with pageCount.
                    LeaderboardDialog.this.currentPage = currentPage;
                    contactsLoading = false;
                    contactsAdapter.setEmpty(true);
                    contactsAdapter.setFooterShown(LeaderboardDialog.this.currentPage < pageCount);
                    contactsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                contactsLoading = false;
                contactsAdapter.setEmpty(true);
                contactsAdapter.updateLoadError(true);
            }
        });

    }

    /**
     * Appends every child of the users node unfiltered, so hits may include the current user.
     * Failure shows no toast, only the adapter's error state.
     */
    private void loadSearchResults(String keyWord) {
        searchLoading = true;
        FriendRequests.queryUser(keyWord, new ResultCallback() {

            @Override
            public void onSuccess(Object resp) {
                if (resp instanceof DataMap) {
                    DataMap data = (DataMap) resp;
                    DataMap r = data.getChild("users");
                    searchResults.addAll(r.getChildren());
                    searchLoading = false;
                    searchAdapter.setEmpty(true);
                    searchAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                searchLoading = false;
                searchAdapter.setEmpty(true);
                searchAdapter.updateLoadError(true);
            }
        });
    }

    /**
     * Rereads the address book and sets pageCount to the number of 20-number batches, rounding up.
     * With 45 contacts, 45 / 20 gives 2 and the remainder 5 adds one, so pageCount is 3. An empty
     * address book leaves pageCount unchanged.
     */
    private void loadContactPages() {
        contacts = readContacts(mContext);
        if (contacts != null && contacts.size() > 0) {
            // 20 phone numbers per page
            pageCount = contacts.size() / 20;
            if (contacts.size() % 20 != 0) {
                pageCount += 1;
            }
        }
    }

    /**
     * Joins the numbers for 1-based batch currentPage with ";" and no trailing separator. The
     * batch covers indexes (page - 1) * 20 up to page * 20, except that the last page runs to the
     * end of contacts. With 45 contacts and pageCount 3, page 3 takes indexes 40 to 44, five
     * numbers. It depends on pageCount matching the current contacts list, which loadContactPages
     * guarantees just before a contacts screen opens.
     */
    private String buildPhoneBatch(int currentPage) {
        StringBuffer sb = new StringBuffer("");
        int fromIndex = (currentPage - 1) * 20, toIndex;
        if (pageCount == currentPage) {
            toIndex = contacts.size();
        } else {
            toIndex = (currentPage) * 20;
        }
        for (; fromIndex < toIndex; fromIndex++) {
            sb.append(contacts.get(fromIndex).get("tel"));
            if (fromIndex < toIndex - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Builds the footer row for the score list: a hint, a divider and an invite block. Tapping the
     * invite block reloads the address book, then either shows a toast when the address book is
     * empty or opens the contacts screen in CONTACT_FRIENDS mode.
     */
    private LinearLayout buildInviteFooter() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.HORIZONTAL);
        // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT.
        AbsListView.LayoutParams rootLayoutParams = new AbsListView.LayoutParams(-1, -2);
        root.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        root.setLayoutParams(rootLayoutParams);
        root.setBackgroundColor(footerColor);
        root.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);

        TextView invite_desc = createTextView(ResourceUtil.getString("gc_leaderboard_invite_friend"), Color.GRAY, UiDimens.hintTextSize);
        LinearLayout.LayoutParams inviteDescLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inviteDescLayoutParams.weight = 1;
        invite_desc.setLayoutParams(inviteDescLayoutParams);
        root.addView(invite_desc);

        ImageView iv_line = new ImageView(mContext);
        iv_line.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_portait_divider_line"));
        root.addView(iv_line);

        LinearLayout layout_invite = new LinearLayout(mContext);
        LinearLayout.LayoutParams layout_inviteLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_inviteLayoutParams.gravity = Gravity.RIGHT;
        layout_inviteLayoutParams.weight = 0;

        layout_invite.setOrientation(LinearLayout.VERTICAL);
        layout_invite.setGravity(Gravity.CENTER_VERTICAL);
        layout_invite.setLayoutParams(layout_inviteLayoutParams);
        layout_invite.setPadding(UiDimens.paddingMedium, 0, UiDimens.paddingSmall, 0);

        ImageView iv_invite = new ImageView(mContext);
        iv_invite.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_invite_friend"));
        iv_invite.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        iv_invite.setScaleType(ScaleType.FIT_XY);
        layout_invite.addView(iv_invite);
        layout_invite.addView(createTextView(ResourceUtil.getString("gc_leaderboard_invite"), Color.GRAY, UiDimens.bodyTextSize));

        layout_invite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // loadContactPages must run before the contacts screen is built, because that
                // screen's refreshList calls buildPhoneBatch, which reads contacts and pageCount.
                loadContactPages();

                if (contacts == null || contacts.size() == 0) {
                    ToastUtil.showToastRes(mContext, ResourceUtil.getStringId("gc_leaderboard_not_adressbook"));
                } else {
                    showLayout(buildContactsLayout(ListType.CONTACT_FRIENDS));
                }
            }
        });
        root.addView(layout_invite);
        return root;
    }

    /**
     * Builds the search screen and starts searching for keyWord at once. listType is set first so
     * that scroll-state handling and refreshList treat the screen as SEARCH_RESULTS. The icon in
     * the header re-runs the search in place instead of building a new screen.
     */
    private LinearLayout buildSearchLayout(String keyWord) {
        listType = ListType.SEARCH_RESULTS;
        LinearLayout root = createRootLayout();
        // Header
        LinearLayout header = new LinearLayout(mContext);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
        header.setBackgroundColor(headerColor);
        header.setGravity(Gravity.CENTER);
        header.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        header.addView(createTextView(ResourceUtil.getString("gc_leaderboard_search_friend"), Color.WHITE, UiDimens.bodyTextSize));

        final EditText et = new EditText(mContext);
        LinearLayout.LayoutParams etLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etLayoutParams.weight = 1;
        etLayoutParams.leftMargin = UiDimens.paddingSmall;
        etLayoutParams.rightMargin = UiDimens.paddingSmall;
        et.setLayoutParams(etLayoutParams);
        et.setHint(ResourceUtil.getString("gc_leaderboard_search_hint"));
        et.setGravity(Gravity.CENTER_VERTICAL);
        et.setBackgroundColor(Color.WHITE);
        et.setText(keyWord);
        // Puts the cursor after the prefilled keyword.
        et.setSelection(keyWord.length());
        header.addView(et);

        ImageView showSearchView = new ImageView(mContext);
        showSearchView.setScaleType(ScaleType.FIT_XY);
        LinearLayout.LayoutParams showSearchViewLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        showSearchViewLayoutParams.leftMargin = UiDimens.paddingSmall;
        showSearchViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        showSearchView.setLayoutParams(showSearchViewLayoutParams);
        showSearchView.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_search_friend_icon"));
        header.addView(showSearchView);
        showSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String kw = et.getText().toString();
                // An empty keyword shows a toast instead of querying.
                if (!TextUtils.isEmpty(kw) && !"".equals(kw)) {
                    searchUsers(kw);
                } else {
                    ToastUtil.showToastRes(mContext, ResourceUtil.getStringId("gc_leaderboard_search_edittext_null"));
                }

            }
        });

        // Header Title
        LinearLayout headerTitle = new LinearLayout(mContext);
        headerTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        headerTitle.setOrientation(LinearLayout.HORIZONTAL);
        headerTitle.setBackgroundColor(tabSelectedColor);
        headerTitle.setPadding(0, UiDimens.paddingMedium, 0, UiDimens.paddingMedium);
        headerTitle.setGravity(Gravity.CENTER);

        TextView titleSearchResult = createTextView(ResourceUtil.getString("gc_leaderboard_search_result"), Color.WHITE, UiDimens.bodyTextSize);
        headerTitle.addView(titleSearchResult);

        searchListView = new ListView(mContext);
        AbsListView.LayoutParams searchListViewLayoutParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchListView.setLayoutParams(searchListViewLayoutParams);
        searchListView.setScrollingCacheEnabled(false);
        searchListView.setCacheColorHint(0);
        searchListView.setBackgroundColor(listBackgroundColor);
        searchListView.setDivider(ResourceUtil.getDrawable("gc_leaderboard_list_divider_line"));
        // The list and adapter are assigned before searchUsers runs, because searchUsers calls
        // setAdapter on the list and notifies the adapter.
        searchAdapter = new LeaderboardSearchAdapter(this, mContext);
        searchAdapter.setItems(searchResults);
        searchListView.setAdapter(searchAdapter);
        searchUsers(keyWord);

        root.addView(header);
        root.addView(headerTitle);
        root.addView(searchListView);

        return root;
    }

    /**
     * Returns a bare friend row: avatar, then a column with the name and a rank line (icon plus
     * text), then an add-friend button. No text, image or click listener is attached here, so any
     * user of the row has to locate these children and fill them in.
     */
    public LinearLayout buildFriendItem() {
        LinearLayout layout_friend = new LinearLayout(mContext);
        final AbsListView.LayoutParams layout_friendLayoutParams = new AbsListView.LayoutParams(-1, -2);
        layout_friend.setOrientation(LinearLayout.HORIZONTAL);
        layout_friend.setPadding(UiDimens.paddingSmall, UiDimens.paddingMedium, UiDimens.paddingMedium, UiDimens.paddingMedium);
        layout_friend.setGravity(Gravity.CENTER_VERTICAL);
        layout_friend.setLayoutParams(layout_friendLayoutParams);

        LinearLayout.LayoutParams iv_icLayoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        iv_icLayoutParams.gravity = Gravity.CENTER;
        iv_icLayoutParams.leftMargin = UiDimens.paddingMedium;
        iv_icLayoutParams.rightMargin = UiDimens.paddingMedium;

        ImageView iv_ic = new ImageView(mContext);
        iv_ic.setScaleType(ScaleType.FIT_XY);
        iv_ic.setLayoutParams(iv_icLayoutParams);
        layout_friend.addView(iv_ic);

        LinearLayout.LayoutParams iv_ic1LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iv_ic1LayoutParams.rightMargin = UiDimens.paddingMedium;
        iv_ic1LayoutParams.weight = 1;

        LinearLayout layout_info = new LinearLayout(mContext);
        layout_info.setOrientation(LinearLayout.VERTICAL);
        layout_info.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        layout_info.setLayoutParams(iv_ic1LayoutParams);

        TextView tv_name = new TextView(mContext);
        tv_name.setTextSize(UiDimens.nameTextSize);
        tv_name.setTextColor(Color.BLACK);
        tv_name.setGravity(Gravity.CENTER_VERTICAL);


        layout_info.addView(tv_name);

        LinearLayout layout_rank = new LinearLayout(mContext);
        layout_rank.setOrientation(LinearLayout.HORIZONTAL);
        layout_rank.setGravity(Gravity.CENTER_VERTICAL);
        layout_rank.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The rank icon is half the avatar size, for example 48 pixels when the scaled avatar is
        // 96.
        LinearLayout.LayoutParams iv_rankLayoutParams = new LinearLayout.LayoutParams(avatarSize / 2, avatarSize / 2);
        iv_rankLayoutParams.leftMargin = UiDimens.paddingMedium;
        iv_rankLayoutParams.rightMargin = UiDimens.paddingMedium;
        ImageView iv_rank = new ImageView(mContext);
        iv_rank.setScaleType(ScaleType.FIT_XY);
        iv_rank.setLayoutParams(iv_rankLayoutParams);
        iv_rank.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_rank_icon"));
        layout_rank.addView(iv_rank);

        TextView tv_ranking = new TextView(mContext);
        tv_ranking.setTextSize(UiDimens.bodyTextSize);
        tv_ranking.setTextColor(Color.GRAY);
        tv_ranking.setGravity(Gravity.CENTER_VERTICAL);
        layout_rank.addView(tv_ranking);

        layout_info.addView(layout_rank);

        layout_friend.addView(layout_info);

        LinearLayout layout_AddtoPlay = new LinearLayout(mContext);
        layout_AddtoPlay.setOrientation(LinearLayout.HORIZONTAL);
        layout_AddtoPlay.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams btn_addLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn_addLayoutParams.weight = 0;
        btn_addLayoutParams.leftMargin = UiDimens.paddingMedium;
        btn_addLayoutParams.rightMargin = UiDimens.paddingSmall;
        layout_AddtoPlay.setLayoutParams(btn_addLayoutParams);

        Button btn_add = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getStringId("gc_leaderboard_btn_add_friend"), UiDimens.bodyTextSize, Color.WHITE);
        layout_AddtoPlay.addView(btn_add);

        layout_friend.addView(layout_AddtoPlay);
        return layout_friend;
    }

    /**
     * Builds the add-friend screen and makes APPLIES the active list. It has an "add from
     * contacts" block that opens the CONTACTS screen, a search box that opens the search screen,
     * and a list of pending requests. The two blocks sit side by side in landscape and stacked in
     * portrait. The final refreshList call starts loading requests.
     */
    public LinearLayout buildAddFriendLayout() {
        listType = ListType.APPLIES;
        LinearLayout root = createRootLayout();
        LinearLayout layout_add_friend = new LinearLayout(mContext);
        layout_add_friend.setOrientation(LinearLayout.HORIZONTAL);
        layout_add_friend.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
        layout_add_friend.setBackgroundColor(headerColor);
        layout_add_friend.setGravity(Gravity.CENTER);
        layout_add_friend.addView(createTextView(ResourceUtil.getString("gc_leaderboard_add_friend_title"), Color.WHITE, UiDimens.titleTextSize));

        //==================ADD FRIEND=======================
        LinearLayout layout_add_frient_content = new LinearLayout(mContext);
        LinearLayout.LayoutParams layout_add_frient_contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_add_frient_contentLayoutParams.setMargins(UiDimens.paddingMedium, UiDimens.paddingMedium, UiDimens.paddingMedium, UiDimens.paddingMedium);
        layout_add_frient_content.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        layout_add_frient_content.setLayoutParams(layout_add_frient_contentLayoutParams);
        if (isLandscape) {
            layout_add_frient_content.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            layout_add_frient_content.setOrientation(LinearLayout.VERTICAL);
        }
        layout_add_frient_content.setBackgroundColor(listBackgroundColor);


        LinearLayout layout_add_from_tel = new LinearLayout(mContext);
        LinearLayout.LayoutParams layout_add_from_telLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_add_from_telLayoutParams.setMargins(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        layout_add_from_telLayoutParams.weight = 1;
        layout_add_from_telLayoutParams.gravity = Gravity.CENTER;
        layout_add_from_tel.setLayoutParams(layout_add_from_telLayoutParams);
        layout_add_from_tel.setOrientation(LinearLayout.HORIZONTAL);
        layout_add_from_tel.setBackgroundColor(tabSelectedColor);

        LinearLayout layout_add_from_tel_add = new LinearLayout(mContext);
        LinearLayout.LayoutParams layout_add_from_tel_addLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_add_from_tel_addLayoutParams.setMargins(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        layout_add_from_tel_add.setPadding(0, UiDimens.paddingSmall * 2, 0, UiDimens.paddingSmall * 2);
        layout_add_from_tel_add.setLayoutParams(layout_add_from_telLayoutParams);
        layout_add_from_tel_add.setOrientation(LinearLayout.HORIZONTAL);
        layout_add_from_tel_add.setBackgroundColor(Color.WHITE);
        layout_add_from_tel_add.setGravity(Gravity.CENTER_HORIZONTAL);
        layout_add_from_tel_add.addView(createTextView(ResourceUtil.getString("gc_leaderboard_add_friend_from_contacts"), Color.BLACK, UiDimens.hintTextSize));
        layout_add_from_tel_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address book is read again on each tap so that the batch count matches the
                // contacts as they are now.
                loadContactPages();
                if (contacts == null || contacts.size() == 0) {
                    ToastUtil.showToastRes(mContext, ResourceUtil.getStringId("gc_leaderboard_not_adressbook"));
                } else {
                    showLayout(buildContactsLayout(ListType.CONTACTS));
                }

            }
        });
        layout_add_from_tel.addView(layout_add_from_tel_add);

        layout_add_frient_content.addView(layout_add_from_tel);


        LinearLayout layout_add_from_id = new LinearLayout(mContext);
        LinearLayout.LayoutParams layout_add_from_idLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_add_from_idLayoutParams.setMargins(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        layout_add_from_idLayoutParams.weight = 1;
        layout_add_from_id.setLayoutParams(layout_add_from_idLayoutParams);
        layout_add_from_id.setOrientation(LinearLayout.HORIZONTAL);
        layout_add_from_id.setBackgroundColor(tabSelectedColor);
        layout_add_from_id.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);


        TextView iv_add_from_id_name = createTextView(ResourceUtil.getString("gc_leaderboard_search_friend"), Color.WHITE, UiDimens.bodyTextSize);
        layout_add_from_id.addView(iv_add_from_id_name);


        final EditText et = new EditText(mContext);
        LinearLayout.LayoutParams etLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etLayoutParams.weight = 1;
        et.setLayoutParams(etLayoutParams);
        et.setHint(ResourceUtil.getString("gc_leaderboard_search_hint"));
        et.setBackgroundColor(Color.WHITE);
        et.setTextSize(UiDimens.bodyTextSize);
        layout_add_from_id.addView(et);

        ImageView showSearchView = new ImageView(mContext);
        showSearchView.setScaleType(ScaleType.FIT_XY);
        LinearLayout.LayoutParams showSearchViewLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        showSearchViewLayoutParams.leftMargin = UiDimens.paddingSmall;
        showSearchViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        showSearchView.setLayoutParams(showSearchViewLayoutParams);
        showSearchView.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_search_friend_icon"));
        layout_add_from_id.addView(showSearchView);

        layout_add_frient_content.addView(layout_add_from_id);
        showSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty keyword replaces this screen with the search screen, which switches
                // listType to SEARCH_RESULTS.
                String keyWord = et.getText().toString();
                if (!TextUtils.isEmpty(keyWord) && !"".equals(keyWord)) {
                    showLayout(buildSearchLayout(keyWord));
                } else {
                    ToastUtil.showToastRes(mContext, ResourceUtil.getStringId("gc_leaderboard_search_edittext_null"));
                }
            }
        });
        //======================APPLIES====================
        LinearLayout applies_title = new LinearLayout(mContext);
        // The section title is half the header height.
        LinearLayout.LayoutParams applies_titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight / 2);
        applies_titleLayoutParams.setMargins(0, 0, 0, UiDimens.paddingSmall * 2);
        applies_title.setLayoutParams(applies_titleLayoutParams);
        applies_title.setOrientation(LinearLayout.HORIZONTAL);
        applies_title.setBackgroundColor(headerColor);
        TextView tv_apply_desc = createTextView(ResourceUtil.getString("gc_leaderboard_search_result_title"), Color.WHITE, UiDimens.hintTextSize);
        applies_title.addView(tv_apply_desc);


        applyListView = new ListView(mContext);
        AbsListView.LayoutParams applyListViewLayoutParams = new AbsListView.LayoutParams(-1, -2);
        applyListView.setLayoutParams(applyListViewLayoutParams);
        applyListView.setScrollingCacheEnabled(false);
        applyListView.setCacheColorHint(0);
        applyListView.setBackgroundColor(listBackgroundColor);
        applyListView.setDivider(ResourceUtil.getDrawable("gc_list_divider_line"));
        applyAdapter = new ApplyListAdapter(this, mContext);
        // The list view and adapter are both created first, because the APPLIES case in
        // refreshList uses them and loadCurrentPage then clears applies and calls loadApplies.
        refreshList();

        root.addView(layout_add_friend);
        root.addView(layout_add_frient_content);
        root.addView(applies_title);
        root.addView(applyListView);

        return root;
    }

    /**
     * Returns a bare request row: a gray description on the left, then accept and ignore buttons.
     * Neither button has a listener here.
     */
    public LinearLayout buildApplyItem() {
        LinearLayout layout_apply_item = new LinearLayout(mContext);
        final AbsListView.LayoutParams layout_apply_itemLayoutParams = new AbsListView.LayoutParams(-1, -2);
        layout_apply_item.setOrientation(LinearLayout.HORIZONTAL);
        layout_apply_item.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);

        layout_apply_item.setGravity(Gravity.CENTER_VERTICAL);
        layout_apply_item.setLayoutParams(layout_apply_itemLayoutParams);

        LinearLayout.LayoutParams tv_descLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv_descLayoutParams.weight = 1;

        TextView tv_desc = new TextView(mContext);
        tv_desc.setTextSize(UiDimens.bodyTextSize);
        tv_desc.setTextColor(Color.GRAY);
        tv_desc.setGravity(Gravity.CENTER_VERTICAL);
        tv_desc.setLayoutParams(tv_descLayoutParams);
        layout_apply_item.addView(tv_desc);

        LinearLayout layout_agree_ignore = new LinearLayout(mContext);
        layout_agree_ignore.setOrientation(LinearLayout.HORIZONTAL);
        layout_agree_ignore.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams btn_agreeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn_agreeLayoutParams.weight = 0;
        btn_agreeLayoutParams.leftMargin = UiDimens.paddingSmall * 2;
        btn_agreeLayoutParams.rightMargin = UiDimens.paddingSmall;
        layout_agree_ignore.setLayoutParams(btn_agreeLayoutParams);

        Button btn_agree = createButton(ResourceUtil.getDrawableId("gc_leaderboard_light_green_selector"), ResourceUtil.getStringId("gc_leaderboard_apply_accept"), UiDimens.bodyTextSize, Color.WHITE);
        layout_agree_ignore.addView(btn_agree);

        LinearLayout.LayoutParams btn_ignoreLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn_ignoreLayoutParams.leftMargin = UiDimens.paddingSmall;
        Button btn_ignore = createButton(ResourceUtil.getDrawableId("gc_leaderboard_gray_selector"), ResourceUtil.getStringId("gc_leaderboard_apply_ignore"), UiDimens.bodyTextSize, Color.BLACK);
        btn_ignore.setLayoutParams(btn_ignoreLayoutParams);
        layout_agree_ignore.addView(btn_ignore);

        layout_apply_item.addView(layout_agree_ignore);
        return layout_apply_item;
    }

    /**
     * Builds a contacts screen for type CONTACTS or CONTACT_FRIENDS and makes it the active list.
     * The search box filters rows already loaded, on the device, and does not query the server.
     * Both adapters and the list view exist before refreshList requests the first batch, which
     * relies on loadContactPages having set contacts and pageCount.
     */
    public LinearLayout buildContactsLayout(final int type) {
        listType = type;
        LinearLayout root = createRootLayout();
        LinearLayout layout_check = new LinearLayout(mContext);
        layout_check.setOrientation(LinearLayout.HORIZONTAL);
        layout_check.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
        layout_check.setBackgroundColor(headerColor);
        layout_check.setGravity(Gravity.CENTER);
        layout_check.addView(createTextView(ResourceUtil.getString("gc_leaderboard_check_contacts"), Color.WHITE, UiDimens.titleTextSize));

        LinearLayout layout_check_content = new LinearLayout(mContext);
        LinearLayout.LayoutParams layout_check_contentlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_check_content.setLayoutParams(layout_check_contentlayoutParams);
        layout_check_content.setOrientation(LinearLayout.HORIZONTAL);
        layout_check_content.setBackgroundColor(tabSelectedColor);
        layout_check_content.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        layout_check_content.addView(createTextView(ResourceUtil.getString("gc_leaderboard_contacts_search"), Color.WHITE, UiDimens.bodyTextSize));

        final EditText et = new EditText(mContext);

        et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) et.getLayoutParams()).weight = 1;
        et.setHint(ResourceUtil.getString("gc_leaderboard_contacts_search_hint"));
        et.setBackgroundColor(Color.WHITE);
        et.setTextSize(UiDimens.bodyTextSize);
        layout_check_content.addView(et);
        ImageView showSearchView = new ImageView(mContext);
        showSearchView.setScaleType(ScaleType.FIT_XY);
        LinearLayout.LayoutParams showSearchViewLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        showSearchViewLayoutParams.leftMargin = UiDimens.paddingSmall;
        showSearchViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        showSearchView.setLayoutParams(showSearchViewLayoutParams);
        showSearchView.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_search_friend_icon"));
        layout_check_content.addView(showSearchView);
        showSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = et.getText().toString();
                // The click handler captures type, not listType, so it filters the list this
                // screen was built for even if listType changes later.
                if (type == ListType.CONTACTS) {
                    if (!TextUtils.isEmpty(key)) {
                        // A non-empty key keeps the rows whose name or tel contains it,
                        // case-sensitively. It shows them with the footer hidden and sets
                        // searchActive so that scrolling does not page in more server batches
                        // under the filter.
                        searchActive = true;
                        List<DataMap> searchedResult = new ArrayList<DataMap>();
                        for (DataMap item : contactList) {
                            if (item.get("name").contains(key) || item.get("tel").contains(key)) {
                                searchedResult.add(item);
                            }
                        }
                        contactsAdapter.setItems(searchedResult);
                        contactsListView.setAdapter(contactsAdapter);
                        contactsAdapter.setEmpty(true);
                        contactsAdapter.setFooterShown(false);
                        contactsAdapter.notifyDataSetChanged();
                    } else {
                        // An empty key clears the filter. refreshList then clears contactList and
                        // reloads from batch 1 rather than restoring the earlier rows.
                        searchActive = false;
                        setListType(ListType.CONTACTS);
                        refreshList();
                    }
                } else if (type == ListType.CONTACT_FRIENDS) {
                    if (!TextUtils.isEmpty(key)) {
                        searchActive = true;
                        List<DataMap> searchedResult = new ArrayList<DataMap>();
                        for (DataMap item : contactFriends) {
                            if (item.get("name").contains(key) || item.get("tel").contains(key)) {
                                searchedResult.add(item);
                            }
                        }
                        contactFriendsAdapter.setItems(searchedResult);
                        contactsListView.setAdapter(contactFriendsAdapter);
                        contactFriendsAdapter.setEmpty(true);
                        contactFriendsAdapter.setFooterShown(false);
                        contactFriendsAdapter.notifyDataSetChanged();
                    } else {
                        searchActive = false;
                        setListType(ListType.CONTACT_FRIENDS);
                        refreshList();
                    }
                }

            }
        });

        contactsListView = new ListView(mContext);
        AbsListView.LayoutParams contactsListViewLayoutParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contactsListView.setLayoutParams(contactsListViewLayoutParams);
        contactsListView.setScrollingCacheEnabled(false);
        contactsListView.setCacheColorHint(0);
        contactsListView.setBackgroundColor(listBackgroundColor);
        contactsListView.setDivider(ResourceUtil.getDrawable("gc_list_divider_line"));
        // This instance gets scroll events for paging. The list has no footer view, so
        // loadMoreIfNeeded compares with count - 1 for it.
        contactsListView.setOnScrollListener(this);

        contactsAdapter = new ContactsAdapter(this, mContext, ListType.CONTACTS);
        contactFriendsAdapter = new ContactsAdapter(this, mContext, ListType.CONTACT_FRIENDS);

        // Adapters are created before this call; refreshList reads listType, already set from
        // type, to pick one.
        refreshList();

        root.addView(layout_check);
        root.addView(layout_check_content);
        root.addView(contactsListView);

        return root;
    }

    /**
     * Returns a bare contact row: a contact icon, a name text, a phone icon, a number text, and
     * one button picked from listType at call time. CONTACTS gets an add-friend button and
     * CONTACT_FRIENDS an invite button. Any other type gets no button.
     */
    public LinearLayout buildContactItem() {
        LinearLayout layout_add_push = new LinearLayout(mContext);
        final AbsListView.LayoutParams layout_add_pushLayoutParams = new AbsListView.LayoutParams(-1, -2);
        layout_add_push.setOrientation(LinearLayout.HORIZONTAL);
        layout_add_push.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall * 2, UiDimens.paddingSmall, UiDimens.paddingSmall * 2);

        layout_add_push.setGravity(Gravity.CENTER_VERTICAL);
        layout_add_push.setLayoutParams(layout_add_pushLayoutParams);

        LinearLayout content = new LinearLayout(mContext);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.weight = 1;
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setLayoutParams(contentParams);

        ImageView iv_ic = new ImageView(mContext);
        iv_ic.setScaleType(ScaleType.FIT_XY);

        LinearLayout.LayoutParams iv_icLayoutParams = new LinearLayout.LayoutParams(avatarSize / 2, avatarSize / 2);
        iv_icLayoutParams.leftMargin = UiDimens.paddingSmall * 2;
        iv_icLayoutParams.rightMargin = UiDimens.paddingSmall * 2;
        iv_ic.setLayoutParams(iv_icLayoutParams);

        iv_ic.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_contacts_icon"));
        content.addView(iv_ic);

        TextView tv_desc = new TextView(mContext);
        tv_desc.setTextSize(UiDimens.bodyTextSize);
        tv_desc.setTextColor(Color.BLACK);
        tv_desc.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(tv_desc);

        LinearLayout.LayoutParams iv_icLayoutParams1 = new LinearLayout.LayoutParams(avatarSize / 3, avatarSize / 3);
        iv_icLayoutParams1.leftMargin = UiDimens.paddingSmall * 2;
        iv_icLayoutParams1.rightMargin = UiDimens.paddingSmall * 2;
        ImageView iv_ic1 = new ImageView(mContext);
        iv_ic1.setScaleType(ScaleType.FIT_XY);
        iv_ic1.setLayoutParams(iv_icLayoutParams1);
        iv_ic1.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_contacts_phone"));
        content.addView(iv_ic1);

        TextView tv_desc1 = new TextView(mContext);
        tv_desc1.setTextSize(UiDimens.nameTextSize);
        tv_desc1.setTextColor(Color.BLACK);
        tv_desc1.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(tv_desc1);

        layout_add_push.addView(content);

        LinearLayout layout_AddtoPlay = new LinearLayout(mContext);
        layout_AddtoPlay.setOrientation(LinearLayout.HORIZONTAL);
        layout_AddtoPlay.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams btn_addLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn_addLayoutParams.weight = 0;
        btn_addLayoutParams.leftMargin = UiDimens.paddingSmall * 2;
        btn_addLayoutParams.rightMargin = UiDimens.paddingSmall;
        layout_AddtoPlay.setLayoutParams(btn_addLayoutParams);

        if (listType == ListType.CONTACTS) {
            Button btn_add = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getStringId("gc_leaderboard_btn_add_friend"), UiDimens.bodyTextSize, Color.WHITE);
            layout_AddtoPlay.addView(btn_add);
        } else if (listType == ListType.CONTACT_FRIENDS) {
            Button btn_invite = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getStringId("gc_leaderboard_invite"), UiDimens.bodyTextSize, Color.WHITE);
            layout_AddtoPlay.addView(btn_invite);
        }
        layout_add_push.addView(layout_AddtoPlay);
        return layout_add_push;
    }

    /**
     * Returns a score row: rank text, avatar, name and a gray count. The right-hand icon block
     * depends on type: invite for FRIEND_SCORES, add-friend for PLAYER_SCORES, none otherwise.
     */
    public LinearLayout buildListItem(int type) {
        LinearLayout rowView = new LinearLayout(mContext);
        final AbsListView.LayoutParams rowViewLayoutParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        rowView.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        rowView.setGravity(Gravity.CENTER_VERTICAL);
        rowView.setLayoutParams(rowViewLayoutParams);

        LinearLayout layout_order_ic_info = new LinearLayout(mContext);
        LinearLayout.LayoutParams layout_order_ic_infoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_order_ic_infoLayoutParams.weight = 1;
        layout_order_ic_infoLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        layout_order_ic_info.setOrientation(LinearLayout.HORIZONTAL);
        layout_order_ic_info.setLayoutParams(layout_order_ic_infoLayoutParams);

        LinearLayout.LayoutParams iv_orderRankLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iv_orderRankLayoutParams.gravity = Gravity.CENTER;
        TextView iv_order_rank = new TextView(mContext);
        iv_order_rank.setTextSize(UiDimens.nameTextSize);
        iv_order_rank.setTextColor(Color.WHITE);
        iv_order_rank.setGravity(Gravity.CENTER);
        iv_order_rank.setLayoutParams(iv_orderRankLayoutParams);
        layout_order_ic_info.addView(iv_order_rank);

        LinearLayout.LayoutParams iv_ic_listLayoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        iv_ic_listLayoutParams.gravity = Gravity.CENTER;
        iv_ic_listLayoutParams.leftMargin = UiDimens.paddingSmall;
        iv_ic_listLayoutParams.rightMargin = UiDimens.paddingSmall;
        ImageView iv_ic_list = new ImageView(mContext);
        iv_ic_list.setScaleType(ScaleType.FIT_XY);
        iv_ic_list.setLayoutParams(iv_ic_listLayoutParams);
        layout_order_ic_info.addView(iv_ic_list);

        TextView tv_nameLayoutParams = new TextView(mContext);
        tv_nameLayoutParams.setTextSize(UiDimens.bodyTextSize);
        tv_nameLayoutParams.setTextColor(Color.BLACK);
        // The rank, name and count views share one LayoutParams object, so a change to it affects
        // all three.
        tv_nameLayoutParams.setLayoutParams(iv_orderRankLayoutParams);
        layout_order_ic_info.addView(tv_nameLayoutParams);

        TextView tv_count = new TextView(mContext);
        tv_count.setTextSize(UiDimens.hintTextSize);
        tv_count.setTextColor(Color.GRAY);
        tv_count.setLayoutParams(iv_orderRankLayoutParams);
        tv_count.setPadding(UiDimens.paddingLarge, 0, 0, 0);
        layout_order_ic_info.addView(tv_count);

        rowView.addView(layout_order_ic_info);
        if (type == ListType.FRIEND_SCORES) {
            LinearLayout layout = buildIconItem(ResourceUtil.getDrawableId("gc_leaderboard_invite_friend"), ResourceUtil.getString("gc_leaderboard_invite"));
            rowView.addView(layout);
        } else if (type == ListType.PLAYER_SCORES) {
            LinearLayout layout = buildIconItem(ResourceUtil.getDrawableId("gc_leaderboard_item_add_friend"), ResourceUtil.getString("gc_leaderboard_list_item_add"));
            rowView.addView(layout);
        }
        return rowView;
    }

    /**
     * Builds a right-aligned block with a vertical divider and an icon of iconSize above a gray
     * caption. The score rows use it for their invite and add-friend actions.
     */
    private LinearLayout buildIconItem(int iconId, CharSequence buttonText) {
        LinearLayout layout_invite = new LinearLayout(mContext);
        layout_invite.setOrientation(LinearLayout.HORIZONTAL);
        layout_invite.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layout_inviteLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_inviteLayoutParams.weight = 0;
        layout_inviteLayoutParams.leftMargin = UiDimens.paddingSmall * 2;
        layout_inviteLayoutParams.rightMargin = UiDimens.paddingSmall;
        layout_invite.setLayoutParams(layout_inviteLayoutParams);

        ImageView iv_line = new ImageView(mContext);
        iv_line.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_portait_divider_line"));
        layout_invite.addView(iv_line);

        LinearLayout layout_add = new LinearLayout(mContext);
        LinearLayout.LayoutParams layout_addLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_addLayoutParams.gravity = Gravity.RIGHT;
        layout_addLayoutParams.weight = 0;
        layout_add.setOrientation(LinearLayout.VERTICAL);
        layout_add.setGravity(Gravity.CENTER);
        layout_add.setLayoutParams(layout_addLayoutParams);
        layout_add.setPadding(UiDimens.paddingMedium, 0, UiDimens.paddingSmall, 0);

        LinearLayout.LayoutParams iv_addLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        ImageView iv_add = new ImageView(mContext);
        iv_add.setBackgroundResource(iconId);
        iv_add.setLayoutParams(iv_addLayoutParams);
        iv_add.setScaleType(ScaleType.FIT_XY);
        layout_add.addView(iv_add);

        TextView invite_desc = createTextView(buttonText.toString(), Color.GRAY, UiDimens.nameTextSize);

        layout_add.addView(invite_desc);
        layout_invite.addView(layout_add);
        return layout_invite;
    }

    /**
     * Returns a full-size row with the message in gray, preceded by a small spinner when
     * includeProgress is true.
     */
    public LinearLayout buildLoadingView(String msg, boolean includeProgress) {
        LinearLayout loadingLayout = new LinearLayout(mContext);
        final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        loadingLayout.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        loadingLayout.setLayoutParams(layoutParams);
        loadingLayout.setGravity(Gravity.CENTER);
        if (includeProgress) {
            ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmallInverse);
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            loadingLayout.addView(progressBar);
        }
        TextView tv = createTextView(msg, Color.GRAY, UiDimens.hintTextSize);
        tv.setPadding(UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall, UiDimens.paddingSmall);
        loadingLayout.addView(tv);
        return loadingLayout;
    }


    //=========================UI COMPONENTS====================================
    private LinearLayout createRootLayout() {
        // Every screen starts from this vertical, white, full-size container. removeAllViews has
        // nothing to remove on a layout just created.
        LinearLayout root = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        root.removeAllViews();
        root.setLayoutParams(layoutParams);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(0, 0, 0, 0);
        return root;
    }

    /**
     * Takes the label as a string resource id. The size is applied in sp, so it follows the user's
     * font scale.
     */
    protected Button createButton(int drawable, int text, float textSize, int textColor) {
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button button = new Button(mContext);
        button.setLayoutParams(buttonLayoutParams);
        button.setBackgroundResource(drawable);
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return button;
    }

    /**
     * Same as createButton but takes the label as a literal string.
     */
    protected Button createButtonText(int drawable, String text, float textSize, int textColor) {
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button button = new Button(mContext);
        button.setLayoutParams(buttonLayoutParams);
        button.setBackgroundResource(drawable);
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return button;
    }

    /**
     * Records that id and/or tel were invited by appending them to comma-separated strings in
     * preferences, under keys that end with the logged-in uid, so each account keeps its own
     * lists. Nothing is written when both are empty or no user is logged in. No duplicate check is
     * made, so saving the same id twice stores it twice; isInvited still matches it.
     */
    public void saveInvited(String id, String tel) {
        if (!TextUtils.isEmpty(id) || !TextUtils.isEmpty(tel)) {
            if (LoginManager.getAvailableUserInfo() != null) {
                if (!TextUtils.isEmpty(id)) {//存储UID
                    String invitedIds = getInvitedIds();
                    if (!TextUtils.isEmpty(invitedIds)) {
                        invitedIds += ("," + id);
                    } else {
                        invitedIds = id;
                    }
                    PrefUtil.putString(mContext, "invited_id__" + LoginManager.getAvailableUserInfo().get("uid"), invitedIds);
                }
                if (!TextUtils.isEmpty(tel)) {//存储TEL
                    String invitedTels = getInvitedTels();
                    if (!TextUtils.isEmpty(invitedTels)) {
                        invitedTels += ("," + tel);
                    } else {
                        invitedTels = tel;
                    }
                    PrefUtil.putString(mContext, "invited_tel__" + LoginManager.getAvailableUserInfo().get("uid"), invitedTels);
                }
            }
        }
    }

    private String getInvitedIds() {
        // Reads the logged-in user on each call, so the key follows whichever account is active at
        // that moment.
        return PrefUtil.getString(mContext, "invited_id__" + LoginManager.getAvailableUserInfo().get("uid"));
    }

    private String getInvitedTels() {
        return PrefUtil.getString(mContext, "invited_tel__" + LoginManager.getAvailableUserInfo().get("uid"));
    }

    /**
     * Returns true when id appears in the stored id list or, failing that, tel in the stored tel
     * list. The lists are split on commas and compared exactly. For example, stored ids "a,b" give
     * true for "b" and false for "ab". The tel list is consulted only when the id did not match.
     */
    public boolean isInvited(String id, String tel) {
        boolean flag = false;
        if (!TextUtils.isEmpty(id) || !TextUtils.isEmpty(tel)) {
            if (!TextUtils.isEmpty(id)) {//判断UID
                String invitedIds = getInvitedIds();
                if (!TextUtils.isEmpty(invitedIds)) {
                    String[] idArray = invitedIds.split(",");
                    for (int i = 0; i < idArray.length; i++) {
                        if (id.equals(idArray[i])) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
            if (!flag && !TextUtils.isEmpty(tel)) {//判断TEL
                String invitedTels = getInvitedTels();
                if (!TextUtils.isEmpty(invitedTels)) {
                    String[] telArray = invitedTels.split(",");
                    for (int i = 0; i < telArray.length; i++) {
                        if (tel.equals(telArray[i])) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Builds a key of year, month, day and the flag, joined by "-". Calendar.MONTH counts from
     * zero, hence the + 1. The numbers are not zero-padded, so single-digit months and days stay
     * one digit, and the flag is appended as true or false.
     */
    public static String getDateKey(boolean dailyType) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month = String.valueOf(c.get(Calendar.MONTH) + 1);
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        return year + "-" + month + "-" + day + "-" + dailyType;
    }

    //=======================有关TabView的一些设置======================================
    public void setTabIndex(int tabIndex) {
        // Only the next buildMainLayout uses it, via selectTab; an open main screen does not
        // change.
        this.tabIndex = tabIndex;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    //================================LIST VIEW LAZYLOAD======================================
    /**
     * 滑动时加载下一页
     */
    public void loadMoreIfNeeded() {
        // Score tabs fetch page currentPage + 1 when the last visible position equals the adapter
        // count. That works because the invite footer sits one position past the last data row:
        // with 10 rows it is at position 10. Contact screens have no footer, so they compare with
        // count - 1, and they also stop while a local filter is active. Each type skips the
        // request while its own load is running or when no rows are loaded yet. APPLIES and
        // SEARCH_RESULTS never page.
        switch (listType) {
            case ListType.FRIEND_SCORES:
                if (currentPage < pageCount && !friendLoading) {
                    if (friendScoreAdapter != null && lastVisiblePosition != -1
                            && lastVisiblePosition == friendScoreAdapter.getCount()
                            && friendScores.size() > 0) {
                        loadFriendScores(currentPage + 1);
                    }
                }
                break;
            case ListType.PLAYER_SCORES:
                if (currentPage < pageCount && !playerLoading) {
                    if (playerScoreAdapter != null && lastVisiblePosition != -1
                            && lastVisiblePosition == playerScoreAdapter.getCount()
                            && playerScores.size() > 0) {
                        loadPlayerScores(currentPage + 1);
                    }
                }
                break;
            case ListType.CONTACT_FRIENDS:
                if (currentPage < pageCount && !searchActive && !contactFriendsLoading) {
                    if (contactFriendsAdapter != null && lastVisiblePosition != -1
                            && lastVisiblePosition == contactFriendsAdapter.getCount() - 1
                            && contactFriends.size() > 0) {
                        loadContactFriends(buildPhoneBatch(currentPage + 1), currentPage + 1);
                    }
                }
                break;
            case ListType.CONTACTS:
                if (currentPage < pageCount && !searchActive && !contactsLoading) {
                    if (contactsAdapter != null && lastVisiblePosition != -1
                            && lastVisiblePosition == contactsAdapter.getCount() - 1
                            && contactList.size() > 0) {
                        loadContacts(buildPhoneBatch(currentPage + 1), currentPage + 1);
                    }
                }
                break;
        }
    }

    /**
     * Handles lists short enough to fit on screen: when every item is already visible there is no
     * scroll to end, so paging is checked here. The total includes the score list's footer, and at
     * least two items are required.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            lastVisiblePosition = view.getLastVisiblePosition();
            loadMoreIfNeeded();
        }
    }

    /**
     * When scrolling stops, adapters leave busy mode and paging is checked against the new last
     * position. Touch scrolls and flings only turn busy mode on.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                setAdaptersScrolling(false);
                lastVisiblePosition = view.getLastVisiblePosition();
                loadMoreIfNeeded();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                setAdaptersScrolling(true);
                break;
        }
    }

    /**
     * Passes the scrolling state to the active adapter. On idle it also notifies the adapter so
     * rows redraw. SEARCH_RESULTS has no case, so the search adapter never receives it.
     */
    private void setAdaptersScrolling(boolean isScrolling) {
        switch (listType) {
            case ListType.FRIEND_SCORES:
                friendScoreAdapter.setBusy(isScrolling);
                if (!isScrolling)
                    friendScoreAdapter.notifyDataSetChanged();
                break;
            case ListType.PLAYER_SCORES:
                playerScoreAdapter.setBusy(isScrolling);
                if (!isScrolling)
                    playerScoreAdapter.notifyDataSetChanged();
                break;
            case ListType.APPLIES:
                applyAdapter.setBusy(isScrolling);
                if (!isScrolling)
                    applyAdapter.notifyDataSetChanged();
                break;
            case ListType.CONTACT_FRIENDS:
                contactFriendsAdapter.setBusy(isScrolling);
                if (!isScrolling)
                    contactFriendsAdapter.notifyDataSetChanged();
                break;
            case ListType.CONTACTS:
                contactsAdapter.setBusy(isScrolling);
                if (!isScrolling)
                    contactsAdapter.notifyDataSetChanged();
                break;
        }
    }


    /**
     * Integer codes used for listType and passed to adapter constructors. Their values are the
     * case labels in every dispatch switch in this class, so they must stay distinct.
     */
    public static class ListType {
        public static final int FRIEND_SCORES = 0;
        public static final int PLAYER_SCORES = 1;
        public static final int APPLIES = 2;
        public static final int SEARCH_RESULTS = 3;
        public static final int CONTACT_FRIENDS = 4;
        public static final int CONTACTS = 5;
    }

    @Override
    public void showProgress(String msg, boolean p) {
        super.showProgress(msg, p);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
    }

    public void setListType(int type) {
        // Only records the type. A caller must follow with refreshList, as the tab listeners do,
        // for the list and data to change.
        this.listType = type;
    }

    public int getListType() {
        return listType;

    }

    /**
     * Stores the count and posts message 0, so the badge is updated on mHandler's thread even when
     * the caller is a network callback.
     */
    public void setAppliesCount(int count) {
        appliesCount = count;
        mHandler.sendEmptyMessage(0);
    }

    public int getAppliesCount() {
        return appliesCount;
    }
}
