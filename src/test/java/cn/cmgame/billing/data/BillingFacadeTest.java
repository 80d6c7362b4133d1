package cn.cmgame.billing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.math.BigInteger;
import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.api.GameOpenActivity;
import cn.cmgame.billing.ui.OnlineCustomerServiceView;
import cn.cmgame.example.GameActivity;
import cn.cmgame.example.Screens;
import cn.cmgame.example.TestHost;
import cn.cmgame.sdk.api.SdkApi;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.CryptoUtil;
import standin.StandInServer.Request;

/** The host jobs of the facade, run as a game runs them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BillingFacadeTest extends TestHost {

	@Test
	public void splashLauncherOpensTheConfiguredGameActivity() {
		GameOpenActivity launcher = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
		Screens.idle(8);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals("cn.cmgame.example.GameActivity", next.getComponent().getClassName());
	}

	@Test
	public void initialiseLoadsTheConfigTheLaterCallsRead() {
		// GameActivity.onCreate called BillingFacade.initializeApp.
		assertEquals("cn.cmgame.example.GameActivity", BillingCore.getConfig().get("g_class_name"));
		assertEquals("701234", BillingCore.getConfig().get("usr-tb-cpid"));
		assertTrue(SdkApi.baseUrl, SdkApi.baseUrl.endsWith("/portalone/"));
		assertEquals(Looper.getMainLooper(), BillingCore.getHandler().getLooper());
		assertEquals(game, BillingCore.getContext());
	}

	@Test
	public void extraCpDataAndUserIdReachTheLoginAndCustomerService() throws Exception {
		BillingFacade.setExtraArguments("cp0123456789abcd");
		BillingFacade.setExtraPair("cp_login_ua", "ExampleUA");
		BillingFacade.setUserId("hero42");
		try {
			login(game);
			Request trans = request("userTransLogin");
			assertEquals("cp0123456789abcd", trans.param("cpparam"));
			assertEquals("ExampleUA", trans.param("ua"));

			OnlineCustomerServiceView service = new OnlineCustomerServiceView(game, "", "");
			String url = shadowOf(first(service, WebView.class)).getLastLoadedUrl();
			byte[] cipher = Base64Util.decode(URLDecoder.decode(url.substring(url.indexOf("req=") + 4), "UTF-8"));
			String hex = String.format("%0" + cipher.length * 2 + "X", new BigInteger(1, cipher));
			String params = CryptoUtil.decrypt(hex.getBytes("UTF-8"));
			assertTrue(params, params.contains("&userIdInGame=hero42&"));
		} finally {
			BillingFacade.setExtraArguments(null);
			BillingFacade.setExtraPair("cp_login_ua", null);
			BillingFacade.setUserId(null);
		}
	}

	@Test
	public void startDialogRefusesAnUntickedAgreementThenCallsBack() {
		final Boolean[] music = new Boolean[1];
		BillingFacade.showDefaultStartDialog(game, true, false, isMusicOn -> music[0] = isMusicOn);
		idle(1);
		CheckBox agree = first(top(), CheckBox.class);
		assertNotNull("first run asks for the agreement", agree);
		agree.performClick();
		click("进入游戏");
		assertEquals("请确认用户协议后继续", lastToast());
		assertNull(music[0]);

		agree.performClick();
		click("进入游戏");
		idle(6);
		assertEquals(Boolean.TRUE, music[0]);
	}

	@Test
	public void activationFlagSurvivesReinitialisation() {
		BillingFacade.setActivateFlag("level2", true);
		BillingFacade.initializeApp(game);
		assertTrue(BillingFacade.getActivateFlag("level2"));
		assertFalse(BillingFacade.getActivateFlag("level3"));
		BillingFacade.setActivateFlag("level2", false);
		assertFalse(BillingFacade.getActivateFlag("level2"));
	}

	@Test
	public void packageAuthStateIsNotBoughtFromTheUnpaidStandIn() throws Exception {
		login(game);
		assertNotNull(request("gamePlayerAuth"));
		assertNotNull(request("subscribeAuth"));
		// Both are unknown (0) until the answers of this login arrive.
		idleUntil(() -> BillingFacade.queryAuthState("500230544000") != 0 && BillingFacade.getGamePlayerAuthState() != 0);
		// 2: the player has not subscribed the package; 2: charge points found, no subscription.
		assertEquals(2, BillingFacade.getGamePlayerAuthState());
		assertEquals(2, BillingFacade.queryAuthState("500230544000"));
	}

	/** Logs in through the facade as a new session: the SDK's session of an earlier test belongs to its stand-in server. */
	static void login(GameActivity game) throws Exception {
		new LoginManager(game, null, null, "");
		new GamePackageManager(game, null);
		String[] result = new String[1];
		BillingFacade.login(game, (code, uid, obj) -> result[0] = code + " " + uid);
		idleUntil(() -> result[0] != null);
		assertTrue(result[0], result[0].startsWith("1 "));
	}

	/** The request this test's server got at that path, once the SDK sent it and the server answered it. */
	private Request request(String path) throws Exception {
		idleUntil(() -> server.lastRequest(path) != null);
		return server.awaitRequest(path, 10000);
	}

	/** The first view of that type under root, depth first, or null. */
	static <T> T first(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = first(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
