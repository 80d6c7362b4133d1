package cn.cmgame.sdk.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 解析后的数据树（XML元素或JSON对象）：每个节点有名字、文本值和按文档顺序排列的子节点。
 * 按名字查找时先广度优先搜索子孙节点，取第一个同名节点；都没有而自身同名时取自身。
 * 作为Map时是叶子节点的名字到文本值的扁平视图（同名取get找到的那个），put即set。
 * equals/hashCode仍按对象本身：内容相同的两个节点是两条数据。
 */
public class DataMap extends AbstractMap<String, String> {
	final String tag;
	String value;
	final List<DataMap> children = new ArrayList<DataMap>();

	public DataMap(String tag) {
		this(tag, "");
	}

	public DataMap(String tag, String value) {
		this.tag = tag == null ? "" : tag;
		this.value = value;
	}

	public DataMap getChild(String key) {
		LinkedList<DataMap> queue = new LinkedList<DataMap>(children);
		while (!queue.isEmpty()) {
			DataMap node = queue.removeFirst();
			if (node.tag.equals(key)) {
				return node;
			}
			queue.addAll(node.children);
		}
		return tag.equals(key) ? this : null;
	}

	public DataMap getMap(String key) {
		return getChild(key);
	}

	public DataMap getNode(String key) {
		return getChild(key);
	}

	public DataMap getValue(String key) {
		return getChild(key);
	}

	/**
	 * 节点的文本值，找不到时为null
	 */
	@Override
	public String get(Object key) {
		DataMap node = getChild(String.valueOf(key));
		return node == null ? null : node.value;
	}

	/**
	 * 替换同名的直接子节点的值，没有时添加一个叶子节点
	 */
	public void set(String key, Object value) {
		String text = value == null ? null : value.toString();
		for (DataMap child : children) {
			if (child.tag.equals(key)) {
				child.value = text;
				return;
			}
		}
		children.add(new DataMap(key, text));
	}

	@Override
	public String put(String key, String value) {
		String old = get(key);
		set(key, value);
		return old;
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		Map<String, String> leaves = new LinkedHashMap<String, String>();
		Set<String> seen = new HashSet<String>();
		LinkedList<DataMap> queue = new LinkedList<DataMap>(children);
		while (!queue.isEmpty()) {
			DataMap node = queue.removeFirst();
			if (seen.add(node.tag) && node.isLeaf()) {
				leaves.put(node.tag, node.value);
			}
			queue.addAll(node.children);
		}
		return Collections.unmodifiableMap(leaves).entrySet();
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public List<DataMap> getChildren() {
		return new ArrayList<DataMap>(children);
	}

	public List<DataMap> getItems() {
		return getChildren();
	}

	public List<DataMap> getList() {
		return getChildren();
	}

	public List<DataMap> getMapList() {
		return getChildren();
	}

	public List<DataMap> toList() {
		return getChildren();
	}

	@Override
	public String toString() {
		return XmlUtil.toXml(this, false);
	}
}
