package cn.cmgame.update;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.cmgame.sdk.util.PreferenceUtil;
import cn.cmgame.sdk.util.Md5Util;
import cn.cmgame.sdk.util.LogUtil;

import com.ir.gc.CustomContentProvider;

import java.io.File;
import java.io.IOException;

/**
 * this class use for updating the *.so file
 */
public class SoLibAssist {
	/**the log tag of this class**/
	public static final String TAG = "SoLibAssist";
	
	/**the prefix name of so lib file**/
	public static final String SO_LIB_PREFIX = "AndGame.SO.Lib";
	
	/** the cache directory for sdcard**/
	private static final String CACHE_DIR_LIB = "/Download" + "/data/cn.cmgame.sdk/";
	
	/**
	 * This function is to update so from /sdcard.
	 * The so update is flagged successful only if updateSecureAgent succeeds.
	 *  
	 * 
	 * @param 	context the context which need to write
	 * 			soFileName the name of the so lib file 
	 */
	public static void updateSoFromSdCard(Context context,String soFileName) {
		LogUtil.log(TAG,"---update SO From  SD---");
		try {
			File sdCacheDirFile = getSdCardLibDir();
			File oppath =null;
			if( sdCacheDirFile != null && sdCacheDirFile.exists() ) {
				LogUtil.log(TAG, sdCacheDirFile.getAbsolutePath() + " is exist");
				if(isSoLibFileName(soFileName)){
					oppath=new File(sdCacheDirFile,soFileName);
				}
				if(oppath!=null && hasMatchingMd5(oppath) && updateSecureAgent(oppath.getAbsolutePath())){
					PreferenceUtil.putString(context, GameLibVersionAssist.SO_UPDATE_STATE_KEY, "1");
					LogUtil.log(TAG, oppath.getAbsolutePath() + " is exist");
					delLowerVersionSo(sdCacheDirFile,soFileName);
					LogUtil.log(TAG,"---update SO From  SD and successed---");
				}else{
					PreferenceUtil.putString(context, GameLibVersionAssist.SO_UPDATE_STATE_KEY, "0");
					LogUtil.log(TAG,"---update SO From  SD and failed---");
				}
			}
		} catch (Exception e) { 
		}
	}
	
	/**
	 * This function is to update so from /filedir.
	 * The so update is flagged successful only if updateSecureAgent succeeds.
	 *  
	 * 
	 * @param 	context the context which need to write
	 * 			soFileName the name of the so lib file 
	 */
	public static void updateSoFromFiles(Context context,String soFileName) {
		
		LogUtil.log(TAG,"---update SO From  Files---");
		File temp = null;	
		try {
			File appas = context.getFilesDir();
			if( appas == null )
				throw new RuntimeException( "No available memory to load this app:"+context.getPackageName() );
			temp=new File(appas,soFileName);
				if(temp!=null && updateSecureAgent(temp.getAbsolutePath())){
					PreferenceUtil.putString(context, GameLibVersionAssist.SO_UPDATE_STATE_KEY, "1");
					LogUtil.log(TAG, temp.getAbsolutePath() + " is exist");
					delLowerVersionSo(appas,soFileName);
					LogUtil.log(TAG,"---update SO From  Files succssed---");
				}
				else{
					PreferenceUtil.putString(context, GameLibVersionAssist.SO_UPDATE_STATE_KEY, "0");
					LogUtil.log(TAG,"---update SO From  Files failed---");
				}
			} catch (Exception e) { 
				
			}
	}
	
	private static File getSdCardLibDir() {
		File sdCacheDirFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File sdcardDir = Environment.getExternalStorageDirectory();
				sdCacheDirFile = new File(sdcardDir.getCanonicalPath() + CACHE_DIR_LIB);
				if (!sdCacheDirFile.exists())
					sdCacheDirFile.mkdirs();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sdCacheDirFile;
	}

	private static boolean isSoLibFileName(String fileName) {
		boolean res = false;
			LogUtil.log(TAG,"checkFileName...."+fileName);
			
			if(!TextUtils.isEmpty(fileName) && fileName.contains(SO_LIB_PREFIX)) {
				String[] arg = fileName.split("_");
				if(arg != null && arg.length >= 3 ) {
					if(!TextUtils.isEmpty(arg[0]) && SO_LIB_PREFIX.equals(arg[0])) {
						if( !TextUtils.isEmpty(arg[1]) && !TextUtils.isEmpty(arg[2])) {
							LogUtil.log(TAG,"checkFileName Y contains SO_LIB, LEN, NAME, VER....");
							res = true;
						}
					}
				}
			}
		return res;
	}

	private static boolean updateSecureAgent(String path) {
		return CustomContentProvider.updateSecureAgent(path);
		
	}

	private static boolean hasMatchingMd5(File f) {
		if( f == null || !f.exists() )
			return false;
		String[] args = f.getName().split("_");
		if( args.length < 3 || args[2].length() <= 4 )
			return false;
		String md5Hash = args[2].substring(0, args[2].length() - 4);
		return md5Hash.equals(Md5Util.getFileMd5(f));
	}
	

	private static void delLowerVersionSo(File currentDir,String newestFileName) {
		if( currentDir != null && currentDir.exists() ) {		
			LogUtil.log(TAG,"currentDir "+currentDir.getAbsolutePath());		
			File []files = currentDir.listFiles();
			if(files != null && files.length > 0) {				
				for (File f : files) {
					if(!SoLibAssist.isSoLibFileName(f.getName())){
						continue;
					}else{
						if(!f.getName().equals(newestFileName)){
						f.delete();
						LogUtil.log(TAG,f.getName()+"---:"+"del low VER files");
						 }
					}
				}
			}		
		}
		
	}
}
