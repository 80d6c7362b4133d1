/*
 * Opens the About screen from the account center and the help page from the payment screen.
 * revealChannel checks both the same way: brand text, a version label, and a channel id that
 * appears only on the fifth tap of the version. Each test then empties usr-tb-spreadchannelid to
 * see the fallback text "无法查询", and restoreChannel puts the id back after every test.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.sdk.util.NetworkInfo;

/** "About" (from the login screen) and the help page (from the payment screen): brand, version, channel id. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest extends ScreenHost {

	/**
	 * The channel id expected on screen while the config holds it.
	 */
	private static final String CHANNEL = "40000001";

	@After
	public void restoreChannel() {
		BillingCore.getConfig().set("usr-tb-spreadchannelid", CHANNEL);
	}

	/** Taps the version four times (the channel id stays hidden), then a fifth (it shows). */
	private static void revealChannel(View screen, String shown) {
		TextView version = find(screen, "版本号 : " + NetworkInfo.SDK_VERSION);
		TextView channel = find(screen, shown);
		assertNotNull(find(screen, "和游戏"));
		for (int i = 0; i < 4; i++)
			version.performClick();
		// Lets the taps be processed before visibility is read.
		idle(0.2);
		assertFalse(channel.isShown());
		version.performClick();
		idle(0.2);
		assertTrue(channel.isShown());
	}

	/** The text under a help entry's title. */
	private static View entry(View help, String title) {
		View t = find(help, title);
		ViewGroup list = (ViewGroup) t.getParent();
		// An entry's text is the sibling right after its title in the same parent.
		return list.getChildAt(list.indexOfChild(t) + 1);
	}

	@Test
	public void aboutShowsBrandAndVersionAndFiveTapsShowTheChannel() throws Exception {
		View login = pick("账号中心");
		tap(login, "关于我的和游戏");
		assertTrue(topScreen() instanceof AboutCMGameView);
		revealChannel(topScreen(), CHANNEL);
		back();

		// With an empty channel id, the same five taps reveal "无法查询" instead.
		BillingCore.getConfig().set("usr-tb-spreadchannelid", "");
		tap(login, "关于我的和游戏");
		revealChannel(topScreen(), "无法查询");
	}

	@Test
	public void paymentHelpOpensOneEntryAtATimeAndFiveTapsShowTheChannel() {
		// Opens the payment screen for point 1, which holds the help link.
		game.buy(1);
		idle(1);
		tap(topScreen(), "帮助说明");
		View help = topScreen();
		assertTrue(help instanceof HelpView);
		tap(help, "点数");
		assertTrue(entry(help, "点数").isShown());
		// Opening a second entry closes the first, and tapping an open title closes it again.
		tap(help, "充值");
		assertFalse(entry(help, "点数").isShown());
		assertTrue(entry(help, "充值").isShown());
		tap(help, "充值");
		assertFalse(entry(help, "充值").isShown());
		revealChannel(help, CHANNEL);
		// Back leaves the help page and returns to the payment screen.
		back();
		assertTrue(topScreen() instanceof BillingCompactView);

		BillingCore.getConfig().set("usr-tb-spreadchannelid", "");
		tap(topScreen(), "帮助说明");
		revealChannel(topScreen(), "无法查询");
	}
}
