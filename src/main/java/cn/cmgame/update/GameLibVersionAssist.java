/*
 * Decides on a background thread whether the running SDK or SO library version is at least as new
 * as the newest lib package in the external-storage cache directory and in the app's files
 * directory, and reports the Boolean to a Handler. Package names have the form prefix_version_md5
 * plus a four-character extension. isLibFileName filters names, isValidLibFile requires a strictly
 * higher version and optionally a matching MD5, and findNewestVersion folds over a directory with
 * both. Versions are compared as strings, not numbers. The static helpers read and reset the
 * preference flags that JavaLibAssist and SoLibAssist set to "1" after a successful upgrade and
 * "0" otherwise.
 */
package cn.cmgame.update;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.cmgame.sdk.api.DeviceInfo;
import cn.cmgame.common.SdkConstants;
import cn.cmgame.sdk.util.PreferenceUtil;
import cn.cmgame.sdk.util.Md5Util;
import cn.cmgame.sdk.util.LogUtil;

import com.ir.gc.CustomContentProvider;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class used for check cmgameplatform dynamic laoding java lib version  
 */
public class GameLibVersionAssist {
	
	/**
	 * hasPendingUpdate treats a missing or "0" value under either key as no pending update.
	 */
	public static final String SDK_UPDATE_STATE_KEY = "sdk_update_state";
	public static final String SO_UPDATE_STATE_KEY ="sdk_so_update_state";
	
	public static final String TAG = "GameLibVersionAssist";
	/**the cache directory for sdcard**/
	public static final String CACHE_DIR_LIB = "/Download/data/cn.cmgame.sdk/";
	/**the prefix name of sdk lib file**/
	public static final String SDK_LIB_PREFIX = "AndGame.Sdk.Lib";
	/**the prefix name of so lib file**/
	public static final String SO_LIB_PREFIX = "AndGame.SO.Lib";
	/**
	 * Starting floor for findNewestVersion: a file counts only if its version segment compares
	 * above "0000" as a string, so a scan never returns an empty version.
	 */
	private String defaultVersion = "0000";
	
	/**
	 * The Message carries the Boolean from isLibUpToDate in obj, with what left at 0; sendMessage
	 * hands it to the handler's own thread, so the result arrives some time after this method
	 * returns.
	 */
	public void checkLibVersionAsync(final Handler handler, final Context context,final String libType,final String currentLibVersion){
		LogUtil.log(TAG, "---currentType lib check begin--:"+libType);
		new Thread(){
			@Override
			public void run(){
				boolean isNewestVersion=isLibUpToDate(context,libType,currentLibVersion);
				Message checkVersionResultMsg = new Message();
				checkVersionResultMsg.obj = isNewestVersion;
				handler.sendMessage(checkVersionResultMsg);
				LogUtil.log(TAG, "---currentType lib check over--:"+libType);
				LogUtil.log(TAG, libType+" is Need do checkVersion--:"+isNewestVersion);
		}}.start();
	}
	
	private boolean isNumeric(String str){ 
	    // The pattern allows zero digits, so an empty string also counts as numeric.
	    Pattern pattern = Pattern.compile("[0-9]*"); 
	    Matcher isNum = pattern.matcher(str);
	    if( !isNum.matches() ){
	    return false; 
	    } 
	    return true; 
	}
	
	private boolean isLibUpToDate(Context context,String libType,String currentLibVersion) {
		
		boolean isUpToDate = false;
		
		if( context != null ) {
			// check newest SDK_LIB on sdcard
			File newestOnSdkLib = getSdCardLibDir();
			File newestLibOnFile = context.getFilesDir();
			String newestLibOnSdCardVersion=findNewestVersion( context, newestOnSdkLib,libType,true);
			String newestLibVersion=findNewestVersion(context, newestLibOnFile,libType,false);
			LogUtil.log(TAG, "libType---:"+libType+
					",newestSdCardVersion---:"+newestLibOnSdCardVersion+
					";newestInternalVersion---:"+newestLibVersion+
					";currentLibVersion--:"+currentLibVersion);
			// The library is up to date only when the current version is at least both newest
			// versions. For example, current "20130" against SD newest "20135" gives compareTo <
			// 0, so the result is false. With SD "0000" and internal "20130", both comparisons are
			// >= 0, so the result is true.
			if(!TextUtils.isEmpty(newestLibOnSdCardVersion) && currentLibVersion.compareTo(newestLibOnSdCardVersion)>=0){
				isUpToDate = true;
				if(!TextUtils.isEmpty(newestLibVersion))
					isUpToDate =  currentLibVersion.compareTo(newestLibVersion) >= 0 ? true : false;
				else
					isUpToDate =  false;		
			}
			else{
				isUpToDate = false;
			}			
		}
		return isUpToDate;
	}

	/**
	 * Returns null when external storage isn't mounted or the canonical path fails, and creates
	 * the cache directory if missing. findNewestVersion then treats a null directory as holding
	 * only the default version.
	 */
	private File getSdCardLibDir() {		
		File newestOnSdkLib=null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File sdcardDir = Environment.getExternalStorageDirectory();
				File sdCacheDirFile = new File(sdcardDir.getCanonicalPath() + CACHE_DIR_LIB);
				if (!sdCacheDirFile.exists())
					sdCacheDirFile.mkdirs();
				newestOnSdkLib =sdCacheDirFile;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return newestOnSdkLib;
	}

	private String findNewestVersion(Context context, File sdkLibDir,String currentType, boolean checkMd5) {	
		
		String version = defaultVersion;
		// Each accepted file must beat the best so far, so file order doesn't matter: names
		// carrying "20131" and "20135" yield "20135" in either order.
		if( context != null && sdkLibDir != null && sdkLibDir.exists() ) {
			File[] files = sdkLibDir.listFiles();
			if( files != null && files.length > 0 ) {
				for( File f : files ) {
					//just found the high version sdk lib file
					if( isValidLibFile(f, version,currentType,checkMd5) ) {
						version = f.getName().split("_")[1];// get version																		
					}
				}
			} else {
				version = defaultVersion;
			}
		}
		
		return version;
	}
	
	private boolean isValidLibFile(File f, String lastVersion,String currentType ,boolean checkMd5) {
		
		String version = null;
		String md5Hash = null;
		String relmd5Hash = null;
		
		boolean res = true;
		if( f != null && f.exists() ) {
			res=isLibFileName( f.getName(),currentType);
			if(!res){
				res= false;
			}else{
				String[] args = f.getName().split("_");
				// check version code
				version = args[1];
				// Only strictly newer versions pass; a file equal to the best so far is rejected.
				if( version.compareTo(lastVersion) <= 0 ) {
					res = false;
				} else {
					// The third segment must be longer than the four-character extension (".dat"
					// or ".zip"), which is cut off to leave the expected MD5.
					if( args[2].length() <= 4 ) {
						res = false;
					} else {
						// check md5
						md5Hash = args[2].substring(0, args[2].length() - 4);
						relmd5Hash = Md5Util.getFileMd5(f);
						res = md5Hash.equals(relmd5Hash);
						if(!res){
							LogUtil.log(TAG, f.getName()+"-->relmd5Hash--："+relmd5Hash);
						}
						// For the internal scan the digest is still computed and a mismatch
						// logged, but the file is accepted anyway.
						if( !checkMd5 ) {
							res = true;
						}
					}
				}
			}		
		} else {
			res = false;
		}
		
		return res;
	}
	
    private boolean isLibFileName(String fileName,String type) {
    	boolean result=false;
    	if(TextUtils.isEmpty(fileName))
    		result=false;
    	else{
    		if(!fileName.contains(type))
    			result=false;
    		else{
    			String[] args = fileName.split("_");
    			if (args == null || args.length < 3){
    				result=false;
    			}else{
    				if( TextUtils.isEmpty(args[0]))
    					result=false;
    				else{
    					if(TextUtils.isEmpty(args[1]) || TextUtils.isEmpty(args[2]))
    						result=false;
    					else{
    						// A five-character SDK version must share its first two characters
    						// with SdkConstants.SDK_VERSION, and the name must contain ".dat"; for
    						// example, "20131" passes against "20130".
    						if(type.equals(SDK_LIB_PREFIX) && args[1].length()==5){
    							String lc2=args[1].substring(0,2);
    							String dc2=SdkConstants.SDK_VERSION.substring(0,2);
    							if(!dc2.equals(lc2)){
    								return false;
    							}
    							if(!fileName.contains(".dat")){
    								return false;
    							}
    						}else{
    							// Every other case, including SDK names whose version isn't five
    							// characters, gets the SO rules. The version prefix must match the
    							// agent version's first two characters, but only when that version
    							// is longer than two characters, and the name must contain ".zip".
    							String lc2=args[1].substring(0,2);
    							String dc2="";
    							
    							if(TextUtils.isEmpty(CustomContentProvider.getAgentVersion())){
    								dc2="";
    							}else{
    								dc2=CustomContentProvider.getAgentVersion();
    							}
    							if(dc2.length()>2 && !dc2.substring(0,2).equals(lc2)){
    								return false;
    							}
    							if(!fileName.contains(".zip")){
    								return false;
    							}
    						}
    						result=true;
    					}
    				}
    			}
    		}
    	}
    	
        return result;
    }
	
	/**
	 * reset the flags of checking the update package 
	 * @param context the context used to store the flags
	 */
	public static void resetUpdateState(Context context){
		// Writing "0" to both keys makes hasPendingUpdate return false until an upgrade writes "1"
		// again.
		PreferenceUtil.putString(context, SDK_UPDATE_STATE_KEY, "0");
		PreferenceUtil.putString(context, SO_UPDATE_STATE_KEY, "0");
	}
	/**
	 * check whether has new updated sdk/so Apks in SD/Internal storage
	 * @return if has new sdk/so apk,return true or false
	 */
	public static boolean hasPendingUpdate(){
		 // Both flags are read through DeviceInfo.getContext() rather than a context parameter.
		 String exitFlag_sdk=PreferenceUtil.getString(DeviceInfo.getContext(), SDK_UPDATE_STATE_KEY);
		 String exitFlag_so=PreferenceUtil.getString(DeviceInfo.getContext(), SO_UPDATE_STATE_KEY);
	     LogUtil.log(TAG, "---exitFlag_sdk:"+exitFlag_sdk+",---exitFlag_so:"+exitFlag_so);
	     boolean isHas_sdk=true;boolean isHas_so=true;
	     // Any stored value other than empty or "0" counts as a pending update.
	     if(TextUtils.isEmpty(exitFlag_sdk) || "0".equals(exitFlag_sdk))
	    	 isHas_sdk=false;
	     if(TextUtils.isEmpty(exitFlag_so) || "0".equals(exitFlag_so))
	    	 isHas_so=false;
		 return isHas_sdk || isHas_so;
		
	}
}
