/*
 * Opens online customer service from the floating menu and from a payment screen's question view,
 * and checks the parameters its WebView was loaded with. The tests check each logged-in user's
 * identity id and nickname, the item's consume code and the typed first sentence. They also check
 * the offline tip, whose "立即联网" opens the system settings.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.CryptoUtil;
import cn.cmgame.sdk.util.DataMap;

/** Online customer service: from the floating menu, offline, and from the payment screen (OnlineServiceTransitionView). */
@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest extends ScreenHost {

	private static final String TIP = "温馨提示：尊敬的用户，您当前的网络不可用，暂无法使用在线客服功能，请联网后重试或拨打右下角游戏客服电话进行咨询(通话可能会产生相应通讯费用)。";

	/** The parameters the service page is opened with, as the service decrypts them. */
	public static String pageParams(View service) throws Exception {
		((OnlineCustomerServiceView) service).relayout();
		// Reads the last URL after relayout. Everything from four characters past "req=" onward is
		// decoded, so req must be the URL's final parameter.
		String url = shadowOf(first(service, WebView.class)).getLastLoadedUrl();
		byte[] cipher = Base64Util.decode(URLDecoder.decode(url.substring(url.indexOf("req=") + 4), "UTF-8"));
		// CryptoUtil.decrypt is fed the cipher as upper-case hex text, two characters per byte;
		// for example, byte 0x0A becomes "0A".
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher)
			hex.append(String.format("%02X", b));
		return CryptoUtil.decrypt(hex.toString().getBytes());
	}

	@Test
	public void menuOpensTheServicePageOfTheLoggedInUser() throws Exception {
		String first = null;
		// Two users in turn show that the page follows the current login.
		for (String phone : new String[] { "13800138000", "13900139000" }) {
			login(phone);
			DataMap user = LoginManager.getAvailableUserInfo();
			String params = pageParams(pick("在线客服"));
			assertTrue(params, params.startsWith("identityId=" + user.get("identityid") + "&provisionId=600000000001&"));
			assertTrue(params, params.contains("&userIdInGame=" + user.get("nickname") + "&"));
			// The two numbers must yield different identity ids, or the prefix check could not
			// tell the users apart.
			assertNotEquals(first, user.get("identityid"));
			first = user.get("identityid");
			back();
		}
	}

	@Test
	public void offlineTheMenuShowsTheTipAndConnectNowOpensTheSettings() throws Exception {
		offline();
		pick("在线客服");
		View tip = first(top(), WithoutInternetView.class);
		assertNotNull(find(tip, TIP));
		tap(tip, "立即联网");
		assertEquals(Settings.ACTION_SETTINGS, nextIntent().getAction());
		// Tapping "立即联网" also closes the tip window.
		assertFalse(tip.getRootView().isShown());
	}

	/** The payment screen of the item, and its "在线客服": the question screen. */
	private View askAbout(int item) {
		game.buy(item);
		idle(1);
		// The payment screen's own service button opens the question view, not the page; 1.5
		// seconds of idling lets that view appear.
		tap(topScreen(), "在线客服");
		idle(1.5);
		return first(top(), OnlineServiceTransitionView.class);
	}

	@Test
	public void paymentScreenAsksTheQuestionAboutItsItem() throws Exception {
		login("13800138000");
		for (String item : new String[] { "1", "2" }) {
			View ask = askAbout(Integer.parseInt(item));
			first(ask, EditText.class).setText("道具没有到账" + item);
			tap(ask, "在线提问");
			String params = pageParams(topScreen());
			// Items 1 and 2 give consume codes ending in that digit, and the typed text arrives as
			// firstSentence.
			assertTrue(params, params.contains("&consumeCode=00000000000" + item + "&"));
			assertTrue(params, params.contains("&firstSentence=道具没有到账" + item + "&"));
			// Back closes the page, "关闭" closes the question view and back again closes the
			// payment screen, ready for the next item.
			back();
			tap(ask, "关闭");
			back();
		}

		offline();
		View ask = askAbout(1);
		assertTrue(find(ask, TIP).isShown());
		tap(ask, "立即联网");
		assertEquals(Settings.ACTION_SETTINGS, nextIntent().getAction());
	}
}
