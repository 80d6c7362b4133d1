/*
 * Static entry points that forward every call to GamepadManager, plus the constants and callback
 * types its callers use. Call initGamepad first; the query methods then read the controller the
 * manager created, and the connection listener receives one of the ConnectionState codes.
 */
package cn.cmgame.gamepad.api;

import android.content.Context;

import cn.cmgame.gamepad.manager.GamepadManager;

public class Gamepad {

    /**
     * Holds only int codes; the manager passes these exact values to
     * GamepadConnectionListener.onConnectionState.
     */
    public class ConnectionState {
        public static final int CONNECTED = 10000;
        public static final int CONNECT_LOST = 10001;
        public static final int CONNECT_FAIL = 10003;
        public static final int CONNECT_NONE = 10004;
    }

    public interface GamepadConnectionListener {
        void onConnectionState(int state);
    }

    public interface GamepadCallback {
        void onReceiveData(KeyState[] keys);
    }

    /* 初始化手柄入口 */
    public static void initGamepad(Context context) {
        GamepadManager.initGamepad(context);
    }

    /* 获取手柄是否连接入口 */
    public static boolean isGamepadReady(Context context) {
        return GamepadManager.isGamepadReady(context);
    }

    /**
     * 设置手柄连接状态监听器入口
     *
     * @param listener
     */
    public static void setConnectionListener(GamepadConnectionListener listener) {
        GamepadManager.setConnectionListener(listener);
    }

    public static void setGamepadCallback(GamepadCallback callback) {
        GamepadManager.setGamepadCallback(callback);
    }

    public static int getGamepadBattery(Context context) {
        return GamepadManager.getGamepadBattery(context);
    }

    /**
     * 设置摇杆灵敏度入口
     *
     * @param left
     * @param right
     */
    public static void setJoyStickRadius(int left, int right) {
        // Both radii go into static fields of KeyValueSettingView, so they hold for every later
        // use and need no Context.
        GamepadManager.setJoyStickRadius(left, right);
    }

    public static String getGamepadId(Context context) {
        return GamepadManager.getGamepadId(context);
    }
}
