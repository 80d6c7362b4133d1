package cn.cmgame.billing.ui;

import android.view.View;

import cn.cmgame.example.GameActivity;
import cn.cmgame.example.TestHost;

/** Base of the account tests: each tap waits until the stand-in has answered, as a user waits for the screen. */
public abstract class AccountHost extends TestHost {

	@Override
	public void tap(View root, String text) {
		super.tap(root, text);
		settle();
	}

	/** The start dialog's "星乐园账号登录" link. */
	public void openLogin() throws Exception {
		game.showStartDialog();
		idle(3);
		tap("星乐园账号登录");
	}

	/** Types the account and password into the login screen and taps "登录". */
	public void submitLogin(String account, String password) throws Exception {
		type("请输入手机/邮箱/个性账号", account);
		type("请输入密码", password);
		tap("登录");
	}

	/** The start dialog closed and the game goes on. */
	public boolean gameStarted() throws Exception {
		idleUntil(() -> GameActivity.lastResult != null);
		return GameActivity.lastResult != null && GameActivity.lastResult.startsWith("start dialog closed");
	}
}
