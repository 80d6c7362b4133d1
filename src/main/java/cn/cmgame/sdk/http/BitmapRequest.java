package cn.cmgame.sdk.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import org.apache.http.Header;

/**
 * GET of an image: a 2xx reply that decodes goes to onBitmapLoaded with the reply headers, anything
 * else to onFailure. Callbacks run on the given handler, or on the main thread.
 */
public abstract class BitmapRequest extends BinaryRequest {

	public BitmapRequest(Context context, Handler handler) {
		super(context, handler);
	}

	public void onBitmapLoaded(Bitmap bitmap, Header[] headers) {
	}

	public void onFailure(String message) {
	}

	@Override
	protected void onSuccess(byte[] body, Header[] headers) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
		if (bitmap != null) {
			onBitmapLoaded(bitmap, headers);
		} else {
			onFailure(HttpRequest.MSG_FAILED);
		}
	}

	@Override
	public void onFailure(int code, String message) {
		onFailure(message);
	}
}
