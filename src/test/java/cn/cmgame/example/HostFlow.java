package cn.cmgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.cmgame.billing.api.GameOpenActivity;
import standin.StandInServer;

/** The example host's part, run by Main: launch, start dialog, login, charge, leaderboard, exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostFlow {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		System.setProperty("gc_server_url", server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void run() throws Exception {
		GameOpenActivity launcher = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
		Screens.idle(1);
		Screens.save(launcher, "1-splash");
		Screens.idle(8);
		Intent game = shadowOf(launcher).getNextStartedActivity();
		System.out.println("splash done, opens " + game.getComponent().getClassName());

		GameActivity activity = Robolectric.buildActivity(GameActivity.class, game).setup().get();
		Screens.idle(2);
		Screens.save(activity, "2-game");
		activity.showStartDialog();
		Screens.idle(2);
		Screens.save(activity, "3-start-dialog");
		activity.login();
		Screens.idle(10);
		Screens.save(activity, "4-login");
		activity.buy(1);
		Screens.idle(3);
		Screens.save(activity, "5-payment");
		activity.showLeaderboard("1001", "appkey", "appsecret");
		Screens.idle(3);
		Screens.save(activity, "6-leaderboard");
		activity.exit();
		Screens.idle(2);
		Screens.save(activity, "7-exit");
	}
}
