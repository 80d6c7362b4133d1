/*
 * Checks the SDK's self-update check in GameLibHelper.init against the server's update service.
 * Progress is observed through preference counters and state, and through the requests the server
 * records. Download names carry an upper-case hex MD5 from md5(); a mismatch gets the file
 * deleted. The setup waits for any check the start-up already began, so those requests and
 * counters do not mix with a test's own.
 */
package cn.cmgame.billing.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.cmgame.example.TestHost;
import cn.cmgame.sdk.util.PrefUtil;
import cn.cmgame.update.GameLibVersionAssist;
import com.ir.gc.CustomContentProvider;
import standin.StandInServer;

/** Self-update: the start-up's check (GameLibHelper.init) against the stand-in's update service. */
@RunWith(RobolectricTestRunner.class)
public class GameLibHelperTest extends TestHost {

	/**
	 * A non-empty resource counter shows the start-up ran its check. Waiting until both SDK and
	 * library counters read "1" keeps its requests and state writes out of the test.
	 */
	@Before
	public void awaitStartupCheck() throws Exception {
		// BillingCore starts the check once a run: when this test's start-up did, let it end first.
		if (!pref("check_res_version_times_").isEmpty())
			idleUntil(() -> "1".equals(pref("check_sdk_version_times_")) && "1".equals(pref("check_so_version_times_")));
	}

	@Test
	public void offeredLibraryIsDownloadedCheckedAndFlaggedForExit() throws Exception {
		// 20131 through the SD card, where its MD5 is checked before the copy; 20135 on a device without one.
		for (String version : new String[] { "20131", "20135" }) {
			// Version 20131 takes the SD-card route, where the MD5 is checked before copying;
			// 20135 runs with no card mounted.
			ShadowEnvironment.setExternalStorageState("20131".equals(version) ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
			byte[] lib = ("SDK library " + version).getBytes();
			// For example, the 20131 bytes give "AndGame.Sdk.Lib_20131_" plus 32 upper-case hex
			// digits plus ".dat".
			String name = "AndGame.Sdk.Lib_" + version + "_" + md5(lib) + ".dat";
			server.publishUpdate("1", version, name, lib);
			GameLibHelper.init(game);
			idleUntil(() -> "1".equals(pref("sdk_update_state")));
			assertNotNull(check("1", "20130"));
			assertNotNull(check("1", CustomContentProvider.getAgentVersion()));
			assertNotNull(check("3", "20130"));
			assertEquals("1", pref("sdk_update_state"));
			File installed = new File(game.getFilesDir(), name);
			assertArrayEquals(lib, Files.readAllBytes(installed.toPath()));
			// the next version comes to a device without this one (the running SDK stays 20130 here)
			installed.delete();
			GameLibVersionAssist.resetUpdateState(game);
		}
	}

	@Test
	public void corruptDownloadIsDeletedAndAFourthCheckADayIsNotSent() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] lib = "SDK library 20132".getBytes();
		// The MD5 in the name comes from other bytes, so the downloaded file fails the check.
		String name = "AndGame.Sdk.Lib_20132_" + md5("another library".getBytes()) + ".dat";
		server.publishUpdate("1", "20132", name, lib);
		GameLibHelper.init(game);
		idleUntil(() -> server.lastRequest(name) != null);
		// Writing "-" after the download is requested means the wait below passes only once the
		// helper writes "0" afterwards.
		PrefUtil.putString(game, "sdk_update_state", "-");
		idleUntil(() -> "0".equals(pref("sdk_update_state")));
		assertFalse(new File(Environment.getExternalStorageDirectory(), GameLibVersionAssist.CACHE_DIR_LIB + name).exists());
		assertFalse(new File(game.getFilesDir(), name).exists());

		// Each pass calls init and waits for the SDK counter to go up by one, until RETRY_LIMIT
		// checks are counted. A further init with a two-second wait must add none.
		while (checks() < GameLibHelper.RETRY_LIMIT) {
			int sent = checks();
			GameLibHelper.init(game);
			idleUntil(() -> pref("check_sdk_version_times_").equals(String.valueOf(sent + 1)));
		}
		GameLibHelper.init(game);
		waitFor(2);
		assertEquals(GameLibHelper.RETRY_LIMIT, checks());
	}

	private String pref(String key) {
		return PrefUtil.getString(game, key);
	}

	/**
	 * Returns the first recorded checkSdkUpdate request with this type and versionCode, or null.
	 */
	private StandInServer.Request check(String type, String version) {
		for (StandInServer.Request r : server.getRequests())
			if (r.path.endsWith("checkSdkUpdate") && type.equals(r.param("type")) && version.equals(r.param("versionCode")))
				return r;
		return null;
	}

	/**
	 * Counts only type-1 checks for version 20130, the running SDK here.
	 */
	private int checks() {
		int n = 0;
		for (StandInServer.Request r : server.getRequests())
			n += r.path.endsWith("checkSdkUpdate") && "1".equals(r.param("type")) && "20130".equals(r.param("versionCode")) ? 1 : 0;
		return n;
	}

	/**
	 * Two upper-case hex digits per digest byte, so always 32 characters.
	 */
	public static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
