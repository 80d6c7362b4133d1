package cn.cmgame.billing.ui;

import static cn.cmgame.gamepad.manager.GamepadManagerTest.connect;
import static cn.cmgame.gamepad.manager.GamepadManagerTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.example.GameActivity;
import cn.cmgame.example.TestHost;
import standin.GamepadDevice;

/** Paying with the gamepad: its keys type the pay password into GamepadView, START submits. */
@RunWith(RobolectricTestRunner.class)
public class GamepadViewTest extends TestHost {

	@Before
	public void passwordPolicy() {
		System.setProperty("gc_gamepad_supported", "true");
		// billing point 2 asks for a password (policy 4)
		BillingCore.getConfig().put("policy.2", "4");
		GameActivity.lastResult = null;
	}

	@After
	public void restore() {
		BillingCore.getConfig().put("policy.2", "2");
		GamepadDevice.unplugAll();
		System.clearProperty("gc_gamepad_supported");
	}

	/** The payment screen of point 2 with a pad connected; A opens the pad's password dialog. */
	private GamepadDevice openPadPayment(String id, String payCode) {
		GamepadDevice pad = connect(game, id, payCode, 80);
		game.buy(2);
		idle(2);
		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		return pad;
	}

	@Test
	public void padKeysTypeThePasswordAndStartSubmitsIt() throws Exception {
		GamepadDevice pad = openPadPayment("pad-1", "8800001");
		// SELECT closes the pad's dialog, A opens it again
		press(pad, KeyEvent.KEYCODE_BUTTON_SELECT);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		press(pad, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
		assertNotNull(find(top(), "1509"));
		// LT clears; B is a digit here, not back
		press(pad, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_B);
		assertNotNull(find(top(), "468"));

		press(pad, KeyEvent.KEYCODE_BUTTON_START);
		idleUntil(() -> GameActivity.lastResult != null);
		assertEquals("8800001", server.lastRequest("GamePadAuth").param("cif"));
		// the stand-in took the encrypted password and refused the unpaid order
		assertEquals("pay 2 2 请求付费订单号失败", GameActivity.lastResult);
		assertEquals("请求付费订单号失败！", lastToast());
	}

	@Test
	public void emptyPasswordOrAPadWithoutPayCodeIsRefused() {
		GamepadDevice pad = openPadPayment("pad-2", null);
		press(pad, KeyEvent.KEYCODE_BUTTON_START);
		assertEquals("请输入有效的支付密码！", lastToast());
		assertNull(GameActivity.lastResult);

		press(pad, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_START);
		assertEquals("pay 2 2 Pay by gamepad failed：no pay id", GameActivity.lastResult);
		assertNull(server.lastRequest("GamePadAuth"));
	}
}
