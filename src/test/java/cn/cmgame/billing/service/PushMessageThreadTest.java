/*
 * Runs PushMessageThread directly against messages queued on the test server and watches the
 * shadow NotificationManager. With storage mounted, two queued messages end up as two
 * notifications, each opening its own link, and neither is posted twice. Without storage, the
 * thread must end within three seconds and never query the server.
 */
package cn.cmgame.billing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.cmgame.example.TestHost;
import cn.cmgame.sdk.util.PrefUtil;

/** Push messages: the thread the core's start-up runs polls the stand-in and posts each new message once. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageThreadTest extends TestHost {

	@Test
	public void eachMessageBecomesANotificationOpeningItsLinkOnce() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.addPushMessage("周末活动", "周末登录送双倍积分", "http://games.example/event", "0");
		server.addPushMessage("新版本", "更新即送礼包", "http://games.example/update", "0");
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		Thread thread = new PushMessageThread(game);
		// A daemon thread cannot keep the JVM alive if it is still polling when the test ends.
		thread.setDaemon(true);
		thread.start();
		// The first poll leaves exactly one notification.
		idleUntil(() -> shadowOf(manager).size() == 1);
		// six hours on: the next poll gets both messages again and posts only the one not shown
		PrefUtil.remove(game, "lastMessageAdTime");
		idleUntil(() -> shadowOf(manager).size() == 2);
		// Notification ids 1 and 2 follow the order in which the messages were queued.
		check(shadowOf(manager).getNotification(1), "周末活动", "http://games.example/event");
		check(shadowOf(manager).getNotification(2), "新版本", "http://games.example/update");
	}

	@Test
	public void withoutAnSdCardTheThreadEnds() throws Exception {
		server.addPushMessage("周末活动", "周末登录送双倍积分", "http://games.example/event", "0");
		Thread thread = new PushMessageThread(game);
		thread.start();
		// The join is capped at 3000 ms, so a thread that keeps running fails the assertion
		// instead of hanging the test.
		thread.join(3000);
		assertFalse(thread.isAlive());
		assertNull(server.lastRequest("queryPushMessages"));
	}

	private static void check(Notification n, String title, String link) {
		assertEquals(title, shadowOf(n).getContentTitle());
		// The link is read from the Intent saved inside the notification's content PendingIntent.
		assertEquals(link, shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}
}
