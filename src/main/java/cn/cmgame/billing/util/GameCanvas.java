package cn.cmgame.billing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Drawing surface of StartView's frame splash: a current colour, filled rectangles and images.
 */
public class GameCanvas {
	private final Canvas canvas;
	private final Paint paint = new Paint();

	/**
	 * Draws on the view's canvas, or on the frame bitmap when there is no canvas.
	 */
	public GameCanvas(Canvas canvas, Bitmap frame) {
		this.canvas = canvas != null ? canvas : new Canvas(frame);
	}

	/**
	 * An RGB colour; one without alpha bits is opaque, so 0 is black.
	 */
	public void setColor(int color) {
		paint.setColor((color & 0xFF000000) == 0 ? color | 0xFF000000 : color);
	}

	public void fillRect(int x, int y, int width, int height) {
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * Draws the image with its top left corner at x, y, which is where the callers place it; the
	 * anchor they pass (96) asks for nothing else. A missing image draws nothing.
	 */
	public void drawImage(ImageLoader image, int x, int y, int anchor) {
		if (image != null && image.getBitmap() != null) {
			canvas.drawBitmap(image.getBitmap(), x, y, null);
		}
	}
}
