/*
 * Finds an encoded SDK library file, decodes it into a temporary jar and loads its main class
 * through a DexClassLoader into sKlassMain, and it also forwards result broadcasts to the game's
 * static callbacks. The candidates are tried in order: the newest valid library in the external
 * cache directory (copied into the app files directory), then the newest valid one already in the
 * files directory, then the default library copied from assets. setDefaultLib should run first,
 * because defaultLibName and defaultLibVersion drive both the fallback and every version check.
 * loadingThread runs the load off the calling thread and reports completion through a Handler
 * message.
 */
package cn.cmgame.billing.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.cmgame.gamepad.manager.GamepadManager;
import cn.cmgame.sdk.util.FileUtil;
import cn.cmgame.sdk.util.LibDecoder;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.Md5Util;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;

public class GameLibAssist {
	public static final String TAG = "GameLibAssist";
	
	public static final int LOAD_CLASS_COMPLETE = 1;
	
	/**
	 * Callbacks are set from outside; the receiver skips an action whose callback is still null.
	 */
	public static GameInterface.IPayCallback sCallback = null;
	public static GameInterface.GameExitCallback sExitCallback = null;
	public static GameInterface.ILoginCallback sLoginCallback = null;
	
	/**
	 * Ensures the receiver is registered at most once; registerCallback sets it and
	 * unRegisterCallback clears it.
	 */
	public static boolean sPayReceiverRunning = false;
	
	/**
	 * Stays null when any step of loadDynamicLib fails, so callers must check it before use.
	 */
	public static Class sKlassMain = null;
	
	private static final String LIB_FILE_PREFIX = "Android.Sdk.Lib";
	
	private static final String TEMP_JAR_FILE = "temp.jar";
	private static final String TEMP_DEX_FILE = "temp.dex";
	
	public static final String ACTION_START_RESULT = "cn.cmgame.sdk.intent.action.START_RESULT";
	
	public static final String ACTION_PAY_RESULT = "cn.cmgame.sdk.intent.action.PAY_RESULT";
	
	public static final String ACTION_EXIT_RESULT = "cn.cmgame.sdk.intent.action.EXIT_RESULT";
	
	public static final String ACTION_LOGIN_RESULT = "cn.cmgame.sdk.intent.action.LOGIN_RESULT";
	
	public static final String ACTION_BEFRIEND_RESULT = "cn.cmgame.sdk.intent.action.BEFRIEND_RESULT";
	
	public static final String ACTION_INVITEFRIEND_RESULT = "cn.cmgame.sdk.intent.action.INVITEFRIEND_RESULT";
	 
	public static final String ACTION_LEADERBOARD_RESULT = "cn.cmgame.sdk.intent.action.LEADERBOARD_RESULT";
	 
	public static final String ACTION_SUBMIT_RESULT = "cn.cmgame.sdk.intent.action.SUBMIT_RESULT";
	 
	public static final String INTENT_KEY_RESULT_CODE = "result_code";
	public static final String INTENT_KEY_RESULT_MESSAGE = "result_message";
	
	public static final String INTENT_KEY_LOGIN_RESULT = "login_result";
	public static final String INTENT_KEY_LOGIN_UID = "login_uid";
	public static final String INTENT_KEY_LOGIN_DESCN= "login_descn";
	
	public static final String INTENT_KEY_BILLING_INDEX = "billing_index";
	public static final String INTENT_KEY_DATA = "billing_data";
	
	public static final String INTENT_KEY_CURRENT_PAGE = "current_page";
	public static final String INTENT_KEY_PAGE_COUNT = "page_count";
	public static final String INTENT_KEY_MY_SCORE = "my_score";
	public static final String INTENT_KEY_PLAYER_SCORE = "player_score";
	
	/**
	 * Appended to the canonical external storage path in getExternalSdkDir.
	 */
	public static final String CACHE_DIR_LIB = "/Download/data/cn.cmgame.sdk/";

	
	/**
	 * Set only by setDefaultLib from the first valid asset name; the version is the five-character
	 * second underscore field.
	 */
	private static String defaultLibName;	
	private static String defaultLibVersion;
	
	//The Broadcast Receiver which receives the results of invoked methods.
	static BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing result code reads as 0.
			if(ACTION_PAY_RESULT.equals(intent.getAction()) && sCallback!=null){
			      int result = intent.getIntExtra(INTENT_KEY_RESULT_CODE, 0);
			      String billingIndex = intent.getStringExtra(INTENT_KEY_BILLING_INDEX);
			      String[] data = intent.getStringArrayExtra(INTENT_KEY_DATA);
			      sCallback.onResult(result, billingIndex, data);
			}
			
			if(ACTION_EXIT_RESULT.equals(intent.getAction()) && sExitCallback!=null){
			      int result = intent.getIntExtra(INTENT_KEY_RESULT_CODE, 0);
			      // Only code 1 confirms exit. The receiver is unregistered before the callback
			      // runs, so later broadcasts no longer reach it.
			      if (1 == result) {
			    	    unRegisterCallback(context);
						sExitCallback.onConfirmExit();
						GamepadManager.release();
			      } else {
			    	  	sExitCallback.onCancelExit();
			      }
			}
			
			// Login reads its own result key instead of result_code.
			if(ACTION_LOGIN_RESULT.equals(intent.getAction()) && sLoginCallback!=null){
			      int result = intent.getIntExtra(INTENT_KEY_LOGIN_RESULT, 0);
			      String uid = intent.getStringExtra(INTENT_KEY_LOGIN_UID);
			      String desc = intent.getStringExtra(INTENT_KEY_LOGIN_DESCN);
			      sLoginCallback.onResult(result, uid, desc);
			}
		}
	};
	
	/**
	 * Registers on the application context so the receiver is not tied to the calling activity.
	 * Broadcasts for the five actions with no branch in onReceive are delivered and ignored.
	 */
	public static void registerCallback(Context context) {
		try {
			if (sPayReceiverRunning) {
				return;
			}

			if (null == context || null == context.getApplicationContext()) {
				return;
			}
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_LOGIN_RESULT);
		    filter.addAction(ACTION_PAY_RESULT);
		    filter.addAction(ACTION_EXIT_RESULT);
		    filter.addAction(ACTION_BEFRIEND_RESULT);
		    filter.addAction(ACTION_INVITEFRIEND_RESULT);
		    filter.addAction(ACTION_LEADERBOARD_RESULT);
		    filter.addAction(ACTION_START_RESULT);
		    filter.addAction(ACTION_SUBMIT_RESULT);
		    context.getApplicationContext().registerReceiver(resultReceiver, filter);
			// Set only after registration returns, so a thrown exception leaves the flag false and
			// a later call retries.
			sPayReceiverRunning = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void unRegisterCallback(Context context){
		try {
			if (!sPayReceiverRunning) {
				return;
			}
			
			if (null == context || null == context.getApplicationContext()) {
				return;
			}
			context.getApplicationContext().unregisterReceiver(resultReceiver);
			sPayReceiverRunning = false;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On any exception sKlassMain is set to null. The finally block removes the decoded temporary
	 * jar whether or not loading succeeded.
	 */
	public static void loadDynamicLib(Context context) {
		File dx = null;
		File dxF = null;
		File dxFC = null;
		String strFilePath = null;
		File fileLib = null;
		File extFileLib = null;
		
		try {
			dx = context.getFilesDir();
			if (null == dx) {
				throw new RuntimeException("No available memory to load this app:" + context.getPackageName());
			}
			strFilePath = dx.getAbsolutePath();
			extFileLib = getExternalSdkDir();
			if (null != extFileLib && extFileLib.exists()) {
				//exist files in sdcard
				Logger.log(TAG, extFileLib.getAbsolutePath() + " is exist");
				// Returns null when no file there is newer than the default and passes its MD5
				// check, which the next test treats as absent.
				extFileLib = findNewestSdkLib(context, extFileLib);
			}
			
			if (null == extFileLib || !extFileLib.exists()) {
				extFileLib = null;
			} else {
				Logger.log(TAG, "Exist newest SDK_LIB in sd card:" + extFileLib.getAbsolutePath());
				// The library is loaded from a copy inside the files directory with the same name;
				// an existing copy is reused, not overwritten.
				fileLib = new File(strFilePath, extFileLib.getName());
				if (null != fileLib && !fileLib.exists()) {
					Logger.log(TAG, "Copy lib file from sd card to:" + fileLib.getAbsolutePath());
					//copy file.
					FileUtil.copyFile(extFileLib, fileLib);
				}
			}
			byte[] buff = null;
			if (null == extFileLib) {
				Logger.log(TAG, "No SDK_LIB file in SD card, then try find it from /data/data/ directory.");
				// Used only when external storage gave nothing; the same newest-and-verified rules
				// apply here.
				fileLib = findNewestSdkLib(context, dx);
				if (null == fileLib) {
					Logger.log(TAG, "No SDK_LIB file in /data/data directory, then copy from assets.");
					/* from assets. */
					fileLib =  new File(strFilePath,defaultLibName);
					// The asset default is used when neither directory holds a usable newer file.
					FileUtil.copyAsset(context,defaultLibName,fileLib);

				}
			}
			if (null == fileLib) {
				sKlassMain = null;
				return;
			}

			byte[] encoded = FileUtil.readBytes(fileLib);
			Logger.log(TAG,"encoded data len="+encoded.length);
			// The stored file is encoded; only the decoded bytes are a loadable jar.
			buff = LibDecoder.decode(context, null, encoded);
			Logger.log(TAG,"decoded data len=" + buff.length);
			
			dxF = new File(strFilePath, TEMP_JAR_FILE);
			FileUtil.writeBytes(dxF, buff);
			
			// The files directory doubles as the optimized-output directory for the class loader.
			sKlassMain = loadClass(context, dxF.getAbsolutePath(), strFilePath);
			/* temp dex file. */
			dxFC = new File(strFilePath, TEMP_DEX_FILE);
			Logger.log(TAG, "main class=" + sKlassMain);
			
		} catch (NullPointerException e) {
			e.printStackTrace();
			sKlassMain = null;
		} catch (Exception e) {
			e.printStackTrace();
			sKlassMain = null;
		} finally {
			// Deleting the jar right after loading keeps the decoded bytes from staying on disk.
			if (null != dxF && dxF.exists() && dxF.delete()) {
				Logger.d(TAG, "dxF has been deleted...", true);
			}
			if ( null != dxFC && dxFC.exists() && dxFC.delete()) {
				Logger.d(TAG, "dxF Tmp has been deleted...", true);
			}
		}
	}
	
	/**
	 * The completion message carries the context as its object and is sent even when loading
	 * failed, so the handler must check sKlassMain.
	 */
	public static void loadingThread(final Handler handler, final Context context) {
		
		Thread tLoading = new Thread() {
			@Override
			public void run() {
				GameLibAssist.loadDynamicLib(context);
				
		    	Message msg = handler.obtainMessage(LOAD_CLASS_COMPLETE, context);
		        msg.sendToTarget();  // 发送消息
			}
		};
		tLoading.start(); //线程启动
	}
	
	/**
	 * Deleting every library file in both locations makes the next load fall back to the asset
	 * default, and the reload then starts on a new thread.
	 */
	public static void recoverySdkLib(Handler h, Context context) {
		/* delete SDK lib files in context.getFilesDir() */
		File fileDir = context.getFilesDir();
		if (null != fileDir && fileDir.exists() && fileDir.isDirectory()) {
			File[] files = fileDir.listFiles();
			for (File f : files) {
				if (null != f && f.exists() && isSdkLibFileName(f.getName()) ) {
					f.delete();
				}
			}
		}
		/*
		 * delete SDK lib files in the external CACHE_DIR_LIB
		 */
		fileDir = getExternalSdkDir();
		if (null != fileDir && fileDir.exists() && fileDir.isDirectory()) {
			File[] fileList = fileDir.listFiles();
			for (File f : fileList) {
				if (null != f && f.exists() && isSdkLibFileName(f.getName())) {
					f.delete();
				}
			}
		}		
		loadingThread(h, context);
	}
	
	/**
	 * Returns null when external storage is not mounted or its canonical path cannot be read, and
	 * creates the cache directory if it is missing.
	 */
	private static File getExternalSdkDir() {
		File extFileDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			try {
				File dir = Environment.getExternalStorageDirectory();
				extFileDir = new File(dir.getCanonicalPath() + CACHE_DIR_LIB);
				if (!extFileDir.exists()) {
					extFileDir.mkdirs();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return extFileDir;
	}
	
    /**
     * Returns null if the dex cannot be opened or the fixed entry class is absent; the app's own
     * class loader is the parent.
     */
    public static Class loadClass(Context ctx, String dxPath, String dxOptPath) {
    	Class k = null;
    	try {
			DexClassLoader loader=new DexClassLoader(dxPath,
					dxOptPath,null,ctx.getClassLoader());
			k = loader.loadClass("cn.cmgame.billing.internal.GameBilling");
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return k;
    }

   /**
    * The scan starts from the default name, so only files strictly newer than both the default and
    * the best one found so far are taken. Older files met along the way are deleted as a side
    * effect. Example: with default version 10200 and files 10100 then 10300, 10100 is deleted and
    * 10300 is returned if its MD5 matches.
    */
   private static File findNewestSdkLib(Context context/*nullable*/, File fileDir) {
	   File newestFile = null;
	   Logger.log(TAG, "findSdkLib....");
	   if (null != context && null != fileDir && fileDir.exists()) {
		   Logger.log(TAG, "findSdkLib " + fileDir.getAbsolutePath());
		   File[] fileList = fileDir.listFiles();
		   if (null != fileList && fileList.length > 0) {
			   Logger.log(TAG, "findSdkLib CONTEXT,FILES....");
			   String maxName = defaultLibName;
			   for (File f : fileList) {
				   if (isUsableSdkLib(f, maxName)) {
					   maxName = f.getName();
					   newestFile = f;
				   }
			   }
			   Logger.log(TAG, "findSdkLib CONTEXT,FILES,NEWEST=" + newestFile);
		   }
	   }
	   return newestFile;
   }
   
   /**
    * Returns true only if both names are valid, their versions share the default's first two
    * characters, f's version is greater, and f's MD5 equals its third field minus a four-character
    * extension. Files that fail the version or MD5 test are deleted.
    */
   private static boolean isUsableSdkLib(File f, String name) {
	   boolean bRet = false;
	   Logger.log(TAG, "isNewSdk....");
	   if (null != f) {
		   Logger.log(TAG, "isNewSdk...." + f.getAbsolutePath());
		   if (isSdkLibFileName(f.getName()) && isSdkLibFileName(name)) {
			   String[]args1 = f.getName().split("_");
			   String[]args2 = name.split("_");
			   String s1 = args1[1];
			   String s2 = args2[1];
			   /*
			    * both versions must have the main version of the default lib
			    */
			   String mainVersion = defaultLibVersion.substring(0,2);
			   Logger.d(TAG, "v1=" + args1[1] + ", v2=" + args2[1] + ", default=" + defaultLibVersion, true);
			   if (mainVersion.equals(args1[1].substring(0,2)) && mainVersion.equals(args2[1].substring(0,2))) {
				   // Versions are compared as strings, and the fixed length of five keeps digit
				   // order numeric; for example "10300" > "10200", but an equal version is
				   // deleted.
				   if (s1.compareTo(s2) <= 0) {
					   if (f.delete()) {
						   Logger.d(TAG, "file lib " + f.getAbsolutePath() + " has been deleted, LOW VER...", true);
					   }
					   bRet = false;
				   } else {
					   /* for SDK Lib, name is composed as
					    * "Android.Sdk.Lib_versionCode_md5" followed by a 4-char extension
					    */
					   Logger.log(TAG, "isNewSdk v1>v2....");
					   // A third field of four characters or fewer returns false without deleting
					   // the file.
					   if (4 < args1[2].length()) {
						   String md5 = args1[2].substring(0, args1[2].length() - 4); //strip the extension
						   s1 = Md5Util.fileMd5(f);
						   Logger.log(TAG, "isNewSdk v1>v2 MD5(f)=" + s1 + ",args[2]=" + md5);
						   if (md5.equals(s1)) {
							   bRet = true;
						   } else {
							   bRet = false;
							   if (f.delete()) {
								   Logger.d(TAG, "file " + f.getName() + " has been deleted, UN AVAIL...", true);
							   }
						   }
					   }
				   }
			   } else {
				   bRet = false;
			   }
		   } else {
			   bRet = false;
		   }
	   }
	   return bRet;
   }
   
   /**
    * Takes the first asset under CMGC that matches the library name format; if none matches, both
    * defaults stay null.
    */
   public static void setDefaultLib(Context context) {
	   try {
		   String[] fs = context.getAssets().list("CMGC");
		   if (null == fs || fs.length == 0) {
			   return;
		   }
		   for (String name : fs) {
			   if (isSdkLibFileName(name)) {
				   defaultLibName = name;
				   defaultLibVersion = name.split("_")[1];
				   break;
			   }
		   }
	   } catch (IOException e) {
		   e.printStackTrace();
	   } catch (NullPointerException e) {
		   e.printStackTrace();
	   }
   }
   
   /**
    * Requires at least three underscore fields, the first equal to the prefix, and non-empty
    * second and third fields with the second exactly five characters. For example
    * "Android.Sdk.Lib_10200_x.jar" passes, while "Android.Sdk.Lib_102_x" fails on length.
    */
   private static boolean isSdkLibFileName(String name) {
	   boolean bRet = false;
	   Logger.log(TAG, "checkFileName...." + name);
	   if (!TextUtils.isEmpty(name) && name.contains(LIB_FILE_PREFIX)) {
		   String[]args = name.split("_"); //Android.Sdk.Lib_versionCode_md5 plus extension
		   if (null != args && args.length>=3) {
			   if (!(TextUtils.isEmpty(args[0])) && LIB_FILE_PREFIX.equals(args[0])) {
				   if (!TextUtils.isEmpty(args[1]) && !TextUtils.isEmpty(args[2])) {
					   if (5 == args[1].length()) {
						   Logger.log(TAG, "checkFileName Y contains SDK_LIB, LEN, NAME, VER, MD5....");
						   bRet = true;
					   }
				   }
			   }
		   }
	   }
	   
	   return bRet;
   }
}
