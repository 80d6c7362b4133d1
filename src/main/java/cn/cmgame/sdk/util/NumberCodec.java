package cn.cmgame.sdk.util;

import java.nio.charset.Charset;
import java.util.Random;

/**
 * 数字压缩编码（62进制 0-9A-Za-z）与本地文件内容编码
 */
public class NumberCodec {
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Random RANDOM = new Random();

	/**
	 * 62进制，左侧补'0'到width位
	 */
	public static String encode(Long value, int width) {
		StringBuilder sb = new StringBuilder();
		long v = value == null ? 0 : Math.abs(value);
		do {
			sb.insert(0, DIGITS.charAt((int) (v % 62)));
			v /= 62;
		} while (v > 0);
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * 纯数字的设备号（如IMEI）压缩为62进制，其余原样返回
	 */
	public static String encodeId(String id) {
		if (id != null && id.matches("\\d{1,18}")) {
			return encode(Long.valueOf(id), 0);
		}
		return id;
	}

	/**
	 * length位随机数字
	 */
	public static String generateCode(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * 本地标记文件的内容编码（UTF-8字节的十六进制），FileUtil.readFile读出时还原
	 */
	public static String encode(String text) {
		return text == null ? "" : Md5Util.toHex(text.getBytes(UTF8));
	}

	static String decode(String encoded) {
		return new String(Md5Util.fromHex(encoded), UTF8);
	}
}
