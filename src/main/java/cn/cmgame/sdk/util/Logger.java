package cn.cmgame.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志、字符串格式化、号码校验等常用工具
 */
public class Logger {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	// 中国移动号段
	private static final Pattern CHINA_MOBILE = Pattern.compile("^(13[4-9]|147|15[0-27-9]|178|18[2-478]|198)\\d{8}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * The flag marks a message that must show at info level.
	 */
	public static void log(String tag, String msg, boolean important) {
		if (important) {
			Log.i(tag, String.valueOf(msg));
		} else {
			log(tag, msg);
		}
	}

	public static void d(Object tag, String msg, boolean important) {
		log(String.valueOf(tag), msg, important);
	}

	public static void debug(String tag, String msg) {
		log(tag, msg);
	}

	public static void debug(String tag, String msg, boolean important) {
		log(tag, msg, important);
	}

	public static void print(String tag, String msg, boolean important) {
		log(tag, msg, important);
	}

	public static void trace(String tag, String msg) {
		log(tag, msg);
	}

	public static void error(String tag, String msg, boolean important) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * 用参数依次替换{0}、{1}…，没有对应参数的占位符原样保留
	 */
	public static String format(String pattern, String[] args) {
		if (pattern == null) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(pattern);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int i = Integer.parseInt(m.group(1));
			String value = (args != null && i < args.length) ? String.valueOf(args[i]) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String format(String pattern) {
		return format(pattern, null);
	}

	/**
	 * 截取到最大长度，null返回空串
	 */
	public static String limit(String s, int maxLength) {
		if (s == null) {
			return "";
		}
		return s.length() > maxLength ? s.substring(0, maxLength) : s;
	}

	public static String fitLength(String s, int maxLength) {
		return limit(s, maxLength);
	}

	public static String getSerialNumber() {
		String serial = Build.SERIAL;
		return (serial == null || Build.UNKNOWN.equals(serial)) ? "" : serial;
	}

	/**
	 * 读取配置项的布尔值
	 */
	public static boolean isEnabled(String key) {
		return Boolean.parseBoolean(ResourceUtil.getConfig(key));
	}

	/**
	 * 11位手机号码
	 */
	public static boolean isMobileNumber(String s) {
		return s != null && MOBILE.matcher(s.trim()).matches();
	}

	public static boolean isValidPhone(String s) {
		return isMobileNumber(s);
	}

	/**
	 * 手机号码，允许空格、横线和+86前缀（如通讯录中的号码）
	 */
	public static boolean isPhoneNumber(String s) {
		if (s == null) {
			return false;
		}
		String n = s.replaceAll("[\\s-]", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		} else if (n.startsWith("86") && n.length() == 13) {
			n = n.substring(2);
		}
		return isMobileNumber(n);
	}

	/**
	 * 中国移动手机号码
	 */
	public static boolean isChinaMobileNumber(String s) {
		return s != null && CHINA_MOBILE.matcher(s.trim()).matches();
	}

	public static boolean isRestrictedMobile(String s) {
		return isChinaMobileNumber(s);
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	public static boolean isValidEmail(String s) {
		return isEmail(s);
	}

	/**
	 * 用浏览器打开链接
	 */
	public static void openUrl(Context context, String url) {
		if (context == null || TextUtils.isEmpty(url)) {
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			log("Logger", "openUrl failed: " + url + " " + e);
		}
	}

	public static void openLink(Context context, String url) {
		openUrl(context, url);
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap bytesToBitmap(byte[] data) {
		return (data == null || data.length == 0) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
