package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the gamepad hardware, which on a phone the game hall app pairs and relays. A plain
 * in-process pad: tests and the start command plug it in, press and release its keys, move its
 * sticks, drain its battery and unplug it; GamepadController finds, opens and listens to it.
 * Each change is reported in the text form that KeyState.getKeysFromString reads:
 * "keyCode,state,x,y" (state 1 down, 0 up; stick x and y 0 to 255, 128 centre).
 */
public class GamepadDevice {

	/** What an opened pad tells its controller. Called on the thread that drives the pad. */
	public interface Listener {
		void onKeys(String report);
		void onBattery(int level);
		void onLost();
	}

	public static final int CENTRE = 128;

	private static final List<GamepadDevice> inRange = new CopyOnWriteArrayList<GamepadDevice>();

	private final String id;
	private final String payCode;
	private int battery;
	private Listener listener;
	/** Stick positions by key code, {x, y}. */
	private final Map<Integer, int[]> sticks = new HashMap<Integer, int[]>();
	private final Set<Integer> down = new HashSet<Integer>();

	/** payCode is the code the game hall binds the pad to this phone with; null when unbound. */
	public GamepadDevice(String id, String payCode, int battery) {
		this.id = id;
		this.payCode = payCode;
		this.battery = battery;
	}

	/** The pads in range, in the order they were plugged in. */
	public static List<GamepadDevice> found() {
		return new ArrayList<GamepadDevice>(inRange);
	}

	public static void unplugAll() {
		for (GamepadDevice d : inRange) {
			d.unplug();
		}
	}

	public GamepadDevice plugIn() {
		if (!inRange.contains(this)) {
			inRange.add(this);
		}
		return this;
	}

	/** Takes the pad out of range; an open connection is lost. */
	public void unplug() {
		inRange.remove(this);
		Listener l = listener;
		listener = null;
		if (l != null) {
			l.onLost();
		}
	}

	/** A pad out of range or with a flat battery does not answer. */
	public boolean open(Listener l) {
		if (!inRange.contains(this) || battery <= 0) {
			return false;
		}
		listener = l;
		return true;
	}

	public void close() {
		listener = null;
	}

	public boolean isOpen() {
		return listener != null;
	}

	public void press(int keyCode) {
		down.add(keyCode);
		report(keyCode);
	}

	public void release(int keyCode) {
		down.remove(keyCode);
		report(keyCode);
	}

	/** Moves a stick (KeyEvent.KEYCODE_BUTTON_THUMBL 106 or THUMBR 107) to x, y in 0 to 255. */
	public void moveStick(int keyCode, int x, int y) {
		sticks.put(keyCode, new int[] { clamp(x), clamp(y) });
		report(keyCode);
	}

	public void setBattery(int level) {
		battery = level;
		Listener l = listener;
		if (l != null) {
			l.onBattery(level);
		}
	}

	public String getId() {
		return id;
	}

	public String getPayCode() {
		return payCode;
	}

	public int getBattery() {
		return battery;
	}

	private void report(int keyCode) {
		int[] xy = sticks.containsKey(keyCode) ? sticks.get(keyCode) : new int[] { CENTRE, CENTRE };
		Listener l = listener;
		if (l != null) {
			l.onKeys(keyCode + "," + (down.contains(keyCode) ? 1 : 0) + "," + xy[0] + "," + xy[1]);
		}
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}
}
