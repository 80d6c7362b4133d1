package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.cmgame.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen dialog that holds a stack of screens and shows the top one. The back key goes back
 * from the top screen (when the dialog is cancelable); the dialog closes when the last one goes.
 * A screen that leaves the stack is finished; dismissing the dialog drops the stack as it is.
 */
public class ServiceDialog extends Dialog {
	private static final String TAG = "ServiceDialog";

	private final List<View> views = new ArrayList<View>();
	private final FrameLayout container;

	public ServiceDialog(Context context) {
		this(context, null);
	}

	/** With a first screen, when one is given. */
	public ServiceDialog(Context context, BaseView first) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		container = new FrameLayout(context);
		setContentView(container);
		if (first != null) {
			push(first);
		}
	}

	/** Shows the screen in a new dialog, which the back key closes only when cancelable. */
	public static void show(Context context, BaseView view, boolean cancelable) {
		ServiceDialog dialog = new ServiceDialog(context, view);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public static void show(Context context, BaseView view) { show(context, view, true); }
	public static void showView(Context context, BaseView view, boolean cancelable) { show(context, view, cancelable); }
	public static void showLogin(Context context, BaseView view, boolean cancelable) { show(context, view, cancelable); }
	public static void open(Context context, BaseView view, boolean cancelable) { show(context, view, cancelable); }

	/** Puts the screen on top of the stack and shows it. */
	public void push(BaseView view) {
		Logger.log(TAG, "push " + view.getClass().getName());
		views.add(view);
		view.attachTo(this);
		display(view);
	}

	public void pushView(BaseView view) { push(view); }
	public void showView(BaseView view) { push(view); }
	public void showPage(BaseView view) { push(view); }
	public void showContent(BaseView view) { push(view); }

	/** The screen takes the place of the top one. */
	public void replaceView(BaseView view) {
		if (!views.isEmpty()) {
			release(views.size() - 1);
		}
		push(view);
	}

	/** Drops the top screen and shows the one below; closes the dialog when none is left. */
	public void pop() {
		if (!views.isEmpty()) {
			release(views.size() - 1);
		}
		showTop();
	}

	/** Drops the screen wherever it is in the stack. */
	void remove(BaseView view) {
		int index = views.indexOf(view);
		if (index >= 0) {
			release(index);
			showTop();
		}
	}

	/**
	 * Goes back to the topmost screen of either class (by name), dropping the screens above it. With
	 * no such screen the stack stays as it is.
	 */
	public void popTo(String className, String otherName) {
		int index = indexOf(className, otherName);
		if (index >= 0) {
			dropAbove(index);
		}
	}

	public void backTo(String className, String otherName) { popTo(className, otherName); }
	public void closeViews(String className, String otherName) { popTo(className, otherName); }

	/** Whether the stack holds a screen of either class (by name). */
	public boolean containsView(String className, Object otherName) {
		return indexOf(className, otherName) >= 0;
	}

	public boolean hasView(String className, Object otherName) { return containsView(className, otherName); }

	/** Brings the screen of that class to the top and the dialog up; false when there is none. */
	public boolean switchToView(String className, Object otherName) {
		int index = indexOf(className, otherName);
		if (index < 0) {
			return false;
		}
		dropAbove(index);
		show();
		return true;
	}

	public List<View> getViews() {
		return views;
	}

	/** The back key: the top screen goes back, which may first ask (see BaseView.confirmBack). */
	@Override
	public void cancel() {
		if (views.isEmpty()) {
			super.cancel();
		} else {
			((BaseView) views.get(views.size() - 1)).confirmBack();
		}
	}

	@Override
	public void dismiss() {
		views.clear();
		container.removeAllViews();
		super.dismiss();
	}

	private int indexOf(String className, Object otherName) {
		for (int i = views.size() - 1; i >= 0; i--) {
			String name = views.get(i).getClass().getName();
			if (name.equals(className) || name.equals(otherName)) {
				return i;
			}
		}
		return -1;
	}

	private void release(int index) {
		BaseView view = (BaseView) views.remove(index);
		Logger.log(TAG, "release " + view.getClass().getName());
		view.finish();
	}

	private void dropAbove(int index) {
		if (index < views.size() - 1) {
			while (views.size() > index + 1) {
				release(views.size() - 1);
			}
			showTop();
		}
	}

	private void showTop() {
		if (views.isEmpty()) {
			dismiss();
		} else {
			display(views.get(views.size() - 1));
		}
	}

	/** The screen fills the dialog, or keeps the size it set, centred. */
	private void display(View view) {
		if (view.getParent() == container) {
			return;
		}
		container.removeAllViews();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		container.addView(view, new FrameLayout.LayoutParams(lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT,
				lp != null ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		((BaseView) view).onShown();
	}
}
