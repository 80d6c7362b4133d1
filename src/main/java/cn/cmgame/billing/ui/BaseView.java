package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.util.ResourceUtil;
import cn.cmgame.billing.util.UiDimens;
import cn.cmgame.sdk.layout.BorderedShapeDrawable;
import cn.cmgame.sdk.layout.UiConstants.Alignment;
import cn.cmgame.sdk.util.Logger;

/**
 * Base of the SDK screens: the orientation flags, the builders the screens draw with, the layout
 * hooks, progress and the small dialogs, and the link to the ServiceDialog that hosts the screen.
 * Each group of builders has one implementation; the other names forward to it.
 */
public class BaseView extends LinearLayout {
	private static final String TAG = "BaseView";

	protected Context mContext;
	protected Bundle mData;

	/**
	 * The hosting ServiceDialog. It sets hostDialog and the nine other names the screens read when it
	 * shows the screen (see attachTo); BaseView itself reads hostDialog.
	 */
	protected ServiceDialog hostDialog, dialog, navigator, pageManager, parentContainer, parentDialog,
			serviceDialog, viewController, viewManager, viewStack;

	/** The last dialog made by a create*Dialog builder, or a dialog a screen shows itself in. */
	protected Dialog mDialog, mAlertDialog;

	/** Set from the configuration when the screen is made; the layouts pick their branch by it. */
	protected boolean isLandscape, landscape, isWideLayout, isPortrait;

	private ProgressDialog progressDialog;

	public BaseView(Context context) {
		super(context);
		mContext = context;
		isLandscape = landscape = isWideLayout = context.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		isPortrait = !isLandscape;
	}

	public BaseView(Context context, Bundle data) {
		this(context);
		mData = data;
	}

	/** Called by ServiceDialog when it shows this screen. */
	void attachTo(ServiceDialog host) {
		hostDialog = dialog = navigator = pageManager = parentContainer = parentDialog = serviceDialog
				= viewController = viewManager = viewStack = host;
	}

	// ---- Layout hooks. The screens override the ones they need; buildLayout calls them.

	/**
	 * Builds the screen: the hooks of the current orientation run, the portrait ones being the full
	 * layouts with a top bar or header, the landscape ones the compact variants.
	 */
	public void buildLayout() {
		buildHooks(isLandscape);
	}

	private void buildHooks(boolean landscape) {
		if (landscape) {
			buildLandscapeLayout();
			buildLandscape();
			layoutLandscape();
			buildCompactLayout();
			buildWithoutHeader();
			buildLayoutWithoutTopBar();
			buildLayoutWithoutBack();
			buildWideLayout();
			buildFallbackLayout();
			buildEmailPageAlt();
		} else {
			buildPortraitLayout();
			buildPortrait();
			layoutPortrait();
			buildFullLayout();
			buildWithHeader();
			buildLayoutWithTopBar();
			buildLayoutWithBack();
			buildNarrowLayout();
			buildDefaultLayout();
			buildEmailPage();
		}
		buildContent();
	}

	/**
	 * Like buildLayout, but the login screens override buildLayout itself with their full layout,
	 * so in landscape the hooks are called directly and their compact layout is built.
	 */
	public void buildView() {
		if (isLandscape) {
			buildHooks(true);
		} else {
			buildLayout();
		}
	}

	public void initLayout() { buildLayout(); }
	public void initView() { buildLayout(); }
	public void rebuild() { buildLayout(); }
	public void relayout() { buildLayout(); }
	public void refreshLayout() { buildLayout(); }
	public void refreshView() { buildLayout(); }
	public void refreshViews() { buildLayout(); }
	public void updateLayout() { buildLayout(); }
	public void loadStyles() { buildLayout(); }

	public void buildPortraitLayout() { }
	public void buildLandscapeLayout() { }
	public void buildPortrait() { }
	public void buildLandscape() { }
	public void layoutPortrait() { }
	/** Without a landscape layout of its own, a screen uses its portrait one. */
	public void layoutLandscape() { layoutPortrait(); }
	public void buildFullLayout() { }
	public void buildCompactLayout() { }
	public void buildWithHeader() { }
	public void buildWithoutHeader() { }
	public void buildLayoutWithTopBar() { }
	public void buildLayoutWithoutTopBar() { }
	public void buildLayoutWithBack() { }
	public void buildLayoutWithoutBack() { }
	public void buildNarrowLayout() { }
	public void buildWideLayout() { }
	public void buildDefaultLayout() { }
	public void buildFallbackLayout() { }
	public void buildEmailPage() { }
	public void buildEmailPageAlt() { }
	public void buildContent() { }

	/** The screen is shown at the top of its ServiceDialog. */
	protected void onShown() { }

	/** The screen leaves its ServiceDialog: it releases what it holds. */
	protected void finish() {
		onRelease();
		onViewClosed();
	}

	protected void onRelease() { }
	protected void onViewClosed() { }

	// ---- Closing

	/** The back key and the title bar's back link; a screen may ask before it goes. */
	public void confirmBack() { goBack(); }

	/**
	 * Closes this screen: its dialog goes, and the hosting ServiceDialog drops it (showing the
	 * screen below, or closing when none is left).
	 */
	public void goBack() {
		dismissDialog();
		if (hostDialog != null) {
			hostDialog.remove(this);
		}
	}

	public void dismiss() { goBack(); }
	public void close() { goBack(); }
	public void closeView() { goBack(); }
	public void hide() { goBack(); }
	public void finishFlow() { goBack(); }
	public void finishLogin() { goBack(); }
	public void switchToAccountLogin() { goBack(); }

	/** Dismisses the dialog of the last create*Dialog call, or the one the screen shows itself in. */
	public void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	// ---- Progress

	public void showProgress(String message, boolean cancelable) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mContext);
		}
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	public void showLoading(String message, boolean cancelable) { showProgress(message, cancelable); }
	public void showProgressDialog(String message, boolean cancelable) { showProgress(message, cancelable); }

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void hideLoading() { hideProgress(); }
	public void hideProgressDialog() { hideProgress(); }
	public void dismissProgress() { hideProgress(); }
	public void dismissProgressDialog() { hideProgress(); }
	public void dismissLoading() { hideProgress(); }

	// ---- Dialogs

	/** A dialog without a title bar or frame, for a screen or content shown on its own. */
	public void setupDialog(Dialog d) {
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * A dialog with an optional title, the content and one or two buttons (no second button when its
	 * text is null). It is kept in mDialog for dismissDialog.
	 */
	public Dialog createDialog(String title, String text1, String text2, View.OnClickListener listener1,
			View.OnClickListener listener2, View content) {
		LinearLayout layout = createLinearLayout(true, false, Gravity.CENTER_HORIZONTAL, 0);
		layout.setBackgroundColor(Color.WHITE);
		if (!TextUtils.isEmpty(title)) {
			TextView titleView = createTextView(title, Color.WHITE, UiDimens.TEXT_SIZE_LARGE);
			titleView.setGravity(Gravity.CENTER);
			titleView.setBackgroundColor(UiDimens.TITLE_BACKGROUND_COLOR);
			titleView.setPadding(0, UiDimens.TITLE_PADDING, 0, UiDimens.TITLE_PADDING);
			titleView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			layout.addView(titleView);
		}
		layout.addView(content);
		Button button1 = createButton(false, false, text1, Color.BLACK, UiDimens.TEXT_SIZE_BUTTON, 1f, listener1);
		LinearLayout buttons = text2 == null
				? createAlignedLayout(Alignment.ALIGN_SPREAD, true, 0, button1)
				: createAlignedLayout(Alignment.ALIGN_SPREAD, true, UiDimens.DIVIDER_SIZE, button1,
						createButton(false, false, text2, Color.BLACK, UiDimens.TEXT_SIZE_BUTTON, 1f, listener2));
		buttons.setBackgroundColor(Color.LTGRAY);
		buttons.setPadding(0, UiDimens.DIVIDER_SIZE, 0, 0);
		layout.addView(buttons);
		final Dialog d = new Dialog(mContext);
		if (listener1 == null) {
			// A first button without a listener ("知道了", "取消") closes the dialog.
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
		}
		setupDialog(d);
		d.setCancelable(false);
		d.setContentView(layout);
		mDialog = mAlertDialog = d;
		return d;
	}

	public Dialog createConfirmDialog(String title, String text1, String text2, View.OnClickListener listener1,
			View.OnClickListener listener2, View content) {
		return createDialog(title, text1, text2, listener1, listener2, content);
	}

	public Dialog createChoiceDialog(String title, String text1, String text2, View.OnClickListener listener1,
			View.OnClickListener listener2, View content) {
		return createDialog(title, text1, text2, listener1, listener2, content);
	}

	public Dialog createDialog(String title, String text, View.OnClickListener listener, View content) {
		return createDialog(title, text, null, listener, null, content);
	}

	public Dialog createConfirmDialog(String title, String text, View.OnClickListener listener, View content) {
		return createDialog(title, text, listener, content);
	}

	public Dialog createAlertDialog(String title, String text, View.OnClickListener listener, View content) {
		return createDialog(title, text, listener, content);
	}

	public Dialog createButtonDialog(String title, String text, View.OnClickListener listener, View content) {
		return createDialog(title, text, listener, content);
	}

	public Dialog createMessageDialog(String title, String text, View.OnClickListener listener, View content) {
		return createDialog(title, text, listener, content);
	}

	public Dialog createNoticeDialog(String title, String text, View.OnClickListener listener, View content) {
		return createDialog(title, text, listener, content);
	}

	// ---- Layouts

	/**
	 * A vertical or horizontal layout, as wide as its parent or as its content, with the gravity and
	 * the same padding on all sides.
	 */
	public LinearLayout createLinearLayout(boolean vertical, boolean fillWidth, int gravity, int padding) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(vertical ? VERTICAL : HORIZONTAL);
		layout.setGravity(gravity);
		layout.setPadding(padding, padding, padding, padding);
		layout.setLayoutParams(new LayoutParams(fillWidth ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		return layout;
	}

	public LinearLayout createLayout(boolean vertical, boolean fillWidth, int gravity, int padding) {
		return createLinearLayout(vertical, fillWidth, gravity, padding);
	}

	public LinearLayout createVerticalLayout(boolean vertical, boolean fillWidth, int gravity, int padding) {
		return createLinearLayout(vertical, fillWidth, gravity, padding);
	}

	public LinearLayout createContainer(boolean vertical, boolean fillWidth, int gravity, int padding) {
		return createLinearLayout(vertical, fillWidth, gravity, padding);
	}

	/**
	 * A row of the views, spacing apart: packed to the left, right or centre, pushed to both ends,
	 * or spread over equal widths.
	 */
	public LinearLayout createAlignedLayout(Alignment align, boolean fillWidth, int spacing, View... views) {
		int gravity = align == Alignment.ALIGN_RIGHT ? Gravity.RIGHT
				: align == Alignment.ALIGN_CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
		LinearLayout row = createLinearLayout(false, fillWidth, gravity | Gravity.CENTER_VERTICAL, 0);
		for (int i = 0; i < views.length; i++) {
			// Spread to both ends, a later view that fills the width takes the room left, in place of a spacer.
			ViewGroup.LayoutParams given = views[i].getLayoutParams();
			boolean fills = i > 0 && align == Alignment.ALIGN_ENDS_BOTH && given != null
					&& given.width == LayoutParams.MATCH_PARENT;
			if (i > 0 && align == Alignment.ALIGN_ENDS_BOTH && !fills) {
				row.addView(new View(mContext), new LayoutParams(0, 0, 1));
			}
			row.addView(views[i]);
			LayoutParams lp = (LayoutParams) views[i].getLayoutParams();
			if (fills) {
				lp.width = 0;
				lp.weight = 1;
			}
			if (i > 0) {
				lp.leftMargin = spacing;
			}
			if (align == Alignment.ALIGN_SPREAD) {
				lp.width = 0;
				lp.weight = 1;
			}
		}
		return row;
	}

	public LinearLayout createRow(Alignment align, boolean fillWidth, int spacing, View... views) {
		return createAlignedLayout(align, fillWidth, spacing, views);
	}

	public LinearLayout createAlignedRow(Alignment align, boolean fillWidth, int spacing, View... views) {
		return createAlignedLayout(align, fillWidth, spacing, views);
	}

	public LinearLayout createPairLayout(Alignment align, boolean fillWidth, int spacing, View... views) {
		return createAlignedLayout(align, fillWidth, spacing, views);
	}

	public LinearLayout createHorizontalLayout(Alignment align, boolean fillWidth, int spacing, View... views) {
		return createAlignedLayout(align, fillWidth, spacing, views);
	}

	/** A scroll view that takes the height left over, shared by weight with its siblings. */
	public ScrollView createScrollView(float weight) {
		ScrollView scrollView = new ScrollView(mContext);
		scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, weight));
		return scrollView;
	}

	public ScrollView createScrollView() { return createScrollView(1f); }
	public ScrollView createScaledScrollView(float weight) { return createScrollView(weight); }
	public ScrollView createWeightedScrollView(float weight) { return createScrollView(weight); }

	// ---- Spacers and lines

	/** A block of the colour, size high across the width (horizontal) or size wide down the height. */
	public LinearLayout createSpacer(boolean horizontal, int color, int size) {
		LinearLayout spacer = new LinearLayout(mContext);
		spacer.setBackgroundColor(color);
		spacer.setLayoutParams(horizontal ? new LayoutParams(LayoutParams.MATCH_PARENT, size)
				: new LayoutParams(size, LayoutParams.MATCH_PARENT));
		return spacer;
	}

	public View createLine(boolean horizontal, int color, int size) { return createSpacer(horizontal, color, size); }
	public View createDivider(boolean horizontal, int color, int size) { return createSpacer(horizontal, color, size); }
	public View createHSpace(boolean horizontal, int color, int size) { return createSpacer(horizontal, color, size); }
	public LinearLayout createBar(boolean horizontal, int color, int size) {
		return createSpacer(horizontal, color, size);
	}
	public View createDivider() { return createSpacer(true, UiDimens.DIVIDER_COLOR, UiDimens.DIVIDER_SIZE); }
	public View createSeparator() { return createDivider(); }
	public View createSplitLineH() { return createDivider(); }
	public View createTitleDivider() { return createSpacer(true, UiDimens.PRIMARY_COLOR, UiDimens.DIVIDER_SIZE); }

	// ---- Text

	public TextView createTextView(String text, int color, int size) {
		TextView textView = new TextView(mContext);
		textView.setText(text);
		textView.setTextColor(color);
		textView.setTextSize(size);
		textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return textView;
	}

	public TextView createText(String text, int color, int size) { return createTextView(text, color, size); }
	public TextView createLabel(String text, int color, int size) { return createTextView(text, color, size); }

	/** HTML text, the template's {0}, {1}... replaced by the arguments. */
	public TextView createRichText(String template, int color, int size, String[] args) {
		TextView textView = createTextView(null, color, size);
		textView.setText(Html.fromHtml(Logger.format(template, args)));
		return textView;
	}

	public TextView createFormattedText(String template, int color, int size, String[] args) {
		return createRichText(template, color, size, args);
	}

	public TextView createFormattedTextView(String template, int color, int size, String[] args) {
		return createRichText(template, color, size, args);
	}

	public TextView createHtmlTextView(String template, int color, int size, String[] args) {
		return createRichText(template, color, size, args);
	}

	/** Underlined text that acts on a click. */
	public TextView createLinkText(String text, int color, int size, View.OnClickListener listener) {
		TextView link = createTextView(text, color, size);
		link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		link.setOnClickListener(listener);
		return link;
	}

	public TextView createLink(String text, int color, int size, View.OnClickListener listener) {
		return createLinkText(text, color, size, listener);
	}

	public TextView createLinkButton(String text, int color, int size, View.OnClickListener listener) {
		return createLinkText(text, color, size, listener);
	}

	public TextView createClickableText(String text, int color, int size, View.OnClickListener listener) {
		return createLinkText(text, color, size, listener);
	}

	// ---- Title bars

	/** The green bar with the brand at the top of a full-height screen. */
	public View createTopBar() {
		LinearLayout bar = createLinearLayout(false, true, Gravity.LEFT | Gravity.CENTER_VERTICAL,
				UiDimens.SPACING_MEDIUM);
		bar.setBackgroundColor(UiDimens.PRIMARY_COLOR);
		bar.addView(createTextView("和游戏", Color.WHITE, UiDimens.TEXT_SIZE_LARGE));
		return bar;
	}

	public View createHeader() { return createTopBar(); }
	public View buildHeader() { return createTopBar(); }
	public View buildTopBar() { return createTopBar(); }
	public View createBackBar() { return createTopBar(); }
	public View buildLogo() { return createTopBar(); }
	public View createLogoView() { return createTopBar(); }

	/** The screen's title, centred, with a back link on the left and a green line below. */
	public View createTitleBar(String title) {
		FrameLayout frame = new FrameLayout(mContext);
		frame.setPadding(UiDimens.SPACING_MEDIUM, UiDimens.SPACING_MEDIUM, UiDimens.SPACING_MEDIUM,
				UiDimens.SPACING_MEDIUM);
		frame.addView(createTextView(title, UiDimens.TITLE_COLOR, UiDimens.TEXT_SIZE_TITLE),
				new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		frame.addView(createLinkText("返回", UiDimens.LINK_COLOR, UiDimens.TEXT_SIZE_NORMAL, new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmBack();
			}
		}), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.CENTER_VERTICAL));
		LinearLayout bar = createLinearLayout(true, true, Gravity.CENTER, 0);
		bar.addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bar.addView(createTitleDivider());
		return bar;
	}

	public View createTitle(String title) { return createTitleBar(title); }
	public View createTitleView(String title) { return createTitleBar(title); }
	public View buildTitle(String title) { return createTitleBar(title); }
	public View createPortraitTitle(String title) { return createTitleBar(title); }
	public View buildPortraitTitle(String title) { return createTitleBar(title); }
	public View createLandscapeTitle(String title) { return createTitleBar(title); }
	public View buildLandscapeTitle(String title) { return createTitleBar(title); }
	public View createLandscapeTitleBar(String title) { return createTitleBar(title); }
	public View createCompactTitleBar(String title) { return createTitleBar(title); }
	public View createSmallTitleBar(String title) { return createTitleBar(title); }
	public View createTopTitleBar(String title) { return createTitleBar(title); }
	public View createSimpleTitleView(String title) { return createTitleBar(title); }
	public View createHeaderTitle(String title) { return createTitleBar(title); }

	/** A band of the background colour holding a line of text. */
	public LinearLayout createSectionTitle(String text, int background, int gravity, int size, int textColor,
			int padding) {
		LinearLayout band = createLinearLayout(false, true, gravity | Gravity.CENTER_VERTICAL, padding);
		band.setBackgroundColor(background);
		band.addView(createTextView(text, textColor, size));
		return band;
	}

	public LinearLayout createSectionTitle(String text, int background, int size, int padding) {
		return createSectionTitle(text, background, Gravity.LEFT, size, Color.BLACK, padding);
	}

	public View createSubtitle(String text, int background, int size, int padding) {
		return createSectionTitle(text, background, size, padding);
	}

	public LinearLayout createLabelLayout(String text, int textColor, int size, int padding) {
		return createSectionTitle(text, Color.TRANSPARENT, Gravity.LEFT, size, textColor, padding);
	}

	/** A row of tabs or steps, the selected one filled green. */
	public View createTabBar(int selected, String[] names) {
		LinearLayout bar = createLinearLayout(false, true, Gravity.CENTER, 0);
		for (int i = 0; i < names.length; i++) {
			TextView tab = createTextView(names[i], i == selected ? Color.WHITE : Color.GRAY, UiDimens.TEXT_SIZE_TAB);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, UiDimens.SPACING_MEDIUM, 0, UiDimens.SPACING_MEDIUM);
			tab.setBackgroundColor(i == selected ? UiDimens.PRIMARY_COLOR : UiDimens.LIGHT_GRAY);
			bar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		return bar;
	}

	public View createStepBar(int step, String[] names) { return createTabBar(step, names); }

	// ---- Buttons

	/**
	 * A button width wide: a fraction of the screen width, the full width from 1 up, or its text's
	 * width at 0 or less; its background is a BorderedShapeDrawable preset (none for other numbers).
	 */
	public Button createButton(boolean bold, String text, int textColor, int size, float width, int preset) {
		Button button = new Button(mContext);
		button.setText(text);
		button.setTextColor(textColor);
		button.setTextSize(size);
		button.getPaint().setFakeBoldText(bold);
		button.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(preset));
		button.setLayoutParams(new LayoutParams(width(width), LayoutParams.WRAP_CONTENT));
		return button;
	}

	public Button createStyledButton(boolean bold, String text, int textColor, int size, float width, int preset) {
		return createButton(bold, text, textColor, size, width, preset);
	}

	public Button createFrameButton(boolean bold, String text, int textColor, int size, float width, int preset) {
		return createButton(bold, text, textColor, size, width, preset);
	}

	/** A green (filled) or bare button. */
	public Button createButton(boolean bold, boolean filled, String text, int textColor, int size, float width,
			View.OnClickListener listener) {
		return withListener(createButton(bold, text, textColor, size, width, filled ? 1 : -1), listener);
	}

	public Button createTextButton(boolean bold, boolean filled, String text, int textColor, int size, float width,
			View.OnClickListener listener) {
		return createButton(bold, filled, text, textColor, size, width, listener);
	}

	public Button createCustomButton(boolean bold, boolean filled, String text, int textColor, int size, float width,
			View.OnClickListener listener) {
		return createButton(bold, filled, text, textColor, size, width, listener);
	}

	/** A main action (green) or a secondary one (amber), white text. */
	public Button createButton(String text, boolean primary, float width, int size, View.OnClickListener listener) {
		return withListener(createButton(false, text, Color.WHITE, size, width, primary ? 1 : 7), listener);
	}

	public Button createButton(String text, boolean primary, float width, View.OnClickListener listener) {
		return createButton(text, primary, width, UiDimens.TEXT_SIZE_BUTTON, listener);
	}

	public Button createActionButton(String text, boolean primary, float width, int size, View.OnClickListener listener) {
		return createButton(text, primary, width, size, listener);
	}

	public Button createButtonWithTextSize(String text, boolean primary, float width, int size,
			View.OnClickListener listener) {
		return createButton(text, primary, width, size, listener);
	}

	/** A plain button: green outline and text. */
	public Button createButton(String text, float width, View.OnClickListener listener) {
		return withListener(createButton(false, text, UiDimens.PRIMARY_COLOR, UiDimens.TEXT_SIZE_BUTTON, width, 3), listener);
	}

	public Button createPlainButton(String text, float width, View.OnClickListener listener) {
		return createButton(text, width, listener);
	}

	public View createOptionButton(String text, float width, View.OnClickListener listener) {
		return createButton(text, width, listener);
	}

	/** A plain button on the image, when there is one. */
	public Button createImageButton(String text, Drawable background, float width, View.OnClickListener listener) {
		Button button = createButton(text, width, listener);
		if (background != null) {
			button.setBackgroundDrawable(background);
		}
		return button;
	}

	private static <T extends View> T withListener(T view, View.OnClickListener listener) {
		view.setOnClickListener(listener);
		return view;
	}

	private static int width(float fraction) {
		return fraction <= 0 ? LayoutParams.WRAP_CONTENT
				: fraction >= 1 ? LayoutParams.MATCH_PARENT : (int) (UiDimens.SCREEN_WIDTH * fraction);
	}

	// ---- Inputs

	/**
	 * An input width wide (as createButton) with the hint. TYPE_CLASS_TEXT, which the screens pass
	 * for passwords, is masked; 0 leaves plain text; other input types are set as given.
	 */
	public EditText createEditText(String hint, float width, int inputType) {
		EditText input = new EditText(mContext);
		input.setHint(hint);
		input.setSingleLine(true);
		input.setTextSize(UiDimens.TEXT_SIZE_NORMAL);
		input.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(9));
		input.setPadding(UiDimens.SPACING_MEDIUM, UiDimens.SPACING_MEDIUM, UiDimens.SPACING_MEDIUM,
				UiDimens.SPACING_MEDIUM);
		if (inputType == InputType.TYPE_CLASS_TEXT) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (inputType != 0) {
			input.setInputType(inputType);
		}
		input.setLayoutParams(new LayoutParams(width(width), LayoutParams.WRAP_CONTENT));
		return input;
	}

	public EditText createEditText(String hint, float width) { return createEditText(hint, width, 0); }
	public EditText createInput(String hint, float width) { return createEditText(hint, width); }
	public EditText createInputField(String hint, float width) { return createEditText(hint, width); }
	public EditText createPlainInput(String hint, float width) { return createEditText(hint, width); }
	public EditText createInput(String hint, float width, int type) { return createEditText(hint, width, type); }
	public EditText createInputField(String hint, float width, int type) { return createEditText(hint, width, type); }
	public EditText createInputText(String hint, float width, int type) { return createEditText(hint, width, type); }
	public EditText createTypedEditText(String hint, float width, int type) { return createEditText(hint, width, type); }
	public EditText createTypedInput(String hint, float width, int type) { return createEditText(hint, width, type); }
	public EditText createInputEditText(String hint, float width, int type) { return createEditText(hint, width, type); }

	public MyCheckBox createCheckBox(String text, int color, int size) {
		MyCheckBox checkBox = new MyCheckBox(mContext);
		checkBox.setText(text);
		checkBox.setTextColor(color);
		checkBox.setTextSize(size);
		checkBox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return checkBox;
	}

	// ---- Images

	/**
	 * The SDK image of that name (billing ResourceUtil), else the app's drawable (sdk ResourceUtil),
	 * else null.
	 */
	public Drawable getDrawable(String name) {
		Bitmap bitmap = ResourceUtil.getBitmap(mContext, name);
		if (bitmap != null) {
			return new BitmapDrawable(mContext.getResources(), bitmap);
		}
		return cn.cmgame.sdk.util.ResourceUtil.getDrawable(name);
	}

	/** The image of that name, or null when there is none. */
	public ImageView createImageView(String name) {
		Drawable drawable = getDrawable(name);
		if (drawable == null) {
			Logger.log(TAG, "no image " + name);
			return null;
		}
		ImageView image = new ImageView(mContext);
		image.setImageDrawable(drawable);
		image.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return image;
	}

	public ImageView createImageView(String name, int width, int height) {
		ImageView image = createImageView(name);
		if (image != null) {
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setLayoutParams(new LayoutParams(width, height));
		}
		return image;
	}

	public ImageView createIcon(String name) { return createImageView(name); }

	/** The image in a grey frame, followed by the other view when there is one. */
	public LinearLayout createImageLayout(ImageView image, View other) {
		LinearLayout layout = createLinearLayout(false, false, Gravity.CENTER_VERTICAL, 0);
		image.setBackgroundDrawable(BorderedShapeDrawable.createPresetDrawable(9));
		layout.addView(image);
		if (other != null) {
			layout.addView(other);
			((LayoutParams) other.getLayoutParams()).leftMargin = UiDimens.SPACING_SMALL;
		}
		return layout;
	}

	public LinearLayout createImageWrapper(ImageView image, View other) { return createImageLayout(image, other); }
	public LinearLayout wrapImageView(ImageView image, View other) { return createImageLayout(image, other); }

	/** Pressed, the layout turns the pressed colour. */
	public void setClickableBackground(LinearLayout layout) {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(UiDimens.PRESSED_COLOR));
		background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		layout.setBackgroundDrawable(background);
		layout.setClickable(true);
	}
}
