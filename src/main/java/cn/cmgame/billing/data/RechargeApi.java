/*
 * Wraps the recharge endpoints (deposit options, card, point and cash recharge, charge policy,
 * restriction count) as HttpRequest subclasses that hand DataMap results to a ResultCallback. It
 * also keeps static UI state, a single RechargeWindow and the Button it uses, and shows toasts for
 * known recharge error codes. A lazily created singleton holds the card-market config.
 * refreshMarketConfig reads that config from PrefUtil, refetching it on a background thread at
 * most once per LoginManager date key. refreshCardMarket stores the response and then reloads it
 * through loadLocalMarketConfig. Events are reported with eventType "11".
 */
package cn.cmgame.billing.data;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;

import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.RechargeWindow;
import cn.cmgame.device.EventReporter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.CryptoUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.DataMapSerializer;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class RechargeApi {
    /**
     * Created lazily by getInstance without locking, so this code assumes it is first reached from
     * a single thread.
     */
    public static RechargeApi instance;
    private static RechargeWindow rechargeWindow;
    private static Button rechargeButton;
    private DataMap marketConfig;

    public static RechargeApi getInstance() {
        if (instance == null) {
            instance = new RechargeApi();
        }
        return instance;
    }

    /**
     * POSTs with no parameters. When there is no callback, or the body is not a DataMap, the
     * result falls back to the base HttpRequest handlers.
     */
    public static void queryDepositOptions(final ResultCallback callback) {
        new HttpRequest() {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/otherPay/queryDepositOption";
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public void onSuccess(Object responseBody) {
                if (callback != null && responseBody instanceof DataMap) {
                    DataMap dataMap = (DataMap) responseBody;
                    callback.onSuccess(dataMap);
                } else {
                    super.onSuccess(responseBody);
                }
            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    callback.onFailure(code, message);
                } else {
                    super.onFailure(code, message);
                }
            }
        }.execute();
    }

    /**
     * The account name is encrypted and Base64-encoded only when it is non-empty and accountType
     * is "3". The card password is encrypted whenever it is non-empty; a null or empty one is sent
     * as given. vcode is always sent empty for card recharge.
     */
    public static void rechargeByCard(String uid, String ub, boolean isLocalAccount, String accountName, String accountType, String receiveSmsPhone, String cardPassword, final ResultCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("ub", ub);
        requestParams.put("isLocalAccount", String.valueOf(isLocalAccount));
        // Only account type "3" sends the account name encrypted
        requestParams.put("accountName", (TextUtils.isEmpty(accountName) || !"3".equals(accountType)) ? accountName : Base64Util.encode(CryptoUtil.encrypt(accountName, "android_sdk").getBytes()));
        requestParams.put("accountType", String.valueOf(accountType));
        requestParams.put("vcode", "");
        // The phone parameter is added only when a number is given, and then always encrypted.
        if (!TextUtils.isEmpty(receiveSmsPhone)) {
            requestParams.put("receiveSmsPhone", Base64Util.encode(CryptoUtil.encrypt(receiveSmsPhone, "android_sdk").getBytes()));
        }
        requestParams.put("cardPassword", TextUtils.isEmpty(cardPassword) ? cardPassword : Base64Util.encode(CryptoUtil.encrypt(cardPassword, "android_sdk").getBytes()));
        new HttpRequest(requestParams) {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/otherPay/cardRecharge";
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public void onSuccess(Object responseBody) {
                if (callback != null && responseBody instanceof DataMap) {
                    DataMap dataMap = (DataMap) responseBody;
                    callback.onSuccess(dataMap);
                } else {
                    super.onSuccess(responseBody);
                }
            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        }.execute();
    }

    /**
     * Same parameter rules as rechargeByCard, except that the caller's vcode is passed through and
     * no phone number is sent.
     */
    public static void rechargeByPoint(String uid, String ub, boolean isLocalAccount, String accountName, String accountType, String vcode, String cardPassword, final ResultCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("ub", ub);
        requestParams.put("isLocalAccount", String.valueOf(isLocalAccount));
        requestParams.put("accountName", (TextUtils.isEmpty(accountName) || !"3".equals(accountType)) ? accountName : Base64Util.encode(CryptoUtil.encrypt(accountName, "android_sdk").getBytes()));
        requestParams.put("accountType", String.valueOf(accountType));
        requestParams.put("vcode", vcode);
        requestParams.put("cardPassword", TextUtils.isEmpty(cardPassword) ? cardPassword : Base64Util.encode(CryptoUtil.encrypt(cardPassword, "android_sdk").getBytes()));
        new HttpRequest(requestParams) {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/otherPay/pointRecharge";
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public void onSuccess(Object responseBody) {
                if (callback != null && responseBody instanceof DataMap) {
                    DataMap dataMap = (DataMap) responseBody;
                    callback.onSuccess(dataMap);
                } else {
                    super.onSuccess(responseBody);
                }
            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        }.execute();
    }

    /**
     * Sends the point amount with a fixed "cs" of "1"; no password or verification code is
     * involved.
     */
    public static void rechargeByCash(String uid, String ub, boolean isLocalAccount, String accountName, String accountType, String rechargePoint, final ResultCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("ub", ub);
        requestParams.put("isLocalAccount", String.valueOf(isLocalAccount));
        requestParams.put("accountName", (TextUtils.isEmpty(accountName) || !"3".equals(accountType)) ? accountName : Base64Util.encode(CryptoUtil.encrypt(accountName, "android_sdk").getBytes()));
        requestParams.put("accountType", String.valueOf(accountType));
        requestParams.put("rechargePoint", rechargePoint);
        requestParams.put("cs", "1");
        new HttpRequest(requestParams) {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/otherPay/cashRecharge";
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public void onSuccess(Object responseBody) {
                if (callback != null && responseBody instanceof DataMap) {
                    DataMap dataMap = (DataMap) responseBody;
                    // Only the "cashrechargeresponse" child reaches the callback; it can be null
                    // when the server omits it.
                    callback.onSuccess(dataMap.getChild("cashrechargeresponse"));
                } else {
                    super.onSuccess(responseBody);
                }
            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        }.execute();
    }

    /**
     * Shows a toast only for the listed codes: card already used, wrong image verification code,
     * wrong card password, too many wrong passwords today, or account not registered. Any other
     * code shows nothing.
     */
    public static void showRechargeError(Context context, String code, String message) {
        if ("201225".equals(code)) {
            ToastUtil.show(context, "点数充值卡已被使用！");
        } else if ("1007".equals(code)) {
            ToastUtil.show(context, "图形验证码不正确");
        } else if ("200091".equals(code) || "200108".equals(code) || "201228".equals(code)) {
            ToastUtil.show(context, "你输入的卡密码不正确，请重新输入！");
        } else if ("1012".equals(code)) {
            ToastUtil.show(context, "您输入的卡密码错误已超过限制次数，当日不能再使用卡密方式充值功能！");
        } else if ("201004".equals(code) || "1010".equals(code) || "1011".equals(code)) {
            ToastUtil.show(context, "该账户未注册");
        }
    }

    public static void showRechargeWindow(Context context) {
        // The window is built once, with the context and button current at that moment; later
        // calls reuse it, and setRechargeButton keeps its button in step.
        if (rechargeWindow == null) {
            rechargeWindow = new RechargeWindow(context, null, getRechargeButton());
        }
        rechargeWindow.setActive(true);
        rechargeWindow.start();
    }

    /**
     * Stores the button even before any window exists, so a window created later picks it up
     * through getRechargeButton.
     */
    public static void setRechargeButton(Button rechargeButton) {
        RechargeApi.rechargeButton = rechargeButton;
        if (rechargeWindow != null) {
            rechargeWindow.setButton(rechargeButton);
        }
    }

    public static Button getRechargeButton() {
        return rechargeButton;
    }

    /**
     * orderMoney, rechargePrice and versionType are sent as "ms", "deposit" and "gameType"; both
     * outcomes are logged before the callback is called.
     */
    public static void queryChargePolicy(String orderMoney, String rechargePrice, String versionType, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("ms", orderMoney);
        params.put("deposit", rechargePrice);
        params.put("gameType", versionType);
        new HttpRequest(params) {
            @Override
            public String getUrl() {
                return "http://wap.billing.example:7758/normandie/getChargePolicy";
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public void onSuccess(Object responseBody) {
                Logger.log(this.TAG, "responseBody:onSuccess" + responseBody);
                if (callback != null && (responseBody instanceof DataMap)) {
                    callback.onSuccess(responseBody);
                } else {
                    super.onSuccess(responseBody);
                }
            }

            @Override
            public void onFailure(String code, String message) {
                Logger.log(this.TAG, "onFailure" + code + ":message:" + message);
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        }.execute();
    }

    /**
     * Queries the restriction count for the given uid and ub and hands the DataMap on unchanged.
     */
    public static void queryRestrictNum(String uid, String ub, final ResultCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("ub", ub);
        new HttpRequest(requestParams) {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/otherPay/queryRestrictNum";
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public void onSuccess(Object responseBody) {
                if (callback != null && (responseBody instanceof DataMap)) {
                    callback.onSuccess(responseBody);
                } else {
                    super.onSuccess(responseBody);
                }
            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        }.execute();
    }

    /**
     * Runs on the thread started by refreshMarketConfig; config and preference keys are all
     * suffixed with Const.cacheKeySuffix.
     */
    private static void refreshCardMarket(final Context context, String uid, String ub) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        requestParams.put("ub", ub);
        requestParams.put("channelId", BillingCore.getInstance().getConfig().get("usr-tb-chid"));
        requestParams.put("contentId", BillingCore.getInstance().getConfig().get("usr-tb-cid"));
        new HttpRequest(requestParams) {
            @Override
            public String getUrl() {
                return "http://drm.billing.example/egsb/market/queryCardMarket";
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public void onFailure(String code, String message) {
                // A failure does not save the date key, so the next refreshMarketConfig call tries
                // again.
                Logger.d("GameRecharge", "update recharge market fail", true);
            }

            @Override
            public void onSuccess(Object responseBody) {
                if (responseBody instanceof DataMap) {
                    DataMap dataMap = (DataMap) responseBody;
                    DataMap marketConfigMap = dataMap.getChild("paycardmarket");
                    // The date is recorded before the body is checked, so an empty market still
                    // counts as today's fetch and blocks further requests until the date key
                    // changes.
                    PrefUtil.putString(context, "last_get_market_config_" + Const.cacheKeySuffix, LoginManager.getDateKey(true));
                    // A missing or leaf "paycardmarket" clears the stored config; the in-memory
                    // config is left as it was.
                    if (marketConfigMap == null || marketConfigMap.isLeaf()) {
                        PrefUtil.remove(context, "local_market_config_" + Const.cacheKeySuffix);
                        return;
                    }
                    // The whole response is serialized, not just the "paycardmarket" child, and
                    // then parsed back into the singleton.
                    PrefUtil.putString(context, "local_market_config_" + Const.cacheKeySuffix, DataMapSerializer.serialize(dataMap, true));
                    RechargeApi.getInstance().loadLocalMarketConfig(context);
                }
            }
        }.execute();
    }

    /**
     * Does nothing unless BillingCore and its config exist. Uses the secondary user info first,
     * then the primary one, and returns when neither is logged in.
     */
    public static void refreshMarketConfig(final Context context) {
        if (BillingCore.getInstance() != null && BillingCore.getInstance().getConfig() != null) {
            final DataMap userInfo = LoginManager.getInstance().getUserInfo();
            DataMap mainUserInfo = LoginManager.getInstance().getSecondaryUserInfo();
            if (mainUserInfo == null) {
                if (userInfo != null) {
                    mainUserInfo = LoginManager.getInstance().getUserInfo();
                } else {
                    return;
                }
            }
            final String uid = mainUserInfo.get("uid");
            final String ub = mainUserInfo.get("ub");
            // The market config is fetched from the server at most once per date key
            String marketLastRefreshDate = PrefUtil.getString(context, "last_get_market_config_" + Const.cacheKeySuffix);
            String currentDate = LoginManager.getDateKey(true);
            // When a refetch starts, the local config is not loaded here; refreshCardMarket loads
            // it once the response arrives.
            if (TextUtils.isEmpty(marketLastRefreshDate) || !marketLastRefreshDate.equals(currentDate)) {
                new Thread() {
                    public void run() {
                        RechargeApi.refreshCardMarket(context, uid, ub);
                    }
                }.start();
                return;
            }
            getInstance().loadLocalMarketConfig(context);
        }
    }

    /**
     * An empty preference or a string that DataMapSerializer cannot parse leaves the current
     * config unchanged.
     */
    public void loadLocalMarketConfig(Context context) {
        String marketLocalConfig = PrefUtil.getString(context, "local_market_config_" + Const.cacheKeySuffix);
        if (!TextUtils.isEmpty(marketLocalConfig)) {
            DataMap userMarket = DataMapSerializer.parse(marketLocalConfig);
            if (userMarket != null) {
                setMarketConfig(userMarket);
            }
        }
    }

    /**
     * Null or empty fields are sent as empty strings, so each recharge event carries the same six
     * keys.
     */
    public static void reportRecharge(Context context, String eventId, String rechargeMode, String rechargePolicy, String rechargeAccount, String rechargePoint) {
        Map<String, String> map = new HashMap<>();
        map.put("eventType", "11");
        map.put("eventId", eventId);
        map.put("rechargeMode", TextUtils.isEmpty(rechargeMode) ? "" : rechargeMode);
        map.put("rechargeAccount", TextUtils.isEmpty(rechargeAccount) ? "" : rechargeAccount);
        map.put("rechargePolicy", TextUtils.isEmpty(rechargePolicy) ? "" : rechargePolicy);
        map.put("rechargePoint", TextUtils.isEmpty(rechargePoint) ? "" : rechargePoint);
        EventReporter.report(context, map, null);
    }

    public void setMarketConfig(DataMap marketConfig) {
        this.marketConfig = marketConfig;
    }

    public DataMap getMarketConfig() {
        return this.marketConfig;
    }
}
