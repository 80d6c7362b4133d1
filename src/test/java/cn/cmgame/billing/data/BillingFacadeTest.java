package cn.cmgame.billing.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.cmgame.billing.api.GameOpenActivity;
import cn.cmgame.example.Screens;

/** The host jobs of the facade, run as a game runs them. */
@RunWith(RobolectricTestRunner.class)
public class BillingFacadeTest {

	@Test
	public void splashLauncherOpensTheConfiguredGameActivity() {
		GameOpenActivity launcher = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
		Screens.idle(8);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals("cn.cmgame.example.GameActivity", next.getComponent().getClassName());
	}
}
