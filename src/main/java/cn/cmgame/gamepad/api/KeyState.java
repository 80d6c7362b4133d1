/*
 * Holds one button or stick reading and parses a text packet into an array of readings.
 * getKeysFromString splits the packet on '#' and hands each record to parseKeyState, which expects
 * four comma-separated integers: key code, state, x offset and y offset.
 */
package cn.cmgame.gamepad.api;

import android.text.TextUtils;

public class KeyState {

    /**
     * Stick axes run from 0 to 255, and NO_MOVE (128) is the rest position on both axes.
     */
    public static final int X_LEFT = 0;
    public static final int X_RIGHT = 255;
    public static final int Y_UP = 0;
    public static final int Y_DOWN = 255;
    public static final int NO_MOVE = 128;

    private int keyCode;
    private int keyState;

    private int xOffset;
    private int yOffset;

    public KeyState(int keyCode, int keyState) {
        setKeyCode(keyCode);
        setKeyState(keyState);
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyState() {
        return keyState;
    }

    public void setKeyState(int keyState) {
        this.keyState = keyState;
    }

    public int getXOffset() {
        return xOffset;
    }

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    /**
     * Returns null for null or empty input and for a string of separators only, since
     * "#".split("#") yields an empty array. Otherwise there is one slot per record, in order, and
     * a slot is null where its record failed to parse; "96,1,128,128#NONE" gives two slots, the
     * second null.
     */
    public static KeyState[] getKeysFromString(String keys) {
        KeyState[] keyStates = null;
        if (!TextUtils.isEmpty(keys)) {
            String[] temps = keys.split("#");
            if (temps == null || temps.length == 0) {
                return null;
            }
            keyStates = new KeyState[temps.length];

            int position = 0;
            for (String temp : temps) {
                keyStates[position++] = parseKeyState(temp);
            }
        }
        return keyStates;
    }

    /**
     * Fewer than four fields or a non-number throws inside the try and yields null, because the
     * object is built only after all four values parse. Fields past the fourth are ignored.
     */
    private static KeyState parseKeyState(String keyStr) {
        if (TextUtils.isEmpty(keyStr) || "NONE".equals(keyStr)) {
            return null;
        }
        String[] as = keyStr.split(",");
        if (as == null)
            return null;
        KeyState keyState = null;
        try {
            int keyCode = Integer.valueOf(as[0]);
            int state = Integer.valueOf(as[1]);
            int xOffset = Integer.valueOf(as[2]);
            int yOffset = Integer.valueOf(as[3]);

            keyState = new KeyState(keyCode, state);
            keyState.setXOffset(xOffset);
            keyState.setYOffset(yOffset);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyState;
    }

    public String toString() {
        return keyCode + " " + keyState + " " + xOffset + " " + yOffset;
    }
}
