/*
 * URL span that draws its text underlined in a chosen color, by default UiConstants.PRIMARY_COLOR.
 * The press color is stored and returned by getPressColor but is not used in drawing here.
 */
package cn.cmgame.sdk.layout;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class ColorUrlSpan extends URLSpan {

    int pressColor = UiConstants.HIGHLIGHT_COLOR;
    int normalColor = UiConstants.PRIMARY_COLOR;

    public ColorUrlSpan(String url) {
        super(url);
    }

    public ColorUrlSpan(String url, int color) {
        super(url);
        this.normalColor = color;
    }

    public ColorUrlSpan(String url, int pressColor, int normalColor) {
        super(url);
        this.pressColor = pressColor;
        this.normalColor = normalColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(normalColor);
        ds.setUnderlineText(true);
    }

    /**
     * Length of the URL string, not of the text the span covers.
     */
    public int length() {
        return getURL().length();
    }

    public int getPressColor() {
        return pressColor;
    }

    public int getNormalColor() {
        return normalColor;
    }

}
