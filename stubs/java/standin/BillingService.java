/*
 * STAND-IN for the billing platform, pay centre, rule server and billing security portal (part of
 * StandInServer, not the real services): charge and recharge, package subscription and
 * announcements, props and exchange codes, data plans, card market, charge/login/config rules, and
 * the portalone calls (sessions, SMS and picture codes, security charge/subscribe/recharge,
 * gamepad pay). It answers UNPAID: every payment is refused and purchase or subscription state is
 * "not bought" until test code calls StandInServer.setPaid(true).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.AccountService.Account;
import standin.StandInServer.Node;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.empty;
import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

class BillingService {

	/** Refusal of an unpaid charge, recharge or subscription ("暂时无法充值" on the recharge screens). */
	static final String UNPAID = "201210";
	static final String CAPTCHA_WRONG = "201243", SMS_CODE_WRONG = "201242", NOT_REGISTERED = "201004",
			CARD_INVALID = "200091", CARD_USED = "201225", CARD_LIMIT = "201258", SMS_LIMIT = "201260", TOO_FREQUENT = "201262";
	static final int CARD_FAILURES_PER_MONTH = 5, CODES_PER_DAY = 5;
	/** The package catalogue: id, name, type, price (thousandths of a yuan), description. */
	static final String[][] PACKAGES = { { "500230544000", "畅玩包月", "1", "5000", "每月5元，畅玩全部关卡" } };
	static final int[] DEPOSITS = { 10, 20, 30, 50, 100, 200, 500 };

	private final StandInServer server;
	private final Set<String> sessions = new HashSet<String>();
	private final Set<String> usedCards = new HashSet<String>();
	/** Issued recharge cards: password to the points they carry. */
	private final Map<String, Integer> cards = new HashMap<String, Integer>();
	/** Exchange codes: code to {propId, packageId, used "0"/"1"}. */
	private final Map<String, String[]> exchangeCodes = new HashMap<String, String[]>();
	private final Map<String, Integer> captchaMisses = new HashMap<String, Integer>();
	/** SMS codes for billing: ms to {last send millis, sends today, day}. */
	private final Map<String, long[]> codeSends = new HashMap<String, long[]>();
	private final Map<String, Integer> propUses = new HashMap<String, Integer>();
	private final Set<String> dataPlans = new HashSet<String>();

	BillingService(StandInServer server) {
		this.server = server;
	}

	private AccountService accounts() {
		return server.accounts;
	}

	synchronized String issueCard(int points) {
		String card;
		do {
			card = server.digits(18);
		} while (cards.containsKey(card));
		cards.put(card, points);
		return card;
	}

	synchronized String issueExchangeCode(String propId, String packageId) {
		String code;
		do {
			code = "CM" + server.digits(6) + server.token(2).toUpperCase().replaceAll("[^A-Z]", "X");
		} while (exchangeCodes.containsKey(code));
		exchangeCodes.put(code, new String[] { propId, packageId, "0" });
		return code;
	}

	Reply handle(Request r, String op) throws Exception {
		switch (op) {
		case "querySafechargeRule":
			return rules(r);
		case "QueryConfigPolicy": {
			// Config entries as leaves (the SDK merges the leaves into its config): the feature
			// switches, on for a known content id.
			String on = empty(r.p("cId")) ? "0" : "1";
			Node n = new Node("configrsp");
			n.child("cfgs").add("gameShare", on).add("serviceOnline", on).add("magnet", on);
			return new Reply(n);
		}
		case "CheckLoginPolicy": {
			// A number that belongs to an account with a password is asked to log in ("2"); any
			// other caller gets the login row ("3").
			Account a = accounts().find(r.p("ms"));
			return new Reply(ok("成功").add("result", a != null && a.password != null ? "2" : "3"));
		}
		case "getChargePolicy":
			return new Reply(ok("成功").add("result", chargePolicy(r)));
		case "queryDepositOption": {
			Node n = ok("成功");
			Node list = n.child("depositoptions");
			for (int yuan : DEPOSITS) {
				list.child("depositoption").add("name", yuan + "元").add("value", yuan * 100);
			}
			return new Reply(n);
		}
		case "queryRestrictNum":
			return needUser(r) != null ? new Reply(ok("成功").add("restrictNum", CARD_FAILURES_PER_MONTH)) : new Reply(fail(NOT_REGISTERED, "该账户未注册"));
		case "cardRecharge":
		case "pointRecharge":
			return cardRecharge(r, "cardRecharge".equals(op));
		case "cashRecharge":
			return cashRecharge(r);
		case "queryCardMarket":
			return cardMarket(r);
		case "usageTimes":
		case "queryPayment":
			return props(r, op);
		case "propCoupons":
			return propCoupons(r);
		case "userDataPlan":
		case "orderDataPlan":
		case "chartURL":
		case "chart":
			return dataPlan(r, op);
		default:
			return packages(r, op);
		}
	}

	/** Subscription policy by game type: standalone games ("2") pay by SMS, others by secure session. */
	private static String policyFor(String gameType) {
		return "2".equals(gameType) ? "1" : "2";
	}

	/** The charge rule document: the channel's default policy and one rule per catalogue package. */
	private Reply rules(Request r) {
		Node n = new Node("rsp").add("scr", r.p("cId"));
		n.child("spkr").add("cpolicy", policyFor(r.p("gameType")));
		Node rules = n.child("spkrules");
		// A number whose account pays by password gets the password policy.
		Account a = accounts().find(r.p("uniqId"));
		for (String[] p : PACKAGES) {
			rules.child("spkrule").add("pkgid", p[0]).add("cpolicy", a != null && a.pwdPay ? "4" : policyFor(r.p("gameType")));
		}
		n.child("srules").child("srule").add("chpid", r.p("chId")).add("sleve", "1");
		return new Reply(n);
	}

	/** Recharge policy: "4" password for password payers, "3" captcha from 100 yuan, "2" session+SMS for standalone games, else "5" SMS code. */
	private String chargePolicy(Request r) {
		Account a = accounts().find(r.p("ms"));
		int deposit = toInt(r.p("deposit"));
		if (a != null && a.pwdPay) {
			return "4";
		}
		if (deposit >= 10000) {
			return "3";
		}
		return "2".equals(r.p("gameType")) ? "2" : "5";
	}

	private Account needUser(Request r) {
		return accounts().user(r);
	}

	// ---------------------------------------------------------------- recharge

	private Reply cardRecharge(Request r, boolean mobileCard) {
		Account a = needUser(r);
		if (a == null) {
			return new Reply(fail(NOT_REGISTERED, "该账户未注册"));
		}
		String card = StandInServer.plain(r.p("cardPassword"), "android_sdk");
		if (empty(card)) {
			return new Reply(fail(CARD_INVALID, "卡密码不正确"));
		}
		synchronized (this) {
			String month = AccountService.month();
			if (!month.equals(a.cardFailureMonth)) {
				a.cardFailureMonth = month;
				a.cardFailures = 0;
			}
			if (mobileCard && a.cardFailures >= CARD_FAILURES_PER_MONTH) {
				return new Reply(fail(CARD_LIMIT, "本月充值卡充值失败次数已达上限"));
			}
			if (usedCards.contains(card)) {
				return new Reply(fail(CARD_USED, "该卡已被使用"));
			}
			Integer points = cards.get(card);
			if (!server.paid || points == null) {
				// Unpaid, no card is valid; paid, an issued one. A mobile card counts as a failed recharge of this month.
				a.cardFailures++;
				return mobileCard && !server.paid ? new Reply(fail(UNPAID, "暂时无法充值")) : new Reply(fail(CARD_INVALID, "卡密码不正确"));
			}
			usedCards.add(card);
			// The account the recharge names, else the requester's own.
			Account to = accounts().find(StandInServer.plain(r.p("accountName"), "android_sdk"));
			to = to != null ? to : a;
			to.points += points;
		}
		return new Reply(ok("充值成功"));
	}

	private Reply cashRecharge(Request r) {
		Account a = needUser(r);
		if (a == null) {
			return new Reply(fail(NOT_REGISTERED, "该账户未注册"));
		}
		int point = toInt(r.p("rechargePoint"));
		if (point <= 0) {
			return new Reply(fail("-1", "充值点数不正确"));
		}
		if (!server.paid) {
			return new Reply(fail(UNPAID, "暂时无法充值"));
		}
		synchronized (this) {
			a.points += point;
		}
		Node n = ok("成功");
		n.child("cashrechargeresponse").add("rechargeurl", server.getUrl() + "/egsb/otherPay/cashPage/" + a.uid + "/" + point);
		return new Reply(n);
	}

	private Reply cardMarket(Request r) {
		if (needUser(r) == null) {
			return new Reply(fail(NOT_REGISTERED, "该账户未注册"));
		}
		// This month's card offer.
		java.util.Calendar c = java.util.Calendar.getInstance();
		int month = c.get(java.util.Calendar.MONTH) + 1;
		Node n = ok("成功");
		Node market = n.child("paycardmarket");
		market.child("cardMarket").add("title", month + "月充值卡优惠").add("content", "本月使用移动充值卡充值，多送10%点数")
				.add("rule", "每个账号每月限参加一次").add("cycle", month + "月1日至" + month + "月" + c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) + "日")
				.add("scope", "全部用户");
		market.child("rechargetitle").add("rechargetitle", month + "月充值卡多送10%");
		return new Reply(n);
	}

	// ---------------------------------------------------------------- props and exchange codes

	private Reply props(Request r, String op) {
		Account a = needUser(r);
		if (a == null) {
			return new Reply(fail("-1", "用户不存在"));
		}
		String prop = r.p("propsId");
		if ("usageTimes".equals(op)) {
			int times;
			synchronized (this) {
				times = propUses.merge(a.uid + "/" + prop, 1, Integer::sum);
			}
			return new Reply(ok("成功").add("propsid", prop).add("times", times));
		}
		// Paid, the SMS order the SDK sent for the prop (which this server never sees) counts as paid.
		return new Reply(ok("成功").add("propsid", prop).add("paystatus", a.props.contains(prop) || server.paid ? "1" : "0"));
	}

	private synchronized Reply propCoupons(Request r) {
		Account a = accounts().byIdentity(r);
		if (a == null || !a.ub.equals(r.p("ub"))) {
			return new Reply(fail("1010", "用户不存在"));
		}
		String missKey = a.uid + "/" + java.time.LocalDate.now();
		if (captchaMisses.getOrDefault(missKey, 0) >= 10) {
			return new Reply(fail("201251", "验证码当日输入错误超过十次"));
		}
		String shown = server.captchas.get(String.valueOf(r.p("sessionID")));
		if (shown == null || !shown.equalsIgnoreCase(String.valueOf(r.p("verifyCode")))) {
			captchaMisses.merge(missKey, 1, Integer::sum);
			return new Reply(fail(CAPTCHA_WRONG, "图形验证码错误"));
		}
		server.captchas.remove(r.p("sessionID"));
		String[] code = exchangeCodes.get(String.valueOf(r.p("exchangeCode")).trim().toUpperCase());
		if (code == null) {
			return new Reply(fail(CARD_INVALID, "兑换码输入错误"));
		}
		if ("1".equals(code[2])) {
			return new Reply(fail("201224", "该兑换码已使用"));
		}
		if (!code[0].equals(r.p("propID"))) {
			return new Reply(fail("201254", "兑换码无法兑换该道具"));
		}
		if (!empty(code[1]) && !a.packages.contains(code[1])) {
			return new Reply(fail("201253", "仅限包月用户兑换").add("packagename", packageName(code[1])));
		}
		code[2] = "1";
		a.props.add(code[0]);
		return new Reply(ok("兑换成功").add("propid", code[0]));
	}

	// ---------------------------------------------------------------- data plan

	private Reply dataPlan(Request r, String op) {
		if ("chart".equals(op)) {
			Account a = accounts().byUid(StandInServer.last(r.path.substring(0, r.path.length() - 6)));
			String html = "<html><body><h3>流量使用</h3><p>" + (a == null ? "无" : usedKb(a) + " KB") + "</p></body></html>";
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
		Account a = needUser(r);
		if (a == null) {
			return new Reply(fail(NOT_REGISTERED, "用户不存在"));
		}
		if (empty(a.phone)) {
			return new Reply(fail("1011", "请先绑定手机号码"));
		}
		if ("chartURL".equals(op)) {
			String chart = server.getUrl() + "/egsb/dataPlan/" + a.uid + "/chart";
			return new Reply(ok("成功").add("url", chart).add("redirectUrl", chart));
		}
		String[][] plans = { { "1001", "5元30M", "5" }, { "1002", "10元70M", "10" }, { "1003", "20元150M", "20" } };
		if ("orderDataPlan".equals(op)) {
			if (!server.paid) {
				return new Reply(fail(UNPAID, "暂时无法订购"));
			}
			synchronized (this) {
				dataPlans.add(a.uid + "/" + r.p("bizId"));
			}
			return new Reply(ok("订购成功"));
		}
		// The balance is the account's points in yuan; usage is what this stand-in served the user.
		Node n = ok("成功");
		Node resp = n.child("userdataplanresponse");
		resp.child("balance").add("balance", String.format("%.2f", a.points / 100.0));
		for (String[] p : plans) {
			synchronized (this) {
				if (dataPlans.contains(a.uid + "/" + p[0])) {
					resp.child("openedbiz").add("name", p[1]).add("useddata", usedKb(a) + "KB").add("leftdata", "-").add("openuserid", a.uid);
				}
			}
		}
		resp.child("tips").add("title", "温馨提示").add("content", "流量数据每日更新");
		Node biz = resp.child("bizlist");
		for (String[] p : plans) {
			biz.child("databiz").add("bizid", p[0]).add("bizname", p[1]).add("price", p[2]).add("priceunit", "元/月")
					.add("state", dataPlans.contains(a.uid + "/" + p[0]) ? "1" : "0");
		}
		resp.child("traffichistory").add("month", AccountService.month()).add("useddata", usedKb(a) + "KB");
		resp.child("userinfo").add("citynum", "10").add("brandnum", "1");
		return new Reply(n);
	}

	/** Kilobytes of the request bodies this user sent to the stand-in. */
	private long usedKb(Account a) {
		long bytes = 0;
		for (Request q : server.getRequests()) {
			if (a.uid.equals(q.param("uid"))) {
				bytes += q.body.length() + (q.query == null ? 0 : q.query.length());
			}
		}
		return (bytes + 1023) / 1024;
	}

	// ---------------------------------------------------------------- packages

	private Reply packages(Request r, String op) {
		if (r.path.startsWith("/egsb/otherPay/cashPage/")) {
			String html = "<html><body><p>充值完成：" + op + "点</p></body></html>";
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
		if (!"subscribeAuth subscribe gamePlayerAuth queryAnnouncement getLowestDiscountInfo disportPackage".contains(op)) {
			return null;
		}
		Account a = needUser(r);
		if (a == null) {
			return new Reply(fail("-1", "用户不存在"));
		}
		switch (op) {
		case "subscribeAuth": {
			String wanted = r.p("pkgIDs");
			Node n = ok("成功");
			Node subscribed = n.child("subscribepkglist");
			Node open = n.child("subscribablepkglist");
			for (String[] p : PACKAGES) {
				if ("2".equals(r.p("authType")) && wanted != null && !wanted.contains(p[0])) {
					continue;
				}
				boolean has = a.packages.contains(p[0]);
				(has ? subscribed : open).child("package").add("packageid", p[0]).add("packagename", p[1]).add("packagetype", p[2])
						.add("packageprice", p[3]).add("packagedesc", p[4]).add("confirmcontent", "确认订购" + p[1] + "？")
						.add("issubscribed", has ? "1" : "0");
			}
			return new Reply(n);
		}
		case "subscribe":
			return subscribe(a, r.p("packageId"));
		case "gamePlayerAuth": {
			Node n = ok("成功");
			Node list = n.child("gameplayerlist");
			for (String[] p : PACKAGES) {
				list.child("gameplayer").add("packageid", p[0]).add("substatus", a.packages.contains(p[0]) ? "1" : "0").add("ispush", "true");
			}
			return new Reply(n);
		}
		case "queryAnnouncement": {
			// Announces the packages the user has not subscribed; status 0 (nothing to show) when none.
			Node n = ok("成功");
			Node c = n.child("circularresponse");
			String[] first = null;
			Node camps = new Node("campaignlist");
			for (String[] p : PACKAGES) {
				boolean has = a.packages.contains(p[0]);
				if (!has && first == null) {
					first = p;
				}
				camps.child("campaign").add("packageid", p[0]).add("packagename", p[1]).add("packagecontent", p[4])
						.add("issubscribe", has ? "1" : "0").add("cname", p[1] + "推广").add("campcontent", "订购" + p[1] + "，" + p[4])
						.add("cid", r.p("contentId"));
			}
			c.add("status", first == null ? "0" : "1");
			c.kids.add(camps);
			if (first != null) {
				c.child("packageinfo").add("packageid", first[0]).add("markettitle", first[1]).add("marketcontent", first[4])
						.add("packagetype", first[2]).add("packageprice", first[3]).add("confirmcontent", "确认订购" + first[1] + "？");
				c.child("promotioninfo").add("proname", first[1]).add("procontent", first[4]);
			}
			return new Reply(n);
		}
		case "getLowestDiscountInfo": {
			String[] p = PACKAGES[0];
			for (String[] q : PACKAGES) {
				if (toInt(q[3]) < toInt(p[3])) {
					p = q;
				}
			}
			return new Reply(ok("成功").add("consumecode", r.p("consumeCode")).add("packageid", p[0]).add("packageprice", p[3])
					.add("discountprice", p[3]).add("discountid", ""));
		}
		case "disportPackage":
			return packageName(r.p("packageId")) == null ? new Reply(fail("-1", "套餐不存在")) : new Reply(ok("成功").add("action", r.p("action")));
		default:
			return null;
		}
	}

	private Reply subscribe(Account a, String packageId) {
		String id = packageId == null ? null : packageId.replace("@", "");
		if (a == null || packageName(id) == null) {
			return new Reply(fail("-1", "套餐不存在"));
		}
		if (!server.paid) {
			return new Reply(fail(UNPAID, "暂时无法订购"));
		}
		a.packages.add(id);
		return new Reply(ok("订购成功"));
	}

	static String packageName(String id) {
		for (String[] p : PACKAGES) {
			if (p[0].equals(id)) {
				return p[1];
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- portalone (billing security)

	Reply security(Request r, String op) throws Exception {
		switch (op) {
		case "GetThirdPartySession": {
			if (order(r.p("req")) == null) {
				return new Reply(fail("-1", "请求无效"));
			}
			String session = server.token(8);
			synchronized (this) {
				sessions.add(session);
			}
			return new Reply(ok("成功").add("sessionid", session));
		}
		case "GetVerifyCode":
			return billingCode(r.p("ms"));
		case "GetPicVerifyCode": {
			String sid = server.digits(6), code = server.digits(4);
			server.captchas.put(sid, code);
			Reply reply = new Reply(200, "image/png", captcha(code));
			reply.headers.put("sessionid", sid);
			return reply;
		}
		case "CheckPicVerifyCode": {
			String shown = server.captchas.get(String.valueOf(r.p("sessionId")));
			return shown != null && shown.equals(r.p("vcode")) ? new Reply(ok("验证成功")) : new Reply(fail(CAPTCHA_WRONG, "图形验证码错误"));
		}
		case "securityCharge":
		case "securitySubscribe":
		case "securityReCharge":
			return pay(r, op);
		case "GamePadAuth": {
			if (empty(r.p("cif"))) {
				return new Reply(fail("201220", "设备码查询失败"));
			}
			// The pay code arrives as CryptoUtil.encrypt(password, transId); one that does not decrypt is refused.
			String cpw = r.p("cpw");
			if (!empty(cpw) && (empty(r.p("trd")) || StandInServer.crypt(false, cpw, r.p("trd")) == null)) {
				return new Reply(fail("201221", "支付码校验失败"));
			}
			if (!server.paid) {
				return new Reply(fail("201222", "请求付费订单号失败"));
			}
			return new Reply(ok("支付成功").add("sessionid", server.token(8)));
		}
		default:
			return null;
		}
	}

	/** SMS code for a billing number: one a minute, CODES_PER_DAY a day. */
	private synchronized Reply billingCode(String ms) {
		if (empty(ms)) {
			return new Reply(fail("-1", "手机号码不能为空"));
		}
		long now = System.currentTimeMillis(), day = now / 86400000L;
		long[] s = codeSends.get(ms);
		if (s == null || s[2] != day) {
			s = new long[] { 0, 0, day };
			codeSends.put(ms, s);
		}
		if (now - s[0] < 60000) {
			return new Reply(fail(TOO_FREQUENT, "操作过于频繁，请稍后再试"));
		}
		if (s[1] >= CODES_PER_DAY) {
			return new Reply(fail(SMS_LIMIT, "短信验证码发送次数超限"));
		}
		s[0] = now;
		s[1]++;
		server.sendCode(ms, 6);
		return new Reply(ok("验证码已发送"));
	}

	/** A payment order: the codes it carries are checked, then it is refused unless paid. */
	private Reply pay(Request r, String op) {
		Map<String, String> o = order(r.p("req"));
		if (o == null) {
			return new Reply(fail("-1", "请求无效"));
		}
		String session = o.get("session");
		if (session != null) {
			synchronized (this) {
				if (!sessions.remove(session)) {
					return new Reply(fail("-1", "会话无效"));
				}
			}
		}
		String vcode = o.get("vcode"), sid = o.get("sessionId"), ms = o.get("ms");
		if (!empty(vcode) && !empty(sid) && server.captchas.containsKey(sid)) {
			if (!vcode.equals(server.captchas.get(sid))) {
				return new Reply(fail(CAPTCHA_WRONG, CAPTCHA_WRONG + ":图形验证码错误"));
			}
		} else if (!empty(vcode) && !empty(ms) && server.sentCodes.containsKey(ms)) {
			if (!server.checkCode(ms, vcode)) {
				return new Reply(fail(SMS_CODE_WRONG, SMS_CODE_WRONG + ":短信验证码错误"));
			}
		}
		if (!server.paid) {
			return new Reply(fail(UNPAID, "securitySubscribe".equals(op) ? "暂时无法订购" : "securityCharge".equals(op) ? "暂时无法支付" : "暂时无法充值"));
		}
		// The account the order names (a recharge's ms), else the device's current user.
		Account a = accounts().find(ms);
		a = a != null ? a : accounts().current;
		String pak = strip(o.get("pakId")), charge = strip(o.get("chargeid"));
		if ("securitySubscribe".equals(op) && a != null && packageName(pak) != null) {
			a.packages.add(pak);
		} else if ("securityReCharge".equals(op) && a != null) {
			a.points += toInt(o.get("deposits"));
		} else if (a != null && charge != null) {
			a.props.add(charge);
		}
		return new Reply(ok("支付成功"));
	}

	/**
	 * Reads a request built by the security agent stand-in (com.ir.gc.CustomContentProvider):
	 * "kind:Base64(lines)". The first line is the order text ("k=v&k=v" or a compressed order), the
	 * last line of a secure billing request is the session it was sealed with.
	 */
	static Map<String, String> order(String req) {
		if (empty(req)) {
			return null;
		}
		String[] parts = req.split(":");
		if (parts.length < 2) {
			return null;
		}
		String[] lines;
		try {
			lines = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8).split("\n", -1);
		} catch (IllegalArgumentException e) {
			return null;
		}
		Map<String, String> o = new LinkedHashMap<String, String>();
		for (String kv : lines[0].split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				o.put(kv.substring(0, eq), kv.substring(eq + 1));
			}
		}
		if ("B".equals(parts[0]) && lines.length > 1) {
			o.put("session", lines[lines.length - 1]);
		}
		return o;
	}

	private static String strip(String field) {
		return field == null ? null : field.replace("@", "");
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** A PNG of the code's digits in a 3x5 pixel font, scaled up, on a light background. */
	static byte[] captcha(String code) throws Exception {
		String[] font = { "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
				"111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };
		int s = 6;
		BufferedImage img = new BufferedImage((code.length() * 4 + 1) * s, 7 * s, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, 0xEEF2F7);
			}
		}
		for (int i = 0; i < code.length(); i++) {
			String g = font[code.charAt(i) - '0'];
			for (int k = 0; k < 15; k++) {
				if (g.charAt(k) == '1') {
					for (int dx = 0; dx < s; dx++) {
						for (int dy = 0; dy < s; dy++) {
							img.setRGB(((i * 4 + 1) + k % 3) * s + dx, (1 + k / 3) * s + dy, 0x1A3A6B);
						}
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
