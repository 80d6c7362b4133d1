package cn.cmgame.gamepad;

import android.content.Context;
import android.text.TextUtils;

import cn.cmgame.common.SdkBase;
import cn.cmgame.gamepad.manager.GamepadManager;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.PrefUtil;

/**
 * Keeps each key's mapping in the SDK's preferences, one entry "x,y,size" per key code.
 */
public class KeyMappingStore {

	private static final String TAG = "KeyMappingStore";
	private static final String KEY_PREFIX = "gamepad_key_";

	/** Returns null when nothing was saved for the key. */
	public static KeyMapping loadMapping(int keyCode) {
		String value = PrefUtil.getString(getContext(), KEY_PREFIX + keyCode);
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			String[] parts = value.split(",");
			KeyMapping mapping = new KeyMapping();
			mapping.setKeyCode(keyCode);
			mapping.setX(Integer.parseInt(parts[0]));
			mapping.setY(Integer.parseInt(parts[1]));
			mapping.setSize(Float.parseFloat(parts[2]));
			return mapping;
		} catch (Exception e) {
			Logger.log(TAG, "bad mapping for key " + keyCode + ": " + value);
			return null;
		}
	}

	public static void saveMapping(KeyMapping mapping) {
		PrefUtil.putString(getContext(), KEY_PREFIX + mapping.getKeyCode(),
				mapping.getX() + "," + mapping.getY() + "," + mapping.getSize());
	}

	/** The SDK's context, or the gamepad's when the SDK was not initialised. */
	private static Context getContext() {
		return SdkBase.getAppContext() != null ? SdkBase.getAppContext() : GamepadManager.getContext();
	}
}
