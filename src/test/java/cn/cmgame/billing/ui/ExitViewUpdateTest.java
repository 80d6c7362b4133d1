/*
 * Puts an update zip into the app's files dir, hands its name to SoLibAssist.updateSoFromFiles so
 * a pending update is recorded, then confirms exit through BillingFacade.exit with a callback. The
 * exit screen must read the flag the update module set. After "退出" the callback answered "exit",
 * hasPendingUpdate is false and the process was killed.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.billing.update.GameLibHelperTest;
import cn.cmgame.example.TestHost;
import cn.cmgame.update.GameLibVersionAssist;
import cn.cmgame.update.SoLibAssist;

/** The update flag the update module stores is the one the exit screen reads: one preferences file. */
@RunWith(RobolectricTestRunner.class)
public class ExitViewUpdateTest extends TestHost {

	@Test
	public void exitAfterAnAgentUpdateClearsTheFlagAndRestartsTheProcess() throws Exception {
		byte[] agent = "agent update".getBytes("UTF-8");
		// The name carries the lowercase MD5 of the very bytes written below, so the name and
		// content agree.
		String name = "AndGame.SO.Lib_10101_" + GameLibHelperTest.md5(agent).toLowerCase() + ".zip";
		try (FileOutputStream out = new FileOutputStream(new File(game.getFilesDir(), name))) {
			out.write(agent);
		}
		SoLibAssist.updateSoFromFiles(game, name);
		assertTrue(GameLibVersionAssist.hasPendingUpdate());

		// A one-element array lets the anonymous callback store an answer that the test reads
		// after idling.
		String[] answer = new String[1];
		BillingFacade.exit(game, new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				answer[0] = "exit";
			}

			@Override
			public void onCancelExit() {
				answer[0] = "stay";
			}
		});
		idle(1);
		tap("退出");
		idle(1);
		assertEquals("exit", answer[0]);
		assertFalse(GameLibVersionAssist.hasPendingUpdate());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
