/*
 * Implements a draggable floating icon: touch moves are passed to MyWindowManager.moveView, and a
 * touch that never crosses the movement threshold counts as a click sent to the manager's onClick.
 * The icon is translucent at rest (alpha 120) and opaque while touched. In portrait a drag ends by
 * snapping x to the left or right screen edge; in landscape, read once at construction, the icon
 * stays where it was dropped.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.cmgame.billing.util.ImageLoader;
import cn.cmgame.billing.util.ResourceUtil;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.util.Logger;

public class FloatView extends ImageView {
	
	/**
	 * Last raw touch position seen in ACTION_MOVE; ACTION_UP reads it only after a move has
	 * happened.
	 */
	public int x;
	public int y;
	
	
	public int mWidth ;
	public int mHeight ;
	
	private String TAG="FloatView";
	
	/**
	 * Reference point for the next delta: set on down and moved forward after each applied move,
	 * so moveView receives incremental offsets.
	 */
	private int downRawX;
	private int downRawY;
	private boolean isMove;
	private Context mContext;
	
	private int screenWidth;
    private boolean isLandscape;
    private MyWindowManager manager;
    
    
	/**
	 * Screen width and orientation are captured once here; a later rotation does not change the
	 * snapping behaviour.
	 */
	public FloatView(Context context,int screenWidth) {
		this(context, null);
		this.screenWidth = screenWidth;
		if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
    		isLandscape = true;
    	}else{
    		isLandscape = false;
    		
    	}
	}
	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		Logger.log(TAG, "mContext:"+this.mContext);
		Logger.log(TAG, "context:"+context);
		Drawable drawable = getDrawable("gc_window");
		Logger.log(TAG, "drawable:"+drawable);
		if(drawable!=null){
		setImageDrawable(drawable);
		// setAlpha(int) takes 0 to 255, so 120 leaves the icon about half transparent.
		this.setAlpha(120);
		}
		float scale = UiDimens.sDpi ;
		// At a scale of 2.0 the icon is 116 pixels square.
		mWidth = (int)(58*scale);
		mHeight = (int)(58*scale);
		manager = MyWindowManager.getInstance(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downRawX = (int) event.getRawX();
			downRawY = (int) event.getRawY();
			isMove = false;
			this.setAlpha(255);
			break;
		case MotionEvent.ACTION_UP:
			Logger.log(TAG, "isMove:"+isMove);
			if (isMove) {
				// in portrait, snap to the nearest screen edge
				if(!isLandscape){
					// With screenWidth 1080, a drop at x 600 snaps to 1080 and one at x 400 snaps
					// to 0.
					if (x >= screenWidth/2) {
						x = screenWidth;
					} else {
						x = 0;
					}
				}
    
				// The offset runs from the last applied reference point to the possibly snapped x;
				// when the manager's keepOpaque is set, the icon stays fully opaque.
				manager.moveView(this,x-downRawX,y-downRawY);
				if (!MyWindowManager.getInstance(mContext).keepOpaque)
					this.setAlpha(120);
			}
			if(!isMove)		
				manager.onClick();
			break;
		case MotionEvent.ACTION_MOVE:
			x = (int) event.getRawX();
			y = (int) event.getRawY();
			Logger.log(TAG, "Math.abs(x - preX)："+Math.abs(x - downRawX));
			// Moves within 15 pixels on both axes are ignored and do not move the reference point,
			// so small jitter builds up until it crosses the threshold, and a tap with only such
			// jitter still counts as a click.
			if (Math.abs(x - downRawX) > 15|| Math.abs(y - downRawY) > 15) {
				manager.moveView(this,x-downRawX,y-downRawY);
				isMove = true;
				downRawX = x;
                downRawY = y;
			}
			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Prefers a bitmap from the billing ResourceUtil wrapped through ImageLoader, and otherwise
	 * uses the SDK ResourceUtil lookup; when both return null, the constructor leaves the view
	 * with no image and no alpha change.
	 */
	protected Drawable getDrawable(String name) {
	    Drawable drawable = null;
	    Bitmap bitmap = ResourceUtil.getBitmap(mContext, name);
	    if (bitmap != null) {
	        ImageLoader loader = new ImageLoader(bitmap);
	        Logger.log(TAG, "mContext:"+mContext);
	        drawable = new BitmapDrawable(mContext.getResources(), loader.getBitmap());
	    } else {
	        drawable = cn.cmgame.sdk.util.ResourceUtil.getDrawable(name);
	        if (drawable == null) {
	            drawable = null;
	        }
	    }
	    return drawable;
	}
}
