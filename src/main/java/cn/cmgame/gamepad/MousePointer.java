/*
 * A draggable overlay image moves its own window with the finger. Each touch records raw screen
 * coordinates. On move or release, updatePosition places the window so the point first touched
 * stays under the finger, then passes the new layout params to the WindowManager. If
 * GamepadManager has no default instance at touch-down, the view removes itself.
 */
package cn.cmgame.gamepad;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.cmgame.gamepad.manager.GamepadManager;

public class MousePointer extends ImageView {
	
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private float x, y;
	private float offsetX, offsetY;
	private Context mContext;
	
	public MousePointer(Context context, WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
		super(context);
		this.mContext = context;
		this.windowManager = windowManager;
		this.layoutParams = layoutParams;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		x = event.getRawX();
		// Raw Y is lowered by 25 px, so 500 becomes 475.
		y = event.getRawY() - 25;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// View-local point of the touch-down, kept as the grab offset.
			offsetX = event.getX();
			offsetY = event.getY();
			if(GamepadManager.getDefaultInstance() == null){
				close();
			}
			break;
		case MotionEvent.ACTION_UP:
			updatePosition();
			offsetX = offsetY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			updatePosition();
			break;
		}
		return true;
	}

	private void updatePosition() {
		if (windowManager != null && layoutParams != null) {
			// Raw (300,525) with offset (10,20) places the window at (290,480).
			layoutParams.x = (int) (x - offsetX);
			layoutParams.y = (int) (y - offsetY);

			windowManager.updateViewLayout(this, layoutParams);
		}
	}
	
	/** 关闭窗口 */
	private void close() {
		if (mContext != null) {
			try {
				// Uses the application context's WindowManager, not the one passed in; any failure
				// is printed and ignored.
				WindowManager windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.removeViewImmediate(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
