package cn.cmgame.gamepad;

import cn.cmgame.gamepad.api.KeyState;

/**
 * A game controller as the SDK's screens see it: the code it pays with, and a listener that takes
 * its key states over while it is set (GamepadView while the pad types a payment password).
 */
public abstract class Controller {

	protected KeyListener keyListener;

	public interface KeyListener {
		/** Called on the main thread with the keys of one report. */
		void onKeyStates(KeyState[] keys);
	}

	/** The code the game hall binds the pad to this phone with, null when there is none. */
	public abstract String getDeviceCode();

	/** null hands the keys back to the game. */
	public void setKeyListener(KeyListener listener) {
		keyListener = listener;
	}
}
