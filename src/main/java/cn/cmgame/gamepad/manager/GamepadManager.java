/*
 * Singleton that owns the gamepad controller and turns the controller's numbered messages into UI
 * actions: toasts, connection listener calls, the key-settings dialog and an on-screen mouse
 * pointer overlay. initGamepad builds the instance, then on the UI thread attaches a
 * GamepadController and schedules connect() three seconds later. Messages sent to the static
 * handler are routed to handleGamepadMessage on whatever instance is current, and release() tears
 * that instance down. The listener, callback, context and handler are static and shared across
 * instances, while the controller, dialog and pointer state belong to one instance.
 */
package cn.cmgame.gamepad.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.cmgame.common.CommonUtils;
import cn.cmgame.gamepad.GamepadController;
import cn.cmgame.gamepad.KeyMapper;
import cn.cmgame.gamepad.KeyValueSettingView;
import cn.cmgame.gamepad.MousePointer;
import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.gamepad.api.KeyState;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

public class GamepadManager {

    private static Context mContext;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * first initializes this class. Messages that arrive while instance is null are dropped.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (instance != null) {
                instance.handleGamepadMessage(msg.what, msg.obj);
            }
        };
    };
    private GamepadController controller = null;

    private Activity activity;
    private Dialog settingDialog;

    private WindowManager windowManager;
    private WindowManager.LayoutParams pointerParams = new WindowManager.LayoutParams();
    private MousePointer mousePointer;
    /**
     * Set to true only by the addView branch of updatePointer and back to false by its
     * removeViewImmediate branch; handleKeyStates ignores input while it is false.
     */
    private boolean pointerShown = false;

    private static GamepadManager instance;
    private static Gamepad.GamepadConnectionListener connectionListener;
    private static Gamepad.GamepadCallback gamepadCallback;

    private int mWidth;
    private int mHeight;

    /**
     * Only an Activity context yields a screen size. For any other context width and height stay
     * 0, and updatePointer then never shows the pointer.
     */
    public GamepadManager(Context context) {
        GamepadManager.mContext = context;
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
            DisplayMetrics metric = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metric);
            setWidth(display.getWidth());
            setHeight(display.getHeight());
        }
    }

    public static void initGamepad(final Context context) {
        // Replaces any existing instance even when the gamepad is unsupported. In that case, or
        // for a non-Activity context, no controller is set, so isGamepadReady returns false, the
        // battery is -1 and the id is null.
        instance = new GamepadManager(context);
        if (context instanceof Activity && isSupported()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The controller must be set before checkGameHall, because checkGameHall
                    // schedules connect() only when controller is non-null.
                    instance.setController(
                            new GamepadController(
                                    context));
                    instance.checkGameHall();
                }
            });
        }
    }

    /**
     * The context is used only when no instance exists yet; an existing instance keeps the context
     * it was built with.
     */
    public static GamepadManager getInstance(Context context) {
        if (instance == null) {
            instance = new GamepadManager(context);
        }
        return instance;
    }

    public static GamepadManager getDefaultInstance() {
        if (instance == null) {
            instance = new GamepadManager(mContext);
        }
        return instance;
    }

    public static boolean isSupported() {
        return Logger.isEnabled("gc_gamepad_supported") && Build.VERSION.SDK_INT >= 9;
    }

    public static boolean isGamepadReady(Context context) {
        if (!isSupported()) {
            return false;
        }
        // Ready means a controller exists and reports a non-empty device id. When supported,
        // calling this before initGamepad creates a controller-less instance as a side effect.
        return getInstance(context) != null &&
                getInstance(context).getController() != null &&
                !TextUtils.isEmpty(getInstance(context).getController().getDeviceId());
    }

    public static void setConnectionListener(Gamepad.GamepadConnectionListener listener) {
        GamepadManager.connectionListener = listener;
    }

    /**
     * 设置手柄数据回调接口
     *
     * @param callback
     */
    public static void setGamepadCallback(Gamepad.GamepadCallback callback) {
        GamepadManager.gamepadCallback = callback;
        // Also raises the KeyMapper reset flag on every call, including a call with null.
        KeyMapper.mappingsReset = true;
    }

    public static int getGamepadBattery(Context context) {
        if (getInstance(context) != null &&
                getInstance(context).getController() != null) {
            return getInstance(context).getController().getBattery();
        }
        return -1;
    }

    public static void setJoyStickRadius(int left, int right) {
        KeyValueSettingView.setRadiusLeft(left);
        KeyValueSettingView.setRadiusRight(right);
    }

    public static String getGamepadId(Context context) {
        if (getInstance(context) != null &&
                getInstance(context).getController() != null) {
            return getInstance(context).getController().getDeviceId();
        }
        return null;
    }

    /**
     * Opening sets KeyMapper.mappingVersion to 100 and builds a new dialog from the shared
     * context; closing sets it back to 0 first. Any exception is printed and swallowed, which
     * leaves the dialog field as it was.
     */
    public void toggleSettingView() {
        try {
            if (settingDialog != null && settingDialog.isShowing()) {
                KeyMapper.mappingVersion = 0;
                settingDialog.dismiss();
            } else {
                KeyMapper.mappingVersion = 100;
                settingDialog = new KeyValueSettingView(mContext).createDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示或隐藏鼠标指针悬浮窗
     */
    private void updatePointer(Context context, boolean show) {
        // Proceeds to show, or to hide only when a window manager and pointer already exist.
        // Nothing happens while width or height is 0.
        if (show || (windowManager != null && mousePointer != null)) {
            if (getWidth() > 0 && getHeight() > 0) {
                if (windowManager == null) {
                    // The window manager and params are set up once and then reused: a 40x40
                    // system-alert overlay anchored top-left and first placed at the screen
                    // centre, e.g. 640,360 on a 1280x720 display. The flags keep it from taking
                    // focus and let touches outside it pass through.
                    windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    pointerParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    pointerParams.format = PixelFormat.RGBA_8888;
                    pointerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    pointerParams.gravity = Gravity.LEFT | Gravity.TOP;
                    pointerParams.width = 40;
                    pointerParams.height = 40;
                    pointerParams.x = getWidth() / 2;
                    pointerParams.y = getHeight() / 2;
                }

                if (mousePointer == null) {
                    mousePointer = new MousePointer(context, windowManager, pointerParams);
                    mousePointer.setImageResource(ResourceUtil.getDrawableId("gc_gamepad_mouse_pointer"));
                }

                // The controller's pointer mode is switched in the same step as the overlay is
                // added or removed.
                if (show) {
                    windowManager.addView(mousePointer, pointerParams);
                    pointerShown = true;
                    getController().setPointerMode(true);
                } else {
                    windowManager.removeViewImmediate(mousePointer);
                    pointerShown = false;
                    getController().setPointerMode(false);
                }
            }
        }
    }

    private void handleKeyStates(KeyState[] keyStates) {
        if (pointerShown) {
            KeyState mp = KeyMapper.findStateByCode(keyStates, KeyEvent.KEYCODE_BUTTON_THUMBL);
            if (mp != null && windowManager != null
                    && pointerParams != null && mousePointer != null) {
                // Stick offsets of 0..255 are scaled to the screen: an x offset of 128 on a
                // 1280-pixel width gives 128/255*1280 = 642.5, truncated to 642.
                float xO = mp.getXOffset() / 255f;
                float yO = mp.getYOffset() / 255f;
                pointerParams.x = (int) (xO * getWidth());
                pointerParams.y = (int) (yO * getHeight());
                windowManager.updateViewLayout(mousePointer, pointerParams);
            }

            KeyState mb = KeyMapper.findStateByCode(keyStates, 96);
            if (mb != null && mousePointer != null && getController() != null) {
                // Only state 1 of key 96 clicks. The key's offsets are overwritten with a point
                // right of and below the pointer image (x plus its width plus 10, y plus its
                // height) before the controller dispatches it, so the passed array is changed in
                // place.
                if (mb.getKeyState() == 1) {
                    mb.setXOffset(pointerParams.x + mousePointer.getMeasuredWidth() + 10);
                    mb.setYOffset(pointerParams.y + mousePointer.getMeasuredHeight());
                    getController().dispatchClick(mb);
                }
            }
        }
    }

    /**
     * Returns true for each code handled here and false otherwise. The four connection codes show
     * a toast and forward the same code to the listener; CONNECTED notifies before its toast, the
     * others after. Codes 10005 and 10010 require obj to be a KeyState array.
     */
    private boolean handleGamepadMessage(int what, Object obj) {
        switch (what) {
            case Gamepad.ConnectionState.CONNECT_LOST:
                showToast(ResourceUtil.getStringId("gc_gamepad_dialog_connect_lost"));
                if (GamepadManager.getConnectionListener() != null) {
                    GamepadManager.getConnectionListener().onConnectionState(
                            Gamepad.ConnectionState.CONNECT_LOST);
                }
                return true;
            case Gamepad.ConnectionState.CONNECTED:
                if (GamepadManager.getConnectionListener() != null) {
                    GamepadManager.getConnectionListener().onConnectionState(
                            Gamepad.ConnectionState.CONNECTED);
                }
                showToast(ResourceUtil.getStringId("gc_gamepad_dialog_connect_ok"));
                return true;
            case Gamepad.ConnectionState.CONNECT_FAIL:
                showToast(ResourceUtil.getStringId("gc_gamepad_dialog_connect_fail"));
                if (GamepadManager.getConnectionListener() != null) {
                    GamepadManager.getConnectionListener().onConnectionState(
                            Gamepad.ConnectionState.CONNECT_FAIL);
                }
                return true;
            case Gamepad.ConnectionState.CONNECT_NONE:
                showToast(ResourceUtil.getStringId("gc_gamepad_dialog_connect_none"));
                if (GamepadManager.getConnectionListener() != null) {
                    GamepadManager.getConnectionListener().onConnectionState(
                            Gamepad.ConnectionState.CONNECT_NONE);
                }
                return true;
            case 10015:
                showToast(ResourceUtil.getStringId("gc_gamepad_dialog_find_multi"));
                return true;
            case 10012:
                showToast(ResourceUtil.getStringId("gc_gamepad_dialog_low_battery"));
                return true;
            case 10005:
                if (getController() != null && getController().getKeyHandler() != null) {
                    // Raw key arrays go to the controller's key handler; nothing is forwarded when
                    // the controller or its handler is missing.
                    getController().getKeyHandler().onKeysReceived((KeyState[]) obj);
                }
                return true;
            case 10011:
                toggleSettingView();
                return true;
            case 10009:
                // Flips the pointer overlay, using the Activity captured in the constructor.
                updatePointer(activity, !instance.pointerShown);
                return true;
            case 10010:
                handleKeyStates((KeyState[]) obj);
                return true;
            default:
                return false;
        }
    }

    private void showToast(int res_id) {
        // Toasts are skipped when there is no Activity or once it is finishing.
        if (activity != null && !activity.isFinishing()) {
            ToastUtil.showShort(activity, res_id);
        }
    }

    /**
     * If the package named here has no launch intent, a long toast is shown and no connection is
     * attempted. Otherwise connect() runs on the handler after 3000 ms, reading the controller at
     * that moment.
     */
    private void checkGameHall() {
        if (isSupported()) {
            if (CommonUtils.getLaunchIntent(mContext,
                    "cn.emagsoftware.gamehall") == null) {
                ToastUtil.show(activity,
                        ResourceUtil.getStringId("gc_gamepad_dialog_connect_fail_gh"),
                        Toast.LENGTH_LONG);
            } else {
                if (GamepadManager.handler != null && controller != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getController().connect();
                        }
                    }, 3000L);
                }
            }
        }
    }

    /**
     * Clears every static reference except the handler. Pending tasks and messages on the handler
     * are removed, so a later initGamepad() can schedule connect() again.
     */
    public static void release() {
        if (instance != null) {
            if (instance.pointerShown) {
                // The pointer is hidden before the controller is dropped, because updatePointer
                // switches the controller's pointer mode off.
                instance.updatePointer(instance.activity, false);
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (instance.controller != null) {
                instance.controller = null;
            }
            if (connectionListener != null) {
                connectionListener = null;
            }
            if (gamepadCallback != null) {
                gamepadCallback = null;
            }

            GamepadController.release();

            instance = null;
        }
    }

    public GamepadController getController() {
        return controller;
    }

    public void setController(GamepadController controller) {
        this.controller = controller;
    }

    public static Gamepad.GamepadConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public static Gamepad.GamepadCallback getGamepadCallback() {
        return gamepadCallback;
    }

    public static Context getContext() {
        return mContext;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        // Assigns the static field, so the replacement handler serves every instance and
        // release().
        this.handler = handler;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int _mWidth) {
        this.mWidth = _mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int _mHeight) {
        this.mHeight = _mHeight;
    }


}
