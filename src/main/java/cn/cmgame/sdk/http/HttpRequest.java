/*
 * execute merges parameters from several sources, adds signing headers when asked, decides whether
 * parameters travel in the query or the body, and hands the prepared request to a shared daemon
 * thread pool. send performs one blocking exchange and packs status, body and headers into a
 * Reply, and deliver posts the outcome to the main thread. The static helpers rewriteUrl, submit,
 * send, deliver and failureMessage are also used by BinaryRequest, so both share one pool and one
 * timeout. Error codes are "-2" for transport or setup failures, "-1" for an unparsable body,
 * otherwise the server's own code.
 */
package cn.cmgame.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.cmgame.common.SdkBase;
import cn.cmgame.common.SdkConstants;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.protocol.ProtocolKeys.ResponseKeys;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.FileUtil;
import cn.cmgame.sdk.util.JsonUtil;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Base of the SDK's HTTP calls. execute() gathers the request on the calling thread, sends it on a
 * worker thread and delivers every callback on the main thread. A reply goes to
 * onResponse(int, byte[], Header[]); by default a 2xx body is parsed (JSON when it starts with '{',
 * else the XML envelope) and its status (or hret) decides between onResponse(Object) and onError.
 * Forwarding: onResponse(Object) to onResult to onSuccess, onError to onFailure, getHttpMethod to
 * getMethod.
 */
public abstract class HttpRequest {
	public static final String TAG = "HttpRequest";
	static final String MSG_FAILED = "请求失败，请稍后重试！";
	static final String MSG_TIMEOUT = "请求超时！";
	static final String MSG_NO_NETWORK = "找不到可用网络，请设置网络后重试！";

	/**
	 * Threads are created as needed and reused; being daemons, pending requests do not keep the
	 * process alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "sdk-http");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * url and method are set only by the three-argument constructor; otherwise subclasses supply
	 * them through getUrl and getMethod.
	 */
	private String url;
	private String method;
	private RequestParams params;
	/**
	 * Used only to choose a failure message; when null, failureMessage falls back to the SDK's app
	 * context.
	 */
	private Context context;

	public HttpRequest() {
	}

	public HttpRequest(RequestParams params) {
		this.params = params;
	}

	public HttpRequest(String url, boolean post, RequestParams params) {
		this.url = url;
		this.method = post ? "POST" : "GET";
		this.params = params;
	}

	public HttpRequest(Context context, DataMap config) {
		this(context, config, null);
	}

	public HttpRequest(Context context, DataMap config, RequestParams params) {
		this.context = context;
		this.params = params;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return "";
	}

	public String getMethod() {
		return method == null ? "GET" : method;
	}

	public String getHttpMethod() {
		return getMethod();
	}

	/** A non-null body is sent as text/xml and the parameters move to the query string. */
	public String getBody() {
		return null;
	}

	public RequestParams getParams() {
		return null;
	}

	public RequestParams getExtraParams() {
		return null;
	}

	public boolean needsSignature() {
		return false;
	}

	public String signature() {
		return null;
	}

	public String key() {
		return null;
	}

	public String getAppKey() {
		return null;
	}

	public String getAppSecret() {
		return null;
	}

	public String getUserId() {
		return null;
	}

	public String getUserUb() {
		return null;
	}

	public boolean needsEncryption() {
		return false;
	}

	public boolean needsCompression() {
		return false;
	}

	public void execute() {
		try {
			final String httpMethod = getHttpMethod().toUpperCase();
			final String body = getBody();
			// Later sources win: a key from getExtraParams replaces the same key from the
			// constructor params while keeping its first position.
			RequestParams wire = new RequestParams();
			wire.putAll(params);
			wire.putAll(getParams());
			wire.putAll(getExtraParams());
			// userId and ub are added only for a non-empty user id; a null ub goes out as an empty
			// value.
			if (!TextUtils.isEmpty(getUserId())) {
				wire.put("userId", getUserId());
				wire.put("ub", getUserUb());
			}
			// Rewritten before signing, so the signed path is that of the URL actually requested.
			String target = rewriteUrl(getUrl());
			final List<Header> headers = new ArrayList<Header>();
			if (needsSignature()) {
				headers.add(new BasicHeader(key(), getAppKey()));
				// Signs the merged parameters in their sorted, unencoded form, before they are
				// encoded into the URL.
				headers.add(new BasicHeader(signature(), sign(httpMethod, new URL(target).getPath(), wire, getAppSecret())));
			}
			// Parameters go in the query for GET and whenever a raw body fills the request body; a
			// POST without a body sends them form-encoded as the payload instead, and a GET
			// without a body sends no payload.
			final boolean inQuery = "GET".equals(httpMethod) || body != null;
			if (inQuery && !wire.isEmpty()) {
				target += (target.contains("?") ? "&" : "?") + wire.encode();
			}
			final String finalUrl = target;
			final byte[] payload = body != null ? body.getBytes(StandardCharsets.UTF_8)
					: inQuery ? null : wire.encode().getBytes(StandardCharsets.UTF_8);
			final String type = body != null ? "text/xml; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8";
			Logger.log(TAG, httpMethod + " " + finalUrl);
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final Reply reply = send(finalUrl, httpMethod, payload, type, headers);
						deliver(null, new Runnable() {
							@Override
							public void run() {
								onResponse(reply.status, reply.body, reply.headers);
							}
						});
					} catch (final IOException e) {
						Logger.log(TAG, "request failed: " + finalUrl + " " + e);
						deliver(null, new Runnable() {
							@Override
							public void run() {
								// A timeout, or an error while no network is up, gets its own
								// message; any other IOException gets the generic one.
								onError("-2", failureMessage(e, context));
							}
						});
					}
				}
			});
		} catch (final Exception e) {
			Logger.log(TAG, "request not sent: " + e);
			deliver(null, new Runnable() {
				@Override
				public void run() {
					onError("-2", MSG_FAILED);
				}
			});
		}
	}

	/** Called on the main thread for every HTTP reply; body is never null. */
	public void onResponse(int status, byte[] body, Header[] headers) {
		// A 404, for example, ends in onError("-2", MSG_FAILED) without looking at the body.
		if (status < 200 || status >= 300) {
			onError("-2", MSG_FAILED);
		} else {
			parseResponse(body);
		}
	}

	/**
	 * A request with a raw body gets the trimmed reply bytes unparsed. Otherwise the reply is parsed
	 * and its status (or hret) checked: absent, "200000" or "0" is success.
	 */
	public void parseResponse(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (getBody() != null) {
			onResponse((Object) text.getBytes(StandardCharsets.UTF_8));
			return;
		}
		DataMap map = null;
		try {
			// Bare ampersands are escaped before XML parsing; a parser exception leaves map null,
			// which then becomes onError("-1").
			map = text.startsWith("{") ? JsonUtil.parse(text) : XmlParser.parse(text.replace("&", "&amp;"));
		} catch (Exception e) {
			Logger.log(TAG, "parse failed: " + e);
		}
		if (map == null) {
			onError("-1", MSG_FAILED);
			return;
		}
		String code = map.get(ResponseKeys.STATUS);
		if (TextUtils.isEmpty(code)) {
			code = map.get(ResponseKeys.HRET);
		}
		// A status of 200000, or no status but an hret of 0, succeeds; a status of 1001 calls
		// onError with 1001 and the reply's message.
		if (TextUtils.isEmpty(code) || "200000".equals(code) || "0".equals(code)) {
			onResponse((Object) map);
		} else {
			onError(code, map.get(ResponseKeys.MESSAGE));
		}
	}

	public void onResponse(Object result) {
		onResult(result);
	}

	public void onResult(Object result) {
		onSuccess(result);
	}

	public void onSuccess(Object result) {
		Logger.log(TAG, "onSuccess: " + result);
	}

	public void onError(String code, String message) {
		onFailure(code, message);
	}

	public void onFailure(String code, String message) {
		Logger.log(TAG, "onFailure: " + code + " " + message);
	}

	/**
	 * The one URL rewrite: when gc_server_url is set, its scheme, host and port replace those of
	 * url; path and query stay.
	 */
	public static String rewriteUrl(String url) {
		String server = ResourceUtil.getConfig("gc_server_url");
		if (TextUtils.isEmpty(server) || url == null || !url.contains("://")) {
			return url;
		}
		int start = url.indexOf("://") + 3;
		int end = start;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		server = server.trim();
		return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + url.substring(end);
	}

	/** Base64 of HMAC-SHA1(secret, METHOD&path&sorted k=v pairs). */
	static String sign(String method, String path, RequestParams params, String secret) throws Exception {
		// For POST, path /pay and params {b=2, a=1}, the signed text is POST&/pay&a=1&b=2.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String base = method + "&" + path + "&" + params.sorted();
		return Base64Util.encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
	}

	/** Runs r on the given handler, or on the main thread. */
	static void deliver(Handler handler, Runnable r) {
		(handler != null ? handler : new Handler(Looper.getMainLooper())).post(r);
	}

	static void submit(Runnable r) {
		EXECUTOR.execute(r);
	}

	/**
	 * The timeout test comes first, so a timeout with no network still reads as a timeout; errors
	 * from the network check are ignored and give the generic message.
	 */
	static String failureMessage(IOException e, Context context) {
		if (e instanceof SocketTimeoutException) {
			return MSG_TIMEOUT;
		}
		try {
			Context c = context != null ? context : SdkBase.getAppContext();
			if (c != null && !NetworkUtil.isNetworkAvailable(c)) {
				return MSG_NO_NETWORK;
			}
		} catch (Exception ignored) {
		}
		return MSG_FAILED;
	}

	static final class Reply {
		int status;
		byte[] body;
		Header[] headers;
	}

	/** One blocking exchange with the SDK timeout; the caller has passed url through rewriteUrl. */
	static Reply send(String url, String method, byte[] payload, String type, List<Header> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(SdkConstants.TIMEOUT_MS);
			conn.setReadTimeout(SdkConstants.TIMEOUT_MS);
			conn.setRequestMethod(method);
			if (headers != null) {
				for (Header h : headers) {
					conn.setRequestProperty(h.getName(), h.getValue());
				}
			}
			if (payload != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				OutputStream out = conn.getOutputStream();
				out.write(payload);
				out.close();
			}
			Reply reply = new Reply();
			reply.status = conn.getResponseCode();
			// Statuses of 400 and above read the error stream, which may be null; the empty array
			// then keeps body non-null for onResponse.
			InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream();
			reply.body = in == null ? new byte[0] : FileUtil.readAll(in);
			FileUtil.close(in);
			List<Header> list = new ArrayList<Header>();
			// The entry with a null key holds the status line and is skipped.
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null) {
					for (String v : e.getValue()) {
						list.add(new BasicHeader(e.getKey(), v));
					}
				}
			}
			reply.headers = list.toArray(new Header[list.size()]);
			return reply;
		} finally {
			// Runs even when a read throws; the IOException still reaches the caller.
			conn.disconnect();
		}
	}
}
