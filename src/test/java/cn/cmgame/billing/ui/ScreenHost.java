package cn.cmgame.billing.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.example.GameActivity;
import cn.cmgame.example.TestHost;

/** What the exit, share, floating menu and service screen tests share: login, finding views, the screen stack. */
public abstract class ScreenHost extends TestHost {

	/** The SDK keeps its login manager for the app's life: each test's game gets a fresh one (and no user). */
	@Before
	public void freshLoginManager() {
		new LoginManager(game, null, null, "");
	}

	/** Logs the device's number in through the facade, as the game does, and lets the after-login sync finish. */
	protected void login(String phone) throws Exception {
		server.setDevicePhone(phone);
		GameActivity.lastResult = null;
		game.login();
		idleUntil(() -> GameActivity.lastResult != null);
		server.awaitRequest("userTransLogin", 5000);
		idle(2);
	}

	protected void offline() {
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected Intent nextIntent() {
		return shadowOf(game).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> all(View root, Class<T> type, List<T> into) {
		if (type.isInstance(root))
			into.add((T) root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				all(((ViewGroup) root).getChildAt(i), type, into);
		return into;
	}

	static <T> List<T> all(View root, Class<T> type) {
		return all(root, type, new ArrayList<T>());
	}

	static <T> T first(View root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The screen on top of the latest ServiceDialog, or null when that dialog is closed or another dialog is on top. */
	static View topScreen() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof ServiceDialog) || !d.isShowing() || ((ServiceDialog) d).getViews().isEmpty())
			return null;
		List<View> views = ((ServiceDialog) d).getViews();
		return views.get(views.size() - 1);
	}

	View decor() {
		return game.getWindow().getDecorView();
	}

	FloatView icon() {
		return first(decor(), FloatView.class);
	}

	ExtendDetailView menu() {
		return first(decor(), ExtendDetailView.class);
	}

	/** A finger put on the floating icon, moved by (dx, dy) and lifted, through the window's own touch dispatch. */
	void drag(int dx, int dy) {
		int[] at = new int[2];
		icon().getLocationInWindow(at);
		float x = at[0] + 5, y = at[1] + 5;
		long t = SystemClock.uptimeMillis();
		decor().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		decor().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		decor().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle(0.5);
	}

	/** Opens the floating menu, picks the item and returns the screen it opened. */
	View pick(String item) {
		drag(0, 0);
		tap(menu(), item);
		idle(1);
		return topScreen();
	}

	/** The back key on the topmost dialog. */
	static void back() {
		ShadowDialog.getLatestDialog().cancel();
		idle(0.5);
	}

	/** Clicks the view that reads text, or the row or cell holding it when the text itself takes no click. */
	static void tap(View root, String text) {
		View v = find(root, text);
		while (v != null && !v.hasOnClickListeners())
			v = (View) v.getParent();
		if (v == null)
			throw new AssertionError("nothing to click reads " + text);
		v.performClick();
		idle(0.5);
	}
}
