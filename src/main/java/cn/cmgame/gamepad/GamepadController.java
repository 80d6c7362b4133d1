package cn.cmgame.gamepad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.gamepad.api.KeyState;
import cn.cmgame.gamepad.manager.GamepadManager;
import cn.cmgame.sdk.util.Logger;

import java.util.List;

import standin.GamepadDevice;

/**
 * Connects to the pad (here the stand-in in stubs/, on a phone relayed by the game hall app) and
 * reports to GamepadManager through its handler: connection states, toasts, and each key report
 * as a KeyState[] (message 10005), which the manager hands back to onKeysReceived on its thread.
 * The pad's MODE key opens and closes the key editor, R2 shows and hides the mouse pointer; other
 * keys go to the pointer, else the key listener, else the game's callback, else the key mapping.
 */
public class GamepadController extends Controller implements GamepadDevice.Listener {

	private static final String TAG = "GamepadController";
	/** Below this battery level (percent) the low battery toast shows. */
	private static final int LOW_BATTERY = 20;
	private static final int KEY_SETTING = KeyEvent.KEYCODE_BUTTON_MODE;
	private static final int KEY_POINTER = KeyEvent.KEYCODE_BUTTON_R2;

	/** The one controller in use; a new one releases the old. */
	private static GamepadController current;

	private Context mContext;
	private GamepadDevice device;
	private boolean pointerMode = false;

	public GamepadController(Context context) {
		release();
		mContext = context;
		current = this;
	}

	/** Opens the first pad in range; with none, or one that does not answer, says so. */
	public void connect() {
		List<GamepadDevice> pads = GamepadDevice.found();
		Logger.log(TAG, "connect: " + pads.size() + " pad(s) found");
		if (pads.isEmpty()) {
			send(Gamepad.ConnectionState.CONNECT_NONE, null);
			return;
		}
		if (pads.size() > 1) {
			send(10015, null);
		}
		if (!pads.get(0).open(this)) {
			send(Gamepad.ConnectionState.CONNECT_FAIL, null);
			return;
		}
		device = pads.get(0);
		send(Gamepad.ConnectionState.CONNECTED, null);
		onBattery(device.getBattery());
	}

	@Override
	public void onKeys(String report) {
		send(10005, KeyState.getKeysFromString(report));
	}

	@Override
	public void onBattery(int level) {
		if (level < LOW_BATTERY) {
			send(10012, null);
		}
	}

	@Override
	public void onLost() {
		Logger.log(TAG, "pad lost: " + device.getId());
		device = null;
		send(Gamepad.ConnectionState.CONNECT_LOST, null);
	}

	public GamepadController getKeyHandler() {
		return this;
	}

	/** Runs on GamepadManager's handler thread. */
	public void onKeysReceived(KeyState[] keys) {
		KeyState setting = KeyMapper.findStateByCode(keys, KEY_SETTING);
		KeyState pointer = KeyMapper.findStateByCode(keys, KEY_POINTER);
		if (setting != null || pointer != null) {
			if ((setting != null ? setting : pointer).getKeyState() == 1) {
				send(setting != null ? 10011 : 10009, null);
			}
		} else if (pointerMode) {
			send(10010, keys);
		} else if (keyListener != null) {
			keyListener.onKeyStates(keys);
		} else if (GamepadManager.getGamepadCallback() != null) {
			GamepadManager.getGamepadCallback().onReceiveData(keys);
		} else if (keys != null && mContext instanceof Activity) {
			KeyMapper.dispatchTouches((Activity) mContext, keys);
		}
	}

	/** A tap at the key's offsets, which hold pixel coordinates here. */
	public void dispatchClick(KeyState key) {
		if (mContext instanceof Activity) {
			KeyMapper.touch((Activity) mContext, MotionEvent.ACTION_DOWN, key.getXOffset(), key.getYOffset());
			KeyMapper.touch((Activity) mContext, MotionEvent.ACTION_UP, key.getXOffset(), key.getYOffset());
		}
	}

	public void setPointerMode(boolean pointerMode) {
		this.pointerMode = pointerMode;
	}

	/** -1 when no pad is connected. */
	public int getBattery() {
		return device != null ? device.getBattery() : -1;
	}

	public String getDeviceId() {
		return device != null ? device.getId() : null;
	}

	@Override
	public String getDeviceCode() {
		return device != null ? device.getPayCode() : null;
	}

	/** Closes the pad of the controller in use. */
	public static void release() {
		if (current != null && current.device != null) {
			current.device.close();
			current.device = null;
		}
		current = null;
	}

	private void send(int what, Object obj) {
		Handler handler = GamepadManager.getInstance(mContext).getHandler();
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
