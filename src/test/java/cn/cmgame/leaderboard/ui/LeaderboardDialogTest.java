package cn.cmgame.leaderboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.example.GameActivity;
import cn.cmgame.example.TestHost;
import cn.cmgame.leaderboard.api.GameLeaderboard;
import cn.cmgame.leaderboard.social.FriendRequests;

/** The leaderboard screens, opened through the facade as a logged-in player, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeaderboardDialogTest extends TestHost {

	/**
	 * Three players' phone numbers; logging in with one of them plays as that account.
	 */
	static final String A = "13800138000", B = "13900139000", C = "13700137000";

	/** The address book the contacts provider answers: {name, number} rows. */
	static final List<String[]> addressBook = new ArrayList<String[]>();

	@Before
	public void setUpLeaderboard() {
		// The list is static so the provider instance Robolectric creates can read it, and it is
		// emptied for each test.
		addressBook.clear();
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// Runs after TestHost has launched the game, so every test's leaderboard uses game id
		// 1001.
		GameLeaderboard.initializeLeaderboard(game, "1001", "key", "secret");
	}

	void score(String phone, long score) throws Exception {
		login(phone);
		// Cleared so the wait below ends on this commit's own answer.
		GameActivity.lastResult = null;
		game.commitScore(score);
		idleUntil(() -> GameActivity.lastResult != null);
	}

	void askFriend(String from, String to) throws Exception {
		login(from);
		// Cleared so that the awaited friend_add is the one this call sends.
		server.clearRequests();
		FriendRequests.addFriend(null, to, null);
		assertNotNull(server.awaitRequest("friend_add", 5000));
	}

	void open(String phone) throws Exception {
		login(phone);
		game.showLeaderboard("1001", "key", "secret");
		// The wait needs both a dialog and no loading text, because the dialog shows before its
		// list arrives.
		idleUntil(() -> top() != null && !texts(top()).contains("正在加载…"));
	}

	static boolean processing() {
		for (Dialog d : dialogs())
			if (d instanceof ProgressDialog)
				return true;
		return false;
	}

	/** The texts of the shown text views, in screen order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// A view that is not visible is dropped along with everything under it, so texts under a
		// hidden view do not count.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The first shown view under v that is of the type (and reads text, when given). */
	static <T extends View> T first(View v, Class<T> type, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// When text is given, type must be TextView or a subclass of it, because the match casts
		// to TextView.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the view reading text (or, with parent, the layout holding it) on the leaderboard. */
	static void tap(String text, boolean parent) throws Exception {
		TextView view = first(top(), TextView.class, text);
		assertNotNull("no view reads " + text + " in " + texts(top()), view);
		((View) (parent ? view.getParent() : view)).performClick();
		idle(0.5);
		// The idle lets the click's work start before the wait checks for a progress dialog and
		// loading text.
		idleUntil(() -> !processing() && !texts(top()).contains("正在加载…"));
	}

	/** Types into the first text field of the leaderboard and taps the search icon beside it. */
	static void search(String keyword) throws Exception {
		EditText field = first(top(), EditText.class, null);
		field.setText(keyword);
		ViewGroup row = (ViewGroup) field.getParent();
		// The search icon is taken to be the view right after the field in their shared parent.
		row.getChildAt(row.indexOfChild(field) + 1).performClick();
		idle(0.5);
		idleUntil(() -> !texts(top()).contains("正在加载…"));
	}

	static void openAddFriend() throws Exception {
		// The first visible RelativeLayout on the screen is taken to be the entry to the
		// add-friend page.
		first(top(), RelativeLayout.class, null).performClick();
		idle(0.5);
		idleUntil(() -> !texts(top()).contains("正在加载…"));
	}

	@Test
	public void showsFriendsAndAllPlayersRankedWithOwnHighScoreAndRequestBadge() throws Exception {
		// B and A get scores, then A and C each ask B to be friends, and B answers neither
		// request.
		score(B, 700);
		score(A, 500);
		askFriend(A, B);
		askFriend(C, B);
		open(B);
		List<String> friends = texts(top());
		assertTrue(friends.toString(), friends.contains("我的最高分：700"));
		// A is not yet B's friend, so only B's own row appears on the friends tab.
		assertTrue(friends.contains(B) && !friends.contains(A));
		assertTrue("badge shows the two requests", friends.contains("2"));
		// An alpha above zero means the invite caption is drawn in a visible colour.
		assertTrue("the invite caption is seen", Color.alpha(first(top(), TextView.class, "邀请").getCurrentTextColor()) > 0);

		tap("全部排行", false);
		List<String> all = texts(top());
		// On the all-players tab each row reads rank, number, score, so the rank sits just before
		// a number and the score just after it; A's row adds the pending-request status.
		assertEquals("1", all.get(all.indexOf(B) - 1));
		assertEquals("700", all.get(all.indexOf(B) + 1));
		assertEquals("2", all.get(all.indexOf(A) - 1));
		assertEquals("500", all.get(all.indexOf(A) + 1));
		assertEquals("等待验证", all.get(all.indexOf(A) + 2));
		// The path /center/op/games/1001/... splits into "", "center", "op", "games", "1001", so
		// index 4 is the game id.
		assertEquals("1001", server.lastRequest("high_scores").path.split("/")[4]);
	}

	@Test
	@Config(qualifiers = "h3000dp")
	public void pagesInTheNextScoresWhenTheListEndShows() throws Exception {
		// On the tall screen, twelve players from 13500000010 to 13500000021 score 100 to 111, so
		// the first of them, with 100, ranks last at 12.
		for (int i = 0; i < 12; i++)
			score("135000000" + (10 + i), 100 + i);
		open("13500000010");
		tap("全部排行", false);
		idleUntil(() -> texts(top()).contains("12"));
		List<String> all = texts(top());
		assertEquals("12", all.get(all.indexOf("13500000010") - 1));
		// Rank 12 appears only after a second page has been requested.
		assertEquals("2", server.lastRequest("high_scores").param("pageNo"));
		// The player's own high-score line stays first, above the list.
		assertEquals("我的最高分：100", all.get(0));
	}

	@Test
	public void findsAPlayerAndSendsTheFriendRequest() throws Exception {
		login(A);
		// A's uid is kept now, because open(B) logs B in afterwards.
		String uidA = LoginManager.getAvailableUserInfo().get("uid");
		open(B);
		openAddFriend();
		search(A);
		assertEquals(A, server.lastRequest("query_user").param("accountName"));
		tap("加为好友", false);
		assertEquals("好友请求已发送", lastToast());
		assertEquals(uidA, server.lastRequest("friend_add").param("friendId"));
		assertTrue(texts(top()).contains("等待验证"));
	}

	@Test
	public void acceptsAndIgnoresFriendRequests() throws Exception {
		// B logs in once before A and C send their requests.
		login(B);
		askFriend(A, B);
		askFriend(C, B);
		open(B);
		openAddFriend();
		assertTrue(texts(top()).toString(), texts(top()).contains(A + "请求添加您为好友"));
		assertTrue(texts(top()).contains(C + "请求添加您为好友"));
		server.clearRequests();
		// Taps the first accept button in view order; the check below shows it was A's, because
		// A's request is gone after the refresh.
		tap("接受", false);
		assertFalse("the processing dialog closes", processing());
		assertEquals("已添加为好友", lastToast());
		assertNotNull(server.lastRequest("friend_accept"));
		assertFalse("refreshed without the accepted request", texts(top()).contains(A + "请求添加您为好友"));
		// The remaining request, C's, is ignored, which leaves the empty-list message.
		tap("忽略", false);
		assertEquals("已忽略该好友申请", lastToast());
		assertTrue(texts(top()).contains("暂时没有好友申请"));
	}

	@Test
	public void invitesAndAddsAddressBookContacts() throws Exception {
		score(A, 500);
		String uidA = LoginManager.getAvailableUserInfo().get("uid");
		// Alice holds A's number with a +86 prefix, and A is a player; Carol holds C's number, and
		// C never logs in during this test.
		addressBook.add(new String[] { "Alice", "+86" + A });
		addressBook.add(new String[] { "Carol", C });
		open(B);
		tap("邀请", true);
		List<String> rows = texts(top());
		assertTrue(rows.toString(), rows.contains("Alice") && rows.contains("Carol"));
		// The first invite goes to Alice as an in-app invite to A's uid; after it, the first
		// invite button left is Carol's, which goes out as an address-book share to her number.
		tap("邀请", false);
		assertEquals(uidA, server.lastRequest("send_invite_msg").param("friendId"));
		tap("邀请", false);
		assertEquals(C, server.lastRequest("sharing_to_addressbook").param("telno"));
		// Both rows now read as invited, and no invite button remains.
		assertFalse(texts(top()).contains("邀请"));
		assertEquals(2, Collections.frequency(texts(top()), "已邀请"));

		open(B);
		openAddFriend();
		tap("从通讯录添加好友", true);
		rows = texts(top());
		assertTrue("players in the address book are listed: " + rows, rows.contains("Alice"));
		tap("加为好友", false);
		assertEquals(uidA, server.lastRequest("friend_add").param("friendId"));
	}

	@Test
	public void emptyAddressBookAndEmptyKeywordShowTheirMessages() throws Exception {
		open(B);
		tap("邀请", true);
		assertEquals("通讯录中没有联系人", lastToast());
		openAddFriend();
		// Reset so the second "no contacts" toast is not mistaken for the first.
		ShadowToast.reset();
		tap("从通讯录添加好友", true);
		assertEquals("通讯录中没有联系人", lastToast());
		search("");
		assertEquals("请输入要查找的内容", lastToast());
		// An empty keyword is refused before any query_user request is sent.
		assertEquals(null, server.lastRequest("query_user"));
	}

	/** Stand-in for the device's contacts provider: the phone rows of addressBook. */
	public static class AddressBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor takes the caller's projection as its columns, and each row gives four
			// values in order: name, number, 0 and i + 1; MatrixCursor.addRow throws
			// IllegalArgumentException when the column count differs, so the query is expected to
			// ask for four columns.
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < addressBook.size(); i++)
				c.addRow(new Object[] { addressBook.get(i)[0], addressBook.get(i)[1], 0, i + 1 });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Type lookup and writes are answered with null or 0 and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
