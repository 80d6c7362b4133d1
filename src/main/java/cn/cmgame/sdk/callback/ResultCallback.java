/*
 * One boolean guard per pair marks a forward in progress; finally clears it even when the callee
 * throws, so a later call forwards again.
 */
package cn.cmgame.sdk.callback;

/**
 * 异步请求的结果回调。onSuccess与onResult、onFailure与onError是同一结果的两个名字：
 * 调用任一个，子类覆盖的那一个都会收到。未覆盖的方法转给它的同名方法，
 * 两个都未覆盖时什么也不做（转发中的再次调用直接返回，不会无限递归）。
 */
public abstract class ResultCallback {
	private boolean forwardingSuccess;
	private boolean forwardingFailure;

	/**
	 * With only onResult overridden, onSuccess sets the flag and calls it; with neither
	 * overridden, onResult sees the flag and returns, ending the chain.
	 */
	public void onSuccess(Object result) {
		if (!forwardingSuccess) {
			forwardingSuccess = true;
			try {
				onResult(result);
			} finally {
				forwardingSuccess = false;
			}
		}
	}

	public void onResult(Object result) {
		if (!forwardingSuccess) {
			forwardingSuccess = true;
			try {
				onSuccess(result);
			} finally {
				forwardingSuccess = false;
			}
		}
	}

	public void onFailure(String code, String message) {
		if (!forwardingFailure) {
			forwardingFailure = true;
			try {
				onError(code, message);
			} finally {
				forwardingFailure = false;
			}
		}
	}

	public void onError(String code, String message) {
		if (!forwardingFailure) {
			forwardingFailure = true;
			try {
				onFailure(code, message);
			} finally {
				forwardingFailure = false;
			}
		}
	}
}
