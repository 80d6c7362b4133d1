/*
 * Builds a no-network notice shown as a non-cancelable dialog. It holds a message, a tappable
 * customer-service phone line and a row with a settings button and a close button. rebuild sizes
 * the view to a fraction of the screen width by orientation and fills it through createContent.
 * Each action closes the view and notifies the optional DismissListener; the phone action does so
 * only after dialling a configured number. showDialog wraps this view in a centred layout and
 * hosts it in a Dialog.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.common.CommonUtils;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.layout.UiConstants;

public class WithoutInternetView extends BaseView {
	
	/**
	 * Optional; every dismissing action null-checks it before calling onDismiss.
	 */
	private DismissListener listener;
	
	public WithoutInternetView(Context c, DismissListener listener) {
		super(c);
		this.listener = listener;
		
		rebuild();
	}

	@Override
	public void rebuild() {
		int width = 0;
		if (isLandscape) {
			// Landscape uses two thirds of the screen width and portrait five sixths, each
			// truncated to int. For example, a 1920 px width gives 1280 in landscape.
			width = (int) (0.6666667F * UiDimens.SCREEN_WIDTH);
			buildLandscape();
		} else {
			width = (int) (0.8333333F * UiDimens.SCREEN_WIDTH);
			buildPortrait();
		}
		// Background and layout params are applied after building, with the height wrapping the
		// content.
		setBackgroundColor(Color.WHITE);
		setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	public void buildLandscape() {
		// The base build runs first, then its children are removed so only this content remains.
		super.buildLandscape();
		removeAllViews();
		
		addView(createContent());
	}
	
	@Override
	public void buildPortrait() {
		super.buildPortrait();
		removeAllViews();
		
		addView(createContent());
	}
	
	/**
	 * 构造主要内容
	 */
	private LinearLayout createContent() {
		// Right gravity places the phone link at the right edge below the message.
		final LinearLayout ll = createLinearLayout(true, false, Gravity.RIGHT, 0);
		final TextView tv1 = createText("\u6e29\u99a8\u63d0\u793a\uff1a\u5c0a\u656c\u7684\u7528\u6237\uff0c\u60a8\u5f53\u524d\u7684\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65e0\u6cd5\u4f7f\u7528\u5728\u7ebf\u5ba2\u670d\u529f\u80fd\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u8bd5\u6216\u62e8\u6253\u53f3\u4e0b\u89d2\u6e38\u620f\u5ba2\u670d\u7535\u8bdd\u8fdb\u884c\u54a8\u8be2(\u901a\u8bdd\u53ef\u80fd\u4f1a\u4ea7\u751f\u76f8\u5e94\u901a\u8baf\u8d39\u7528)\u3002", Color.BLACK, UiDimens.TEXT_SIZE_NORMAL);
		tv1.setPadding(UiDimens.SPACING_XL, UiDimens.SPACING_XL, UiDimens.SPACING_XL, UiDimens.SPACING_L);
		final TextView tv2 = createClickableText("\u6e38\u620f\u5ba2\u670d\u7535\u8bdd", Color.parseColor(UiDimens.COLOR_LINK), UiDimens.TEXT_SIZE_NORMAL, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is read from the core config at tap time. When it is empty, nothing
				// happens and the view stays open.
				String customerTel = BillingCore.getInstance().getConfig().get("customerServiceTel");
				if (!TextUtils.isEmpty(customerTel)) {
					CommonUtils.dialPhone(mContext, customerTel);
					closeView();
					if (listener != null) {
						listener.onDismiss();
					}
				}
			}
		});
		// Bounds must be set before setCompoundDrawables, which uses them as given; the icon is
		// drawn at its minimum size.
		Drawable drawable = getDrawable("gc_game_service_tel");
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		tv2.setCompoundDrawables(drawable, null, null, null);
		tv2.setPadding(0, 0, UiDimens.SPACING_L, UiDimens.SPACING_L);
		
		ll.addView(tv1);
		ll.addView(tv2);
		ll.addView(buildButtons());
		
		return ll;
	}
	
	/**
	 * 构造下面两个按钮
	 */
	private LinearLayout buildButtons() {
		LinearLayout allBtnLL = createLinearLayout(true, true, Gravity.CENTER, 0);
		// A light-grey divider of thickness 2 separates the text from the buttons.
		allBtnLL.addView(createDivider(true, Color.LTGRAY, 2));
		final Button settings = createTextButton(false, false, "\u7acb\u5373\u8054\u7f51", Color.BLACK, UiDimens.TEXT_SIZE_BUTTON, 1f, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The view is dismissed and the listener notified before the system settings
				// screen opens.
				closeView();
				if (listener != null) {
					listener.onDismiss();
				}
				CommonUtils.openSettings(mContext);
			}
		});
		settings.setPadding(0, UiDimens.SPACING_S, 0, UiDimens.SPACING_S);
		settings.setBackgroundColor(Color.WHITE);
		// Swaps in a pressed background on down and restores white on up. Returning false lets the
		// click listener still fire.
		settings.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					settings.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(15));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					settings.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});
		
		final Button exit = createTextButton(false, false, "\u5173\u95ed", Color.BLACK, UiDimens.TEXT_SIZE_BUTTON, 1f, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeView();
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});
		exit.setPadding(0, UiDimens.SPACING_S, 0, UiDimens.SPACING_S);
		exit.setBackgroundColor(Color.WHITE);
		// Gives the close button the same pressed feedback as the settings button.
		exit.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					exit.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(15));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					exit.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});
		
		// The row is light grey behind white buttons, so any space between them shows as a grey
		// line.
		LinearLayout btnLL = createAlignedLayout(UiConstants.Alignment.ALIGN_SPREAD, true, 2, settings, exit);
		btnLL.setBackgroundColor(Color.LTGRAY);
		allBtnLL.addView(btnLL);
		
		return allBtnLL;
	}
	
	/**
	 * Wraps this view in a centred container and shows it in a Dialog that a back press cannot
	 * cancel, leaving the notice's own actions to close it.
	 */
	public void showDialog() {
		LinearLayout ll = createLinearLayout(true, false, Gravity.CENTER, 0);
		ll.addView(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mDialog = new Dialog(mContext);
		setupDialog(mDialog);
		mDialog.setCancelable(false);
		mDialog.setContentView(ll);
		mDialog.show();
	}
	
	/**
	 * Implemented by the caller to learn when the notice has been closed by one of its actions.
	 */
	public interface DismissListener {
		public void onDismiss();
	}

}
