/*
 * Drives SdkApi's billing calls against the test server inherited from TestHost, checking both
 * what the callbacks report and which parameters the server recorded. Both callbacks write one
 * shared field, answer, and await() hands it over, so each call must be awaited before the next
 * one starts.
 */
package cn.cmgame.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.example.TestHost;
import cn.cmgame.sdk.callback.ResultCallback;
import standin.StandInServer.Request;

/** The billing protocol calls, as the payment screens make them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkApiTest extends TestHost {

	private String answer;

	private final SdkApi.SessionCallback session = new SdkApi.SessionCallback() {
		@Override
		public void onSuccess(String s) {
			answer = "session " + s;
		}

		@Override
		public void onFailure(String msg) {
			answer = "failed " + msg;
		}
	};

	private final ResultCallback result = new ResultCallback() {
		@Override
		public void onSuccess(Object data) {
			answer = "ok";
		}

		@Override
		public void onFailure(String code, String msg) {
			answer = code;
		}
	};

	/**
	 * Clears answer after reading it; otherwise the next idleUntil would return at once with the
	 * previous call's result.
	 */
	private String await() throws Exception {
		idleUntil(() -> answer != null);
		String a = answer;
		answer = null;
		return a;
	}

	@Test
	public void requestsCarryTheCallersValues() throws Exception {
		// Shaped like a session-kind order ("S:" plus Base64 of the order text), which is enough
		// for the server to accept it and issue a session.
		String order = "S:" + Base64.getEncoder().encodeToString("chargeid=000000000002".getBytes(StandardCharsets.UTF_8));
		SdkApi.requestThirdPartySession(order, "000000000002", "500230544000", session);
		// "session " is 8 characters, so 16 means an 8-character session id came back.
		assertEquals(16, await().length());
		Request r = server.lastRequest("/portalone/GetThirdPartySession");
		assertEquals("000000000002", r.param("chargeid"));
		assertEquals("500230544000", r.param("pkgId"));
		assertEquals("2", r.param("type"));
		assertEquals("701234", r.param("cpId"));
		assertEquals("600000000001", r.param("cid"));

		SdkApi.requestVerifyCode("13900139000", "000000000001", "1", "500", result);
		assertEquals("ok", await());
		assertNotNull(server.getSentCode("13900139000"));
		assertEquals("500", server.lastRequest("GetVerifyCode").param("amount"));

		final String[] sid = new String[1];
		SdkApi.requestPicVerifyCode("000000000001", null, new SdkApi.PicVerifyCallback() {
			@Override
			public void onPicLoaded(Bitmap bitmap, String sessionId) {
				sid[0] = sessionId;
			}

			@Override
			public void onFailure(String error) {
			}
		});
		idleUntil(() -> sid[0] != null);
		// Picks a code sure to differ from the shown captcha ("1111" when it is "0000", else
		// "0000"), which must fail with 201243; the same session then still accepts the right
		// code.
		SdkApi.checkPicVerifyCode("000000000001", "0000".equals(server.getCaptcha(sid[0])) ? "1111" : "0000", sid[0], result);
		assertEquals("201243", await());
		SdkApi.checkPicVerifyCode("000000000001", server.getCaptcha(sid[0]), sid[0], result);
		assertEquals("ok", await());
	}

	@Test
	public void replyThatIsNotAMapFails() throws Exception {
		String base = SdkApi.baseUrl;
		// a picture where the session's answer should be
		SdkApi.baseUrl = server.getUrl() + "/img/session/";
		try {
			SdkApi.requestThirdPartySession("S:eA==", "000000000001", null, session);
			assertEquals("failed 请求失败，请稍后重试！", await());
		} finally {
			// Restored in finally so a failed assertion cannot leave later tests pointed at the
			// image path.
			SdkApi.baseUrl = base;
		}
	}
}
