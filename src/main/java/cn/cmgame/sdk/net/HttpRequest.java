package cn.cmgame.sdk.net;

/**
 * The same request as cn.cmgame.sdk.http.HttpRequest, under the package some callers import.
 */
public abstract class HttpRequest extends cn.cmgame.sdk.http.HttpRequest {

	public HttpRequest(RequestParams params) {
		super(params);
	}
}
