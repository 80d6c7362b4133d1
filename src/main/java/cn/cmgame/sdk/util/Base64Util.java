package cn.cmgame.sdk.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 标准Base64（RFC 4648，不换行），文本按UTF-8编码
 */
public class Base64Util {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encode(byte[] data) {
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String encode(String text) {
		return text == null ? null : encode(text.getBytes(UTF8));
	}

	public static String encodeText(String text) {
		return encode(text);
	}

	public static byte[] decode(String text) {
		return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
	}
}
