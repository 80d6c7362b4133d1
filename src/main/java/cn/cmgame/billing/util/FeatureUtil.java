package cn.cmgame.billing.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Feature switches and game sharing: the share text comes from the service (gameShare), else from
 * the config, and each share hands it to another app by intent.
 */
public class FeatureUtil {
	private static final String TAG = "FeatureUtil";
	public static final int PLATFORM_SINA = 0, PLATFORM_WEIXIN = 1, PLATFORM_QQ = 2;
	private static final String[] PLATFORM_PACKAGES = { "com.sina.weibo", "com.tencent.mm",
			"com.tencent.mobileqq" };
	/** The SDK's folder on external storage; it may hold <cid>.png to share. */
	public static final String SHARE_IMAGE_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/Download/data/cn.cmgame.sdk";
	private static final String SHARE_URL = "http://drm.gameportal.example/egsb/recommendGame/gameShare";

	/** The gameShare node the service gave, null until it has been fetched. */
	private static DataMap shareData;
	private static DataMap switches;

	public static String formatDay(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
	}

	/**
	 * game_name, share_content and share_link from the service's share data, else from the config.
	 */
	public static String getConfigString(Context ctx, String key) {
		String field = "game_name".equals(key) ? "name" : "share_content".equals(key) ? "shareContent"
				: "share_link".equals(key) ? "gameDetailUrl" : key;
		String value = shareData != null ? shareData.get(field) : null;
		return TextUtils.isEmpty(value) ? ResourceUtil.getConfig(key) : value;
	}

	/** The app's label. */
	public static String getDefaultGameName(Context ctx) {
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}

	/** The version code of the platform's app, 0 when it is not installed. */
	public static int getPlatformVersion(Context ctx, int platform) {
		try {
			return ctx.getPackageManager().getPackageInfo(PLATFORM_PACKAGES[platform], 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isPlatformEnabled(Context ctx, int platform) {
		return getPlatformVersion(ctx, platform) > 0;
	}

	/** A switch is on unless the service turned it off ("0"). */
	private static boolean isSwitchOn(String name) {
		return switches == null || !"0".equals(switches.get(name));
	}

	public static boolean isGameShareEnabled(Context ctx) {
		return isSwitchOn("gameShare");
	}

	public static boolean isOnlineServiceEnabled(Context ctx) {
		return isSwitchOn("serviceOnline");
	}

	/** The exit menu is a row of three, share included, when sharing is on. */
	public static boolean isHorizontalMenu(Context ctx) {
		return isGameShareEnabled(ctx);
	}

	/** The music choice of the splash. */
	public static boolean isSoundEnabled(Context ctx) {
		return GameInterface.isMusicEnabled;
	}

	/** True while the share data has still to be fetched with loadShareData. */
	public static boolean needsShareData(Context ctx) {
		return shareData == null;
	}

	public static boolean isShareDataRequired(Context ctx) {
		return needsShareData(ctx);
	}

	public static boolean isShareDataLoaded(Context ctx) {
		return !needsShareData(ctx);
	}

	/**
	 * Fetches the share data (gameShare: name, logo, gameId, shareContent, gameDetailUrl) and the
	 * feature switches (switchConfig: gameShare, serviceOnline, magnet) of this game.
	 */
	public static void loadShareData(Context ctx, final ResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("cpId", ResourceUtil.getConfig("usr-tb-cpid"));
		params.put("contentId", ResourceUtil.getConfig("usr-tb-cid"));
		params.put("channelId", ResourceUtil.getConfig("usr-tb-chid"));
		new HttpRequest(params) {
			@Override
			public String getUrl() {
				return SHARE_URL;
			}

			@Override
			public void onSuccess(Object data) {
				DataMap share = ((DataMap) data).getChild("gameShare");
				if (share == null) {
					onFailure("-1", "分享数据为空");
					return;
				}
				switches = ((DataMap) data).getChild("switchConfig");
				shareData = share;
				callback.onSuccess(share);
			}

			@Override
			public void onFailure(String code, String message) {
				Logger.log(TAG, "share data failed: " + code + " " + message);
				callback.onFailure(code, message);
			}
		}.execute();
	}

	public static Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static void shareBySms(Context ctx, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		start(ctx, intent);
	}

	public static void shareToQq(Context ctx, String text) {
		send(ctx, PLATFORM_QQ, text, null);
	}

	public static void shareToWeixinFriend(Context ctx, String text) {
		send(ctx, PLATFORM_WEIXIN, text, null);
	}

	public static void shareToWeixinTimeline(Context ctx, String text, Uri image) {
		send(ctx, PLATFORM_WEIXIN, text, image);
	}

	public static void shareWithImage(Context ctx, String text, Uri image, int platform) {
		send(ctx, platform, text, image);
	}

	private static void send(Context ctx, int platform, String text, Uri image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(image != null ? "image/*" : "text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (image != null) {
			intent.putExtra(Intent.EXTRA_STREAM, image);
		}
		intent.setPackage(PLATFORM_PACKAGES[platform]);
		start(ctx, intent);
	}

	private static void start(Context ctx, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(ctx, "没有可用于分享的应用");
		}
	}
}
