package cn.cmgame.gamepad;

/**
 * Where a pad key touches the screen: the centre (x, y) of its icon in the key editor, and the
 * icon's scale (0.5 to 2; other values mean 1).
 */
public class KeyMapping {

	private int keyCode;
	private int x;
	private int y;
	private float size;

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}
}
