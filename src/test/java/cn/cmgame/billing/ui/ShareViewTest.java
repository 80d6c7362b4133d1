/*
 * Checks the share screen in two cases: reached from the exit screen with the game's text, and
 * from the facade with a screenshot. install() registers packages with Robolectric's package
 * manager, so the listed targets follow what is installed. Each tap is checked through the next
 * started activity's intent. openFromExit() and screenshot() both idle until the screen's data has
 * loaded, so the assertions see the finished screen.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import cn.cmgame.billing.data.BillingCore;
import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.billing.util.FeatureUtil;

/** Sharing the game (exit screen) and a screenshot (facade): the share data, the targets' hand-off, the picture. */
@RunWith(RobolectricTestRunner.class)
public class ShareViewTest extends ScreenHost {

	/**
	 * Only the package name and version code are set; that is enough for the package manager to
	 * report the app as present at that version.
	 */
	private void install(String pkg, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	/**
	 * The share screen loads its data before it appears, so this waits for a ShareView on top
	 * rather than for a fixed time.
	 */
	private View openFromExit() throws Exception {
		game.exit();
		idle(1);
		tap("游戏分享");
		idleUntil(() -> first(top(), ShareView.class) != null);
		return top();
	}

	/**
	 * Writes a real 40×60 PNG, creating the parent folders first, so the preview decodes actual
	 * image data.
	 */
	private static File png(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * && binds tighter than ||, so the wait ends when the ShareView shows a loaded picture or when
	 * the preview is hidden; a missing picture ends it the second way.
	 */
	private View screenshot(Uri uri) throws Exception {
		BillingFacade.doScreenShotShare(game, uri);
		idleUntil(() -> first(top(), ShareView.class) != null && first(top(), ImageView.class).getDrawable() != null
				|| first(top(), ImageView.class).getVisibility() == View.GONE);
		return top();
	}

	@Test
	public void gameShareShowsTheServiceTextAndHandsItToEachInstalledTarget() throws Exception {
		View share = openFromExit();
		// The service's text and the game's detail page (the share data is fetched once a run).
		String text = "我正在玩《游戏600000000001》，快来一起玩吧！http://127.0.0.1:[0-9]+/egsb/recommendGame/detail/600000000001";
		assertNotNull(find(share, "游戏600000000001"));
		assertNotNull(find(share, "我正在玩《游戏600000000001》，快来一起玩吧！"));
		// With no other app installed, SMS is the only target listed.
		assertNull("no app to share with but SMS", find(share, "QQ"));
		tap(share, "短信分享");
		Intent sms = nextIntent();
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").matches(text));
		tap(share, "返回");

		install("com.sina.weibo", 1);
		install("com.tencent.mm", 1);
		install("com.tencent.mobileqq", 60);
		// Reopened so the target list is rebuilt from the packages installed just above.
		share = openFromExit();
		assertNull("WeChat moments need a picture", find(share, "微信朋友圈"));
		// Each pair is a visible label and the package its ACTION_SEND intent must be addressed
		// to, with the same text as the SMS body.
		String[][] targets = { { "新浪微博", "com.sina.weibo" }, { "微信好友", "com.tencent.mm" }, { "QQ", "com.tencent.mobileqq" } };
		for (String[] target : targets) {
			tap(share, target[0]);
			Intent send = nextIntent();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(target[1], send.getPackage());
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches(text));
		}
	}

	@Test
	public void screenshotShareShowsThePictureOrTheFallbackOrNone() throws Exception {
		// Robolectric then decodes only genuine image data, so a missing file gives no bitmap and
		// the screen hides its preview.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		install("com.tencent.mm", 1);
		Uri shot = Uri.fromFile(png(new File(game.getFilesDir(), "shot.png")));
		View share = screenshot(shot);
		assertEquals(View.VISIBLE, first(share, ImageView.class).getVisibility());
		tap(share, "微信朋友圈");
		assertEquals(shot, nextIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		back();

		Uri missing = Uri.fromFile(new File(game.getFilesDir(), "gone.png"));
		share = screenshot(missing);
		assertEquals("no picture: no preview", View.GONE, first(share, ImageView.class).getVisibility());
		back();

		// The fallback is SHARE_IMAGE_DIR/<usr-tb-cid>.png. With it present, even a missing
		// screenshot shows a preview and shares the fallback file. It is deleted only after the
		// screen has loaded it.
		String cid = BillingCore.getConfig().get("usr-tb-cid");
		File file = png(new File(FeatureUtil.SHARE_IMAGE_DIR, cid + ".png"));
		share = screenshot(missing);
		file.delete();
		assertEquals(View.VISIBLE, first(share, ImageView.class).getVisibility());
		tap(share, "微信朋友圈");
		assertEquals(Uri.fromFile(file), nextIntent().getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
