/*
 * Drives the SDK's gamepad support through the facade against simulated pad devices while the
 * example game from TestHost runs. Each test installs or withholds the game hall package, plugs in
 * GamepadDevice instances, calls initGamepad and idles past the connect delay. It then presses
 * keys or moves sticks and checks three outputs: the states the connection listener records, the
 * touches the SDK injects into the game's content view, and the key states a game callback
 * receives. Mappings saved through KeyMappingStore decide where injected touches land, and the key
 * editor opened with the MODE key rewrites them. The @Before and @After hooks reset static SDK
 * state so one test's pads and mappings do not reach the next.
 */
package cn.cmgame.gamepad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.example.TestHost;
import cn.cmgame.gamepad.KeyMapper;
import cn.cmgame.gamepad.KeyMapping;
import cn.cmgame.gamepad.KeyMappingStore;
import cn.cmgame.gamepad.KeyValueSettingView;
import cn.cmgame.gamepad.api.Gamepad;
import cn.cmgame.gamepad.api.KeyState;
import standin.GamepadDevice;

/** The gamepad jobs as a game runs them: connect, key data, queries, key editor, mouse pointer. */
@RunWith(RobolectricTestRunner.class)
public class GamepadManagerTest extends TestHost {

	/**
	 * Connection states in the order the listener received them; JUnit makes a new test instance
	 * for each test, so each test starts with an empty list.
	 */
	private final List<Integer> states = new ArrayList<Integer>();
	/**
	 * Each injected touch as "action@x,y", where 0 is ACTION_DOWN, 1 ACTION_UP and 2 ACTION_MOVE,
	 * with coordinates cut to int.
	 */
	private final List<String> touches = new ArrayList<String>();

	@Before
	public void listen() {
		// Runs after TestHost.startHost, so the game and SDK are already up; the property turns
		// gamepad support on, and unplug clears it.
		System.setProperty("gc_gamepad_supported", "true");
		BillingFacade.setGamepadCallback(null);
		// KeyMapper's static mapping cache survives between tests because Robolectric keeps static
		// fields, so it is emptied here and the mappings each test saves are read anew.
		KeyMapper.mappingsReset = false;
		KeyMapper.keyMappings = null;
		KeyMapper.mappingVersion = 0;
		BillingFacade.setConnectionListener(new Gamepad.GamepadConnectionListener() {
			@Override
			public void onConnectionState(int state) {
				states.add(state);
			}
		});
		// the game's screen records the touches the SDK makes on it
		((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				touches.add(e.getAction() + "@" + (int) e.getX() + "," + (int) e.getY());
				// Returning true claims the gesture at its ACTION_DOWN, so the later MOVE and UP
				// events of the same gesture also reach this listener.
				return true;
			}
		});
	}

	@After
	public void unplug() {
		BillingFacade.setConnectionListener(null);
		BillingFacade.setGamepadCallback(null);
		// Unplugs every simulated pad, including extra ones that tests plug in without connect, so
		// the next test starts with none.
		GamepadDevice.unplugAll();
		System.clearProperty("gc_gamepad_supported");
	}

	/** The game hall app that relays the pad: a launchable package. */
	public static void installGameHall(Activity activity) {
		PackageInfo hall = new PackageInfo();
		hall.packageName = "cn.emagsoftware.gamehall";
		shadowOf(activity.getPackageManager()).installPackage(hall);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = hall.packageName;
		launcher.activityInfo.name = "GameHall";
		// The launcher activity registered for the package makes a MAIN/LAUNCHER intent aimed at
		// it resolve, which installing the package alone does not do.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(hall.packageName), launcher);
	}

	/** Game hall installed, the pad plugged in, initGamepad and the 3 s until it connects. */
	public static GamepadDevice connect(Activity activity, String id, String payCode, int battery) {
		installGameHall(activity);
		GamepadDevice pad = new GamepadDevice(id, payCode, battery).plugIn();
		BillingFacade.initGamepad(activity);
		// Four seconds of looper time cover the three-second connect delay; idling less would
		// check the state before the connect has run.
		idle(4);
		return pad;
	}

	/** Presses and releases the pad's keys in turn. */
	public static void press(GamepadDevice pad, int... keyCodes) {
		for (int code : keyCodes) {
			pad.press(code);
			pad.release(code);
		}
		// The looper runs only once after the whole sequence, so every press and release is queued
		// before any of them is handled.
		idle(0.5);
	}

	static KeyMapping mapping(int keyCode, int x, int y) {
		KeyMapping m = new KeyMapping();
		m.setKeyCode(keyCode);
		m.setX(x);
		m.setY(y);
		// Size 1 is the unscaled key; the zoom test below shows stick travel growing with this
		// size.
		m.setSize(1f);
		return m;
	}

	@Test
	public void padConnectsAndIsLost() {
		GamepadDevice pad = connect(game, "pad-1", "8800001", 80);
		assertEquals(Arrays.asList(Gamepad.ConnectionState.CONNECTED), states);
		assertEquals("手柄连接成功", lastToast());

		pad.unplug();
		idle(0.5);
		assertEquals(Arrays.asList(Gamepad.ConnectionState.CONNECTED, Gamepad.ConnectionState.CONNECT_LOST), states);
		assertEquals("手柄连接已断开", lastToast());
		assertFalse(BillingFacade.isGamepadReady(game));

		// the game exits (release) and starts again: the pad connects anew
		GamepadManager.release();
		// The listener is set again after release and before the second connect, and the third
		// state it records must be CONNECTED.
		BillingFacade.setConnectionListener(state -> states.add(state));
		connect(game, "pad-1", "8800001", 80);
		assertEquals(Gamepad.ConnectionState.CONNECTED, (int) states.get(2));
	}

	@Test
	public void aKeyPressedWhileTheStickIsHeldTouchesWithASecondFinger() {
		KeyMappingStore.saveMapping(mapping(KeyEvent.KEYCODE_BUTTON_A, 100, 100));
		KeyMappingStore.saveMapping(mapping(KeyEvent.KEYCODE_BUTTON_THUMBR, 200, 300));
		GamepadDevice pad = connect(game, "pad-8", "8800008", 80);
		BillingFacade.setJoyStickRadius(100, 100);
		// Radius 100 and a stick value of 255 with 128 as centre: 127/128 of 100 is 99.2, so the
		// held stick finger rests at 299,300 once cut to int.
		pad.moveStick(KeyEvent.KEYCODE_BUTTON_THUMBR, 255, 128);
		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		// The A press does not start a new primary touch at 100,100; it arrives as a second
		// finger, ACTION_POINTER_DOWN with pointer index 1 (261), and getX/getY read pointer 0,
		// which is still the stick at 299,300.
		assertFalse(touches.toString(), touches.contains("0@100,100"));
		assertTrue(touches.toString(), touches.contains((MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + "@299,300"));
	}

	@Test
	public void gameCallbackGetsThePadsOwnKeysAndStickPositions() {
		KeyMappingStore.saveMapping(mapping(KeyEvent.KEYCODE_BUTTON_A, 100, 100));
		final List<String> data = new ArrayList<String>();
		BillingFacade.setGamepadCallback(new Gamepad.GamepadCallback() {
			@Override
			public void onReceiveData(KeyState[] keys) {
				for (KeyState key : keys)
					data.add(key.toString());
			}
		});
		GamepadDevice pad = connect(game, "pad-2", "8800002", 80);
		pad.press(KeyEvent.KEYCODE_BUTTON_A);
		pad.moveStick(KeyEvent.KEYCODE_BUTTON_THUMBR, 255, 0);
		pad.release(KeyEvent.KEYCODE_BUTTON_A);
		idle(0.5);
		// With a callback set, the pad's raw keys go to it: 96 is KEYCODE_BUTTON_A and 107
		// KEYCODE_BUTTON_THUMBR, each entry carrying the key's state and two stick values, which
		// stay 128 for the button and read 255 and 0 for the moved stick.
		assertEquals(Arrays.asList("96 1 128 128", "107 0 255 0", "96 0 128 128"), data);
		assertEquals("a game that reads the pad gets no mapped touches", 0, touches.size());
	}

	@Test
	public void readyBatteryAndIdAreThoseOfTheConnectedPad() {
		// This pad is plugged in before connect plugs in pad-4, so two pads are present; the
		// facade answers with pad-3's id and its battery of 15, which also makes the low-battery
		// toast the last one shown.
		new GamepadDevice("pad-3", "8800003", 15).plugIn();
		connect(game, "pad-4", "8800004", 90);
		assertTrue(ShadowToast.showedToast("发现多个手柄，请只保留一个手柄开启"));
		assertEquals("手柄电量低，请及时充电", lastToast());
		assertTrue(BillingFacade.isGamepadReady(game));
		assertEquals("pad-3", BillingFacade.getGamepadId(game));
		assertEquals(15, BillingFacade.getGamepadBattery(game));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@SuppressWarnings("unchecked")
	public void keyEditorDefaultLayoutShowsEachKeyApart() throws Exception {
		GamepadDevice pad = connect(game, "pad-6", "8800006", 80);
		// MODE opens the key editor as a dialog whose content view's first child is the editor; no
		// mapping is saved, so the editor shows its default layout.
		press(pad, KeyEvent.KEYCODE_BUTTON_MODE);
		View editor = ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
		// The private items and itemBitmaps lists are read by reflection and are taken to hold the
		// same keys in the same order.
		Field items = KeyValueSettingView.class.getDeclaredField("items"), bitmaps = KeyValueSettingView.class.getDeclaredField("itemBitmaps");
		items.setAccessible(true);
		bitmaps.setAccessible(true);
		List<KeyMapping> keys = (List<KeyMapping>) items.get(editor);
		List<Bitmap> images = (List<Bitmap>) bitmaps.get(editor);
		List<Rect> drawn = new ArrayList<Rect>();
		for (int i = 0; i < keys.size(); i++) {
			Bitmap b = images.get(i);
			Rect r = new Rect(0, 0, b.getWidth(), b.getHeight());
			// Each bitmap is centred on its key: a 100 by 80 bitmap for a key at (300,400) covers
			// x 250 to 350 and y 360 to 440.
			r.offset(keys.get(i).getX() - b.getWidth() / 2, keys.get(i).getY() - b.getHeight() / 2);
			for (Rect other : drawn)
				assertFalse("key " + i + " covers another", Rect.intersects(r, other));
			drawn.add(r);
		}
		assertEquals(8, drawn.size());
	}

	@Test
	public void keyEditorSavesDraggedKeysForTheNextKeyData() {
		KeyMappingStore.saveMapping(mapping(KeyEvent.KEYCODE_BUTTON_A, 100, 100));
		KeyMappingStore.saveMapping(mapping(KeyEvent.KEYCODE_BUTTON_THUMBL, 200, 300));
		GamepadDevice pad = connect(game, "pad-5", "8800005", 80);
		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		// One press and release of A gives ACTION_DOWN and then ACTION_UP at the mapped spot.
		assertEquals(Arrays.asList("0@100,100", "1@100,100"), touches);

		press(pad, KeyEvent.KEYCODE_BUTTON_MODE);
		View editor = ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(editor instanceof KeyValueSettingView);
		// Moves A's key from (100,100) to (150,250) inside the editor.
		drag(editor, 100, 100, 150, 250);
		// a tap that selects the stick leaves it where it is
		long t = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 300, 0));
		// Cleared so the next check sees only touches made while the editor is open.
		touches.clear();
		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals("no touches while the editor is open", 0, touches.size());
		// The second MODE press closes the editor, and the moved key is used from then on.
		press(pad, KeyEvent.KEYCODE_BUTTON_MODE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		// Radius 10 across: pushing the left stick fully left (0, with 128 as centre) moves the
		// finger by -128/128 of 10, from 200 to 190; returning to 128,128 lifts it at the stick's
		// centre.
		BillingFacade.setJoyStickRadius(10, 20);
		pad.moveStick(KeyEvent.KEYCODE_BUTTON_THUMBL, 0, 128);
		pad.moveStick(KeyEvent.KEYCODE_BUTTON_THUMBL, 128, 128);
		idle(0.5);
		assertEquals(Arrays.asList("0@150,250", "1@150,250", "0@200,300", "2@190,300", "1@200,300"), touches);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void keyEditorPlusEnlargesTheSelectedKeyAndMinusShrinksIt() throws Exception {
		// Native graphics give real pixels, so the overlay bitmap can be read below; the right
		// stick starts at (200,300) with size 1.
		KeyMappingStore.saveMapping(mapping(KeyEvent.KEYCODE_BUTTON_THUMBR, 200, 300));
		GamepadDevice pad = connect(game, "pad-5", "8800005", 80);
		// One zoom-in tap on the selected stick takes its size from 1 to 1.2, which the saved
		// mapping shows once the editor closes.
		View editor = zoomStick(pad, "zoomInX", 1);
		// the stick dragged after a zoom tap is drawn while it moves
		long t = SystemClock.uptimeMillis();
		// The gesture goes through the dialog's root view, as a finger on the screen would, and
		// not straight to the editor.
		editor.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		editor.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 220, 300, 0));
		Field shown = KeyValueSettingView.class.getDeclaredField("overlayBitmap");
		shown.setAccessible(true);
		// A pixel that is not fully transparent at the finger shows the stick is drawn there while
		// the drag is still under way.
		assertTrue("drawn under the finger", Color.alpha(((Bitmap) shown.get(editor)).getPixel(220, 300)) > 0);
		editor.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 220, 300, 0));
		press(pad, KeyEvent.KEYCODE_BUTTON_MODE);
		assertEquals(1.2f, KeyMappingStore.loadMapping(KeyEvent.KEYCODE_BUTTON_THUMBR).getSize(), 0.001f);
		BillingFacade.setJoyStickRadius(100, 100);
		// With radius 100 and size 1.2, a push fully left moves the finger by -128/128 × 100 × 1.2
		// = -120 from the new centre at 220, giving 100,300; no UP follows because the stick stays
		// pushed.
		pad.moveStick(KeyEvent.KEYCODE_BUTTON_THUMBR, 0, 128);
		idle(0.5);
		assertEquals("a push fully left drags 1.2 radii", Arrays.asList("0@220,300", "2@100,300"), touches);

		// a fresh editor zooms the stick on from its saved 1.2
		zoomStick(pad, "zoomOutX", 2);
		press(pad, KeyEvent.KEYCODE_BUTTON_MODE);
		// Two zoom-out taps from the saved 1.2 give 0.768, which is 1.2 × 0.8 × 0.8.
		assertEquals(0.768f, KeyMappingStore.loadMapping(KeyEvent.KEYCODE_BUTTON_THUMBR).getSize(), 0.001f);
	}

	/** MODE opens the editor; a finger taps the stick (still under 200,300), then a zoom button. */
	private static View zoomStick(GamepadDevice pad, String button, int taps) throws Exception {
		press(pad, KeyEvent.KEYCODE_BUTTON_MODE);
		View editor = ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
		Field x = KeyValueSettingView.class.getDeclaredField(button);
		x.setAccessible(true);
		// A drag that starts and ends at the same point acts as a tap; this one selects the stick.
		drag(editor.getRootView(), 200, 300, 200, 300);
		for (int i = 0; i < taps; i++)
			drag(editor.getRootView(), x.getInt(editor), 150, x.getInt(editor), 150);
		return editor;
	}

	@Test
	public void pointerMovesWithTheStickAndClicksWithA() {
		final List<KeyState[]> data = new ArrayList<KeyState[]>();
		BillingFacade.setGamepadCallback(new Gamepad.GamepadCallback() {
			@Override
			public void onReceiveData(KeyState[] keys) {
				data.add(keys);
			}
		});
		GamepadDevice pad = connect(game, "pad-6", "8800006", 80);
		// R2 shows the pointer; while it is shown, A taps at the pointer instead of going to the
		// callback.
		press(pad, KeyEvent.KEYCODE_BUTTON_R2);
		// 320 x 470 screen, 40 px pointer: the click lands right of and below it
		pad.moveStick(KeyEvent.KEYCODE_BUTTON_THUMBL, 64, 128);
		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		pad.moveStick(KeyEvent.KEYCODE_BUTTON_THUMBL, 128, 0);
		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(Arrays.asList("0@130,275", "1@130,275", "0@210,40", "1@210,40"), touches);
		// Nothing reached the callback while the pointer was shown.
		assertEquals(0, data.size());

		// The second R2 press hides the pointer; one press and release of A then reaches the
		// callback as two calls.
		press(pad, KeyEvent.KEYCODE_BUTTON_R2);
		press(pad, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals("the pointer hidden, the keys go back to the game", 2, data.size());
	}

	@Test
	public void noGameHallOrFlagOffConnectsNothing() {
		new GamepadDevice("pad-7", "8800007", 80).plugIn();
		// No game hall is installed, so the plugged-in pad is not connected.
		BillingFacade.initGamepad(game);
		idle(4);
		assertEquals("连接手柄需要先安装游戏大厅客户端", lastToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertFalse(BillingFacade.isGamepadReady(game));

		// Toasts are reset so the count below covers only the run with the flag off.
		ShadowToast.reset();
		System.setProperty("gc_gamepad_supported", "false");
		installGameHall(game);
		BillingFacade.initGamepad(game);
		idle(4);
		// With the flag false, nothing is announced and the listener gets no state at all.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(0, states.size());
		assertFalse(BillingFacade.isGamepadReady(game));
	}

	@Test
	public void noPadOrADeadOneGivesNoneOrFailAndEmptyAnswers() {
		// The hall is installed but no pad is plugged in, so the listener records CONNECT_NONE.
		installGameHall(game);
		BillingFacade.initGamepad(game);
		idle(4);
		assertEquals("未找到手柄，请打开手柄后重试", lastToast());
		assertFalse(BillingFacade.isGamepadReady(game));
		assertEquals(-1, BillingFacade.getGamepadBattery(game));
		assertNull(BillingFacade.getGamepadId(game));

		// A pad with battery 0 is plugged in; the second initGamepad records CONNECT_FAIL after
		// the earlier CONNECT_NONE, and the id stays null.
		new GamepadDevice("pad-8", "8800008", 0).plugIn();
		BillingFacade.initGamepad(game);
		idle(4);
		assertEquals("手柄连接失败，请重试", lastToast());
		assertEquals(Arrays.asList(Gamepad.ConnectionState.CONNECT_NONE, Gamepad.ConnectionState.CONNECT_FAIL), states);
		assertNull(BillingFacade.getGamepadId(game));
	}
}
