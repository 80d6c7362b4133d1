/*
 * Gathers the billing module's network calls as static methods. Most of them pass their arguments
 * unchanged to SdkApi, either building request strings or starting verification, charge, subscribe
 * and query calls whose results come back through the given callbacks. Three refresh methods fetch
 * charge, login and config rules, skipping the request when the stored date key matches today's
 * key, and keep the fetched body and that key in preferences under names ending in
 * Const.PREF_SUFFIX. They hand the parsed rules to BillingCore, LoginManager and
 * GamePackageManager, and the config refresh runs only after BillingCore holds charge and login
 * rules. Two methods post HTTP requests themselves and map the response status onto the caller's
 * callback.
 */
package cn.cmgame.billing.data;

import android.content.Context;
import android.text.TextUtils;

import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.api.DeviceInfo;
import cn.cmgame.sdk.api.SdkApi;
import cn.cmgame.sdk.api.SdkApi.PicVerifyCallback;
import cn.cmgame.sdk.api.SdkApi.SessionCallback;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.DataParser;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.PrefUtil;

import org.apache.http.Header;

/**
 * 该类是计费模块api管理类
 */
public class BillingApi {
    /**
     * Only this status value counts as success in buildPropsUsage; queryPaymentStatus does not
     * consult it.
     */
    protected static final String successStatus = "200000";
    /**
     * Result code strings for callers to compare against. ERROR_FAILED and ERROR_NETWORK are the
     * codes this class passes to onFailure itself, and CODE_2001 and CODE_2001_ALT hold the same
     * value, so either name matches "2001".
     */
    public class ResultCode {
        public static final String CODE_2002       ="2002";
        public static final String CODE_2003       ="2003";
        public static final String CODE_601000001  ="601000001";
        public static final String CODE_1007       ="1007";
        public static final String CODE_1010       ="1010";
        public static final String CODE_1011       ="1011";
        public static final String CODE_1008       ="1008";
        public static final String CODE_1009       ="1009";
        public static final String CODE_2001       ="2001";
        public static final String CODE_201225     ="201225";
        public static final String CODE_200091     ="200091";
        public static final String CODE_1012       ="1012";
        public static final String CODE_200108     ="200108";
        public static final String CODE_201228     ="201228";
        public static final String CODE_201004     ="201004";
        public static final String CODE_1000       ="1000";
        public static final String CODE_201210     ="201210";
        public static final String CODE_201258     ="201258";
        public static final String CODE_200058     ="200058";
        public static final String CODE_i0001      ="i0001";
        public static final String CODE_601210003  ="601210003";
        public static final String ERROR_FAILED    ="-1";

        public static final String ERROR_NETWORK=    "-2";
        public static final String CODE_201243     ="201243";
        public static final String CODE_201242     ="201242";
        public static final String CODE_201006     ="201006";
        public static final String CODE_201027     ="201027";
        public static final String CODE_601000103  ="601000103";
        public static final String CODE_1006 ="1006";
        public static final String CODE_601000006  ="601000006";

        public static final String CODE_2000 ="2000";
        public static final String CODE_2001_ALT ="2001";

    }

    /**
     * Returns whatever SdkApi.buildNormalBillingReq builds from the account pair, unchanged. This
     * and the other string-building wrappers down to buildCheckParams add no checks, so null or
     * empty arguments reach SdkApi as given.
     */
    public static String encryptParams(Context context,String accountType,String accountValue){
        return SdkApi.buildNormalBillingReq(context, accountType, accountValue);
    }

    public static String decryptParams(Context context,String accountType,String accountValue){
        return SdkApi.buildSecureSessionReq(context, accountType, accountValue);
    }

    public static String signParams(Context context,String accountType,String accountValue){
        return SdkApi.buildSecureBillingReq(context, accountType, accountValue);
    }

    /**
     * Unlike generateToken, this also passes price and the SDK order id, to
     * SdkApi.buildOrderRequest.
     */
    public static String buildRequestToken(Context context, String accountType, String accountValue, String price,
                                           String sdkCId, String sdkObtainMode, String sdkOrderId){
        return SdkApi.buildOrderRequest(context, accountType, accountValue, price, sdkCId, sdkObtainMode, sdkOrderId);
    }

    public static String generateToken(Context context, String accountType, String accountValue, String sdkCId, String sdkObtainMode){
        return SdkApi.buildEncryptedOrder(context, accountType, accountValue, sdkCId, sdkObtainMode);
    }

    public static String buildOrderParams(Context context,String accountType,String accountValue,String cp,String extra,
                                          String rule,String toke,String orderConfig,String orderOption){
        return SdkApi.buildChargeRequest(context, accountType, accountValue, cp, extra, rule, toke, orderConfig, orderOption);
    }
    /**
     * Takes the same arguments as buildOrderParams except cp and orderOption, and delegates to
     * SdkApi.buildPayRequest.
     */
    public static String buildPayParams(Context context,String accountType,String accountValue,String extra,
                                        String rule,String toke,String orderConfig){
        return SdkApi.buildPayRequest(context, accountType, accountValue, extra, rule, toke, orderConfig);
    }
    public static String buildQueryParams(Context context,String accountType,String accountValue,String rule,String orderConfig){
        return SdkApi.buildCompressedRequest(context, accountType, accountValue, rule, orderConfig);
    }
    public static String buildCheckParams(Context context,String accountType,String accountValue,String rule,String obtainMode,
                                          String extra,String orderConfig){
        return SdkApi.buildDepositsRequest(context, accountType, accountValue, rule, obtainMode, extra, orderConfig);
    }

    /**
     * This and the wrappers below down to sendForm return at once; the result arrives later
     * through the callback, which SdkApi receives unchanged.
     */
    public static void requestThirdPartySession(String accountType, String accountValue, String toke, SessionCallback sessionCallback){
        SdkApi.requestThirdPartySession(accountType, accountValue, toke, sessionCallback);
    }

    /**
     * SdkApi takes sdkCId and sdkObtainMode before the callback, which is not the order of this
     * method's own parameters.
     */
    public static void submitGetRequest(final String accountType, final String accountValue, final ResultCallback callback,String sdkCId,String sdkObtainMode)  {
        SdkApi.requestVerifyCode(accountType, accountValue, sdkCId, sdkObtainMode, callback);
    }

    public static void submitQuery(String accountType,final String accountValue,final PicVerifyCallback requestVerifyCodeCallback){
        SdkApi.requestPicVerifyCode(accountType, accountValue, requestVerifyCodeCallback);
    }

    public static void postRequest(String accountType,String accountValue,String toke,ResultCallback checkPicVerifyCodeCallback){
        SdkApi.checkPicVerifyCode(accountType, accountValue, toke, checkPicVerifyCodeCallback);
    }

    public static void requestDefault(String feeKey,ResultCallback callback){
        SdkApi.securityCharge(feeKey,callback);
    }

    public static void requestCallback(String mTel,ResultCallback getSubscribeListCallback){
        SdkApi.securitySubscribe(mTel, getSubscribeListCallback);
    }

    public static void queryPropsPayment(String accountType, String accountValue, String tel, String item, final ResultCallback queryProductsCallback){
        SdkApi.queryProducts(accountType, accountValue, tel, item, queryProductsCallback);
    }

    public static void requestPayment(String tel, ResultCallback reChargeCallback){
        SdkApi.securityReCharge(tel, reChargeCallback);
    }

    public static void sendForm(String accountType, String accountValue, String cp, ResultCallback padAuthCallback) {
        SdkApi.gamePadAuth(accountType, accountValue, cp, padAuthCallback);
    }


    /**
     * 获取计费规则
     */
    public static void refreshChargeRules(final Context context) {
        // Date key of the last successful charge-rule fetch; it is empty on first run.
        String last = PrefUtil.getString(context, "last_get_charge_rules_"+Const.PREF_SUFFIX);
        String now  = LoginManager.getDateKey(true);
        // Example: if the stored key equals today's key from getDateKey(true), nothing is fetched.
        // An empty key, or a different one after the date changes, starts a fetch.
        if(TextUtils.isEmpty(last)||!last.equals(now)) {
            final String displayTel = LoginManager.getInstance().getDisplayTel();
            // With no display number there is no request and nothing is stored, so the next call
            // checks again.
            if(!TextUtils.isEmpty(displayTel)) {
                // The network call runs on a new thread, so the caller is not blocked.
                new Thread() {
                    @Override
                    public void run() {
                        SdkApi.refreshRules(displayTel, "http://wap.billing.example:7758/normandie/querySafechargeRule", new ResultCallback() {
                            @Override
                            public void onSuccess(Object t) {
                                // Only a byte[] payload is handled. Any other success value is
                                // ignored and the date key keeps its old value, so the next call
                                // fetches again.
                                if(t instanceof byte[]) {
                                    String str = new String((byte[]) t).trim();
                                    // The trimmed raw text is saved, not the parsed map. The map
                                    // goes to both consumers without a null check.
                                    DataMap map = DataParser.parse(str);
                                    // 保存计费规则
                                    PrefUtil.putString(context,"charge_rule_"+Const.PREF_SUFFIX, str);
                                    // The key is recomputed when the response arrives, not when
                                    // the request started, so a fetch that spans a date change
                                    // stamps the new date.
                                    PrefUtil.putString(context, "last_get_charge_rules_"+Const.PREF_SUFFIX, LoginManager.getDateKey(true));
                                    // 刷新付费相关内容
                                    BillingCore.getInstance().applyChargeRules(map);
                                    GamePackageManager.getInstance().applyPendingRule(map);
                                }
                            }

                            @Override
                            public void onFailure(String code, String message) {
                                // Failure only logs; the date key is not updated, so the next call
                                // requests again.
                                Logger.error("GameSDK", "Refresh rule failure:"+code, true);
                            }
                        });
                    }
                }.start();
            }
        }
    }


    /**
     * 获取登录规则
     */
    public static void refreshLoginRules(final Context context, final LoginRuleCallback callback) {
        // The whole refresh is skipped when BillingCore says login rules should be skipped or no
        // LoginManager instance exists.
        if(!BillingCore.shouldSkipLoginRules() && LoginManager.getInstance()!=null) {
        String last = PrefUtil.getString(context, "last_get_login_rules_"+Const.PREF_SUFFIX);
        // Captured before the request, so the stored stamp is the date the fetch started, unlike
        // refreshChargeRules.
        final String now = LoginManager.getDateKey(true);
        if (TextUtils.isEmpty(last) || !last.equals(now)) {
            // Unlike refreshChargeRules, an empty display number does not stop the request.
            final String displayTel = LoginManager.getInstance().getDisplayTel();
                new Thread() {
                    @Override
                    public void run() {
                        SdkApi.updateLoginRules("http://wap.billing.example:7758/normandie/CheckLoginPolicy", displayTel, new LoginRuleCallback() {

                            @Override
                            public void onSuccess(String rules) {
                                // The date is stamped even when the rules come back empty. An
                                // empty answer is then not retried that day, and the rules saved
                                // earlier stay in preferences.
                                PrefUtil.putString(context, "last_get_login_rules_"+Const.PREF_SUFFIX, now);
                                if (!TextUtils.isEmpty(rules)) {
                                    PrefUtil.putString(context, "login_rules_"+Const.PREF_SUFFIX, rules);
                                }
                                // LoginManager receives the rules even when they are empty; the
                                // caller's callback runs after that.
                                LoginManager.getInstance().setLoginRules(rules);
                                if (callback != null) {
                                    callback.onSuccess(rules);
                                }
                            }

                            @Override
                            public void onFailure(String code) {
                                // Failure leaves the date key unchanged and is only reported to
                                // the optional callback.
                                if (callback != null) {
                                    callback.onFailure(code);
                                }
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * 获取SDK配置信息
     */
    public static void refreshConfigRules(final Context context) {
        // Runs only once BillingCore holds both charge and login rules, so those must be refreshed
        // first; otherwise the method returns without fetching.
        if(BillingCore.getInstance()!=null&&BillingCore.getInstance().getChargeRules()!=null
                &&BillingCore.getInstance().getLoginRules()!=null) {
            // This key holds the fetch date; the body itself is stored under sdk_config_rule_
            // (singular).
            String last = PrefUtil.getString(context, "sdk_config_rules_"+Const.PREF_SUFFIX);
            final String now = LoginManager.getDateKey(true);
            if (TextUtils.isEmpty(last) || !last.equals(now)) {
                new Thread() {
                    @Override
                    public void run() {
                        // The display number is read on the worker thread when the request is
                        // made, not when refreshConfigRules is called.
                        SdkApi.fetchRules("http://wap.billing.example:7758/normandie/QueryConfigPolicy", LoginManager.getInstance().getDisplayTel(), new ResultCallback() {
                            @Override
                            public void onSuccess(Object t) {
                                Logger.debug("GameSDK", "cfg.response=" + t);
                                if (t instanceof byte[]) {
                                    String str = new String((byte[]) t).trim();
                                    DataMap map = DataParser.parse(str);
                                    // A null parse goes to this callback's own onFailure, which
                                    // only logs. The date is not stamped, so a later call retries.
                                    if (map != null) {
                                        // Body and date are written only after a successful parse.
                                        PrefUtil.putString(context, "sdk_config_rule_"+Const.PREF_SUFFIX, str);
                                        PrefUtil.putString(context, "sdk_config_rules_"+Const.PREF_SUFFIX, now);
                                        // 保存配置信息
                                        BillingCore.getInstance().applyConfig(map);
                                    } else {
                                        onFailure(ResultCode.ERROR_FAILED, "No response content.");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String code, String message) {
                                Logger.error("GameSdk", code + ":" + message, true);
                            }
                        });
                    }
                }.start();
            }
        }
    }


    /**
     * 道具使用信息，传递次数
     */
    public static void buildPropsUsage(String cId,
                                       String packageId,
                                       String propsId,
                                       String cpParam,
                                       String cpId,
                                       final ResultCallback callback) {
        // Needs a BillingCore instance and available user info; otherwise it returns without
        // invoking the callback.
        if(BillingCore.getInstance()!=null && LoginManager.getAvailableUserInfo()!=null) {
            RequestParams params = new RequestParams();
            // uid and ub come from the logged-in user info here, whereas queryPaymentStatus takes
            // them from its accountType and accountValue arguments.
            params.put("uid", LoginManager.getAvailableUserInfo().get("uid"));
            params.put("ub", LoginManager.getAvailableUserInfo().get("ub"));
            params.put("contentId", DeviceInfo.getContentId());
            params.put("propsId", propsId);
            params.put("cID", cId);
            params.put("packageId", packageId);
            params.put("cpparam", cpParam);
            params.put("cpId", cpId);

            new HttpRequest("http://drm.billing.example/egsb/props/usageTimes",true,params){
                @Override
                public void onResponse(int statusCode, byte[] responseBody, Header[] headers) {
                    try {
                        // A null body or any status outside 200–299 is reported as ERROR_NETWORK
                        // with the same retry message. For example, 304 or 500 fail, while 204
                        // with a body goes on to parsing.
                        if (responseBody == null) {
                            onFailure(ResultCode.ERROR_NETWORK, "请求失败，请稍后重试！");
                        } else if (statusCode >= 300 || statusCode < 200) {
                            onFailure(ResultCode.ERROR_NETWORK, "请求失败，请稍后重试！");
                        } else {
                            // Each & is escaped as &amp; before parsing, so raw ampersands in
                            // values reach the parser as entities.
                            DataMap map = DataParser.parse(new String(responseBody).replace("&", "&amp;"));
                            String status = map.get("status");
                            String message = map.get("message");
                            // Only status 200000 succeeds. A missing status or any other code
                            // fails with the server's message, which may be null.
                            if (!successStatus.equals(status)) {
                                onFailure(ResultCode.ERROR_FAILED, message);
                            } else {
                               // The whole parsed map goes to the caller, not just the status.
                               onSuccess(map);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception here, for example from parsing, is only printed. Neither
                        // callback method runs, so the caller gets no answer.
                        e.printStackTrace();
                    }
                }

                // These overrides forward to the caller's callback, which may be null.
                @Override
                public void onFailure(String code, String message) {
                    if (callback != null) {
                        callback.onFailure(code, message);
                    }
                }
                @Override
                public void onSuccess(Object t) {
                    if(callback!=null) {
                        callback.onSuccess(t);
                    }
                }
            }.execute();
        }

    }

    /**
     * 查询支付状态
     */
    public static void queryPaymentStatus(String accountType,
                                          String accountValue,
                                          String propsId,
                                          String packageId,
                                          final ResultCallback callback) {
        // Sends the caller's values directly, with no BillingCore or user-info check, unlike
        // buildPropsUsage.
        RequestParams params = new RequestParams();
        params.put("uid", accountType);
        params.put("ub", accountValue);
        params.put("contentId", DeviceInfo.getContentId());
        params.put("propsId", propsId);
        params.put("packageId", packageId);

        new HttpRequest("http://drm.billing.example/egsb/props/queryPayment",true,params){
            @Override
            public void onResponse(int statusCode, byte[] responseBody, Header[] headers) {
                try {
                    if (responseBody == null) {
                        onFailure(ResultCode.ERROR_NETWORK, "请求失败，请稍后重试！");
                    } else if (statusCode >= 300 || statusCode < 200) {
                        onFailure(ResultCode.ERROR_NETWORK, "请求失败，请稍后重试！");
                    } else {
                        DataMap map = DataParser.parse(new String(responseBody).replace("&", "&amp;"));
                        String status = map.get("status");
                        String message = map.get("message");
                        // The reverse of the test in buildPropsUsage: only status -1 fails. Any
                        // other value, including a missing status, is passed on as success, so the
                        // caller must inspect the map.
                        if (ResultCode.ERROR_FAILED.equals(status)) {
                            onFailure(ResultCode.ERROR_FAILED, message);
                        } else {
                            onSuccess(map);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are only printed; the caller's callback is not invoked.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
            @Override
            public void onSuccess(Object t) {
                if(callback!=null) {
                    callback.onSuccess(t);
                }
            }
        }.execute();
    }
}
