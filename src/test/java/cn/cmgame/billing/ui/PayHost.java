package cn.cmgame.billing.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.billing.data.GamePackageManager;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.example.GameActivity;
import cn.cmgame.example.TestHost;

/** The payment tests' host: the pay callback, a device login, and finding views in the dialogs that show. */
public abstract class PayHost extends TestHost {

	protected String result;
	protected final GameInterface.IPayCallback cb = new GameInterface.IPayCallback() {
		@Override
		public void onResult(int code, String index, Object obj) {
			result = code + " " + index + " " + obj;
		}
	};

	/** The package state of an earlier test (its user, its Activity) is gone. */
	@Before
	public void freshPackageState() {
		GamePackageManager.instance = null;
	}

	/** The device's number logs in; the announcement that follows the login is closed. */
	protected void login() throws Exception {
		GameActivity.lastResult = null;
		// The user of an earlier test (and its stand-in) is gone.
		LoginManager.getInstance().setUserInfo(null);
		LoginManager.getInstance().setSecondaryUserInfo(null);
		game.login();
		idleUntil(() -> GameActivity.lastResult != null && server.lastRequest("queryAnnouncement") != null);
		waitFor(1);
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	protected void pay(int point) {
		result = null;
		BillingFacade.doBilling(game, true, point, "", "", cb);
		idle(1);
	}

	protected String awaitResult() throws Exception {
		idleUntil(() -> result != null);
		return result;
	}

	/** Runs the main looper for the given seconds while the stand-in answers. */
	protected static void waitFor(double seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			idle(0.1);
			Thread.sleep(100);
		}
	}

	/** The view with the text in the dialogs that show, the latest first, a clickable one first; null when none. */
	protected static View shown(String text) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				List<TextView> views = new ArrayList<TextView>();
				collect(dialogs.get(i).getWindow().getDecorView(), TextView.class, views);
				View match = null;
				for (TextView v : views)
					if (text.equals(v.getText().toString()) && (match == null || v.isClickable() && !match.isClickable()))
						match = v;
				if (match != null)
					return match;
			}
		}
		return null;
	}

	/** Clicks the view with the text (or its clickable parent) in the dialogs that show. */
	protected static void tap(String text) {
		View v = shown(text);
		assertNotNull("nothing shows " + text, v);
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		idle(0.5);
	}

	/** The back key on the latest dialog that shows. */
	protected static void back() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				dialogs.get(i).onBackPressed();
				idle(0.5);
				return;
			}
		}
	}

	/** The input fields of the latest dialog that shows, in layout order. */
	protected static List<EditText> fields() {
		List<EditText> out = new ArrayList<EditText>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0 && out.isEmpty(); i--)
			if (dialogs.get(i).isShowing())
				collect(dialogs.get(i).getWindow().getDecorView(), EditText.class, out);
		return out;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v))
			out.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}

	/** The text of the latest toast, or "" */
	protected static String toast() {
		return String.valueOf(lastToast());
	}

	protected static boolean shows(String text) {
		return shown(text) != null;
	}
}
