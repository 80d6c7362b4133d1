/*
 * Assembles billing request strings and sends billing, verification-code, rule and authorization
 * HTTP calls, all driven by the static config map and the static fields of NetworkInfo. init must
 * run first: it stores config, which every builder reads, and derives baseUrl, which most request
 * methods read. The builders fit each field to a fixed width with fitField, dropPrefix and
 * padZeros. They then either concatenate the fields into a compact code, sometimes compressed by
 * num64Compress or num69Compress, or join them into a key=value query string. The request methods
 * wrap HttpRequest or BitmapRequest subclasses whose callbacks forward results to the caller's
 * callback only when it is not null.
 */
package cn.cmgame.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.BitmapRequest;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.NetworkInfo;
import cn.cmgame.sdk.util.NumberCodec;

import com.ir.gc.CustomContentProvider;

import org.apache.http.Header;

/**
 * 计费相关接口
 */
public class SdkApi {

    public static final String HTTP = "1";

    /** SDK 版本 */
    public static final String KEY_SDK_VERSION = "SDKVersion";
    /** CP ID */
    public static final String KEY_CP_ID = "cpid";
    /** CHANNEL ID */
    public static final String KEY_CHID = "chid";
    /**
     * Parameter name under which updateLoginRules sends the usr-tb-cid config value.
     */
    public static final String KEY_CID = "cid";
    /** 包 ID */
    public static final String KEY_PKG_ID = "pakId";
    /** charge id */
    public static final String KEY_CHARGE_ID = "chargeid";
    /** cp parameter  */
    public static final String KEY_CP_PARAM = "cpparam";
    /** Device ID */
    public static final String KEY_DEVICE_ID = "dId";

    /** ApkStatus */
    public static final String KEY_APK_STATUS = "apkstatus";
    /** 电话号码 */
    public static final String KEY_MS = "ms";
    /** 验证码 */
    public static final String KEY_VCODE = "vcode";
    /** session id */
    public static final String KEY_SESSION_ID = "sessionId";

    public static final String KEY_SBF = "sbf";

    /**
     * Config key read by every builder; when its value is empty, the coded and query-string
     * builders put "0" in the packer slot so the slot is never blank.
     */
    public static final String KEY_PACKER = "packer";

    public static final String KEY_SDK_SESSION_ID = "SDKSessionID";

    public static final String KEY_IMSI = "IMSI";

    public static final String KEY_CHARGE_POLICY = "chargepolicy";

    public static final String KEY_DEPOSITS = "deposits";

    public static final String KEY_CHARGE_ID_ALT = "chargeid";

    /** 协议号 */
    public static final String KEY_PROTOCOL_NUM = "ProtocolNum";
    /** 支付类型 */
    public static final String KEY_FEE_TYPE = "feeType";
    public static final String KEY_CHARGE_POLICY_ALT = "chargepolicy";

    /**
     * Endpoint prefix set by init from getSecurityUrl; the request methods append an endpoint name
     * such as GetVerifyCode to it, so init must have run before any of them.
     */
    public static String baseUrl;

    /** 查询配置信息 */
    private static DataMap config;
    public static final String PLACEHOLDER_ID = "@@00000000";
    /**
     * Only index 1 is read here: buildChargeRequest uses it as the charge policy when the caller
     * passes an empty one.
     */
    public static final String[] SINGLE_DIGITS = { "0", "1", "2", "3", "4",
            "5", "6" };

    /**
     * getSecurityUrl keeps the configured URL up to and including this segment, so that URL must
     * contain it.
     */
    public static final String PORTAL_PATH = "portalone";
    /**
     * Two-character protocol tags that open each request. The _A tags start the concatenated
     * codes: 02 for buildEncryptedOrder, 03 for buildOrderRequest and 04 for
     * buildCompressedRequest. The _B tags fill the ProtocolNum field of buildPayRequest (02) and
     * buildDepositsRequest (04). Paired constants hold equal values.
     */
    private static final String PREFIX_02_A = "02";
    private static final String PREFIX_03_A = "03";
    private static final String PREFIX_02_B = "02";
    private static final String PREFIX_03_B = "03";
    private static final String PREFIX_04_A = "04";
    private static final String PREFIX_04_B = "04";
    public static final String ZERO_VALUE = "0";

    /**
     * Fee-type codes that lead the plaintext or fill the feeType field. getPayTypeCode chooses
     * among TYPE_27, TYPE_24 and PROPERTY; TYPE_40 tags the compressed and deposits requests.
     */
    public static final class PayType {
        public static final String TYPE_27 = "27";
        public static final String PROPERTY = "28";
        public static final String TYPE_24 = "24";
        public static final String TYPE_40 = "40";
        public static final String TYPE_80 = "80";
    }

    /**
     * getPayTypeCode compares MODE_2 with the game_type config value to pick TYPE_24 over
     * PROPERTY.
     */
    public static final class Mode {
        public static final String MODE_1 = "1";
        public static final String MODE_2 = "2";
    }

    public static final class ResultCode {
        public static final String CODE_6 = "6";
        public static final String CODE_2 = "2";
    }

    /**
     * 初始化
     *
     * @param config
     */
    public static void init(DataMap config) {
        // Stored before getSecurityUrl runs, because that method reads config.
        SdkApi.config = config;
        // Computed once here, so changing config later does not refresh baseUrl unless init is
        // called again; it is null when the config has no usr-buy-security-url.
        baseUrl = getSecurityUrl();
    }

    /**
     * Delegates to CustomContentProvider.GetInfoA. Every builder calls this with the already
     * padded 12-character cid value. The result goes into the trailing slot of the concatenated
     * codes and into the apkstatus field of the query strings.
     */
    public static String queryInfo(Context context, String customerId) {
        String result = CustomContentProvider.GetInfoA(context, customerId);
        return result;
    }

    /**
     * Thin wrapper that returns CustomContentProvider.GetInfoB's bytes as they come.
     */
    public static byte[] queryInfoBytes(Context context) {
        byte[] result = CustomContentProvider.GetInfoB(context);
        return result;
    }

    /**
     * Each of these three wrappers returns the provider's message for the given customer and
     * charge ids without altering it.
     */
    public static String buildNormalBillingReq(Context context, String customerId, String chargeId) {
        String msg = CustomContentProvider.GetNormalBillingReq(context, customerId, chargeId);
        return msg;
    }

    /**
     * Passes a fixed string of ten zeros as the third argument, the same value buildRawMessage
     * uses when no device id is available.
     */
    public static String buildSecureSessionReq(Context context, String customerId, String chargeId) {
        String msg = CustomContentProvider.GetSecureSessionRequest(context, customerId, "0000000000", chargeId);
        return msg;
    }

    public static String buildSecureBillingReq(Context context, String customerId, String chargeId) {
        String msg = CustomContentProvider.GetSecureBillingRequest(context, customerId, chargeId);
        return msg;
    }

    /**
     * 构建原始消息
     *
     * @param needErrCode
     * @return
     */
    public static String buildRawMessage(boolean needErrCode) {
        // false skips the encoding and the 9-character cap, so the raw identifier, possibly longer
        // such as a MAC without colons, goes into the message.
        String devId = getDeviceId(DeviceInfo.getContext(), false);
        devId = TextUtils.isEmpty(devId) ? "0000000000" : devId;
        // '@' separates the twelve fields below, so any '@' in the id becomes '0'. This also
        // covers the nine-'@' placeholder that getDeviceId returns when context is null or no
        // source works, which would otherwise add empty fields.
        devId = devId.replace("@", "0");
        String sysVersion = NetworkInfo.imsi;
        // The prefix stays outside the Base64 text: "BUB@T|" when needErrCode is true, otherwise
        // "BUB@|".
        String errCode = needErrCode ? "BUB@T|" : "BUB@|";
        // Side effect: every call replaces the shared NetworkInfo.nonce with a fresh
        // NumberCodec.generateCode(4) value, and the same value goes into field 1, so the stored
        // nonce always belongs to the last message built.
        NetworkInfo.nonce = NumberCodec.generateCode(4);
        // Brand and model pass through Logger.fitLength with limits 10 and 12 respectively.
        String deviceName = Logger.fitLength(android.os.Build.BRAND, 10);
        String terminalType = Logger.fitLength(android.os.Build.MODEL, 12);
        String androidVer = String.valueOf(Build.VERSION.SDK_INT);
        String driverVersion = DeviceInfo.getVersion() + "";
        // The company and fee slots read usr-tb-chid and usr-tb-cid respectively.
        String companyId = config.get("usr-tb-chid");
        String feeId = config.get("usr-tb-cid");
        String sessionId = NetworkInfo.sessionId;
        String packer = config.get(KEY_PACKER);

        // Placeholders map by position to the array, so the order is fixed: imsi, nonce, device
        // id, SDK level, chid, cid, brand, model, DeviceInfo version, SDK version, session id,
        // packer. Unlike the other builders, packer has no "0" fallback here.
        String fixedCode = Logger.format(
                "{0}@{1}@{2}@{3}@{4}@{5}@{6}@{7}@{8}@{9}@{10}@{11}", new String[] { sysVersion,
                NetworkInfo.nonce, devId, androidVer, companyId, feeId,
                deviceName, terminalType, driverVersion, NetworkInfo.sdkVersion,
                sessionId, packer });
        // Line breaks and the euro sign are stripped from the joined text before Base64, so
        // device-supplied brand or model strings do not break the message into lines.
        fixedCode = fixedCode.replace("\r", "").replace("\n", "")
                .replace("\r\n", "").replace("€", "");
        Logger.log("GameSDK", "Start send message raw:" + fixedCode);
        // Result shape: prefix plus the Base64 of the joined text; for example, needErrCode false
        // gives "BUB@|" followed by the encoded fields.
        String encodedCode = Base64Util.encode(fixedCode);
        String sendCode = errCode + encodedCode;
        Logger.log("GameSDK", "Start send message:" + sendCode);

        return sendCode;
    }

    /**
     * 订购计费请求
     *
     * @param context
     * @param consumerCode
     * @param errCode
     * @param feeId
     * @param sbf
     * @param apkStatus
     * @param cpParam
     * @return
     */
    public static String buildOrderRequest(Context context, String consumerCode, String errCode,
                                           String feeId, String sbf, String apkStatus, String cpParam) {
        // 代入必要参数编制请求
        String companyId = fitField(config.get("usr-tb-cid"), 12,
                    false);
        // fitField with isNumeric false pads on the left with '@' and truncates on the right. The
        // cid fills 12 characters and the chid 8; for example, "123" at width 8 becomes
        // "@@@@@123", while an empty value becomes eight zeros.
        String channelId = fitField(config.get("usr-tb-chid"), 8,
                    false);
        // feeId, errCode and cpParam get the same treatment at widths 12, 12 and 16.
        feeId = fitField(feeId, 12, false);
        errCode = fitField(errCode, 12, false);
        cpParam = fitField(cpParam, 16, false);
        // true encodes the id and caps it at 9 characters; the zero padding then makes it exactly
        // 9, so "12345" becomes "000012345".
        String fixDevId = getDeviceId(context, true);
        fixDevId = fitField(fixDevId, 9, true);
        // apkStatus is fitted to 10 characters and sbf to one. An empty sbf becomes "0", and a
        // longer one keeps only its first character.
        apkStatus = fitField(apkStatus, 10, false);
        sbf = fitField(sbf, 1, true);
        String packer = config.get(KEY_PACKER);
        // queryInfo receives the padded 12-character cid, not the raw config value.
        String apkIdentifier = queryInfo(context, companyId);
        // Twelve characters: a 15-character NetworkInfo.imsi loses its first three, while any
        // other length, or an empty value, gives twelve zeros.
        String ms = dropPrefix(NetworkInfo.imsi, 12);
        String sessionId = NetworkInfo.sessionId;

        // 加密前原文
        String orig = Logger.format("{0}{1}{2}{3}{4}{5}{6}{7}", new String[] { "80", consumerCode,
                    NetworkInfo.sdkVersion, companyId, channelId, feeId, errCode, ms });
        // The plaintext is "80" + consumer code + SDK version + cid(12) + chid(8) + feeId(12) +
        // errCode(12) + ms(12), which is 58 characters plus the code and version. num64Compress
        // parses it as decimal numbers, so it yields a result only when every character is a
        // digit; an '@' pad or a letter makes it return null.
        Logger.log("GameSDK", "订购加密前：" + orig);

        // 加密原文
        String verCode = num64Compress(orig);

        // 计费请求
        String orderReq;
        // The packer slot falls back to "0". Layout: "03", compressed code, cpParam(16), device
        // id(9), apkStatus(10), sbf(1), packer, session id, then the queryInfo result; the
        // variable-length parts come after all the fixed-width ones.
        if(!TextUtils.isEmpty(packer)){
            orderReq = Logger.format("{0}{1}{2}{3}{4}{5}{6}{7}{8}", new String[] { PREFIX_03_A, verCode,
                    cpParam, fixDevId, apkStatus, sbf, packer, sessionId, apkIdentifier });
        }else {
            orderReq = Logger.format("{0}{1}{2}{3}{4}{5}{6}{7}{8}", new String[] { PREFIX_03_A, verCode,
                    cpParam, fixDevId, apkStatus, sbf, "0", sessionId, apkIdentifier });
        }
        Logger.log("GameSDK", orderReq);

        return orderReq;
    }

    /**
     * 计费请求
     *
     * @param context
     * @param feeId
     * @param errCode
     * @param apkStatus
     * @param cpParam
     * @return
     */
    public static String buildEncryptedOrder(Context context, String feeId, String errCode, String apkStatus,
                                             String cpParam) {
        // Chosen from the raw errCode before it is padded below, because after fitField it is
        // never empty and TYPE_27 could not be picked. Empty gives "27"; otherwise game_type "2"
        // gives "24" and anything else gives "28".
        String feeType = getPayTypeCode(errCode);
        String companyId = fitField(config.get("usr-tb-cid"), 12, false);
        String channelId = fitField(config.get("usr-tb-chid"), 8, false);
        // pakId comes from usr-tv-pkgid, padded with '@' to 12.
        String appId = fitField(config.get("usr-tv-pkgid"), 12, false);
        errCode = fitField(errCode, 12, false);
        cpParam = fitField(cpParam, 16, false);
        String fixDevId = getDeviceId(context, true);
        fixDevId = fitField(fixDevId, 9, true);
        apkStatus = fitField(apkStatus, 10, false);
        String packer = config.get(KEY_PACKER);
        String apkIdentifier = queryInfo(context, companyId);
        String ms = dropPrefix(NetworkInfo.imsi, 12);
        String sessionId = NetworkInfo.sessionId;

        // 加密前原文
        String orig = Logger.format("{0}{1}{2}{3}{4}{5}{6}{7}", new String[] { feeType, feeId,
                NetworkInfo.sdkVersion, companyId, channelId, appId, errCode, ms });
        // Unlike buildOrderRequest, feeId is inserted unpadded and the fee-type code replaces the
        // fixed "80", so the plaintext length also depends on feeId.
        Logger.log("GameSDK", "加密前：" + orig);

        // 加密原文
        String verCode = num64Compress(orig);

        // 计费请求
        String orderReq;
        // Same packer fallback. Layout: "02", compressed code, cpParam(16), device id(9),
        // apkStatus(10), packer, session id, queryInfo result; there is no sbf slot.
        if(!TextUtils.isEmpty(packer)){
            orderReq = Logger.format("{0}{1}{2}{3}{4}{5}{6}{7}", new String[] { PREFIX_02_A, verCode,
                    cpParam, fixDevId, apkStatus, packer, sessionId, apkIdentifier });
        }else {
            orderReq = Logger.format("{0}{1}{2}{3}{4}{5}{6}{7}", new String[] { PREFIX_02_A, verCode,
                    cpParam, fixDevId, apkStatus, "0", sessionId, apkIdentifier });
        }
        Logger.log("GameSDK", orderReq);

        return orderReq;
    }

    /**
     * 订购请求
     *
     * @param context
     * @param chargePolicy
     * @param ms
     * @param vcode
     * @param chargeId
     * @param appId
     * @param sbf
     * @param sessionId
     * @param cpParam
     * @return
     */
    public static String buildChargeRequest(Context context, String chargePolicy, String ms, String vcode,
                                            String chargeId, String appId, String sbf, String sessionId, String cpParam) {
        // An empty policy becomes SINGLE_DIGITS[1], that is "1".
        chargePolicy = TextUtils.isEmpty(chargePolicy) ? SINGLE_DIGITS[1]
                : chargePolicy;
        // cpid fills 6 characters with '@' padding; cid, chid, pakId and chargeid use the same
        // widths as the coded builders.
        String cpId = fitField(config.get("usr-tb-cpid"), 6, false);
        String companyId = fitField(config.get("usr-tb-cid"),
                12, false);
        String channelId = fitField(config.get("usr-tb-chid"),
                8, false);
        appId = fitField(appId, 12, false);
        chargeId = fitField(chargeId, 12, false);
        // Here cpParam is zero-padded (isNumeric true), unlike the '@' padding in the coded
        // builders: "7" becomes fifteen zeros followed by "7".
        cpParam = fitField(cpParam, 16, true);
        String fixDevId = getDeviceId(context, true);
        fixDevId = fitField(fixDevId, 9, true);
        // sbf is cut or padded to one character, becoming "0" when empty.
        sbf = fitField(sbf, 1, true);
        String apkIdentifier = queryInfo(context, companyId);
        String packer = config.get(KEY_PACKER);
        // Kept apart from the ms argument: this twelve-character value goes out as IMSI, while the
        // caller's ms goes out as ms.
        String wostext = dropPrefix(NetworkInfo.imsi, 12);
        String sessionText = NetworkInfo.sessionId;

        // ProtocolNum "03" and feeType "80" are literals here. The thirteen fixed fields always
        // appear in this order, and the optional ones below follow in a fixed order too.
        String fixCode = Logger.format("ProtocolNum={0}&feeType={1}&chargepolicy={2}&SDKVersion={3}&cpid={4}&cid={5}&chid={6}"
                        + "&pakId={7}&chargeid={8}&cpparam={9}&dId={10}&sbf={11}&apkstatus={12}", new String[] { "03", "80",
                chargePolicy,  NetworkInfo.sdkVersion, cpId, companyId, channelId, appId, chargeId, cpParam,
                fixDevId, sbf, apkIdentifier });
        // ms, vcode and sessionId are added only when non-empty, while packer is always added,
        // with "0" as its fallback.
        if (!TextUtils.isEmpty(ms)) {
            fixCode += "&ms=" + ms;
        }

        if (!TextUtils.isEmpty(vcode)) {
            fixCode += "&vcode=" + vcode;
        }

        if (!TextUtils.isEmpty(sessionId)) {
            fixCode += "&sessionId=" + sessionId;
        }

        if (!TextUtils.isEmpty(packer)) {
            fixCode += "&packer=" + packer;
        }else {
            fixCode += "&packer=" + "0";
        }

        // SDKSessionID carries the shared NetworkInfo.sessionId, separate from the sessionId
        // argument added above, so both may appear.
        if (!TextUtils.isEmpty(sessionText)) {
            fixCode += "&SDKSessionID=" + sessionText;
        }

        // dropPrefix never returns an empty string, so IMSI is always appended, as twelve zeros
        // when there is no usable value.
        if (!TextUtils.isEmpty(wostext)) {
            fixCode += "&IMSI=" + wostext;
        }

        Logger.log("GameSDK", fixCode);

        return fixCode;
    }

    /**
     * 计费请求
     *
     * @param context
     * @param chargePolicy
     * @param ms
     * @param vcode
     * @param chargeId
     * @param sessionId
     * @param cpParam
     * @return
     */
    public static String buildPayRequest(Context context, String chargePolicy, String ms, String vcode,
                                         String chargeId, String sessionId, String cpParam) {
        // As in buildEncryptedOrder, the fee type is chosen from the raw chargeId before padding,
        // so an empty chargeId yields "27".
        String feeId = getPayTypeCode(chargeId);
        String cpId = fitField(config.get("usr-tb-cpid"), 6, false);
        String companyId = fitField(config.get("usr-tb-cid"),
                12, false);
        String channelId = fitField(config.get("usr-tb-chid"),
                8, false);
        // Unlike buildChargeRequest, pakId comes from usr-tv-pkgid, and chargePolicy is sent as
        // given, with no default.
        String appId = fitField(config.get("usr-tv-pkgid"), 12, false);
        chargeId = fitField(chargeId, 12, false);
        cpParam = fitField(cpParam, 16, true);
        String fixDevId = getDeviceId(context, true);
        fixDevId = fitField(fixDevId, 9, true);
        String apkIdentifier = queryInfo(context, companyId);
        String packer = config.get(KEY_PACKER);

        String wostext = dropPrefix(NetworkInfo.imsi, 12);
        String sessionText = NetworkInfo.sessionId;

        // ProtocolNum comes from PREFIX_02_B. There is no sbf field, so apkstatus is the twelfth
        // placeholder.
        String fixCode = Logger.format("ProtocolNum={0}&feeType={1}&chargepolicy={2}&SDKVersion={3}&cpid={4}&cid={5}&chid={6}"
                        + "&pakId={7}&chargeid={8}&cpparam={9}&dId={10}&apkstatus={11}", new String[] { PREFIX_02_B, feeId,
                chargePolicy, NetworkInfo.sdkVersion, cpId, companyId, channelId, appId, chargeId, cpParam,
                fixDevId, apkIdentifier });

        // The optional parts follow the same rules as in buildChargeRequest.
        if (!TextUtils.isEmpty(ms)) {
            fixCode += "&ms=" + ms;
        }

        if (!TextUtils.isEmpty(vcode)) {
            fixCode += "&vcode=" + vcode;
        }

        if (!TextUtils.isEmpty(sessionId)) {
            fixCode += "&sessionId=" + sessionId;
        }

        if (!TextUtils.isEmpty(packer)) {
            fixCode += "&packer=" + packer;
        }else {
            fixCode += "&packer=" + "0";
        }

        if (!TextUtils.isEmpty(sessionText)) {
            fixCode += "&SDKSessionID=" + sessionText;
        }

        if (!TextUtils.isEmpty(wostext)) {
            fixCode += "&IMSI=" + wostext;
        }

        Logger.log("GameSDK", fixCode);

        return fixCode;
    }

    /**
     * 压缩协议计费
     *
     * @param context
     * @param consumerCode
     * @param egmpos
     * @param feeId
     * @param apkStatus
     * @return
     */
    public static String buildCompressedRequest(Context context, String consumerCode, String egmpos, String feeId,
                                                String apkStatus) {
        String fixDevId = getDeviceId(context, true);
        fixDevId = fitField(fixDevId, 9, true);
        apkStatus = fitField(apkStatus, 10, false);
        String companyId = fitField(config.get("usr-tb-cid"),
                12, false);
        String channelId = fitField(config.get("usr-tb-chid"),
                8, false);
        String appId = fitField(config.get("usr-tv-pkgid"), 12, false);
        // egmpos is left-padded with zeros to 5 characters. It must be non-null and at most 5
        // long, because a longer value makes delta negative and the ZERO_PADS lookup throws.
        egmpos = padZeros(egmpos, 5);
        feeId = fitField(feeId, 12, false);
        String packer = config.get(KEY_PACKER);
        String sessionId = NetworkInfo.sessionId;
        String apkIdentifier = queryInfo(context, companyId);
        String ms = dropPrefix(NetworkInfo.imsi, 12);

        // 压缩前原文
        String orig = Logger.format("{0}{1}{2}{3}{4}{5}{6}{7}{8}", new String[] {
                PayType.TYPE_40, consumerCode, egmpos, NetworkInfo.sdkVersion, companyId, channelId,
                appId, feeId, ms });
        // Plaintext: "40", consumer code, egmpos(5), SDK version, cid(12), chid(8), pakId(12),
        // feeId(12), ms(12), which is 63 characters plus code and version. For a 69-character
        // total, the last compression chunk holds 15 digits.
        Logger.log("GameSDK", "compressFromat:" + orig);

        // 压缩原文
        String verCode = num69Compress(orig);
        Logger.log("GameSDK", "compressData:" + verCode);
        // 计费请求
        String orderReq;
        // Layout: "04", compressed code, device id(9), apkStatus(10), packer or "0", session id,
        // queryInfo result; there is no cpParam or sbf slot.
        if(!TextUtils.isEmpty(packer)) {
            orderReq = Logger.format("{0}{1}{2}{3}{4}{5}{6}", new String[] { PREFIX_04_A,
                    verCode, fixDevId, apkStatus, packer, sessionId,
                    apkIdentifier });
        }else {
            orderReq = Logger.format("{0}{1}{2}{3}{4}{5}{6}", new String[] { PREFIX_04_A,
                    verCode, fixDevId, apkStatus, "0", sessionId,
                    apkIdentifier });
        }
        Logger.log("GameSDK", orderReq);

        return orderReq;
    }

    /**
     * deposits 计费请求
     *
     * @param context
     * @param chargePolicy
     * @param depositCode
     * @param vcode
     * @param chargeId
     * @param ms
     * @param sessionId
     * @return
     */
    public static String buildDepositsRequest(Context context, String chargePolicy, String depositCode, String vcode,
                                              String chargeId, String ms, String sessionId) {
        String companyId = fitField(config.get("usr-tb-cid"), 12, false);
        String channelId = fitField(config.get("usr-tb-chid"), 8, false);
        String appId = fitField(config.get("usr-tv-pkgid"), 12, false);
        chargeId = fitField(chargeId, 12, false);
        String apkIdentifier = queryInfo(context, companyId);
        String packer = config.get(KEY_PACKER);
        String fixDevId = getDeviceId(context, true);
        fixDevId = fitField(fixDevId, 9, true);

        String wostext = dropPrefix(NetworkInfo.imsi, 12);
        String sessionText = NetworkInfo.sessionId;

        // ProtocolNum "04" and feeType "40". Here ms is a fixed field taken from the argument as
        // it is, possibly empty, and chargePolicy is sent without a default. IMSI is still
        // appended separately below from NetworkInfo.imsi.
        String fixCode = Logger.format("ProtocolNum={0}&feeType={1}&deposits={2}&SDKVersion={3}&ms={4}&cid={5}&chargeid={6}&chid={7}&pakId={8}&dId={9}&chargepolicy={10}&apkstatus={11}", new String[] { PREFIX_04_B, PayType.TYPE_40, depositCode, NetworkInfo.sdkVersion, ms, companyId, chargeId,
                channelId, appId, fixDevId, chargePolicy, apkIdentifier });
        // vcode and sessionId are optional, while packer always appears.
        if (!TextUtils.isEmpty(vcode)) {
            fixCode += "&vcode=" + vcode;
        }

        if (!TextUtils.isEmpty(sessionId)) {
            fixCode += "&sessionId=" + sessionId;
        }

        if (!TextUtils.isEmpty(packer)) {
            fixCode += "&packer=" + packer;
        }else {
            fixCode += "&packer=" + "0";
        }

        if (!TextUtils.isEmpty(sessionText)) {
            fixCode += "&SDKSessionID=" + sessionText;
        }

        if (!TextUtils.isEmpty(wostext)) {
            fixCode += "&IMSI=" + wostext;
        }

        Logger.log("GameSDK", fixCode);

        return fixCode;
    }

    /**
     * 请求第三方平台session
     *
     * @param msg
     * @param chargeid
     * @param pakId
     */
    public static void requestThirdPartySession(String msg, String chargeid, String pakId, final SessionCallback sessionReq) {
        Context context = DeviceInfo.getContext();
        // uid is the encoded device id capped at 9 characters, or the nine-'@' placeholder; it is
        // not zero-padded here.
        String uid = getDeviceId(context, true);
        RequestParams params = new RequestParams();
        params.put("req", msg);
        params.put("uid", uid);
        params.put("cpId", config.get("usr-tb-cpid"));
        params.put("cid", config.get("usr-tb-cid"));
        params.put("chid", config.get("usr-tb-chid"));
        params.put("chargeid", chargeid);

        // A non-empty pakId adds pkgId together with type "2"; without it, neither is sent.
        if (!TextUtils.isEmpty(pakId)) {
            params.put("pkgId", pakId);
            params.put("type", "2");
        }

        HttpRequest req = new HttpRequest(baseUrl + "GetThirdPartySession", true, params) {

            @Override
            public void onSuccess(Object data) {
                // Only a DataMap result counts as success, and its "sessionid" entry goes to the
                // callback. Any other result type is reported as a failure with a fixed retry
                // message.
                if (data instanceof DataMap) {

                    // 获取到session
                    DataMap map = (DataMap) data;
                    if (sessionReq != null) {
                        sessionReq.onSuccess(map.get("sessionid"));
                    }

                } else {
                    if (sessionReq != null) {
                        sessionReq.onFailure("请求失败，请稍后重试！");
                    }
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                // Only errMsg is forwarded, because SessionCallback has no slot for errCode.
                if (sessionReq != null) {
                    sessionReq.onFailure(errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * Receives the session id from GetThirdPartySession, or a message on failure.
     */
    public static interface SessionCallback {
        void onSuccess(String session);

        void onFailure(String msg);
    }

    /**
     * 请求下行短信
     *
     * @param ms
     * @param chargeid
     * @param actionType
     * @param callback
     */
    public static void requestVerifyCode(String ms, String chargeid, String actionType, String amount,
                                         final ResultCallback callback) {
        // actionType, ms, cpId, cid, chid and chargeid are always put; amount is added only when
        // non-empty.
        RequestParams params = new RequestParams();
        params.put("actionType", actionType);
        params.put("ms", ms);
        params.put("cpId", config.get("usr-tb-cpid"));
        params.put("cid", config.get("usr-tb-cid"));
        params.put("chid", config.get("usr-tb-chid"));
        params.put("chargeid", chargeid);

        if (!TextUtils.isEmpty(amount)) {
            params.put("amount", amount);
        }

        // The HttpRequest result reaches ResultCallback untouched, whatever its type.
        HttpRequest req = new HttpRequest(baseUrl + "GetVerifyCode", false, params) {

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * 获取图片验证码
     *
     * @param chargeid
     * @param pakId
     * @param listener
     */
    public static void requestPicVerifyCode(String chargeid, String pakId, final PicVerifyCallback listener) {
        String cid = config.get("usr-tb-cid");
        String chid = config.get("usr-tb-chid");
        // The query string is built by hand for the bitmap URL. As in requestThirdPartySession,
        // pkgId and type=2 are added only when pakId is non-empty.
        String queryString = "";

        queryString += "cid=" + cid;
        queryString += "&chargeid=" + chargeid;
        queryString += "&chid=" + chid;

        if (!TextUtils.isEmpty(pakId)) {
            queryString += "&pkgId=" + pakId;
            queryString += "&type=2";
        }
        // Copied into a final local so the anonymous BitmapRequest can read it in getUrl.
        final String query = queryString;

        // Uses the shared DeviceInfo context and handler. The URL is assembled whenever getUrl is
        // called, from the baseUrl current at that moment.
        BitmapRequest req = new BitmapRequest(DeviceInfo.getContext(), DeviceInfo.getHandler()) {

            @Override
            public String getUrl() {
                return SdkApi.baseUrl + "GetPicVerifyCode?" + query;
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Header[] headers) {
                if (listener != null) {
                    String sid = null;
                    // Scans every header case-insensitively for "sessionid". If several match, the
                    // last one wins, and sid stays null when none does; this is the value
                    // checkPicVerifyCode expects as sid.
                    if (headers != null && headers.length > 0) {
                        for (Header header : headers) {
                            if (header != null && "sessionid".equalsIgnoreCase(header.getName())) {
                                sid = header.getValue();
                            }
                        }
                    }
                    listener.onPicLoaded(bitmap, sid);
                }
            }

            @Override
            public void onFailure(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        req.execute();
    }

    /**
     * 校验图片验证码
     *
     * @param chargeid
     * @param vcode
     * @param sid
     * @param callback
     */
    public static void checkPicVerifyCode(String chargeid, String vcode, String sid, final ResultCallback callback) {
        // Sends the session id obtained with the picture in onPicLoaded along with the code the
        // user typed; chargeid, chid and vcode use the same parameter names as the query-string
        // builders.
        RequestParams params = new RequestParams();
        params.put("cid", config.get("usr-tb-cid"));
        params.put(KEY_CHARGE_ID, chargeid);
        params.put(KEY_CHID, config.get("usr-tb-chid"));
        params.put(KEY_VCODE, vcode);
        params.put(KEY_SESSION_ID, sid);

        HttpRequest req = new HttpRequest(baseUrl + "CheckPicVerifyCode", true, params) {

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    public static interface PicVerifyCallback {
        void onPicLoaded(Bitmap bitmap, String sessionId);

        void onFailure(String error);
    }

    /**
     * 安全计费请求
     *
     * @param mts
     * @param callback
     */
    public static void securityCharge(String mts, final ResultCallback callback) {
        // The prepared message travels under the single parameter "req", and results and errors
        // pass straight to the callback.
        RequestParams params = new RequestParams();
        params.put("req", mts);
        HttpRequest req = new HttpRequest(baseUrl + "securityCharge", true, params) {

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * 安全包月计费请求
     *
     * @param mts
     * @param callback
     */
    public static void securitySubscribe(String mts, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("req", mts);
        HttpRequest req = new HttpRequest(baseUrl + "securitySubscribe", true, params) {

            // getUrl returns the same endpoint as the constructor argument, and getMethod forces
            // POST.
            @Override
            public String getUrl() {
                return baseUrl + "securitySubscribe";
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * 安全重新计费请求
     *
     * @param mts
     * @param callback
     */
    public static void securityReCharge(String mts, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("req", mts);
        // Same shape as securityCharge, aimed at the securityReCharge endpoint.
        HttpRequest req = new HttpRequest(baseUrl + "securityReCharge", true, params) {

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * 获取規則
     *
     * @param uniqId
     * @param url
     * @param callback
     */
    public static void refreshRules(String uniqId, final String url, final ResultCallback callback) {
        // The XML body carries cid, chid, uniqId and game_type, in that order.
        final String xml = Logger
                .format(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><REQ><cId>{0}</cId><chId>{1}</chId><uniqId>{2}</uniqId><gameType>{3}</gameType></REQ>",
                        new String[] { config.get("usr-tb-cid"),
                        config.get("usr-tb-chid"), uniqId, config.get("game_type") });

        // The no-argument HttpRequest is configured through overrides: the caller's url, POST, and
        // the XML as body.
        HttpRequest req = new HttpRequest() {

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public String getBody() {
                return xml;
            }

            @Override
            public void onResponse(int responCode, byte[] output, Header[] headers) {
                // The response code is only logged; any non-null body is treated as a response to
                // parse.
                Logger.log(TAG, "responseCode=" + responCode);
                if (null != output) {
                    // With a null callback the body is not parsed and nothing further happens;
                    // fetchRules, by contrast, parses the body either way.
                    if (callback != null) {
                        this.parseResponse(output);
                    }
                } else {
                    // A missing body goes to this object's onFailure with code "-1", which logs it
                    // and then notifies the callback.
                    this.onFailure("-1", "No response content");
                }
            }

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                Logger.d("GameSDK",
                        "Refresh rule failure:" + errCode, true);
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * 更新登录规则
     *
     * @param url
     * @param ms
     * @param callback
     */
    public static void updateLoginRules(String url, String ms, final LoginRuleCallback callback) {
        String cid = config.get("usr-tb-cid");
        String cpId = config.get("usr-tb-cpid");
        String chid = config.get("usr-tb-chid");
        RequestParams params = new RequestParams();
        // cid goes under KEY_CID and ms under KEY_MS, while cpId uses a literal name.
        params.put(KEY_CID, cid);
        params.put("cpId", cpId);
        params.put(KEY_CHID, chid);
        params.put(KEY_MS, ms);

        HttpRequest req = new HttpRequest(url, true, params) {

            @Override
            public void onSuccess(Object result) {
                // Only the "result" string of a DataMap response reaches the callback; other
                // result types are sent through this object's onFailure with code "-1".
                if (result instanceof DataMap) {
                    String json = ((DataMap)result).get("result");
                    Logger.d(TAG, "UPDATE LOGIN Rules>>> " + json,
                            true);
                    if (callback != null) {
                        callback.onSuccess(json);
                    }
                } else {
                    this.onFailure("-1", "Unknown response result.");
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                // LoginRuleCallback receives only errMsg, so the code is dropped.
                if (callback != null) {
                    callback.onFailure(errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * 获取规则
     *
     * @param url
     * @param uniqId
     * @param callback
     */
    public static void fetchRules(final String url, String uniqId, final ResultCallback callback) {
        // Builds the same XML body as refreshRules.
        final String xml = Logger
                .format("<?xml version=\"1.0\" encoding=\"utf-8\"?><REQ><cId>{0}</cId><chId>{1}</chId><uniqId>{2}</uniqId><gameType>{3}</gameType></REQ>",
                        new String[] { config.get("usr-tb-cid"),
                        config.get("usr-tb-chid"), uniqId, config.get("game_type") });

        HttpRequest req = new HttpRequest() {

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public String getBody() {
                return xml;
            }

            @Override
            public void onResponse(int responCode, byte[] output, Header[] headers) {
                Logger.log(TAG, "responseCode=" + responCode);
                // Unlike refreshRules, the body is parsed even when callback is null.
                if (null != output) {
                    this.parseResponse(output);
                } else {
                    this.onFailure("-1", "No response content.");
                }
            }

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                // Logs errMsg before forwarding both the code and the message.
                Logger.d(TAG, errMsg, true);
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * 查询可用计费点
     *
     * @param url
     * @param pi
     * @param coId
     * @param cos
     * @param callback
     */
    public static void queryProducts(String url, String pi, String coId, String cos, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        // chTp "1" and isP "0" are always sent; Pi, coId and cos are sent only when non-empty.
        params.put("chTp", "1");
        if (!TextUtils.isEmpty(pi)) {
            params.put("Pi", pi);
        }
        if (!TextUtils.isEmpty(coId)) {
            params.put("coId", coId);
        }
        if (!TextUtils.isEmpty(cos)) {
            params.put("cos", cos);
        }
        params.put("isP", "0");
        // dID takes NetworkInfo.deviceId directly rather than going through getDeviceId, so no
        // encoding, cap or fallback applies.
        params.put("dID", NetworkInfo.deviceId);

        HttpRequest req = new HttpRequest(url, false, params) {

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * GamePad 授权
     *
     * @param trd
     * @param cif
     * @param cpw
     * @param callback
     */
    public static void gamePadAuth(String trd, String cif, String cpw, final ResultCallback callback) {
        RequestParams params = new RequestParams();

        // Each of trd, cif and cpw is added only when non-empty, so the request may carry no
        // parameters at all.
        if (!TextUtils.isEmpty(trd)) {
            params.put("trd", trd);
        }

        if (!TextUtils.isEmpty(cif)) {
            params.put("cif", cif);
        }

        if (!TextUtils.isEmpty(cpw)) {
            params.put("cpw", cpw);
        }

        HttpRequest req = new HttpRequest(baseUrl + "GamePadAuth", false,
                params) {

            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

        };
        req.execute();
    }

    /**
     * 获取设备标识，isNeedCut 为 true 时超过 9 位则返回占位符
     *
     * @param context
     * @param isNeedCut
     * @return
     */
    public static String getDeviceId(Context context, boolean isNeedCut) {
        // Nine '@' characters, returned unchanged when context is null or every source below is
        // empty.
        String deviceId = "@@@@@@@@@";
        if (context != null) {
            try {
                // Sources are tried in order: NetworkInfo.deviceId (passed through
                // NumberCodec.encodeId when isNeedCut is true), the Wi-Fi MAC with colons removed,
                // Logger.getSerialNumber, then ANDROID_ID. The first non-empty one wins.
                String netDevId = NetworkInfo.deviceId;
                if (!TextUtils.isEmpty(netDevId)) {
                    deviceId = isNeedCut ? NumberCodec.encodeId(netDevId) : netDevId;
                } else {
                    // Any exception in this chain is caught below, and deviceId keeps whatever it
                    // held at that point.
                    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String macAddr = wifiMgr.getConnectionInfo().getMacAddress();
                    if (!TextUtils.isEmpty(macAddr)) {
                        deviceId = macAddr.replace(":", "");
                    } else {
                        String serNum = Logger.getSerialNumber();
                        if (!TextUtils.isEmpty(serNum)) {
                            deviceId = serNum;
                        } else {
                            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            if (!TextUtils.isEmpty(androidId)) {
                                deviceId = androidId;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With isNeedCut, any id longer than 9 characters is replaced by the placeholder
            // rather than truncated, so a 12-character MAC such as aabbccddeeff gives "@@@@@@@@@".
            // Callers then zero-pad shorter ids to 9 with fitField.
            if (isNeedCut && deviceId.length() > 9) {
                deviceId = "@@@@@@@@@";
            }
        }
        return deviceId;
    }

    /**
     * An empty productId gives "27"; otherwise game_type "2" gives "24", and anything else,
     * including a missing value, gives "28".
     */
    private static String getPayTypeCode(String productId) {
        String gameType = config.get("game_type");
        return TextUtils.isEmpty(productId) ? PayType.TYPE_27 :
                (Mode.MODE_2.equals(gameType) ? PayType.TYPE_24 : PayType.PROPERTY);
    }

    /**
     * 字符填位
     *
     * @param filledData
     * @param convertLength
     * @param isNumeric
     * @return
     */
    public static String fitField(String filledData, int convertLength, boolean isNumeric) {
        // Empty input yields convertLength zeros, even when isNumeric is false. Longer input keeps
        // its first convertLength characters, and shorter input is left-padded with '0' (numeric)
        // or '@' (otherwise). convertLength must be 1 to 16, the range ZERO_PADS covers. For
        // example, ("42", 5, true) gives "00042", ("42", 5, false) gives "@@@42", and ("123456",
        // 4, either) gives "1234".
        String result;
        if (TextUtils.isEmpty(filledData)) {
            result = ZERO_PADS[convertLength - 1];
        } else {
            int gap = convertLength - filledData.length();
            if (gap < 0) {
                result = filledData.substring(0, convertLength);
            } else if (gap > 0) {
                // The '@' pad is made by replacing the zeros of ZERO_PADS[gap - 1], so its length
                // is exactly gap.
                result = isNumeric ? (ZERO_PADS[gap - 1] + filledData) : (ZERO_PADS[gap - 1].replace("0", "@") + filledData);
            } else {
                result = filledData;
            }
        }
        return result;
    }

    /**
     * 长度比 length 多 3 位时去掉前 3 位，否则返回全 0
     */
    public static String dropPrefix(String origin, int length) {
        // Only input exactly three characters longer than length is kept, minus its first three.
        // With length 12, a 15-character value gives its last 12, while 14 or 16 characters, or
        // empty input, give twelve zeros. The result is therefore always length characters long.
        if(TextUtils.isEmpty(origin)) {
            return ZERO_PADS[length - 1];
        } else {
            int count = origin.length() - length;
            return (count == 3) ? origin.substring(3, origin.length()) : ZERO_PADS[length - 1];
        }
    }

    public static String padZeros(String filledData, int convertLength) {
        // Left-pads with zeros, and equal lengths return the input. The input must be non-null and
        // no longer than convertLength; for example, ("7", 5) gives "00007".
        int delta = convertLength - filledData.length();
        return delta != 0 ? (ZERO_PADS[delta - 1] + filledData) : filledData;
    }

    /**
     * Entry i holds i+1 zeros, up to 16; the padding helpers index it with a width or gap minus
     * one.
     */
    public static String[] ZERO_PADS = new String[] { "0", "00", "000",
            "0000", "00000", "000000", "0000000", "00000000", "000000000",
            "0000000000", "00000000000", "000000000000", "0000000000000",
            "00000000000000", "000000000000000", "0000000000000000" };

    private static String num64Compress(String orig) {
        // Splits the plaintext into four decimal chunks: characters 0-18, 18-36, 36-54 and 54 to
        // the end. Eighteen digits always fit in a signed long, so the first three chunks cannot
        // overflow.
        if (!TextUtils.isEmpty(orig) || (orig.length() == 64)) {
            StringBuffer buff = new StringBuffer();
            Long[] longLists = new Long[4];
            int flag = 0;
            for (int i = 0; i < 4; i++) {
                // The last chunk takes the rest of the string, so the input needs more than 54
                // characters; a 64-character input gives it 10 digits.
                if (i == 3) {
                    flag = orig.length();
                } else {
                    flag += 18;
                }
                try {
                    String temp = orig.substring(i * 18, flag); // 0-18,18-36,36-54,54-末尾
                    longLists[i] = Long.valueOf(temp);
                    // The first three chunks are encoded with NumberCodec.encode using width
                    // argument 11 and the last with 6, appended in chunk order.
                    buff.append(i == 3 ? NumberCodec.encode(longLists[i], 6) : NumberCodec
                            .encode(longLists[i], 11));
                } catch (Exception e) {
                    // Any failure, such as non-digit text, a string too short, or a last chunk too
                    // large for a long, abandons the whole result and returns null.
                    e.printStackTrace();
                    return null;
                }
            }

            return buff.toString();
        }
        return null;
    }

    private static String num69Compress(String orig) {
        // Same chunking as num64Compress; only the last chunk's width argument differs, 9 instead
        // of 6, and a 69-character input gives that chunk 15 digits.
        if (!TextUtils.isEmpty(orig) || (orig.length() == 69)) {
            Logger.log("GameSDK", "num69Compress()");
            StringBuffer buff = new StringBuffer();
            Long[] longLists = new Long[4];
            int flag = 0;
            for (int i = 0; i < 4; i++) {
                if (i == 3) {
                    flag = orig.length();
                } else {
                    flag += 18;
                }
                try {
                    String temp = orig.substring(i * 18, flag);
                    longLists[i] = Long.valueOf(temp);
                    buff.append(i == 3 ? NumberCodec.encode(longLists[i], 9) : NumberCodec
                            .encode(longLists[i], 11));
                } catch (Exception e) {
                    // Returns null on any parse or substring failure, discarding chunks already
                    // encoded.
                    e.printStackTrace();
                    return null;
                }
            }
            return buff.toString();
        }
        return null;
    }

    public static String getSecurityUrl() {
        // Keeps everything before the first occurrence of PORTAL_PATH, then appends the segment
        // and a slash, so any path after it is dropped; an empty setting yields null. The URL must
        // contain the segment, because indexOf returning -1 makes substring throw.
        String securiyUrl = config.get("usr-buy-security-url");
        String baseUrl = TextUtils.isEmpty(securiyUrl) ? null
                : securiyUrl.substring(0,
                securiyUrl.indexOf(PORTAL_PATH))
                + PORTAL_PATH + "/";
        return baseUrl;
    }
}
