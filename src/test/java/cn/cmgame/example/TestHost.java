package cn.cmgame.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.GamePackageManager;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.ui.FloatView;
import cn.cmgame.billing.util.ApiClient;
import cn.cmgame.sdk.callback.ResultCallback;
import standin.StandInServer;

/**
 * Base of the tests: starts the stand-in server and points the SDK at it, launches the example game (which
 * initialises the SDK), lets the main looper run, and finds, clicks and types into what the SDK shows.
 */
public abstract class TestHost {

	protected StandInServer server;
	protected GameActivity game;

	@Before
	public void startHost() throws Exception {
		startServer();
		launchGame();
	}

	/** The example game launched anew, as in a new process: it initialises the SDK. */
	protected void launchGame() throws Exception {
		// Robolectric keeps static fields between tests but gives each test a new Application: the SDK's
		// singletons are dropped and it is initialised anew on it, as in a new process.
		for (Class<?> c : new Class<?>[] { BillingCore.class, LoginManager.class, GamePackageManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		GameActivity.lastResult = null;
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle(1);
	}

	/** The stand-in server, the SDK pointed at it, and a media player that plays any sound (the splash music). */
	protected void startServer() throws Exception {
		server = StandInServer.start();
		System.setProperty("gc_server_url", server.getUrl());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// ------------------------------------------------------------------ waiting

	/** Runs the main looper for the given seconds of clock time. */
	public static void idle(double seconds) {
		for (int i = 0; i < seconds * 10; i++)
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds, at most 15 seconds of wall time. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			sleep(20);
		}
	}

	/** Runs the main looper for the given seconds, of clock and of wall time, while the stand-in answers. */
	public static void waitFor(double seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			idle(0.1);
			sleep(100);
		}
	}

	/** Runs the looper until the stand-in has had no new request for a while. */
	public void settle() {
		int same = 0, last = -1;
		long end = System.currentTimeMillis() + 15000;
		while (same < 6 && System.currentTimeMillis() < end) {
			idle(0.3);
			sleep(50);
			int n = server.getRequests().size();
			same = n == last ? same + 1 : 0;
			last = n;
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ finding

	/** The showing dialogs, the topmost first. */
	public static List<Dialog> dialogs() {
		List<Dialog> all = ShadowDialog.getShownDialogs(), shown = new ArrayList<Dialog>();
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).isShowing())
				shown.add(all.get(i));
		return shown;
	}

	/** The topmost showing dialog but for progress dialogs (they only cover the screen while it waits), or null. */
	public static Dialog dialog() {
		for (Dialog d : dialogs())
			if (!(d instanceof ProgressDialog))
				return d;
		return null;
	}

	/** The root view of that dialog, the top one, or null. */
	public static View top() {
		Dialog d = dialog();
		return d == null ? null : d.getWindow().getDecorView();
	}

	/** The game's window, where the floating icon and its menu show. */
	public View decor() {
		return game.getWindow().getDecorView();
	}

	/** The views of that type under root, depth first. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add((T) root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The first view of that type under root, or null. */
	public static <T> T first(View root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The first view under root whose text is the given text, or null. */
	public static TextView find(View root, String text) {
		for (TextView view : all(root, TextView.class))
			if (text.equals(view.getText().toString()))
				return view;
		return null;
	}

	/** Whether a showing dialog has a view with that text. */
	public static boolean shows(String text) {
		for (Dialog d : dialogs())
			if (find(d.getWindow().getDecorView(), text) != null)
				return true;
		return false;
	}

	/** Whether the view is laid out and lies wholly within outer on the screen. */
	public static boolean within(View view, View outer) {
		int[] a = new int[2], b = new int[2];
		view.getLocationOnScreen(a);
		outer.getLocationOnScreen(b);
		return view.getWidth() > 0 && a[0] >= b[0] && a[1] >= b[1] && a[0] + view.getWidth() <= b[0] + outer.getWidth()
				&& a[1] + view.getHeight() <= b[1] + outer.getHeight();
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ------------------------------------------------------------------ acting

	/** Whether a click on the view does something: it has a listener, or it checks itself. */
	private static boolean takesClicks(View v) {
		return v.hasOnClickListeners() || v instanceof CompoundButton;
	}

	/**
	 * Clicks the view under root that reads text (one that takes the click itself first), or else its nearest
	 * parent that takes it, and lets the looper run.
	 */
	public void tap(View root, String text) {
		View v = null;
		for (TextView t : all(root, TextView.class))
			if (text.equals(t.getText().toString()) && (v == null || takesClicks(t) && !takesClicks(v)))
				v = t;
		while (v != null && !takesClicks(v))
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		assertNotNull("nothing to click reads " + text, v);
		v.performClick();
		idle(0.5);
	}

	/** Taps the text in the top dialog. */
	public void tap(String text) {
		tap(top(), text);
	}

	/** The back key on the topmost showing dialog. */
	public static void back() {
		dialogs().get(0).onBackPressed();
		idle(0.5);
	}

	/** The input fields of the top dialog, in layout order. */
	public static List<EditText> fields() {
		return all(top(), EditText.class);
	}

	/** Those of the fields that show the hint. */
	public static List<EditText> fields(String hint) {
		List<EditText> found = new ArrayList<EditText>();
		for (EditText field : fields())
			if (hint.equals(String.valueOf(field.getHint())))
				found.add(field);
		return found;
	}

	/** Types the texts into the fields with that hint, in their order. */
	public static void type(String hint, String... texts) {
		List<EditText> found = fields(hint);
		assertTrue("no field " + hint, found.size() >= texts.length);
		for (int i = 0; i < texts.length; i++)
			found.get(i).setText(texts[i]);
	}

	/** A finger put down at (x0, y0), moved to (x1, y1) and lifted, through the view's own touch dispatch. */
	public static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** The floating icon on the game, or null. */
	public FloatView icon() {
		return first(decor(), FloatView.class);
	}

	/** The floating icon dragged by (dx, dy) through the game's window; (0, 0) taps it. */
	public void dragIcon(int dx, int dy) {
		int[] at = new int[2];
		icon().getLocationInWindow(at);
		drag(decor(), at[0] + 5, at[1] + 5, at[0] + 5 + dx, at[1] + 5 + dy);
		idle(0.5);
	}

	/** Taps the floating icon, then the item of the menu it opens. */
	public void openMenu(String item) {
		dragIcon(0, 0);
		tap(decor(), item);
	}

	// ------------------------------------------------------------------ accounts

	/** The SDK forgets its logged-in users. */
	public static void dropUser() {
		LoginManager.getInstance().setUserInfo(null);
		LoginManager.getInstance().setSecondaryUserInfo(null);
	}

	/**
	 * Logs the device's number in through the facade as a new session, waits for the after-login queries and
	 * closes what they show (announcements).
	 */
	public void login(String phone) throws Exception {
		dropUser();
		server.setDevicePhone(phone);
		server.clearRequests();
		GameActivity.lastResult = null;
		game.login();
		idleUntil(() -> GameActivity.lastResult != null);
		assertTrue(GameActivity.lastResult, GameActivity.lastResult.startsWith("login 1 "));
		server.awaitRequest("queryAnnouncement", 5000);
		settle();
		for (Dialog d : dialogs())
			d.dismiss();
		assertEquals(phone, LoginManager.getAvailableUserInfo().get("tel"));
	}

	/** Makes an account through the stand-in's user centre (a phone with the code it sent); "ok" or the refusal. */
	public String register(String account, String password) throws Exception {
		boolean phone = !account.contains("@");
		if (phone)
			call(cb -> ApiClient.getSmsCode(account, "", "", cb));
		return call(cb -> ApiClient.register(account, phone ? 3 : 2, "", server.getSentCode(account), 0, password, "", cb));
	}

	/** Makes the request and waits for its answer: "ok" or the code of the refusal. */
	public static String call(Consumer<ResultCallback> request) throws Exception {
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
