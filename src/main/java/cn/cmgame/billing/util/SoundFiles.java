package cn.cmgame.billing.util;

import cn.cmgame.common.SdkBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * The opening sound delivered with a downloaded resource pack, if any.
 */
public class SoundFiles {
	private static FileInputStream stream;

	/**
	 * An open descriptor of the file opening_sound in the app's files folder, or null when there
	 * is none: StartView then plays res/raw/opening_sound.
	 */
	public static FileDescriptor getDescriptor() {
		try {
			File file = new File(SdkBase.getAppContext().getFilesDir(), "opening_sound");
			if (!file.isFile()) {
				return null;
			}
			if (stream != null) {
				stream.close();
			}
			stream = new FileInputStream(file);
			return stream.getFD();
		} catch (Exception e) {
			return null;
		}
	}
}
