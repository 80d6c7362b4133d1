package cn.cmgame.sdk.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;

import org.apache.http.Header;

/**
 * GET of an image: a 2xx reply that decodes goes to onBitmapLoaded with the reply headers, anything
 * else to onFailure. Callbacks run on the given handler, or on the main thread.
 */
public abstract class BitmapRequest {
	private final Context context;
	private final Handler handler;

	public BitmapRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public String getUrl() {
		return null;
	}

	public void onBitmapLoaded(Bitmap bitmap, Header[] headers) {
	}

	public void onFailure(String message) {
	}

	public void execute() {
		final String url = getUrl();
		HttpRequest.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final HttpRequest.Reply reply = HttpRequest.send(url, "GET", null, null, null);
					final Bitmap bitmap = reply.status >= 200 && reply.status < 300
							? BitmapFactory.decodeByteArray(reply.body, 0, reply.body.length) : null;
					HttpRequest.deliver(handler, new Runnable() {
						@Override
						public void run() {
							if (bitmap != null) {
								onBitmapLoaded(bitmap, reply.headers);
							} else {
								onFailure(HttpRequest.MSG_FAILED);
							}
						}
					});
				} catch (final IOException e) {
					HttpRequest.deliver(handler, new Runnable() {
						@Override
						public void run() {
							onFailure(HttpRequest.failureMessage(e, context));
						}
					});
				}
			}
		});
	}
}
