/*
 * Drives the floating icon over the game's decor view with dragIcon. It checks when a drag counts
 * as a tap that toggles the menu, and when it moves the icon and snaps it to a side edge. It then
 * walks the menu's items and the icon-hiding confirmation. Hidden state lives in the static
 * MyWindowManager.isHidden, which outlives a new GameActivity, so the @After method resets it for
 * later tests.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.example.GameActivity;

/** The floating icon the SDK shows on the game after start-up, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest extends ScreenHost {

	/** The menu the floating icon opened, or null. */
	private ExtendDetailView menu() {
		// Searches the whole decor view; null means the menu is closed.
		return first(decor(), ExtendDetailView.class);
	}

	@After
	public void showIconAgain() {
		MyWindowManager.isHidden = false;
	}

	@Test
	public void tapAndShortDragOpenTheMenuALongDragMovesTheIcon() {
		assertNull(menu());
		// A zero drag is a tap and opens the menu. A drag of 12 by -10 then closes it, and 10 by
		// 15 opens it again, so moves of that size toggle like a tap.
		dragIcon(0, 0);
		assertNotNull(menu());
		dragIcon(12, -10);
		assertNull("a move of a few pixels is a click: it closes the menu", menu());
		dragIcon(10, 15);
		assertNotNull(menu());
		// This last zero drag closes the menu before the icon's position is measured.
		dragIcon(0, 0);

		int top = ((FrameLayout.LayoutParams) icon().getLayoutParams()).topMargin;
		dragIcon(40, 80);
		assertNull(menu());
		// A drag of 40 by 80 moves the top margin by the full 80, but the left margin ends at 0 as
		// the icon snaps back.
		assertEquals(top + 80, ((FrameLayout.LayoutParams) icon().getLayoutParams()).topMargin);
		assertEquals("snapped back to the left edge", 0, ((FrameLayout.LayoutParams) icon().getLayoutParams()).leftMargin);
		// A drag past half the decor width snaps the icon right, where its left margin is the
		// decor width minus the icon width.
		dragIcon(decor().getWidth() / 2 + 20, 0);
		assertEquals("snapped to the right edge", decor().getWidth() - icon().getWidth(),
				((FrameLayout.LayoutParams) icon().getLayoutParams()).leftMargin);
		assertNull(menu());
	}

	@Test
	public void menuOpensAccountCentreRechargeServiceShareAndFaq() throws Exception {
		// Before login the account-centre item opens the login screen instead.
		assertTrue("not logged in: log in first", pick("账号中心") instanceof LoginAccountView);
		back();
		login("13800138000");
		String[][] items = { { "账号中心", "UserCenterView" }, { "充值", "RechargeModeView" }, { "游戏分享", "ShareView" },
				{ "常见问题", "CommonProblemView" }, { "在线客服", "OnlineCustomerServiceView" } };
		for (String[] item : items) {
			View screen = pick(item[0]);
			// Compares simple class names, so a wrong screen fails with the item label and both
			// names; a null screen reports null.
			assertEquals(item[0], item[1], screen == null ? null : screen.getClass().getSimpleName());
			assertNull("the menu closes", menu());
			back();
		}
	}

	@Test
	public void hidingTheIconAsksFirstAndLastsForThisRun() {
		dragIcon(0, 0);
		tap(menu(), "隐藏图标");
		assertNotNull(find(top(), "悬浮图标隐藏后，只能在下次进入游戏后再次出现，请确认是否执行该操作？"));
		tap("取消");
		assertNotNull(icon());
		tap(menu(), "隐藏图标");
		tap("确定");
		assertNull(icon());
		assertNull(menu());

		// A new GameActivity in the same process still has no icon, because isHidden is static.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle(0.5);
		assertNull("the icon stays hidden until the next run", icon());
	}
}
