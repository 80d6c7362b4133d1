/*
 * Reads the SDK's app context, main-thread handler, content id and version, and answers network
 * questions (none, Wi-Fi or mobile, China Mobile data, secure pay, SMS) by combining NetworkUtil
 * checks on that one context.
 */
package cn.cmgame.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.cmgame.common.SdkBase;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.NetworkInfo;
import cn.cmgame.sdk.util.ResourceUtil;

/**
 * SDK的上下文、主线程Handler与终端网络状态
 */
public class DeviceInfo {

	public static Context getContext() {
		return SdkBase.getAppContext();
	}

	public static Handler getHandler() {
		Handler handler = SdkBase.getMainHandler();
		// When the SDK has no handler, a new one on the main looper is made, so the result is
		// never null.
		return handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	/**
	 * 内容ID（配置项 usr-tb-cid）
	 */
	public static String getContentId() {
		return ResourceUtil.getConfig("usr-tb-cid");
	}

	public static String getVersion() {
		return NetworkInfo.sdkVersion;
	}

	public static NetworkInfo.NetworkType getNetworkType() {
		Context context = getContext();
		// A null context reports NONE here, since isNetworkAvailable checks for null.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			return NetworkInfo.NetworkType.NONE;
		}
		return NetworkUtil.isWifi(context) ? NetworkInfo.NetworkType.WIFI : NetworkInfo.NetworkType.MOBILE;
	}

	/**
	 * 通过中国移动的移动数据网络（网关）联网
	 */
	public static boolean isGatewayNetwork() {
		Context context = getContext();
		// The short circuit matters: only a MOBILE result, which needs a non-null context, reaches
		// isCmccNetwork.
		return getNetworkType() == NetworkInfo.NetworkType.MOBILE && NetworkUtil.isCmccNetwork(context);
	}

	/**
	 * 配置了安全支付地址且有网络时，订购走安全支付接口，否则走短信
	 */
	public static boolean isSecurePayEnabled() {
		return !TextUtils.isEmpty(ResourceUtil.getConfig("usr-buy-security-url"))
				&& NetworkUtil.isNetworkAvailable(getContext());
	}

	/**
	 * 终端能发短信且SIM卡可用
	 */
	public static boolean isSmsAvailable() {
		Context context = getContext();
		return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				&& NetworkUtil.isSimReady(context);
	}
}
