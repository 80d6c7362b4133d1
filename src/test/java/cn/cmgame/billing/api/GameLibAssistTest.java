/*
 * Tests GameLibAssist's library loading and its relaying of result broadcasts under Robolectric.
 * The load tests place library files, named by version and MD5, on the emulated SD card or in the
 * app's files directory. They then start a loading entry point with a Handler that records
 * messages on the main looper, and wait for the first message. The callback tests register the
 * receiver, drive login, payment and exit through BillingFacade, and compare the ordered strings
 * that the three static callbacks append. setUp resets the static flag and callbacks, and
 * unregister removes the receiver after each test.
 */
package cn.cmgame.billing.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.example.TestHost;
import cn.cmgame.gamepad.manager.GamepadManager;

/** The shell's jobs: loading the SDK library from the SD card, the files or the assets; relaying result broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GameLibAssistTest extends TestHost {

	/**
	 * Entries such as "login 1 810001" or "pay 3 1", in arrival order, compared as a whole list at
	 * the end.
	 */
	private final List<String> results = new ArrayList<String>();
	private final List<Message> loaded = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the looper recycles the dispatched Message after
			// handleMessage returns.
			loaded.add(Message.obtain(msg));
		}
	};
	private File sd;

	@Before
	public void setUp() {
		// Reports external storage as mounted before the SD-card library directory under it is
		// created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = new File(Environment.getExternalStorageDirectory(), GameLibAssist.CACHE_DIR_LIB);
		sd.mkdirs();
		// The flag is static and so outlives a single test; resetting it lets each test register
		// from a known state.
		GameLibAssist.sPayReceiverRunning = false;
		GameLibAssist.sLoginCallback = (code, uid, data) -> results.add("login " + code + " " + uid);
		GameLibAssist.sCallback = (code, index, data) -> results.add("pay " + code + " " + index);
		GameLibAssist.sExitCallback = new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				results.add("exit");
			}

			@Override
			public void onCancelExit() {
				results.add("stay");
			}
		};
	}

	@After
	public void unregister() {
		// Removes the receiver so it does not stay registered and fire into the next test.
		GameLibAssist.unRegisterCallback(game);
	}

	@Test
	public void newestLibraryIsCopiedAndLoadedAndRecoveryFallsBackToTheAsset() throws Exception {
		byte[] newest = "library 20132".getBytes();
		// Two valid SD libraries; the higher one, 20132, is the one expected to be copied into the
		// files directory and loaded.
		lib(sd, "20131", "library 20131".getBytes(), true);
		lib(sd, "20132", newest, true);
		load(() -> GameLibAssist.loadingThread(handler, game));
		assertEquals(GameLibAssist.LOAD_CLASS_COMPLETE, loaded.get(0).what);
		assertArrayEquals(newest, Files.readAllBytes(new File(game.getFilesDir(), name("20132", newest)).toPath()));
		// No temp.jar may remain in the files directory once loading has finished.
		assertFalse(new File(game.getFilesDir(), "temp.jar").exists());
		assertNull(GameLibAssist.sKlassMain); // the SDK's own classes are hidden code

		// Recovery must empty the SD directory and leave only the first CMGC asset in the files
		// directory, byte for byte equal to the asset.
		load(() -> GameLibAssist.recoverySdkLib(handler, game));
		String asset = game.getAssets().list("CMGC")[0];
		assertEquals(Arrays.asList(), Arrays.asList(sd.list()));
		assertEquals(Arrays.asList(asset), Arrays.asList(game.getFilesDir().list()));
		assertArrayEquals(bytes(game.getAssets().open("CMGC/" + asset)), Files.readAllBytes(new File(game.getFilesDir(), asset).toPath()));
	}

	@Test
	public void malformedNamesAreIgnoredAndLowerOrCorruptLibrariesDeleted() throws Exception {
		byte[] data = "library".getBytes();
		// The four-digit version 2014 and the version 30140 with its leading 3 are expected to be
		// left untouched. 20140 carries a mismatched MD5 and 20129 sits in the files directory;
		// both are expected to be deleted.
		File shortVersion = lib(sd, "2014", data, true);
		File otherMain = lib(sd, "30140", data, true);
		File corrupt = lib(sd, "20140", data, false);
		File lower = lib(game.getFilesDir(), "20129", data, true);
		load(() -> GameLibAssist.loadingThread(handler, game));
		assertTrue(shortVersion.exists() && otherMain.exists());
		assertFalse(corrupt.exists() || lower.exists());
		// After loading, the files directory holds exactly the CMGC asset names.
		assertEquals(Arrays.asList(game.getAssets().list("CMGC")), Arrays.asList(game.getFilesDir().list()));
	}

	@Test
	public void resultBroadcastsReachTheCallbacksUntilTheExit() throws Exception {
		GameLibAssist.registerCallback(game);
		BillingFacade.loginAndBroadcast(game);
		// The login result is relayed as "login 1 810001".
		idleUntil(() -> !results.isEmpty());
		BillingFacade.billLegacy(game, true, false, "");
		idle(2);
		// Cancelling the legacy payment screen gives "pay 3 1": code 3 for point 1.
		tap("取消");
		idleUntil(() -> results.size() == 2);
		BillingFacade.exit(game);
		idle(1);
		// The first exit dialog is dismissed with "返回", which gives "stay". The second is
		// confirmed with "退出", which gives "exit".
		tap("返回");
		// This instance is taken before the confirmed exit; afterwards getInstance must return a
		// different object.
		GamepadManager pad = GamepadManager.getInstance(game);
		BillingFacade.exit(game);
		idle(1);
		tap("退出");
		assertEquals(Arrays.asList("login 1 810001", "pay 3 1", "stay", "exit"), results);
		assertFalse(GameLibAssist.sPayReceiverRunning);
		assertNotSame(pad, GamepadManager.getInstance(game));
		// After the exit the receiver is gone, so this broadcast adds nothing and the count stays
		// at 4.
		BillingFacade.loginAndBroadcast(game);
		idle(3);
		assertEquals(4, results.size());
	}

	@Test
	public void aSecondRegisterIsIgnored() throws Exception {
		// A null context registers nothing and leaves the flag false.
		GameLibAssist.registerCallback(null);
		assertFalse(GameLibAssist.sPayReceiverRunning);
		GameLibAssist.registerCallback(game);
		// The duplicate register must be ignored. Otherwise the one login below would be recorded
		// twice, and the extra idle gives such a duplicate time to arrive.
		GameLibAssist.registerCallback(game);
		BillingFacade.loginAndBroadcast(game);
		idleUntil(() -> !results.isEmpty());
		idle(1);
		assertEquals(Arrays.asList("login 1 810001"), results);
	}


	/**
	 * Clears earlier messages, installs the default library, starts the loader and idles the main
	 * looper until the first message is recorded.
	 */
	private void load(Runnable start) throws Exception {
		loaded.clear();
		GameLibAssist.setDefaultLib(game);
		start.run();
		idleUntil(() -> !loaded.isEmpty());
	}

	private static File lib(File dir, String version, byte[] data, boolean md5Matches) throws Exception {
		// The file content is always data. With md5Matches false, the name carries the MD5 of
		// "other", so name and content disagree.
		File f = new File(dir, name(version, md5Matches ? data : "other".getBytes()));
		Files.write(f.toPath(), data);
		return f;
	}

	private static String name(String version, byte[] data) throws Exception {
		// Names follow Android.Sdk.Lib_<version>_<md5 of data>.dat.
		return "Android.Sdk.Lib_" + version + "_" + cn.cmgame.billing.update.GameLibHelperTest.md5(data) + ".dat";
	}

	private static byte[] bytes(InputStream in) throws Exception {
		// try-with-resources closes the asset stream after it has been read.
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}
}
