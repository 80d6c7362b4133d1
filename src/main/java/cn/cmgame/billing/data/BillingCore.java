package cn.cmgame.billing.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.service.NetworkChangeReceiver;
import cn.cmgame.billing.service.PushMessageThread;
import cn.cmgame.billing.ui.BillingCompactView;
import cn.cmgame.billing.ui.ExitView;
import cn.cmgame.billing.ui.MyWindowManager;
import cn.cmgame.billing.ui.OnlineCustomerServiceView;
import cn.cmgame.billing.ui.ServiceDialog;
import cn.cmgame.billing.ui.ShareView;
import cn.cmgame.billing.ui.StartView;
import cn.cmgame.billing.ui.UiHost;
import cn.cmgame.billing.update.GameLibHelper;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.common.CommonUtils;
import cn.cmgame.common.SdkBase;
import cn.cmgame.device.EventReporter;
import cn.cmgame.sdk.api.SdkApi;
import cn.cmgame.sdk.util.CryptoUtil;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.DataParser;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.NetworkInfo;
import cn.cmgame.sdk.util.NumberCodec;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's centre. initializeApp takes the game's Activity: it keeps the context and the main
 * handler (SdkBase), loads the config, reads the device ids, and starts the floating icon, the push
 * thread and the update check. The jobs read the config, the callbacks and the state flags here.
 */
public class BillingCore extends SdkBase {
	private static final String TAG = "BillingCore";
	private static final String MORE_GAMES_URL = "http://games.example/";
	private static final String GAME_HALL_PACKAGE = "cn.emagsoftware.gamehall";

	private static BillingCore instance;
	private static final Map<String, Object> dictionary = new ConcurrentHashMap<String, Object>();
	private static GameInterface.ILoginCallback loginCallback;
	private static GameInterface.IPayCallback payCallback;
	/** A stand-alone game: config game_type 2 (1 is an online game). */
	public static boolean standalone;
	/** The start page asks for a login (showStartDialog's reqAuth). */
	private static boolean loginMode;
	private static boolean started;

	private DataMap config;
	private DataMap chargeRules;
	private BitmapCache iconCache;
	private BitmapCache imageCache;

	private BillingCore(Context context) {
		super(context);
	}

	private BillingCore(Activity activity) {
		super(activity);
	}

	// ------------------------------------------------------------------ initialisation

	public static synchronized void initializeApp(Activity activity, String version, String srcSender, String cpId) {
		Logger.log(TAG, "initializeApp version=" + version + ", srcSender=" + srcSender + ", cpId=" + cpId);
		if (instance == null) {
			instance = new BillingCore(activity);
			instance.setup();
		} else {
			instance.activity = activity;
			setAppContext(activity.getApplicationContext());
			if (instance.networkReceiver == null) {
				instance.registerNetworkReceiver();
			}
		}
		if (!TextUtils.isEmpty(cpId)) {
			instance.config.set("usr-tb-cpid", cpId);
		}
		ResourceUtil.init(activity);
		// The screens' sizes follow the game's display, also for a game that shows no splash or start page.
		UiDimens.init();
		UiHost.context = activity;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				MyWindowManager.getInstance(instance.activity).start(instance.activity);
			}
		});
		if (!started) {
			started = true;
			Thread push = new PushMessageThread(activity);
			// Polls for the app's whole life; it does not keep the process alive.
			push.setDaemon(true);
			push.start();
			startUpdate(activity);
		}
	}

	/** Initialises and logs in; networkTel, when given, is the player's number. */
	public static void initializeAndLogin(Activity activity, String version, String srcSender, String cpId, String networkTel,
			boolean flag, GameInterface.ILoginCallback cb) {
		Logger.log(TAG, "initializeAndLogin flag=" + flag);
		initializeApp(activity, version, srcSender, cpId);
		if (!TextUtils.isEmpty(networkTel)) {
			LoginManager.getInstance().setLoginAccount(networkTel);
		}
		login(cb);
	}

	/** Initialises from a plain Context when the game has not (the push thread). */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new BillingCore(context.getApplicationContext());
			instance.setup();
		}
	}

	/**
	 * Main handler, config, device ids and session, the network receiver, the image caches and the
	 * stored charge rules.
	 */
	private void setup() {
		Context ctx = getAppContext();
		setMainHandler(new Handler(Looper.getMainLooper()));
		initialize();
		config = new DataMap("config");
		config.putAll(ResourceUtil.getConfigMap());
		standalone = "2".equals(config.get("game_type"));
		SdkApi.init(config);
		// The encrypted IMSI names the player's preferences and goes with the login; empty without a SIM.
		// The orders carry the SIM's own IMSI.
		String imsi = NetworkInfo.imsi = getImsi(false);
		Const.packageName = ctx.getPackageName();
		Const.encryptedImsi = TextUtils.isEmpty(imsi) ? "" : CryptoUtil.encrypt(imsi);
		Const.appId = Const.PREF_SUFFIX = Const.KEY_SUFFIX = Const.LIMIT_KEY_SUFFIX = Const.cacheKeySuffix
				= Const.PUSH_KEY_SUFFIX = Const.encryptedImsi;
		try {
			NetworkInfo.deviceId = telephony().getDeviceId();
		} catch (Exception e) {
			Logger.log(TAG, "no device id: " + e);
		}
		NetworkInfo.sessionId = Const.SDK_SESSION_ID;
		registerNetworkReceiver();
		iconCache = new BitmapCache(ctx, "gc_icons");
		imageCache = new BitmapCache(ctx, "gc_images");
		String rules = PrefUtil.getString(ctx, "charge_rule_" + Const.PREF_SUFFIX);
		if (!TextUtils.isEmpty(rules)) {
			chargeRules = DataParser.parse(rules);
		}
	}

	private void registerNetworkReceiver() {
		networkReceiver = new NetworkChangeReceiver();
		getAppContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static BillingCore getInstance() {
		return instance;
	}

	public static BillingCore getCore() {
		return getInstance();
	}

	/** The game's Activity once it initialised the SDK, for screens and dialogs; else the app context. */
	public static Context getContext() {
		return instance != null && instance.activity != null ? instance.activity : getAppContext();
	}

	public static Handler getHandler() {
		return getMainHandler();
	}

	/** The jobs posted here build dialogs and toasts, so they run on the main thread. */
	public static Handler getBillingExecutor() {
		return getHandler();
	}

	/** The SDK session of this run, once the SDK is initialised. */
	public static Object getSession() {
		return instance == null ? null : NetworkInfo.sessionId;
	}

	private static void runOnMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	// ------------------------------------------------------------------ config and its views

	public static DataMap getConfig() {
		return instance == null ? null : instance.config;
	}

	public DataMap getContentConfig() { return getConfig(); }
	public DataMap getPolicyConfig() { return getConfig(); }
	public Map<String, String> getUserInfo() { return getConfig(); }
	public Map<String, String> getUserData() { return getConfig(); }
	public Map<String, String> getUserParams() { return getConfig(); }
	public Map<String, String> getUserConfig() { return getConfig(); }
	public Map<String, String> getParams() { return getConfig(); }
	public Map<String, String> getTerminalInfo() { return getConfig(); }
	public Map<String, String> getPackerInfo() { return getConfig(); }
	public Map<String, String> getGameInfo() { return getConfig(); }
	public Map<String, String> getSubscribeConfig() { return getConfig(); }

	/** The SDK config from the rule server: its values override the config file's. */
	public void applyConfig(DataMap map) {
		config.putAll(map);
	}

	public void applyChargeRules(DataMap map) {
		chargeRules = map;
	}

	public DataMap getChargeRules() {
		return chargeRules;
	}

	/** The login rule ("1" to "3") once the rule server gave one. */
	public DataMap getLoginRules() {
		String rule = PrefUtil.getString(getAppContext(), "login_rules_" + Const.PREF_SUFFIX);
		return TextUtils.isEmpty(rule) ? null : new DataMap("login_rules", rule);
	}

	public static Map<String, Object> getDictionary() {
		return dictionary;
	}

	/** The CP's login parameter, sent as cpparam with the login (16 characters). */
	public static void setExtraArguments(String arg) {
		putExtra("cp_login_param", arg);
	}

	/** Key and value pairs, e.g. cp_login_ua. */
	public static void setExtraValues(String[] keyValues) {
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			putExtra(keyValues[i], keyValues[i + 1]);
		}
	}

	/** The player's id in the game, which the online customer service page shows. */
	public static void setUserId(String userId) {
		OnlineCustomerServiceView.userIdInGame = userId;
	}

	private static void putExtra(String key, String value) {
		if (value == null) {
			dictionary.remove(key);
		} else {
			dictionary.put(key, value);
		}
	}

	// ------------------------------------------------------------------ device

	private static TelephonyManager telephony() {
		return (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The SIM's IMSI, or "" without a SIM or the permission; cut, it is encoded to at most 9 characters. */
	public static String getImsi(boolean isNeedCut) {
		String imsi = null;
		try {
			imsi = telephony().getSubscriberId();
		} catch (Exception e) {
			Logger.log(TAG, "no imsi: " + e);
		}
		if (TextUtils.isEmpty(imsi)) {
			return "";
		}
		return isNeedCut ? NumberCodec.encodeId(imsi) : imsi;
	}

	public static String getDeviceId(boolean isNeedCut) {
		return SdkApi.getDeviceId(getAppContext(), isNeedCut);
	}

	// ------------------------------------------------------------------ state flags

	/** An online game: config game_type 1. */
	public static boolean isOnline() {
		return getConfig() != null && "1".equals(getConfig().get("game_type"));
	}

	public static boolean isStandalone() {
		return standalone;
	}

	/** An online game needs its login notice (onlineGameNotice) to succeed; others go on without it. */
	public static boolean isLoginRequired() {
		return isOnline();
	}

	public static boolean isEnabled() {
		return isLoginRequired();
	}

	public static boolean isLoginMode() {
		return loginMode;
	}

	public static boolean isLogoutHidden() {
		return false;
	}

	public static boolean isMenuDisabled() {
		return false;
	}

	public static boolean shouldSkipLoginRules() {
		return false;
	}

	// ------------------------------------------------------------------ callbacks

	public GameInterface.ILoginCallback getLoginCallback() {
		return loginCallback;
	}

	/** The callback of the payment in progress. */
	public static GameInterface.IPayCallback getPayCallback() {
		return payCallback;
	}

	public static GameInterface.IPayCallback getListener() {
		return getPayCallback();
	}

	// ------------------------------------------------------------------ jobs

	/**
	 * The start page in a ServiceDialog: sound switch, user agreement, enter or log in; then the
	 * splash, then cb. acNumVis false skips the page; reqAuth makes it ask for a login.
	 */
	public static void showStartDialog(final Context ctx, boolean acNumVis, boolean reqAuth, String orderTitle,
			final GameInterface.ILaunchCallback cb) {
		loginMode = reqAuth;
		showStart(ctx, acNumVis, false, null, new GameInterface.ILaunchCallback() {
			@Override
			public void onAnimationCompleted(boolean isMusicOn) {
				// The agreement is asked on the first run only; the push thread then polls more often.
				PrefUtil.putString(ctx, "start_flag", "1");
				PrefUtil.putString(ctx, "last_start_flag", String.valueOf(System.currentTimeMillis()));
				if (cb != null) {
					cb.onAnimationCompleted(isMusicOn);
				}
			}
		});
	}

	/** Only StartView's splash, with its music on or off, then cb. */
	public static void showLaunchAnimation(Activity activity, boolean isMusicOn, boolean compactDpi,
			GameInterface.ILaunchCallback cb) {
		// The launcher runs before the game's initializeApp.
		init(activity);
		showStart(activity, false, compactDpi, isMusicOn, cb);
	}

	private static void showStart(final Context ctx, final boolean showPage, final boolean compactDpi, final Boolean musicOn,
			final GameInterface.ILaunchCallback cb) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				final ServiceDialog dialog = new ServiceDialog(ctx);
				StartView view = new StartView(ctx, showPage, compactDpi, new GameInterface.ILaunchCallback() {
					@Override
					public void onAnimationCompleted(boolean isMusicOn) {
						// The frame splash leaves its dialog open; the arrow splash closes it itself.
						dialog.dismiss();
						if (cb != null) {
							cb.onAnimationCompleted(isMusicOn);
						}
					}
				});
				if (musicOn != null) {
					// Building the page has just switched the music on.
					StartView.sIsMusicOn = musicOn;
				}
				dialog.setCancelable(false);
				dialog.push(view);
				dialog.show();
				// Without the page this plays the splash straight away.
				view.showSplash(showPage);
			}
		});
	}

	public static void login(GameInterface.ILoginCallback cb) {
		loginCallback = cb;
		LoginManager.getInstance().login();
	}

	/** Opens the payment screen for the billing point; its result goes to cb. */
	public static void doBilling(final Context ctx, final boolean acNumVis, final int authAlertMode, final int feeCode,
			final String billingIndex, final String cpParam, final GameInterface.IPayCallback cb) {
		payCallback = cb;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				new BillingCompactView(ctx, acNumVis, authAlertMode, feeCode, billingIndex, cpParam, cb).show();
			}
		});
	}

	public static void exit(final Context ctx, final GameInterface.GameExitCallback cb) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				new ExitView(ctx, cb).showInDialog();
			}
		});
	}

	/** Exit without a callback (exitSilently): the exit screen still asks, and the game hears nothing. */
	public static void exit(final Context ctx) {
		exit(ctx, new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
			}

			@Override
			public void onCancelExit() {
			}
		});
	}

	/** Takes the SDK's overlay and network receiver down and finishes the game's Activity. */
	public static void exitApp() {
		MyWindowManager.getInstance(getContext()).stop();
		if (instance != null && instance.networkReceiver != null) {
			getAppContext().unregisterReceiver(instance.networkReceiver);
			instance.networkReceiver = null;
		}
		if (instance != null && instance.activity != null && !instance.activity.isFinishing()) {
			instance.activity.finish();
		}
	}

	/** Exits and, with killProcess, ends the process after the game had its exit callback. */
	public static void killApp(boolean killProcess) {
		exitApp();
		if (killProcess) {
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Process.killProcess(Process.myPid());
				}
			}, 500);
		}
	}

	public static void viewMoreGames(Context ctx) {
		openUrl(ctx, MORE_GAMES_URL);
	}

	public static void openMoreGames(Context ctx) {
		viewMoreGames(ctx);
	}

	/** Starts the game hall app, or opens the games portal when it is not installed. */
	public static void openGameHall(Context ctx) {
		Intent hall = CommonUtils.getLaunchIntent(ctx, GAME_HALL_PACKAGE);
		if (hall == null) {
			viewMoreGames(ctx);
		} else {
			ctx.startActivity(hall);
		}
	}

	public static void openUrl(Context ctx, String url) {
		Logger.openUrl(ctx, url);
	}

	public static void doScreenShotShare(final Context ctx, final Uri fileUri) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				new ShareView(ctx, ShareView.SCREENSHOT, fileUri, "3").showShareDialog();
			}
		});
	}

	public static void setActivateFlag(String key, boolean isActivated) {
		PrefUtil.putString(getAppContext(), "activate_flag_" + key, String.valueOf(isActivated));
	}

	public static boolean getActivateFlag(String key) {
		return Boolean.parseBoolean(PrefUtil.getString(getAppContext(), "activate_flag_" + key));
	}

	/** Reports an event such as "E0005"; its type is the number in the id, as in the other reports. */
	public static void trackEvent(Context ctx, String eventId) {
		Map<String, String> event = new HashMap<String, String>();
		event.put("eventType", String.valueOf(Integer.parseInt(eventId.substring(1, 5))));
		event.put("eventId", eventId);
		EventReporter.report(ctx, event, null);
	}

	/** Checks for new SDK, native agent and image packs (GameLibHelper); its handlers need the main thread. */
	public static void startUpdate(final Context ctx) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				GameLibHelper.init(ctx);
			}
		});
	}

	// ------------------------------------------------------------------ images

	public BitmapCache getIconCache() {
		return iconCache;
	}

	public BitmapCache getImageCache() {
		return imageCache;
	}

	/** The recommended games' icons and the advert image, keyed by game id and GameRecommender.ADVS_IMAGE_TAG. */
	public BitmapCache getResourceManager() {
		return imageCache;
	}

	/**
	 * Bitmaps by key, kept in memory and as PNG files in a folder of the app's files, so that they
	 * are there again after a restart. The stored files are decoded when the bitmaps are first
	 * read, not at start-up.
	 */
	public static class BitmapCache {
		private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<String, Bitmap>();
		private final File dir;
		private boolean loaded;

		BitmapCache(Context ctx, String name) {
			dir = new File(ctx.getFilesDir(), name);
		}

		public synchronized Map<String, Bitmap> getBitmaps() {
			File[] files = loaded ? null : dir.listFiles();
			loaded = true;
			for (int i = 0; files != null && i < files.length; i++) {
				String key = URLDecoder.decode(files[i].getName());
				Bitmap bitmap = bitmaps.containsKey(key) ? null : BitmapFactory.decodeFile(files[i].getPath());
				if (bitmap != null) {
					bitmaps.put(key, bitmap);
				}
			}
			return bitmaps;
		}

		public Map<String, Bitmap> getGameIcons() {
			return getBitmaps();
		}

		public void putBitmap(Bitmap bitmap, String key) {
			if (bitmap == null || key == null) {
				return;
			}
			bitmaps.put(key, bitmap);
			dir.mkdirs();
			try {
				OutputStream out = new FileOutputStream(new File(dir, URLEncoder.encode(key)));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				Logger.log(TAG, "cannot store " + key + ": " + e);
			}
		}
	}
}
