/*
 * Callback whose onFailure does nothing unless a subclass overrides it.
 */
package cn.cmgame.sdk.callback;

/**
 * 只关心失败原因的回调
 */
public abstract class FailureCallback {

	public void onFailure(String cause) {
	}
}
