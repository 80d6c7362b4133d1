/*
 * Base for SDK entry points that keeps the application context and main-thread handler in static
 * fields shared by all instances, and on initialize copies its build id and base version into
 * NetworkInfo.
 */
package cn.cmgame.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import cn.cmgame.billing.service.NetworkChangeReceiver;
import cn.cmgame.sdk.util.NetworkInfo;

public class SdkBase {
	public static final String BUILD_ID="20130";
	public static final String VERSION_NAME="2.1";//版本号
	public static final String BASE_VERSION="2.0";
	
	/**
	 * Static, so each new instance overwrites the context seen by every other user.
	 */
	protected static Context appContext;
	/**
	 * Stays null until setMainHandler is called.
	 */
	protected static Handler mainHandler;
	protected NetworkChangeReceiver networkReceiver;
	protected Activity activity;
	public SdkBase(Context context) {
		// Stores the given context as-is, unlike the Activity constructor, which stores its
		// application context.
		appContext = context;
	}
	public SdkBase(Activity activity){
		this.activity=activity;
		appContext=activity.getApplicationContext();
	}
	public void initialize() {
		NetworkInfo.buildId=BUILD_ID;
		NetworkInfo.baseVersion=BASE_VERSION;
	}
	public static Context getAppContext(){
		return appContext;
	}
	public static void setAppContext(Context context){
		appContext = context;
	}
	public static void setMainHandler(Handler handler){
		mainHandler = handler;
	}
	public static Handler getMainHandler(){
		return mainHandler;
	}
}
