/*
 * Tracks whether the current user holds a package subscription and runs the related billing and
 * marketing HTTP calls. A single shared instance holds the user, the content config, a query state
 * and the last subscribable rule; refresh and queryPackages set that state from a subscribeAuth
 * reply, while isOrdered and getPackageState read it. While the state is unknown or the query
 * failed, isOrdered falls back to a subscription record in preferences that grants a limited
 * number of uses. Other static helpers build request parameters from the shared user and config,
 * and forward results to caller callbacks or the event reporter.
 */
package cn.cmgame.billing.data;

import android.content.Context;
import android.text.TextUtils;

import cn.cmgame.billing.ui.AnnounceView;
import cn.cmgame.billing.util.Const;
import cn.cmgame.device.EventReporter;
import cn.cmgame.sdk.callback.FailureCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.net.HttpRequest;
import cn.cmgame.sdk.net.RequestParams;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class GamePackageManager {

	// 查询到计费点，没有包月
	private static final int STATE_ORDER = 2;
	// 查询到用户包月
	private static final int STATE_SUBSCRIBE = 1;
	// 初始状态，查询尚未返回结果
	private static final int STATE_UNKNOWN = 0;
	// 查询失败，在isOrdered中按STATE_UNKNOWN处理
	private static final int STATE_NET_ERROR = 3;
	public static final String TAG = "GamePackage";
	/**
	 * Shared singleton, replaced by every constructor call and read directly by the static
	 * helpers, so getInstance or a constructor must run before isOrdered or refresh.
	 */
	public static GamePackageManager instance;
	/**
	 * Static so that the static report helpers can reach a context; each new instance overwrites
	 * it.
	 */
	public static Context mContext;
	private DataMap user;
	private DataMap config;
	/**
	 * Last subscribable package from a subscribeAuth reply, with its policy and isUpdated fields
	 * filled in by applyPolicy.
	 */
	private DataMap lastRule;
	/**
	 * Reset to STATE_UNKNOWN at the start of every queryPackages call and set again only by that
	 * call's callback.
	 */
	private int state = STATE_UNKNOWN;
	private DataMap announceInfo;

	/**
	 * Registers itself as the shared instance. When no user is passed, it falls back to
	 * LoginManager.getAvailableUserInfo, so user can still be null afterwards.
	 */
	public GamePackageManager(Context c, DataMap user) {
		instance = this;
		mContext = c;
		config = BillingCore.getInstance().getContentConfig();

		this.user = user;
		Logger.debug(TAG, "BillingView.mUser:" + this.user);
		if (this.user == null) {
			this.user = LoginManager.getAvailableUserInfo();
		}

	}

	/**
	 * Lazily builds the instance from the primary login user, or from the secondary user when the
	 * primary is null; the constructor assigns instance as a side effect.
	 */
	public static GamePackageManager getInstance() {
		if (instance == null) {
			DataMap userInfo = LoginManager.getInstance().getUserInfo();
			if (userInfo == null) {
				userInfo = LoginManager.getInstance().getSecondaryUserInfo();
			}
			new GamePackageManager(BillingCore.getContext(), userInfo);
		}

		return instance;
	}

	/**
	 * A confirmed subscription returns true and consumes nothing, and a confirmed order-only state
	 * returns false. While the state is unknown or the query failed, a valid local record returns
	 * true and uses up one remaining time. For example, a pending query with availabletimes "30"
	 * returns true and stores "29".
	 */
	public static boolean isOrdered() {
		boolean result = true;
		if (STATE_SUBSCRIBE != instance.state) {
			if (STATE_NET_ERROR != instance.state && STATE_UNKNOWN != instance.state
					|| !instance.isSubscriptionValid()) {
				result = false;
			} else {
				instance.consumeTimes();
			}
		}

		return result;
	}

	/**
	 * Maps the live state onto the same numbering for one package. STATE_SUBSCRIBE holds only when
	 * the stored comma-joined packageid text contains packageItemId, or when either of them is
	 * empty. For example, stored "A,B" and item "C" gives STATE_UNKNOWN.
	 */
	public static int getPackageState(String packageItemId) {
		int state = STATE_UNKNOWN;
		if (getInstance() != null && getInstance().user != null) {
			if (getInstance().state == STATE_ORDER) {
				state = STATE_ORDER;
			} else if (getInstance().state == STATE_SUBSCRIBE) {
				DataMap record = getInstance().getSubscribeRecord();
				String packages = record.get("packageid");
				if (!TextUtils.isEmpty(packageItemId)) {
					if (!TextUtils.isEmpty(packages) && !packages.contains(packageItemId)) {
						state = STATE_UNKNOWN;
					} else {
						state = STATE_SUBSCRIBE;
					}
				} else {
					state = STATE_SUBSCRIBE;
				}
			} else {
				state = STATE_UNKNOWN;
			}
		} else {
			state = STATE_UNKNOWN;
		}
		return state;
	}

	/**
	 * Runs on the BillingCore handler after delay milliseconds and re-queries with the locally
	 * recorded package ids. With no record, it sends an empty id, which makes querySubscribeAuth
	 * use authType 1.
	 */
	public static void refresh(int delay) {
		if (instance != null) {
			BillingCore.getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					DataMap record = instance.getSubscribeRecord();
					if (record != null && !TextUtils.isEmpty(record.get("packageid"))) {
						instance.queryPackages(record.get("packageid"));
					} else {
						instance.queryPackages("");
					}
				}
			}, delay);
		}
	}

	/**
	 * Clears the state first so that isOrdered falls back to the local record while the request is
	 * in flight. A missing user, uid or ub returns here and leaves the state unknown.
	 */
	protected void queryPackages(String pkgitemid) {
		setState(STATE_UNKNOWN);
		if (user == null) {
			return;
		}

		String uid = user.get("uid");
		String ub = user.get("ub");
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(ub)) {
			return;
		}

		querySubscribeAuth(uid, ub, config.get("usr-tb-cid"), "40288000", pkgitemid, "0", new SubscribeCallback() {

			@Override
			public void onFailure(String cause) {
				setState(STATE_NET_ERROR);
			}

			@Override
			public void onResult(List<DataMap> subscribedPackages, List<DataMap> subscribablePackages) {
				// A non-empty subscribed list rewrites the local record, which resets the
				// remaining uses to 30. An empty or absent list means the user can only order.
				if (subscribedPackages != null && !subscribedPackages.isEmpty()) {
					setState(STATE_SUBSCRIBE);
					List<String> subscribed = new ArrayList<String>();
					for (DataMap pkg : subscribedPackages) {
						subscribed.add(pkg.get("packageid"));
					}
					saveSubscribedPackages(subscribed);
				} else {
					setState(STATE_ORDER);
				}

				// subscribablePackages是可订购包，目前只要取到一个就行了。
				if (subscribablePackages != null && !subscribablePackages.isEmpty()) {
					// Applies the stored charge rule to this first package before it becomes
					// lastRule.
					setRule(subscribablePackages.get(0));
				}
			}
		});
	}

	/**
	 * 本地包月记录属于当前用户且剩余次数大于0
	 */
	public boolean isSubscriptionValid() {
		// The record must carry a uid. It must match the user's identityid, which is skipped when
		// there is no user, and it must still have uses left.
		DataMap record = getSubscribeRecord();
		return record != null && !TextUtils.isEmpty(record.get("uid"))
				&& (user == null || record.get("uid").equals(user.get("identityid")))
				&& getAvailableTimes() > 0;
	}

	public DataMap getSubscribeRecord() {
		// The record lives as XML under a preference key built from Const.PREF_SUFFIX and is
		// parsed again on every call, so each caller sees the latest write.
		String recordStr = PrefUtil.getString(mContext,
				"package_subscribe_flag_" + Const.PREF_SUFFIX);
		return XmlUtil.parse(recordStr);
	}

	private int getAvailableTimes() {
		DataMap record = getSubscribeRecord();
		return record != null ? Integer.valueOf(record.get("availabletimes")) : 0;
	}

	private void consumeTimes() {
		DataMap record = getSubscribeRecord();
		if (record != null) {
			// The count is written back only while it is positive, so repeated calls stop at zero
			// and never store a negative value.
			int times = Integer.valueOf(record.get("availabletimes"));
			if (times > 0) {
				record.set("availabletimes", new StringBuilder(String.valueOf(--times)).toString());
				PrefUtil.putString(mContext,
						"package_subscribe_flag_" + Const.PREF_SUFFIX,
						XmlUtil.toXml(record, false));
			}
		}
	}

	/**
	 * Replaces any existing record for the current user's identityid. For example, ["A","B"] is
	 * stored as packageid "A,B", and null or empty input stores "".
	 */
	public void saveSubscribedPackages(List<String> packageIds) {
		DataMap record = new DataMap("subscribeauthresponse", "");
		record.set("uid", user.get("identityid"));
		StringBuffer buf = new StringBuffer("");
		if (packageIds != null && packageIds.size() > 0) {
			int len = packageIds.size();
			for (int i = 0; i < len; i++) {
				buf.append(packageIds.get(i));
				if (i < len - 1) {
					buf.append(",");
				}
			}
		}

		record.set("packageid", buf.toString());
		// 可用次数设为30
		record.set("availabletimes", "30");
		PrefUtil.putString(mContext,
				"package_subscribe_flag_" + Const.PREF_SUFFIX,
				XmlUtil.toXml(record, false));
	}

	/**
	 * Reads the stored charge rule and uses it as the policy source for dataMap. Any exception,
	 * including one from a missing rule, is printed and the target is left as applyPolicy last set
	 * it.
	 */
	public void applyChargeRule(DataMap dataMap) {
		try {
			DataMap chargeRule;
			chargeRule = XmlUtil.parse(PrefUtil.getString(mContext, "charge_rule_" + Const.PREF_SUFFIX));
			applyPolicy(dataMap, chargeRule);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Here the roles are reversed: dataMap is the policy source and lastRule is updated. It does
	 * nothing until a subscribeAuth reply has supplied a rule.
	 */
	public void applyPendingRule(DataMap dataMap) {
		if (lastRule != null) {
			applyPolicy(lastRule, dataMap);
		}
	}

	/**
	 * 检查spkr、spkrules标签，看看是不是有该packageid的策略
	 * 
	 * @param record
	 * @param dataMap
	 */
	public void applyPolicy(DataMap record, DataMap dataMap) {
		// Writes into record, not dataMap. The precedence is the config default, then an spkr
		// element, then the first spkrules child whose pkgid equals record's packageid. isUpdated
		// ends as "true" only when one of the last two matched.
		DataMap bd = BillingCore.getInstance().getPolicyConfig();
		record.set("isUpdated", "false");
		// 设置默认策略
		record.set("policy", bd.get("package_subscribe_policy"));
		if (bd == null || record == null || dataMap == null) {
			return;
		}
		DataMap spkr = dataMap.getChild("spkr");
		if (spkr != null) {
			record.set("policy", spkr.get("cpolicy"));
			record.set("isUpdated", "true");
		}
		// 遍历spkrules下的规则，取第一个匹配packageid的策略
		DataMap spkrules = dataMap.getChild("spkrules");
		if (spkrules == null || spkrules.isLeaf()) {
			return;
		}
		List<DataMap> spkruleset = spkrules.getChildren();
		for (DataMap item : spkruleset) {
			// Returns at the first match, so later entries with the same pkgid are never applied.
			if (item != null && record.get("packageid").equals(item.get("pkgid"))) {
				record.set("policy", item.get("cpolicy"));
				record.set("isUpdated", "true");
				return;
			}
		}
	}

	public void setRule(DataMap rule) {
		if (rule != null) {
			lastRule = rule;
			applyChargeRule(rule);
		}
	}

	public DataMap getRule() {
		return lastRule;
	}

	public void setState(int state) {
		this.state = state;
	}

	public static abstract class SubscribeCallback extends FailureCallback {
		public abstract void onResult(List<DataMap> subscribedPackages, List<DataMap> subscribablePackages);
	}

	/**
	 * When packageItemId is given, it asks with authType 2 for those pkgIDs; otherwise it asks
	 * with authType 1. Either list passed to the callback is null when its element is absent from
	 * the reply.
	 */
	public static void querySubscribeAuth(String uid, String ub, String contentId, String channelId,
			String packageItemId, String gameId, final SubscribeCallback callback) {

		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);
		if (!TextUtils.isEmpty(packageItemId)) {
			params.put("authType", "2");
			params.put("pkgIDs", packageItemId);
		} else {
			params.put("authType", "1");
		}
		params.put("contentId", contentId);
		params.put("channelId", channelId);
		params.put("gameId", gameId);

		new HttpRequest(params) {

			@Override
			public void onSuccess(Object data) {
				try {
					DataMap bd = (DataMap) data;
					DataMap subscribePkgList = bd.getChild("subscribepkglist");
					DataMap subscribablePkgList = bd.getChild("subscribablepkglist");
					if (callback != null) {
						callback.onResult(subscribePkgList != null ? subscribePkgList.getChildren() : null,
								subscribablePkgList != null ? subscribablePkgList.getChildren() : null);
					}
				} catch (Exception e) {
					// Exceptions from parsing or from the callback's own onResult are both routed
					// to onFailure with code "-1". For queryPackages, that sets STATE_NET_ERROR.
					e.printStackTrace();
					onFailure("-1", e.getMessage());
				}
			}

			@Override
			public void onFailure(String errcode, String cause) {
				if (callback != null) {
					callback.onFailure(cause);
				}
			}

			@Override
			public String getUrl() {
				return "http://drm.paycenter.example/egsb/game/subscribeAuth";
			}

		}.execute();

	}

	/**
	 * Sends nothing and invokes no callback when the shared instance has no user.
	 */
	public static void subscribePackage(String pkgitemId, String channelId, String vasexSrcFrm, String contentId,
			final ResultCallback callback) {
		RequestParams params = new RequestParams();
		DataMap user = getInstance().user;
		if (user != null) {
			params.put("uid", user.get("uid"));
			params.put("ub", user.get("ub"));
			params.put("packageId", pkgitemId);
			params.put("channelId", channelId);
			params.put("gameId", "");
			params.put("contentId", contentId);
			params.put("subcribeFrom", vasexSrcFrm);
			new HttpRequest(params) {
				@Override
				public void onSuccess(Object dataBase) {
					if (callback != null) {
						callback.onSuccess(dataBase);
					}
				}

				@Override
				public void onFailure(String errCode, String cause) {
					if (callback != null) {
						callback.onFailure(errCode, cause);
					}
				}

				@Override
				public String getUrl() {
					return "http://drm.paycenter.example/egsb/game/subscribe";
				}
			}.execute();
		}
	}

	/**
	 * 查询最低优惠价格
	 * 
	 * @param tel
	 *            须与当前用户的tel一致
	 * @param subscribeFrom
	 *            作为consumeCode上传
	 * @param callback
	 */
	public static void queryLowestDiscount(String tel, String subscribeFrom, final ResultCallback callback) {
		// Fails with null code and cause when no user is available, or when tel is empty or
		// differs from that user's tel. No request is sent in either case.
		DataMap userInfo = LoginManager.getAvailableUserInfo();
		if (userInfo == null) {
			if (callback != null) {
				callback.onFailure(null, null);
			}
			return;
		}
		if (!TextUtils.isEmpty(tel) && tel.equals(userInfo.get("tel"))) {

		} else {
			if (callback != null) {
				callback.onFailure(null, null);
			}
			return;
		}

		final DataMap config = getInstance().config;
		RequestParams params = new RequestParams();
		params.put("uid", userInfo.get("uid"));
		params.put("ub", userInfo.get("ub"));
		params.put("spId", config.get("usr-tb-cpid"));
		params.put("contentId", config.get("usr-tb-cid"));
		params.put("channelId", config.get("usr-tb-chid"));
		params.put("consumeCode", subscribeFrom);
		params.put("serviceId", "");
		params.put("packageId", "");
		new HttpRequest(params) {

			@Override
			public void onSuccess(Object dataBase) {
				if (callback != null) {
					callback.onSuccess(dataBase);
				}
			}

			@Override
			public void onFailure(String errCode, String cause) {
				if (callback != null) {
					callback.onFailure(errCode, cause);
				}
			}

			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public String getUrl() {
				return "http://drm.paycenter.example/egsb/discount/getLowestDiscountInfo";
			}

			// Overrides getParams to return a set holding only adviceType, separate from the
			// params passed to the constructor.
			@Override
			public RequestParams getParams() {
				RequestParams bodyParams = new RequestParams();
				bodyParams.put("adviceType", "2");
				return bodyParams;
			}
		}.execute();
	}

	/**
	 * 查询玩家游戏包信息
	 * 
	 * @param uid
	 * @param ub
	 */
	public static void checkPlayerAuth(String uid, String ub, final ResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ub", ub);

		new HttpRequest(params) {

			@Override
			public void onSuccess(Object dataBase) {
				if (callback != null) {
					callback.onSuccess(dataBase);
				}
			}

			@Override
			public void onFailure(String errCode, String cause) {
				if (callback != null) {
					callback.onFailure(errCode, cause);
				}
			}

			@Override
			public String getUrl() {
				return "http://drm.paycenter.example/egsb/game/gamePlayerAuth";
			}

		}.execute();
	}

	public String[] splitPackageIds(String pkgitemid) {
		String[] ret = null;
		if (pkgitemid != null && pkgitemid.contains("@@")) {
			ret = pkgitemid.split("@@");
		}
		return ret;
	}

	/**
	 * @param interval 超过这个间隔时间就返回true
	 * @return 距上次记录的时间是否超过interval
	 */
	private boolean isExpired(long interval) {
		// An empty stored value counts as expired, and a value that cannot be parsed counts as not
		// expired. For example, last 1000, now 5000 and interval 3000 gives a delta of 4000 >
		// 3000, so it returns true.
		boolean result = true;
		String stringTime = PrefUtil.loadString(mContext, Const.entertainment);
		if (!TextUtils.isEmpty(stringTime)) {
			try {
				Long timeLast = Long.valueOf(stringTime);
				Long timeNow = new Date().getTime();
				Logger.debug(TAG, "TimeLast:" + timeLast + ";TimeNow:" + timeNow + ";Delta:"
						+ (timeNow - timeLast));
				if (timeNow - timeLast > interval) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Event type "4" marks a purchase; the keys, including "compaignId", are sent exactly as
	 * spelled here.
	 */
	public static void reportPurchaseEvent(String eventId, String packageId, String packageName, String propsCode,
			String subscribePolicy, String subscribeType, String discountId, String promotionId, String campaignId, String policyDesc) {
		Map<String, String> extraDatas = new HashMap<String, String>();
		extraDatas.put("eventType", "4");
		extraDatas.put("eventId", eventId);
		extraDatas.put("packageId", packageId);
		extraDatas.put("packageName", packageName);
		extraDatas.put("propsCode", propsCode);
		extraDatas.put("subscribePolicy", subscribePolicy);
		extraDatas.put("subscribeType", subscribeType);
		extraDatas.put("discountId", discountId);
		extraDatas.put("promotionId", promotionId);
		extraDatas.put("compaignId", campaignId);
		extraDatas.put("policyDesc", policyDesc);
		EventReporter.report(mContext, extraDatas, null);
	}

	/**
	 * Same as reportPurchaseEvent but with event type "3" and without the discount, promotion and
	 * campaign fields.
	 */
	public static void reportSubscribeEvent(String eventId, String packageId, String packageName, String propsCode,
			String subscribePolicy, String subscribeType, String policyDesc) {
		Map<String, String> extraDatas = new HashMap<String, String>();
		extraDatas.put("eventType", "3");
		extraDatas.put("eventId", eventId);
		extraDatas.put("packageId", packageId);
		extraDatas.put("packageName", packageName);
		extraDatas.put("propsCode", propsCode);
		extraDatas.put("subscribePolicy", subscribePolicy);
		extraDatas.put("subscribeType", subscribeType);
		extraDatas.put("policyDesc", policyDesc);

		EventReporter.report(mContext, extraDatas, null);
	}

	/**
	 * Replaces only this instance's user; a later queryPackages or fetchPackageAuth call uses the
	 * new one.
	 */
	public void setUser(DataMap userInfo) {
		this.user = userInfo;
	}

	/**
	 * Status "0" suppresses the announcement. Any other status shows it when the stored
	 * entertainment value is empty, otherwise only when isExpired says seven Const.MINUTE_PER_DAY
	 * units have passed.
	 */
	public void handleStatus(DataMap circular) {
		if (circular != null) {
			Logger.debug(TAG, "status:" + circular.get("status"));
			if ("0".equals(circular.get("status"))) { // 0是不播放
			} else {
				String entertainment = PrefUtil.readString(mContext, Const.entertainment, true);
				Logger.debug(TAG, "entertainment:" + entertainment);
				if (TextUtils.isEmpty(entertainment)) {
					showAnnouncement(circular);
				} else {
					long interval = 7L * Const.MINUTE_PER_DAY; // 7天
					if (isExpired(interval)) {// 距上次已超过7天
						showAnnouncement(circular);
					}
				}
			}
		}
	}

	private void showAnnouncement(DataMap circular) {
		new AnnounceView(mContext, circular).showDialog();
	}

	public void queryCircular(String packageItemId) {
		if (user == null || config == null) {
			return;
		}

		String uid = user.get("uid");
		String ub = user.get("ub");
		// Taken before the request so that the reply can be checked for staleness.
		final long requestTime = System.currentTimeMillis();
		queryAnnouncement(uid, ub, packageItemId, new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				if (data instanceof DataMap) {
					DataMap bd = (DataMap) data;
					DataMap circular = bd.getChild("circularresponse");
					long currentTime = System.currentTimeMillis();
					// Replies that arrive more than 5000 ms after the request are dropped. For
					// example, a reply after 6 seconds never shows a dialog.
					if (circular != null && currentTime - requestTime <= 5000) {
						handleStatus(circular);
					}
				}
			}

			@Override
			public void onFailure(String errcode, String cause) {
			}
		});
	}

	/**
	 * @param callback
	 */
	public static void queryAnnouncement(String uid, String ub, String packageid, final ResultCallback callback) {
		// Nothing is sent, and no callback fires, when BillingCore has no instance.
		if (BillingCore.getInstance() != null) {
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("ub", ub);
			params.put("channelId", getInstance().config.get("usr-tb-chid"));
			params.put("contentId", getInstance().config.get("usr-tb-cid"));
			params.put("type", packageid);

			new HttpRequest(params) {

				@Override
				public void onResponse(int responseCode, byte[] data, Header[] headers) {
					try {
						if (data == null) {
							onFailure("-2", "请求失败，请稍后重试！");
							return;
						}

						if (responseCode >= 300 || responseCode < 200) {
							onFailure("-2", "请求失败，请稍后重试！");
							return;
						}

						// Ampersands are escaped before parsing so that raw "&" characters in the
						// body do not stop XmlUtil.parse.
						DataMap bd = XmlUtil.parse(new String(data).replace("&", "&amp;"));
						String status = bd.get("status");
						String msg = bd.get("message");
						if ("-1".equals(status)) {
							onFailure("-1", msg);
						} else {
							onSuccess(bd);
						}
					} catch (Exception e) {
						// Exceptions here are only printed, so the caller's callback is never
						// invoked for them.
						e.printStackTrace();
					}
				}

				@Override
				public void onSuccess(Object data) {
					if (callback != null) {
						callback.onSuccess(data);
					}
				}

				@Override
				public void onFailure(String errCode, String cause) {
					if (callback != null) {
						callback.onFailure(errCode, cause);
					}
				}

				@Override
				public String getMethod() {
					return "POST";
				}

				@Override
				public String getUrl() {
					return "http://drm.paycenter.example/egsb/market/queryAnnouncement";
				}

				@Override
				public RequestParams getParams() {
					RequestParams bodyParams = new RequestParams();
					bodyParams.put("versionNum", "1");
					return bodyParams;
				}
			}.execute();
		}
	}

	/**
	 * 推广动作调度
	 * 
	 * @param packageId
	 * @param action
	 * @param callback
	 */
	public void disportPackage(String packageId, String action, final ResultCallback callback) {
		if (user != null) {
			RequestParams params = new RequestParams();
			params.put("uid", user.get("uid"));
			params.put("ub", user.get("ub"));
			params.put("packageId", packageId);
			params.put("channelId", BillingCore.getInstance().getContentConfig().get("usr-tb-chid"));
			params.put("contentId", BillingCore.getInstance().getContentConfig().get("usr-tb-cid"));
			params.put("action", action);

			new HttpRequest(params) {
				@Override
				public void onSuccess(Object dataBase) {
					if (callback != null) {
						callback.onSuccess(dataBase);
					}
				}

				@Override
				public void onFailure(String errCode, String cause) {
					if (callback != null) {
						callback.onFailure(errCode, cause);
					}
				}

				@Override
				public String getMethod() {
					return "GET";
				}

				@Override
				public String getUrl() {
					return "http://drm.paycenter.example/egsb/market/disportPackage";
				}
			}.execute();
		}
	}

	public DataMap getAnnounceInfo() {
		return announceInfo;
	}

	public void setAnnounceInfo(DataMap announceInfo) {
		this.announceInfo = announceInfo;
	}

	/**
	 * Writes its findings as flags onto the shared user map, so getSubscribeState5 and any other
	 * reader of user see them. A reply without gameplayerlist only logs through onFailure.
	 */
	public void fetchPackageAuth() {

		Logger.debug(TAG, "=getPackageItemAuth()");
		if (user != null) {
			checkPlayerAuth(user.get("uid"), user.get("ub"), new ResultCallback() {

				@Override
				public void onSuccess(Object arg0) {
					Logger.debug(TAG, "package auth Success");
					DataMap dataMap = (DataMap) arg0;
					DataMap model = dataMap.getChild("gameplayerlist");
					if (model == null) {
						onFailure("-1", "no palyer list");
						return;
					}
					List<DataMap> models = model.getChildren();
					for (DataMap userItem : models) {
						// Only this package id sets subscribe_state_5; it becomes "1" when
						// substatus is "1" and "0" otherwise.
						if ("500230544000".equals(userItem.get("packageid"))) {
							Logger.debug(TAG, "save five package info");
							if ("1".equals(userItem.get("substatus"))) {
								user.set("subscribe_state_5", "1");
							} else {
								user.set("subscribe_state_5", "0");
							}
						}

						if ("1".equals(userItem.get("substatus"))) {
							user.set("sub_0_5_member", "1");
						}
						// Boolean.valueOf treats a missing or non-"true" ispush as false. An
						// unsubscribed pushed package overwrites Const.pushPackageId, so the last
						// one in the list wins.
						if (Boolean.valueOf(userItem.get("ispush"))) {
							if ("1".equals(userItem.get("substatus"))) {
								user.set("sub_0_5_member", "1");
							} else {
								Const.pushPackageId = userItem.get("packageid");
							}
						}
					}

				}

				@Override
				public void onFailure(String errcode, String cause) {
					Logger.debug(TAG, "package auth fail");
				}
			});
		}
	}

	/**
	 * Uses the same numbering as the state constants: "1" gives 1 (subscribed), "0" gives 2 (not
	 * subscribed), and an absent flag or absent user gives 0.
	 */
	public static int getSubscribeState5() {
		int result = 0;
		if (getInstance() != null && getInstance().user != null) {
			if ("0".equals(getInstance().user.get("subscribe_state_5"))) {
				result = 2;
			} else if ("1".equals(getInstance().user.get("subscribe_state_5"))) {
				result = 1;
			}
		}
		return result;
	}
}
