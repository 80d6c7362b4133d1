/*
 * Checks for newer SDK and resource packages on background threads, downloads a reported update
 * into the app's files directory, and reports each download outcome as an event. Each check
 * compares its stored flag with LoginManager.getDateKey(true). When they differ it resets that
 * check's counter; when they match it skips once the counter reaches MAX_RETRY_TIMES.
 * requestUpdateCheck posts the version with a type, "1" for SDK or "3" for resources. On success
 * it stamps the flag, increments the counter and, if the response reports an update, calls
 * downloadSdkLib, whose every branch ends in reportUpdateEvent with its own result code.
 */
package cn.cmgame.billing.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.ResourceUtil;
import cn.cmgame.device.EventReporter;
import cn.cmgame.sdk.http.BinaryRequest;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.network.NetworkUtil;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.CryptoUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.FileUtil;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.PrefUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class SdkUpdateChecker {
	/**
	 * Caps successful checks per date key. For example, if the stored flag equals the current key
	 * and the counter reads "3", the check returns without starting a thread.
	 */
	public static final int MAX_RETRY_TIMES = 3;
	public static final String TAG = "GameLibHelper";

	public static void checkUpdates(final Context context) {
		checkSdkVersion(context);
		checkResVersion(context);
	}

	private static void checkSdkVersion(final Context context) {
		String flag = PrefUtil.getString(context, "check_sdk_version_flag");
		// The flag is written only in onSuccess, so a date key that differs from the stored flag
		// resets the counter to "0" and the check goes ahead.
		if (TextUtils.isEmpty(flag) || !flag.equals(LoginManager.getDateKey(true))) {
			saveSetting(context, "check_sdk_version_times_", "0");
		} else {
			String checkTimes = getSetting(context, "check_sdk_version_times_");
			int times = 0;
			if (!TextUtils.isEmpty(checkTimes)) {
				times = Integer.valueOf(checkTimes);
			}
			if (times >= MAX_RETRY_TIMES) {
				return;
			}
		}
		// The request runs on its own thread so the caller of checkUpdates is not blocked.
		new Thread() {
			public void run() {
				requestUpdateCheck(context, Const.SDK_VERSION, "1");
			}
		}.start();
	}

	private static void checkResVersion(final Context context) {
		String flag = PrefUtil.getString(context, "check_res_version_flag");
		if (TextUtils.isEmpty(flag) || !flag.equals(LoginManager.getDateKey(true))) {
			saveSetting(context, "check_res_version_times_", "0");
		} else {
			String checkTimes = getSetting(context, "check_res_version_times_");
			int times = 0;
			if (!TextUtils.isEmpty(checkTimes)) {
				times = Integer.valueOf(checkTimes);
			}
			if (times >= MAX_RETRY_TIMES) {
				return;
			}
		}

		new Thread() {
			public void run() {
				requestUpdateCheck(context, ResourceUtil.RES_VERSION, "3");
			}
		}.start();
	}

	/**
	 * versionCode and type go into the constructor's params; getParams below builds a separate
	 * parameter set.
	 */
	private static void requestUpdateCheck(final Context context, final String versionCode, final String type) {
		try {
			RequestParams params = new RequestParams();
			params.put("versionCode", versionCode);
			params.put("type", type);
			new HttpRequest(params) {

				@Override
				public String getUrl() {
					return "http://drm.gamesdk.example/egsb/verification/checkSdkUpdate";
				}

				@Override
				public String getMethod() {
					return "POST";
				}

				@Override
				public RequestParams getParams() {
					RequestParams params = new RequestParams();
					// cpId, contentId and channelId are added only when BillingCore has an
					// instance with user info.
					if (BillingCore.getInstance() != null && BillingCore.getInstance().getUserInfo() != null) {
						params.put("cpId", BillingCore.getInstance().getUserInfo().get("usr-tb-cpid"));
						params.put("contentId", BillingCore.getInstance().getUserInfo().get("usr-tb-cid"));
						params.put("channelId", BillingCore.getInstance().getUserInfo().get("usr-tb-chid"));
					}
					if (BillingCore.getInstance() != null && null != LoginManager.getInstance()) {
						String tel = LoginManager.getInstance().getPhoneNumber();
						if (!TextUtils.isEmpty(tel)) {
							String base64Tel = null;
							try {
								// The phone number is encrypted with CryptoUtil, and its UTF-8
								// bytes are Base64-encoded. If the encoding throws, null is put as
								// tel.
								base64Tel = Base64Util.encode(CryptoUtil.encrypt(tel, "android_sdk").getBytes("UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							params.put("tel", base64Tel);
						}
					}
					if (!TextUtils.isEmpty(Build.MODEL)) {
						params.put("model", Build.MODEL);
					}
					// 添加手机业务流水字段 sdkSessionId
					params.put("sdkSessionId", Const.SDK_SESSION_ID);
					params.put("networkType", NetworkUtil.getNetworkType(context) + "");
					params.put("from", "0");
					return params;
				}

				@Override
				public void onSuccess(Object obj) {
					// Stamping the flag before incrementing means the counter only counts
					// successful responses made under the current date key.
					if (type == "3") {
						PrefUtil.putString(context, "check_res_version_flag", LoginManager.getDateKey(true));
						incrementCheckTimes(context, "check_res_version_times_");
					} else {
						PrefUtil.putString(context, "check_sdk_version_flag", LoginManager.getDateKey(true));
						incrementCheckTimes(context, "check_sdk_version_times_");
					}

					if (obj instanceof DataMap) {
						DataMap datamap = (DataMap) obj;

						// A download starts only when updateflag is exactly "1". The checked
						// versionCode becomes oldVersion and the response's currentversion becomes
						// newVersion.
						if ("1".equals(datamap.get("updateflag"))) {
							downloadSdkLib(context, versionCode, datamap.get("currentversion"), datamap.get("updateurl"), datamap.get("filename"));
						}
					}
				}

				@Override
				public void onFailure(String status, String obj) {
					// A failure is only logged and changes neither the flag nor the counter, so it
					// does not use up one of the checks.
					Logger.debug(TAG, "self update request failure=" + "status=" + status + ",exc=" + obj, true);

				}

			}.execute();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveSetting(Context context, String setting, String value) {
		PrefUtil.putString(context, setting, value);
	}

	private static String getSetting(Context context, String setting) {
		return PrefUtil.getString(context, setting);
	}

	/**
	 * Canonicalizes both paths and requires the target to sit strictly below the directory. For
	 * example, with base /d, "x" resolves to /d/x and is accepted, while "../x" resolves to /x and
	 * "." resolves to /d itself, and both fail the prefix test and throw.
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		File base = dir.getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Increments the counter: an empty value becomes "1" and "2" becomes "3". A non-numeric value
	 * throws NumberFormatException, which is caught, and the stored value is left unchanged.
	 */
	private static void incrementCheckTimes(Context context, String key) {
		try {
			String times = getSetting(context, key);
			Logger.debug("GameSDK", "check times=" + times, true);
			saveSetting(context, key,
					TextUtils.isEmpty(times) ? "1" : String.valueOf(Integer.valueOf(times) +
					1));
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private static void downloadSdkLib(final Context context, final String oldVersion, final String newVersion, final String url, final String fileName) {

		// Taken before any request, so the elapsed time reported in updateTimes covers the whole
		// download.
		final long startTime = System.currentTimeMillis();
		// A missing url or fileName skips the request and reports a result code at once.
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName)) {
			Logger.trace("GameLibHelper", "SDK_LIB url=" + url);
			new BinaryRequest(BillingCore.getAppContext(), BillingCore.getHandler()) {

				@Override
				protected void onSuccess(byte[] binary, Header[] headers) {
					try {
						if (context != null && binary != null) {
							File dir = context.getFilesDir();

							String reportSdk = null;
							if (dir == null) {
								reportSdk = "10002";
								reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);
								return;
							}
							// An IOException from resolveInDir skips the write and is reported by
							// the IOException catch below.
							File target = resolveInDir(dir, fileName);
							Logger.trace(TAG, "Size of new SDK_LIB=" + binary.length);
							// When the bytes are already up to date, the write is skipped.
							// Otherwise the event is reported before writeFile, so an exception
							// thrown by the write sends a second event from the matching catch.
							if (FileUtil.isUpToDate(binary, fileName)) {
								reportSdk = "10000";
								reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);
							} else {
								reportSdk = "10001";
								reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);
								FileUtil.writeFile(target, binary);
							}

							// The resource refresh runs for any fileName containing
							// "Android.Sdk.Res", even when no new bytes were written.
							if (fileName.contains("Android.Sdk.Res")) {
								ResourceUtil.onResourcesUpdated(context);
							}
						} else {
							String reportSdk = "10004";
							reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						String reportSdk = "10007";
						reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);

					} catch (IOException e) {
						e.printStackTrace();
						String reportSdk = "10006";
						reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);
					} catch (Exception e) {
						e.printStackTrace();
						String reportSdk = "10007";
						reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);
					}

				}

				@Override
				public void onFailure(int errorCode, String exc) {
					// The error code itself becomes the result code. The one exception is code 0
					// with the timeout message, which is mapped to a fixed code.
					String reportSdk = errorCode + "";
					if (errorCode == 0 && "请求超时！".equals(exc)) {
						reportSdk = "10005";
					}
					reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);
				}

				@Override
				public String getUrl() {
					// A url containing "http" anywhere is used as is; any other url is treated as
					// a path and appended to a fixed host.
					return url.contains("http") ? url : "http://oss.gamesdk.example/bnmcenter" + url;
				}
			}.execute();
		} else {
			String reportSdk = "10003";
			reportUpdateEvent(context, startTime, oldVersion, newVersion, reportSdk);
		}

	}

	/**
	 * 上报事件
	 * 
	 * @param context
	 * @param startTime
	 * @param oldVersion
	 * @param newVersion
	 * @param reportSdk_lib
	 */
	public static void reportUpdateEvent(Context context, long startTime, String oldVersion, String newVersion, String reportSdk_lib) {
		// The event is sent through EventReporter under eventType "100" and eventId "SdkUpdate".
		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("eventType", "100");
		eventMap.put("eventId", "SdkUpdate");
		// 添加sdk_lib相关信息
		int networkType = NetworkUtil.getNetworkType(context);
		int networkSubType = NetworkUtil.getNetworkSubType(context);
		// updateTimes is endTime minus startTime in milliseconds; for example, a start of 1000 and
		// an end of 3500 gives "2500". The endTime field is read from a separate clock call, so it
		// can differ slightly from this value.
		long endTime = System.currentTimeMillis();
		eventMap.put("sdkSessionId", Const.SDK_SESSION_ID);
		eventMap.put("startTime", startTime + "");
		eventMap.put("endTime", System.currentTimeMillis() + "");
		eventMap.put("oldVersion", oldVersion);
		eventMap.put("newVersion", newVersion);
		eventMap.put("networkType", networkType + "");
		eventMap.put("networkSubType", networkSubType + "");
		// retryTimes always comes from the SDK counter, even when the event is for a resource
		// download.
		eventMap.put("retryTimes", getSetting(context, "check_sdk_version_times_"));
		eventMap.put("updateTimes", (endTime - startTime) + "");
		eventMap.put("resultCode", reportSdk_lib);
		EventReporter.reportEvent(context, eventMap, null);
	}



}
