package cn.cmgame.sdk.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

/**
 * JSON文本与DataMap互转。对象的每个键是一个子节点，数组的每个元素是一个同名子节点，
 * 数字和布尔值转为文本。toJson按同样规则写回（同名子节点写成数组），parse(toJson(m, true))还原m
 */
public class JsonUtil {

	/**
	 * Returns a nameless root holding the top-level keys; null for empty or invalid text.
	 */
	public static DataMap parse(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			DataMap root = new DataMap("");
			add(root, "", new JSONTokener(json).nextValue(), true);
			return root;
		} catch (Exception e) {
			Logger.log("JsonUtil", "parse failed: " + e);
			return null;
		}
	}

	private static void add(DataMap parent, String key, Object value, boolean isRoot) throws Exception {
		DataMap node = isRoot ? parent : new DataMap(key, "");
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String k = it.next();
				add(node, k, obj.get(k), false);
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				add(isRoot ? node : parent, key, array.get(i), false);
			}
			return;
		} else {
			node.value = value == JSONObject.NULL ? "" : String.valueOf(value);
		}
		if (!isRoot) {
			parent.children.add(node);
		}
	}

	/**
	 * withRoot wraps the result as {"name": ...}, so parse() finds the node again by its name.
	 */
	public static String toJson(DataMap map, boolean withRoot) {
		if (map == null) {
			return null;
		}
		try {
			Object body = toValue(map);
			if (withRoot) {
				return new JSONObject().put(map.tag, body).toString();
			}
			return body instanceof String ? JSONObject.quote((String) body) : body.toString();
		} catch (Exception e) {
			Logger.log("JsonUtil", "toJson failed: " + e);
			return null;
		}
	}

	private static Object toValue(DataMap node) throws Exception {
		if (node.isLeaf()) {
			return node.value == null ? "" : node.value;
		}
		JSONObject obj = new JSONObject();
		for (DataMap child : node.children) {
			if (obj.has(child.tag)) {
				continue;
			}
			JSONArray same = new JSONArray();
			for (DataMap c : node.children) {
				if (c.tag.equals(child.tag)) {
					same.put(toValue(c));
				}
			}
			obj.put(child.tag, same.length() == 1 ? same.get(0) : same);
		}
		return obj;
	}
}
