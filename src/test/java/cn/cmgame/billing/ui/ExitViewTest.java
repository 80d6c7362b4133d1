/*
 * Exercises the exit screen that the game's exit() and the BillingFacade exit calls bring up. It
 * covers the recommended-game grid built from the ids cached under "game_ids", the "返回" and "退出"
 * buttons with their callback results and process handling, and the broadcast path of the
 * deprecated exit. It also covers game detail and download intents, the no-SD-card and offline
 * refusals, and the "更多游戏" and "和游戏" links. The tests share the test server, the game activity and
 * the PrefUtil store, and read outcomes from GameActivity.lastResult, recorded requests and the
 * next started activity.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.example.GameActivity;
import cn.cmgame.sdk.util.PrefUtil;

/** Exit with confirmation, the recommended games on the exit screen and "more games". */
@RunWith(RobolectricTestRunner.class)
public class ExitViewTest extends ScreenHost {

	/**
	 * Clears lastResult first, so an assertion after a button tap can only see the answer to this
	 * showing. The ExitView is then looked up in the top window after a second of idling.
	 */
	private View showExit() {
		GameActivity.lastResult = null;
		game.exit();
		idle(1);
		return first(top(), ExitView.class);
	}

	/** The grid's icons, in the order of the game ids the stand-in's list gave (the advert is the last image). */
	private static List<ImageView> icons(View exit) {
		// Relies on the advert being the last ImageView in traversal order. With no images at all,
		// subList(0, -1) throws.
		List<ImageView> images = all(exit, ImageView.class);
		return images.subList(0, images.size() - 1);
	}

	@Test
	public void exitScreenShowsTheCachedGamesAndItsButtonsKeepOrEndTheGame() throws Exception {
		login("13800138000");
		// The recommended list is requested during login; the next assertion ties the grid's size
		// to the ids that request cached.
		assertTrue(server.lastRequest("recommendGame/gameList") != null);
		View exit = showExit();
		assertEquals(PrefUtil.getString(game, "game_ids").split("_").length, icons(exit).size());
		// the stand-in lists nine games: two rows of four
		assertEquals(8, icons(exit).size());
		// The eighth icon's grandparent is taken as its row, which must be full with four cells.
		assertEquals(4, ((ViewGroup) icons(exit).get(7).getParent().getParent()).getChildCount());

		tap(exit, "返回");
		assertEquals("exit cancelled", GameActivity.lastResult);
		assertFalse(game.isFinishing());
		assertFalse("the exit screen closes", exit.getRootView().isShown());

		tap(showExit(), "退出");
		assertEquals("exit confirmed", GameActivity.lastResult);
		assertTrue(game.isFinishing());
		assertNull("the floating icon goes with the game", icon());
		idle(1);
		// Without an update flag, confirming exit finishes the activity but leaves the process
		// alive. Compare exitWithAPendingUpdateEndsTheProcess.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void deprecatedExitBroadcastsTheAnswerAndANullCallbackExitsWithoutOne() {
		// Collects result_code from each EXIT_RESULT broadcast, or -1 if the extra is missing.
		// Traced through the steps below, the first deprecated exit's "返回" sends 0 and the
		// exit(game, null) confirm sends nothing. The last deprecated exit's "退出" sends 1, giving
		// [0, 1].
		final List<Integer> codes = new ArrayList<Integer>();
		game.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				codes.add(intent.getIntExtra("result_code", -1));
			}
		}, new IntentFilter("cn.cmgame.sdk.intent.action.EXIT_RESULT"));

		BillingFacade.exit(game);
		idle(1);
		tap("返回");
		BillingFacade.exit(game, null);
		idle(1);
		tap("退出");
		assertTrue(game.isFinishing());
		// The deprecated exit still shows its screen and broadcasts after the activity is
		// finishing, since the 1 comes from this call.
		BillingFacade.exit(game);
		idle(1);
		tap("退出");
		idle(0.5);
		assertEquals("[0, 1]", codes.toString());
	}

	@Test
	public void exitWithAPendingUpdateEndsTheProcess() {
		// "1" under sdk_update_state marks a pending update. Confirming exit kills the process and
		// writes the flag back to "0".
		PrefUtil.putString(game, "sdk_update_state", "1");
		tap(showExit(), "退出");
		idle(1);
		assertEquals("exit confirmed", GameActivity.lastResult);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("0", PrefUtil.getString(game, "sdk_update_state"));
	}

	@Test
	public void recommendedGameOpensItsDetailPageAndDownloadLink() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login("13800138000");
		String[] ids = PrefUtil.getString(game, "game_ids").split("_");
		View exit = showExit();
		// Indexes 2 and 4 check that each icon requests the id at its own position in the cached
		// list.
		for (int i : new int[] { 2, 4 }) {
			icons(exit).get(i).performClick();
			// The request is awaited on the server side first, then the UI is idled until the
			// detail view is attached.
			server.awaitRequest("recommendGame/gameInfo", 5000);
			idleUntil(() -> first(top(), GameDetailView.class) != null);
			assertEquals(ids[i], server.lastRequest("gameInfo").param("gameId"));
			View detail = top();
			assertTrue(find(detail, "下载热度：0次") != null);
			tap(detail, "下载");
			server.awaitRequest("getDownloadUrl", 5000);
			idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
			// The download intent's URL is the server base, then /egsb/recommendGame/download/,
			// then the same id.
			assertEquals(server.getUrl() + "/egsb/recommendGame/download/" + ids[i], nextIntent().getDataString());
			tap(detail, "知道了");
		}

		List<ImageView> images = all(exit, ImageView.class);
		images.get(images.size() - 1).performClick();
		assertTrue("the advert opens its page", nextIntent().getDataString().startsWith(server.getUrl() + "/egsb/recommendGame/detail/"));

		// With storage removed the detail page still loads, but "下载" only toasts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		icons(exit).get(0).performClick();
		server.awaitRequest("recommendGame/gameInfo", 5000);
		idleUntil(() -> first(top(), GameDetailView.class) != null);
		tap("下载");
		assertEquals("检测到您手机中没有SD卡，无法下载！", lastToast());

		// Earlier gameInfo requests are cleared here, so the null check below shows that the
		// offline click sent none.
		server.clearRequests();
		offline();
		icons(exit).get(1).performClick();
		idle(1);
		assertEquals("找不到可用网络，请设置网络后重试！", lastToast());
		assertNull(server.lastRequest("gameInfo"));
	}

	@Test
	public void moreGamesOpenThePortalOrTheGameHall() {
		// The portal URL opened by viewMoreGames is the reference that both exit-screen links must
		// match.
		BillingFacade.viewMoreGames(game);
		String portal = nextIntent().getDataString();
		View exit = showExit();
		tap(exit, "更多游戏");
		assertEquals(portal, nextIntent().getDataString());
		tap(exit, "和游戏");
		assertEquals("without the game hall, the portal", portal, nextIntent().getDataString());

		// Registering a launcher activity for the hall package makes "和游戏" start that component
		// instead of the portal.
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		ComponentName hall = new ComponentName("cn.emagsoftware.gamehall", "cn.emagsoftware.gamehall.Main");
		pm.addActivityIfNotPresent(hall);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(hall, launcher);
		tap(exit, "和游戏");
		assertEquals(hall, nextIntent().getComponent());
	}
}
