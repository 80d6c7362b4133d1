/*
 * Builds the start screen of a billing dialog and plays an opening splash before handing control
 * back to the game through ILaunchCallback. The constructor checks the manifest and measures the
 * screen, then builds a portrait or landscape layout. That layout holds a sound switch, an
 * agreement checkbox and login or enter buttons, and entering the game goes through checkAgreement
 * and showMainView. showMainView picks one of two splashes: ImageViews animated by a chain of
 * SplashHandler messages, or, when the arrow drawable is missing, a frame loop in which
 * TimerHandler ticks call SplashView.runFrame, which runs update and postInvalidate so onDraw
 * calls drawFrame. Both splashes end by passing the static sIsMusicOn, set by the sound controls,
 * to onAnimationCompleted.
 */
package cn.cmgame.billing.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.data.BillingApi;
import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.LoginManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.GameCanvas;
import cn.cmgame.billing.util.ImageLoader;
import cn.cmgame.billing.util.SoundFiles;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.callback.LoginRuleCallback;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.io.FileDescriptor;
import java.util.List;

public class StartView extends BaseView {
	/**
	 * View id given to the arrow text image in createAnimLayout, so the two white covers can align
	 * their left and right edges to it inside the RelativeLayout.
	 */
	private static final int ID = 10;
	/**
	 * Action and category that isGameIntentRegistered resolves; init throws unless an activity of
	 * this package answers to both.
	 */
	private static final String ACTION_GAME = "android.intent.action.CHINAMOBILE_OMS_GAME";
	private static final String CATEGORY_GAMES = "android.intent.category.CHINAMOBILE_GAMES";

	private Activity activity;

	/**
	 * Value of state while the drawn splash runs; update moves state to 3 when the last phase
	 * ends, and state 3 ends the splash.
	 */
	private static final int stateSplash = 2;
	private static final int phaseZero = 0, phaseOne = 1, phaseTwo = 2,
			phaseThree = 3, phaseFour = 4;

	/**
	 * Static and shared: set true whenever the sound controls are built and toggled by them, read
	 * to decide whether the opening music starts, and passed to onAnimationCompleted.
	 */
	public static boolean sIsMusicOn = false;
	private MediaPlayer musicPlayer;

	/**
	 * Screen density relative to 240 dpi, set by initDisplayMetrics; for example 320 dpi gives
	 * about 1.33 and 160 dpi about 0.67. Values under 0.5 make showSplash go straight to
	 * showMainView, and the layouts use it to pick button weights and spacing.
	 */
	public static float sDpi = 1.0f;
	/**
	 * Target time between frame ticks in milliseconds; runFrame subtracts the time update took
	 * from it.
	 */
	private static final long frameDelay = 85;

	private Resources resources = null;
	private Bitmap frameBitmap;
	private GameCanvas frameCanvas;
	private int screenWidth, screenHeight;
	private SplashHandler splashHandler;
	/**
	 * alive false makes the next runFrame tear the splash down instead of ticking; running false
	 * stops runFrame from scheduling another tick.
	 */
	private boolean alive = true;
	private boolean running;
	private int state = stateSplash;
	/**
	 * frameCounter counts frames drawn in the current phase; drawFrame increments it and update
	 * resets it to 0 when the phase advances.
	 */
	private int phase, frameCounter;
	private TimerHandler timer;
	private SplashView splashView;
	private ImageView titleImage;
	private ImageView leftCover;
	private ImageView rightCover;
	private ImageView arrowLittle;
	private ImageView arrowBig;
	/**
	 * Static, so once showMainView lowers it to 25 for a small screen it stays 25 for later
	 * instances. Used as the title's bottom padding and as the distance the title rises in the
	 * last animation step.
	 */
	private static int titleMargin = 50;
	private CheckBox agreeCheckBox;

	static boolean enabled = false;
	private ImageLoader[] logoFrames;
	private ImageLoader[] rotateFrames;
	private ImageLoader[] animFrames;
	private ImageLoader fallbackLogo;
	private ImageLoader rockerImage;
	/**
	 * One row per frame of phaseTwo, one column per image third. In drawFrame a value of 0 or more
	 * draws the rotate image, -2 draws the logo lowered by twice offset, -3 draws it in place, -4
	 * raises it by offset, and -1 draws nothing for that third. The row count also sets how many
	 * frames phaseTwo lasts.
	 */
	private int[][] frameTable = new int[][] { new int[] { -1, -1, -1 },
			new int[] { -1, 0, -1 }, new int[] { -1, -1, -1 },
			new int[] { -1, 0, 1 }, new int[] { 1, -1, 2 },
			new int[] { 2, 0, 1 }, new int[] { 1, -1, 2 },
			new int[] { -1, -2, 0 }, new int[] { 0, -4, -1 },
			new int[] { -1, -3, 0 }, new int[] { -2, -3, -1 },
			new int[] { -4, -3, 0 }, new int[] { -3, -3, -1 },
			new int[] { -3, -3, -2 }, new int[] { -3, -3, -3 } };
	/**
	 * Row holding the account login entry; whichever of createLoginEntry or createBottomLayout ran
	 * last holds it, and showSplash may later make it visible.
	 */
	private LinearLayout loginLayout;
	private static final int phaseThreeAlt = 3;
	/**
	 * Pixel shift for the logo bounce in phaseTwo: with 3, a -2 cell draws the logo 6 px lower and
	 * a -4 cell 3 px higher.
	 */
	private int offset = 3;

	private GameInterface.ILaunchCallback launchCallback;
	private Button enterButton;

	/**
	 * Expects the context to be an Activity, since init receives it cast to one. The layout is
	 * built only after init has measured the screen and set sDpi and UiDimens, which the builders
	 * read.
	 */
	public StartView(Context context, boolean showSplash, boolean compactDpi,
			GameInterface.ILaunchCallback onLaunchCallback) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		init((Activity) context, showSplash, compactDpi, onLaunchCallback);
		buildLayout();
	}

	/**
	 * ResourceUtil and ImageLoader get the activity before any drawable is looked up, and the
	 * screen is measured before UiDimens.init runs. If the application resources cannot be read,
	 * resources stays null and the later opening-sound lookups throw inside their try blocks,
	 * where the exception is caught.
	 */
	private void init(Activity activity, boolean showSplash,
			boolean compactDpi, GameInterface.ILaunchCallback onLaunchCallback) {
		ResourceUtil.init(activity);
		this.activity = activity;
		ImageLoader.sActivity = activity;
		launchCallback = onLaunchCallback;
		try {
			resources = activity.getPackageManager().getResourcesForApplication(
					activity.getApplicationInfo());
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		initDisplayMetrics(compactDpi);
		UiDimens.init();

		// Fails at construction with a RuntimeException when no activity of this package answers
		// the game action and category, so a wrong manifest shows at once instead of later.
		if (!isGameIntentRegistered()) {
			throw new RuntimeException(
					"Please add intent-filter of Example Telecom Arcade in AndroidManifest.xml");
		}

		// Created here, on the thread building this view, so refresh, loadResources and runFrame
		// share one handler.
		timer = new TimerHandler();
	}


	/**
	 * Goes straight to showMainView when the density is below 0.5, the splash is not wanted, or
	 * the API level is 11 to 13; && binds tighter than ||, so the two SDK checks form one clause.
	 * The other branch does not show the splash; it only refreshes the login rules.
	 */
	public void showSplash(boolean showSplash) {
		if (sDpi < 0.5 || !showSplash
				|| Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			showMainView();
		} else {
			String localRules = "";
			if (!BillingCore.isLoginMode()) {
				localRules = PrefUtil.getString(mContext,
						"last_get_login_rules_" + Const.appId);
			}
			// When not in login mode, with no stored rule and a network, the login row is shown
			// after 2 s regardless of the fetch, and also when the fetched rule is "3" or the
			// fetch fails, since onFailure passes "3" to onSuccess.
			if (!BillingCore.isLoginMode()
					&& TextUtils.isEmpty(localRules)
					&& NetworkUtil.isNetworkAvailable(mContext)) {
				BillingCore.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (loginLayout != null) {
							loginLayout.setVisibility(View.VISIBLE);
						}
					}
				}, 2000);
				BillingApi.refreshLoginRules(mContext, new LoginRuleCallback() {
					@Override
					public void onSuccess(String rule) {
						if (loginLayout != null) {
							if ("3".equals(rule)) {
								loginLayout.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void onFailure(String error) {
						onSuccess("3");
					}
				});
			}
		}
	}

	@Override
	public void buildLayout() {
		// isLandscape is inherited from BaseView; each builder adds its rows directly to this
		// vertical LinearLayout.
		if (isLandscape)
			buildLandscapeLayout();
		else
			buildPortraitLayout();
	}

	/**
	 * Top-left operator icon row; weight 0 keeps it at its own height. When the drawable is
	 * missing the row stays empty and unpadded.
	 */
	private LinearLayout createLogoLayout() {
		LinearLayout logoLayout = createLinearLayout(false, true, Gravity.LEFT, 0);
		((LayoutParams) logoLayout.getLayoutParams()).weight = 0f;
		ImageView cmccIcon = createImageView("gc_start_cmcc");
		if (cmccIcon != null) {
			logoLayout.addView(cmccIcon);
			logoLayout.setPadding(UiDimens.SPACING_MEDIUM, 0, 0, 0);
		}
		return logoLayout;
	}

	/**
	 * With the gc_sound_on image, a click flips the tag between "1" and "0", swaps the image and
	 * shows the matching 开 or 关 label; without the image a checkbox does the same job. Both paths
	 * start with sound on and set sIsMusicOn to true, overriding any earlier value.
	 */
	private LinearLayout createSoundLayout() {
		TextView soundTitle = createTextView("音效设置：", Color.GRAY,
				UiDimens.FONT_SIZE_16);
		LinearLayout soundLayout;
		final ImageView soundBtn = createImageView("gc_sound_on");
		if (soundBtn != null) {
			final TextView soundOn = createTextView("开", Color.GRAY,
					UiDimens.FONT_SIZE_16);
			final TextView soundOff = createTextView("关", Color.GRAY,
					UiDimens.FONT_SIZE_16);
			// The tag holds the on/off state: "1" means on, matching the initial image.
			soundBtn.setTag("1");
			soundBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("1".equals(soundBtn.getTag())) {
						soundBtn.setTag("0");
						soundBtn.setImageDrawable(getDrawable("gc_sound_off"));
						sIsMusicOn = false;
						soundOn.setVisibility(View.INVISIBLE);
						soundOff.setVisibility(View.VISIBLE);
					} else {
						soundBtn.setTag("1");
						soundBtn.setImageDrawable(getDrawable("gc_sound_on"));
						sIsMusicOn = true;
						soundOn.setVisibility(View.VISIBLE);
						soundOff.setVisibility(View.INVISIBLE);
					}
				}
			});
			sIsMusicOn = true;
			soundOn.setVisibility(View.VISIBLE);
			soundOff.setVisibility(View.INVISIBLE);
			soundLayout = createAlignedLayout(Alignment.ALIGN_CENTER, true,
					UiDimens.SPACING_LARGE, soundTitle, soundOff, soundBtn,
					soundOn);
		} else {
			sIsMusicOn = true;
			final TextView soundOnText = createTextView("开",
					Color.GRAY, UiDimens.FONT_SIZE_16);
			final MyCheckBox soundCheck = createCheckBox("", 0,
					UiDimens.FONT_SIZE_12);
			soundCheck.setChecked(true);
			soundCheck
					.setOnCheckedChangeListener(new MyCheckBox.CheckedChangeListener() {
						@Override
						public void onCheckedChanged(MyCheckBox checkBox,
								boolean checked) {
							sIsMusicOn = checked;
							soundOnText.setText(checked ? "开" : "关");
						}
					});
			soundLayout = createAlignedLayout(Alignment.ALIGN_CENTER, true,
					UiDimens.SPACING_LARGE, soundTitle, soundCheck,
					soundOnText);
		}
		return soundLayout;
	}

	/**
	 * In login mode on a CMCC network it shows two buttons: quick enter, which logs in and
	 * registers the online game before entering, and account login, which opens a login view.
	 * Otherwise a single image button enters the game, or, in login mode off a CMCC network, opens
	 * the login view.
	 */
	private View createButtonLayout() {
		final boolean isCmccSim = NetworkUtil.isCmccNetwork(mContext);
		LinearLayout buttonLayout;
		Button cmccLogin;
		if (BillingCore.isLoginMode() && isCmccSim) {
			float weight = 0.4f;
			if (isLandscape) {
				enterButton = createButton(false, "快速进入", Color.WHITE,
						UiDimens.FONT_SIZE_18, weight, 7);
				cmccLogin = createCustomButton(false, true, "星乐园账号登录", Color.WHITE,
						UiDimens.FONT_SIZE_18, weight, null);
				buttonLayout = createLinearLayout(true, true, Gravity.CENTER, 0);
				buttonLayout.addView(enterButton);
				buttonLayout.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
				buttonLayout.addView(cmccLogin);
			} else {
				// Portrait buttons sit side by side, so denser screens get a smaller share: 0.42
				// when sDpi is above 1, else 0.48.
				float localeWeight = sDpi > 1.0f ? 0.42f : 0.48f;
				enterButton = createButton(false, "快速进入", Color.WHITE,
						UiDimens.FONT_SIZE_18, localeWeight, 6);
				cmccLogin = createButton(false, "星乐园账号登录", Color.WHITE,
						UiDimens.FONT_SIZE_18, localeWeight, 5);
				buttonLayout = createAlignedLayout(Alignment.ALIGN_ENDS_BOTH, true, 0,
						enterButton, cmccLogin);
			}
			enterButton.setPadding(0, UiDimens.SPACING_MEDIUM, 0, UiDimens.SPACING_MEDIUM);
			enterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks the network first, then the agreement, so no login starts without
					// both.
					if (!NetworkUtil.isNetworkAvailable(mContext)) {
						ToastUtil.show(mContext, "找不到可用网络，请设置网络后重试！");
					} else if (checkAgreement()) {
						showProgress("正在为您登录...", false);
						// Two chained requests: the online-game notice is sent only after login
						// succeeds, and the progress dialog is hidden on every outcome. enterGame
						// checks the agreement again before showing the splash.
						LoginManager.getInstance().dispatchLogin(
								new ResultCallback() {
									@Override
									public void onSuccess(Object json) {
										LoginManager.getInstance().notifyOnlineGame(true, new ResultCallback() {
											@Override
											public void onSuccess(Object obj) {
												hideProgress();
												enterGame();
											}

											@Override
											public void onFailure(String error, String msg) {
												ToastUtil.show(mContext, "登录失败");
												hideProgress();
											}
										});
									}

									@Override
									public void onFailure(String error,
											String msg) {
										ToastUtil.show(mContext, "登录失败");
										hideProgress();
									}
								});

					}
				}
			});

			cmccLogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!NetworkUtil.isNetworkAvailable(mContext)) {
						ToastUtil.show(mContext, "找不到可用网络，请设置网络后重试！");
					} else if (checkAgreement()) {
						startLogin();
					}
				}
			});
		} else {
			float weight = isLandscape ? 0.4f : 0.7f;
			enterButton = createImageButton("进入游戏",
					getDrawable("gc_start_game"), weight,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// isCmccSim was read once when the layout was built, so a later
							// network change does not change what this button does.
							if (BillingCore.isLoginMode() && !isCmccSim) {
								if (checkAgreement()) {
									startLogin();
								}
							} else {
								enterGame();
							}
						}
					});
			enterButton.setTextSize(UiDimens.FONT_SIZE_18);
			enterButton.setPadding(0, UiDimens.SPACING_MEDIUM, 0, UiDimens.SPACING_MEDIUM);
			buttonLayout = createAlignedLayout(Alignment.ALIGN_CENTER, true, 0, enterButton);
		}
		return buttonLayout;
	}

	/**
	 * The checkbox appears only on a first run, when no start_flag is stored, and starts ticked.
	 * Otherwise an empty layout is returned and agreeCheckBox stays null, which checkAgreement
	 * treats as agreed.
	 */
	private LinearLayout createAgreementLayout(boolean isFirstRun) {
		LinearLayout agreementLayout;
		if (isFirstRun) {
			agreeCheckBox = new CheckBox(mContext);
			agreeCheckBox.setChecked(true);
			agreeCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton view,
								boolean isChecked) {
							view.setChecked(isChecked);
						}
					});
			TextView agreeTitle = createTextView("我已阅读并同意用户协议",
					Color.GRAY, UiDimens.FONT_SIZE_16);
			agreeTitle.setText(Html
					.fromHtml("<u>我已阅读并同意用户协议</u>"));
			// Tapping the underlined title opens the full agreement text in a scrolling dialog
			// with a single dismiss button; it does not change the checkbox.
			agreeTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ScrollView scrollView = createScrollView();
					LinearLayout agreementContent = createLinearLayout(true, false,
							Gravity.LEFT, UiDimens.SPACING_LARGE);
					agreementContent
							.addView(createTextView("　尊敬的用户，您好！欢迎进入星乐园，示例通信娱乐中心不断为广大的示例通信手机客户提供丰富、安全、正版的游戏。使用游戏业务前，特别提醒用户审慎阅读并充分理解《示例通信\"星乐园\"服务协议》（以下简称\"本协议\"）中内容，并选择是否接受。如您接受本协议，即视为您已经了解并完全同意本协议各项内容（包括本公司对服务协议所做的任何修改），成为示例通信\"星乐园\"用户。如您未满18周岁，请在法定监护人的陪同下阅读本协议。\r\n一、释义\r\n本协议由用户与本公司双方，就用户注册、下载、使用示例通信\"星乐园\"的游戏相关服务所订立的协议。\r\n二、服务协议\r\n1、游戏中的所有数据均属于本公司所有，任何用户不得进行私自交易，如果用户因私下进行用户中心账号或游戏中虚拟商品交易所导致的损失，官方不做任何补偿。\r\n2、我们会采取合理的安全手段保护用户已存储的个人信息，除非根据法律或政府的强制性规定，在未得到用户许可之前，我们不会将用户的任何个人信息提供给任何无关的第三方（包括公司或个人）。\r\n3、请用户提高安全防范意识，妥善保管游戏和个人用户中心的账号和密码等数据，因账号保管不善或被盗造成的损失，由用户自行负责。\r\n4、用户需对自己游戏中或用户中心等账号中的所有活动和事件负责，须遵守互联网信息发布的有关法律、法规及互联网一般道德和礼仪规范，用户将自行承担其所发布的信息内容的责任。\r\n5、为了保障游戏安全、稳定的运行，保障合法客户的权利不受侵犯，您在使用前须进行身份认证，系统将通过短信发送关联账户信息作为示例通信“星乐园”用户身份鉴权和账户安全验证的依据,此条信息为免费发送，示例通信不收取任何费用。\r\n6、为方便您的游戏操作，并享受相关用户权益，我们会为您的手机号码快速注册用户中心账号。用户中心提供好友代付、好友排行等功能，该功能需要调用用户手机通讯录。本公司承诺：未经用户授权，不会已任何形式保存，存储，或上传用户个人通讯录，不会泄露用户个人通讯录隐私信息。\r\n7、本游戏在使用过程中可能需建立数据连接，期间会产生流量。流量费用将视您的流量资费套餐标准，由运营商收取。\r\n8、用户在某些地区使用游戏业务时，游戏中付费操作可能会产生短信通信费用。按照地区的不同，每条会产生0.1元-0.15元不等的费用。\r\n9、示例通信娱乐中心鼓励用户报告游戏或服务中出现的问题和漏洞，一经证实将获得奖励;所有利用游戏或服务中的漏洞进行非法谋利或恶意攻击的行为被严格禁止，一经发现，将会采取相应处罚。\r\n10、用户对我们提供的服务或处罚如有意见或解释，可联系示例通信客服进行说明，客服人员有权根据实际情况决定是否更改处理办法和回复结果。\r\n11、用户需同意并遵循示例通信娱乐中心发布、变更的服务规则，用户不得通过不正当或不公平的手段使用星乐园产品、服务或参与我们的活动。\r\n三、本协议的解释、变更和添加\r\n本协议的解释、效力及适用以中华人民共和国法律为依据。如果本协议的任何内容与法律相抵触，以法律规定为准。在此前提下，示例通信\"星乐园\"保留解释、更改和添加本协议的权利， 本协议的解释、更改和添加自公布之时起生效。",
									Color.BLACK, UiDimens.FONT_SIZE_12));
					agreementContent.setBackgroundColor(Color.WHITE);
					scrollView.addView(agreementContent);
					createDialog("示例通信\"星乐园\"服务协议",
							"知道了", null, scrollView).show();
				}
			});
			agreementLayout = createAlignedLayout(Alignment.ALIGN_CENTER, true, 0, agreeCheckBox,
					agreeTitle);
		} else {
			agreementLayout = new LinearLayout(mContext);
		}
		return agreementLayout;
	}

	/**
	 * Login row for the landscape layouts outside login mode. It is shown only when a rule is
	 * stored under either key and the login_rules value is neither "1" nor "2": "3" shows it, "2"
	 * hides it, and two empty values hide it until showSplash reveals it.
	 */
	private LinearLayout createLoginEntry() {
		ImageView userIcon = createImageView("gc_user_center");
		if (userIcon == null) {
			userIcon = new ImageView(mContext);
		}
		TextView loginText = createClickableText("星乐园账号登录", UiDimens.PRIMARY_COLOR, UiDimens.FONT_SIZE_18,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (checkAgreement()) {
							startLogin();
						}
					}
				});
		loginLayout = createAlignedLayout(Alignment.ALIGN_CENTER, true,
				UiDimens.SPACING_MEDIUM, userIcon, loginText);
		String rule = PrefUtil.getString(mContext, "last_get_login_rules_"
				+ Const.appId);
		String loginRules = PrefUtil.getString(mContext, "login_rules_"
				+ Const.appId);
		boolean hasRules = !TextUtils.isEmpty(loginRules)
				|| !TextUtils.isEmpty(rule);
		boolean mobileAuth = "2".equals(loginRules) || "1".equals(loginRules);
		loginLayout
				.setVisibility(hasRules && !mobileAuth ? View.VISIBLE : View.GONE);
		return loginLayout;
	}

	/**
	 * Bottom band for portrait: the agreement row, then, outside login mode, a dark login row with
	 * the same visibility rule as createLoginEntry. Weight 0 keeps it at its own height under the
	 * weighted content column.
	 */
	private LinearLayout createBottomLayout(boolean agreeOnFirst) {
		LinearLayout bottomLayout = createLinearLayout(true, true,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
		bottomLayout.setPadding(0, UiDimens.SPACING_MEDIUM, 0, 0);
		bottomLayout.setLayoutParams(params);

		bottomLayout.addView(createAgreementLayout(agreeOnFirst));
		if (!BillingCore.isLoginMode()) {
			ImageView userIcon = createImageView("gc_start_login");
			if (userIcon == null)
				userIcon = new ImageView(mContext);
			TextView loginText = createClickableText("星乐园账号登录", Color.WHITE,
					UiDimens.FONT_SIZE_18, new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (checkAgreement()) {
								startLogin();
							}
						}
					});
			loginLayout = createAlignedLayout(Alignment.ALIGN_CENTER, true,
					UiDimens.SPACING_MEDIUM, userIcon, loginText);
			loginLayout.setPadding(0, UiDimens.SPACING_MEDIUM, 0, UiDimens.SPACING_MEDIUM);
			loginLayout.setBackgroundColor(Color.DKGRAY);
			String rule = PrefUtil.getString(mContext,
					"last_get_login_rules_" + Const.appId);
			String loginRules = PrefUtil.getString(mContext,
					"login_rules_" + Const.appId);
			boolean hasRules = !TextUtils.isEmpty(loginRules)
					|| !TextUtils.isEmpty(rule);
			boolean mobileAuth = "2".equals(loginRules)
					|| "1".equals(loginRules);
			loginLayout.setVisibility(hasRules && !mobileAuth ? VISIBLE : GONE);
			bottomLayout.addView(loginLayout);
		}
		return bottomLayout;
	}

	/**
	 * Portrait stacks the logo row, a content column of weight 1 that takes the remaining height,
	 * and the bottom band.
	 */
	@Override
	public void buildPortraitLayout() {
		addView(createLogoLayout());

		LinearLayout contentLayout = createLinearLayout(true, true,
				Gravity.CENTER_HORIZONTAL, 0);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

		ImageView startLogo = createImageView("gc_start_logo");
		contentLayout.setGravity(Gravity.CENTER);
		if (startLogo != null) {
			contentLayout.addView(startLogo);
			// Above 1.5 density the gap under the logo is four times larger, e.g. sDpi 2.0 gets 4
			// × SPACING_XLARGE.
			contentLayout.addView(createSpacer(true, 0, sDpi > 1.5 ? UiDimens.SPACING_XLARGE * 4 : UiDimens.SPACING_XLARGE));
		}

		// A first run is one with no start_flag stored; it decides whether the agreement checkbox
		// is shown.
		boolean agreeOnFirst = TextUtils.isEmpty(PrefUtil.getString(mContext, "start_flag")) && true;
		contentLayout.addView(createSoundLayout());
		contentLayout.addView(createSpacer(true, 0, UiDimens.SPACING_XLARGE));
		contentLayout.addView(createTextView("温馨提示：在公共场所请关闭游戏音效",
				Color.GRAY, UiDimens.FONT_SIZE_16));
		contentLayout.addView(createSpacer(true, 0, UiDimens.SPACING_XLARGE));
		contentLayout.addView(createButtonLayout());
		addView(contentLayout);
		addView(createBottomLayout(agreeOnFirst));
	}

	/**
	 * Without the start logo everything goes in one centred column with the agreement at the
	 * bottom. With it, a FrameLayout holds the operator logo and a row split 5 to 4: the logo and
	 * agreement on the left, and sound, hint, buttons and login on the right.
	 */
	@Override
	public void buildLandscapeLayout() {
		ImageView startLogo = createImageView("gc_start_logo");

		boolean agreeOnFirst = TextUtils.isEmpty(PrefUtil.getString(mContext,
				"start_flag")) && true;

		if (startLogo == null) {
			LinearLayout leftContent = createLinearLayout(true, true,
					Gravity.CENTER, 0);
			leftContent.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

			leftContent.addView(createSoundLayout());
			leftContent.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));

			leftContent.addView(createAlignedLayout(
					Alignment.ALIGN_CENTER,
					true,
					0,
					new View[] { createTextView("温馨提示：在公共场所请关闭游戏音效",
							Color.GRAY, UiDimens.FONT_SIZE_16) }));
			leftContent.addView(createSpacer(true, 0, UiDimens.SPACING_HUGE));
			leftContent.addView(createButtonLayout());
			if (!BillingCore.isLoginMode()) {
				leftContent.addView(createSpacer(true, 0, UiDimens.SPACING_HUGE));
				leftContent.addView(createLoginEntry());
			}

			LinearLayout bottomLayout = createLinearLayout(true, true,
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0);
			bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
			bottomLayout.addView(createAgreementLayout(agreeOnFirst));
			bottomLayout.addView(createSpacer(true, 0, UiDimens.SPACING_XLARGE));
			addView(leftContent);
			addView(bottomLayout);

		} else {
			FrameLayout frameLayout = new FrameLayout(mContext);
			frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, 1));
			frameLayout.addView(createLogoLayout());

			LinearLayout mainLayout = createLinearLayout(true, true,
					Gravity.CENTER, 0);
			((LinearLayout.LayoutParams) mainLayout.getLayoutParams()).gravity = Gravity.CENTER;
			((LinearLayout.LayoutParams) mainLayout.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
			((LinearLayout.LayoutParams) mainLayout.getLayoutParams()).weight = 1;

			LinearLayout leftLayout = createLinearLayout(true, true,
					Gravity.LEFT, 0);
			((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 5;
			((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).topMargin = UiDimens.SPACING_XLARGE;
			leftLayout.addView(startLogo);
			leftLayout.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
			leftLayout.addView(createAgreementLayout(agreeOnFirst));

			LinearLayout rightLayout = createLinearLayout(true, true,
					Gravity.LEFT, 0);
			((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 4;
			rightLayout.addView(createSoundLayout());
			rightLayout.addView(createSpacer(true, 0, UiDimens.SPACING_MEDIUM));
			rightLayout.addView(createAlignedLayout(
					Alignment.ALIGN_CENTER,
					true,
					0,
					new View[] { createTextView("温馨提示：在公共场所请关闭游戏音效",
							Color.GRAY, UiDimens.FONT_SIZE_16) }));
			rightLayout.addView(createSpacer(true, 0, UiDimens.SPACING_HUGE));
			rightLayout.addView(createButtonLayout());
			if (!BillingCore.isLoginMode()) {
				rightLayout.addView(createSpacer(true, 0, UiDimens.SPACING_HUGE));
				rightLayout.addView(createLoginEntry());
			}

			rightLayout.setPadding(0, 0, 0, UiDimens.SPACING_XLARGE);
			LinearLayout contentLayout = createAlignedLayout(Alignment.ALIGN_LEFT,
					true, UiDimens.SPACING_SMALL, leftLayout, rightLayout);
			contentLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);

			mainLayout.addView(contentLayout);

			frameLayout.addView(mainLayout);

			addView(frameLayout);
		}

	}

	/**
	 * Returns true only if one of the resolved activities belongs to this application's package;
	 * an empty result gives false.
	 */
	private boolean isGameIntentRegistered() {
		Intent intent = new Intent(ACTION_GAME);
		intent.addCategory(CATEGORY_GAMES);
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
		String packageName = activity.getApplication().getPackageName();
		for (ResolveInfo resolve : resolveInfo) {
			if (resolve.activityInfo.packageName.equals(packageName))
				return true;
		}
		return false;
	}

	/**
	 * Divides densityDpi by 240; when asked to reduce and the screen is exactly 240 dpi, the 1.0
	 * result becomes 0.7. Other densities are never reduced.
	 */
	public void initDisplayMetrics(boolean reduceDisplayMetrics) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		StartView.sDpi = displayMetrics.densityDpi / 240f;
		if (reduceDisplayMetrics && 240 == displayMetrics.densityDpi) {
			StartView.sDpi = (float) (StartView.sDpi * 0.7);
		}
	}

	/**
	 * Posts message 4, which TimerHandler turns into enterGame; does nothing once the timer has
	 * been stopped or released.
	 */
	public void refresh() {
		if (timer != null) {
			timer.sendEmptyMessage(4);
		}
	}

	/**
	 * Prepares the canvas-drawn splash: resets state, loads the images and schedules the first
	 * tick after delayTime ms. If any of the three animation images is missing, fallbackLogo is
	 * loaded and phaseZero draws it instead. A load that throws is printed and skips the loads
	 * after it.
	 */
	public void loadResources(int delayTime) {
		state = stateSplash;
		running = true;
		try {
			animFrames = new ImageLoader[3];
			animFrames[0] = ImageLoader.load(mContext, "gc_animation_and", false);
			animFrames[1] = ImageLoader.load(mContext, "gc_animation_cmcc", false);
			animFrames[2] = ImageLoader.load(mContext, "gc_animation_game", false);
			if (animFrames[0] == null || animFrames[1] == null || animFrames[2] == null) {
				fallbackLogo = ImageLoader.load(mContext, "g_logo_cmgc", true);
			}

			logoFrames = new ImageLoader[3];
			logoFrames[0] = ImageLoader.loadAsset("g_logo_sp");
			logoFrames[1] = ImageLoader.load(mContext, "g_logo_cmcc", true);
			logoFrames[2] = ImageLoader.loadAsset("g_logo_cp");

			rotateFrames = new ImageLoader[3];
			rotateFrames[0] = ImageLoader.load(mContext, "g_rotate_left", true);
			rotateFrames[1] = ImageLoader.load(mContext, "g_rotate_mid", true);
			rotateFrames[2] = ImageLoader.load(mContext, "g_rotate_right", true);

			rockerImage = ImageLoader.load(mContext, "g_rocker", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		getTimer().sleep(delayTime);
	}

	/**
	 * Setting running false first keeps runFrame from scheduling another tick, and nulling timer
	 * makes refresh and stopTimer do nothing afterwards.
	 */
	public void releaseResources() {
		running = false;
		for (int i = 0; i < 3; ++i) {
			if ((logoFrames != null) && (logoFrames[i] != null)) {
				logoFrames[i].recycle();
				logoFrames[i] = null;
			}
			if ((rotateFrames != null) && (rotateFrames[i] != null)) {
				rotateFrames[i].recycle();
				rotateFrames[i] = null;
			}
			if ((animFrames != null) && (animFrames[i] != null)) {
				animFrames[i].recycle();
				animFrames[i] = null;
			}
		}

		if (frameBitmap != null && !frameBitmap.isRecycled()) {
			frameBitmap.recycle();
		}
		if (fallbackLogo != null) {
			fallbackLogo.recycle();
		}

		if (rockerImage != null) {
			rockerImage.recycle();
		}

		animFrames = null;
		logoFrames = null;
		rotateFrames = null;
		rockerImage = null;
		frameBitmap = null;
		frameCanvas = null;
		timer = null;
		if (musicPlayer != null) {
			try {
				if (musicPlayer.isPlaying()) {
					musicPlayer.stop();
				}
				musicPlayer.release();
				musicPlayer = null;
			} catch (Exception e) {
				System.gc();
			}
		}
		System.gc();
	}

	/**
	 * Called once per tick before the redraw. In the splash state it starts the opening music when
	 * sound is on and nothing plays yet, then moves to the next phase once enough frames were
	 * drawn. State 3 ends the splash: it stops the loop, reports to the launch callback and frees
	 * everything.
	 */
	public void update() {
		switch (state) {
		case stateSplash:
			// The null check makes the music start once even though update runs every tick.
			if (musicPlayer == null && sIsMusicOn) {
				try {
					musicPlayer = MediaPlayer.create(activity,
							resources.getIdentifier("opening_sound", "raw",
									activity.getPackageName()));
					musicPlayer.start();
				} catch (Exception ignored) {
				}
			}
			// Phase lengths are counted in drawn frames: 8, 3, 15 (one per frameTable row) and 20,
			// so 46 in all, about 3.9 s at 85 ms per frame. frameCounter is advanced only by
			// drawFrame, so each phase ends once its count is reached or passed here, and the
			// counter is then reset to 0.
			switch (phase) {
			case phaseZero:
				if (frameCounter >= 8) {
					frameCounter = 0;
					phase = phaseOne;
				}
				break;
			case phaseOne:
				if (frameCounter >= 3) {
					frameCounter = 0;
					phase = phaseTwo;
				}
				break;
			case phaseTwo:
				if (frameCounter >= frameTable.length) {
					frameCounter = 0;
					phase = phaseThree;
				}
				break;
			case phaseThree:
				if (frameCounter >= 20) {
					frameCounter = 0;
					state = 3;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			alive = false;
			running = false;
			if (launchCallback != null) {
				launchCallback.onAnimationCompleted(sIsMusicOn);
			}
			destroySplash();
			break;
		default:
			break;
		}
	}

	/**
	 * Paints the whole screen area before the frame's images are drawn over it.
	 */
	private void clearFrame(GameCanvas c) {
		c.setColor(0);
		c.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Drops any pending frame tick and the handler itself; afterwards getTimer returns null.
	 */
	public void stopTimer() {
		if (getTimer() != null) {
			getTimer().removeMessages(0);
			timer = null;
		}
	}

	/**
	 * Draws one splash frame, then counts it. The rocker image is centred and its width split into
	 * three equal slots, each image centred in its slot: with screenWidth 480 and a 300 px rocker,
	 * slots start at 90, 190 and 290, and a 60 px image in the middle slot lands at 210. phaseOne
	 * draws only the rocker.
	 */
	protected void drawFrame(GameCanvas c) {
		switch (state) {
		case stateSplash:
			clearFrame(c);
			c.drawImage(rockerImage,
					(screenWidth - rockerImage.getWidth()) / 2,
					(screenHeight - rockerImage.getHeight()) / 2, 96);
			switch (phase) {
			case phaseZero:
				if (fallbackLogo != null) {
					c.drawImage(fallbackLogo,
							(screenWidth - fallbackLogo.getWidth()) / 2,
							(screenHeight - fallbackLogo.getHeight()) / 2,
							96);
				} else {
					// The three animation images are drawn only when fallbackLogo was not loaded,
					// which means all three loaded.
					int area = rockerImage.getWidth();
					int start = (screenWidth - area) / 2;
					for (int i = 0; i < 3; ++i) {
						c.drawImage(animFrames[i],
								start + i * area / 3
										+ (area / 3 - animFrames[i].getWidth()) / 2,
								(screenHeight - animFrames[i].getHeight()) / 2,
								96);
					}
				}
				break;
			case phaseThree:
				int area = rockerImage.getWidth();
				int start = (screenWidth - area) / 2;
				for (int i = 0; i < 3; ++i) {
					c.drawImage(logoFrames[i],
							start + i * area / 3
									+ (area / 3 - logoFrames[i].getWidth()) / 2,
							(screenHeight - logoFrames[i].getHeight()) / 2,
							96);
				}
				break;
			case phaseTwo:
				area = rockerImage.getWidth();
				start = (screenWidth - area) / 2;
				for (int i = 0; i < 3; ++i) {
					// Row frameCounter of frameTable decides what each third shows in this frame.
					int frame = frameTable[frameCounter][i];
					int x = start + i * area / 3
							+ (area / 3 - logoFrames[i].getWidth()) / 2;
					int y = (screenHeight - logoFrames[i].getHeight()) / 2;
					if (frame >= 0) {
						int xx = start + i * area / 3
								+ (area / 3 - rotateFrames[i].getWidth()) / 2;
						int yy = (screenHeight - rotateFrames[i].getHeight()) / 2;
						c.drawImage(rotateFrames[i], xx, yy, 96);
					} else if (frame == -2) {
						c.drawImage(logoFrames[i], x, y + offset * 2,
								96);
					} else if (frame == -3) {
						c.drawImage(logoFrames[i], x, y, 96);
					} else if (frame == -4) {
						c.drawImage(logoFrames[i], x, y - offset,
								96);
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Counted for every draw, so update sees how many frames were drawn in the current phase.
		frameCounter++;
	}

	/**
	 * Builds the view-animation splash: a white column split 3 to 2 into a head holding the hidden
	 * title and a tail holding the arrow text, two arrow images over it, and two white covers that
	 * hide its outer parts until SplashHandler slides them away.
	 */
	private LinearLayout createAnimLayout() {
		LinearLayout anim = new LinearLayout(mContext);
		anim.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		anim.setBackgroundColor(0xFFFFFFFF);
		anim.setOrientation(LinearLayout.VERTICAL);

		LinearLayout head = new LinearLayout(mContext);
		head.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 3));

		RelativeLayout tail = new RelativeLayout(mContext);
		tail.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 2));

		// 添加一个头部布局和尾部布局
		anim.addView(head);
		anim.addView(tail);

		Drawable title = getDrawable("gc_anim_title");

		int titleWidth = title.getMinimumWidth();
		int titleHeight = title.getMinimumHeight();

		titleImage = new ImageView(mContext);
		titleImage.setImageDrawable(title);
		head.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		head.setPadding(0, 0, 0, titleMargin);

		// 计算title的尺寸
		if (isLandscape) {
			titleImage.setLayoutParams(new LinearLayout.LayoutParams(
					titleWidth * (3 * screenHeight / 10) / titleHeight,
					3 * screenHeight / 10));
		} else {
			titleImage.setLayoutParams(new LinearLayout.LayoutParams(
					screenWidth / 4, titleHeight * (screenWidth / 4)
							/ titleWidth));
		}

		head.addView(titleImage);
		titleImage.setVisibility(View.GONE);

		// 生成箭头动画图片
		Drawable textArrow = getDrawable("gc_arrow_text");
		int textArrowWidth = textArrow.getMinimumWidth();
		int textArrowHeight = textArrow.getMinimumHeight();

		ImageView textBarrowImage = new ImageView(mContext);
		textBarrowImage.setImageDrawable(textArrow);

		RelativeLayout.LayoutParams textParams;
		Configuration config = getResources().getConfiguration();
		// Unlike the title, this reads orientation from the current configuration rather than
		// isLandscape. Landscape fixes the arrow text at a fifth of the screen height, portrait at
		// four fifths of the screen width, again keeping aspect ratio.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			textParams = new RelativeLayout.LayoutParams(textArrowWidth
					* (screenHeight / 5) / textArrowHeight, screenHeight / 5);
		} else {
			textParams = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
					textArrowHeight * (screenWidth * 4 / 5) / textArrowWidth);
		}
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textBarrowImage.setLayoutParams(textParams);
		textBarrowImage.setId(ID);
		tail.addView(textBarrowImage);

		Drawable littleRaw = getDrawable("gc_arrow_little");
		@SuppressWarnings("unused")
		int littleRawWidth = littleRaw.getMinimumWidth();
		@SuppressWarnings("unused")
		int littleRawHeight = littleRaw.getMinimumHeight();
		arrowLittle = new ImageView(mContext);
		arrowLittle.setImageDrawable(littleRaw);
		// Both arrow images share the text image's LayoutParams, so they take its size and centred
		// position and sit exactly over it; SplashHandler shows one of them at a time.
		arrowLittle.setLayoutParams(textParams);
		tail.addView(arrowLittle);

		Drawable bigRaw = getDrawable("gc_arrow_big");
		@SuppressWarnings("unused")
		int bigRawWidth = bigRaw.getMinimumWidth();
		@SuppressWarnings("unused")
		int bigRawHeight = bigRaw.getMinimumHeight();
		arrowBig = new ImageView(mContext);
		arrowBig.setImageDrawable(bigRaw);
		arrowBig.setLayoutParams(textParams);
		tail.addView(arrowBig);
		arrowBig.setVisibility(View.GONE);

		leftCover = new ImageView(mContext);
		leftCover.setBackgroundColor(0xFFFFFFFF);
		// The left cover is 2/5 of the text width, aligned to its left edge; the right one is
		// 17/45, aligned to its right. For a 576 px text they are 230 and 217 px wide, leaving 129
		// px of the middle visible.
		RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(
				2 * textParams.width / 5, LayoutParams.MATCH_PARENT);
		cParams.addRule(RelativeLayout.ALIGN_LEFT, ID);
		leftCover.setLayoutParams(cParams);
		tail.addView(leftCover);

		rightCover = new ImageView(mContext);
		rightCover.setBackgroundColor(0xFFFFFFFF);
		cParams = new RelativeLayout.LayoutParams(17 * textParams.width / 45,
				LayoutParams.MATCH_PARENT);
		cParams.addRule(RelativeLayout.ALIGN_RIGHT, ID);
		rightCover.setLayoutParams(cParams);
		tail.addView(rightCover);

		return anim;
	}

	/**
	 * A stored auto-login value that parses as true opens the auto login view, otherwise a stored
	 * user name opens the password view, and with neither the account view opens. Boolean.valueOf
	 * ignores case, so "TRUE" also counts.
	 */
	private void startLogin() {
		String pwdSetting = LoginManager.getInstance().getAutoLoginIndex();
		if (!TextUtils.isEmpty(pwdSetting) && Boolean.valueOf(pwdSetting)) {
			hostDialog.showView(new LoginAutoView(mContext, this));
		} else if (!TextUtils.isEmpty(LoginManager.getInstance().getUserName())) {
			hostDialog.showView(new LoginPwdView(mContext, this));
		} else {
			hostDialog.showView(new LoginAccountView(mContext, this));
		}
	}

	private void enterGame() {
		if (checkAgreement()) {
			showMainView();
		}
	}

	/**
	 * Returns true when there is no checkbox, as after the first run; otherwise it shows a toast
	 * and returns false until the box is ticked.
	 */
	private boolean checkAgreement() {
		if (agreeCheckBox != null) {
			if (!agreeCheckBox.isChecked()) {
				ToastUtil.show(mContext, "请确认用户协议后继续");
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * With no gc_arrow_little drawable the canvas splash runs: SplashView becomes the dialog
	 * content and its tick loop starts after 50 ms. Otherwise the animated layout is shown, the
	 * opening music starts if sound is on, taking the SoundFiles descriptor over the raw resource,
	 * and SplashHandler starts the animation chain.
	 */
	public void showMainView() {
		if (getDrawable("gc_arrow_little") == null) {
			if (splashView == null) {
				splashView = new SplashView(activity);
			}
			hostDialog.setContentView(splashView);
			loadResources(50);
		} else {
			// Screens whose longer side is under 800 px get half the title margin: 480×800 keeps
			// 50, 480×640 gets 25.
			if (Math.max(screenWidth, screenHeight) < 800) {
				titleMargin = 25;
			}
			hostDialog.setContentView(createAnimLayout());
			if (musicPlayer == null && sIsMusicOn) {
				try {
					FileDescriptor fd = SoundFiles.getDescriptor();
					if (fd != null) {
						musicPlayer = new MediaPlayer();
						musicPlayer.setDataSource(fd);
						musicPlayer.prepare();
					} else {
						musicPlayer = MediaPlayer
								.create(activity, resources.getIdentifier(
										"opening_sound", "raw",
										activity.getPackageName()));
					}
					musicPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			splashHandler = new SplashHandler();
			splashHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Errors while freeing are only printed, so update and runFrame, which call this, carry on.
	 */
	public void destroySplash() {
		try {
			releaseResources();
			stopTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// =========================================================================
	// Getter & Setter
	// =========================================================================

	public TimerHandler getTimer() {
		return timer;
	}

	// =========================================================================
	// Inner Classes
	// =========================================================================

	class SplashView extends View {

		public SplashView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			try {
				// A new full-screen bitmap is created on each draw; the GameCanvas pairs it with
				// the view's canvas for drawFrame.
				frameBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
						Bitmap.Config.ARGB_8888);
				frameCanvas = new GameCanvas(canvas, frameBitmap);
				drawFrame(frameCanvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * One tick runs update, requests a redraw and schedules the next tick about 85 ms after
		 * this one began: an update taking 20 ms gives a 65 ms wait, one taking 85 ms or more a 10
		 * ms wait. When update has ended the splash, running is false and no tick is scheduled.
		 */
		public void runFrame() {
			if (alive) {
				long time = System.currentTimeMillis();
				update();
				if (running) {
					postInvalidate();
					long diff = System.currentTimeMillis() - time;
					if (diff < frameDelay) {
						getTimer().sleep(frameDelay - diff);
					} else {
						getTimer().sleep(10);
					}
				}
			} else {
				destroySplash();
			}
		}
	}

	/**
	 * Runs on the thread that created it; message 0 drives the canvas splash loop and message 4
	 * enters the game.
	 */
	class TimerHandler extends Handler {

		/**
		 * Removing pending 0 messages first keeps at most one tick queued, so repeated calls
		 * reschedule instead of piling up ticks.
		 */
		public void sleep(long delayTime) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayTime);
		}

		@Override
		public void handleMessage(Message msg) {
			// Exceptions from a tick or from enterGame are printed and do not leave handleMessage.
			try {
				if (msg.what == 0) {
					splashView.runFrame();
				}
				if (msg.what == 4) {
					enterGame();
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Besides the base finish, closes the host dialog and finishes the activity unless it is
	 * already finishing.
	 */
	@Override
	public void finish() {
		super.finish();
		if (hostDialog != null)
			hostDialog.dismiss();
		if (activity != null && !activity.isFinishing())
			activity.finish();
	}

	/**
	 * Runs the animated splash as a message chain: 0 waits 300 ms, 1 shows the big arrow for 300
	 * ms, and 2 restores the small arrow, drops the title in over 800 ms and slides both covers
	 * out over 1200 ms, the drop's end sending 3. Step 3 raises the title by titleMargin over 400
	 * ms, and 500 ms later the callback runs, the dialog closes and the music is freed.
	 */
	class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				splashHandler.sendEmptyMessageDelayed(1, 300);
			} else if (msg.what == 1) {
				arrowBig.setVisibility(View.VISIBLE);
				arrowLittle.setVisibility(View.GONE);
				splashHandler.sendEmptyMessageDelayed(2, 300);
			} else if (msg.what == 2) {
				arrowBig.setVisibility(View.GONE);
				arrowLittle.setVisibility(View.VISIBLE);
				titleImage.setVisibility(View.VISIBLE);
				// Starts the title a full screen height above its place; fillAfter keeps each view
				// where its animation ended.
				Animation animation = new TranslateAnimation(0, 0, -screenHeight, 0);
				animation.setFillAfter(true);
				animation.setDuration(800);
				titleImage.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						splashHandler.sendEmptyMessage(3);
					}
				});

				// Each cover moves outward by its own width, so the arrow text is fully uncovered
				// when both finish.
				animation = new TranslateAnimation(0,
						-leftCover.getLayoutParams().width, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(1200);
				leftCover.startAnimation(animation);

				animation = new TranslateAnimation(0,
						rightCover.getLayoutParams().width, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(1200);
				rightCover.startAnimation(animation);
			} else if (msg.what == 3) {
				Animation animation = new TranslateAnimation(0,
						0, 0, -titleMargin);
				animation.setFillAfter(true);
				animation.setDuration(400);
				titleImage.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (launchCallback != null) {
							postDelayed(new Runnable() {
								@Override
								public void run() {
									launchCallback.onAnimationCompleted(sIsMusicOn);
									if (hostDialog != null)
										hostDialog.dismiss();
									if (musicPlayer != null) {
										musicPlayer.release();
										musicPlayer = null;
									}
								}
							}, 500);
						}
					}
				});
			}
		}
	}
}
