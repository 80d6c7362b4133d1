/*
 * A splash activity that fixes the screen orientation to the current one and plays the billing
 * launch animation with sound and UI-version flags read from configuration. When the animation
 * finishes, it stores the music choice in GameInterface, starts the game activity named by the
 * g_class_name config in this package, and finishes itself.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cmgame.billing.data.BillingFacade;
import cn.cmgame.sdk.util.ResourceUtil;

public class GameOpenActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locking the orientation before the animation keeps it from rotating mid-playback.
		this.applyOrientation();

		// 播放游戏启动画面，完成后启动游戏界面
		this.init();
	}

	private void init() {
		// 该标识代表启动页是否带音乐，true带音乐，false不带音乐（配置项 gc_billing_is_no_sound 取反）
		boolean g_is_no_sound = true;
		// 该标识代表界面的版本，true代表老版，false代表新版
		boolean islow_version = false;
		String g_is_no_sound_str = ResourceUtil.getConfig("gc_billing_is_no_sound");
		if (!TextUtils.isEmpty(g_is_no_sound_str)) {
			// An unset value keeps sound on, while a config value of "true" turns it off.
			g_is_no_sound = !Boolean.parseBoolean(g_is_no_sound_str);
		}

		String g_islow_version = ResourceUtil.getConfig("gc_billing_islow_version");
		if (!TextUtils.isEmpty(g_islow_version)) {
			islow_version = Boolean.parseBoolean(g_islow_version);
		}

		BillingFacade.showLaunchAnimation(this, g_is_no_sound, islow_version,
						new GameInterface.ILaunchCallback() {

							@Override
							public void onAnimationCompleted(boolean isMusicEnabled) {
								GameInterface.isMusicEnabled = isMusicEnabled;
								String className = ResourceUtil.getConfig("g_class_name");
								Intent intent = new Intent();
								intent.setClassName(GameOpenActivity.this.getPackageName(), className);
								GameOpenActivity.this.startActivity(intent);
								// Finishing removes the splash from the back stack, so back does
								// not replay it.
								GameOpenActivity.this.finish();
							}
						});
	}

	/**
	 * 初始化Activity加载的游戏界面的横竖屏状态
	 */
	private void applyOrientation() {
		int ori = getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			// For an undefined orientation, the current requested value is kept unchanged.
			setRequestedOrientation(getRequestedOrientation());
		}
	}
}
