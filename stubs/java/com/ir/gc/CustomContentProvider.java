/*
 * STAND-IN for the native security agent (com.ir.gc.CustomContentProvider and its native library),
 * outside code that cannot be had here. It is not the agent and does not reproduce its encoding:
 * it offers only the static members the SDK calls. Its values are built from their inputs and are
 * opaque to the SDK: the app identifier is a digest, and a billing request is
 * "kind:Base64(inputs joined by newlines):check" (kind N normal, S session, B secure billing),
 * which only the stand-in server (standin.BillingService.order) reads. Agent and SDK updates are
 * accepted when the file's MD5 matches the one in its name.
 */
package com.ir.gc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class CustomContentProvider {

	private static String agentVersion = "10100";

	public static String getAgentVersion() {
		return agentVersion;
	}

	/** The identifier of this app for a customer: a digest of package name and customer id. */
	public static String GetInfoA(Context context, String customerId) {
		return hex(digest("SHA-1", (packageName(context) + "|" + customerId).getBytes(StandardCharsets.UTF_8))).substring(0, 16);
	}

	public static byte[] GetInfoB(Context context) {
		return digest("SHA-1", packageName(context).getBytes(StandardCharsets.UTF_8));
	}

	public static String GetNormalBillingReq(Context context, String message, String flag) {
		return seal("N", message, flag);
	}

	public static String GetSecureSessionRequest(Context context, String message, String padding, String flag) {
		return seal("S", message, padding, flag);
	}

	public static String GetSecureBillingRequest(Context context, String message, String session) {
		return seal("B", message, session);
	}

	/** Installs an agent update "AndGame.SO.Lib_<version>_<MD5>.zip"; its version becomes the agent's. */
	public static boolean updateSecureAgent(String path) {
		String version = verified(path);
		if (version == null) {
			return false;
		}
		agentVersion = version;
		return true;
	}

	/** Accepts an SDK update "..._<version>_<MD5>.dat" whose content has that MD5. */
	public static boolean upgradeSDK(Context context, String path) {
		return verified(path) != null;
	}

	/** The version in the file name when the file exists and its MD5 is the one named; else null. */
	private static String verified(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		String[] parts = file.getName().split("_");
		if (parts.length < 3 || !file.isFile()) {
			return null;
		}
		String md5 = parts[2].contains(".") ? parts[2].substring(0, parts[2].indexOf('.')) : parts[2];
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest d = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				d.update(buf, 0, n);
			}
			return hex(d.digest()).equalsIgnoreCase(md5) ? parts[1] : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String seal(String kind, String... inputs) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < inputs.length; i++) {
			text.append(i > 0 ? "\n" : "").append(inputs[i] == null ? "" : inputs[i]);
		}
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		return kind + ":" + Base64.getEncoder().encodeToString(bytes) + ":" + hex(digest("SHA-1", bytes)).substring(0, 8);
	}

	private static String packageName(Context context) {
		return context == null || context.getPackageName() == null ? "" : context.getPackageName();
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
