/*
 * Small static helpers used across the SDK: converting between cents and yuan as strings, reading
 * phone contacts into "name-number" strings and pulling the names back out, building launch,
 * settings and dial intents, making a date-based key, and converting strings and byte arrays to
 * UTF-8. Every method is static and none keeps state; most catch their exceptions and fall back to
 * a default value instead of throwing.
 */
package cn.cmgame.common;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import cn.cmgame.sdk.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 一些常用的工具函数
 */
public class CommonUtils {

	/**
	 * 分转为元
	 */
	public static String centsToYuan(float value) {
		String ss = "0";
		try {
				// Plain float division, so 250 gives "2.5" and 199 gives "1.99".
				value = value / 100;
				ss = String.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ss;
	}
	/**
	 * 分转为元
	 */
	public static String centsToYuanText(int value) {
		String ss = "0";
		try {
			// Zero is special-cased to two decimals; other values are not padded, so 250 gives
			// "2.5", not "2.50".
			if (0 == value) {
				ss = "0.00";
			} else {
				ss = String.valueOf(Float.valueOf(value) / 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ss;
	}
 
	/**
	 * 元转为分
	 */
	public static String yuanToCents(int value) {
		String ss = "0";
		try {
			if (0 == value) {
				ss = "0";
			} else {
				// Integer yuan times one hundred, so 12 gives "1200".
				ss = String.valueOf(value * 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ss;
	}

	/**
	 * 元转为分
	 */
	public static String yuanToCentsText(float value) {
		String ss = "0";
		try {
			if (0 == value) {
				ss = "0";
			} else {
				// Rounded to the nearest cent, so 2.1f, stored just below 2.1, gives "210".
				ss = String.valueOf(Math.round(value * 100));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ss;
	}

	

	/**
	 * [获取通讯录内容]
	 */
	public static List<String> getPhoneContacts(Context context) {
		List<String> contactids = new ArrayList<String>();

		ContentResolver cr = context.getContentResolver();
		// Only columns 0 (display name) and 1 (number) are read below.
		String[] PHONES1 = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID };

		Cursor cursor = null;
		try {
			// 获取手机联系人
			cursor = cr.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES1,
					null, null,
					"display_name COLLATE LOCALIZED ASC");
			if (cursor != null) {
				// Rows come sorted by display name; only numbers that Logger.isPhoneNumber accepts
				// are kept, each stored as name, a hyphen, then the number.
				while (cursor.moveToNext()) {
					// 得到手机号码
					String phoneNumber = cursor.getString(1);
					// 当手机号码为空或者为空字段 跳过当前循环
					if (TextUtils.isEmpty(phoneNumber))
						continue;
					if(Logger.isPhoneNumber(phoneNumber)){
						String contactName = cursor.getString(0);
						String str = contactName + "-" + phoneNumber;
						contactids.add(str);
					}
				}
			}
		} catch (Exception e) {
			// On any failure the contacts gathered so far are still returned, and the cursor is
			// closed in every case.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contactids;
	}

	/**
	 * Expects the "name-number" strings from getPhoneContacts and keeps the text before the first
	 * hyphen, so "Li-139..." gives "Li"; an entry with no hyphen makes substring throw.
	 */
	public static String[] extractNames(List<String> list) {
		String[] result = new String[list.size()];
		String[] strings = list.toArray(new String[list.size()]);
		for (int i = 0; i < strings.length; i++) {
			String phoneString = strings[i].toString();
			result[i] = phoneString
					.substring(0, phoneString.indexOf("-"));
		}
		return result;
	}

	public static Intent getLaunchIntent(Context context, String packageName) {
		PackageInfo pinfo;
		try {
			// A package that is not installed yields null instead of an intent.
			pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e3) {
			e3.printStackTrace();
			return null;
		}
		Intent localIntent = null;
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(pinfo.packageName);
		Iterator localIterator = context.getPackageManager().queryIntentActivities(
				resolveIntent, 0).iterator();
		// Only the first launcher activity found for the package is used; with none, the method
		// returns null.
		ResolveInfo resolveinfo = localIterator.hasNext() ? (ResolveInfo) localIterator.next() : null;
		if (resolveinfo != null) {
			String pkgName = resolveinfo.activityInfo.packageName;
			String className = resolveinfo.activityInfo.name;
			localIntent = new Intent(Intent.ACTION_MAIN);
			ComponentName componentName = new ComponentName(pkgName, className);
			localIntent.setComponent(componentName);
			localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The new-task flag lets the intent be started from a non-activity context.
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return localIntent;
	}
	public static String buildDateKey(boolean isSdkVersion) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DATE));
		// Month is shifted by one because Calendar counts months from zero, and month and day are
		// not zero-padded, so the key ends in "-true" or "-false" after a date like year-3-7.
		String dateKey = year + "-" + month + "-" + day + "-" + isSdkVersion;
		return dateKey;
	}
	public static void openSettings(Context context){
		Intent intent;
		// API level 11 and up opens the main settings screen; older devices open wireless
		// settings.
		if(Build.VERSION.SDK_INT>10){
			intent = new Intent(Settings.ACTION_SETTINGS);
		}else{
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		}
		context.startActivity(intent);
	}
	
	public static void dialPhone(Context context,String phoneNumber){
		if(context!=null){
			if(!TextUtils.isEmpty(phoneNumber)){
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phoneNumber));
				context.startActivity(intent);
			}
		}
	}
	public static String reencodeUtf8(String s) {

		try {
			// On an encoding error the input string is returned unchanged.
			s = convertCharset(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	public static String bytesToUtf8(byte[] bb){
		try {
			// An empty array skips the UTF-8 branch and falls through to the default-charset
			// constructor, which gives an empty string.
			if(bb.length>0){
				return new String(bb,"UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// shall never happen on Android
			e.printStackTrace();
		}
		return new String(bb);
	}
	private static String convertCharset(String s, String charsetName)
			throws UnsupportedEncodingException {

		if (s != null) {
			// The string is encoded with the platform default charset and the bytes are decoded as
			// the requested charset; a null input is returned as null.
			byte[] buff = s.getBytes();
			return new String(buff,charsetName);
		} else {
			return s;
		}
	}
}
