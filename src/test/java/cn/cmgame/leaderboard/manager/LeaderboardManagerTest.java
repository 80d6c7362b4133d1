package cn.cmgame.leaderboard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.example.TestHost;
import cn.cmgame.leaderboard.api.GameLeaderboard;
import standin.StandInServer.Request;

/** Setting up the leaderboard and submitting scores, through the facade, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeaderboardManagerTest extends TestHost {

	static final String A = "13800138000", B = "13900139000";

	/**
	 * The answer to the last commit: "ok " or "failed " followed by the message, and null while a
	 * commit is pending.
	 */
	String result;

	void commit(long score) throws Exception {
		// Reset first, so idleUntil waits for this commit's own answer and not for an earlier one.
		result = null;
		GameLeaderboard.commitScore(game, score, new GameLeaderboard.ISimpleCallback() {
			@Override
			public void onSuccess(String msg) {
				result = "ok " + msg;
			}

			@Override
			public void onFailure(String msg) {
				result = "failed " + msg;
			}
		});
		idleUntil(() -> result != null);
	}

	/** The last score went to the game's path, under the key, signed with the secret. */
	void assertSentFor(String gameId, String key, String secret) throws Exception {
		Request r = server.lastRequest("/leaderboards/");
		assertEquals("/center/op/games/" + gameId + "/leaderboards/", r.path);
		assertEquals(key, r.header("X-OF-Key"));
		StringBuilder base = new StringBuilder(r.method + "&" + r.path + "&");
		for (Map.Entry<String, String> e : new TreeMap<String, String>(r.params).entrySet())
			base.append(base.charAt(base.length() - 1) == '&' ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		// The expected signature is the Base64 of the HMAC-SHA1 of that base under the secret,
		// with both taken as UTF-8.
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.toString().getBytes(StandardCharsets.UTF_8))),
				r.header("X-OF-Signature"));
	}

	@Test
	public void setUpPutsGameIdKeyAndSecretWhereTheyBelong() throws Exception {
		login(A);
		GameLeaderboard.initializeLeaderboard(game, "1001", "key1", "secret1");
		commit(500);
		assertSentFor("1001", "key1", "secret1");
		// The second setup, through BillingFacade, replaces the first: the next score goes under
		// 2002 with its own key and secret.
		BillingFacade.initializeLeaderboard(game, "2002", "key2", "secret2");
		commit(600);
		assertSentFor("2002", "key2", "secret2");
	}

	@Test
	public void submittedScoresAnswerAndShowAsTheHighScore() throws Exception {
		// Here the leaderboard is set up before any login; B's 650 after 700 is answered as not
		// beating the high score.
		GameLeaderboard.initializeLeaderboard(game, "1001", "key", "secret");
		login(A);
		commit(500);
		assertEquals("ok 恭喜，新的最高分500！", result);
		login(B);
		commit(700);
		commit(650);
		assertEquals("ok 本次得分650，未超过最高分700", result);
		GameLeaderboard.showLeaderboard(game);
		idleUntil(() -> find(top(), "我的最高分：700") != null);
		assertTrue("B's row with the best score", find(top(), B) != null && find(top(), "700") != null);
	}

	@Test
	public void refusalsReachTheGameAndThePlayer() throws Exception {
		GameLeaderboard.initializeLeaderboard(game, "1001", "key", "secret");
		login(A);
		// Overwriting the logged-in user's "ub" value makes the server refuse the commit.
		LoginManager.getAvailableUserInfo().set("ub", "expired");
		commit(500);
		assertEquals("failed 请先登录", result);

		dropUser();
		GameLeaderboard.showLeaderboard(game);
		idle(1);
		assertEquals("请先登录后再查看排行榜", lastToast());
		assertNull("no leaderboard opens", top());
	}
}
