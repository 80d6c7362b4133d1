/*
 * Builds ShapeDrawables that paint a filled shape and then a stroked outline, and turns integer
 * preset codes into fixed choices of shape, fill, stroke color and width. The constructor prepares
 * two paints, and onDraw uses them in turn on every draw: it fills first, then strokes on a canvas
 * scaled one pixel inward. createPresetDrawable is the static entry point that picks the Shape and
 * the colors from UiConstants. The rounded presets read the corner arrays that UiConstants.init()
 * builds, and those arrays stay null until init has run.
 */
package cn.cmgame.sdk.layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Drawing ignores the Paint that ShapeDrawable passes to onDraw and uses only the two paints built
 * in the constructor, so changing getPaint() after construction does not change what is drawn.
 */
public class BorderedShapeDrawable extends ShapeDrawable {

    /**
     * Copy of the drawable's default paint with the fill color set. A color of 0 is fully
     * transparent, and the presets use it for shapes that show only an outline.
     */
    private Paint fillPaint;

    /**
     * Anti-aliased, dithered stroke paint. A stroke is centred on the shape edge, so without the
     * inset in onDraw half of its width would fall outside the shape.
     */
    private Paint strokePaint;

    /**
     * strokeWidth is in pixels and is not scaled by UiConstants.sDpi here.
     */
    public BorderedShapeDrawable(Shape s, int fillColor, int strokeColor, int strokeWidth) {
        super(s);
        // Copying keeps the flags ShapeDrawable set on its own paint and leaves that paint
        // unchanged.
        fillPaint = new Paint(this.getPaint());
        fillPaint.setColor(fillColor);

        strokePaint = new Paint(new Paint(Paint.ANTI_ALIAS_FLAG));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        strokePaint.setDither(true);
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // The fill is drawn before the matrix change, so it covers the full bounds and only the
        // outline is shrunk.
        shape.draw(canvas, fillPaint);
        // Inset the border by one pixel so the stroke stays inside the clip bounds
        Matrix m = new Matrix();
        // Maps the clip rectangle onto one inset by a pixel on each side. For a 100 x 50 clip, x
        // scales by 98/100 = 0.98 and y by 48/50 = 0.96, then both shift by 1, so the right edge
        // at 100 lands at 99.
        m.setRectToRect(new RectF(0, 0, canvas.getClipBounds().right, canvas.getClipBounds().bottom),
                new RectF(1, 1, canvas.getClipBounds().right - 1, canvas.getClipBounds().bottom - 1),
                Matrix.ScaleToFit.FILL);
        // concat adds the inset to the canvas's current transform for the stroke pass that
        // follows.
        canvas.concat(m);
        shape.draw(canvas, strokePaint);
    }

    /**
     * shape preset
     */
    public static class ShapePreset {
        /**
         * Codes 0 to 25 accepted by createPresetDrawable. Each value has its own case there, and
         * the names carry no meaning beyond that mapping.
         */
        public final static int PRESET_0 = 0;
        public final static int PRESET_1 = 1;
        public final static int PRESET_2 = 2;
        public final static int PRESET_3 = 3;
        public final static int PRESET_4 = 4;
        public final static int PRESET_5 = 5;
        public final static int PRESET_6 = 6;
        public final static int PRESET_7 = 7;
        public final static int PRESET_8 = 8;
        public final static int PRESET_9 = 9;
        public final static int PRESET_10 = 10;
        public final static int PRESET_11 = 11;
        public final static int PRESET_12 = 12;
        public final static int PRESET_13 = 13;
        public final static int PRESET_14 = 14;
        public final static int PRESET_15 = 15;
        public final static int PRESET_16 = 16;
        public final static int PRESET_17 = 17;
        public final static int PRESET_18 = 18;
        public final static int PRESET_19 = 19;
        public final static int PRESET_20 = 20;
        public final static int PRESET_21 = 21;
        public final static int PRESET_22 = 22;
        public final static int PRESET_23 = 23;
        public final static int PRESET_24 = 24;
        public final static int PRESET_25 = 25;
    }

    /**
     * Returns a new drawable on each call, so each caller can size its own. Any code outside 0 to
     * 25 reaches default, and null is returned.
     */
    public static ShapeDrawable createPresetDrawable(int preset) {
        ShapeDrawable shapeDrawable = null;
        switch (preset) {
            case ShapePreset.PRESET_2:
                // Plain rectangle with fill color 0, so only the primary-color border shows.
                shapeDrawable = new BorderedShapeDrawable(new RectShape(), 0, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_11:
                // Rounded rectangle with a transparent fill and a gray outline. Preset 12 below
                // uses the same outline over a navy fill.
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null),
                        0, Color.GRAY, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_12:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null),
                        UiConstants.NAVY_COLOR, Color.GRAY, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_13:
                // Fill and stroke share one color here, which gives a solid shape with no visible
                // border. Presets 6, 7, 8, 10, 14 to 18 use the same pattern.
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null),
                        UiConstants.BURNT_ORANGE_COLOR, UiConstants.BURNT_ORANGE_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_0:
                shapeDrawable = new BorderedShapeDrawable(new RectShape(), UiConstants.DEFAULT_FILL_COLOR, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_1:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), UiConstants.DEFAULT_FILL_COLOR, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_5:
                // ROUND_TOP_CORNERS rounds only the top-left and top-right corners, and the bottom
                // edge stays square.
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_TOP_CORNERS, null, null), UiConstants.DEFAULT_FILL_COLOR, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_17:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_TOP_CORNERS, null, null), UiConstants.OLIVE_GREEN_COLOR, UiConstants.OLIVE_GREEN_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_20:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_TOP_CORNERS, null, null), 0, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_22:
                // ROUND_BOTTOM_CORNERS is the mirror case: only the two bottom corners are
                // rounded.
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_BOTTOM_CORNERS, null, null), UiConstants.DEFAULT_FILL_COLOR, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_3:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), 0, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_21:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_BOTTOM_CORNERS, null, null), 0, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_6:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_BOTTOM_CORNERS, null, null), UiConstants.AMBER_COLOR, UiConstants.AMBER_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_18:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_BOTTOM_CORNERS, null, null), UiConstants.DARK_AMBER_COLOR, UiConstants.DARK_AMBER_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_7:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), UiConstants.AMBER_COLOR, UiConstants.AMBER_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_16:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), UiConstants.DARK_AMBER_COLOR, UiConstants.DARK_AMBER_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_15:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), UiConstants.OLIVE_GREEN_COLOR, UiConstants.OLIVE_GREEN_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_14:
                shapeDrawable = new BorderedShapeDrawable(new RectShape(), UiConstants.OLIVE_GREEN_COLOR, UiConstants.OLIVE_GREEN_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_4:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), 0, Color.LTGRAY, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_10:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), UiConstants.ORANGE_COLOR, UiConstants.ORANGE_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_8:
                shapeDrawable = new BorderedShapeDrawable(new RectShape(), Color.LTGRAY, Color.LTGRAY, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_9:
                // The only preset with a 1-pixel stroke instead of BORDER_SIZE (2). It draws a
                // LIGHT_GRAY outline over a LIGHTER_GRAY fill.
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), UiConstants.LIGHTER_GRAY, UiConstants.LIGHT_GRAY, 1);
                break;
            case ShapePreset.PRESET_19:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_ALL_CORNERS, null, null), UiConstants.PALE_GREEN_COLOR, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_23:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_TOP_CORNERS, null, null), UiConstants.PALE_GREEN_COLOR, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_24:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_BOTTOM_CORNERS, null, null), UiConstants.PALE_GREEN_COLOR, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            case ShapePreset.PRESET_25:
                shapeDrawable = new BorderedShapeDrawable(new RoundRectShape(UiConstants.ROUND_BOTTOM_CORNERS, null, null), UiConstants.OLIVE_GREEN_COLOR, UiConstants.PRIMARY_COLOR, UiConstants.BORDER_SIZE);
                break;
            // Unknown codes leave shapeDrawable null.
            default:
                break;
        }

        return shapeDrawable;
    }
}
