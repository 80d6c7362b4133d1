package cn.cmgame.billing.util;

import android.text.TextUtils;

import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.util.Base64Util;
import cn.cmgame.sdk.util.CryptoUtil;
import cn.cmgame.sdk.util.Logger;

import java.nio.charset.StandardCharsets;

/**
 * User-centre calls: register, bind, reset, query and update an account. Each is an asynchronous
 * POST to BASE_URL + path; the reply is the XML envelope and reaches the callback as a DataMap
 * (onSuccess) or as the status and message (onFailure). Account names, phone numbers and passwords
 * travel as Base64(CryptoUtil.encrypt(value)), as the login does.
 */
public class ApiClient {
	private static final String TAG = "ApiClient";
	private static final String BASE_URL = "http://drm.gamebilling.example/egsb/accountManage/";

	/** 6 to 18 digits or letters. */
	public static boolean isValidPassword(String password) {
		return password != null && password.matches("[0-9A-Za-z]{6,18}");
	}

	/** Once the account is made it logs in with it, so the screens go on with the new user (secondary user info). */
	public static void register(final String account, int accountType, String voucher, String vcode, int flag,
			final String password, String userNo, final ResultCallback cb) {
		send("register", new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				LoginManager.getInstance().loginWithCredentials(account, password, cb);
			}

			@Override
			public void onFailure(String code, String message) {
				cb.onFailure(code, message);
			}
		}, "account", enc(account), "accountType", String.valueOf(accountType), "clientVoucher", voucher,
				"vcode", vcode, "flag", String.valueOf(flag), "password", enc(password), "userNo", userNo);
	}

	public static void checkAccount(String account, String voucher, String extra, ResultCallback cb) {
		send("checkAccount", cb, "account", enc(account), "clientVoucher", voucher, "extra", extra);
	}

	/** Sends a verification code to the account (phone or email). */
	public static void getSmsCode(String account, String voucher, String extra, ResultCallback cb) {
		send("getSmsCode", cb, "account", enc(account), "clientVoucher", voucher, "extra", extra);
	}

	public static void fetchSmsCode(String account, String voucher, String extra, ResultCallback cb) {
		getSmsCode(account, voucher, extra, cb);
	}

	public static void getSmsVerifyCode(String account, String voucher, String extra, ResultCallback cb) {
		getSmsCode(account, voucher, extra, cb);
	}

	public static void getEmailVerifyCode(String account, String voucher, String extra, ResultCallback cb) {
		getSmsCode(account, voucher, extra, cb);
	}

	public static void sendSmsCode(String account, String voucher, String extra, ResultCallback cb) {
		getSmsCode(account, voucher, extra, cb);
	}

	public static void sendEmailCode(String account, String voucher, String extra, ResultCallback cb) {
		getSmsCode(account, voucher, extra, cb);
	}

	public static void sendVerifyCode(String account, String voucher, String extra, ResultCallback cb) {
		getSmsCode(account, voucher, extra, cb);
	}

	/** Binds the account of the given type (2 email, 3 phone) to the user once the code checks. */
	public static void bindPhone(String uid, String ub, String vcode, String accountType, String account, ResultCallback cb) {
		send("bindPhone", cb, "uid", uid, "ub", ub, "vcode", vcode, "accountType", accountType, "account", enc(account));
	}

	public static void verifyCode(String uid, String ub, String vcode, String accountType, String account, ResultCallback cb) {
		bindPhone(uid, ub, vcode, accountType, account, cb);
	}

	public static void checkVerifyCode(String account, String accountType, String vcode, String voucher, ResultCallback cb) {
		send("checkVerifyCode", cb, "account", enc(account), "accountType", accountType, "vcode", vcode, "clientVoucher", voucher);
	}

	/** Sets the password of the account last checked with checkVerifyCode under this voucher. */
	public static void setNewPassword(String password, String voucher, ResultCallback cb) {
		send("setNewPassword", cb, "password", enc(password), "clientVoucher", voucher);
	}

	public static void requestAccountInfo(String account, String voucher, Object unused, String extra, ResultCallback cb) {
		send("requestAccountInfo", cb, "account", enc(account), "clientVoucher", voucher, "extra", extra);
	}

	public static void modifyPassword(String uid, String ub, String oldPassword, String password, ResultCallback cb) {
		send("modifyPassword", cb, "uid", uid, "ub", ub, "oldPassword", enc(oldPassword), "password", enc(password));
	}

	/** Sets a new password for a logged-in user, without the old one. */
	public static void requestSetPassword(String uid, String ub, String tel, String password, String identityId, ResultCallback cb) {
		send("requestSetPassword", cb, "uid", uid, "ub", ub, "tel", enc(tel), "password", enc(password), "identityId", identityId);
	}

	public static void modifyPassword(String uid, String ub, String tel, String password, String identityId, ResultCallback cb) {
		requestSetPassword(uid, ub, tel, password, identityId, cb);
	}

	public static void updatePwdPay(String uid, String ub, Object pwdPay, ResultCallback cb) {
		send("updatePwdPay", cb, "uid", uid, "ub", ub, "pwdpay", String.valueOf(pwdPay));
	}

	public static void updateNickname(String uid, String ub, String nickname, ResultCallback cb) {
		send("updateNickname", cb, "uid", uid, "ub", ub, "nickname", nickname);
	}

	public static void queryAccountInfo(String uid, String ub, ResultCallback cb) {
		send("queryAccountInfo", cb, "uid", uid, "ub", ub);
	}

	/** The user's points, as "total". */
	public static void queryBalance(String uid, String ub, ResultCallback cb) {
		send("queryBalance", cb, "uid", uid, "ub", ub);
	}

	public static void queryPoints(String uid, String ub, ResultCallback cb) {
		queryBalance(uid, ub, cb);
	}

	public static void queryRechargeOptions(ResultCallback cb) {
		send("queryRechargeOptions", cb);
	}

	public static void requestRechargeOptions(ResultCallback cb) {
		queryRechargeOptions(cb);
	}

	private static String enc(String value) {
		return TextUtils.isEmpty(value) ? value
				: Base64Util.encode(CryptoUtil.encrypt(value).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(final String path, final ResultCallback cb, String... keyValues) {
		RequestParams params = new RequestParams();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		new HttpRequest(BASE_URL + path, true, params) {
			@Override
			public void onSuccess(Object result) {
				if (cb != null) {
					cb.onSuccess(result);
				}
			}

			@Override
			public void onFailure(String code, String message) {
				Logger.log(ApiClient.TAG, path + " failed: " + code + " " + message);
				if (cb != null) {
					cb.onFailure(code, message);
				}
			}
		}.execute();
	}
}
