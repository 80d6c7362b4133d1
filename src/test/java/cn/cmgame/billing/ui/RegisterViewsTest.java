/*
 * Checks the four registration paths opened from the login screen's "注册" button: a phone confirmed
 * with a texted code, the device's own number without a code, an e-mail address, and bad input.
 * Each test drives the screens by their labels and then checks three things: the game starting,
 * the requests the server recorded, and the user that LoginManager keeps.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.sdk.util.DataMap;

/** Registration from the login screen's "注册": by phone (another or the device's own) and by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class RegisterViewsTest extends AccountHost {

	@Test
	public void aRegisteredPhoneLogsIn() throws Exception {
		openLogin();
		tap("注册");
		type("请输入移动手机号码", "13900003001");
		tap("向我发送验证码");
		// Idles 61 seconds before the resend button is tapped. Clearing the recorded requests
		// first means any getSmsCode found next can only come from the resend, not the first send.
		idle(61);
		server.clearRequests();
		tap("重新获取");
		assertNotNull("the lost code is sent again", server.lastRequest("getSmsCode"));
		type("请输入收到的验证码", server.getSentCode("13900003001"));
		tap("提交验证码");
		type("请输入6-18位数字或字母", "abc123");
		// Cleared again, so the access/login asserted below can only come from finishing the
		// registration.
		server.clearRequests();
		tap("注册完成");
		assertTrue(gameStarted());
		assertNotNull(server.lastRequest("access/login"));
		assertEquals("13900003001", LoginManager.getAvailableUserInfo().get("tel"));
	}

	@Test
	public void theDevicesOwnNumberRegistersWithoutACode() throws Exception {
		// Logs in with this number first; the quick path then has to register that same number, as
		// the tel check shows.
		login("13900003002");
		openLogin();
		tap("注册");
		tap("使用本机号码快速注册");
		type("请输入6-18位数字或字母", "abc123");
		tap("注册完成");
		assertTrue(gameStarted());
		DataMap user = LoginManager.getAvailableUserInfo();
		assertEquals("13900003002", user.get("tel"));
		assertEquals("a password is set", "0", user.get("registermode"));
	}

	@Test
	public void aRegisteredEmailLogsInAndIsAskedForAPhone() throws Exception {
		openLogin();
		tap("注册");
		tap("使用邮箱注册");
		type("请输入注册邮箱", "reg@example.com");
		type("请输入6-18位数字或字母", "abc123");
		tap("确定");
		assertEquals("reg@example.com", LoginManager.getAvailableUserInfo().get("name"));
		// An e-mail account is offered phone binding right after it logs in, and the game starts
		// only once "暂不绑定" skips that step.
		tap("暂不绑定");
		assertTrue(gameStarted());
	}

	@Test
	public void registrationMistakesShowTheirMessages() throws Exception {
		openLogin();
		tap("注册");
		// Ten digits, one short of the eleven used elsewhere, so the code is not requested and a
		// toast shows instead. "reg@example" below has no part after a dot, and neither mistake
		// may send a register request.
		type("请输入移动手机号码", "1390000300");
		tap("向我发送验证码");
		assertEquals("手机号输入错误，请重新输入！", lastToast());
		tap("使用邮箱注册");
		type("请输入注册邮箱", "reg@example");
		type("请输入6-18位数字或字母", "abc123");
		tap("确定");
		assertEquals("您输入的邮箱不正确！", lastToast());
		assertNull(server.lastRequest("register"));
	}
}
