/*
 * Handles user login against the billing back end and keeps the resulting user, token, blacklist
 * and SMS-limit state for the rest of the SDK. One instance, stored by the constructor and reached
 * through getInstance, holds the primary and secondary user maps, while static fields hold the SMS
 * and gateway tokens and the SMS report codes shared by every instance. login either reports an
 * already known user or calls dispatchLogin, which uses SIM, Wi-Fi and gateway-network checks to
 * choose between device login, login with a saved token, and an uplink SMS followed by token
 * polling. Each of the four login requests passes its parsed response through decryptUserTel and
 * checkBlackUser before the caller's callback runs, and onLoginResult then persists identity,
 * phone and blacklist data and starts follow-up syncs. Most persisted values are keyed by
 * Const.encryptedImsi, and several are also keyed by online or offline mode, so a different SIM or
 * mode reads a separate set of values.
 */
package cn.cmgame.billing.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.ui.LoginAccountView;
import cn.cmgame.billing.ui.LoginAutoView;
import cn.cmgame.billing.ui.LoginPwdView;
import cn.cmgame.billing.ui.ServiceDialog;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.ImageLoader;
import cn.cmgame.device.EventReporter;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.api.DeviceInfo;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.CryptoUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.JsonUtil;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.NetworkInfo;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsSender;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;

/**
 * Holds per-device login state. Static helpers reach it through getInstance, so whichever instance
 * was constructed last is the one they use.
 */
public class LoginManager {

	public static final int STATE_IDLE = 0;
	public static final int STATE_LOGGING_IN = 1;
	public static final int STATE_LOGGED_IN = 2;

	/**
	 * pollSmsToken gives up when tokenFailCount reaches this value, that is, after the third
	 * failed token fetch in a row.
	 */
	private static final int MAX_TOKEN_ATTEMPTS = 3;
	/**
	 * Delay before the first token poll after the SMS is sent, and again between failed polls.
	 * With three attempts, the final failure is reported about 24 seconds after sending (8 + 8 +
	 * 8), plus request time.
	 */
	private static final int SMS_POLL_DELAY_MS = 8000;
	/**
	 * loginBySms counts failures against this. The first failure makes the count 1, which is below
	 * 2, so it retries; the second makes it 2 and gives up, so there are two device-login attempts
	 * in total.
	 */
	private static final int MAX_LOGIN_RETRY = 2;

	/**
	 * Taken from BillingCore at construction. It supplies the usr-tb-cid, usr-tb-chid and
	 * usr-tb-cpid request values. fetchClientVoucher skips its request when this is null, while
	 * the other requests read it without a check.
	 */
	private DataMap config;
	/**
	 * Primary user map. Device, token and primary account logins assign it from the response
	 * before the status is checked, so a response with a failing status still replaces it.
	 */
	private DataMap userInfo;
	/**
	 * Secondary user map. It is filled by fetchUserIdentity and by non-primary account login, and
	 * logout clears it together with userInfo.
	 */
	private DataMap secondaryUserInfo;
	private String loginRules;
	/**
	 * Null until the background fetch started by the constructor returns a DataMap.
	 */
	private String clientVoucher;
	/**
	 * Rebuilt by checkBlackUser from every login response and written to preferences by
	 * onLoginResult. isBlackUser2 and isSecondConfirmUser read it before falling back to the
	 * stored copy.
	 */
	private DataMap blackUserInfo;
	/**
	 * Holds the limitMoneyList child of the last limit query, stamped with a localtime entry in
	 * milliseconds.
	 */
	private DataMap smsLimitInfo;
	private Context mContext;
	/**
	 * Decrypted phone number from fetchClientTel. When it is non-empty, checkLoginAccount skips
	 * the phone lookup.
	 */
	private String loginAccount;

	/**
	 * Reassigned by every constructor call, so constructing a new LoginManager replaces the
	 * instance the static helpers use.
	 */
	private static LoginManager instance = null;

	/**
	 * Consecutive token-poll failures. sendLoginSms resets it before a new SMS and every
	 * successful poll resets it, so the equality test in pollSmsToken can be reached again.
	 */
	private int tokenFailCount = 0;
	/**
	 * Device-login failures within one loginBySms call. It is reset on success and when the
	 * retries are used up.
	 */
	private int smsRetryCount = 0;
	/**
	 * Static, so these are shared across instances. loginWithToken prefers smsToken when both are
	 * set. hasLocalToken and hasGatewayToken fill them from preferences as a side effect.
	 */
	private static String smsToken, gatewayToken;
	/**
	 * Cleared when an account or dynamic login response arrives; set only through setRefreshing.
	 */
	private boolean refreshing = false;
	/**
	 * Caller-supplied parameter. sendUserTransLogin sends it only when it is exactly 16 characters
	 * long.
	 */
	private String loginParam = "";

	/**
	 * True only while login() is resuming with the secondary user.
	 */
	private boolean secondaryLogin = false;

	/**
	 * Reported with smsDescription in the E0007 event. sendLoginSms sets it to "1" when the SMS is
	 * sent, to "2" when sending fails, and to "0" when there is no usable SIM or IMSI.
	 */
	public static String smsResult = "0";
	/**
	 * Reason code reported with smsResult. It is assigned by sendLoginSms, loginBySms,
	 * onLoginResult and resendSmsIfNeeded, so whichever ran last decides the value that gets
	 * reported.
	 */
	public static String smsDescription = "0";

	private static String TAG = "GameLogin";

	/**
	 * Starts the voucher fetch on its own thread, so the constructor does not wait for the
	 * network. getLoginRules reads preferences through mContext, so the context must be set before
	 * that call.
	 */
	public LoginManager(Context context, DataMap primaryUser, DataMap secondaryUser, String loginParam) {
		mContext = context;
		config = BillingCore.getInstance().getConfig();
		userInfo = primaryUser;
		secondaryUserInfo = secondaryUser;
		this.loginParam = loginParam;
		instance = this;
		prefetchVoucher();
		Logger.print("GameSDK", "LOGIN>>RULE>>" + getLoginRules(), true);
	}

	/**
	 * Creates an instance with the BillingCore context and no users on first use, so it does not
	 * return null afterwards.
	 */
	public static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager(BillingCore.getContext(), null, null, "");
		}
		return instance;
	}

	/**
	 * An empty IMSI is replaced by a fixed ten-digit value and each '@' becomes '0', so the result
	 * is never empty and the emptiness check in sendLoginSms never fails on it.
	 */
	private static String getImsi() {
		String imsi = BillingCore.getImsi(false);
		if (TextUtils.isEmpty(imsi)) {
			imsi = "0000000000";
		} else {
			imsi = imsi.replace("@", "0");
		}
		return imsi;
	}

	/**
	 * Builds year-month-day-flag with no zero padding, for example "...-3-5-true" for the fifth of
	 * March with isSend true. Calendar.MONTH counts from 0, hence the +1. Callers compare keys for
	 * equality, so a stored key goes stale at local midnight.
	 */
	public static String getDateKey(boolean isSend) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		String todayYear = String.valueOf(cal.get(Calendar.YEAR));
		String todayMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
		String todayDay = String.valueOf(cal.get(Calendar.DATE));

		return todayYear + "-" + todayMonth + "-" + todayDay + "-" + isSend;
	}

	/**
	 * Splits a stored "token#EM#imsi" value. "abc#EM#xyz" gives usertoken "abc" and mIMSI "xyz",
	 * and any extra segments are ignored. String.split drops trailing empty parts, so "abc#EM#"
	 * yields one element and the method returns null, as it does for an empty input.
	 */
	public static DataMap parseTokenInfo(String val) {
		DataMap savedToken = null;
		if (!TextUtils.isEmpty(val)) {
			String[] tokenArr = val.split("#EM#");
			if (tokenArr != null && tokenArr.length >= 2) {
				savedToken = new DataMap("");
				savedToken.set("usertoken", tokenArr[0]);
				savedToken.set("mIMSI", tokenArr[1]);
			}
		}
		return savedToken;
	}

	/**
	 * Sends the random code and encrypted IMSI that sendLoginSms placed in the SMS, and passes the
	 * response or error straight to the callback, which may be null.
	 */
	public static void fetchUserToken(final ResultCallback callback) {
		RequestParams param = new RequestParams();
		param.put("Random-Code", Const.randomCode);
		param.put("Encrypt-IMSI", Const.encryptedImsi);
		HttpRequest getToken = new HttpRequest(param) {

			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/authentication/getUserToken";
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onResult(Object result) {
				if (callback != null) {
					callback.onResult(result);
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				if (callback != null) {
					callback.onError(errorCode, errorMessage);
				}
			}
		};
		getToken.execute();
	}

	/**
	 * Online, the secondary user is preferred and the primary is the fallback; offline, the order
	 * is reversed. The result is null only when both slots are empty.
	 */
	public static DataMap getAvailableUserInfo() {
		DataMap availableUserInfo = null;
		if (getInstance() == null) {
			availableUserInfo = null;
		} else {
			if (BillingCore.isOnline()) {
				availableUserInfo = getInstance().getSecondaryUserInfo();
				if (availableUserInfo == null) {
					availableUserInfo = getInstance().getUserInfo();
				}
			} else {
				availableUserInfo = getInstance().getUserInfo();
				if (availableUserInfo == null) {
					availableUserInfo = getInstance().getSecondaryUserInfo();
				}
			}
		}
		return availableUserInfo;
	}

	public static String getClientVoucher() {
		return getInstance().clientVoucher;
	}

	/**
	 * With a known account it goes straight to loginBySms. Otherwise it looks up the phone number
	 * first: a successful lookup leads to loginBySms and a failed one to loginWithSavedToken.
	 */
	public static void checkLoginAccount(final ResultCallback callback) {
		if (!TextUtils.isEmpty(getInstance().getLoginAccount())) {
			getInstance().loginBySms(callback);
		} else {
			fetchClientTel(new LoginRuleCallback() {

				@Override
				public void onSuccess(String msg) {
					getInstance().loginBySms(callback);
				}

				@Override
				public void onFailure(String error) {
					getInstance().loginWithSavedToken(callback);
				}
			});
		}
	}

	/**
	 * On success it stores the decrypted number as the login account, asks for a gateway token and
	 * saves the number as the phone number.
	 */
	public static void fetchClientTel(final LoginRuleCallback callback) {

		HttpRequest request = new HttpRequest() {

			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/authentication/getclientTel";
			}

			@Override
			public void onResult(Object result) {
				// A non-DataMap result returns here without calling either callback, so the
				// caller's chain of calls stops.
				if (!(result instanceof DataMap)) {
					return;
				}
				DataMap dataMap = (DataMap) result;
				String encodedTel = dataMap.get("tel");
				// The tel value arrives Base64-encoded and encrypted and is decrypted with the
				// same key decryptUserTel uses.
				byte[] telBytes = Base64Util.decode(encodedTel);
				String decryptTel = CryptoUtil.decryptWithKey(telBytes, "<TEL_DECRYPT_KEY>");
				// An empty decryption result also ends the chain without calling either callback.
				if (!TextUtils.isEmpty(decryptTel)) {
					Logger.log(TAG, "decryptTel:" + decryptTel + ";GameLogin.getInstance():" + getInstance());
					getInstance().setLoginAccount(decryptTel);
					// fetchGatewayToken sends its request only when neither a gateway token nor an
					// SMS token is stored.
					getInstance().fetchGatewayToken();
					if (callback != null) {
						callback.onSuccess(decryptTel);
					}
					instance.savePhoneNumber(decryptTel);
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				if (callback != null) {
					callback.onFailure(errorMessage);
				}
			}

		};
		request.execute();

	}

	/**
	 * Reads the in-memory blacklist snapshot first and the persisted local user second.
	 * Boolean.valueOf is true only for "true", ignoring case, so a missing entry reads as false.
	 */
	public static boolean isBlackUser2(Context context) {
		boolean isBlack = false;
		Logger.log(TAG, "isBlackUser()");
		if (BillingCore.getInstance() == null) {
			return isBlack;
		}
		if (getInstance().getBlackUserInfo() != null) {
			isBlack = Boolean.valueOf(getInstance().getBlackUserInfo().get("isblackuser"));
		} else {
			DataMap userLocal = LoginManager.loadLocalUser(context);
			Logger.log(TAG, "userLocal:" + userLocal);
			if (userLocal != null) {
				isBlack = Boolean.valueOf(userLocal.get("isblackuser"));
			}
		}
		return isBlack;
	}

	/**
	 * Uses the same source order as isBlackUser2 but compares specialuserlevel exactly against
	 * "0103".
	 */
	public static boolean isSecondConfirmUser(Context context) {
		boolean isBlack = false;
		Logger.log(TAG, "isSecondConfimUser()");
		if (BillingCore.getInstance() == null) {
			return isBlack;
		}
		if (getInstance().getBlackUserInfo() != null) {
			isBlack = "0103".equals(getInstance().getBlackUserInfo().get("specialuserlevel"));
		} else {
			DataMap userLocal = LoginManager.loadLocalUser(context);
			if (userLocal != null) {
				isBlack = "0103".equals(userLocal.get("specialuserlevel"));
			}
		}
		return isBlack;
	}

	/**
	 * Returns true once more time has passed since localtime than the limitCycle of the entry
	 * whose limitType matches the current mode ("2" online, "1" offline). Example: a cycle of 24
	 * allows 86,400,000 ms. A null map, a missing list, a missing or non-positive localtime, and
	 * any parse exception all give false.
	 */
	public static boolean isLimitExpired(DataMap smsLimitInfo) {
		boolean expired = false;
		try {
			if (smsLimitInfo == null || smsLimitInfo.getChild("limitMoneyList") == null) {
				return false;
			}
			String timeValid = smsLimitInfo.get("localtime");
			Logger.log(TAG, "timeValid:" + timeValid);
			if (!TextUtils.isEmpty(timeValid)) {
				long timeOld = Long.parseLong(timeValid);
				if (timeOld > 0) {
					long timeNew = System.currentTimeMillis();
					String smsTypeKey = BillingCore.isOnline() ? "2" : "1";
					String cycleTime = "0";
					Iterator<DataMap> iterator = smsLimitInfo.getChild("limitMoneyList").getItems().iterator();
					while (iterator.hasNext()) {
						DataMap limit = iterator.next();
						// If no entry matches, cycleTime stays "0", so the limit counts as expired
						// as soon as any time has passed.
						if (smsTypeKey.equals(limit.get("limitType"))) {
							cycleTime = limit.get("limitCycle");
							break;
						}
					}
					// A non-numeric cycle throws here, the empty catch swallows it, and the method
					// returns false.
					int cycle = Integer.valueOf(cycleTime);
					Logger.log(TAG, "cycleTime:" + cycle);
					// cycle is given in hours
					expired = (timeNew - timeOld) > cycle * 3600000L;
				}
			}
		} catch (Exception e) {
		}
		return expired;
	}

	/**
	 * Returns null when nothing is stored under this IMSI or when the stored JSON fails to parse.
	 */
	public static DataMap loadSmsLimit(Context context) {
		String json = null;
		DataMap localSmsLimit = null;
		try {
			json = PrefUtil.getString(context, Const.encryptedImsi + "_LOCAL_SMS_LIMIT");
			if (!TextUtils.isEmpty(json)) {
				localSmsLimit = JsonUtil.parse(json);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localSmsLimit;
	}

	/**
	 * Queries the SMS money limits. On success it stamps the list with the current time, caches it
	 * in memory, records today's date key for the current mode, drops the saved SMS amount for
	 * that mode and persists the list as JSON. Errors are ignored, so the date key stays old and
	 * the next refreshSmsLimit asks again.
	 */
	public static void fetchSmsLimitMoney() {
		final Context mContext = getInstance().mContext;
		RequestParams param = new RequestParams();
		HttpRequest request = new HttpRequest(param) {

			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/otherPay/querySMSLimitMoney";
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onResult(Object result) {
				if (!(result instanceof DataMap)) {
					return;
				}
				DataMap dataMap = (DataMap) result;
				DataMap limitInfo = dataMap.getChild("limitMoneyList");
				if (limitInfo == null) {
					return;
				}
				String timeStr = System.currentTimeMillis() + "";
				String today = getDateKey(true);
				limitInfo.set("localtime", timeStr);
				getInstance().setSmsLimitInfo(limitInfo);
				Logger.log(TAG, "today1:" + today);
				if (BillingCore.isOnline()) {
					// Online and offline use separate date keys and separate saved-amount keys, so
					// each mode is refreshed on its own schedule.
					PrefUtil.putString(mContext, "last_get_limit_sms_online" + Const.encryptedImsi, today);
					PrefUtil.remove(mContext, "last_sms_money_online_" + Const.encryptedImsi);
				} else {
					PrefUtil.putString(mContext, "last_get_limit_sms_" + Const.encryptedImsi, today);
					PrefUtil.remove(mContext, "last_sms_money__" + Const.encryptedImsi);
				}
				String json = JsonUtil.toJson(limitInfo, true);
				PrefUtil.putString(mContext, Const.encryptedImsi + "_LOCAL_SMS_LIMIT", json);
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
			}
		};
		request.execute();
	}
	
	/**
	 * Maps the token to a login mode code: empty gives "3", a phone number "7", an email "6", and
	 * anything else "5". loginWithAccount reports this code in its E0009_0 event.
	 */
	public static String getLoginType(String token){
		String loginType = "3";
		if(TextUtils.isEmpty(token)){
			loginType = "3";
		}else if(Logger.isPhoneNumber(token)){
			loginType = "7";
		}else if(Logger.isEmail(token)){
			loginType = "6";
		}else{
			loginType = "5";
		}
		return loginType;
	}
	
	/**
	 * Null or empty mode and account are sent as empty strings so every field in the event map is
	 * present.
	 */
	public static void logLoginEvent(Context context, String eventId, String mode, String account) {
		Map<String, String> logMap = new HashMap<String, String>();
		logMap.put("eventType", "9");
		logMap.put("eventId", eventId);
		logMap.put("loginMode", TextUtils.isEmpty(mode) ? "" : mode);
		logMap.put("loginAccount", TextUtils.isEmpty(account) ? "" : account);
		EventReporter.report(context, logMap, null);
	}
	
	public static void logRegisterEvent(Context context, String eventId, String mode, String account) {
		Map<String, String> logMap = new HashMap<String, String>();
		logMap.put("eventType", "10");
		logMap.put("eventId", eventId);
		logMap.put("registerMode", TextUtils.isEmpty(mode) ? "" : mode);
		logMap.put("registerAccount", TextUtils.isEmpty(account) ? "" : account);
		EventReporter.report(context, logMap, null);
	}
	
	/**
	 * Reads the blacklist snapshot that saveLocalUser stored. It returns null if nothing is stored
	 * or the JSON fails to parse.
	 */
	public static DataMap loadLocalUser(Context context) {
		String json = null;
		DataMap localUser = null;
		try {
			json = PrefUtil.getString(context, Const.encryptedImsi + "_LOCAL_USER");
			if (!TextUtils.isEmpty(json)) {
				localUser = JsonUtil.parse(json);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localUser;
	}

	/**
	 * Three cases. A known primary user is reported at once. A known secondary user is reported at
	 * once and refreshed in the background. With no user, the automatic login starts and,
	 * depending on the login rule, a login dialog is shown as well.
	 */
	public void login() {
		Logger.log(TAG, "login()");
		if (BillingCore.getInstance() == null) {
			return;
		}
		if (userInfo != null) {
			// Persists the user data and logs the SMS event before the transaction request, so the
			// data is saved even if the transaction fails.
			onLoginResult(1);
			// needCallback true stops loginWithUser from reporting the login, because
			// invokeLoginCallback on the next line reports it directly without waiting for the
			// transaction.
			loginWithUser(true, true, userInfo);
			invokeLoginCallback(true, userInfo);
			secondaryLogin = false;
		} else if (secondaryUserInfo != null) {
			onLoginResult(1);
			loginWithUser(false, true, secondaryUserInfo);
			invokeLoginCallback(false, secondaryUserInfo);
			// Runs dispatchLogin again so the stored identity and phone data are refreshed for the
			// resumed secondary session.
			refreshLoginInfo();
			secondaryLogin = true;
		} else {
			secondaryLogin = false;
			// Result of the automatic login: a user is reported in the primary slot after the
			// transaction request finishes, and a failure is reported as primary failure code 11.
			ResultCallback callback = new ResultCallback() {

				@Override
				public void onResult(Object data) {
					onLoginResult(1);
					loginWithUser(true, false, (DataMap) data);
				}

				@Override
				public void onError(String errorCode, String errorMessage) {
					onLoginResult(2);
					loginWithUser(true, false, null);
				}
			};

			// Result of the login dialog: it is reported in the secondary slot, failures as code
			// 22.
			ResultCallback callback2 = new ResultCallback() {

				@Override
				public void onResult(Object data) {
					onLoginResult(1);
					loginWithUser(false, false, (DataMap) data);
				}

				@Override
				public void onError(String errorCode, String errorMessage) {
					onLoginResult(2);
					loginWithUser(false, false, null);
				}

			};

			dispatchLogin(callback);

			// 弹出登录提示框
			if ("2".equals(getLoginRules())) {
				// The dialog is shown while the automatic login is still running, so both
				// callbacks can fire and report in their own slots.
				showLoginView(mContext, callback2);
			}
		}
	}

	/**
	 * Repeats the automatic login without reporting it. On success it saves values from the
	 * userInfo field, which the login request has just replaced, and stamps that map's transaction
	 * time. Errors are ignored.
	 */
	public void refreshLoginInfo() {
		ResultCallback callback = new ResultCallback() {

			@Override
			public void onResult(Object data) {
				saveIdentityId(userInfo.get("identityid"));
				savePhoneNumber(userInfo.get("tel"));
				savePayPassword(userInfo.get("pwdpay"));
				cacheAvatar(userInfo);
				BillingApi.refreshChargeRules(mContext);
				setTransTime(userInfo, true);
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
			}
		};
		dispatchLogin(callback);
	}

	/**
	 * Routing: no SIM or airplane mode fails at once with "-1"; Wi-Fi uses a saved token or the
	 * SMS path; a gateway network uses device login and also asks for a gateway token; any other
	 * mobile network looks up the phone number first.
	 */
	public void dispatchLogin(ResultCallback callback) {
		boolean hasSimCard = NetworkUtil.hasSimCard(mContext) && !NetworkUtil.isAirplaneMode(mContext);
		if (!hasSimCard) {
			callback.onError("-1", "0");
		} else {
			final NetworkInfo.NetworkType networkType = DeviceInfo.getNetworkType();
			if (NetworkInfo.NetworkType.WIFI.equals(networkType)) {
				loginWithSavedToken(callback);
			} else {
				final boolean isSmsCreditOk = DeviceInfo.isGatewayNetwork();
				if (isSmsCreditOk) {
					loginBySms(callback);
					fetchGatewayToken();
				} else {
					checkLoginAccount(callback);
				}
			}
		}
	}

	/**
	 * Runs device login (loginType 1) through a wrapper that retries once after the first failure.
	 * On the final outcome it logs an E0009_1 event with mode "1".
	 */
	public void loginBySms(final ResultCallback callback) {
		ResultCallback tempCallback = new ResultCallback() {

			@Override
			public void onResult(Object data) {
				smsRetryCount = 0;
				if (callback != null) {
					callback.onResult(data);
				}
				if (userInfo != null) {
					logLoginEvent(mContext, "E0009_1", "1", userInfo.get("tel"));
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				smsRetryCount++;
				if (smsRetryCount < MAX_LOGIN_RETRY) {
					// Passes the wrapper itself, so the retry reports back here and increments the
					// same counter.
					loginByDevice(this);
				} else {
					smsRetryCount = 0;
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
					logLoginEvent(mContext, "E0009_1", "1", "");
				}
			}
		};
		// If no SMS has been sent in this session, the reason code reported later becomes "3".
		if ("0".equals(smsResult)) {
			smsDescription = "3";
		}
		loginByDevice(tempCallback);

	}

	/**
	 * Device login. A status of "0" or 601210003 counts as success, and 601210003 is also the
	 * status that checkBlackUser records as a blacklisted user.
	 */
	private void loginByDevice(final ResultCallback callback) {
		RequestParams param = new RequestParams();
		param.put("loginType", "1");
		param.put("gameId", "");
		param.put("contentId", config.get("usr-tb-cid"));
		param.put("channelId", config.get("usr-tb-chid"));
		param.put("needTel", "1");
		HttpRequest request = new HttpRequest(param) {
			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/access/login";
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onResponse(int statusCode, byte[] data, Header[] headers) {
				// Overrides the raw response handling to parse the body as JSON itself. new
				// String(data) uses the platform default charset, and a body that fails to parse
				// becomes error "-1".
				DataMap respData = JsonUtil.parse(new String(data).trim());
				if (respData != null) {
					onResult(respData);
				} else {
					onError("-1", "请求失败，请稍后重试！");
				}
			}

			@Override
			public void onResult(Object result) {
				try {
					DataMap respData = (DataMap) result;
					userInfo = respData.getChild("userinfo");
					decryptUserTel(userInfo);
					checkBlackUser(respData);
					String resultcode = respData.get("status");
					String resultmessage = respData.get("message");
					if ("0".equals(resultcode) || String.valueOf(601210003).equals(resultcode)) {
						// The callback is not null-checked here. With the null callback that
						// refreshLogin2 passes, this call throws, the catch sends the request to
						// onError, and onError does nothing for null; userInfo and the blacklist
						// snapshot have already been updated by then.
						callback.onResult(userInfo);
					} else {
						onError(resultcode, resultmessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError("-2", "请求失败，请稍后重试！");
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				if (callback != null) {
					callback.onError(errorCode, errorMessage);
				}
			}
		};
		request.execute();
	}

	/**
	 * hasLocalToken runs first; because of ||, hasGatewayToken runs only if it fails, and each
	 * loads its token into the static field. With neither token stored, a primary SMS is sent,
	 * whose polling ends in loginWithToken.
	 */
	public void loginWithSavedToken(final ResultCallback callback) {
		Logger.log(TAG, "isExistAvailableToken():" + hasLocalToken() + "isExistAvailable2Token():" + hasGatewayToken());
		if (hasLocalToken() || hasGatewayToken()) {
			loginWithToken(callback);
		} else {
			sendLoginSms(true, callback);
		}
	}

	/**
	 * Token login (loginType 2). It uses the SMS token when one is set and otherwise the gateway
	 * token, and it fails at once with "-1" when both are empty.
	 */
	private void loginWithToken(final ResultCallback callback) {
		if (TextUtils.isEmpty(smsToken) && TextUtils.isEmpty(gatewayToken)) {
			if (callback != null) {
				callback.onError("-1", "");
			}
			return;
		}
		RequestParams param = new RequestParams();
		param.put("loginType", "2");
		param.put("gameId", "");
		param.put("contentId", config.get("usr-tb-cid"));
		param.put("channelId", config.get("usr-tb-chid"));
		if (!TextUtils.isEmpty(smsToken)) {
			param.put("userToken", smsToken);
			Logger.log(TAG, "使用短信凭证登录");
		} else if (!TextUtils.isEmpty(gatewayToken)) {
			Logger.log(TAG, "使用融合网关凭证登录");
			param.put("userToken", gatewayToken);
		}
		param.put("needTel", "1");
		HttpRequest request = new HttpRequest(param) {

			@Override
			public RequestParams getExtraParams() {
				RequestParams params = new RequestParams();
				// Evaluated when the request is built, so tokenType is "0" when the SMS token was
				// sent and "1" when the gateway token was.
				params.put("tokenType", !TextUtils.isEmpty(smsToken) ? "0" : "1");
				return params;
			}

			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/access/login";
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onResponse(int statusCode, byte[] data, Header[] headers) {
				DataMap respData = JsonUtil.parse(new String(data).trim());
				if (respData != null) {
					onResult(respData);
				} else {
					onError("-1", "请求失败，请稍后重试！");
				}
			}

			@Override
			public void onResult(Object result) {
				try {
					DataMap respData = (DataMap) result;
					userInfo = respData.getChild("userinfo");
					decryptUserTel(userInfo);
					checkBlackUser(respData);
					String resultcode = respData.get("status");
					String resultmessage = respData.get("message");
					if ("0".equals(resultcode) || String.valueOf(601210003).equals(resultcode)) {
						if (callback != null) {
							callback.onResult(userInfo);
						}
					} else {
						onError(resultcode, resultmessage);
					}
					// Logged whenever the response carried a user, whatever the status was.
					if (userInfo != null) {
						logLoginEvent(mContext, "E0009_1", "2", userInfo.get("tel"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError("-2", "请求失败，请稍后重试！");
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				// On error "1012" the token that was used is deleted from preferences and memory
				// and the login runs again. The SMS token goes first, then the gateway token, and
				// with both gone loginWithSavedToken falls back to sending an SMS, so the retries
				// end after at most two deletions.
				if ("1012".equals(errorCode)) {
					if (!TextUtils.isEmpty(smsToken)) {
						clearToken();
						smsToken = null;
					} else {
						PrefUtil.remove(mContext, Const.encryptedImsi + "_GATEWAY_TOKEN");
						gatewayToken = null;
					}
					loginWithSavedToken(callback);
				} else {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
				// Logged on every error, including the 1012 path that goes on to retry.
				logLoginEvent(mContext, "E0009_1", "2", null);
			}
		};
		request.execute();
	}

	/**
	 * Credential login that stores its user in the secondary slot.
	 */
	public void loginWithCredentials(String encryptedName, String encryptedPassword, final ResultCallback callback) {
		loginWithAccount(encryptedName, encryptedPassword, false, callback);
	}

	/**
	 * Account login (loginType 3). The name and the password are each encrypted, encoded as UTF-8
	 * and Base64-encoded; empty values are sent unchanged. Only status "0" counts as success,
	 * unlike device and token login, but the user slot is assigned before the status is checked.
	 */
	public void loginWithAccount(String encryptedName, String encryptedPassword, final boolean isPrimary, final ResultCallback callback) {
		RequestParams param = new RequestParams();
		String encodedName = encryptedName;
		try {
			if (!TextUtils.isEmpty(encryptedName)) {
				final byte[] usernameEnc = CryptoUtil.encrypt(encryptedName).getBytes("UTF-8");
				encodedName = Base64Util.encode(usernameEnc);
			}
			if (!TextUtils.isEmpty(encryptedPassword)) {
				final byte[] pwdEnc = CryptoUtil.encrypt(encryptedPassword).getBytes("UTF-8");
				encryptedPassword = Base64Util.encode(pwdEnc);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		param.put("loginType", "3");
		param.put("gameId", "");
		param.put("contentId", config.get("usr-tb-cid"));
		param.put("channelId", config.get("usr-tb-chid"));
		param.put("account", encodedName);
		param.put("password", encryptedPassword);
		param.put("needTel", "1");

		HttpRequest registerGame = new HttpRequest(param) {
			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/access/login";
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onResponse(int statusCode, byte[] data, Header[] headers) {
				DataMap respData = JsonUtil.parse(new String(data).trim());
				if (respData != null) {
					onResult(respData);
				} else {
					onError("-1", "请求失败，请稍后重试！");
				}
			}

			@Override
			public void onResult(Object result) {
				// Without a callback the response is ignored entirely, so neither slot nor the
				// blacklist snapshot is updated.
				if (callback == null || !(result instanceof DataMap)) {
					return;
				}
				try {
					setRefreshing(false);
					DataMap respension = (DataMap) result;
					DataMap data = respension.getChild("userinfo");
					decryptUserTel(data);
					checkBlackUser(respension);
					cacheAvatar(data);
					if (isPrimary) {
						userInfo = data;
					} else {
						secondaryUserInfo = data;
					}

					String resultcode = respension.get("status");
					String resultmessage = respension.get("message");
					if (!"0".equals(resultcode)) {
						onError(resultcode, resultmessage);
					} else {
						callback.onResult(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError("-2", "请求失败，请稍后重试！");
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				if (callback != null) {
					callback.onError(errorCode, errorMessage);
				} else {
					super.onError(errorCode, errorMessage);
				}
			}
		};
		registerGame.execute();
		// Logged as soon as the request starts, using the account string as passed in and the mode
		// code getLoginType derives from it.
		logLoginEvent(mContext, "E0009_0", getLoginType(encryptedName), encryptedName);
	}

	/**
	 * Downloads the avatar and stores it in the BillingCore icon cache under the per-IMSI key that
	 * getUserIcon reads. Load errors and cache errors are ignored.
	 */
	private void cacheAvatar(DataMap data) {
		if (data != null && !TextUtils.isEmpty(data.get("avatar"))) {
			ImageLoader.load(data.get("avatar"), new ResultCallback() {

				@Override
				public void onResult(Object data) {
					try {
						if (data != null) {
							if (BillingCore.getInstance() == null || BillingCore.getInstance().getIconCache() == null) {
								return;
							}
							String key = Const.encryptedImsi + "_" + "last_user_icon";
							BillingCore.getInstance().getIconCache().putBitmap((Bitmap) data, key);
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onError(String errorCode, String errorMessage) {
				}
			});
		}

	}

	/**
	 * Picks the dialog: an auto-login flag that reads as "true" (ignoring case) shows the auto
	 * view, a saved user name shows the password view, and otherwise the account view is shown.
	 * The views are built with mContext and the dialog is shown on the given context.
	 */
	public void showLoginView(Context context, ResultCallback callback) {
		boolean isAuto = false;
		String autoLoginIndex = getInstance().getAutoLoginIndex();
		if (!TextUtils.isEmpty(autoLoginIndex)) {
			isAuto = Boolean.valueOf(autoLoginIndex);
		}
		if (isAuto) {
			ServiceDialog.show(context, new LoginAutoView(mContext, null, callback), true);
		} else if (!TextUtils.isEmpty(getInstance().getUserName())) {
			ServiceDialog.show(context, new LoginPwdView(mContext, null, null, callback), true);
		} else {
			ServiceDialog.show(context, new LoginAccountView(mContext, callback), true);
		}
	}

	/**
	 * Replaces the encrypted, Base64-encoded tel in place with its decrypted value, so later
	 * readers of the map and checkBlackUser see the plain number.
	 */
	private void decryptUserTel(DataMap userInfo) {
		if (userInfo != null) {
			String originTel = userInfo.get("tel");
			if (!TextUtils.isEmpty(originTel)) {
				byte[] telEncrypted = Base64Util.decode(originTel);
				String decryptedTel = CryptoUtil.decryptWithKey(telEncrypted, "<TEL_DECRYPT_KEY>");
				userInfo.set("tel", decryptedTel);
			}
		}
	}

	/**
	 * Runs the voucher fetch on a new thread and ignores its result except for the clientVoucher
	 * field.
	 */
	private void prefetchVoucher() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				fetchClientVoucher(null);
			}
		}).start();
	}

	/**
	 * With a null config nothing is sent and the callback is never called. A non-DataMap result
	 * still calls onSuccess, with the previous voucher.
	 */
	public void fetchClientVoucher(final LoginRuleCallback callback) {
		if (config != null) {
			RequestParams param = new RequestParams();
			param.put("contentId", config.get("usr-tb-cid"));
			param.put("channelId", config.get("usr-tb-chid"));
			HttpRequest getVoucher = new HttpRequest(param) {

				@Override
				public String getUrl() {
					return "http://drm.gamebilling.example/egsb/accountManage/SDKClientVoucher";
				}

				@Override
				public String getMethod() {
					return "POST";
				}

				@Override
				public void onResult(Object result) {
					if (result instanceof DataMap) {
						DataMap data = (DataMap) result;
						clientVoucher = data.get("clientvoucher");
					}
					if (callback != null) {
						callback.onSuccess(clientVoucher);
					}
				}

				@Override
				public void onError(String errorCode, String errorMessage) {
					if (callback != null) {
						callback.onFailure(errorMessage);
					}
				}
			};
			getVoucher.execute();
		}
	}

	/**
	 * A null user fails at once with "-1". When the CP is to be notified, the request is posted
	 * one second later on the BillingCore handler; otherwise it is sent right away.
	 */
	public void requestUserTrans(final DataMap user, final boolean needNotify, final ResultCallback callback) {
		if (user == null) {
			if (callback != null) {
				callback.onError("-1", "User not logined");
			}
			return;
		}
		if (needNotify) {
			BillingCore.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendUserTransLogin(user, needNotify, callback);
				}
			}, 1000);
		} else {
			sendUserTransLogin(user, needNotify, callback);
		}
	}

	/**
	 * Sends the transaction-login request. cpparam is loginParam when it is exactly 16 characters,
	 * otherwise the dictionary's cp_login_param under the same length rule, otherwise empty. ua is
	 * the device model unless the dictionary supplies cp_login_ua.
	 */
	private void sendUserTransLogin(final DataMap user, final boolean needNotify, final ResultCallback callback) {
		RequestParams param = new RequestParams();
		param.put("uid", user.get("uid"));
		param.put("ub", user.get("ub"));
		param.put("contentId", config.get("usr-tb-cid"));
		param.put("cpId", config.get("usr-tb-cpid"));
		param.put("channelId", config.get("usr-tb-chid"));
		String extraParam = "";
		String ua = Build.MODEL;
		if (BillingCore.getDictionary() != null) {
			extraParam = (String) BillingCore.getDictionary().get("cp_login_param");
			String temp = (String) BillingCore.getDictionary().get("cp_login_ua");
			if (!TextUtils.isEmpty(temp)) {
				ua = temp;
			}
		}
		if (!TextUtils.isEmpty(loginParam) && loginParam.length() == 16) {
			param.put("cpparam", loginParam);
		} else if (!TextUtils.isEmpty(extraParam) && extraParam.length() == 16) {
			param.put("cpparam", extraParam);
		} else {
			param.put("cpparam", "");
		}
		param.put("ua", ua);
		Logger.log(TAG, "isNeedNotifyCP==" + needNotify + ",loginParam==" + loginParam + ",extraParam==" + extraParam);
		HttpRequest requestTrans = new HttpRequest(param) {
			@Override
			public RequestParams getExtraParams() {
				RequestParams params = new RequestParams();
				params.put("needNotifyCP", needNotify ? "1" : "0");
				return params;
			}

			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/securityCounting/userTransLogin";
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				Logger.log(TAG, "申请事务失败！");
				// Marks the transaction time as "-1" so isTransExpired reports the transaction as
				// expired; a success stamps the current time instead.
				setTransTime(user, false);
				if (callback != null) {
					callback.onError(errorCode, errorMessage);
				}
			}

			@Override
			public void onResult(Object result) {
				Logger.log(TAG, "申请事务成功！");
				setTransTime(user, true);
				if (callback != null) {
					callback.onResult(result);
				}
			}
		};
		requestTrans.execute();
	}

	/**
	 * Sends the login SMS. For a primary send, success leads to token polling and then token
	 * login. A missing SIM, airplane mode or an empty encrypted IMSI returns without calling the
	 * callback, and only non-primary sends log those cases.
	 */
	public void sendLoginSms(final boolean isPrimary, final ResultCallback callback) {
		if (BillingCore.getInstance() == null) {
			return;
		}
		DataMap configMap = BillingCore.getInstance().getConfig();
		if (configMap == null) {
			return;
		}
		boolean hasSimCard = NetworkUtil.hasSimCard(mContext) && !NetworkUtil.isAirplaneMode(mContext);
		if (!hasSimCard) {
			smsResult = "0";
			smsDescription = "8";
			if (!isPrimary) {
				logSmsEvent(mContext, smsResult, smsDescription);
			}
			return;
		}
		final String imsi = getImsi();
		final String appId = Const.encryptedImsi;
		if (TextUtils.isEmpty(imsi) || TextUtils.isEmpty(appId)) {
			smsResult = "0";
			smsDescription = "8";
			if (!isPrimary) {
				logSmsEvent(mContext, smsResult, smsDescription);
			}
			return;
		}
		// Resets polling state so a new SMS starts with zero failures and no stale SMS token.
		tokenFailCount = 0;
		smsToken = null;
		// The prefix separates primary sends, which poll for a token, from non-primary sends,
		// which only report.
		final String head = isPrimary ? "BUB@T|" : "BUB@|";
		// Stored in Const.randomCode so fetchUserToken sends the same four digits that go into
		// this message.
		Const.randomCode = generateRandomDigits(4);
		String brand = Logger.limit(android.os.Build.BRAND, 10);
		String model = Logger.limit(android.os.Build.MODEL, 12);
		String sdkLevel = Logger.limit(android.os.Build.VERSION.SDK_INT + "", 10);
		String mcc = Logger.limit(DeviceInfo.getNetworkType() + "", 5);
		String channelId = BillingCore.getInstance().getConfig().get("usr-tb-chid");
		String cid = BillingCore.getInstance().getConfig().get("usr-tb-cid");
		String packageName = Const.packageName;
		String isInstall = BillingCore.getInstance().getPackerInfo().get("packer");
		isInstall = Logger.limit(TextUtils.isEmpty(isInstall) ? "0" : isInstall, 2);

		// Twelve fields joined by '@'. Each device field is cut to a fixed length by Logger.limit
		// first, which keeps the message short.
		String info = "{0}@{1}@{2}@{3}@{4}@{5}@{6}@{7}@{8}@{9}@{10}@{11}";
		String fullMsg = Logger.format(info, new String[] { appId, Const.randomCode, imsi, sdkLevel, channelId, cid, brand, model, mcc, Const.sdkVersion, packageName, isInstall });
		// Line breaks and the euro sign are removed before the body is Base64-encoded and
		// prefixed.
		String endLessContent = fullMsg.replace("\r", "").replace("\n", "").replace("\r\n", "").replace("€", "");
		Logger.log("GameSDK", "Start send message raw:" + endLessContent);
		String encodeContent = Base64Util.encodeText(endLessContent);
		fullMsg = head + encodeContent;
		final String tempContent = fullMsg;
		Logger.log("GameSDK", "Start send message:" + fullMsg);
		try {
			// The install flag counts as solo when it is "1", or in standalone mode also when it
			// is unset. Primary sends then report "5" or "7" and non-primary sends "5" or "6".
			String soloState = PrefUtil.getValue(mContext, "install_flag");
			boolean isSolo = "1".equals(soloState);
			if (BillingCore.standalone) {
				isSolo = isSolo || TextUtils.isEmpty(soloState);
			}
			if (isPrimary) {
				smsDescription = isSolo ? "5" : "7";
			} else {
				smsDescription = isSolo ? "5" : "6";
			}
			// above API 18 the message goes out as bytes, otherwise as text
			boolean canBytesSend = Build.VERSION.SDK_INT > 18;
			// Sends to a fixed destination number with a 20,000 ms timeout, and a timeout is
			// handled as a failure.
			SmsSender.send(mContext, "10600000", canBytesSend ? (short) 0 : (short) -1, canBytesSend ? tempContent.getBytes() : (Object) tempContent, new SmsCallback() {

				@Override
				public void onTimeout() {
					onFailed("", "");
				}

				@Override
				public void onSent(String phoneNum, String message) {
					smsResult = "1";
					// Records today's key. resendSmsIfNeeded compares against it, so only a send
					// that succeeded suppresses further sends for the day.
					PrefUtil.putValue(mContext, "last_send_0_sms", getDateKey(true));
					if (isPrimary) {
						try {
							if (BillingCore.getInstance() == null || BillingCore.getHandler() == null) {
								return;
							}
							// Polling starts after SMS_POLL_DELAY_MS. If BillingCore or its
							// handler is missing, polling never starts and the callback is not
							// called.
							BillingCore.getHandler().postDelayed(new Runnable() {

								@Override
								public void run() {
									pollSmsToken(callback);
								}
							}, SMS_POLL_DELAY_MS);
						} catch (Exception e) {
						}
					} else {
						logSmsEvent(mContext, smsResult, smsDescription);
					}
				}

				@Override
				public void onFailed(String phoneNum, String message) {
					// A failed or timed-out send reports "-1" to the callback and, for non-primary
					// sends, logs result "2".
					smsResult = "2";
					if (callback != null) {
						callback.onError("-1", "");
					}
					if (!isPrimary) {
						logSmsEvent(mContext, smsResult, smsDescription);
					}
				}
			}, 20000);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports an E0007 event with the given result and reason codes.
	 */
	private void logSmsEvent(Context context, String smsResult, String smsDescn) {
		Map<String, String> logMap = new HashMap<String, String>();
		logMap.put("eventType", "7");
		logMap.put("eventId", "E0007");
		logMap.put("smsResult", smsResult);
		logMap.put("smsDescn", smsDescn);
		EventReporter.report(context, logMap, null);
	}

	/**
	 * Sends at most one successful non-primary SMS per local day. If today's key is already
	 * stored, it only logs result "0" with reason "1".
	 */
	public void resendSmsIfNeeded() {
		String lastSend = PrefUtil.getValue(mContext, "last_send_0_sms");
		if (!TextUtils.isEmpty(lastSend)) {
			if (lastSend.equals(getDateKey(true))) {
				smsResult = "0";
				smsDescription = "1";
				logSmsEvent(mContext, smsResult, smsDescription);
			} else {
				sendLoginSms(false, null);
			}
		} else {
			sendLoginSms(false, null);
		}
	}

	/**
	 * A stored token counts only when its mIMSI equals the current Const.encryptedImsi, so a token
	 * saved under a different SIM is rejected. When accepted, the token is loaded into smsToken.
	 */
	private boolean hasLocalToken() {
		boolean result = false;
		Logger.log("GameSDK", "Validate token that saved in local file...");
		String saved = PrefUtil.getString(mContext, Const.encryptedImsi + "_TOKEN");
		if (TextUtils.isEmpty(Const.encryptedImsi) || TextUtils.isEmpty(saved)) {
			return false;
		}
		DataMap savedToken = parseTokenInfo(saved);
		if (savedToken == null || TextUtils.isEmpty(savedToken.get("usertoken")) || !Const.encryptedImsi.equals(savedToken.get("mIMSI"))) {
			return false;
		}
		smsToken = savedToken.get("usertoken");
		result = true;
		return result;
	}

	/**
	 * Asks for the token the SMS should have produced. Each failure schedules another poll until
	 * MAX_TOKEN_ATTEMPTS is reached. A success saves the token and continues with loginWithToken.
	 */
	private void pollSmsToken(final ResultCallback callback) {
		fetchUserToken(new ResultCallback() {

			@Override
			public void onError(String errorCode, String errorMessage) {
				tokenFailCount++;
				if (tokenFailCount == MAX_TOKEN_ATTEMPTS) {
					Logger.log(TAG, "短信凭证获取失败");
					onLoginResult(2);
					if (callback != null) {
						callback.onError("-1", "2");
					}
				} else {
					// new Handler() binds to the Looper of the thread that runs this error
					// callback, so the retry is posted on that thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pollSmsToken(callback);
						}
					}, SMS_POLL_DELAY_MS);
				}
			}

			@Override
			public void onResult(Object data) {
				DataMap dataMap = (DataMap) data;
				tokenFailCount = 0;
				// A success response without a usertoken ends polling silently: no retry and no
				// callback.
				if (!TextUtils.isEmpty(dataMap.get("usertoken"))) {
					dataMap.set("mIMSI", Const.encryptedImsi);
					smsToken = dataMap.get("usertoken");
					saveToken(dataMap);
					loginWithToken(callback);
					Logger.log(TAG, "短信凭证获取成功");
				}
			}
		});
	}

	/**
	 * Stores the token as "token#EM#imsi", the form parseTokenInfo reads back, under the per-IMSI
	 * token key.
	 */
	private void saveToken(DataMap savedToken) {
		String token = savedToken.get("usertoken");
		String imsi = savedToken.get("mIMSI");
		if (savedToken != null && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(imsi)) {
			String val = token + "#EM#" + imsi;
			PrefUtil.putString(mContext, Const.encryptedImsi + "_TOKEN", val);
		}
	}

	/**
	 * Does nothing when the IMSI or the stored value is empty; otherwise it removes the stored SMS
	 * token.
	 */
	private void clearToken() {
		String saved = PrefUtil.getString(mContext, Const.encryptedImsi + "_TOKEN");

		if (TextUtils.isEmpty(Const.encryptedImsi) || TextUtils.isEmpty(saved)) {
			return;
		}
		PrefUtil.remove(mContext, Const.encryptedImsi + "_TOKEN");
	}

	/**
	 * Same format as saveToken but under the gateway key, which the 1012 handling in
	 * loginWithToken removes directly.
	 */
	private void saveGatewayToken(DataMap savedToken) {
		String token = savedToken.get("usertoken");
		String imsi = savedToken.get("mIMSI");
		if (savedToken != null && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(imsi)) {
			String val = token + "#EM#" + imsi;
			PrefUtil.putString(mContext, Const.encryptedImsi + "_GATEWAY_TOKEN", val);
		}
	}

	/**
	 * Stored per IMSI so getIdentityId still works after the in-memory user is gone.
	 */
	private void saveIdentityId(String identityId) {
		PrefUtil.putString(mContext, Const.encryptedImsi + "_IDENTITYID", identityId);
	}

	public String getIdentityId() {
		return PrefUtil.getString(mContext, Const.encryptedImsi + "_IDENTITYID");
	}

	/**
	 * The stored number is also read by getDisplayTel, by onLoginResult when choosing the SMS
	 * reason code, and by checkBlackUser when matching the blacklisted account.
	 */
	public void savePhoneNumber(String number) {
		PrefUtil.putString(mContext, Const.encryptedImsi + "_PHONE_NUMBER", number);
	}

	public void savePayPassword(String pwdPay) {
		PrefUtil.putString(mContext, Const.encryptedImsi + "_PWD_PAY", pwdPay);
	}

	/**
	 * Prefers the in-memory user chosen by getAvailableUserInfo. When such a user exists but has
	 * no pwdpay, the result is null rather than the stored value.
	 */
	public String getPayPassword() {
		String result;
		if (getAvailableUserInfo() != null) {
			result = getAvailableUserInfo().get("pwdpay");
		} else {
			result = PrefUtil.getString(mContext, Const.encryptedImsi + "_PWD_PAY");
		}
		return result;
	}

	/**
	 * Empty uid or vcode reports success with "UID is null" and sends nothing. A successful logout
	 * clears both user slots, while stored tokens and preferences stay.
	 */
	public void logout(String uid, String vcode, final LoginRuleCallback callback) {
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(vcode)) {
			if (callback != null) {
				callback.onSuccess("UID is null");
			}
			return;
		}
		RequestParams param = new RequestParams();
		param.put("uid", uid);
		param.put("ub", vcode);
		HttpRequest logout = new HttpRequest(param) {
			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/accountManage/logout";
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public void onResult(Object result) {
				secondaryUserInfo = null;
				userInfo = null;
				if (callback != null) {
					callback.onSuccess("OK");
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				if (callback != null) {
					callback.onFailure(errorMessage);
				}
			}
		};
		logout.execute();
	}

	public String getPhoneNumber() {
		return PrefUtil.getString(mContext, Const.encryptedImsi + "_PHONE_NUMBER");
	}

	/**
	 * Each character is drawn independently from 0 to 9 with SecureRandom, so a leading zero is
	 * possible; length 4 can give values such as "0472".
	 */
	protected String generateRandomDigits(int length) {
		SecureRandom rand = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			sb.append(String.valueOf(rand.nextInt(10)));
		}
		return sb.toString();
	}

	/**
	 * The key combines the mode ("2" online, "6" offline) with the IMSI, so each mode keeps its
	 * own saved password. Empty input is ignored.
	 */
	public void savePassword(String password) {
		if (TextUtils.isEmpty(password)) {
			return;
		}
		String contentString = "last_logged_in_password_" + (BillingCore.isOnline() ? "2" : "6") + "_" + Const.encryptedImsi;
		PrefUtil.putString(mContext, contentString, password);
	}

	public String getLastPassword() {
		String contentString = "last_logged_in_password_" + (BillingCore.isOnline() ? "2" : "6") + "_" + Const.encryptedImsi;
		return PrefUtil.getString(mContext, contentString);
	}

	public void clearLastPassword() {
		String contentString = "last_logged_in_password_" + (BillingCore.isOnline() ? "2" : "6") + "_" + Const.encryptedImsi;
		PrefUtil.remove(mContext, contentString);
	}

	/**
	 * The user name is saved per mode and IMSI; showLoginView uses it to choose the password
	 * dialog.
	 */
	public void saveUserName(String userName) {
		if (TextUtils.isEmpty(userName)) {
			return;
		}
		String contentString = "last_login_username_" + (BillingCore.isOnline() ? "2" : "6") + "_" + Const.encryptedImsi;
		PrefUtil.putString(mContext, contentString, userName);
	}

	public String getUserName() {
		String contentString = "last_login_username_" + (BillingCore.isOnline() ? "2" : "6") + "_" + Const.encryptedImsi;
		return PrefUtil.getString(mContext, contentString);
	}

	/**
	 * Stored per mode; showLoginView reads it with Boolean.valueOf, so only "true" in any case
	 * enables the auto view.
	 */
	public void saveAutoLoginIndex(String index) {
		if (TextUtils.isEmpty(index)) {
			return;
		}
		String type = (BillingCore.isOnline() ? "2" : "6");
		String contentString = "last_auto_login_index_" + type + "_" + Const.encryptedImsi;
		PrefUtil.putString(mContext, contentString, index);
	}

	public String getAutoLoginIndex() {
		String type = (BillingCore.isOnline() ? "2" : "6");
		String contentString = "last_auto_login_index_" + type + "_" + Const.encryptedImsi;
		return PrefUtil.getString(mContext, contentString);
	}

	public void clearAutoLoginIndex() {
		String type = (BillingCore.isOnline() ? "2" : "6");
		String contentString = "last_auto_login_index_" + type + "_" + Const.encryptedImsi;
		PrefUtil.remove(mContext, contentString);
	}

	/** Forgets the saved password and auto-login choice, e.g. once the password was reset. */
	public void resetLoginState() {
		clearLastPassword();
		clearAutoLoginIndex();
	}

	/**
	 * Pay password and pay number keys depend only on the IMSI and not on the mode.
	 */
	public void saveUserPayPwd(String password) {
		if (TextUtils.isEmpty(password)) {
			return;
		}
		String contentString = "last_user_pay_pwd_" + Const.encryptedImsi;
		PrefUtil.putString(mContext, contentString, password);
	}

	public String getUserPayPwd() {
		String contentString = "last_user_pay_pwd_" + Const.encryptedImsi;
		return PrefUtil.getString(mContext, contentString);
	}

	public void clearUserPayPwd() {
		String contentString = "last_user_pay_pwd_" + Const.encryptedImsi;
		PrefUtil.remove(mContext, contentString);
	}

	public void saveUserPayNum(String payNum) {
		if (TextUtils.isEmpty(payNum)) {
			return;
		}
		String contentString = "last_user_pay_num_" + Const.encryptedImsi;
		PrefUtil.putString(mContext, contentString, payNum);
	}

	public void clearUserPayNum() {
		String contentString = "last_user_pay_num_" + Const.encryptedImsi;
		PrefUtil.remove(mContext, contentString);
	}

	public String getUserPayNum() {
		String contentString = "last_user_pay_num_" + Const.encryptedImsi;
		return PrefUtil.getString(mContext, contentString);
	}

	/**
	 * A null user reports failure at once. Otherwise a transaction is requested. With needCallback
	 * false the CP is notified and the login is reported when the transaction finishes; with
	 * needCallback true the caller reports it, and the CP is notified only if loginParam is empty
	 * and the dictionary holds a 16-character cp_login_param.
	 */
	public void loginWithUser(final boolean isPrimary, final boolean needCallback, final DataMap data) {
		if (data == null) {
			invokeLoginCallback(isPrimary, null);
		} else {
			boolean isNotifyCp = !needCallback;
			boolean isStartLogined = needCallback;
			if (isStartLogined && TextUtils.isEmpty(loginParam) && BillingCore.getDictionary() != null) {
				String extraParam = (String) BillingCore.getDictionary().get("cp_login_param");
				if (!TextUtils.isEmpty(extraParam) && extraParam.length() == 16) {
					isNotifyCp = true;
					Logger.log(TAG, "isStartLogined == true, isNotifyCp == true, extraParam ==" + extraParam);
				}
			}
			requestUserTrans(data, isNotifyCp, new ResultCallback() {

				@Override
				public void onResult(Object result) {
					if (needCallback) {
						return;
					}
					invokeLoginCallback(isPrimary, data);
				}

				@Override
				public void onError(String errorCode, String errorMessage) {
					if (needCallback) {
						return;
					}
					invokeLoginCallback(isPrimary, null);
				}
			});
		}
	}

	/**
	 * Posts the result on the BillingCore handler. It waits 1,000 ms when no login callback is
	 * registered yet, and reads the callback again when the runnable runs, so one registered
	 * within that second still receives the result. Codes are 1 and 2 with the identity id for
	 * success, 11 and 22 for failure.
	 */
	private void invokeLoginCallback(final boolean isPrimary, final DataMap user) {
		try {
			if (BillingCore.getInstance() == null || BillingCore.getHandler() == null) {
				return;
			}
			int delay = BillingCore.getInstance().getLoginCallback() == null ? 1000 : 0;
			Logger.log(TAG, "invoke callback=" + delay);
			BillingCore.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					GameInterface.ILoginCallback callback = BillingCore.getInstance().getLoginCallback();
					Logger.log(TAG, "LoginCallback=" + callback);
					if (callback != null) {
						if (user == null) {
							callback.onResult(isPrimary ? 11 : 22, null, "User is null");
						} else {
							callback.onResult(isPrimary ? 1 : 2, user.get("identityid"), null);
						}
					}
				}
			}, delay);
		} catch (Exception e) {
		}
	}

	/**
	 * Logs the SMS event on every call, with reason "2" when a phone number is saved and no SMS
	 * went out. On result 1 it persists the user data, refreshes rules and packages, stores the
	 * blacklist snapshot, and skips the login-state sync and package authorisation for blacklisted
	 * users. The game sync runs in every case.
	 */
	private void onLoginResult(int result) {
		Logger.log(TAG, "onLoginResult:" + result);
		String phoneNumber = getPhoneNumber();
		// This overrides any reason code an earlier step set while smsResult is still "0".
		if (!TextUtils.isEmpty(phoneNumber) && "0".equals(smsResult)) {
			smsDescription = "2";
		}
		logSmsEvent(mContext, smsResult, smsDescription);

		if (result == 1) {
			if (userInfo != null) {
				saveIdentityId(userInfo.get("identityid"));
				savePhoneNumber(userInfo.get("tel"));
				savePayPassword(userInfo.get("pwdpay"));
				cacheAvatar(userInfo);
				BillingApi.refreshChargeRules(mContext);
				GamePackageManager.getInstance().setUser(userInfo);
				GamePackageManager.refresh(1000);
				if (!isBlackUser2(mContext)) {
					syncLoginState();
				}
			}
			if (!isBlackUser2(mContext)) {
				GamePackageManager.getInstance().fetchPackageAuth();
			}
			// Persisting the snapshot here lets isBlackUser2 answer from storage after the
			// in-memory value is gone.
			saveLocalUser(blackUserInfo);
			RechargeApi.refreshMarketConfig(mContext);
		}
		notifyGameSync();
	}

	public DataMap getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(DataMap userInfo) {
		this.userInfo = userInfo;
	}

	public DataMap getSecondaryUserInfo() {
		return secondaryUserInfo;
	}

	public void setSecondaryUserInfo(DataMap secondaryUserInfo) {
		this.secondaryUserInfo = secondaryUserInfo;
	}

	public DataMap getBlackUserInfo() {
		return blackUserInfo;
	}

	public DataMap getSmsLimitInfo() {
		return smsLimitInfo;
	}

	public void setSmsLimitInfo(DataMap smsLimitInfo) {
		this.smsLimitInfo = smsLimitInfo;
	}

	/**
	 * Prefers the tel of the current primary user and falls back to the stored phone number.
	 */
	public String getDisplayTel() {
		if (userInfo != null && !TextUtils.isEmpty(userInfo.get("tel"))) {
			return userInfo.get("tel");
		} else {
			return getPhoneNumber();
		}
	}

	/**
	 * Dynamic login with a verification code and the client voucher. Only the account name is
	 * encrypted. The user goes into the secondary slot before the status is checked, and only
	 * status "0" counts as success. No request method is overridden here.
	 */
	public void fetchUserIdentity(String encryptedName, String vcode, String clientVoucher, final ResultCallback callback) {
		String encryptedContent = encryptedName;
		try {
			if (!TextUtils.isEmpty(encryptedName)) {
				final byte[] usernameEnc = CryptoUtil.encrypt(encryptedName).getBytes("UTF-8");
				encryptedContent = Base64Util.encode(usernameEnc);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		RequestParams param = new RequestParams();
		param.put("accountName", encryptedContent);
		param.put("vcode", vcode);
		param.put("clientVoucher", clientVoucher);
		param.put("contentId", config.get("usr-tb-cid"));
		param.put("needTel", "1");
		HttpRequest dynamicLogin = new HttpRequest(param) {
			@Override
			public String getUrl() {
				return "http://drm.gamebilling.example/egsb/access/dynamicLogin";
			}

			@Override
			public void onResponse(int statusCode, byte[] data, Header[] headers) {
				DataMap respData = JsonUtil.parse(new String(data).trim());
				if (respData != null) {
					onResult(respData);
				} else {
					onError("-1", "请求失败，请稍后重试！");
				}
			}

			@Override
			public void onResult(Object result) {
				if (callback == null || !(result instanceof DataMap)) {
					return;
				}
				try {
					setRefreshing(false);
					DataMap respension = (DataMap) result;
					secondaryUserInfo = respension.getChild("userinfo");
					decryptUserTel(secondaryUserInfo);
					checkBlackUser(respension);
					cacheAvatar(secondaryUserInfo);
					String resultcode = respension.get("status");
					String resultmessage = respension.get("message");
					if (!"0".equals(resultcode)) {
						onError(resultcode, resultmessage);
					} else {
						callback.onResult(secondaryUserInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onError("-2", "请求失败，请稍后重试！");
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				if (callback != null) {
					callback.onError(errorCode, errorMessage);
				}
			}

		};
		dynamicLogin.execute();
		// Logged as soon as the request starts, with mode "4" and the account name as passed in.
		logLoginEvent(mContext, "E0009_0", "4", encryptedName);
	}

	/**
	 * Reloads the rule from preferences on every call and defaults to "3", so a value set through
	 * setLoginRules is replaced on the next read.
	 */
	public String getLoginRules() {
		loginRules = PrefUtil.getValue(mContext, "login_rules_" + Const.encryptedImsi);
		if (TextUtils.isEmpty(loginRules)) {
			loginRules = "3";
		}
		return loginRules;
	}

	public void setLoginRules(String loginRules) {
		this.loginRules = loginRules;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	/**
	 * Refreshes the login without reporting to anyone: device login on a gateway network,
	 * otherwise a saved token, otherwise a phone-number lookup on mobile data. On Wi-Fi without
	 * tokens nothing happens.
	 */
	public void refreshLogin2() {
		Logger.log(TAG, "refreshLogin()");
		boolean hasSimCard = NetworkUtil.hasSimCard(mContext) && !NetworkUtil.isAirplaneMode(mContext);
		if (!hasSimCard) {
			return;
		}
		final boolean isSmsCreditOk = DeviceInfo.isGatewayNetwork();
		if (isSmsCreditOk) {
			loginByDevice(null);
		} else if (hasLocalToken() || hasGatewayToken()) {
			loginWithToken(null);
		} else {
			final NetworkInfo.NetworkType networkType = DeviceInfo.getNetworkType();
			if (!NetworkInfo.NetworkType.WIFI.equals(networkType)) {
				checkLoginAccount(null);
			}
		}
	}

	/**
	 * Decrypts the response's accountname and compares it with the saved phone number. A matching
	 * stored user with status 601210003 is marked blacklisted. Status 601210003 with no saved
	 * phone, or with a matching phone, builds a new blacklist record. Otherwise the response's
	 * userinfo becomes the snapshot. Every branch that sets a snapshot stamps updateTime.
	 */
	private void checkBlackUser(DataMap data) {
		Logger.log(TAG, "checkBlackUser");
		String time = System.currentTimeMillis() + "";
		String blackNumber = "";
		try {
			if (data != null && data.get("accountname") != null) {
				// If decryption fails or accountname is missing, blackNumber stays empty and
				// matches only an empty saved phone.
				blackNumber = CryptoUtil.decrypt(Base64Util.decode(data.get("accountname")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		blackUserInfo = loadLocalUser(mContext);
		String phone = getPhoneNumber();
		if (blackUserInfo != null && phone.equals(blackNumber) && String.valueOf(601210003).equals(data.get("status"))) {
			blackUserInfo.set("isblackuser", "true");
			blackUserInfo.set("updateTime", time);
		} else {
			if (String.valueOf(601210003).equals(data.get("status")) && (TextUtils.isEmpty(phone) || blackNumber.equals(phone))) {
				blackUserInfo = new DataMap("userinfo", "");
				blackUserInfo.set("isblackuser", "true");
				Logger.log(TAG, "blackNumer:" + blackNumber);
				blackUserInfo.set("tel", blackNumber);
				blackUserInfo.set("updateTime", time);
				return;
			}
			// Without a userinfo child the snapshot stays as the stored user loaded above, or null
			// if nothing was stored.
			if (data.getChild("userinfo") != null) {
				blackUserInfo = data.getChild("userinfo");
				blackUserInfo.set("updateTime", time);
			}
		}
		Logger.log(TAG, "checkBlackUser end");
	}

	public void saveLocalUser(DataMap dataMap) {
		if (dataMap != null) {
			String json = JsonUtil.toJson(dataMap, true);
			PrefUtil.putString(mContext, Const.encryptedImsi + "_LOCAL_USER", json);
		}
	}

	/**
	 * A transaction time of "-1" means expired. Otherwise the transaction expires once the stored
	 * time is more than 14,400,000 ms old; for example, a stamp five hours old gives 18,000,000
	 * and is expired. A missing time counts as not expired.
	 */
	public boolean isTransExpired(DataMap user) {
		boolean isTransExpired = false;
		String time = user.get("transTime");
		if (!TextUtils.isEmpty(time)) {
			if ("-1".equals(time)) {
				isTransExpired = true;
			} else {
				long timeOld = Long.parseLong(time);
				if (timeOld > 0) {
					long timeNew = System.currentTimeMillis();
					// expires after four hours
					isTransExpired = (timeNew - timeOld) > 14400000L;
				}
			}

		}
		return isTransExpired;
	}

	/**
	 * Writes into the user map itself, so the stamp lives only as long as that in-memory user.
	 */
	public void setTransTime(DataMap data, boolean isAvailable) {
		if (data != null) {
			if (isAvailable) {
				String time = System.currentTimeMillis() + "";
				data.set("transTime", time);
			} else {
				data.set("transTime", "-1");
			}
		}
	}

	public String getLoginAccount() {
		return loginAccount;
	}

	public void setLoginAccount(String loginAccount) {
		this.loginAccount = loginAccount;
	}

	/**
	 * Scans the icon cache for the per-IMSI key that cacheAvatar writes and returns null when it
	 * is absent.
	 */
	public Bitmap getUserIcon() {
		String key = Const.encryptedImsi + "_" + "last_user_icon";
		Map<String, Bitmap> lastIconBitmap = BillingCore.getInstance().getIconCache().getBitmaps();
		if (lastIconBitmap != null && lastIconBitmap.size() > 0) {
			for (Map.Entry<String, Bitmap> entry : lastIconBitmap.entrySet()) {
				if (entry.getKey().equals(key)) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Queries the limits at most once per local day and mode, because the date key is written only
	 * after a successful query.
	 */
	public void refreshSmsLimit() {
		Logger.log(TAG, "getSmsLimitData()");
		if (isSmsLimitStale()) {
			fetchSmsLimitMoney();
		}
	}

	/**
	 * Prefers the in-memory limit list and falls back to the JSON stored by fetchSmsLimitMoney.
	 */
	public DataMap getSmsLimit() {
		DataMap result = null;
		if (getInstance() == null) {
			result = null;
		} else {
			result = getInstance().getSmsLimitInfo();
			if (result == null) {
				result = LoginManager.loadSmsLimit(mContext);
			}
		}
		return result;
	}

	/**
	 * Saves the amount under the online key when isSms is true and under the offline key when it
	 * is false. These are the keys fetchSmsLimitMoney clears in the matching mode, so a new limit
	 * query resets the saved amount.
	 */
	public void saveSmsMoney(String money, boolean isSms) {
		if (isSms) {
			if (!TextUtils.isEmpty(money)) {
				String contentString = "last_sms_money_online_" + Const.encryptedImsi;
				PrefUtil.putString(mContext, contentString, money);
			}
		} else {
			if (!TextUtils.isEmpty(money)) {
				String contentString = "last_sms_money__" + Const.encryptedImsi;
				PrefUtil.putString(mContext, contentString, money);
			}
		}
	}

	public String getSmsMoney(boolean isSms) {
		String money = null;
		if (isSms) {
			String contentString = "last_sms_money_online_" + Const.encryptedImsi;
			money = PrefUtil.getString(mContext, contentString);
		} else {
			String contentString = "last_sms_money__" + Const.encryptedImsi;
			money = PrefUtil.getString(mContext, contentString);
		}
		return money;
	}

	/**
	 * Stale when no key is stored for the current mode or the stored key differs from today's.
	 */
	private boolean isSmsLimitStale() {
		String val = null;
		String today1 = getDateKey(true);
		if (BillingCore.isOnline()) {
			val = PrefUtil.getString(mContext, "last_get_limit_sms_online" + Const.encryptedImsi);
		} else {
			val = PrefUtil.getString(mContext, "last_get_limit_sms_" + Const.encryptedImsi);
		}
		Logger.log(TAG, "val:" + val);
		Logger.log(TAG, "today:" + today1);
		return TextUtils.isEmpty(val) ? true : !val.equals(today1);
	}

	/**
	 * Runs the circular query on a new thread so onLoginResult does not block on it.
	 */
	private void syncLoginState() {
		new Thread() {
			@Override
			public void run() {
				GamePackageManager.getInstance().queryCircular("2");
			}
		}.start();
	}

	/**
	 * The callback must not be null, since every path calls it. A loginParam that is set but not
	 * exactly 16 characters fails with "-1"; an empty one is sent as it is.
	 */
	public void notifyOnlineGame(boolean isPrimary, final ResultCallback callback) {
		DataMap user = isPrimary ? getUserInfo() : getSecondaryUserInfo();
		if (user == null) {
			callback.onError("-1", "");
			return;
		}
		String extraParam = loginParam;
		if (!TextUtils.isEmpty(extraParam) && extraParam.length() != 16) {
			callback.onError("-1", "");
		} else {
			RequestParams param = new RequestParams();
			param.put("uid", user.get("uid"));
			param.put("ub", user.get("ub"));
			param.put("contentId", config.get("usr-tb-cid"));
			param.put("cpId", config.get("usr-tb-cpid"));
			param.put("channelId", config.get("usr-tb-chid"));
			String ua = Build.MODEL;
			param.put("cpparam", extraParam);
			param.put("ua", ua);
			HttpRequest notify = new HttpRequest(param) {
				@Override
				public String getUrl() {
					return "http://drm.gamebilling.example/egsb/securityCounting/onlineGameNotice";
				}

				@Override
				public String getMethod() {
					return "POST";
				}

				@Override
				public void onResult(Object result) {
					Logger.log(TAG, "通知成功！");
					callback.onResult(result);
				}

				@Override
				public void onError(String errorCode, String errorMessage) {
					Logger.log(TAG, "通知失败！");
					callback.onError(errorCode, errorMessage);
				}
			};
			notify.execute();
		}
	}

	/**
	 * Same validation as hasLocalToken, applied to the gateway token key; an accepted token is
	 * loaded into gatewayToken.
	 */
	private boolean hasGatewayToken() {
		boolean result = false;
		Logger.log("GameSDK", "Validate token that saved in local file...");
		String saved = PrefUtil.getString(mContext, Const.encryptedImsi + "_GATEWAY_TOKEN");
		if (TextUtils.isEmpty(Const.encryptedImsi) || TextUtils.isEmpty(saved)) {
			return false;
		}
		DataMap savedToken = parseTokenInfo(saved);
		if (savedToken == null || TextUtils.isEmpty(savedToken.get("usertoken")) || !Const.encryptedImsi.equals(savedToken.get("mIMSI"))) {
			return false;
		}
		gatewayToken = savedToken.get("usertoken");
		result = true;
		return result;
	}

	/**
	 * Requests a gateway token only when neither stored token is valid. Those checks also load
	 * whichever stored token exists, and a success stores the new token under the gateway key.
	 */
	private void fetchGatewayToken() {
		if ((!hasGatewayToken()) && (!hasLocalToken())) {
			HttpRequest getToken = new HttpRequest() {

				@Override
				public String getUrl() {
					return "http://drm.gamebilling.example/egsb/token/getToken";
				}

				@Override
				public void onResult(Object result) {
					DataMap dataMap = (DataMap) result;
					if (!TextUtils.isEmpty(dataMap.get("usertoken"))) {
						dataMap.set("mIMSI", Const.encryptedImsi);
						gatewayToken = dataMap.get("usertoken");
						saveGatewayToken(dataMap);
						Logger.log(TAG, "融合网关凭证获取成功");
					}
				}

				@Override
				public void onError(String errorCode, String errorMessage) {
					Logger.log(TAG, "融合网关凭证获取失败");
				}
			};
			getToken.execute();
		}
	}

	public String getLoginParam() {
		return loginParam;
	}

	public void setLoginParam(String loginParam) {
		this.loginParam = loginParam;
	}

	public void setSecondaryLogin(boolean secondaryLogin) {
		this.secondaryLogin = secondaryLogin;
	}

	public boolean isSecondaryLogin() {
		return secondaryLogin;
	}

	/**
	 * Runs GameSync on a new thread, so the sync can still be running when onLoginResult returns.
	 */
	private void notifyGameSync() {
		new Thread() {
			@Override
			public void run() {
				GameSync.sync(mContext);
			}
		}.start();
	}
}
