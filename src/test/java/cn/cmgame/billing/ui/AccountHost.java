package cn.cmgame.billing.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.example.GameActivity;
import cn.cmgame.example.TestHost;
import cn.cmgame.sdk.callback.ResultCallback;

/**
 * Base of the account tests: each test starts as a fresh run of the game (the SDK's singletons are
 * dropped before the game initialises it), and taps, types and waits as a user would.
 */
public abstract class AccountHost extends TestHost {

	@Before
	@Override
	public void startHost() throws Exception {
		for (Class<?> c : new Class<?>[] { BillingCore.class, LoginManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		GameActivity.lastResult = null;
		device();
		super.startHost();
	}

	/** Sets the device up (SIM, network) before the game starts the SDK. */
	protected void device() {
	}

	/** The root of the topmost showing dialog, or null. */
	public static View shown() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i).getWindow().getDecorView();
		return null;
	}

	/** Clicks what carries that text in the topmost dialog (or its clickable parent) and waits. */
	public void tap(String text) throws Exception {
		tapIn(shown(), text);
	}

	public void tapIn(View root, String text) throws Exception {
		View v = find(root, text);
		assertNotNull("no view reads " + text, v);
		while (!v.hasOnClickListeners() && !(v instanceof CompoundButton))
			v = (View) v.getParent();
		v.performClick();
		settle();
	}

	/** Types the texts into the fields with that hint, in their order. */
	public static void type(String hint, String... texts) {
		List<EditText> fields = new ArrayList<EditText>();
		edits(shown(), hint, fields);
		assertTrue("no field " + hint, fields.size() >= texts.length);
		for (int i = 0; i < texts.length; i++)
			fields.get(i).setText(texts[i]);
	}

	static EditText edit(View root, String hint) {
		List<EditText> fields = new ArrayList<EditText>();
		edits(root, hint, fields);
		return fields.isEmpty() ? null : fields.get(0);
	}

	private static void edits(View root, String hint, List<EditText> into) {
		if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint())))
			into.add((EditText) root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			edits(((ViewGroup) root).getChildAt(i), hint, into);
	}

	/** Runs the looper until the stand-in has had no new request for a while. */
	public void settle() throws Exception {
		int same = 0, last = -1;
		long end = System.currentTimeMillis() + 15000;
		while (same < 6 && System.currentTimeMillis() < end) {
			idle(0.3);
			Thread.sleep(50);
			int n = server.getRequests().size();
			same = n == last ? same + 1 : 0;
			last = n;
		}
	}

	/** The start dialog's "星乐园账号登录" link. */
	public void openLogin() throws Exception {
		game.showStartDialog();
		idle(3);
		tap("星乐园账号登录");
	}

	public void login(String account, String password) throws Exception {
		type("请输入手机/邮箱/个性账号", account);
		type("请输入密码", password);
		tap("登录");
	}

	/** The start dialog closed and the game goes on. */
	public boolean gameStarted() throws Exception {
		idleUntil(() -> GameActivity.lastResult != null);
		return GameActivity.lastResult != null && GameActivity.lastResult.startsWith("start dialog closed");
	}

	/** The floating icon's menu, then "账号中心". */
	public void openAccountCentre() throws Exception {
		ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++)
			if (decor.getChildAt(i) instanceof FloatView) {
				decor.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
				decor.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			}
		tapIn(decor, "账号中心");
	}

	/** Makes an account through the stand-in's user centre (a phone with the code it sent); "ok" or the refusal. */
	public String register(String account, String password) throws Exception {
		boolean phone = !account.contains("@");
		if (phone)
			call(cb -> ApiClient.getSmsCode(account, "", "", cb));
		return call(cb -> ApiClient.register(account, phone ? 3 : 2, "", server.getSentCode(account), 0, password, "", cb));
	}

	public String call(java.util.function.Consumer<ResultCallback> request) throws Exception {
		final String[] r = new String[1];
		request.accept(new ResultCallback() {
			@Override
			public void onSuccess(Object o) {
				r[0] = "ok";
			}

			@Override
			public void onFailure(String code, String message) {
				r[0] = code;
			}
		});
		idleUntil(() -> r[0] != null);
		return r[0];
	}
}
