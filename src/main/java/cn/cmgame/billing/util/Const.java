package cn.cmgame.billing.util;

import cn.cmgame.common.SdkConstants;

/**
 * 计费模块共用的常量与运行期取值
 */
public class Const {
	public static final String SDK_VERSION = SdkConstants.SDK_VERSION;
	public static String sdkVersion = SDK_VERSION;
	/**
	 * 本次运行的会话ID，随更新请求与事件上报
	 */
	public static final String SDK_SESSION_ID = Long.toString(System.currentTimeMillis(), 36);

	/**
	 * Set at run time: the encrypted IMSI and the app's package name, and values derived from them.
	 */
	public static String encryptedImsi = "";
	public static String packageName = "";
	public static String randomCode = "";
	public static String pushPackageId = "";
	/**
	 * Suffixes of per-user preference keys. A key is written under one suffix and read under
	 * another (e.g. login_rules_ by PREF_SUFFIX, appId and encryptedImsi), so whoever sets
	 * encryptedImsi sets these to the same value.
	 */
	public static String appId = "";
	public static String PREF_SUFFIX = "";
	public static String KEY_SUFFIX = "";
	public static String LIMIT_KEY_SUFFIX = "";
	public static String cacheKeySuffix = "";
	public static String PUSH_KEY_SUFFIX = "";

	/**
	 * 公告“七天内不再显示”的关闭时间，写入与读取是同一个键
	 */
	public static final String ANNOUNCE_HIDE_TIME_KEY = "announce_hide_time";
	public static final String entertainment = ANNOUNCE_HIDE_TIME_KEY;

	/**
	 * 服务器文本中的换行标记
	 */
	public static final String LINE_BREAK_MARK = "\\n";
	public static final String LINE_SEPARATOR = LINE_BREAK_MARK;

	/**
	 * 一天的毫秒数（调用处与毫秒时间比较）
	 */
	public static final int MINUTE_PER_DAY = 24 * 60 * 60 * 1000;
	/**
	 * 图片验证码有效期：5分钟
	 */
	public static final int PIC_CODE_VALID_TIME = 5 * 60 * 1000;
	/**
	 * 本地用户信息的有效期：1天
	 */
	public static final int USER_INFO_EXPIRE_TIME = MINUTE_PER_DAY;

	/**
	 * 短信验证码：提交过于频繁时服务器消息中含有的文字，及发送次数超限的状态码
	 */
	public static final String ERROR_TOO_FREQUENT = "频繁";
	public static final String STATUS_SMS_LIMIT = "201260";

	/**
	 * 退出时是否检查待安装的更新
	 */
	public static boolean UPDATE_ENABLED = true;
}
