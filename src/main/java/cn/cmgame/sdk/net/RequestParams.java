package cn.cmgame.sdk.net;

/**
 * The same parameters as cn.cmgame.sdk.http.RequestParams, under the package some callers import.
 */
public class RequestParams extends cn.cmgame.sdk.http.RequestParams {
}
