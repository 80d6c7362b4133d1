package cn.cmgame.billing.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.cmgame.billing.ui.StartView;
import cn.cmgame.common.SdkBase;
import cn.cmgame.sdk.layout.UiConstants;

/**
 * Colours, text sizes and sizes the screens read. Colours and text sizes (sp) are fixed. Sizes are
 * pixels at 240 dpi times sDpi, and the screen sizes are the display's in its current orientation;
 * init() sets them. Until init() runs they hold what it gives at sDpi 1 on a 480 x 800 screen.
 * The screens spell one step under several names; each name of a step holds the same value.
 */
public class UiDimens {

	// Colours
	public static final int PRIMARY_COLOR = UiConstants.PRIMARY_COLOR;
	public static final int COLOR_THEME = PRIMARY_COLOR;
	public static final int INDICATOR_COLOR = PRIMARY_COLOR;
	public static final int titleLineColor = PRIMARY_COLOR;
	public static final int HIGHLIGHT_COLOR = UiConstants.OLIVE_GREEN_COLOR;
	public static final int COLOR_TITLE_PRESSED = UiConstants.OLIVE_GREEN_COLOR;
	public static final int TITLE_BACKGROUND_COLOR = Color.parseColor("#5c8f0a");
	public static final int PRESSED_COLOR = UiConstants.PALE_GREEN_COLOR;
	public static final int pressedColor = PRESSED_COLOR;
	public static final int KEYWORD_BACKGROUND_COLOR = UiConstants.PALE_GREEN_COLOR;
	public static final int COLOR_HIGHLIGHT = UiConstants.ORANGE_COLOR;
	public static final int HOT_SEARCH_TEXT_COLOR = UiConstants.ORANGE_COLOR;
	public static final int pointColor = UiConstants.ORANGE_COLOR;
	public static final String TEL_COLOR = "#ff8500";
	public static final String COLOR_LINK = "#1e78c8";
	public static final int LINK_COLOR = Color.parseColor(COLOR_LINK);
	public static final int linkColor = LINK_COLOR;
	public static final int TITLE_COLOR = Color.parseColor("#333333");
	public static final int MENU_TEXT_COLOR = TITLE_COLOR;
	public static final int nicknameColor = TITLE_COLOR;
	public static final int textColorDark = TITLE_COLOR;
	public static final int COLOR_CONTENT_TEXT = Color.parseColor("#555555");
	public static final int DESC_TEXT_COLOR = Color.parseColor("#666666");
	public static final int SHARE_TEXT_COLOR = DESC_TEXT_COLOR;
	public static final int COLOR_SUBTITLE = Color.parseColor("#888888");
	public static final int COLOR_CHANNEL_TEXT = COLOR_SUBTITLE;
	public static final int LIGHT_GRAY = UiConstants.LIGHT_GRAY;
	public static final int DIVIDER_COLOR = UiConstants.LIGHT_GRAY;
	public static final int dividerColor = DIVIDER_COLOR;
	public static final int LINE_COLOR = DIVIDER_COLOR;
	public static final int COLOR_BACKGROUND = Color.parseColor("#f2f2f2");
	public static final int COLOR_BG = UiConstants.LIGHTER_GRAY;
	public static final int COLOR_CONTENT_BACKGROUND = UiConstants.LIGHTER_GRAY;
	public static final int SECTION_BACKGROUND_COLOR = UiConstants.LIGHTER_GRAY;
	public static final int SECTION_BG_COLOR = UiConstants.LIGHTER_GRAY;

	// Text sizes (sp)
	public static final int FONT_SIZE_12 = 12, TEXT_SIZE_SMALL = 12, TEXT_SIZE_HINT = 12,
			TEXT_SIZE_FOOTER = 12, textSizeSmall = 12, textSizeNote = 12, hintTextSize = 12,
			badgeTextSize = 10;
	public static final int FONT_SIZE_14 = 14, TEXT_SIZE = 14, TEXT_SIZE_CONTENT = 14,
			TEXT_SIZE_LINK = 14, TEXT_SIZE_TAB = 14, textSize = 14, bodyTextSize = 14,
			textSizeMessage = 14;
	public static final int FONT_SIZE_16 = 16, TEXT_SIZE_NORMAL = 16, TEXT_SIZE_MEDIUM = 16,
			TEXT_SIZE_BUTTON = 16, BUTTON_TEXT_SIZE = 16, TEXT_SIZE_DIALOG = 16, textSizeNormal = 16,
			textSizeButton = 16, textSizeDialog = 16, nameTextSize = 16, Rh = 16;
	public static final int FONT_SIZE_18 = 18, TEXT_SIZE_LARGE = 18, TEXT_SIZE_TITLE = 18,
			textSizeLarge = 18, titleTextSize = 18;
	public static final int FONT_SIZE_20 = 20;

	// Scale and screen
	public static float sDpi;
	public static int SCREEN_WIDTH, SCREEN_HEIGHT, BASE_WIDTH, BASE_HEIGHT, screenWidth, contentWidth;
	public static float[] CORNER_RADIUS, ROUND_ALL_CORNERS;

	// Spacing steps: 2, 3, 5, 8, 10, 15, 20, 30 and 40 pixels at 240 dpi
	public static int SPACING_TINY, SPACE_TINY, spacingTiny, EDGE_OFFSET, DIVIDER_SIZE,
			HEADER_SPACING, SEPARATOR_SIZE, DIVIDER_WIDTH;
	public static int SPACING_XS, PADDING_XS, SPACING;
	public static int SPACING_SMALL, SPACE_SMALL, spacingSmall, SPACING_S, PADDING_S, GAP_SMALL,
			paddingSmall, ITEM_SPACING, TOGGLE_PADDING, LINK_ROW_PADDING, editPadding, buttonTopMargin,
			spacingExtra;
	public static int SPACING_NORMAL, SPACE_NORMAL, spacingNormal, paddingNormal, DIALOG_PADDING,
			dialogPadding, headerMargin;
	public static int SPACING_MEDIUM, SPACE_MEDIUM, spacingMedium, SPACING_M, PADDING_M, GAP_MEDIUM,
			paddingMedium, SPACING_UNIT, CONTENT_PADDING, SECTION_PADDING, TITLE_PADDING,
			SPACING_VERTICAL, SPACING_BOTTOM, VERTICAL_SPACING, buttonMargin, paddingVertical, VO;
	public static int SPACING_LARGE, SPACE_LARGE, SPACING_L, PADDING_L, PADDING_LARGE, GAP_LARGE,
			paddingLarge, SIDE_PADDING, TOP_PADDING, SPACING_HORIZONTAL, margin;
	public static int SPACING_XLARGE, SPACING_XL, PADDING_XL, PADDING_XLARGE, GAP_XLARGE, spacingLarge,
			PADDING, BLOCK_OFFSET, BASE_OFFSET, formIndent, VM;
	public static int SPACING_HUGE, spacingXLarge, SECTION_HEIGHT, sectionTitleHeight;
	public static int spacingXXLarge, lineHeight;

	// Component sizes
	public static int CHECK_BOX_SIZE, avatarSize, LOGO_SIZE, ICON_SIZE, PIC_CODE_WIDTH, shortBoxWidth,
			boxWidth, menuItemHeight, SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT, CHART_HEIGHT, FORM_SIZE,
			BLOCK_SIZE, BLOCK_SIZE_LARGE, BASE_UNIT, ADV_WIDTH, ADV_HEIGHT;

	static {
		scale(480, 800, 1f);
	}

	/**
	 * Reads the display of the activity StartView set on ImageLoader (else the SDK's context) and
	 * rescales. The scale is StartView.sDpi, which StartView sets just before it calls this
	 * (densityDpi / 240, 0.7 of it in its compact mode); without StartView it is densityDpi / 240.
	 * Safe to call again, e.g. after a rotation: nothing compounds.
	 */
	public static void init() {
		Context ctx = ImageLoader.sActivity != null ? ImageLoader.sActivity : SdkBase.getAppContext();
		DisplayMetrics dm = (ctx != null ? ctx.getResources() : Resources.getSystem()).getDisplayMetrics();
		scale(dm.widthPixels, dm.heightPixels,
				ImageLoader.sActivity != null ? StartView.sDpi : dm.densityDpi / 240f);
	}

	private static int px(float size) {
		return Math.max(1, (int) (size * sDpi));
	}

	private static void scale(int width, int height, float dpi) {
		sDpi = dpi;
		UiConstants.sDpi = dpi;
		UiConstants.init();
		CORNER_RADIUS = ROUND_ALL_CORNERS = UiConstants.ROUND_ALL_CORNERS;
		SCREEN_WIDTH = BASE_WIDTH = screenWidth = width;
		SCREEN_HEIGHT = BASE_HEIGHT = height;
		contentWidth = (int) (width * 0.8f);
		int shortSide = Math.min(width, height);

		SPACING_TINY = SPACE_TINY = spacingTiny = EDGE_OFFSET = DIVIDER_SIZE = HEADER_SPACING
				= SEPARATOR_SIZE = DIVIDER_WIDTH = px(2);
		SPACING_XS = PADDING_XS = SPACING = px(3);
		SPACING_SMALL = SPACE_SMALL = spacingSmall = SPACING_S = PADDING_S = GAP_SMALL = paddingSmall
				= ITEM_SPACING = TOGGLE_PADDING = LINK_ROW_PADDING = editPadding = buttonTopMargin
				= spacingExtra = px(5);
		SPACING_NORMAL = SPACE_NORMAL = spacingNormal = paddingNormal = DIALOG_PADDING = dialogPadding
				= headerMargin = px(8);
		SPACING_MEDIUM = SPACE_MEDIUM = spacingMedium = SPACING_M = PADDING_M = GAP_MEDIUM = paddingMedium
				= SPACING_UNIT = CONTENT_PADDING = SECTION_PADDING = TITLE_PADDING = SPACING_VERTICAL
				= SPACING_BOTTOM = VERTICAL_SPACING = buttonMargin = paddingVertical = VO = px(10);
		SPACING_LARGE = SPACE_LARGE = SPACING_L = PADDING_L = PADDING_LARGE = GAP_LARGE = paddingLarge
				= SIDE_PADDING = TOP_PADDING = SPACING_HORIZONTAL = margin = px(15);
		SPACING_XLARGE = SPACING_XL = PADDING_XL = PADDING_XLARGE = GAP_XLARGE = spacingLarge = PADDING
				= BLOCK_OFFSET = BASE_OFFSET = formIndent = VM = px(20);
		SPACING_HUGE = spacingXLarge = SECTION_HEIGHT = sectionTitleHeight = px(30);
		spacingXXLarge = lineHeight = px(40);

		CHECK_BOX_SIZE = px(24);
		avatarSize = LOGO_SIZE = px(60);
		ICON_SIZE = px(72);
		PIC_CODE_WIDTH = px(90);
		// Five card-password boxes fit across a portrait screen 320 dp wide.
		shortBoxWidth = boxWidth = px(75);
		// A centre menu item: its 40 dp icon over its label.
		menuItemHeight = px(130);
		SCREENSHOT_WIDTH = px(160);
		SCREENSHOT_HEIGHT = CHART_HEIGHT = px(240);
		// The exchange-code form holds a field half the screen wide, the captcha and its refresh icon.
		FORM_SIZE = px(420);
		// Dialog-sized blocks follow the short side of the screen, so the dialogs built from them
		// (4 blocks and two side paddings wide in AnnounceView) fit either orientation.
		BLOCK_SIZE = BASE_UNIT = shortSide / 5;
		BLOCK_SIZE_LARGE = BLOCK_SIZE * 3 / 2;
		ADV_WIDTH = shortSide * 3 / 4;
		ADV_HEIGHT = ADV_WIDTH / 4;
	}
}
