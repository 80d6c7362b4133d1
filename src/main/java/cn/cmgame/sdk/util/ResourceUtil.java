package cn.cmgame.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import cn.cmgame.common.SdkBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 按名字查找应用的资源，并读取游戏的配置文件 assets/gc_config.properties。
 * 同名的Java系统属性优先于配置文件中的值。
 */
public class ResourceUtil {
	private static final String TAG = "ResourceUtil";
	private static final String CONFIG_FILE = "gc_config.properties";
	private static Context sContext;
	private static Properties sConfig;

	public static void init(Activity activity) {
		sContext = activity.getApplicationContext();
	}

	private static Context context() {
		return sContext != null ? sContext : SdkBase.getAppContext();
	}

	/**
	 * Loads the file once: through the Context's assets when one is known, else through the
	 * class loader (the assets folder is on the class path under assets/, as in an APK).
	 */
	private static synchronized Properties config() {
		if (sConfig == null) {
			Properties props = new Properties();
			InputStream in = null;
			try {
				Context ctx = context();
				try {
					in = ctx == null ? null : ctx.getAssets().open(CONFIG_FILE);
				} catch (IOException e) {
					Logger.log(TAG, "config not in the context's assets: " + e);
				}
				if (in == null) {
					in = ResourceUtil.class.getClassLoader().getResourceAsStream("assets/" + CONFIG_FILE);
				}
				if (in != null) {
					props.load(new InputStreamReader(in, "UTF-8"));
				}
			} catch (Exception e) {
				Logger.log(TAG, "config not loaded: " + e);
			} finally {
				FileUtil.close(in);
			}
			sConfig = props;
		}
		return sConfig;
	}

	/**
	 * 配置项的值，未配置时为null
	 */
	public static String getConfig(String key) {
		String value = System.getProperty(key);
		return value != null ? value : config().getProperty(key);
	}

	/**
	 * 全部配置项
	 */
	public static Map<String, String> getConfigMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : config().stringPropertyNames()) {
			map.put(key, getConfig(key));
		}
		return map;
	}

	private static int getId(String name, String type) {
		Context ctx = context();
		return (ctx == null || name == null) ? 0 : ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public static int getDrawableId(String name) {
		return getId(name, "drawable");
	}

	public static int getStringId(String name) {
		return getId(name, "string");
	}

	public static int getLayoutId(String name) {
		return getId(name, "layout");
	}

	public static int getViewId(String name) {
		return getId(name, "id");
	}

	public static int getStyleId(String name) {
		return getId(name, "style");
	}

	/**
	 * 字符串资源，不存在时为空串
	 */
	public static String getString(String name) {
		int id = getStringId(name);
		return id == 0 ? "" : context().getString(id);
	}

	/**
	 * 图片资源，不存在时为null
	 */
	public static Drawable getDrawable(String name) {
		int id = getDrawableId(name);
		return id == 0 ? null : context().getResources().getDrawable(id);
	}
}
