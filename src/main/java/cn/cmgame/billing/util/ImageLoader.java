package cn.cmgame.billing.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.cmgame.common.SdkBase;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.BitmapRequest;
import cn.cmgame.sdk.util.Logger;

import org.apache.http.Header;

import java.io.InputStream;

/**
 * An image (a bitmap with its size), and the loaders that make one: the SDK's images by name, the
 * host's logos in its assets, and downloads, which reach their callback on the main thread.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	/** The activity StartView runs in; its assets hold the host's logos. */
	public static Activity sActivity;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Bitmap bitmap;

	public ImageLoader(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	/**
	 * The SDK's image of this name, scaled to the screen density or at its own pixel size; null
	 * when there is none.
	 */
	public static ImageLoader load(Context ctx, String name, boolean scaled) {
		Bitmap bitmap = ResourceUtil.decode(ctx, name, scaled);
		return bitmap == null ? null : new ImageLoader(bitmap);
	}

	/**
	 * The host's image name.png from its assets folder, or null when it has none.
	 */
	public static ImageLoader loadAsset(String name) {
		Context ctx = sActivity != null ? sActivity : SdkBase.getAppContext();
		InputStream in = null;
		try {
			in = ctx != null ? ctx.getAssets().open(name + ".png")
					: ImageLoader.class.getClassLoader().getResourceAsStream("assets/" + name + ".png");
			Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new ImageLoader(bitmap);
		} catch (Exception e) {
			Logger.log(TAG, "no asset " + name + ": " + e);
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Downloads the image; the callback gets the Bitmap, or a failure, on the main thread. The
	 * image comes later, so nothing is returned.
	 */
	public static ImageLoader load(String url, ResultCallback callback) {
		loadImage(url, callback);
		return null;
	}

	public static void loadImage(final String url, final ResultCallback callback) {
		if (TextUtils.isEmpty(url)) {
			deliver(callback, null, "图片地址为空");
			return;
		}
		new BitmapRequest(SdkBase.getAppContext(), mainHandler) {
			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Header[] headers) {
				deliver(callback, bitmap, bitmap == null ? "图片解析失败" : null);
			}

			@Override
			public void onFailure(String message) {
				Logger.log(TAG, "load " + url + " failed: " + message);
				deliver(callback, null, message);
			}
		}.execute();
	}

	private static void deliver(final ResultCallback callback, final Bitmap bitmap, final String error) {
		if (callback == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					callback.onSuccess(bitmap);
				} else {
					callback.onFailure("-2", error);
				}
			}
		});
	}
}
