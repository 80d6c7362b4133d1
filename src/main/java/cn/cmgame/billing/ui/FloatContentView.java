/*
 * Lays out the floating panel as two children in a RelativeLayout: a rounded dark content strip
 * 19/20 of the panel width, and a narrow LeftView 1/20 of the width plus SPACE pixels. Only
 * setIsLeft creates these children, so it must be called before the panel shows anything; each
 * later call discards them and rebuilds both on the chosen side.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.util.Logger;

public class FloatContentView extends RelativeLayout {
    /**
     * Extra pixels on the side view's width; at mWidth 830 the strip is 788 and the side view 43
     * wide, 831 in total.
     */
    private static final int SPACE = 2;
	private String TAG="FloatContentView";
	public int mWidth ;
	public int mHeight ;
	
	private LinearLayout contentLayout;
	private LeftView leftView;
	private boolean isLeft;

	public FloatContentView(Context context) {
		this(context, null);
	}
	
	/**
	 * Uses the same 415 by 64 base values as ExtendDetailView's menu, scaled by UiDimens.sDpi.
	 */
	public FloatContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float scale = UiDimens.sDpi ;
		mWidth = (int)(415.0F*scale);
		mHeight = (int)(64.0F*scale);
	}

	public void setIsLeft(boolean isLeft) {
		this.isLeft = isLeft;
		Logger.log(TAG, "isLeft:"+isLeft+";mWidth:"+mWidth+";mHeight:"+mHeight);
		if(isLeft){
			layoutLeft();
		}else{
			layoutRight();
		}
	}
	/**
	 * Panel on the left: the strip is pinned to the parent's left edge and the side view to its
	 * right edge.
	 */
	private void layoutLeft(){
		removeAllViews();
		
		contentLayout = new LinearLayout(getContext());
		RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(19*mWidth/20, LayoutParams.FILL_PARENT);
		
		Logger.log(TAG, "left()");
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		contentLayout.setLayoutParams(params);
		contentLayout.setGravity(Gravity.CENTER);
		contentLayout.setBackgroundDrawable(createBackground());
		
		addView(contentLayout);
		leftView = new LeftView(getContext());
		leftView.setIsLeft(isLeft);
		params = new RelativeLayout.LayoutParams(mWidth / 20 + SPACE, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		leftView.setLayoutParams(params);

		addView(leftView);
	}
	/**
	 * Mirror image of layoutLeft: the strip is pinned right and the side view left.
	 */
	private void layoutRight(){
		removeAllViews();
		
		contentLayout = new LinearLayout(getContext());
		RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(19*mWidth/20, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		contentLayout.setLayoutParams(params);
		contentLayout.setGravity(Gravity.CENTER);
		contentLayout.setBackgroundDrawable(createBackground());
		addView(contentLayout);
		leftView = new LeftView(getContext());
		leftView.setIsLeft(isLeft);
		params = new RelativeLayout.LayoutParams(mWidth / 20 + SPACE, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftView.setLayoutParams(params);
		Logger.log(TAG, "right()");
		addView(leftView);
	}
	/**
	 * Returns a new drawable on each call, with a #2a2a2a fill, a 2-pixel white border and
	 * 10-pixel corners; these sizes are not scaled by sDpi.
	 */
	private Drawable createBackground(){
		int borderColor = Color.parseColor("#ffffff");
        int backgroundColor = Color.parseColor("#2a2a2a");
        int strokeWidth = 2;
        int roundRadius = 10;
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(backgroundColor);
        gd.setCornerRadius(roundRadius);
        gd.setStroke(strokeWidth, borderColor);
        return gd;
	}
}
