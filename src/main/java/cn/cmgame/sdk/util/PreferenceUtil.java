package cn.cmgame.sdk.util;

/**
 * 更新模块使用的名字，与PrefUtil读写同一个配置文件
 */
public class PreferenceUtil extends PrefUtil {
}
