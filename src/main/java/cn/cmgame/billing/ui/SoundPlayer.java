package cn.cmgame.billing.ui;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Player of the SDK's start music, the raw resource opening_sound. The exit screen stops it and
 * marks it stopped.
 */
public class SoundPlayer {
	public static boolean stopped;
	private static SoundPlayer instance;
	private MediaPlayer player;

	private SoundPlayer(Context ctx) {
		int id = ctx.getResources().getIdentifier("opening_sound", "raw", ctx.getPackageName());
		// create gives null when the sound is missing or cannot be prepared.
		player = id == 0 ? null : MediaPlayer.create(ctx, id);
	}

	public static synchronized SoundPlayer getInstance(Context ctx) {
		if (instance == null) {
			instance = new SoundPlayer(ctx.getApplicationContext());
		}
		return instance;
	}

	public void stop() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}
}
