package cn.cmgame.sdk.util;

/**
 * 更新模块使用的日志名，实现见Logger
 */
public class LogUtil extends Logger {

	public static void printLog(String tag, String msg, boolean important) {
		print(tag, msg, important);
	}
}
