package cn.cmgame.gamepad;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.cmgame.gamepad.api.KeyState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns pad keys into touches on the game's screen at the places saved in the key editor, for a
 * game that takes no gamepad data itself: a key touches its icon's centre while it is down, a
 * stick drags from its icon's centre within the stick radius (scaled with the icon).
 */
public class KeyMapper {

	/** The keys the editor places, in the order of its default layout. */
	public static int[] DEFAULT_KEY_CODES = { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
			KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1,
			KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR };
	/** The saved mappings, loaded on first use; null makes the next key data load them again. */
	public static List<KeyMapping> keyMappings;
	/** Set once the game takes the key data through its own callback: no touches are made then. */
	public static boolean mappingsReset;
	/** Not 0 while the key editor is open: no touches are made then. */
	public static int mappingVersion;

	/** Keys whose touch is down. */
	private static final Set<Integer> touching = new HashSet<Integer>();

	/** The first state with this key code, or null. */
	public static KeyState findStateByCode(KeyState[] states, int keyCode) {
		if (states != null) {
			for (KeyState state : states) {
				if (state != null && state.getKeyCode() == keyCode) {
					return state;
				}
			}
		}
		return null;
	}

	static void dispatchTouches(Activity activity, KeyState[] keys) {
		if (mappingsReset || mappingVersion != 0) {
			return;
		}
		if (keyMappings == null) {
			keyMappings = new ArrayList<KeyMapping>();
			for (int code : DEFAULT_KEY_CODES) {
				KeyMapping mapping = KeyMappingStore.loadMapping(code);
				if (mapping != null) {
					keyMappings.add(mapping);
				}
			}
		}
		for (KeyMapping m : keyMappings) {
			KeyState key = findStateByCode(keys, m.getKeyCode());
			if (key == null) {
				continue;
			}
			int code = m.getKeyCode(), dx = 0, dy = 0;
			boolean stick = code == KeyEvent.KEYCODE_BUTTON_THUMBL || code == KeyEvent.KEYCODE_BUTTON_THUMBR;
			boolean down = key.getKeyState() == 1, was = touching.contains(code);
			if (stick) {
				float scale = m.getSize() >= 0.5f && m.getSize() <= 2f ? m.getSize() : 1f;
				float r = scale * (code == KeyEvent.KEYCODE_BUTTON_THUMBL
						? KeyValueSettingView.getRadiusLeft() : KeyValueSettingView.getRadiusRight());
				dx = (int) ((key.getXOffset() - KeyState.NO_MOVE) * r / KeyState.NO_MOVE);
				dy = (int) ((key.getYOffset() - KeyState.NO_MOVE) * r / KeyState.NO_MOVE);
				down |= key.getXOffset() != KeyState.NO_MOVE || key.getYOffset() != KeyState.NO_MOVE;
			}
			if (down && !was) {
				touch(activity, MotionEvent.ACTION_DOWN, m.getX(), m.getY());
				touching.add(code);
			}
			if (down && stick) {
				touch(activity, MotionEvent.ACTION_MOVE, m.getX() + dx, m.getY() + dy);
			}
			if (!down && was) {
				touch(activity, MotionEvent.ACTION_UP, m.getX(), m.getY());
				touching.remove(code);
			}
		}
	}

	static void touch(Activity activity, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
