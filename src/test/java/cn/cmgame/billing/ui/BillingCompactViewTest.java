/*
 * Pays for charge points through BillingFacade and the payment screen against the test server. The
 * tests cover direct confirm, unpaid and paid server answers, SMS ordering followed by a payment
 * query, the password policy, the legacy broadcast forms, an unknown point, cancelling, gamepad
 * payment and exchange codes. Results arrive as "code point message" strings, for example "2 1
 * 暂时无法支付". order decodes the Base64 part of the last charge request so its fields can be checked.
 * Tests that set system properties clear them in finally.
 */
package cn.cmgame.billing.ui;

import static cn.cmgame.gamepad.manager.GamepadManagerTest.connect;
import static cn.cmgame.gamepad.manager.GamepadManagerTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.sdk.callback.ResultCallback;
import standin.GamepadDevice;

/** Charging for an item: the payment screen of doBilling and its ways to pay, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingCompactViewTest extends PayHost {

	/** The order text sealed in the last request to the path. */
	private String order(String path) {
		String req = server.lastRequest(path).param("req");
		// req is split on ':' and its second field is Base64-decoded as UTF-8 text.
		return new String(Base64.getDecoder().decode(req.split(":")[1]), StandardCharsets.UTF_8);
	}

	@Test
	public void chargeReachesTheStandInAndFailsUnpaid() throws Exception {
		// the SIM's IMSI, read when the SDK starts
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460021234567890");
		launchGame();
		// The 18-character CP parameter must appear in the order cut to its first 16 characters.
		BillingFacade.doBilling(game, true, 1, "", "INV-2024-000123-ZZ", cb);
		idle(1);
		assertTrue(shows("商品名称：复活"));
		tap("确认支付");
		// The unpaid server answer gives code 2 for point 1.
		assertEquals("2 1 暂时无法支付", awaitResult());
		String order = order("securityCharge");
		assertTrue(order, order.contains("chargeid=000000000001&cpparam=INV-2024-000123-&"));
		// The order carries the IMSI without its first three digits: 460021234567890 becomes
		// 021234567890.
		assertTrue(order, order.contains("&IMSI=021234567890"));
		// The payment screen is closed once the result is delivered.
		assertFalse(shows("商品名称：复活"));

		// reqHiPoint picks point 2, whose policy takes a session first
		result = null;
		BillingFacade.doBilling(game, true, true, "", "", cb);
		idle(1);
		assertTrue(shows("资费：6.0元"));
		tap("确认支付");
		assertEquals("2 2 暂时无法支付", awaitResult());
		// Point 2's policy fetches a session before it charges.
		assertNotNull(server.lastRequest("GetThirdPartySession"));
		assertTrue(order("securityCharge").contains("chargeid=000000000002"));
	}

	@Test
	public void paidStandInGivesSuccess() throws Exception {
		server.setPaid(true);
		// authAlertMode 0 pays at once
		BillingFacade.doBilling(game, 0, 2, "", "", cb);
		// This result arrives without any tap; point 1 afterwards still needs its confirm.
		assertEquals("1 2 支付成功", awaitResult());
		pay(1);
		tap("确认支付");
		assertEquals("1 1 支付成功", awaitResult());
	}

	@Test
	public void smsOrderIsSentAndThePaymentQueried() throws Exception {
		login("13800138000");
		// With usr-buy-security-url emptied, the charge goes out as a text SMS, and the server is
		// then queried for the payment of point 2.
		System.setProperty("usr-buy-security-url", "");
		try {
			pay(2);
			tap("确认支付");
			assertEquals("2 2 支付失败", awaitResult());
			TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
			assertEquals("1065842230", sms.getDestinationAddress());
			assertEquals("000000000002", server.lastRequest("queryPayment").param("propsId"));

			server.setPaid(true);
			pay(1);
			tap("确认支付");
			assertEquals("1 1 支付成功", awaitResult());
		} finally {
			System.clearProperty("usr-buy-security-url");
		}
	}

	@Test
	public void passwordPolicyLogsInBeforeTheCharge() throws Exception {
		// Creates a server account with password secret99; its callback does nothing.
		ApiClient.register("13800138000", 3, "", "", 1, "secret99", "", new ResultCallback() {
		});
		login("13800138000");
		pay(3);
		// "123" fails the 6-to-20 local check, so no charge request is sent.
		fields().get(0).setText("123");
		tap("确认支付");
		assertEquals("密码输入有误，请输入6-20的数字或字母！", lastToast());
		assertEquals(null, server.lastRequest("securityCharge"));

		// Clears the earlier toast so the wait below ends only on a new one.
		ShadowToast.reset();
		// "wrong999" passes the local check but is refused by the server login; the same toast
		// shows and no result is delivered.
		fields().get(0).setText("wrong999");
		tap("确认支付");
		idleUntil(() -> lastToast() != null);
		assertEquals("密码输入有误，请输入6-20的数字或字母！", lastToast());
		assertEquals(null, result);

		fields().get(0).setText("secret99");
		tap("确认支付");
		assertEquals("2 3 暂时无法支付", awaitResult());
		// The password login uses loginType 3 before charging point 3.
		assertEquals("3", server.lastRequest("access/login").param("loginType"));
		assertTrue(order("securityCharge").contains("chargeid=000000000003"));
	}

	@Test
	public void legacyFormsBroadcastTheResult() throws Exception {
		final List<Intent> got = new ArrayList<Intent>();
		// Collects every PAY_RESULT broadcast sent to the game.
		game.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("cn.cmgame.sdk.intent.action.PAY_RESULT"));
		BillingFacade.billLegacy(game, true, false, "");
		idle(1);
		// Backing out of the first screen yields result_code 3 for index 1. Confirming the second
		// against the unpaid server yields 2 for index 2.
		back();
		BillingFacade.billLegacyWithIndex(game, true, true, "", "extra");
		idle(1);
		tap("确认支付");
		idleUntil(() -> got.size() == 2);
		assertEquals(3, got.get(0).getIntExtra("result_code", 0));
		assertEquals("1", got.get(0).getStringExtra("billing_index"));
		assertEquals(2, got.get(1).getIntExtra("result_code", 0));
		assertEquals("2", got.get(1).getStringExtra("billing_index"));
	}

	@Test
	public void unknownPointAndCancel() throws Exception {
		pay(9);
		// Point 9 is unknown, so it fails with code 2 and a message naming the point.
		assertEquals("2 9 计费点不存在：9", result);
		pay(2);
		tap("取消");
		assertEquals("3 2 用户取消支付", result);
		// A cancelled payment never sends a charge request.
		assertEquals(null, server.lastRequest("securityCharge"));
	}

	@Test
	public void payWithTheGamepad() throws Exception {
		// Turns on gamepad support for this test only.
		System.setProperty("gc_gamepad_supported", "true");
		try {
			// The pad's code, PC123456, is later sent as cif.
			GamepadDevice pad = connect(game, "pad-1", "PC123456", 80);
			pay(1);
			tap("手柄支付");
			// Cancelling the confirmation closes it without paying.
			tap("取消（SELECT键）");
			assertFalse(shows("您即将通过游戏手柄完成购买，是否确认？"));
			tap("手柄支付");
			tap("确认支付（START键）");
			// On the unpaid server the order-number request fails, and the result and toast both
			// say so.
			assertEquals("2 1 请求付费订单号失败", awaitResult());
			assertEquals("请求付费订单号失败！", lastToast());
			assertEquals("PC123456", server.lastRequest("GamePadAuth").param("cif"));
			// the payment screen stays: back cancels it
			back();
			assertEquals("3 1 用户取消支付", result);

			server.setPaid(true);
			pay(3);
			tap("手柄支付");
			tap("确认支付（START键）");
			// Point 3 needs a password, so confirming before one is entered only shows a toast.
			assertEquals("请输入有效的支付密码！", lastToast());
			// The directional keys enter the password and START confirms; the request then carries
			// it as cpw.
			press(pad, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_START);
			assertEquals("1 3 Pay by gamepad SUCCESS", awaitResult());
			assertNotNull(server.lastRequest("GamePadAuth").param("cpw"));
			assertFalse(shows("商品名称：金币礼包"));
		} finally {
			// Unplugs every pad so none is left connected for later tests.
			GamepadDevice.unplugAll();
			System.clearProperty("gc_gamepad_supported");
		}
	}

	@Test
	public void redeemAnExchangeCodeOnThePaymentScreen() throws Exception {
		login("13800138000");
		// Issues one code for point 1 and one for point 2.
		String code = server.issueExchangeCode("000000000001", "");
		String other = server.issueExchangeCode("000000000002", "");
		pay(1);
		tap("使用兑换码");
		// The form is the exchange view's first child; the captcha image and its refresh icon must
		// both lie inside it.
		View form = ((ViewGroup) first(top(), PropsConvertView.class)).getChildAt(0);
		List<ImageView> captchaAndRefresh = all(form, ImageView.class);
		for (ImageView image : captchaAndRefresh)
			assertTrue("the captcha and its refresh icon show in the form", within(image, form));
		// An empty code is refused locally with a toast.
		tap("确定");
		assertEquals("兑换码不能为空", lastToast());

		// The code issued for point 2 is refused on point 1's screen; the code for point 1 then
		// succeeds.
		enterCode(other);
		idleUntil(() -> "兑换码无法兑换该道具".equals(lastToast()));
		enterCode(code);
		idleUntil(() -> "您已经成功兑换复活道具".equals(lastToast()));
		assertEquals("000000000001", server.lastRequest("propCoupons").param("propID"));
		// After a successful exchange, the exchange offer is no longer shown.
		assertFalse(shows("使用兑换码免费获取该道具"));
	}

	/** Types the code and the captcha the stand-in drew into the exchange form, and sends it. */
	private void enterCode(String code) throws Exception {
		// The captcha is looked up on the server by the form's private picToken, read here by
		// reflection.
		final Field token = PropsConvertView.class.getDeclaredField("picToken");
		token.setAccessible(true);
		final PropsConvertView form = first(top(), PropsConvertView.class);
		// Waits until the server has drawn a captcha for the current token before typing it.
		idleUntil(() -> server.getCaptcha((String) token.get(form)) != null);
		fields().get(0).setText(code);
		fields().get(1).setText(server.getCaptcha((String) token.get(form)));
		tap("确定");
	}
}
