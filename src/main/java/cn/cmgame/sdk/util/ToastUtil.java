package cn.cmgame.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

/**
 * 提示框（总在主线程显示）、彩色文字与图片处理
 */
public class ToastUtil {

	/**
	 * message is a String or a string resource id.
	 */
	public static void show(Activity activity, Object message, int duration) {
		post(activity, message, duration);
	}

	private static void post(final Context context, final Object message, final int duration) {
		if (context == null || message == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (message instanceof Integer) {
					Toast.makeText(context, (Integer) message, duration).show();
				} else {
					Toast.makeText(context, message.toString(), duration).show();
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	public static void show(Context context, String message) {
		post(context, message, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String message) {
		post(context, message, Toast.LENGTH_SHORT);
	}

	public static void showShort(Context context, int resId) {
		post(context, resId, Toast.LENGTH_SHORT);
	}

	public static void showToastRes(Context context, Object resId) {
		post(context, resId, Toast.LENGTH_SHORT);
	}

	public static String formatColorText(String text, String color, boolean bold, boolean underline) {
		return HtmlUtil.buildColoredText(text, color, bold, underline);
	}

	public static String formatColoredText(String text, int color, boolean bold, boolean underline) {
		return HtmlUtil.buildColoredText(text, String.format("#%06X", color & 0xFFFFFF), bold, underline);
	}

	public static String highlight(String text, String color, boolean bold, boolean underline) {
		return HtmlUtil.buildColoredText(text, color, bold, underline);
	}

	public static String toColoredHtml(String text, String color, boolean bold, boolean underline) {
		return HtmlUtil.buildColoredText(text, color, bold, underline);
	}

	/**
	 * 圆角矩形背景
	 */
	public static Drawable createBackground(int strokeWidth, int strokeColor, int radius, int fillColor) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(fillColor);
		d.setStroke(strokeWidth, strokeColor);
		d.setCornerRadius(radius);
		return d;
	}

	/**
	 * 裁成圆形头像
	 */
	public static Bitmap toAvatarBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}

	public static Bitmap processAvatar(Context context, Bitmap bitmap) {
		return toAvatarBitmap(context, bitmap);
	}

	/**
	 * 缩小到不超过屏幕宽度的一半，保持宽高比
	 */
	public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null || context == null) {
			return bitmap;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int max = Math.max(1, Math.min(dm.widthPixels, dm.heightPixels) / 2);
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest <= max) {
			return bitmap;
		}
		float scale = (float) max / longest;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}
}
