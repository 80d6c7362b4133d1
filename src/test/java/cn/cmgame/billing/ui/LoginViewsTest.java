/*
 * Drives the account login screens reached from the start dialog, using AccountHost helpers to
 * register on the test server, open the login screen, type into fields and tap buttons. Each test
 * checks that the game started, which login request reached the server and which user LoginManager
 * now holds. The last test collects the toasts for an empty name, a wrong password, an unknown
 * account and a malformed phone number.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.api.LoginResult;
import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.example.GameActivity;

/** Password, auto and SMS-code login from the start dialog's "星乐园账号登录" link. */
@RunWith(RobolectricTestRunner.class)
public class LoginViewsTest extends AccountHost {

	@Test
	public void passwordLoginStartsTheGameAndTheGameSeesTheExplicitLogin() throws Exception {
		assertEquals("ok", register("13900001001", "abc123"));
		openLogin();
		// Cleared after registering, so the next non-null check shows that the login itself sent
		// access/login.
		server.clearRequests();
		submitLogin("13900001001", "abc123");
		assertTrue(gameStarted());
		assertNotNull(server.lastRequest("access/login"));
		assertEquals("13900001001", LoginManager.getAvailableUserInfo().get("tel"));

		GameActivity.lastResult = null;
		openLogin();
		// On the second open the saved account skips the name field, and only the password is
		// typed.
		assertNotNull("the saved name opens the password screen", find(top(), "切换账号"));
		type("请输入密码", "abc123");
		tap("登录");
		assertTrue(gameStarted());
		final int[] code = new int[1];
		// The lambda stores the callback's code, and the wait ends when it is non-zero, so it
		// depends on SUCCESS_EXPLICIT not being 0.
		BillingFacade.login(game, (c, u, o) -> code[0] = c);
		idleUntil(() -> code[0] != 0);
		assertEquals(LoginResult.SUCCESS_EXPLICIT, code[0]);
	}

	@Test
	public void autoLoginLogsInAfterTheCountdownOrSwitchesAccount() throws Exception {
		register("13900001002", "abc123");
		openLogin();
		// Ticking "自动登录" before submitting is what makes later opens start the countdown login.
		tap("自动登录");
		submitLogin("13900001002", "abc123");
		assertTrue(gameStarted());

		GameActivity.lastResult = null;
		openAutoLogin();
		assertTrue(gameStarted());
		assertNotNull(server.lastRequest("access/login"));

		// Switching account during the countdown empties the name field, and no access/login
		// request follows.
		openAutoLogin();
		tap("切换账号");
		assertEquals("", fields("请输入手机/邮箱/个性账号").get(0).getText().toString());
		assertNull(server.lastRequest("access/login"));
	}

	private void openAutoLogin() {
		game.showStartDialog();
		idle(3);
		// Cleared after the dialog settles, so each caller's access/login check sees only what the
		// link tap caused.
		server.clearRequests();
		find(top(), "星乐园账号登录").performClick();
		// The countdown text shows that the saved account was picked up. The caller then idles
		// through it or interrupts it.
		assertNotNull(find(top(), "正在为您登录（3秒）..."));
	}

	@Test
	public void smsCodeLoginUsesTheCodeTheStandInSent() throws Exception {
		openLogin();
		tap("使用短信验证码登录");
		type("请输入手机号码", "13900001003");
		tap("获取验证码");
		// The code is read back from the server's record for this number.
		type("请输入验证码", server.getSentCode("13900001003"));
		tap("登录");
		assertTrue(gameStarted());
		assertEquals("13900001003", LoginManager.getAvailableUserInfo().get("tel"));
	}

	@Test
	public void loginMistakesShowTheirMessages() throws Exception {
		register("13900001004", "abc123");
		openLogin();
		tap("登录");
		assertEquals("请输入账号名称", lastToast());
		submitLogin("13900001004", "wrong1");
		assertEquals("账号或密码错误，请重新输入", lastToast());
		// An unknown account gets the same message as a wrong password.
		submitLogin("nobody@example.com", "abc123");
		assertEquals("账号或密码错误，请重新输入", lastToast());
		tap("使用短信验证码登录");
		type("请输入手机号码", "12345");
		tap("获取验证码");
		assertEquals("请输入移动手机号码", lastToast());
		// The malformed number is refused locally: no code is recorded for it.
		assertNull(server.getSentCode("12345"));
	}
}
