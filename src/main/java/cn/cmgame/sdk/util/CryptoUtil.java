package cn.cmgame.sdk.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加解密：AES/ECB/PKCS5Padding，密钥为密钥文本UTF-8字节的MD5。
 * 文本结果是密文的大写十六进制；decrypt接收这段十六进制文本的字节（Base64解码后的结果）。
 */
public class CryptoUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * 不带密钥的接口使用的内置密钥
	 */
	private static final String DEFAULT_KEY = "android_sdk";

	private static byte[] run(int mode, byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Md5Util.fromHex(Md5Util.md5(key.getBytes(UTF8))), "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("crypto failed", e);
		}
	}

	public static String encrypt(String text, String key) {
		return text == null ? null : Md5Util.toHex(run(Cipher.ENCRYPT_MODE, text.getBytes(UTF8), key));
	}

	public static String encrypt(String text) {
		return encrypt(text, DEFAULT_KEY);
	}

	/**
	 * Returns the raw cipher bytes.
	 */
	public static byte[] encrypt(byte[] data) {
		return data == null ? null : run(Cipher.ENCRYPT_MODE, data, DEFAULT_KEY);
	}

	/**
	 * Returns null when the input is not a cipher text of this key.
	 */
	public static String decryptWithKey(byte[] hexText, String key) {
		try {
			return new String(run(Cipher.DECRYPT_MODE, Md5Util.fromHex(new String(hexText, UTF8).trim()), key), UTF8);
		} catch (Exception e) {
			Logger.log("CryptoUtil", "decrypt failed: " + e);
			return null;
		}
	}

	public static String decrypt(byte[] hexText) {
		return decryptWithKey(hexText, DEFAULT_KEY);
	}
}
