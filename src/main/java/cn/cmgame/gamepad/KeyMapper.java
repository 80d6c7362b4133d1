package cn.cmgame.gamepad;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.cmgame.gamepad.api.KeyState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

	/** Keys whose touch is down, and where each touches: x, y and its pointer id. */
	private static final Map<Integer, int[]> points = new LinkedHashMap<Integer, int[]>();
	/** When the first of the current touches went down. */
	private static long downTime;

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
			boolean down = key.getKeyState() == 1, was = points.containsKey(code);
			if (stick) {
				float scale = m.getSize() >= 0.5f && m.getSize() <= 2f ? m.getSize() : 1f;
				float r = scale * (code == KeyEvent.KEYCODE_BUTTON_THUMBL
						? KeyValueSettingView.getRadiusLeft() : KeyValueSettingView.getRadiusRight());
				dx = (int) ((key.getXOffset() - KeyState.NO_MOVE) * r / KeyState.NO_MOVE);
				dy = (int) ((key.getYOffset() - KeyState.NO_MOVE) * r / KeyState.NO_MOVE);
				down |= key.getXOffset() != KeyState.NO_MOVE || key.getYOffset() != KeyState.NO_MOVE;
			}
			if (down && !was) {
				points.put(code, new int[] { m.getX(), m.getY(), keyMappings.indexOf(m) });
				touchAll(activity, MotionEvent.ACTION_DOWN, code);
			}
			if (down && stick) {
				int[] p = points.get(code);
				p[0] = m.getX() + dx;
				p[1] = m.getY() + dy;
				touchAll(activity, MotionEvent.ACTION_MOVE, code);
			}
			if (!down && was) {
				int[] p = points.get(code);
				p[0] = m.getX();
				p[1] = m.getY();
				touchAll(activity, MotionEvent.ACTION_UP, code);
				points.remove(code);
			}
		}
	}

	private static void touchAll(Activity activity, int action, int code) {
		long now = SystemClock.uptimeMillis();
		int count = points.size(), index = 0, i = 0;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (Map.Entry<Integer, int[]> e : points.entrySet()) {
			if (e.getKey() == code) {
				index = i;
			}
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = e.getValue()[2];
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = e.getValue()[0];
			coords[i].y = e.getValue()[1];
			coords[i].pressure = 1f;
			coords[i].size = 1f;
			i++;
		}
		if (action == MotionEvent.ACTION_DOWN && count == 1) {
			downTime = now;
		} else if (action == MotionEvent.ACTION_DOWN) {
			action = MotionEvent.ACTION_POINTER_DOWN | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		} else if (action == MotionEvent.ACTION_UP && count > 1) {
			action = MotionEvent.ACTION_POINTER_UP | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	static void touch(Activity activity, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
