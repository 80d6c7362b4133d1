package cn.cmgame.billing.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.util.List;

import cn.cmgame.example.TestHost;

/** What the exit, share, floating menu and service screen tests share: the network, started activities, the screen stack. */
public abstract class ScreenHost extends TestHost {

	protected void offline() {
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected Intent nextIntent() {
		return shadowOf(game).getNextStartedActivity();
	}

	/** The screen on top of the topmost dialog, or null when that is no ServiceDialog. */
	static View topScreen() {
		Dialog d = dialog();
		if (!(d instanceof ServiceDialog) || ((ServiceDialog) d).getViews().isEmpty())
			return null;
		List<View> views = ((ServiceDialog) d).getViews();
		return views.get(views.size() - 1);
	}

	/** Opens the floating menu, picks the item and returns the screen it opened. */
	View pick(String item) throws Exception {
		openMenu(item);
		idle(1);
		// a screen that loads its data first (the share) comes when the stand-in answers
		idleUntil(() -> topScreen() != null);
		return topScreen();
	}
}
