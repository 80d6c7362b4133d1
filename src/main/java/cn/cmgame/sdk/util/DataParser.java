package cn.cmgame.sdk.util;

/**
 * XML解析，实现见XmlUtil
 */
public class DataParser {

	public static DataMap parse(String xml) {
		return XmlUtil.parse(xml);
	}
}
