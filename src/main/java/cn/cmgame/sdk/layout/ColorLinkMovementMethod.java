/*
 * Movement method for TextViews that recolors a ClickableSpan while it is touched and fires its
 * click on release. The static getters build one shared instance lazily. onTouchEvent turns each
 * touch into a text offset and lays ForegroundColorSpans over the touched link. It also remembers
 * the pressed span, so a release or cancel away from any link can put the normal color back.
 */
package cn.cmgame.sdk.layout;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ColorLinkMovementMethod extends LinkMovementMethod {

    /**
     * Shared by all three getters. It is created on the first call with that call's colors and
     * returned unchanged after that.
     */
    private static ColorLinkMovementMethod instance;

    int pressColor = UiConstants.HIGHLIGHT_COLOR;
    int normalColor = UiConstants.PRIMARY_COLOR;

    /**
     * Set on ACTION_DOWN over a link. It is read when the finger lifts or the gesture cancels away
     * from every link, to recolor that range.
     */
    private ForegroundColorSpan pressedSpan;

    public ColorLinkMovementMethod(int pressColor, int normalColor) {
        super();
        this.pressColor = pressColor;
        this.normalColor = normalColor;
    }

    public static MovementMethod getInstance() {
        return getInstanceWithColors(UiConstants.HIGHLIGHT_COLOR, UiConstants.PRIMARY_COLOR);
    }

    public static MovementMethod getInstanceWithColor(int normalColor) {
        return getInstanceWithColors(UiConstants.HIGHLIGHT_COLOR, normalColor);
    }

    public static MovementMethod getInstanceWithColors(int pressColor, int normalColor) {
        if (instance == null) {
            instance = new ColorLinkMovementMethod(pressColor, normalColor);
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Subtracting padding and adding scroll turns view coordinates into layout coordinates. A
        // touch at x 50 with 10 px left padding and scrollX 5 gives 45.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-length query returns the spans covering that offset, and only the first one found
        // is acted on.
        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

        if (link.length != 0) {
            int start = buffer.getSpanStart(link[0]);
            int end = buffer.getSpanEnd(link[0]);

            if (action == MotionEvent.ACTION_UP) {
                // A release over the link restores the normal color and clears the selection
                // before onClick runs.
                buffer.setSpan(new ForegroundColorSpan(normalColor), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Selection.removeSelection(buffer);
                link[0].onClick(widget);
            } else if (action == MotionEvent.ACTION_DOWN) {

                Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                        buffer.getSpanEnd(link[0]));
                // Kept in the field so that a later release off the link can still find the
                // pressed range.
                pressedSpan = new ForegroundColorSpan(pressColor);
                buffer.setSpan(pressedSpan, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                buffer.setSpan(new ForegroundColorSpan(normalColor), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Selection.removeSelection(buffer);
            } else {
                Selection.removeSelection(buffer);
            }
            // Every action over a link is consumed, moves included.
            return true;
        } else {
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    && pressedSpan != null && buffer.getSpanStart(pressedSpan) >= 0) {
                buffer.setSpan(new ForegroundColorSpan(normalColor), buffer.getSpanStart(pressedSpan),
                        buffer.getSpanEnd(pressedSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pressedSpan = null;
            }
            Selection.removeSelection(buffer);
            // Touches that miss every link go to Touch, so the text can still scroll.
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
