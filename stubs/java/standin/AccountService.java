/*
 * STAND-IN for the login platform and the user-centre API (part of StandInServer, not the real
 * services): device, token, password and SMS-code logins, client vouchers, transactions, logout,
 * and the user-centre calls under /egsb/accountManage/<method> (register, bind, reset, query and
 * update an account). Accounts live in memory; codes are "sent" by recording them
 * (StandInServer.getSentCode) and are checked when they come back.
 */
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Node;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.empty;
import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

class AccountService {

	static final String TEL_KEY = "<TEL_DECRYPT_KEY>";
	// Failure codes the screens handle.
	static final String WRONG_CODE = "1006", NOT_REGISTERED = "1010", TOKEN_INVALID = "1012", PHONE_TAKEN = "2001",
			EMAIL_TAKEN = "2002", ALREADY_REGISTERED = "2003", NO_ACCOUNT = "601000001", WRONG_PASSWORD = "601000103";

	/** One account of the user centre. */
	static final class Account {
		final String uid, ub, identityid;
		String name, phone, email, password, nickname;
		int points;
		boolean pwdPay;
		int cardFailures;
		String cardFailureMonth;
		final Set<String> packages = new HashSet<String>();
		final Set<String> props = new HashSet<String>();

		Account(String uid, String ub, String identityid) {
			this.uid = uid;
			this.ub = ub;
			this.identityid = identityid;
		}
	}

	private final StandInServer server;
	private final Map<String, Account> byUid = new HashMap<String, Account>();
	/** Login tokens (SMS and gateway) to the phone number they were issued for. */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** Reset-password sessions: client voucher to the uid whose code was checked. */
	private final Map<String, String> resets = new HashMap<String, String>();
	private int nextUid = 10001;
	/** The account that logged in last: the device's current user for requests that name none. */
	volatile Account current;

	AccountService(StandInServer server) {
		this.server = server;
	}

	synchronized Account create(String name) {
		int n = nextUid++;
		Account a = new Account(String.valueOf(n), server.token(16), "8" + n);
		a.name = name;
		a.nickname = name;
		byUid.put(a.uid, a);
		return a;
	}

	/** The account whose name, phone or e-mail is the given text. */
	synchronized Account find(String account) {
		if (empty(account)) {
			return null;
		}
		for (Account a : byUid.values()) {
			if (account.equals(a.name) || account.equals(a.phone) || account.equals(a.email)) {
				return a;
			}
		}
		return null;
	}

	synchronized Account byUid(String uid) {
		return uid == null ? null : byUid.get(uid);
	}

	synchronized List<Account> all() {
		return new ArrayList<Account>(byUid.values());
	}

	/** The account named by uid and ub in the request, when the pair matches. */
	Account user(Request r) {
		Account a = byUid(r.p("uid"));
		return a != null && a.ub.equals(r.p("ub")) ? a : null;
	}

	/** The account named by the leaderboard identity (identityid, or a uid). */
	Account byIdentity(Request r) {
		String id = r.p("userId", "uid");
		for (Account a : all()) {
			if (a.identityid.equals(id) || a.uid.equals(id)) {
				return a;
			}
		}
		return null;
	}

	private static boolean registered(Account a) {
		return a != null && a.password != null;
	}

	private Account phoneAccount(String phone) {
		Account a = find(phone);
		if (a == null) {
			a = create(phone);
			a.phone = phone;
		}
		return a;
	}

	Reply handle(Request r, String op) {
		switch (op) {
		case "getUserToken": {
			// Stands for the SMS the device sent to 10600000: the token is for the device's number.
			if (empty(r.p("Random-Code")) || empty(r.p("Encrypt-IMSI")) || empty(server.devicePhone)) {
				return new Reply(fail("-1", "未收到登录短信"));
			}
			return new Reply(ok("成功").add("usertoken", issueToken("S")));
		}
		case "getToken":
			if (empty(server.devicePhone)) {
				return new Reply(fail("-1", "非融合网关网络"));
			}
			return new Reply(ok("成功").add("usertoken", issueToken("G")));
		case "getclientTel":
			if (empty(server.devicePhone)) {
				return new Reply(fail("-1", "无法识别本机号码"));
			}
			return new Reply(ok("成功").add("tel", StandInServer.cipher(server.devicePhone, TEL_KEY)));
		case "querySMSLimitMoney": {
			// Daily SMS payment limits: type 1 offline games, type 2 online games (money in fen).
			Node n = ok("成功");
			Node list = n.child("limitMoneyList");
			list.child("limitmoney").add("limitType", "1").add("limitCycle", "24").add("limitNum", "10").add("limitMone", "3000");
			list.child("limitmoney").add("limitType", "2").add("limitCycle", "24").add("limitNum", "20").add("limitMone", "6000");
			return new Reply(n);
		}
		case "login":
			return login(r);
		case "dynamicLogin": {
			String phone = StandInServer.plain(r.p("accountName"), null);
			if (!server.checkCode(phone, r.p("vcode"))) {
				return StandInServer.json(new Node("r").add("status", WRONG_CODE).add("message", "验证码错误"));
			}
			return loggedIn(phoneAccount(phone));
		}
		case "SDKClientVoucher":
			return new Reply(ok("成功").add("clientvoucher", "CV" + server.token(14)));
		case "userTransLogin":
		case "onlineGameNotice": {
			Account a = user(r);
			if (a == null) {
				return new Reply(fail(NOT_REGISTERED, "用户不存在"));
			}
			String cp = r.p("cpparam");
			if (!empty(cp) && cp.length() != 16) {
				return new Reply(fail("-1", "cpparam长度错误"));
			}
			current = a;
			return new Reply(ok("userTransLogin".equals(op) ? "申请事务成功" : "通知成功"));
		}
		case "logout":
			return user(r) == null ? new Reply(fail(NOT_REGISTERED, "用户不存在")) : new Reply(ok("退出成功"));
		default:
			return userCentre(r, op);
		}
	}

	private synchronized String issueToken(String kind) {
		String t = kind + server.token(20);
		tokens.put(t, server.devicePhone);
		return t;
	}

	private Reply login(Request r) {
		String type = r.p("loginType");
		Account a;
		if ("1".equals(type)) {
			if (empty(server.devicePhone)) {
				return loginError("-1", "无法识别本机号码");
			}
			a = phoneAccount(server.devicePhone);
		} else if ("2".equals(type)) {
			String phone;
			synchronized (this) {
				phone = tokens.get(r.p("userToken"));
			}
			if (phone == null) {
				return loginError(TOKEN_INVALID, "登录凭证已失效");
			}
			a = phoneAccount(phone);
		} else {
			a = find(StandInServer.plain(r.p("account"), null));
			if (a == null) {
				return loginError(NO_ACCOUNT, "账号不存在");
			}
			if (a.password == null || !a.password.equals(StandInServer.plain(r.p("password"), null))) {
				return loginError(WRONG_PASSWORD, "账号或密码错误");
			}
		}
		return loggedIn(a);
	}

	private static Reply loginError(String status, String message) {
		return StandInServer.json(new Node("r").add("status", status).add("message", message));
	}

	/** The JSON answer of a login: status 0, accountname and userinfo. */
	private Reply loggedIn(Account a) {
		current = a;
		Node n = new Node("r").add("status", "0").add("message", "登录成功");
		if (!empty(a.phone)) {
			n.add("accountname", StandInServer.cipher(a.phone, null));
		}
		n.child("userinfo").add("uid", a.uid).add("ub", a.ub).add("identityid", a.identityid)
				.add("tel", StandInServer.cipher(a.phone, TEL_KEY)).add("name", a.name).add("nickname", a.nickname)
				.add("avatar", server.getUrl() + "/img/avatar/" + a.uid + ".png").add("point", a.points)
				.add("pwdpay", a.pwdPay ? "1" : "0").add("registermode", a.password == null ? "1" : "0")
				.add("specialuserlevel", "0101").add("isblackuser", "false");
		return StandInServer.json(n);
	}

	// ---------------------------------------------------------------- user centre (/egsb/accountManage/<method>)

	private Reply userCentre(Request r, String op) {
		// Parameter names as billing.util.ApiClient sends them; account and passwords come encrypted.
		String account = StandInServer.plain(r.p("account"), null);
		String code = r.p("vcode");
		String password = StandInServer.plain(r.p("password"), null);
		String voucher = r.p("clientVoucher");
		switch (op) {
		case "checkAccount":
			// A number only known from device logins has no password yet: it counts as not registered.
			return registered(find(account)) ? new Reply(fail(PHONE_TAKEN, "该号码已注册")) : new Reply(fail(NOT_REGISTERED, "该号码未注册"));
		case "getSmsCode":
			// Every code request of the screens (register, bind, reset, SMS login) comes here.
			if (empty(account)) {
				return new Reply(fail("-2", "请输入手机号码或邮箱"));
			}
			server.sendCode(account, 6);
			return new Reply(ok("验证码已发送"));
		case "register":
			return register(r, account, code, password);
		case "queryRechargeOptions": {
			// The recharge modes the recharge screens know: 1 phone bill, 2 mobile card, 3 game card, 4 Alipay.
			Node n = ok("成功");
			Node list = n.child("rechargeoptions");
			String[] names = { "话费充值", "移动充值卡", "游戏点卡", "支付宝" };
			for (int i = 0; i < names.length; i++) {
				list.child("rechargeoption").add("name", names[i]).add("value", i + 1);
			}
			return new Reply(n);
		}
		case "requestAccountInfo": {
			Account a = find(account);
			if (a == null) {
				return new Reply(fail(NOT_REGISTERED, "账号不存在"));
			}
			Node n = ok("成功");
			Node list = n.child("accountinfolist");
			if (!empty(a.phone)) {
				list.child("accountinfo").add("accounttype", "3").add("accountname", a.phone).add("tel", a.phone);
			}
			if (!empty(a.email)) {
				list.child("accountinfo").add("accounttype", "2").add("accountname", a.email).add("tel", a.phone);
			}
			return new Reply(n);
		}
		case "checkVerifyCode": {
			Account a = find(account);
			if (a == null || !server.checkCode(account, code)) {
				return new Reply(fail(WRONG_CODE, "验证码错误"));
			}
			synchronized (this) {
				resets.put(String.valueOf(voucher), a.uid);
			}
			return new Reply(ok("验证成功"));
		}
		case "setNewPassword": {
			Account a;
			synchronized (this) {
				a = byUid(resets.remove(String.valueOf(voucher)));
			}
			if (a == null) {
				return new Reply(fail("-1", "请先验证"));
			}
			a.password = password;
			return new Reply(ok("重置密码成功"));
		}
		default:
			return signedIn(r, op, account, code, password);
		}
	}

	private Reply register(Request r, String account, String code, String password) {
		boolean email = "2".equals(r.p("accountType"));
		if (empty(account) || empty(password)) {
			return new Reply(fail("-2", "账号和密码不能为空"));
		}
		Account a = find(account);
		if (registered(a)) {
			return new Reply(email ? fail(EMAIL_TAKEN, "该邮箱已被注册") : fail(ALREADY_REGISTERED, "该号码已注册"));
		}
		// A phone registers with the code sent to it. Only the device's own number, which the
		// network proves, may register without one (direct registration: flag 1 or no code).
		boolean direct = account.equals(server.devicePhone)
				&& ("1".equals(r.p("flag")) || empty(code));
		if (!email && !direct && !server.checkCode(account, code)) {
			return new Reply(fail(WRONG_CODE, "验证码错误"));
		}
		synchronized (this) {
			// A number that logged in by device before keeps its account and gets a password.
			a = a != null ? a : create(account);
			if (email) {
				a.email = account;
			} else {
				a.phone = account;
			}
			a.password = password;
		}
		return new Reply(ok("注册成功").add("uid", a.uid));
	}

	/** Calls that name an account by uid and ub. */
	private Reply signedIn(Request r, String op, String account, String code, String password) {
		Account a = user(r);
		if (a == null) {
			return new Reply(fail(NOT_REGISTERED, "用户不存在"));
		}
		switch (op) {
		case "bindPhone": {
			// Binds a phone (accountType 3) or an e-mail address (2).
			String type = r.p("accountType");
			Account owner = find(account);
			if (owner != null && owner != a) {
				return new Reply("2".equals(type) ? fail(EMAIL_TAKEN, "该邮箱已被其他账号绑定") : fail(PHONE_TAKEN, "该号码已被其他账号绑定"));
			}
			if (!server.checkCode(account, code)) {
				return new Reply(fail(WRONG_CODE, "验证码错误"));
			}
			if ("2".equals(type)) {
				a.email = account;
			} else {
				a.phone = account;
			}
			return new Reply(ok("绑定成功"));
		}
		case "modifyPassword":
		case "requestSetPassword": {
			// With the old password it is checked; without it the identity id must be the account's.
			String old = StandInServer.plain(r.p("oldPassword"), null);
			if (old != null) {
				if (a.password == null || !a.password.equals(old)) {
					return new Reply(fail(WRONG_PASSWORD, "原密码错误"));
				}
			} else if (!a.identityid.equals(r.p("identityId"))) {
				return new Reply(fail("-1", "身份校验失败"));
			}
			if (empty(password)) {
				return new Reply(fail("-2", "密码不能为空"));
			}
			a.password = password;
			return new Reply(ok("设置密码成功"));
		}
		case "updatePwdPay": {
			String v = r.p("pwdpay");
			if (!"1".equals(v) && !"0".equals(v)) {
				return new Reply(fail("-1", "参数错误"));
			}
			if ("1".equals(v) && a.password == null) {
				return new Reply(fail("-1", "请先设置密码"));
			}
			a.pwdPay = "1".equals(v);
			return new Reply(ok("设置成功"));
		}
		case "updateNickname": {
			String nick = r.p("nickname");
			if (empty(nick)) {
				return new Reply(fail("-1", "昵称不能为空"));
			}
			a.nickname = nick;
			return new Reply(ok("修改成功"));
		}
		case "queryAccountInfo": {
			Node n = ok("成功");
			Node list = n.child("accountlist");
			// 个性帐号: only an account name that is neither its phone nor its e-mail.
			if (!empty(a.name) && !a.name.equals(a.phone) && !a.name.equals(a.email)) {
				list.child("account").add("accounttype", "1").add("accountname", a.name);
			}
			if (!empty(a.email)) {
				list.child("account").add("accounttype", "2").add("accountname", a.email);
			}
			if (!empty(a.phone)) {
				list.child("account").add("accounttype", "3").add("accountname", a.phone);
			}
			// Data-plan pages need a phone number; the card offer is shown when the market has one.
			Node acts = n.child("newactivitylist");
			if (!empty(a.phone)) {
				acts.child("activity").add("name", "流量套餐").add("icon", server.getUrl() + "/img/activity/1.png").add("event", "1").add("eventtype", "1").add("url", "");
				acts.child("activity").add("name", "流量详情").add("icon", server.getUrl() + "/img/activity/2.png").add("event", "2").add("eventtype", "1").add("url", "");
			}
			acts.child("activity").add("name", "充值卡优惠").add("icon", server.getUrl() + "/img/activity/3.png").add("event", "3").add("eventtype", "1").add("url", "");
			return new Reply(n);
		}
		case "queryBalance":
			return new Reply(ok("成功").add("total", a.points));
		default:
			return null;
		}
	}

	static String month() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);
	}
}
