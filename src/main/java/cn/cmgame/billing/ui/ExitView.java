/*
 * Builds the exit-confirmation panel that a game shows when the player leaves, and routes the
 * player's choice back through a GameExitCallback. The constructor first pulls the
 * recommended-game icons and an optional advert bitmap out of the shared resource manager and
 * preferences. It then builds a portrait or landscape layout from those two fields, so the amount
 * of content decides the panel size. Icon taps fetch game details over HTTP before opening a
 * detail dialog. The exit button consults stored update-state flags to choose between a normal
 * exit and killing the process.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.GameRecommender;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.FeatureUtil;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.http.HttpRequest;
import cn.cmgame.sdk.http.RequestParams;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.sdk.util.ToastUtil;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.update.GameLibVersionAssist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ExitView extends BaseView {
	private String TAG  = "ExitView";
	private GameInterface.GameExitCallback exitCallback;
	/**
	 * Kept for use by the listeners and for building child views and dialogs long after the
	 * constructor returns.
	 */
	private Context          mContext;
	/**
	 * Set only by loadGameData when a stored advert id matches a key in the icon map; null means
	 * no advert block is built in either orientation.
	 */
	private Bitmap           advBitmap;
	/**
	 * Replaced wholesale in loadGameData by the resource manager's map, so it can end up null.
	 * Icon clicks later search it by Bitmap identity to recover a game id.
	 */
	private Map<String, Bitmap> gameIcons       = new HashMap<String, Bitmap>();
	/**
	 * Ordered by the ids stored in preferences; its size decides whether the grid is built and
	 * which panel size is used.
	 */
	private List<Bitmap>        recommendIcons  = new ArrayList<Bitmap>();
	
	public ExitView(Context context, GameInterface.GameExitCallback callback) {
		super(context);
		exitCallback = callback;
		mContext =  context;
		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Data must load before buildLayout, because both layouts branch on recommendIcons and
		// advBitmap.
		loadGameData();
		buildLayout();
		BillingCore.trackEvent(mContext, "E0005_0");
	}

	@Override
	public void buildLayout() {
		// isLandscape is not set here, so its value must be ready by the time the superclass
		// constructor returns.
		if (isLandscape) {
			buildLandscapeLayout();
		} else {
			buildPortraitLayout();
		}
	}

	@Override
	public void buildPortraitLayout() {
		// The casts truncate toward zero, so the panel can end a pixel short of the exact
		// fraction.
		int width = (int) (UiDimens.BASE_WIDTH * 0.8333333f);
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// With no icons the height wraps its content. With icons it is fixed at 80% of the base
		// height, so the weighted button holder below can push the buttons to the bottom.
		if (recommendIcons != null && recommendIcons.size() > 0) {
			height = (int) (UiDimens.BASE_HEIGHT * 0.8f);
		}
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		
		addView(buildTitleBar());
		LinearLayout p3 = createLayout(true, true, Gravity.CENTER, 0);
		p3.setPadding(UiDimens.SPACING_XLARGE, 0, UiDimens.SPACING_XLARGE, 0);
		p3.addView(buildGameGrid());
		addView(p3);
		if (advBitmap != null) {
			addView(createDivider(true, 0, UiDimens.SPACING_XLARGE));
			addView(buildAdvertImage());
			addView(createDivider(true, 0, UiDimens.SPACING_XLARGE));
		}
		
		LinearLayout p2 = createLayout(true, true, Gravity.CENTER, 0);
		p2.setPadding(UiDimens.SPACING_XLARGE, 0, UiDimens.SPACING_XLARGE, 0);
		p2.addView(buildMenuItems());
		addView(p2);
		addView(createDivider(true, 0, UiDimens.SPACING_LARGE));
		
		LinearLayout p1 = createLayout(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		// The weight of 1 lets this holder take all the height left over inside the fixed-height
		// panel; with Gravity.BOTTOM this pins the buttons to the bottom edge.
		p1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1));
		
		p1.addView(buildButtons());
		addView(p1);
	}

	private LinearLayout buildTitleBar() {
		LinearLayout titleBar = createLayout(true, true, Gravity.CENTER_HORIZONTAL, 0);
		TextView   titleText = createTextView("退出游戏", Color.BLACK, UiDimens.FONT_SIZE_20);
		titleText.setPadding(0, UiDimens.SPACING_MEDIUM, 0, UiDimens.SPACING_MEDIUM);
		titleText.setGravity(Gravity.CENTER);
		titleBar.addView(titleText);
		titleBar.addView(createTitleDivider());
		return titleBar;
	}

	private LinearLayout buildButtons() {
		LinearLayout buttons = createLayout(true, true, Gravity.CENTER, 0);
		buttons.addView(createDivider(true, Color.LTGRAY, 2));
		
		// The cancel button closes the panel before it tells the caller, so the caller regains
		// control with the panel already gone.
		final Button cancel = createButton(false, false, "返回", Color.BLACK,
				UiDimens.FONT_SIZE_20, 1f, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				exitCallback.onCancelExit();
			}
		});
		
		cancel.setPadding(0, UiDimens.SPACING_MEDIUM, 0, UiDimens.SPACING_MEDIUM);
		cancel.setBackgroundColor(Color.WHITE);
		// Fakes a pressed state by swapping backgrounds on down and up. Returning false leaves the
		// event unconsumed, so the click listener still fires. A cancelled gesture never sees
		// ACTION_UP, so the pressed background stays.
		cancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					cancel.setBackgroundDrawable(
							BorderedShapeDrawable.createPresetDrawable(0x0F));
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					cancel.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});
		
		final Button ok = createButton(false, false, "退出", Color.BLACK,
				UiDimens.FONT_SIZE_20, 1f, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The sound player is stopped before any exit path. The static stopped flag
				// records this for other code that shares the player.
				if (FeatureUtil.isSoundEnabled(mContext)) {
					SoundPlayer.getInstance(mContext).stop();
					SoundPlayer.stopped = true;
				}
				// With updates disabled, the code tracks the event and makes a plain exit without
				// reading any update flags.
				if (!Const.UPDATE_ENABLED) {
					BillingCore.trackEvent(mContext, "E0005");
					BillingCore.exitApp();
				} else {
					BillingCore.trackEvent(mContext, "E0005");
					
					String exitFlag_sdk = PrefUtil.getString(mContext, 
							"sdk_update_state");
					String exitFlag_so = PrefUtil.getString(mContext,
							"sdk_so_update_state");
					
					Logger.debug(TAG, "---exitFlag_sdk:" + exitFlag_sdk 
							+ ",---exitFlag_so:" + exitFlag_so);
					

					boolean isNeedkillApp_sdk = false;
					// A flag counts as set when it is non-empty and not "0". For example, sdk "1"
					// with so null gives true, and both null or "0" give false.
					if (!TextUtils.isEmpty(exitFlag_sdk) && !"0".equals(exitFlag_sdk)) {
						isNeedkillApp_sdk = true;
					}

					boolean isNeedkillApp_so = false;
					if (!TextUtils.isEmpty(exitFlag_so) && !"0".equals(exitFlag_so)) {
						isNeedkillApp_so = true;
					}
					// If either update flag is set, the update state is reset before the process
					// is killed, so the next launch does not see the same flags again.
					if (isNeedkillApp_sdk || isNeedkillApp_so) {
						Logger.debug(TAG, "---isNeedkillApp--true-");
						GameLibVersionAssist.resetUpdateState(mContext);
						BillingCore.killApp(true);
					} else {
						Logger.debug(TAG, "---isNeedkillApp--false-");
						BillingCore.exitApp();
					}
				}
				
				// The confirm callback runs only after exitApp or killApp returns normally.
				exitCallback.onConfirmExit();
			}
		});
		ok.setPadding(0, UiDimens.SPACING_MEDIUM, 0, UiDimens.SPACING_MEDIUM);
		ok.setBackgroundColor(Color.WHITE);
		ok.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ok.setBackgroundDrawable(
							BorderedShapeDrawable.createPresetDrawable(0x0F));
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ok.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});
		// Cancel and exit are spread evenly across one row. The light-grey row background shows
		// through the 2-pixel spacing as a divider.
		LinearLayout bottombar = createAlignedLayout(Alignment.ALIGN_SPREAD, 
				true, 2, cancel, ok);
		bottombar.setBackgroundColor(Color.LTGRAY);
		buttons.addView(bottombar);
		return buttons;
	}

	/**
	 * Returns an empty LinearLayout rather than null when there are no icons, so callers can
	 * always add the result.
	 */
	private LinearLayout buildGameGrid() {
		LinearLayout container = new LinearLayout(mContext);
		if (recommendIcons == null || recommendIcons.size() == 0) {
			return container;
		}

		int iconCount = recommendIcons.size();
		container = createLayout(true, true, Gravity.CENTER, 0);
		container.setPadding(0, UiDimens.SPACING_XLARGE, 0, UiDimens.SPACING_XLARGE);

		LinearLayout topFourLinear    = createLayout(false, true, Gravity.CENTER_VERTICAL, 0);
		LinearLayout bottomFourLinear = createLayout(false, true, Gravity.CENTER_VERTICAL, 0);
		bottomFourLinear.setPadding(0, UiDimens.SPACING_MEDIUM, 0, 0);

		// Icons 0 to 3 go in the top row and the rest in the bottom row. For example, six icons
		// give a row of four over a row of two, and each icon sits in an equal-weight cell.
		for (int i = 0; i < iconCount; i++) {
			ImageView icon = new ImageView(mContext);
			icon.setLayoutParams(new LayoutParams(UiDimens.ICON_SIZE, UiDimens.ICON_SIZE));
			icon.setImageBitmap(recommendIcons.get(i));
			icon.setAdjustViewBounds(true);
			final int position = i;
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The network check comes first, so offline taps show a toast and send neither
					// the event report nor the request.
					if (!NetworkUtil.isNetworkAvailable(mContext)) {
						ToastUtil.show(mContext, "找不到可用网络，请设置网络后重试！");
						return;
					}

					final Bitmap icon = recommendIcons.get(position);
					if (icon != null) {
						// Find the game id whose icon was clicked
						String gameId = null;
						// Matches on Bitmap reference, not content. If no entry holds this exact
						// object, gameId stays null and null is sent both in the report and in the
						// request.
						for (Entry<String, Bitmap> entry : gameIcons.entrySet()) {
							if (icon == entry.getValue()) {
								gameId = entry.getKey(); break;
							}
						}
						// The event code and the slot argument are 1-based. For example, the first
						// icon reports "E0008_1" with slot "1".
						GameRecommender.reportGameEvent(mContext, 
								"E0008_" + (position + 1), gameId, 
								(position + 1) + "");
						
						// The progress indicator must be hidden in both the failure and the
						// success callback. A failure shows nothing else to the player.
						showProgress("正在处理...", false);
						fetchGameDetail(gameId, "GH_DEFAULT", "03", new ResultCallback() {
							@Override
							public void onFailure(String errorcode, String errorMessage) {
								hideProgress();
							}
							
							@Override
							public void onSuccess(Object data) {
								hideProgress();
								if (data != null) {
									// A null detail (no "gamedetail" value in the response) hides
									// the progress but opens no dialog.
									new GameDetailView(mContext, 
											(DataMap) data, icon, position + 1).showNoticeDialog();
								}
							}
						});
					}
				}
			});
			LinearLayout holder = createLayout(false, false, Gravity.CENTER, 0);
			((LayoutParams) holder.getLayoutParams()).weight = 1;
			holder.addView(icon);
			if (i < 4) {
				topFourLinear.addView(holder);
			} else {
				bottomFourLinear.addView(holder);
			}
		}
		container.addView(topFourLinear);
		container.addView(bottomFourLinear);
		return container;
	}
	
	private ImageView buildAdvertImage() {
		ImageView advImg = new ImageView(mContext);
		advImg.setLayoutParams(
				new LayoutParams(UiDimens.ADV_WIDTH, UiDimens.ADV_HEIGHT));
		advImg.setScaleType(ScaleType.FIT_XY);
		advImg.setImageBitmap(advBitmap);
		// The advert target URL is read from preferences at click time, not when the panel is
		// built.
		advImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = PrefUtil.getString(mContext, "game_advs_url");
				BillingCore.openUrl(mContext, url);
				
				//Event: [E0008_9]
				GameRecommender.reportGameEvent(mContext,
						"E0008_9", "", null);
			}
		});
		return advImg;	
	}

	@SuppressWarnings("deprecation")
	protected LinearLayout buildMenuItems() {
		boolean isHoriView = FeatureUtil.isHorizontalMenu(mContext);
		
		LinearLayout entries = null;
		entries = createLayout(true, true,
				isHoriView ? Gravity.LEFT : Gravity.CENTER, 0);
		
		if (!BillingCore.isMenuDisabled()) {
			final TextView menuForMore = createMenuItem("更多游戏", getDrawable("gc_more_game"));
			menuForMore.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BillingCore.openMoreGames(mContext);
					//Event: [E0008_b]
					GameRecommender.reportGameEvent(mContext, "E0008_b", null, null);
				}
			});
			
			final TextView hallForMore = createMenuItem("和游戏", getDrawable("gc_gamehall"));
			hallForMore.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BillingCore.openGameHall(mContext);
					//Event: [E0008_c]
					GameRecommender.reportGameEvent(mContext, "E0008_c", null, null);
				}
			});
			
			// The share item exists only when an icon drawable is found and the horizontal menu is
			// on. Otherwise it is created and wired but left GONE.
			Drawable  shareIcon = getDrawable("gc_exit_share");
			TextView  shareItem = createMenuItem("游戏分享", shareIcon);
			shareItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GameRecommender.reportShareEvent(mContext, "1", null);
					
					// When share data must be fetched first, a progress dialog covers the load. On
					// failure it is only dismissed, with no share view and no message.
					if (!FeatureUtil.isShareDataRequired(mContext)) {
						new ShareView(mContext, 0, null, "1").showShareDialog();
					} else {
						final ProgressDialog pd = new ProgressDialog(mContext);
						pd.setMessage("正在加载分享数据,请稍后");
						pd.show();
						FeatureUtil.loadShareData(mContext, new ResultCallback() {
							@Override
							public void onSuccess(Object data) {
								// The isShowing check avoids dismissing a dialog that has already
								// closed before the callback arrives.
								if (pd.isShowing()) {
									pd.dismiss();
								}
								new ShareView(mContext, 0, null, "1").showShareDialog();
							}
							
							@Override
							public void onFailure(String errorcode, String errorMessage) {
								if (pd.isShowing()) {
									pd.dismiss();
								}
							}
						});
					}
				}
			});
			// Three equal-weight cells place the items left, centre and right across the full
			// width.
			if (isHoriView && shareIcon != null) {
				shareItem.setVisibility(View.VISIBLE);
				LinearLayout p1 = createLayout(false, true, Gravity.CENTER_VERTICAL, 0);
				LinearLayout p2 = createLayout(false, false, Gravity.LEFT, 0);
				((LayoutParams) p2.getLayoutParams()).weight = 1;
				LinearLayout p3 = createLayout(false, false, Gravity.CENTER, 0);
				((LayoutParams) p3.getLayoutParams()).weight = 1;
				LinearLayout p4 = createLayout(false, false, Gravity.RIGHT, 0);
				((LayoutParams) p4.getLayoutParams()).weight = 1;
				
				p2.addView(menuForMore);
				p3.addView(hallForMore);
				p4.addView(shareItem);
				p1.addView(p2);
				p1.addView(p3);
				p1.addView(p4);
				entries.addView(p1);
			} else {
				shareItem.setVisibility(View.GONE);
				entries.addView(createAlignedLayout(Alignment.ALIGN_SPREAD, true, 0,
						menuForMore, hallForMore));
			}
		}
		return entries;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void buildLandscapeLayout() {
		// With icons, the panel is 90% of the base width by about 91.7% of the base height, with
		// grid and menu side by side at 40% of the base width each. Without icons, it is half the
		// base width and wraps its height, showing only the menu.
		if (recommendIcons != null && recommendIcons.size() > 0) {
			int width  = (int) (UiDimens.BASE_WIDTH * 0.9f);
			int height = (int) (UiDimens.BASE_HEIGHT * 0.9166667f);
			setLayoutParams(new LinearLayout.LayoutParams(width, height));
			
			addView(buildTitleBar());
			
			LinearLayout p1 = createLayout(false, true, Gravity.TOP, 0);
			p1.setPadding(UiDimens.SPACING_XLARGE, 0, UiDimens.SPACING_XLARGE, 0);
			
			LinearLayout p11 = createLayout(true, false, Gravity.CENTER, 0);
			((LayoutParams) p11.getLayoutParams()).width = (int) (UiDimens.BASE_WIDTH * 0.4f);
			p11.addView(buildGameGrid());
			
			LinearLayout p12 = createLayout(true, true, Gravity.CENTER, 0);
			((LayoutParams) p12.getLayoutParams()).width = (int) (UiDimens.BASE_WIDTH * 0.4f);
			((LayoutParams) p12.getLayoutParams()).leftMargin = UiDimens.SPACING_XLARGE;
			p12.addView(buildMenuItems());
			
			p1.addView(p11);
			p1.addView(p12);
			addView(p1);
		} else {
			int width  = (int) (UiDimens.BASE_WIDTH * 0.5f);
			setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
			
			addView(buildTitleBar());
			
			LinearLayout p4 = createLayout(true, true, Gravity.CENTER_HORIZONTAL, 0);
			p4.setPadding(UiDimens.SPACING_XLARGE, 0, UiDimens.SPACING_XLARGE, 0);
			p4.addView(buildMenuItems());
			addView(p4);
		}
		
		if (advBitmap != null) {
			LinearLayout p5 = createLayout(true, true, Gravity.CENTER_HORIZONTAL, 0);
			p5.addView(buildAdvertImage());
			addView(p5);
			addView(createDivider(true, 0, UiDimens.SPACING_MEDIUM));
		}
		
		// As in portrait, this weighted holder fills the leftover height so the buttons sit at the
		// bottom.
		LinearLayout holder = createLayout(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		holder.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1));
		
		holder.addView(buildButtons());
		addView(holder);
	}

	/**
	 * The panel is wrapped in a centring layout before it becomes the dialog content. The dialog
	 * is made non-cancelable so the back key and outside touches cannot close it; its own controls
	 * are the way out.
	 */
	public void showInDialog() {
		LinearLayout wrapper = createLayout(true, false, Gravity.CENTER, 0);
		wrapper.addView(this);
		mDialog = new Dialog(mContext);
		setupDialog(mDialog);
		mDialog.setCancelable(false);
		mDialog.setContentView(wrapper);
		mDialog.show();
	}

	/**create menu item*/
	private TextView createMenuItem(String text, Drawable icon) {
		TextView btn = createTextView(text, UiDimens.MENU_TEXT_COLOR, UiDimens.FONT_SIZE_14);
		if (icon != null) {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		}
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setPadding(0, UiDimens.SPACING_XLARGE, 0, UiDimens.SPACING_XLARGE);
		btn.setGravity(Gravity.CENTER);
		btn.setTextColor(Color.BLACK);
		return btn;
	}

	private void loadGameData() {
		// The shared map from the resource manager is read here. A null or empty map leaves
		// recommendIcons empty and advBitmap null.
		gameIcons = BillingCore.getInstance().getResourceManager().getGameIcons();
		recommendIcons.clear();
		
		if (gameIcons != null && gameIcons.size() > 0) {
			String data = PrefUtil.getString(mContext, "game_ids");
			if (!TextUtils.isEmpty(data)) {
				// Ids are underscore-separated and keep their stored order. For example, "a_b"
				// adds a's icon then b's. Ids with no matching key are skipped, and a repeated id
				// adds the same bitmap twice.
				String[] ids = data.split("_");
				for (int i = 0; i < ids.length; i++) {
					for (Entry<String, Bitmap> entry : gameIcons.entrySet()) {
						if (ids[i].equals(entry.getKey())) {
							recommendIcons.add(entry.getValue());
							gameIcons.remove(entry.getValue());
							break;
						}
					}
				}
			}

			// The advert bitmap is looked up by exact key in the same icon map as the recommended
			// games.
			String advid = PrefUtil.getString(mContext, "game_advs_id");
			if (!TextUtils.isEmpty(advid)) {
				for (Entry<String, Bitmap> entry : gameIcons.entrySet()) {
					if (entry.getKey().equals(advid)) {
						advBitmap = entry.getValue();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Static so it can be called without a panel. It posts the game id, channel and platform and
	 * hands back only the response's "gamedetail" value.
	 */
	public static void fetchGameDetail(String gameId, String channel, 
			String clientPlatform, final ResultCallback callback) {
		RequestParams params = new RequestParams();
		params.put("gameId", gameId);
		params.put("channelId", channel);
		params.put("ua", "HTC_Desire");
		params.put("clientPlatform", clientPlatform);
		new HttpRequest(params) {
			@Override
			public String getUrl() {
				return "http://drm.gameportal.example/egsb/recommendGame/gameInfo";
			}

			@Override
			public void onSuccess(Object data) {
				// A null callback makes both outcomes silent. The success path casts the response
				// to DataMap, so it must be one.
				if (callback != null) {
					DataMap dm = (DataMap) data;
					callback.onSuccess(dm.getValue("gamedetail"));
				}
			}

			@Override
			public void onFailure(String errorcode, String errorMessage) {
				if (callback != null) {
					callback.onFailure(errorcode, errorMessage);
				}
			}
		}.execute();
	}

}
