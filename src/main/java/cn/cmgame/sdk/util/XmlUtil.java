/*
 * Converts between XML text and a DataMap tree. parse walks pull-parser events while keeping a
 * stack of open elements, so each text event lands on the element it belongs to. toXml rebuilds
 * tags depth-first through the recursive write.
 */
package cn.cmgame.sdk.util;

import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.LinkedList;

/**
 * XML文本与DataMap互转：根元素即返回的DataMap，属性不读取
 */
public class XmlUtil {

	/**
	 * 空串或不合法的XML返回null
	 */
	public static DataMap parse(String xml) {
		if (TextUtils.isEmpty(xml)) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// The innermost open element is always last in the stack. The first start tag becomes
			// the root, and each later one joins the children of the element open at that moment.
			// Example: <a><b>x</b><c>y</c></a> gives a root a with children b holding x and c
			// holding y.
			LinkedList<DataMap> stack = new LinkedList<DataMap>();
			DataMap root = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					DataMap node = new DataMap(parser.getName(), "");
					if (stack.isEmpty()) {
						root = node;
					} else {
						stack.getLast().children.add(node);
					}
					stack.add(node);
				} else if (event == XmlPullParser.TEXT && !stack.isEmpty()) {
					// Text events are concatenated, so text split over several events stays whole.
					// Text seen while no element is open is skipped.
					stack.getLast().value += parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					DataMap node = stack.removeLast();
					// Text gathered by a non-leaf node, such as indentation between its child
					// tags, is cleared, so only leaves carry a value.
					if (!node.isLeaf()) {
						node.value = "";
					}
				}
			}
			return root;
		} catch (Exception e) {
			Logger.log("XmlUtil", "parse failed: " + e);
			return null;
		}
	}

	/**
	 * withDeclaration adds the &lt;?xml?&gt; line. A nameless node is written as "root".
	 */
	public static String toXml(DataMap map, boolean withDeclaration) {
		if (map == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (withDeclaration) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		write(map, sb);
		return sb.toString();
	}

	private static void write(DataMap node, StringBuilder sb) {
		String name = TextUtils.isEmpty(node.tag) ? "root" : node.tag;
		sb.append('<').append(name).append('>');
		if (node.isLeaf()) {
			// Leaf text is escaped with htmlEncode, so a leaf n holding a<b is written as
			// <n>a&lt;b</n>, and a null value gives an empty element. A non-leaf's own value is
			// never written; only its children are.
			sb.append(TextUtils.htmlEncode(node.value == null ? "" : node.value));
		} else {
			for (DataMap child : node.children) {
				write(child, sb);
			}
		}
		sb.append("</").append(name).append('>');
	}
}
