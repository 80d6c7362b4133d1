/*
 * Two-outcome callback: onSuccess receives result text, onFailure the message.
 */
package cn.cmgame.sdk.callback;

/**
 * 成功时返回一段文本（如服务器消息），失败时返回原因
 */
public interface LoginRuleCallback {

	void onSuccess(String result);

	void onFailure(String message);
}
