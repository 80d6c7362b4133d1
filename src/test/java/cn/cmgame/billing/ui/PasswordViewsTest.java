/*
 * Walks password recovery from the login screen. For a phone-logged-in account, it then sets,
 * enables and changes the password in the security settings, and resets it from the phone-bill
 * recharge flow. Codes come from the server's record for the number, and outcomes are read from
 * toasts and from direct LoginManager logins.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.data.LoginManager;

/** Recovering, setting, changing and resetting a password, with the checked mistakes on the way. */
@RunWith(RobolectricTestRunner.class)
public class PasswordViewsTest extends AccountHost {

	@Test
	public void aRecoveredPasswordLogsIn() throws Exception {
		register("13900004001", "abc123");
		openLogin();
		type("请输入手机/邮箱/个性账号", "13900004001");
		tap("找回密码");
		tap("短信找回");
		tap("确定");
		// Confirming without a code is refused with a toast; the field is then filled from the
		// server's record.
		assertEquals("请输入验证码", lastToast());
		type("请输入收到的验证码", server.getSentCode("13900004001"));
		type("请输入6-18位数字或字母", "new123");
		tap("确定");
		assertEquals("重置密码成功", lastToast());
		assertTrue(gameStarted());
		// The old password no longer answers "ok"; the code it returns is asserted as it stands.
		assertEquals("601000103", call(cb -> LoginManager.getInstance().loginWithCredentials("13900004001", "abc123", cb)));
	}

	/** The device's account sets a password and password payment, then resets it from the recharge order. */
	@Test
	public void securitySettingsThenAPaymentPasswordReset() throws Exception {
		login("13900004002");
		openMenu("账号中心");
		tap("安全设置");
		// Five characters break the 6-18 rule, so a password of six is entered next.
		type("请输入6-18位数字或字母", "abc12");
		tap("保存设置");
		assertEquals("密码必须由6-18位数字或字母构成", lastToast());
		type("请输入6-18位数字或字母", "abc123");
		tap("保存设置");
		assertEquals("设置密码成功", lastToast());
		tap("启用");
		assertEquals("启用密码支付设置成功", lastToast());
		tap("返回");
		tap("安全设置");
		// With a password already set, the same screen takes the old and the new one and is saved
		// with "保存修改".
		type("请输入6-18位数字或字母", "abc123", "xyz789");
		tap("保存修改");
		assertEquals("修改密码成功", lastToast());

		tap("返回");
		tap("充值");
		tap("话费充值");
		tap("下一步");
		tap("10元");
		tap("下一步");
		tap("忘记密码");
		tap("确定");
		assertEquals("请输入短信验证码", lastToast());
		tap("获取验证码");
		type("请输入验证码", server.getSentCode("13900004002"));
		type("请输入新密码", "pay456");
		tap("确定");
		assertEquals("亲爱的13900004002，欢迎回来！", lastToast());
		// The reset password now logs in with "ok".
		assertEquals("ok", call(cb -> LoginManager.getInstance().loginWithCredentials("13900004002", "pay456", cb)));
	}
}
