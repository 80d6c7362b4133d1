/*
 * Drives BillingFacade as a game does, under Robolectric with the test host's game activity and
 * test server. The tests cover launch through the splash activity, the config loaded at start-up,
 * extra CP data and user id reaching login and the customer-service page, the start dialog's
 * agreement check, activation flags across reinitialisation, and the package authorization states
 * after login. Tests that change static facade settings set them back to null in finally.
 */
package cn.cmgame.billing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.api.GameOpenActivity;
import cn.cmgame.billing.ui.OnlineCustomerServiceView;
import cn.cmgame.billing.ui.OnlineServiceTest;
import cn.cmgame.example.TestHost;
import cn.cmgame.sdk.api.SdkApi;
import standin.StandInServer.Request;

/** The host jobs of the facade, run as a game runs them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BillingFacadeTest extends TestHost {

	@Test
	public void splashLauncherOpensTheConfiguredGameActivity() {
		GameOpenActivity launcher = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
		// Idles the main looper long enough for the splash to start the next activity.
		idle(8);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// The started class matches the config's g_class_name, which the next test reads.
		assertEquals("cn.cmgame.example.GameActivity", next.getComponent().getClassName());
	}

	@Test
	public void initialiseLoadsTheConfigTheLaterCallsRead() {
		// GameActivity.onCreate called BillingFacade.initializeApp.
		assertEquals("cn.cmgame.example.GameActivity", BillingCore.getConfig().get("g_class_name"));
		assertEquals("701234", BillingCore.getConfig().get("usr-tb-cpid"));
		// The server base URL must end in the /portalone/ path.
		assertTrue(SdkApi.baseUrl, SdkApi.baseUrl.endsWith("/portalone/"));
		assertEquals(Looper.getMainLooper(), BillingCore.getHandler().getLooper());
		assertEquals(game, BillingCore.getContext());
	}

	@Test
	public void extraCpDataAndUserIdReachTheLoginAndCustomerService() throws Exception {
		// The 16-character CP string must reach the login request as cpparam, and the cp_login_ua
		// pair as ua.
		BillingFacade.setExtraArguments("cp0123456789abcd");
		BillingFacade.setExtraPair("cp_login_ua", "ExampleUA");
		BillingFacade.setUserId("hero42");
		try {
			login("13800138000");
			Request trans = request("userTransLogin");
			assertEquals("cp0123456789abcd", trans.param("cpparam"));
			assertEquals("ExampleUA", trans.param("ua"));

			// The customer-service page receives the game's user id as userIdInGame.
			String params = OnlineServiceTest.pageParams(new OnlineCustomerServiceView(game, "", ""));
			assertTrue(params, params.contains("&userIdInGame=hero42&"));
		} finally {
			BillingFacade.setExtraArguments(null);
			BillingFacade.setExtraPair("cp_login_ua", null);
			BillingFacade.setUserId(null);
		}
	}

	@Test
	public void startDialogRefusesAnUntickedAgreementThenCallsBack() {
		// A one-element array lets the lambda store the value; null means the callback has not run
		// yet.
		final Boolean[] music = new Boolean[1];
		BillingFacade.showDefaultStartDialog(game, true, false, isMusicOn -> music[0] = isMusicOn);
		idle(1);
		CheckBox agree = first(top(), CheckBox.class);
		assertNotNull("first run asks for the agreement", agree);
		// A single click is enough for "进入游戏" to be refused, so the box starts ticked and this
		// click unticks it.
		agree.performClick();
		tap("进入游戏");
		assertEquals("请确认用户协议后继续", lastToast());
		// A refused agreement must not reach the callback at all.
		assertNull(music[0]);

		// Ticking the box again lets the dialog close; after the idle the callback has received
		// TRUE.
		agree.performClick();
		tap("进入游戏");
		idle(6);
		assertEquals(Boolean.TRUE, music[0]);
	}

	@Test
	public void activationFlagSurvivesReinitialisation() {
		// A flag set before initializeApp must still read true after it. A flag never set, level3,
		// reads false.
		BillingFacade.setActivateFlag("level2", true);
		BillingFacade.initializeApp(game);
		assertTrue(BillingFacade.getActivateFlag("level2"));
		assertFalse(BillingFacade.getActivateFlag("level3"));
		BillingFacade.setActivateFlag("level2", false);
		assertFalse(BillingFacade.getActivateFlag("level2"));
	}

	@Test
	public void packageAuthStateIsNotBoughtFromTheUnpaidStandIn() throws Exception {
		login("13800138000");
		// A login sends both the player authorization request and the subscription authorization
		// request.
		assertNotNull(request("gamePlayerAuth"));
		assertNotNull(request("subscribeAuth"));
		// Both are unknown (0) until the answers of this login arrive.
		idleUntil(() -> BillingFacade.queryAuthState("500230544000") != 0 && BillingFacade.getGamePlayerAuthState() != 0);
		// 2: the player has not subscribed the package; 2: charge points found, no subscription.
		assertEquals(2, BillingFacade.getGamePlayerAuthState());
		assertEquals(2, BillingFacade.queryAuthState("500230544000"));
	}

	/** The request this test's server got at that path, once the SDK sent it and the server answered it. */
	private Request request(String path) throws Exception {
		// Polls lastRequest while running the main looper until the request appears; only then
		// does awaitRequest block, with its 10000 limit.
		idleUntil(() -> server.lastRequest(path) != null);
		return server.awaitRequest(path, 10000);
	}
}
