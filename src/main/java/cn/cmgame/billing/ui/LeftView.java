/*
 * Draws a filled dark triangle with light edge lines as an arrow. Its tip sits at mid-height on
 * one side, and its base spans the middle quarter of the opposite edge. isLeft picks which side
 * holds the tip, and it can be set before the view is drawn.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LeftView extends View {
	private boolean isLeft;
	Paint paint = new Paint();

	public LeftView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LeftView(Context context) {
		super(context);

	}

	public void setIsLeft(boolean isLeft) {
		this.isLeft = isLeft;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.parseColor("#2a2a2a"));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		// When isLeft is true, the tip is on the right edge and the base is on the left. For
		// example, a height of 80 gives a tip at y 40 and a base from y 30 to y 50, all by integer
		// division.
		if (isLeft) {
			path.moveTo(getWidth(), getHeight() / 2);
			path.lineTo(0, getHeight() * 3 / 8);
			path.lineTo(0, getHeight() * 5 / 8);
			path.close();
			canvas.drawPath(path, paint);
		// Only the two sides from the tip to the base ends are stroked over the fill. The base
		// edge is not stroked. The color is reset at the start of each draw, so the light color
		// left over here does not carry into the next fill.
		paint.setColor(Color.parseColor("#f0f0f0"));
			paint.setStrokeWidth(2);
			canvas.drawLine(getWidth(), getHeight() / 2, 0, getHeight() * 3 / 8, paint);
			canvas.drawLine(getWidth(), getHeight() / 2, 0, getHeight() * 5 / 8, paint);
		} else {
			path.moveTo(0, getHeight() / 2);
			path.lineTo(getWidth(), getHeight() * 3 / 8);
			path.lineTo(getWidth(), getHeight() * 5 / 8);
			path.close();
			canvas.drawPath(path, paint);
			paint.setColor(Color.parseColor("#f0f0f0"));
			paint.setStrokeWidth(2);
			canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() * 3 / 8, paint);
			canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() * 5 / 8, paint);
		}
	}

}
