/*
 * Checks the account centre opened from the floating menu after AccountHost's register(): the
 * profile rows, saving a nickname, binding a phone or e-mail, and logging out. The screen is
 * reopened after each change, so the check sees a freshly built screen.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.cmgame.billing.data.LoginManager;

/** The account centre from the floating icon's menu after login: profile, nickname, binding, logout. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterViewTest extends AccountHost {

	/** The nickname row's button opens its field, the name goes in, the button saves it. */
	private void rename(ViewGroup nickname, String name) {
		// In the nickname row, child 1 is the field and child 2 the button. The first click opens
		// editing, the second saves, and settle() lets the request finish.
		nickname.getChildAt(2).performClick();
		((EditText) nickname.getChildAt(1)).setText(name);
		nickname.getChildAt(2).performClick();
		settle();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void theCentreShowsTheAccountAndSavesANewNickname() throws Exception {
		register("uc@example.com", "abc123");
		openMenu("账号中心");
		assertNotNull(find(top(), "邮箱：uc@example.com"));
		assertNotNull(find(top(), "手机号：尚未绑定"));
		assertNotNull(find(top(), "账号余额：0点"));
		// the third column's item lies in the centre, its label below its icon within the item
		TextView item = find(top(), "安全设置");
		assertTrue(within(item, first(top(), UserCenterView.class)));
		// The label's text height plus its top and bottom compound padding must fit the item's
		// height. Otherwise the text under the icon would be cut off.
		assertTrue(item.getCompoundPaddingTop() + item.getLayout().getHeight() + item.getCompoundPaddingBottom() <= item.getHeight());
		ViewGroup nickname = (ViewGroup) find(top(), "uc@example.com").getParent();
		// An empty name is dropped before any request, so no updateNickname reaches the server.
		rename(nickname, "");
		assertNull("an empty nickname is not sent", server.lastRequest("updateNickname"));
		rename(nickname, "Hero");
		assertEquals("Hero", server.lastRequest("updateNickname").param("nickname"));
		assertNotNull(find(top(), "Hero"));
		openMenu("账号中心");
		assertNull("a nickname is no account name", find(top(), "个性帐号：Hero"));
	}

	@Test
	public void aBoundPhoneShowsInTheAccount() throws Exception {
		register("bind@example.com", "abc123");
		openMenu("账号中心");
		tap("绑定");
		type("请输入移动手机号码", "13900005001");
		tap("获取验证码");
		// Confirming before a code is typed only shows a toast.
		tap("确定");
		assertEquals("请输入验证码", lastToast());
		type("请输入收到的验证码", server.getSentCode("13900005001"));
		tap("确定");
		openMenu("账号中心");
		assertNotNull(find(top(), "手机号：13900005001"));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeCentreBindsAnEmail() throws Exception {
		register("13900005003", "abc123");
		openMenu("账号中心");
		// Both unbound rows have a "绑定" button, so the tap is limited to the e-mail row's parent.
		tap((View) find(top(), "邮箱：尚未绑定").getParent(), "绑定");
		type("请输入邮箱地址", "land@example.com");
		tap("获取验证码");
		type("请输入收到的验证码", server.getSentCode("land@example.com"));
		tap("确定");
		openMenu("账号中心");
		assertNotNull(find(top(), "邮箱：land@example.com"));
	}

	@Test
	public void logoutClearsTheUserAndShowsTheLogin() throws Exception {
		register("13900005002", "abc123");
		openMenu("账号中心");
		tap("退出账号");
		tap("确定");
		assertNotNull(server.lastRequest("accountManage/logout"));
		// After the confirmed logout the stored user is gone and the login screen's account field
		// shows.
		assertNull(LoginManager.getAvailableUserInfo());
		assertFalse(fields("请输入手机/邮箱/个性账号").isEmpty());
	}
}
