package cn.cmgame.sdk.util;

/**
 * DataMap的本地保存格式（XML），serialize与parse互逆
 */
public class DataMapSerializer {

	public static DataMap parse(String text) {
		return XmlUtil.parse(text);
	}

	public static String serialize(DataMap map, boolean withDeclaration) {
		return XmlUtil.toXml(map, withDeclaration);
	}
}
