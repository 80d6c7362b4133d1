package cn.cmgame.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.data.BillingCore;
import standin.StandInServer;

/**
 * Base of the tests: starts the stand-in server and points the SDK at it, launches the example game (which
 * initialises the SDK), lets the main looper run, and finds and clicks what the SDK shows.
 */
public abstract class TestHost {

	protected StandInServer server;
	protected GameActivity game;

	@Before
	public void startHost() throws Exception {
		server = StandInServer.start();
		System.setProperty("gc_server_url", server.getUrl());
		// Robolectric keeps static fields between tests but gives each test a new Application: the SDK is
		// initialised anew on it, as in a new process.
		Field core = BillingCore.class.getDeclaredField("instance");
		core.setAccessible(true);
		core.set(null, null);
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle(1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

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
			Thread.sleep(20);
		}
	}

	/** The root view of the topmost shown dialog. */
	public static View top() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shows", dialog);
		return dialog.getWindow().getDecorView();
	}

	/** The first view under root whose text is the given text, or null. */
	public static TextView find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the view with that text in the topmost dialog and lets the looper run. */
	public static void click(String text) {
		TextView view = find(top(), text);
		assertNotNull("no view reads " + text, view);
		view.performClick();
		idle(0.5);
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
