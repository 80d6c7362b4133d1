/*
 * Builds the game-sharing panel and shows it in a dialog. The constructor reads the platform
 * switches and the share text, then initLayout picks the landscape or portrait builder. Both
 * builders append buildMainContent, which loads the preview image on a background thread, hands it
 * back through handler to refreshPreview, and wraps the buttons from buildShareButtons in a scroll
 * view. viewType decides the panel size, the header and footer, the item widths and whether the
 * dialog can be cancelled. Each share button reports an event with statId before passing
 * shareContent plus shareLink to the matching FeatureUtil call.
 */
package cn.cmgame.billing.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.data.GameRecommender;
import cn.cmgame.billing.util.FeatureUtil;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.layout.UiConstants;
import cn.cmgame.sdk.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class ShareView extends BaseView{

	/**
	 * Values for viewType. FLOATVIEW matches none of the branches in the layout builders, so it
	 * gets no title bar, no fixed size and no back bar.
	 */
	public static final int EXIT = 0;
	public static final int USERCENTER = 1;
	public static final int SCREENSHOT = 2;
	public static final int FLOATVIEW = 3;

	private boolean sinaEnabled = false;
	private boolean weixinEnabled = false;
	private boolean qqEnabled = false;
	/**
	 * hasImage becomes true only when the passed-in imageUri points to an existing file.
	 * usedFallback records that the preview came from the stored fallback image instead.
	 */
	private boolean hasImage = false;
	private boolean usedFallback = false;
	/**
	 * Refilled on each buildShareButtons call; it holds only the items that are shown, in display
	 * order.
	 */
	private List<TextView> shareButtons = new ArrayList<TextView>();

	private Uri imageUri = null;
	private ImageView previewView = null;
	private String gameName = null;
	private String shareContent = null;
	private String shareLink = null;
	private int viewType = 0;
	private int qqVersion = 0;
	private String statId;

	/**
	 * Written by the loader thread started in buildMainContent and read by refreshPreview on the
	 * handler's thread.
	 */
	private Bitmap previewBitmap = null;

	private BackKeyListener keyListener;

	public ShareView(Context context,int type, Uri imgUri,String statId) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		viewType = type;
		imageUri = imgUri;
		this.statId = statId;
		// Order matters: the flags and texts loaded here are read by the builders that initLayout
		// runs.
		loadSettings();
		loadShareText();
		initLayout();
	}

	/**
	 * Created with the constructing thread's looper, so refreshPreview runs on that thread, where
	 * the views may be touched. Any message simply triggers a refresh.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			refreshPreview();
		}
	};

	protected void refreshPreview() {
		// When no bitmap was loaded, the preview is hidden instead of leaving an empty box.
		if(previewBitmap != null){
			Bitmap bitmap = ToastUtil.scaleBitmap(mContext, previewBitmap);
			previewView.setImageBitmap(bitmap);
		}else{
			previewView.setVisibility(View.GONE);
		}
	}

	@Override
	public void initLayout() {
		// Clears the old children so that a rebuild does not stack a second copy of the panel.
		removeAllViews();
		if (isLandscape) {
			buildLandscapeLayout();
		} else {
			buildPortraitLayout();
		}
	}

	private void loadSettings() {
		sinaEnabled = FeatureUtil.isPlatformEnabled(mContext,
				FeatureUtil.PLATFORM_SINA);
		weixinEnabled = FeatureUtil.isPlatformEnabled(mContext,
				FeatureUtil.PLATFORM_WEIXIN);
		qqEnabled = FeatureUtil.isPlatformEnabled(mContext,
				FeatureUtil.PLATFORM_QQ);
		qqVersion = FeatureUtil.getPlatformVersion(mContext,
				FeatureUtil.PLATFORM_QQ);
		keyListener = new BackKeyListener();
	}

	private void loadShareText() {
		gameName = FeatureUtil.getConfigString(mContext,
				"game_name");
		shareContent = FeatureUtil.getConfigString(mContext,
				"share_content");
		shareLink = FeatureUtil.getConfigString(mContext,
				"share_link");
		// TextUtils.isEmpty covers both a null and an empty config value, so either one falls back
		// to the default game name.
		if (TextUtils.isEmpty(gameName)) {
			gameName = FeatureUtil.getDefaultGameName(mContext);
		}
	}

	@Override
	public void buildPortraitLayout() {
		// EXIT and SCREENSHOT get a fixed size and their own title bar, while USERCENTER uses the
		// shared header and title instead. Only EXIT gets a back bar under the content.
		if (viewType == EXIT) {
			setLayoutParams(new LayoutParams(
					(int) (UiDimens.BASE_WIDTH * (5.0f / 6.0f)),
					(int) (UiDimens.BASE_HEIGHT * 0.8f)));
			addView(buildTitleBar());
		} else if (viewType == USERCENTER) {
			addView(createHeader());
			addView(createPortraitTitle("游戏分享"));
			addView(createDivider(true,UiDimens.DIVIDER_COLOR, UiDimens.SPACING_XLARGE));
		} else if (viewType == SCREENSHOT) {
			setLayoutParams(new LayoutParams(
					(int) (UiDimens.BASE_WIDTH * (5.0f / 6.0f)),
					(int) (UiDimens.BASE_HEIGHT * (3.0f / 4.0f))));
			addView(buildTitleBar());
		}
		addView(buildMainContent());
		if (viewType == EXIT) {
			addView(buildBackBar());
		}
	}

	@Override
	public void buildLandscapeLayout() {
		// Landscape uses wider fractions of the base size: EXIT takes 9/10 by 11/12, and
		// SCREENSHOT takes 4/5 by 5/6.
		if (viewType == EXIT) {
			setLayoutParams(new LayoutParams(
					(int) (UiDimens.BASE_WIDTH * (9.0f / 10.0f)),
					(int) (UiDimens.BASE_HEIGHT * (11.0f / 12.0f))));
			addView(buildTitleBar());
		} else if (viewType == USERCENTER) {
			addView(createLandscapeTitle("游戏分享"));
			addView(createDivider(true,UiDimens.DIVIDER_COLOR, UiDimens.SPACING_MEDIUM));
		} else if (viewType == SCREENSHOT) {
			setLayoutParams(new LayoutParams(
					(int) (UiDimens.BASE_WIDTH * (4.0f / 5.0f)),
					(int) (UiDimens.BASE_HEIGHT * (5.0f / 6.0f))));
			addView(buildTitleBar());
		}
		addView(buildMainContent());
		if (viewType == EXIT) {
			addView(buildBackBar());
		}
	}

	private LinearLayout buildTitleBar() {
		LinearLayout layout = createLayout(true,true,Gravity.CENTER_HORIZONTAL, 0);
		TextView titleView = createText("游戏分享", Color.BLACK,
				UiDimens.FONT_SIZE_20);
		titleView
				.setPadding(0, UiDimens.SPACING_MEDIUM, 0, UiDimens.SPACING_MEDIUM);
		titleView.setGravity(Gravity.CENTER);
		layout.addView(titleView);
		layout.addView(createTitleDivider());
		return layout;
	}

	private LinearLayout buildBackBar() {
		// The weight of 1 lets this bar take the panel's leftover height in the vertical layout,
		// and Gravity.BOTTOM keeps the button at its lower edge.
		LinearLayout layout = createLayout(true,true, Gravity.BOTTOM, 0);
		((LinearLayout.LayoutParams) layout.getLayoutParams()).weight = 1;

		layout.addView(createDivider(true,Color.LTGRAY, 2));

		final Button closeButton = createButton( false, false, "返回",
				Color.BLACK, UiDimens.FONT_SIZE_20, 1,
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						goBack();
					}
				});

		closeButton.setPadding(0, UiDimens.SPACING_MEDIUM, 0,
				UiDimens.SPACING_MEDIUM);
		closeButton.setBackgroundColor(Color.WHITE);
		// Shows a pressed background on down and restores white on up. Returning false leaves the
		// click to the OnClickListener.
		closeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeButton
							.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(15));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					closeButton.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});
		layout.addView(closeButton);
		return layout;
	}

	@SuppressLint("ClickableViewAccessibility")
	protected LinearLayout buildMainContent() {
		LinearLayout layout = createLayout(true,true,Gravity.LEFT, 0);
		layout.setPadding(UiDimens.SPACING_XLARGE, UiDimens.SPACING_XLARGE, UiDimens.SPACING_XLARGE, UiDimens.SPACING_XLARGE);
		previewView = new ImageView(mContext);
		// keeps the preview clickable without any action
		previewView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		LinearLayout.LayoutParams previewLayout =null;
		// When no URI was given or its file is gone, the code falls back to a stored PNG named
		// after the usr-tb-cid billing parameter. The fallback is used only if that file exists
		// and is non-empty; otherwise imageUri stays as it was.
		if(imageUri==null || (imageUri!=null&&!(new File(imageUri.getPath()).exists() ))){
			String imageSdcardName = FeatureUtil.SHARE_IMAGE_DIR + "/"+cn.cmgame.billing.data.BillingCore.getCore().getParams().get("usr-tb-cid")+".png";
			File file = new File(imageSdcardName);
			if(file.exists() && file.length() > 0){
				imageUri = Uri.fromFile(file);
				usedFallback = true;
			}
		}else{
			// On a rebuild after the fallback was chosen, imageUri names an existing file, so this
			// branch runs. Negating usedFallback keeps the fallback from counting as a real image.
			hasImage = !usedFallback;
		}

		// Only a real screenshot gets the larger, orientation-shaped preview: 2.4 by 1.5 icon
		// sizes in landscape and 1.5 by 2.4 in portrait. Everything else gets a square of one icon
		// size.
		if(viewType == SCREENSHOT && hasImage){
			if(isLandscape){
				previewLayout = new LinearLayout.LayoutParams((int)(UiDimens.ICON_SIZE*2.4f),(int)(UiDimens.ICON_SIZE*1.5f));
			}else if(!isLandscape){
				previewLayout = new LinearLayout.LayoutParams((int)(UiDimens.ICON_SIZE*1.5f),(int)(UiDimens.ICON_SIZE*2.4f));
			}
		}else{
			previewLayout = new LinearLayout.LayoutParams( UiDimens.ICON_SIZE,  UiDimens.ICON_SIZE);
		}
		previewView.setLayoutParams(previewLayout);
		// The bitmap is decoded off the UI thread. The message is sent even when imageUri is null,
		// so that refreshPreview can hide the preview.
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(imageUri != null){
					previewBitmap = FeatureUtil.loadBitmap(imageUri.getPath());
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}).start();

		LinearLayout textLayout = createLayout(true,true,Gravity.LEFT, 0);

		TextView nameView = createText(gameName, Color.BLACK,  UiDimens.FONT_SIZE_18);
		TextView contentView = createText(shareContent, UiDimens.SHARE_TEXT_COLOR,   UiDimens.FONT_SIZE_14);
		contentView.setPadding(0, UiDimens.SPACING_SMALL, 0, 0);
		textLayout.addView(nameView);
		textLayout.addView(contentView);

		LinearLayout contentLayout = createAlignedLayout(UiConstants.Alignment.ALIGN_LEFT,true,UiDimens.SPACING_MEDIUM,previewView, textLayout);
		contentLayout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(contentLayout);

		layout.addView(createDivider(true, Color.TRANSPARENT,  UiDimens.SPACING_XLARGE));

		ScrollView scroll = createScrollView();
		// In landscape outside USERCENTER, a weighted scroll view replaces the plain one created
		// above.
		if(isLandscape && viewType != USERCENTER){
			scroll = createWeightedScrollView(0.4f);
		}
		scroll.addView(buildShareButtons());

		layout.addView(scroll);
		return layout;
	}

	protected LinearLayout buildShareButtons() {

		// All five items are created every time, but only those added to shareButtons below are
		// placed in the layout. Each click reports its own event code before it shares.
		TextView shareWeiboText = createShareItem("新浪微博", getDrawable("gc_share_sina"));
		shareWeiboText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GameRecommender.reportShareEvent(mContext, statId, "3");
				FeatureUtil.shareWithImage(mContext, shareContent + shareLink, imageUri, FeatureUtil.PLATFORM_SINA);
			}
		});

		TextView shareSMSText = createShareItem("短信分享", getDrawable("gc_share_sms"));
		shareSMSText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GameRecommender.reportShareEvent(mContext, statId, "1");
				FeatureUtil.shareBySms(mContext,
						shareContent + shareLink);
			}
		});

            TextView shareWeixinTimelineText = createShareItem("微信朋友圈",
                    getDrawable("gc_share_weixin_timeline"));
		shareWeixinTimelineText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GameRecommender.reportShareEvent(mContext, statId, "5");
				FeatureUtil.shareToWeixinTimeline(mContext, shareContent+shareLink, imageUri);
			}
		});

		TextView shareWeixinText = createShareItem("微信好友",getDrawable("gc_share_weixinfriend"));
		shareWeixinText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GameRecommender.reportShareEvent(mContext, statId, "2");
				FeatureUtil.shareToWeixinFriend(mContext, shareContent + shareLink);
			}
		});
		
		TextView shareQqText = createShareItem("QQ", getDrawable("gc_share_qq"));
		shareQqText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GameRecommender.reportShareEvent(mContext, statId, "4");
				FeatureUtil.shareToQq(mContext, shareContent + shareLink);
			}
		});

		// Clearing is needed because a rebuild reuses this list. Old items still attached to the
		// previous rows would otherwise be added a second time.
		if(shareButtons != null && shareButtons.size() > 0){
			shareButtons.clear();
		}

		if (sinaEnabled) {
			shareButtons.add(shareWeiboText);
			shareWeiboText.setVisibility(View.VISIBLE);
		} else {
			shareWeiboText.setVisibility(View.GONE);
		}

		// SMS has no switch, so it is always listed.
		shareButtons.add(shareSMSText);

		// Timeline sharing passes imageUri, so it also needs an image. Friend sharing below needs
		// only the switch.
		if (weixinEnabled && imageUri!=null) {
			shareButtons.add(shareWeixinTimelineText);
			shareWeixinTimelineText.setVisibility(View.VISIBLE);
		} else {
			shareWeixinTimelineText.setVisibility(View.GONE);
		}

		if (weixinEnabled) {
			shareButtons.add(shareWeixinText);
			shareWeixinText.setVisibility(View.VISIBLE);
		} else {
			shareWeixinText.setVisibility(View.GONE);
		}

		// QQ needs both its switch and a reported version of at least 60.
		if (qqEnabled && qqVersion >= 60 ) {
			shareButtons.add(shareQqText);
			shareQqText.setVisibility(View.VISIBLE);
		} else {
			shareQqText.setVisibility(View.GONE);
		}

		LinearLayout layout = createLayout(true, true,Gravity.LEFT, 0);

		LinearLayout line1 = createLayout(false,true, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0);
		LinearLayout line2 = createLayout(false,true, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0);

		// Rows hold 4 items in landscape and 3 in portrait, and the rest go to line2. For example,
		// with all five enabled, landscape shows 4 + 1 and portrait shows 3 + 2. line2 is added
		// only when it has items.
		if(isLandscape){
		    for (int i = 0; i < shareButtons.size(); i++) {
			if(i < 4){
			    line1.addView(shareButtons.get(i));
			}else{
			    line2.addView(shareButtons.get(i));
			}
		    }
		    if(shareButtons.size() <= 4){
			layout.addView(line1);
		    }else{
			layout.addView(line1);
			layout.addView(line2);
		    }
		}else{
		    for (int i = 0; i < shareButtons.size(); i++) {
			if(i < 3){
			    line1.addView(shareButtons.get(i));
			}else{
			    line2.addView(shareButtons.get(i));
			}
		    }
		    if(shareButtons.size() <= 3){
			layout.addView(line1);
		    }else{
			layout.addView(line1);
			layout.addView(line2);
		    }
		}
		return layout;
	}
	
	private TextView createShareItem(String text, Drawable drawable) {
	    TextView shareSinaText = createText(text, Color.BLACK, UiDimens.FONT_SIZE_14);
	    if (drawable != null) {
		shareSinaText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	    }
	    int width;
	    // The widths are fractions of the base width sized so that a full row fits. USERCENTER
	    // uses 4 × 19/80 = 0.95 in landscape and 3 × 19/60 = 0.95 in portrait. Other landscape
	    // panels use 4 × 3/16 = 0.75 for SCREENSHOT or 4 × 17/80 = 0.85 otherwise, and portrait
	    // uses 3 × 0.25 = 0.75.
	    if(viewType == USERCENTER){
		width = isLandscape ? (int)(UiDimens.BASE_WIDTH*(19f/80f)) : (int)(UiDimens.BASE_WIDTH*(19f/60f));
	    }else{
		if(isLandscape){
		    width = viewType == SCREENSHOT ? (int)(UiDimens.BASE_WIDTH*(3f/16f)) : (int)(UiDimens.BASE_WIDTH*(17f/80f));
		}else{
		    width = (int)(UiDimens.BASE_WIDTH*0.25f);
		}
	    }
	    ((LinearLayout.LayoutParams) shareSinaText.getLayoutParams()).width = width;
	    shareSinaText.setBackgroundColor(Color.TRANSPARENT);
	    shareSinaText.setPadding(0, UiDimens.SPACING_XLARGE, 0, UiDimens.SPACING_XLARGE);
	    shareSinaText.setGravity(Gravity.CENTER);
	    shareSinaText.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// ACTION_CANCEL is handled as well, so dragging off the item restores white. Returning
			// false keeps the click listener working.
			view.setBackgroundColor(UiDimens.PRESSED_COLOR);
		    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			view.setBackgroundColor(Color.WHITE);
		    }
		    return false;
		}
	    });
	    return shareSinaText;
	}

	public void showShareDialog() {
		LinearLayout mainView = createLayout(true,false, Gravity.LEFT, 0);
		mainView.addView(this);
		mDialog = new Dialog(mContext);
		setupDialog(mDialog);

		// Only the screenshot panel can be closed by tapping outside it or by the dialog's default
		// back handling.
		if(viewType == SCREENSHOT){
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setCancelable(true);
		}else{
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(false);
		}

		mDialog.setContentView(mainView);
		mDialog.show();

		// The key listener is attached after show, and it dismisses on back even when the dialog
		// is not cancelable.
		mDialog.setOnKeyListener(keyListener);
	}

	public class BackKeyListener implements DialogInterface.OnKeyListener{
		@Override
		public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
			// Only the first back event, with a repeat count of 0, dismisses the dialog, so a held
			// key does not call dismiss over and over. Returning false lets the dialog's own key
			// handling continue.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				if(event.getRepeatCount() == 0){
					mDialog.dismiss();
				}
			}
			return false;
		}
	}
}
