package cn.cmgame.sdk.util;

/**
 * 字符串工具，实现见Logger
 */
public class StringUtil {

	public static String format(Object pattern, String[] args) {
		return Logger.format(pattern == null ? null : pattern.toString(), args);
	}

	public static boolean isPhoneNumber(String s) {
		return Logger.isPhoneNumber(s);
	}
}
