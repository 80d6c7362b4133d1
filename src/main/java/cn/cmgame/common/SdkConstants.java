/*
 * Shared SDK constants: validity states, an install-flag key, a 20-second timeout, and the version
 * taken from SdkBase.BUILD_ID.
 */
package cn.cmgame.common;

public class SdkConstants {
	public static final int STATE_INVALID=-1;
	public static final int STATE_VALID=1;
	
	public static final String INSTALL_FLAG_KEY="install_flag";//安装标记key

	public static final int TIMEOUT_MS = 20000;

	/**
	 * SDK版本（5位，与库文件名中的版本一致）
	 */
	public static final String SDK_VERSION = SdkBase.BUILD_ID;

}
