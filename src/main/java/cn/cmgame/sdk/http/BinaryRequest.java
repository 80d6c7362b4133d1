package cn.cmgame.sdk.http;

import android.content.Context;
import android.os.Handler;

import cn.cmgame.sdk.util.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;

/**
 * Plain GET of raw bytes (downloads). A 2xx reply goes to onSuccess, anything else to onFailure
 * with the HTTP status, a timeout to onFailure(0, "请求超时！"). Callbacks run on the given handler,
 * or on the main thread.
 */
public abstract class BinaryRequest {
	private final Context context;
	private final Handler handler;

	public BinaryRequest() {
		this(null, null);
	}

	public BinaryRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public String getUrl() {
		return null;
	}

	protected void onSuccess(byte[] body, Header[] headers) {
	}

	public void onFailure(int code, String message) {
		Logger.log(HttpRequest.TAG, "download failed: " + code + " " + message);
	}

	public void execute() {
		final String url = HttpRequest.rewriteUrl(getUrl());
		HttpRequest.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final HttpRequest.Reply reply = HttpRequest.send(url, "GET", null, null, null);
					HttpRequest.deliver(handler, new Runnable() {
						@Override
						public void run() {
							if (reply.status >= 200 && reply.status < 300) {
								onSuccess(reply.body, reply.headers);
							} else {
								onFailure(reply.status, HttpRequest.MSG_FAILED);
							}
						}
					});
				} catch (final IOException e) {
					HttpRequest.deliver(handler, new Runnable() {
						@Override
						public void run() {
							onFailure(e instanceof SocketTimeoutException ? 0 : -2, HttpRequest.failureMessage(e, context));
						}
					});
				}
			}
		});
	}
}
