/*
 * Exposes static entry points for game startup, login, payment, leaderboard, gamepad, exit and
 * sharing, and forwards each one to BillingCore, LeaderboardManager, GamepadManager or
 * GamePackageManager. Most methods pass their arguments straight through. The facade's own logic
 * is limited to filling in fixed arguments, such as the 1 passed as the third doBilling argument
 * or an empty order title, and to mapping booleans to 1 or 2. The deprecated broadcast variants
 * wrap the callback-based calls and turn each result into an Intent sent through the caller's
 * Context, so the result reaches a receiver registered for that action instead of a callback.
 */
package cn.cmgame.billing.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.cmgame.billing.api.GameInterface.GameExitCallback;
import cn.cmgame.billing.api.GameInterface.ILaunchCallback;
import cn.cmgame.billing.api.GameInterface.ILoginCallback;
import cn.cmgame.billing.api.GameInterface.IPayCallback;
import cn.cmgame.gamepad.api.Gamepad.GamepadCallback;
import cn.cmgame.gamepad.api.Gamepad.GamepadConnectionListener;
import cn.cmgame.gamepad.manager.GamepadManager;
import cn.cmgame.leaderboard.api.GameLeaderboard.ISimpleCallback;
import cn.cmgame.leaderboard.manager.LeaderboardManager;

public class BillingFacade {

	
	public static void initializeApp(Activity act) {
		// Delegates to the four-argument overload, with version, srcSender and cpId all null.
		initializeApp(act, null, null, null);
	}

	/**
	 * 游戏 初始化
	 * 
	 * @param activity
	 * @param version
	 * @param srcSender
	 * @param cpId
	 */
	public static void initializeApp(Activity activity, String version, String srcSender, String cpId) {
		BillingCore.initializeApp(activity, version, srcSender, cpId);
	}

	/**
	 * 初始化接口
	 * 
	 * @param act
	 * @param version
	 * @param srcSender
	 * @param cpId
	 * @param networkTel
	 * @param cb
	 */
	public static void initializeApp(Activity act, String version, String srcSender, String cpId, String networkTel, ILoginCallback cb) {
		// Initializes and logs in through a single BillingCore call, always passing false as the
		// sixth argument; cb receives the login result.
		BillingCore.initializeAndLogin(act, version, srcSender, cpId, networkTel, false, cb);
	}

	public static void setExtraArguments(String arg) {
		BillingCore.setExtraArguments(arg);
	}

	public static void setExtraPair(String key, String value) {
		// Packs the pair into a two-element array in the order key, value, which is the order
		// setExtraValues receives.
		BillingCore.setExtraValues(new String[]{key, value});
	}

	/**
	 * 启动弹窗
	 * 
	 * @param ctx
	 * @param acNumVis
	 * @param reqAuth
	 * @param cb
	 */
	public static void showDefaultStartDialog(Context ctx, boolean acNumVis, boolean reqAuth, ILaunchCallback cb) {
		// Same as showStartDialog, except that the order title is the empty string.
		BillingCore.showStartDialog(ctx, acNumVis, reqAuth, "", cb);
	}

	public static void showLaunchAnimation(Activity act, boolean isMusicOn, boolean compactDpi, ILaunchCallback cb) {
		BillingCore.showLaunchAnimation(act, isMusicOn, compactDpi, cb);
	}

	/**
	 * 启动弹窗
	 * 
	 * @param ctx
	 * @param acNumVis
	 * @param reqAuth
	 * @param orderTitle
	 * @param cb
	 */
	public static void showStartDialog(Context ctx, boolean acNumVis, boolean reqAuth, String orderTitle, ILaunchCallback cb) {
		BillingCore.showStartDialog(ctx, acNumVis, reqAuth, orderTitle, cb);
	}

	public static void login(Context ctx, ILoginCallback cb) {
		// Only cb reaches BillingCore.login; ctx is not forwarded.
		BillingCore.login(cb);
	}

	/**
	 * 登录，结果以广播返回
	 * 
	 * @param ctx
	 */
	@Deprecated
	public static void loginAndBroadcast(Context ctx) {
		// Performs the same login as login(), but delivers the result as a LOGIN_RESULT broadcast
		// on ctx instead of through a callback.
		sendLoginResultBroadcast(ctx);
	}

	/**
	 * 登录结果以广播 LOGIN_RESULT 返回
	 * 
	 * @param ctx
	 */
	@Deprecated
	private static void sendLoginResultBroadcast(final Context ctx) {
		BillingCore.login(new ILoginCallback() {

			@Override
			public void onResult(int resultCode, String uid, Object distinctObj) {
				// A receiver reads login_result and login_uid; login_descn is added only when
				// distinctObj is non-null, and then as its toString().
				Intent loginResult = new Intent("cn.cmgame.sdk.intent.action.LOGIN_RESULT");
				loginResult.putExtra("login_result", resultCode);
				loginResult.putExtra("login_uid", uid);
				if (distinctObj != null)
					loginResult.putExtra("login_descn", distinctObj.toString());
				ctx.sendBroadcast(loginResult);
			}

		});
	}

	/**
	 * 计费接口
	 * 
	 * @param ctx
	 * @param acNumVis
	 * @param feeCode
	 * @param orderTitle
	 * @param extraOrderInfo
	 * @param cb
	 */
	public static void doBilling(final Context ctx, final boolean acNumVis, final int feeCode, final String orderTitle, final String extraOrderInfo, final IPayCallback cb) {
		// feeCode goes through unchanged as the fourth argument, and the third argument is fixed
		// at 1.
		BillingCore.doBilling(ctx, acNumVis, 1, feeCode, orderTitle, extraOrderInfo, cb);
	}

	/**
	 * 支付计费回调接口
	 * 
	 * @param ctx
	 * @param acNumVis
	 * @param reqHiPoint
	 * @param orderTitle
	 * @param extraOrderInfo
	 * @param cb
	 */
	public static void doBilling(final Context ctx, final boolean acNumVis, final boolean reqHiPoint, final String orderTitle, final String extraOrderInfo, final IPayCallback cb) {
		// Maps reqHiPoint to the fourth argument: false gives 1 and true gives 2. For example,
		// doBilling(ctx, true, true, title, info, cb) sends 2.
		BillingCore.doBilling(ctx, acNumVis, 1, !reqHiPoint ? 1 : 2, orderTitle, extraOrderInfo, cb);
	}

	/**
	 * 计费接口
	 * 
	 * @param ctx
	 * @param authAlertMode
	 * @param reqHiPoint
	 * @param orderTitle
	 * @param extraOrderInfo
	 * @param cb
	 */
	public static void doBilling(final Context ctx, final int authAlertMode, final int reqHiPoint, final String orderTitle, final String extraOrderInfo, final IPayCallback cb) {
		// Both ints pass through unchanged, and acNumVis is always true for this overload.
		BillingCore.doBilling(ctx, true, authAlertMode, reqHiPoint, orderTitle, extraOrderInfo, cb);
	}

	/**
	 * 计费，结果以广播返回
	 * 
	 * @param ctx
	 * @param acNumVis
	 * @param autoPoint
	 * @param orderTitle
	 */
	@Deprecated
	public static void billLegacy(final Context ctx, boolean acNumVis, boolean autoPoint, String orderTitle) {
		// Equivalent to billLegacyWithIndex with a null extra.
		sendPayResultBroadcast(ctx, acNumVis, autoPoint, orderTitle, null);
	}

	@Deprecated
	public static void billLegacyWithIndex(final Context ctx, boolean acNumVis, boolean autoPoint, String orderTitle, final String extra) {
		sendPayResultBroadcast(ctx, acNumVis, autoPoint, orderTitle, extra);
	}

	/**
	 * 计费结果以广播 PAY_RESULT 返回
	 */

	@Deprecated
	private static void sendPayResultBroadcast(final Context ctx, final boolean acNumVis, final boolean autoPoint, final String orderTitle, final String extra) {
		// autoPoint maps to 1 or 2 the same way reqHiPoint does. Only resultCode and billingIndex
		// are copied into the PAY_RESULT broadcast; the third callback argument is dropped.
		BillingCore.doBilling(ctx, acNumVis, 1, !autoPoint ? 1 : 2, orderTitle, extra, new IPayCallback() {

			@Override
			public void onResult(int resultCode, String billingIndex, Object obj) {
				Intent payResult = new Intent("cn.cmgame.sdk.intent.action.PAY_RESULT");
				payResult.putExtra("result_code", resultCode);
				payResult.putExtra("billing_index", billingIndex);
				ctx.sendBroadcast(payResult);
			}

		});
	}

	/**
	 * 排行榜-初始化
	 * 
	 * @param act
	 * @param gameId
	 * @param endPoint
	 * @param userId
	 */
	public static void initializeLeaderboard(Activity act, String gameId, String endPoint, String userId) {
		LeaderboardManager.initializeLeaderboard(act, gameId, endPoint, userId);
	}

	/**
	 * 展示排行榜
	 * 
	 * @param ctx
	 */
	public static void showLeaderboard(Context ctx) {
		LeaderboardManager.showLeaderboard(ctx);
	}

	/**
	 * 排行榜-提交分数
	 * 
	 * @param ctx
	 * @param score
	 * @param cb
	 */
	public static void commitScore(Context ctx, long score, ISimpleCallback cb) {
		LeaderboardManager.commitScore(ctx, score, cb);
	}

	/**
	 * 设置激活flag
	 * 
	 * @param key
	 * @param isAc
	 */
	public static void setActivateFlag(String key, boolean isAc) {
		BillingCore.setActivateFlag(key, isAc);
	}

	public static boolean getActivateFlag(String key) {
		return BillingCore.getActivateFlag(key);
	}

	/**
	 * 查询玩家鉴权状态
	 * 
	 * @return
	 */
	public static int getGamePlayerAuthState() {
		// Reads state from GamePackageManager rather than BillingCore, and so does queryAuthState
		// below.
		return GamePackageManager.getSubscribeState5();
	}

	public static int queryAuthState(String package_id) {
		return GamePackageManager.getPackageState(package_id);
	}

	/**
	 * 查看游戏更多接口
	 * 
	 * @param act
	 */
	public static void viewMoreGames(Context act) {
		BillingCore.viewMoreGames(act);
	}

	public static void exit(final Context ctx, GameExitCallback cb) {
		// A null cb falls back to the single-argument BillingCore.exit, the same call exitSilently
		// makes.
		if (cb == null)
			BillingCore.exit(ctx);
		else
			BillingCore.exit(ctx, cb);
	}

	@Deprecated
	public static void exit(final Context ctx) {
		// Unlike exit(ctx, cb), reports the player's choice as an EXIT_RESULT broadcast.
		sendExitResultBroadcast(ctx);
	}

	public static void exitSilently(final Context ctx) {
		BillingCore.exit(ctx);
	}

	/**
	 * 退出应用
	 */
	public static void exitApp() {
		BillingCore.exitApp();
	}

	/**
	 * 退出结果以广播 EXIT_RESULT 返回
	 * 
	 * @param ctx
	 */
	@Deprecated
	private static void sendExitResultBroadcast(final Context ctx) {
		BillingCore.exit(ctx, new GameExitCallback() {

			@Override
			public void onConfirmExit() {
				Intent exitResult = new Intent("cn.cmgame.sdk.intent.action.EXIT_RESULT");
				// result_code is 1 when the exit is confirmed and 0 when it is cancelled, as
				// onCancelExit sets below.
				exitResult.putExtra("result_code", 1);
				ctx.sendBroadcast(exitResult);

			}

			@Override
			public void onCancelExit() {
				Intent exitResult = new Intent("cn.cmgame.sdk.intent.action.EXIT_RESULT");
				exitResult.putExtra("result_code", 0);
				ctx.sendBroadcast(exitResult);
			}
		});
	}

	/**
	 * 手柄兼容-初始化手柄Manager
	 * 
	 * @param context
	 */
	public static void initGamepad(Context context) {
		GamepadManager.initGamepad(context);
	}

	public static boolean isGamepadReady(Context ctx) {
		return GamepadManager.isGamepadReady(ctx);
	}

	/**
	 * 手柄兼容-设置连接监听器
	 * 
	 * @param listener
	 */
	public static void setConnectionListener(GamepadConnectionListener listener) {
		GamepadManager.setConnectionListener(listener);
	}
	/**
	 * 手柄兼容-设置手柄按键回调
	 * 
	 * @param listener
	 */
	public static void setGamepadCallback(GamepadCallback listener) {
		GamepadManager.setGamepadCallback(listener);
	}

	/**
	 * 手柄兼容-获取手柄电量
	 * 
	 * @param context
	 * @return 电量值
	 */
	public static int getGamepadBattery(Context context) {
		return GamepadManager.getGamepadBattery(context);
	}

	/**
	 * 手柄兼容-获取手柄ID
	 * 
	 * @param context
	 * @return Id值
	 */
	public static String getGamepadId(Context context) {
		return GamepadManager.getGamepadId(context);
	}
	
	// 设置摇杆半径
	public static void setJoyStickRadius(int radius1,int radius2){
		// The two radii are forwarded in the same order.
		GamepadManager.setJoyStickRadius(radius1,radius2);
	}

	/**
	 * 截图分享
	 * 
	 * @param act
	 * @param fileUri
	 *            要分享的图片的uri
	 */
	public static void doScreenShotShare(Context act, Uri fileUri) {
		BillingCore.doScreenShotShare(act, fileUri);
	}

	/**
	 * 设置SDK中的用户id
	 * 
	 * @param userId
	 */
	public static void setUserId(String userId) {
		BillingCore.setUserId(userId);
	}

}
