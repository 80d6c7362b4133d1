package cn.cmgame.billing.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.cmgame.sdk.util.Logger;

/**
 * Keeps the floating icon (FloatView) and, after a click on it, the menu row (ExtendDetailView on a
 * FloatContentView panel) as overlays on the host Activity's decor view. They live in the game's own
 * window, so no system window and no overlay permission are needed.
 */
public class MyWindowManager {
	private static final String TAG = "MyWindowManager";
	/** The host Activity, for the screens the menu opens. */
	public static Context activity;
	public static Context appContext;
	/** Set when the user hides the icon; it shows again only in the next run of the game. */
	public static boolean isHidden;
	private static MyWindowManager instance;
	/** True while the menu is open, so the icon stays opaque. */
	public boolean keepOpaque;
	private ViewGroup decor;
	private FloatView floatView;
	private FloatContentView panel;
	private ExtendDetailView menu;
	private int screenWidth, screenHeight;

	public static synchronized MyWindowManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new MyWindowManager();
		}
		return instance;
	}

	/**
	 * Shows the icon on the Activity, at the left edge a third of the way down, unless it was hidden.
	 */
	public void start(Activity act) {
		activity = act;
		appContext = act.getApplicationContext();
		stop();
		if (isHidden) {
			return;
		}
		decor = (ViewGroup) act.getWindow().getDecorView();
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		floatView = new FloatView(act, screenWidth);
		// A child of the decor view gets the rest of a touch only when it takes the first event.
		floatView.setClickable(true);
		decor.addView(floatView, place(floatView.mWidth, floatView.mHeight, 0, screenHeight / 3));
		Logger.log(TAG, "float view shown on " + act);
	}

	private FrameLayout.LayoutParams place(int w, int h, int x, int y) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
		lp.leftMargin = Math.max(0, Math.min(x, screenWidth - w));
		lp.topMargin = Math.max(0, Math.min(y, screenHeight - h));
		return lp;
	}

	/** Moves the icon by the given offsets, kept on the screen, and the open menu with it. */
	public void moveView(FloatView view, int dx, int dy) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
		view.setLayoutParams(place(view.mWidth, view.mHeight, lp.leftMargin + dx, lp.topMargin + dy));
		if (keepOpaque) {
			showMenu();
		}
	}

	/** A click on the icon opens the menu beside it, or closes the open one. */
	public void onClick() {
		if (keepOpaque) {
			dismiss();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		if (floatView == null) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatView.getLayoutParams();
		// isLeft: the panel sits on the icon's left, its pointer on the panel's right edge.
		boolean isLeft = lp.leftMargin + floatView.mWidth / 2 >= screenWidth / 2;
		if (panel == null) {
			panel = new FloatContentView(activity);
			menu = new ExtendDetailView(activity, isLeft);
		} else {
			menu.setLeft(isLeft, activity);
		}
		detach(panel);
		panel.setIsLeft(isLeft);
		panel.addView(menu, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		int x = isLeft ? lp.leftMargin - panel.mWidth : lp.leftMargin + floatView.mWidth;
		decor.addView(panel, place(panel.mWidth, panel.mHeight, x,
				lp.topMargin + (floatView.mHeight - panel.mHeight) / 2));
		keepOpaque = true;
	}

	/** Closes the menu; the icon stays. */
	public void dismiss() {
		detach(panel);
		if (keepOpaque && floatView != null && floatView.getDrawable() != null) {
			floatView.setAlpha(120);
		}
		keepOpaque = false;
	}

	/** Removes the menu and the icon. */
	public void stop() {
		dismiss();
		detach(floatView);
		floatView = null;
		panel = null;
		menu = null;
	}

	private static void detach(View view) {
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public void setHidden(boolean hidden) {
		isHidden = hidden;
		if (floatView != null) {
			floatView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}
}
