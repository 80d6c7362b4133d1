package cn.cmgame.sdk.util;

import java.nio.charset.Charset;

/**
 * 文本的MD5摘要，小写十六进制
 */
public class DigestUtil {

	public static String digest(String text) {
		return Md5Util.md5((text == null ? "" : text).getBytes(Charset.forName("UTF-8"))).toLowerCase();
	}
}
