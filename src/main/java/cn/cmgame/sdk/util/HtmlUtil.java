package cn.cmgame.sdk.util;

import android.text.TextUtils;

/**
 * 生成供Html.fromHtml显示的彩色文字
 */
public class HtmlUtil {

	public static String buildColoredText(String text, String color, boolean bold, boolean underline) {
		String html = TextUtils.htmlEncode(text == null ? "" : text);
		if (bold) {
			html = "<b>" + html + "</b>";
		}
		if (underline) {
			html = "<u>" + html + "</u>";
		}
		return "<font color=\"" + color + "\">" + html + "</font>";
	}
}
