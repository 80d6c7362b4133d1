/*
 * Checks the monthly package in two places: the announcement that follows login, and the "开通包月"
 * path from the payment screen. rule() stores a charge-rule reply in preferences, so the next
 * payment uses a given subscription policy; the tests use 1, 3 and 4. assertNotAnnounced()
 * re-queries the package and lets the reply settle before checking the announcement stays hidden.
 * Payment results arrive in the inherited result field as "code index text".
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.data.GamePackageManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.XmlUtil;

/** The monthly package: its announcement after the login, and subscribing from there or from the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeViewTest extends PayHost {

	/** The subscription policy the charge rules give this user. */
	private void rule(String policy) {
		// Writes a minimal charge-rule XML whose cpolicy element holds the policy, under the
		// preference key the SDK reads.
		PrefUtil.putString(game, "charge_rule_" + Const.PREF_SUFFIX, "<rsp><spkr><cpolicy>" + policy + "</cpolicy></spkr></rsp>");
	}

	/** The package is queried again and its announcement does not show. */
	private void assertNotAnnounced() throws Exception {
		// Clearing first ensures that queryAnnouncement comes from this query. The extra second
		// gives the reply time to show a dialog before its absence is asserted.
		server.clearRequests();
		GamePackageManager.getInstance().queryCircular("2");
		idleUntil(() -> server.lastRequest("queryAnnouncement") != null);
		waitFor(1);
		assertFalse(shows("七天内不再显示"));
	}

	@Test
	public void announcementAfterLoginSubscribesAndHidesForSevenDays() throws Exception {
		dropUser();
		game.login();
		idleUntil(() -> shows("七天内不再显示"));
		assertTrue(shows("畅玩包月推广:订购畅玩包月，每月5元，畅玩全部关卡"));
		tap("立即订购");
		tap("订购");
		idleUntil(() -> shows("您的订购请求已提交！"));
		assertNotNull(server.lastRequest("securitySubscribe"));
		tap("确定");
		// Once the submission is confirmed, the announcement is closed too.
		assertFalse(shows("七天内不再显示"));

		// not subscribed: announced again, until it is hidden for seven days
		GamePackageManager.getInstance().queryCircular("2");
		idleUntil(() -> shows("七天内不再显示"));
		// Ticking the seven-day box and closing with "知道了" hides the announcement, and a new query
		// must not bring it back.
		tap("七天内不再显示");
		tap("知道了");
		assertFalse(shows("七天内不再显示"));
		assertNotAnnounced();
	}

	@Test
	public void theFirstTapOnTheRecommendedPackagesFoldsThem() throws Exception {
		login("13800138000");
		// One package is already subscribed and one is recommended (issubscribe 0), so the screen
		// shows a recommended section whose header can fold.
		GamePackageManager.getInstance().handleStatus(XmlUtil.parse("<circularresponse><status>1</status><campaignlist>"
				+ "<campaign><packageid>1</packageid><packagecontent>已订购的套餐</packagecontent><issubscribe>1</issubscribe></campaign>"
				+ "<campaign><packageid>2</packageid><packagecontent>推荐的套餐</packagecontent><issubscribe>0</issubscribe></campaign>"
				+ "</campaignlist></circularresponse>"));
		idle(0.5);
		ViewGroup header = (ViewGroup) find(top(), "套餐推荐").getParent();
		// The fold toggle is the last child of the row holding "套餐推荐". Each click flips whether
		// the recommended package is shown.
		View toggle = header.getChildAt(header.getChildCount() - 1);
		assertTrue(find(top(), "推荐的套餐").isShown());
		toggle.performClick();
		assertFalse(find(top(), "推荐的套餐").isShown());
		toggle.performClick();
		assertTrue(find(top(), "推荐的套餐").isShown());
	}

	@Test
	public void paidSubscriptionFromThePaymentScreenEndsTheAnnouncements() throws Exception {
		// With the server reporting paid, the subscription completes the payment with code 4 and
		// closes the payment screen.
		server.setPaid(true);
		login("13800138000");
		pay(1);
		tap("开通包月");
		tap("订购");
		assertEquals("4 1 Packaged subscribe OK.", awaitResult());
		assertFalse(shows("商品名称：复活"));

		assertNotAnnounced();
	}

	@Test
	public void oneBackAfterCancellingTheSubscriptionCancelsThePayment() throws Exception {
		login("13800138000");
		pay(1);
		tap("开通包月");
		// Cancelling the subscription goes back to the payment screen, so one back press then
		// cancels the payment with code 3.
		tap("取消");
		back();
		assertEquals("3 1 用户取消支付", result);
	}

	@Test
	public void captchaPolicyChecksTheCode() throws Exception {
		login("13800138000");
		rule("3");
		pay(2);
		tap("开通包月");
		// sessionId is private and is set only once the picture code has loaded. Reflection lets
		// the test wait for it and ask the server for the matching code.
		final SubscribeView view = first(top(), SubscribeView.class);
		final Field session = SubscribeView.class.getDeclaredField("sessionId");
		session.setAccessible(true);
		idleUntil(() -> session.get(view) != null);
		fields().get(0).setText("123");
		tap("订购");
		assertEquals("图形验证码验证失败", lastToast());
		assertNull(server.lastRequest("securitySubscribe"));

		String code = server.getCaptcha((String) session.get(view));
		fields().get(0).setText(code);
		tap("订购");
		idleUntil(() -> shows("您的订购请求已提交！"));
		String req = server.lastRequest("securitySubscribe").param("req");
		// The req parameter is "prefix:base64". Its decoded part must carry the typed code as
		// vcode=. result stays null because submitting the order does not end the payment.
		assertTrue(new String(Base64.getDecoder().decode(req.split(":")[1]), StandardCharsets.UTF_8).contains("vcode=" + code));
		assertNull(result);
	}

	@Test
	public void smsPolicyIsNotSubscribedByTheUnpaidStandIn() throws Exception {
		login("13800138000");
		rule("1");
		// An empty security URL sends the order by SMS. The finally block clears the property, so
		// later tests use the usual path again.
		System.setProperty("usr-buy-security-url", "");
		try {
			pay(1);
			tap("开通包月");
			tap("订购");
			assertEquals("1065842230", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
			idleUntil(() -> shows("您的订购请求已提交！"));
			waitFor(2);
			// The unpaid server never confirms, so no payment result arrives, and "确定" returns to
			// the payment screen.
			assertNull(result);
			tap("确定");
			assertTrue(shows("商品名称：复活"));
		} finally {
			System.clearProperty("usr-buy-security-url");
		}
	}

	@Test
	public void passwordPolicyLogsInWithThePassword() throws Exception {
		login("13800138000");
		rule("4");
		pay(1);
		tap("开通包月");
		// Nine characters fit the 6-20 rule, yet the password still goes to a login with loginType
		// 3. The error toast comes after that login, and no subscribe request is sent.
		fields().get(0).setText("abc123456");
		tap("订购");
		idleUntil(() -> lastToast() != null);
		assertEquals("密码输入有误，请输入6-20的数字或字母！", lastToast());
		assertEquals("3", server.lastRequest("access/login").param("loginType"));
		assertNull(server.lastRequest("securitySubscribe"));
	}
}
