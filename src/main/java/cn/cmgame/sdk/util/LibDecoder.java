package cn.cmgame.sdk.util;

import android.content.Context;

/**
 * The SDK's own library is kept hidden; this decodes nothing and passes the bytes on as they are.
 */
public class LibDecoder {

	public static byte[] decode(Context context, Object key, byte[] data) {
		return data;
	}
}
