package cn.cmgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.cmgame.billing.api.GameOpenActivity;
import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.gamepad.manager.GamepadManagerTest;
import standin.GamepadDevice;

/**
 * The example host's part, run by Main: the launcher's splash opens the game, which shows the start dialog; a
 * new player registers and logs in, buys an item, submits a score and opens the leaderboard, the floating menu
 * and the account centre, plugs in a gamepad and opens its key editor, and exits. Each screen is saved as a PNG
 * under target/screens/, each callback's result is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostFlow extends TestHost {

	private static final String PHONE = "13900139000";

	/** Only the server: the game starts from the launcher here. */
	@Override
	public void startHost() throws Exception {
		startServer();
		System.setProperty("gc_gamepad_supported", "true");
	}

	@Test
	public void run() throws Exception {
		GameOpenActivity launcher = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
		idle(1);
		save(launcher, "01-splash");
		idle(8);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		System.out.println("splash done, opens " + next.getComponent().getClassName());
		game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		idle(1);
		save(game, "02-game");

		game.showStartDialog();
		idle(2);
		save(game, "03-start-dialog");
		tap("星乐园账号登录");
		settle();
		save(game, "04-login");
		tap("注册");
		type("请输入移动手机号码", PHONE);
		tap("向我发送验证码");
		settle();
		save(game, "05-register");
		type("请输入收到的验证码", server.getSentCode(PHONE));
		tap("提交验证码");
		settle();
		type("请输入6-18位数字或字母", "abc123");
		tap("注册完成");
		settle();
		save(game, "06-after-login");

		game.login();
		settle();
		System.out.println("package auth state: " + BillingFacade.getGamePlayerAuthState());
		for (Dialog d : dialogs())
			d.dismiss();

		game.buy(1);
		settle();
		save(game, "07-payment");
		tap("确认支付");
		settle();

		game.showLeaderboard("1001", "appkey", "appsecret");
		settle();
		back();
		game.commitScore(700);
		settle();
		game.showLeaderboard("1001", "appkey", "appsecret");
		settle();
		save(game, "08-leaderboard");
		back();

		dragIcon(0, 0);
		save(game, "09-floating-menu");
		tap(decor(), "账号中心");
		settle();
		save(game, "10-account-centre");
		back();

		GamepadManagerTest.installGameHall(game);
		GamepadDevice pad = new GamepadDevice("pad-1", "8800001", 80).plugIn();
		BillingFacade.initGamepad(game);
		idle(4);
		GamepadManagerTest.press(pad, KeyEvent.KEYCODE_BUTTON_MODE);
		save(game, "11-key-editor");
		GamepadManagerTest.press(pad, KeyEvent.KEYCODE_BUTTON_MODE);

		game.exit();
		idle(2);
		save(game, "12-exit");
		tap("退出");
		idle(1);
	}

	/** Draws the topmost showing dialog, or the activity when none shows, into target/screens/NAME.png. */
	static void save(Activity activity, String name) throws Exception {
		Dialog dialog = dialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFFFFFFFF);
		root.draw(new Canvas(bmp));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
