/*
 * Runs the account centre's recharge, transaction-history and data-plan screens against the test
 * server, reading outcomes from visible text, toasts, recorded requests and LoginManager's user
 * info. orderPhoneBill carries a phone-bill order from choosing the amount through the SMS code to
 * payment. The two phone-bill tests differ in whether the server is set to paid. Card recharge,
 * amount limits, the card offer and the failure toast after the server stops are each checked on
 * their own screens.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.data.LoginManager;

/** The account centre's money jobs: recharge points, transaction history and the data plan. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends PayHost {

	/**
	 * PHONE is the user logged in through menu; OTHER is the number a card recharge credits.
	 */
	private static final String PHONE = "13800138000", OTHER = "13800138001";

	/** Logs in and clicks the item of the floating icon's menu. */
	private void menu(String item) throws Exception {
		login(PHONE);
		openMenu(item);
	}

	private void orderPhoneBill(String amount) throws Exception {
		// Each idleUntil before a tap waits until that label is on screen.
		menu("充值");
		idleUntil(() -> shows("话费充值"));
		tap("话费充值");
		tap("下一步");
		idleUntil(() -> shows(amount));
		tap(amount);
		tap("下一步");
		// the code field comes with the policy the stand-in answers
		idleUntil(() -> shows("获取验证码"));
		tap("获取验证码");
		idleUntil(() -> server.getSentCode(PHONE) != null);
		// The code is read back from the server's record for PHONE into the first field.
		fields().get(0).setText(server.getSentCode(PHONE));
		tap("确认支付");
	}

	@Test
	public void phoneBillRechargeIsRefusedUnpaid() throws Exception {
		orderPhoneBill("10元");
		idleUntil(() -> shows("暂时无法充值"));
		// The 10元 order asks for a code with amount 1000, a hundred times the yuan figure.
		assertEquals("1000", server.lastRequest("GetVerifyCode").param("amount"));
		assertNotNull(server.lastRequest("securityReCharge"));

		// a second code within the minute: the stand-in's "操作过于频繁"
		tap("取消");
		idle(61);
		tap("获取验证码");
		idleUntil(() -> "充值提交过于频繁，请稍后再试".equals(lastToast()));
	}

	@Test
	public void paidPhoneBillRechargeRefreshesTheBalance() throws Exception {
		server.setPaid(true);
		orderPhoneBill("20元");
		idleUntil(() -> shows("您已充值成功！"));
		tap("确认");
		// A paid 20元 order raises the user's point balance to 2000.
		idleUntil(() -> "2000".equals(LoginManager.getInstance().getUserInfo().get("point")));
	}

	@Test
	public void paidCardRechargeCreditsTheAccountItNames() throws Exception {
		server.setPaid(true);
		login(OTHER);
		String card = server.issueCard(3300);
		menu("充值");
		idleUntil(() -> shows("移动充值卡"));
		// The offer label names the current month counted from 1, since Calendar.MONTH starts at
		// 0.
		assertTrue("the card offer", shows((Calendar.getInstance().get(Calendar.MONTH) + 1) + "月充值卡多送10%"));
		tap("移动充值卡");
		tap("下一步");
		idleUntil(() -> shows("充值卡密码："));
		// another number unchecks 为本账号充值, which empties the number fields: the second time it stays
		type("请输入移动手机号码", OTHER);
		type("请输入移动手机号码", OTHER, OTHER);
		List<EditText> f = fields();
		// The card password is split into a two-character box and four boxes of four: substring(2
		// + 4i, 6 + 4i) takes characters 2-5, 6-9, 10-13 and 14-17.
		f.get(1).setText(card.substring(0, 2));
		for (int i = 0; i < 4; i++)
			f.get(2 + i).setText(card.substring(2 + 4 * i, 6 + 4 * i));
		tap("下一步");
		tap("确认支付");
		idleUntil(() -> shows("您已充值成功！"));

		// OTHER is logged in again before the account centre is opened, and that screen then shows
		// the credited 3300 points.
		login(OTHER);
		openMenu("账号中心");
		idleUntil(() -> shows("账号余额：3300点"));
		assertTrue(shows("账号余额：3300点"));
	}

	@Test
	public void amountAndCardChecks() throws Exception {
		menu("充值");
		idleUntil(() -> shows("话费充值"));
		tap("下一步");
		idleUntil(() -> shows("10元"));
		EditText other = fields().get(0);
		// 0 counts as no amount chosen, and 500.5 passes the maximum.
		other.setText("0");
		tap("下一步");
		assertEquals("请选择需要充值的点数！", lastToast());
		other.setText("500.5");
		tap("下一步");
		assertEquals("超过最大充值限额", lastToast());
		// 2.1 as a float lies just below 2.1: still 210 points
		other.setText("2.1");
		assertTrue(shows("元(210点)"));
		tap("下一步");
		idleUntil(() -> shows("获取验证码"));
		tap("获取验证码");
		idleUntil(() -> server.lastRequest("GetVerifyCode") != null);
		assertEquals("210", server.lastRequest("GetVerifyCode").param("amount"));
	}

	@Test
	public void cardOfferLeadsToTheCardRecharge() throws Exception {
		menu("账号中心");
		idleUntil(() -> shows("充值卡优惠"));
		tap("充值卡优惠");
		assertTrue(shows("本月使用移动充值卡充值，多送10%点数"));
		tap("立即充值");
		idleUntil(() -> shows("充值卡密码："));
		List<EditText> boxes = fields();
		// Index 5 is the last of the five card-password boxes that follow the first field.
		assertTrue("the fifth box is on the screen", within(boxes.get(5), top()));
		boxes.get(1).setText("12");
		boxes.get(2).setText("3456");
		tap("下一步");
		// Two filled boxes are too short. All five are then filled, 2 + 4 + 4 + 4 + 4 = 18
		// characters.
		assertTrue(shows("充值卡密码长度不合法"));
		tap("确定");
		String[] parts = { "12", "3456", "7890", "1234", "5678" };
		for (int i = 0; i < parts.length; i++)
			boxes.get(1 + i).setText(parts[i]);
		tap("下一步");
		tap("确认支付");
		idleUntil(() -> shows("暂时无法充值"));
		assertNotNull(server.lastRequest("cardRecharge"));
	}

	@Test
	public void transactionHistoryIsTheUsersOwnPage() throws Exception {
		// An email account with no verified phone is refused the history page.
		register("player@example.com", "secret99");
		call(cb -> LoginManager.getInstance().loginWithAccount("player@example.com", "secret99", true, cb));
		openMenu("账号中心");
		idleUntil(() -> shows("邮箱：player@example.com"));
		tap("交易明细");
		assertTrue(shows("抱歉,您还没有认证手机号,无法进行\"交易信息\"和\"点数充值\"操作!请先完成手机号码认证"));

		menu("账号中心");
		idleUntil(() -> shows("手机号：" + PHONE));
		tap("交易明细");
		// For the phone account, the WebView's URL carries userlabel set to the number.
		assertTrue(shadowOf(first(top(), WebView.class)).getLastLoadedUrl().contains("userlabel=" + PHONE + "&"));
	}

	@Test
	public void dataPlanShowsTheStandInsTraffic() throws Exception {
		server.setPaid(true);
		menu("账号中心");
		idleUntil(() -> shows("流量套餐"));
		tap("流量套餐");
		idleUntil(() -> shows("10元70M  10元/月"));
		assertTrue(shows("话费余额：0.00"));
		// "订购" is tapped twice before the success toast shows.
		tap("订购");
		tap("订购");
		idleUntil(() -> "订购成功".equals(lastToast()));
		tap("查看流量详情");
		idleUntil(() -> shows("5元30M"));
		// The remaining traffic shows as "-".
		assertTrue(shows("剩余流量：-"));

		back();
		back();
		// With the server stopped, reopening the traffic details ends in the load-failure toast.
		server.stop();
		tap("流量详情");
		idleUntil(() -> "加载失败，请稍候重试！".equals(lastToast()));
	}
}
