/*
 * Tests the login paths against the test server. They cover the implicit login run by
 * initializeApp when given a number, a login SMS sent on Wi-Fi whose token then logs in, and
 * failure without a SIM or in airplane mode. The device gets a subscriber id before the host
 * starts the SDK. code and uid hold what the login callbacks report, and login() resets code to 0
 * and idles until a nonzero code arrives.
 */
package cn.cmgame.billing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

import cn.cmgame.billing.api.LoginResult;
import cn.cmgame.example.TestHost;
import cn.cmgame.sdk.util.DataMap;

/** The game's login calls (initializeApp with a number, login, loginAndBroadcast) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest extends TestHost {

	/**
	 * One-element arrays let the callback lambdas write results; code 0 means no result yet.
	 */
	private final int[] code = new int[1];
	private final String[] uid = new String[1];

	/** The device has a SIM before the game starts the SDK. */
	@Before
	@Override
	public void startHost() throws Exception {
		// Set ahead of super.startHost, not after it.
		shadowOf(telephony()).setSubscriberId("460001234567890");
		super.startHost();
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private void login() throws Exception {
		// Without this reset, the second login() call in a test would return at once with the
		// first call's code.
		code[0] = 0;
		BillingFacade.login(game, (c, u, o) -> {
			code[0] = c;
			uid[0] = u;
		});
		idleUntil(() -> code[0] != 0);
	}

	@Test
	public void initializeWithTheNumberLogsTheDeviceAccountInAndBroadcastsIt() throws Exception {
		// The server is told the device's number, and the same number is passed to initializeApp.
		server.setDevicePhone("13900002001");
		BillingFacade.initializeApp(game, null, null, null, "13900002001", (c, u, o) -> {
			code[0] = c;
			uid[0] = u;
		});
		idleUntil(() -> code[0] != 0);
		DataMap user = LoginManager.getAvailableUserInfo();
		assertEquals(LoginResult.SUCCESS_IMPLICIT, code[0]);
		// The reported uid is the stored user's identityid.
		assertEquals(user.get("identityid"), uid[0]);
		assertEquals("13900002001", user.get("tel"));
		assertNull("the number was given", server.lastRequest("getclientTel"));

		// Rebroadcasts the stored login result with action LOGIN_RESULT and the extras
		// login_result and login_uid.
		BillingFacade.loginAndBroadcast(game);
		idle(1);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent result = sent.get(sent.size() - 1);
		assertEquals("cn.cmgame.sdk.intent.action.LOGIN_RESULT", result.getAction());
		assertEquals(LoginResult.SUCCESS_IMPLICIT, result.getIntExtra("login_result", 0));
		assertEquals(uid[0], result.getStringExtra("login_uid"));
	}

	@Test
	public void onWifiTheLoginSmsGoesOutAndTheTokenLogsIn() throws Exception {
		server.setDevicePhone("13900002002");
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes Wi-Fi the connected active network; on this path the test expects a login data
		// SMS.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		BillingFacade.login(game, (c, u, o) -> code[0] = c);
		idle(1);
		ShadowSmsManager.DataMessageParams sms = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		assertEquals("10600000", sms.getDestinationAddress());
		// The data SMS payload starts with "BUB@T|".
		assertTrue(new String(sms.getData()).startsWith("BUB@T|"));
		// Firing the sent PendingIntent with RESULT_OK reports the SMS as sent. The server login
		// with loginType 2 then follows.
		sms.getSentIntent().send(game, Activity.RESULT_OK, null);
		idleUntil(() -> code[0] != 0);
		assertEquals(LoginResult.SUCCESS_IMPLICIT, code[0]);
		assertEquals("2", server.lastRequest("access/login").param("loginType"));
		assertEquals("13900002002", LoginManager.getAvailableUserInfo().get("tel"));
	}

	@Test
	public void withoutSimOrInAirplaneModeTheLoginFails() throws Exception {
		// First case: no SIM present.
		shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		login();
		assertEquals(LoginResult.FAILED_IMPLICIT, code[0]);
		shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_READY);
		// Second case: SIM ready again, but airplane mode is on.
		Settings.Global.putInt(game.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		login();
		assertEquals(LoginResult.FAILED_IMPLICIT, code[0]);
		// Neither failing case may reach the server's access/login.
		assertNull(server.lastRequest("access/login"));
	}
}
