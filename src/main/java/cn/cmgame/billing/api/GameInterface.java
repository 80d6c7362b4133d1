/*
 * Groups the callback types a game passes into the SDK: the end of the launch splash with the
 * music choice, login and payment results carrying a code, an id and extra data, and exit confirm
 * or cancel.
 */
package cn.cmgame.billing.api;

/**
 * 游戏接入SDK使用的回调接口
 */
public class GameInterface {
	/**
	 * 启动画面结束时用户选择的音乐开关
	 */
	public static boolean isMusicEnabled;

	/**
	 * 启动画面播放完成
	 */
	public static interface ILaunchCallback {
		void onAnimationCompleted(boolean isMusicEnabled);
	}

	/**
	 * 登录结果
	 */
	public static interface ILoginCallback {
		void onResult(int resultCode, String userId, Object data);
	}

	/**
	 * 计费结果
	 */
	public static interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object data);
	}

	/**
	 * 退出确认
	 */
	public static interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}
}
