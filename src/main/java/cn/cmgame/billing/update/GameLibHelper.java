/*
 * Runs a self-update check for three kinds of payload: the Java SDK package, the native so library
 * and the resources. init asks GameLibVersionAssist to check the local libraries asynchronously,
 * and each callback combines the local result with a stored update-state preference to decide
 * whether to ask the server. Each check method keeps a per-day limit in SharedPreferences, where a
 * flag key holds today's date key and a times key holds a counter capped at RETRY_LIMIT, and then
 * calls requestSelfUpdate on a new thread. When the server answers with updateflag "1",
 * downloadLib fetches the file into the app files directory, verifies it and reloads resources or
 * libraries by filename. Each download outcome is sent through reportUpdateEvent with a result
 * code and that type's current retry count.
 */
package cn.cmgame.billing.update;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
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
import cn.cmgame.update.GameLibVersionAssist;
import cn.cmgame.update.JavaLibAssist;
import cn.cmgame.update.SoLibAssist;

import com.ir.gc.CustomContentProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 游戏计费SDK更新辅助类，进行计费SDK的自检与更新
 *
 */
public class GameLibHelper {

  /**
   * Tag for most log lines here; the local-load progress messages use the "GameLibAssist" tag
   * instead.
   */
  public static final String TAG = "GameNewLibHelper";
  /** 更新每天检测请求次数的限制 */
  public static final int RETRY_LIMIT = 3;

  /**
   *  初始化
   *  监测包、资源、 so库更新
   * @param context
   */
  public static void init(final Context context) {
    // A null context returns at once, so none of the three checks runs.
    if (context == null) {
      return;
    }
    // One assist instance serves both asynchronous checks; their callbacks and checkResVersion
    // below run independently, in no fixed order.
    GameLibVersionAssist assist = new GameLibVersionAssist();
    assist.checkLibVersionAsync(new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // msg.obj must hold a Boolean with the local check result; a null or non-Boolean value
        // throws here.
        final boolean localResult = (Boolean) msg.obj;
        // This handler is given to loadingThread, so the remote SDK check runs only after local
        // loading signals that it is over.
        Handler handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.log("GameLibAssist", "Over###############:load local  over");
            // 尝试自检
            String dexState = PrefUtil.getString(context, "sdk_update_state");

            boolean updateState = false;
            // Any non-empty value other than "0" counts as a pending update; e.g. "2" sets
            // updateState true, while null, "" or "0" leave it false.
            if (!TextUtils.isEmpty(dexState) && !"0".equals(dexState)) {
              updateState = true;
            }
            Logger.log(TAG, "check sdk LocalResult--:" + localResult + ",updateState--:" + updateState);
            // The remote check is skipped only when an update is pending and the local check
            // returned false.
            if (!updateState || localResult) {
              Logger.log(TAG, "---do checkDatVersion---");
              checkSdkVersion(context);
            }
          }
        };
        // Content is cleared and the default library set before the load thread starts, the same
        // order downloadLib uses after a new SDK package arrives.
        JavaLibAssist.clearSdkContent(context);
        JavaLibAssist.setDefaultLib(context);
        Logger.log("GameLibAssist", "Begin###############:load local");
        JavaLibAssist.loadingThread(handler, context);

      }
    }, context, "AndGame.Sdk.Lib", Const.SDK_VERSION);

    // The same decision for the so library, made directly in the callback with no local loading
    // step and keyed on sdk_so_update_state.
    assist.checkLibVersionAsync(new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        final boolean localResult = (Boolean) msg.obj;
        // 尝试自检
        String soState = PrefUtil.getString(context, "sdk_so_update_state");
        boolean updateState = false;
        if (!TextUtils.isEmpty(soState) && !"0".equals(soState)) {
          updateState = true;
        }
        Logger.log(TAG, "check so LocalResult--:" + localResult + ",updateState--:" + updateState);
        if (!updateState || localResult) {
          Logger.log(TAG, "---do checkSoVersion---");
          checkSoVersion(context);
        }
      }
    }, context, "AndGame.SO.Lib", CustomContentProvider.getAgentVersion());

    // 检查资源更新
    checkResVersion(context);
  }

  /**
   *    检查SDK包更新
   * @param context 上下文
   */
  private static void checkSdkVersion(final Context context) {
    if (context == null) {
      return;
    }
    // 先检查当天是否已经尝试达到3次，若已达到，则不作任何处理
    String flagVersion = PrefUtil.getString(context, "check_sdk_version_flag");
    int times = 0;
    // A missing flag or one holding another day's date key means a new day, so the counter is
    // reset to "0" and the check goes on; the flag itself is written only when a request finishes.
    if (TextUtils.isEmpty(flagVersion) || !flagVersion.equals(LoginManager.getDateKey(true))) {
      // 由于每天首次要清零
      saveFlag(context, "check_sdk_version_times_", "0");
    } else {
      String retryKey = readValue(context, "check_sdk_version_times_");
      // With today's flag, a stored "3" reaches RETRY_LIMIT and stops checks for the rest of the
      // day, while "2" lets one more through; a non-numeric value throws NumberFormatException
      // here.
      times = !TextUtils.isEmpty(retryKey) ? Integer.valueOf(retryKey).intValue() : 0;
      if (times >= RETRY_LIMIT) {
        return;
      }
    }
    // 调用远程检查更新的地方
    new Thread() {
      @Override
      public void run() {
        // Type "1" with isSo false marks the SDK package request and selects the SDK counter in
        // the callbacks.
        requestSelfUpdate(context, Const.SDK_VERSION, "1", false);
      }

    }.start();
  }

  /**
   * 检查资源更新
   */
  private static void checkResVersion(final Context context) {
    // 先检查当天是否已经尝试达到3次，若已达到，则不作任何处理
    String flagResVersion = PrefUtil.getString(context, "check_res_version_flag");
    int times = 0;
    // Same daily gate as checkSdkVersion with resource keys; here context is not checked for null
    // first.
    if (TextUtils.isEmpty(flagResVersion) || !flagResVersion.equals(LoginManager.getDateKey(true))) {
      // 由于每天首次要清零
      saveFlag(context, "check_res_version_times_", "0");
    } else {
      String retryKey = readValue(context, "check_res_version_times_");
      times = !TextUtils.isEmpty(retryKey) ? Integer.valueOf(retryKey).intValue() : 0;
      if (times >= RETRY_LIMIT) {
        return;
      }
    }
    new Thread() {
      @Override
      public void run() {
        // Resource requests send type "3" with the resource version.
        requestSelfUpdate(context, ResourceUtil.RES_VERSION, "3", false);
      }
    }.start();
  }

  /**
   * 检查SO文件的更新
   */
  private static void checkSoVersion(final Context context) {
    // 先检查当天是否已经尝试达到3次，若已达到，则不作任何处理
    String flagVersion = PrefUtil.getString(context, "check_so_version_flag");
    int times = 0;
    if (TextUtils.isEmpty(flagVersion) || !flagVersion.equals(LoginManager.getDateKey(true))) {
      // 由于每天首次要清零
      saveFlag(context, "check_so_version_times_", "0");
    } else {
      String retryKey = readValue(context, "check_so_version_times_");
      times = !TextUtils.isEmpty(retryKey) ? Integer.valueOf(retryKey).intValue() : 0;
      if (times >= RETRY_LIMIT) {
        return;
      }
    }
    // 调用远程检查更新的地方
    new Thread() {
      @Override
      public void run() {
        String soVersion = "";
        // The agent version is read when the thread runs, and an empty or null value becomes "".
        if (!TextUtils.isEmpty(CustomContentProvider.getAgentVersion())) {
          soVersion = CustomContentProvider.getAgentVersion();
        }
        Logger.log(TAG, "soVersion---:" + soVersion);
        // The so check shares type "1" with the SDK check; isSo true is what makes the callbacks
        // update the so counter.
        requestSelfUpdate(context, soVersion, "1", true);
      }

    }.start();;
  }

  /**
   *    客户端向服务器请求自升级接口
   * @param context 上下文
   * @param currentVersion 当前版本
   * @param resId 更新类型（"1"：SDK包或SO文件，"3"：资源）
   * @param isSo 更新的是否是SO文件
   */
  private static void requestSelfUpdate(final Context context, final String currentVersion, final String resId,
      final boolean isSo) {
    try {
      // The version and type go into the constructor params, while getParams below builds a
      // separate set of channel, account and device fields.
      RequestParams params = new RequestParams();
      params.put("versionCode", currentVersion);
      params.put("type", resId);

      // cachedType keeps resId for the callbacks, which pick the counter to bump from it together
      // with isSo.
      final String cachedType = resId;
      new HttpRequest(params) {

        @Override
        public String getUrl() {
          return "http://drm.billing-service.example/egsb/verification/checkSdkUpdate";
        }

        @Override
        public String getMethod() {
          return "POST";
        }

        @Override
        public RequestParams getParams() {
          RequestParams par = new RequestParams();
          // Channel identifiers are added only when the billing core and its config both exist.
          if (BillingCore.getInstance() != null && BillingCore.getInstance().getConfig() != null) {
            par.put("cpId", BillingCore.getInstance().getConfig().get("usr-tb-cpid"));
            par.put("contentId", BillingCore.getInstance().getConfig().get("usr-tb-cid"));
            par.put("channelId", BillingCore.getInstance().getConfig().get("usr-tb-chid"));
          }
          if (BillingCore.getInstance() != null && LoginManager.getInstance() != null) {
            String account = LoginManager.getInstance().getLoginAccount();
            String accountcipher = null;
            // The login account is encrypted and then Base64-encoded before being sent as tel; if
            // UTF-8 encoding fails, accountcipher stays null and is still put.
            if (!TextUtils.isEmpty(account)) {
              try {
                accountcipher = Base64Util.encode(CryptoUtil.encrypt(account, "YOUR_ENCRYPTION_KEY")
                    .getBytes("UTF-8"));
              } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
              }
              par.put("tel", accountcipher);
            }
          }
          if (!TextUtils.isEmpty(Build.MODEL)) {
            par.put("model", Build.MODEL);
          }
          par.put("sdkSessionId", Const.SDK_SESSION_ID);
          par.put("networkType", NetworkUtil.getNetworkType(context) + "");
          String from = "0";
          par.put("from", from);
          return par;
        }

        @Override
        public void onSuccess(Object source) {
          // Success and failure both stamp today's date and bump the counter, so every finished
          // request counts toward the daily limit whether or not an update exists; after the third
          // one today, the next check returns early.
          if (cachedType == "3") {
            // 资源一天尝试3次
            saveFlag(context, "check_res_version_flag", LoginManager.getDateKey(true));
            bumpRetryTimes(context, "check_res_version_times_");
          } else {
            if (!isSo && cachedType == "1") {
              saveFlag(context, "check_sdk_version_flag", LoginManager.getDateKey(true));
              bumpRetryTimes(context, "check_sdk_version_times_");
            } else if (isSo && cachedType == "1") {
              saveFlag(context, "check_so_version_flag", LoginManager.getDateKey(true));
              bumpRetryTimes(context, "check_so_version_times_");
            }
          }
          if (source instanceof DataMap) {
            DataMap dm = (DataMap) source;
            String updateflag = dm.get("updateflag");
            // Only updateflag "1" starts a download; the server's currentversion is passed on as
            // the latest version for the reports.
            if ("1".equals(updateflag)) {
              // 需要下载更新包
              downloadLib(context, currentVersion, dm.get("currentversion"), dm.get("updateurl"),
                  dm.get("filename"));
            }
          }
        }

        @Override
        public void onFailure(String status, String exc) {
          // Failure does the same date and counter bookkeeping as success before logging the
          // status.
          if (cachedType == "3") {
            // 资源一天尝试3次
            saveFlag(context, "check_res_version_flag", LoginManager.getDateKey(true));
            bumpRetryTimes(context, "check_res_version_times_");
          } else {
            if (!isSo && cachedType == "1") {
              saveFlag(context, "check_sdk_version_flag", LoginManager.getDateKey(true));
              bumpRetryTimes(context, "check_sdk_version_times_");
            } else if (isSo && cachedType == "1") {
              saveFlag(context, "check_so_version_flag", LoginManager.getDateKey(true));
              bumpRetryTimes(context, "check_so_version_times_");
            }
          }
          Logger.d(TAG, "self update request failure=status=" + status + ",exc=" + exc, true);
        }
      }.execute();
    } catch (NullPointerException npe) {
      // Exceptions raised while building or starting the request are only printed and bump no
      // counter, so that attempt does not count toward the daily limit.
      npe.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 保存SharedPreferences值
   * @param context 上下文
   * @param key 键值
   * @param flag 保存的值
   */
  private static void saveFlag(Context context, String key, String flag) {
    PrefUtil.putString(context, key, flag);
  }

  /**
   * 读取SharedPreferences值
   * 
   * @param context 上下文
   * @param key 键值
   * @return 保存的值
   */
  private static String readValue(Context context, String key) {
    return PrefUtil.getString(context, key);
  }

  /**
   * 将指定键下记录的检查次数加一
   *
   * @param context 上下文
   * @param key 键值
   */
  private static void bumpRetryTimes(Context context, String key) {
    try {
      String keyTime = readValue(context, key);
      Logger.d("GameSDK", "check times=" + keyTime, true);
      // A missing value starts at "1" and "2" becomes "3"; a non-numeric value throws
      // NumberFormatException, caught below, leaving the stored value unchanged.
      String next = TextUtils.isEmpty(keyTime) ? "1" : String.valueOf(Integer.valueOf(keyTime)
          .intValue() + 1);
      saveFlag(context, key, next);
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    } catch (NumberFormatException nfe) {
      nfe.printStackTrace();
    }
  }

  /**
   * 下载更新包文件
   *
   * @param context 上下文
   * @param currentVersion 当前版本
   * @param latestVersion 最新版本
   * @param updateUrl 下载地址
   * @param filename 保存文件名
   */
  private static void downloadLib(final Context context, final String currentVersion,
      final String latestVersion, final String updateUrl, final String filename) {
    // The start time is taken before any check, so each report carries the elapsed time from this
    // point.
    final long startTime = System.currentTimeMillis();
    // The counter key is chosen from the filename so each report reads the retry count of the
    // matching update type.
    final String timesKey = retryTimesKey(filename);
    if (TextUtils.isEmpty(updateUrl) || TextUtils.isEmpty(filename)) {
      // An empty URL or filename is reported with code 10003 and no request is made.
      reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10003", timesKey);
      return;
    }
    Logger.log(TAG, "SDK_LIB url=" + updateUrl);

    new BinaryRequest() {
      @Override
      protected void onSuccess(byte[] responseBody, Header[] headers) {
        try {
          // A null context or response body is reported with 10004 and nothing is written.
          if (context == null || responseBody == null) {
            reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10004", timesKey);
            return;
          }
          File f = context.getFilesDir();
          if (f == null) {
            reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10002", timesKey);
            return;
          }
          // The server's filename is joined to the files directory; a name that resolves outside
          // it, such as "../x", is rejected with 10003.
          File target = new File(f.getAbsolutePath() + File.separator + filename);
          if (!isInsideDir(f, target)) {
            reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10003", timesKey);
            return;
          }
          Logger.log(TAG, "Size of new " + "SDK_LIB" + "=" + responseBody.length);
          // FileUtil.verify sets isValidate; a pass reports 10000 and a failure reports 10001, and
          // only the failing branch writes the body to target.
          boolean isValidate = FileUtil.verify(responseBody, filename);
          if (!isValidate) {
            reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10001", timesKey);
            // 记录下本次下载的数据
            FileUtil.writeFile(target, responseBody);
          } else {
            reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10000", timesKey);
          }

          // The reload steps below run whatever the verification result was.
          if (filename.contains("Android.Sdk.Res")) {
            ResourceUtil.reloadResources(context);
          }

          // Content is cleared for every downloaded type; only an SDK package filename also resets
          // the default library and reloads it, with a fresh Handler that takes no follow-up
          // action.
          JavaLibAssist.clearSdkContent(context);
          if (filename.contains("AndGame.Sdk.Lib")) {
            // 加载sdk包
            Logger.log("GameLibAssist", "Begin--------------------------:update");
            JavaLibAssist.setDefaultLib(context);
            JavaLibAssist.loadingThread(new Handler(), context);
          }
          // A so library that passed verification is updated through updateSoFromSdCard, and one
          // that failed goes through updateSoFromFiles.
          if (filename.contains("AndGame.SO.Lib") && isValidate) {
            SoLibAssist.updateSoFromSdCard(context, filename);

          } else if (filename.contains("AndGame.SO.Lib") && !isValidate) {
            SoLibAssist.updateSoFromFiles(context, filename);
          }
        } catch (NullPointerException npe) {
          npe.printStackTrace();
          // NullPointerException and other exceptions report 10007, while an IOException reports
          // 10006.
          reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10007", timesKey);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10006", timesKey);
        } catch (Exception e) {
          e.printStackTrace();
          reportUpdateEvent(context, startTime, currentVersion, latestVersion, "10007", timesKey);
        }
      }

      @Override
      public void onFailure(int statusCode, String exc) {
        // 请求超时时上报专用结果代码
        String httpStatus = String.valueOf(statusCode);
        // Status 0 with the exact message "请求超时！" is reported as 10005; any other failure reports
        // its status code as text, e.g. 404 gives "404".
        if (statusCode == 0) {
          if ("请求超时！".equals(exc)) {
            httpStatus = "10005";
          }
        }
        reportUpdateEvent(context, startTime, currentVersion, latestVersion, httpStatus, timesKey);
      }

      @Override
      public String getUrl() {
        // A URL that contains "http" is used as given; otherwise it is treated as a path and
        // appended to the fixed download host.
        String url = updateUrl.contains("http") ? updateUrl : "http://oss.billing-service.example/bnmcenter"
            + updateUrl;
        return url;
      }
    }.execute();
  }

  /**
   * 判断文件是否位于指定目录之内
   *
   * @param dir 目录
   * @param file 文件
   * @return 是否位于目录之内
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    // Canonical paths resolve "." and ".." segments and symbolic links before the comparison, so
    // the prefix test uses real locations.
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    // The trailing separator stops a sibling such as "files2" from matching base "files"; the
    // directory itself also fails, since its own path lacks that separator.
    return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  private static String retryTimesKey(String filename) {
    // Resource filenames are tested first, then so library names, and anything else, including
    // null, falls back to the SDK counter.
    if (filename != null && filename.contains("Android.Sdk.Res")) {
      return "check_res_version_times_";
    }
    if (filename != null && filename.contains("AndGame.SO.Lib")) {
      return "check_so_version_times_";
    }
    return "check_sdk_version_times_";
  }

  /**
   * 上报SDK更新的重要操作
   *
   * @param context 上下文
   * @param startTime 下载更新包文件起始时间
   * @param currentVersion 当前版本
   * @param latestVersion 最新版本
   * @param resultCode 结果代码
   * @param timesKey 所更新类型的重试次数键
   */
  public static void reportUpdateEvent(Context context, long startTime, String currentVersion,
      String latestVersion, String resultCode, String timesKey) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("eventType", "100");
    params.put("eventId", "SdkUpdate");

    int networkType = NetworkUtil.getNetworkType(context);
    int networkSubType = NetworkUtil.getNetworkSubType(context);
    // endTime gives the duration sent as updateTimes; e.g. a start of 1000 and an end of 4500 give
    // "3500" milliseconds.
    long endTime = System.currentTimeMillis();
    params.put("sdkSessionId", Const.SDK_SESSION_ID);
    params.put("startTime", new StringBuilder(String.valueOf(startTime)).toString());
    params.put("endTime", new StringBuilder(String.valueOf(System.currentTimeMillis())).toString());
    params.put("oldVersion", currentVersion);
    params.put("newVersion", latestVersion);
    params.put("networkType", new StringBuilder(String.valueOf(networkType)).toString());
    params.put("networkSubType", new StringBuilder(String.valueOf(networkSubType)).toString());
    // retryTimes is the stored counter read at report time, so it reflects the request that led to
    // this download.
    params.put("retryTimes", readValue(context, timesKey));
    params.put("updateTimes", new StringBuilder(String.valueOf(endTime - startTime)).toString());
    params.put("resultCode", resultCode);

    EventReporter.report(context, params, null);
  }
}
