/*
 * Shared colors, sizes and corner radii for the layout package. The spacings and the corner radius
 * are mutable statics that init() scales by sDpi from their base values. The three corner arrays
 * exist only after init() has run, and init reads sDpi, so sDpi has to be assigned first.
 */
package cn.cmgame.sdk.layout;

import android.graphics.Color;

public class UiConstants {

    public final static int PRIMARY_COLOR = Color.parseColor("#8fc31f");

    public final static int DEFAULT_FILL_COLOR = PRIMARY_COLOR;

    public final static int HIGHLIGHT_COLOR = Color.parseColor("#00eeaa");

    public final static int LIGHT_GRAY = Color.parseColor("#E5E5E5");

    public final static int MEDIUM_GRAY = Color.parseColor("#D5D5D5");

    public final static int LIGHTER_GRAY = Color.parseColor("#F7F7F7");

    public final static int AMBER_COLOR = Color.parseColor("#f8b62d");

    public final static int DARK_AMBER_COLOR = Color.parseColor("#eba006");

    public final static int NAVY_COLOR = Color.parseColor("#082a44");

    public final static int ORANGE_COLOR = Color.parseColor("#ff8500");

    public final static int BURNT_ORANGE_COLOR = Color.parseColor("#da7201");

    public final static int OLIVE_GREEN_COLOR = Color.parseColor("#7eb40b");

    public final static int PALE_GREEN_COLOR = Color.parseColor("#e2ffa4");

    public final static int BORDER_SIZE = 2;

    /**
     * Scale factor read by init(). The default of 1 leaves every scaled size at its base value.
     */
    public static float sDpi = 1;

    public static int FONT_SIZE_12 = 12;

    public static int FONT_SIZE_14 = 14;

    public static int FONT_SIZE_15 = 15;

    public static int FONT_SIZE_16 = 16;

    public static int FONT_SIZE_18 = 18;

    public static int FONT_SIZE_20 = 20;

    public static int FONT_SIZE_24 = 24;

    public static int FONT_SIZE_25 = 25;

    public static int FONT_SIZE_28 = 28;

    public static int BASE_WIDTH = 480;

    public static int BASE_HEIGHT = 800;

    public static float CORNER_RADIUS = 6;

    /**
     * Eight radii as x/y pairs for top-left, top-right, bottom-right and bottom-left, the order
     * RoundRectShape takes. Null until init() runs.
     */
    public static float[] ROUND_ALL_CORNERS;

    public static float[] ROUND_TOP_CORNERS;

    public static float[] ROUND_BOTTOM_CORNERS;

    public static int SPACING_TINY = 2;

    public static int SPACING_SMALL = 5;

    public static int SPACING_MEDIUM = 10;

    public static int SPACING_LARGE = 15;

    public static int SPACING_XLARGE = 20;

    public static int SPACING_HUGE = 30;

    /**
     * Scales the spacings and the corner radius by sDpi and rebuilds the corner arrays.
     */
    public static void init() {
        // Resetting first makes repeated init() calls scale from the base values instead of
        // compounding.
        restore();
        // Each cast truncates. With sDpi 1.5, SPACING_SMALL 5 becomes 7 and SPACING_HUGE 30
        // becomes 45.
        SPACING_TINY = (int) (SPACING_TINY * sDpi);
        SPACING_SMALL = (int) (SPACING_SMALL * sDpi);
        SPACING_MEDIUM = (int) (SPACING_MEDIUM * sDpi);
        SPACING_LARGE = (int) (SPACING_LARGE * sDpi);
        SPACING_XLARGE = (int) (SPACING_XLARGE * sDpi);
        SPACING_HUGE = (int) (SPACING_HUGE * sDpi);
        // The radius stays a float and is not truncated, so with sDpi 1.5 it becomes 6 * 1.5 =
        // 9.0.
        CORNER_RADIUS *= sDpi;
        ROUND_ALL_CORNERS = new float[]{CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS,
                CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS};
        ROUND_TOP_CORNERS = new float[]{CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS,
                0, 0, 0, 0};
        ROUND_BOTTOM_CORNERS = new float[]{0, 0, 0, 0, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS,
                CORNER_RADIUS};
    }

    /**
     * Resets only the spacings and the radius. The corner arrays keep their last scaled values
     * until init() rebuilds them, and the font and base sizes are not touched.
     */
    public static void restore() {
        SPACING_TINY = 2;
        SPACING_SMALL = 5;
        SPACING_MEDIUM = 10;
        SPACING_LARGE = 15;
        SPACING_XLARGE = 20;
        SPACING_HUGE = 30;
        CORNER_RADIUS = 6f;
    }

    public enum Alignment {
        ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER, ALIGN_ENDS_BOTH, ALIGN_SPREAD
    }
}
