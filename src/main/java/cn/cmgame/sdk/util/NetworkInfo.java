package cn.cmgame.sdk.util;

import cn.cmgame.common.SdkConstants;

/**
 * SDK运行期共享的版本与终端标识
 */
public class NetworkInfo {
	public static final String SDK_VERSION = SdkConstants.SDK_VERSION;
	public static String sdkVersion = SDK_VERSION;
	public static String buildId;
	public static String baseVersion;
	public static String deviceId;
	public static String imsi;
	public static String sessionId;
	public static String nonce;

	public static enum NetworkType {
		WIFI, MOBILE, NONE
	}
}
