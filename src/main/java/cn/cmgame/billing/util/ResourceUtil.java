package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.cmgame.common.SdkBase;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's images, looked up by name among the app's drawables and kept once decoded.
 */
public class ResourceUtil {
	/** Version of the image pack, sent with the resource update check (type "3"). */
	public static String RES_VERSION = SdkBase.BUILD_ID;

	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * The bitmap of the drawable with this name, or null when there is none or it is not a bitmap
	 * (a state list, for example).
	 */
	public static synchronized Bitmap getBitmap(Context ctx, String name) {
		Bitmap bitmap = cache.get(name);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = decode(ctx, name, true);
			cache.put(name, bitmap);
		}
		return bitmap;
	}

	/**
	 * Decodes the drawable; scaled to the screen density as Android does, or at its own pixel size.
	 */
	static Bitmap decode(Context ctx, String name, boolean scaled) {
		if (ctx == null) {
			ctx = SdkBase.getAppContext();
		}
		if (ctx == null || name == null) {
			return null;
		}
		int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
		if (id == 0) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = scaled;
		return BitmapFactory.decodeResource(ctx.getResources(), id, opts);
	}

	/** A new image pack was downloaded: images are decoded again on their next use. */
	public static synchronized void reloadResources(Context ctx) {
		cache.clear();
	}

	public static void onResourcesUpdated(Context ctx) {
		reloadResources(ctx);
	}
}
