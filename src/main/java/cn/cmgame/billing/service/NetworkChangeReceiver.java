/*
 * BillingCore registers this receiver on the app context for connectivity broadcasts and
 * unregisters it in exitApp; each broadcast only logs whether a network is available, and nothing
 * is stored.
 */
package cn.cmgame.billing.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.cmgame.sdk.net.NetworkUtil;
import cn.cmgame.sdk.util.Logger;

/**
 * 网络连接变化（android.net.conn.CONNECTIVITY_CHANGE）：记录当前是否有网络
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log(TAG, "network available: " + NetworkUtil.isNetworkAvailable(context));
	}
}
