package cn.cmgame.update;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import cn.cmgame.sdk.api.DeviceInfo;
import cn.cmgame.sdk.api.SdkApi;
import cn.cmgame.common.SdkConstants;
import cn.cmgame.sdk.util.PreferenceUtil;
import cn.cmgame.sdk.util.FileUtil;
import cn.cmgame.sdk.util.Md5Util;
import cn.cmgame.sdk.util.LogUtil;

import com.ir.gc.CustomContentProvider;

import java.io.File;
import java.io.IOException;

/**
 * This class upgrades the sdk with the newest sdk lib package found on the sd card
 * or in the internal files directory.
 */
public class JavaLibAssist {
	
	public static final String TAG = "JavaLibAssist";
	
	/**the cache directory for sdcard**/
	public static final String CACHE_DIR_LIB = "/Download" + "/data/cn.cmgame.sdk/";
	
	/**the signal of class load complete**/
	public static final int LOAD_CLASS_COMPLETE = 1;
	
	/**the prefix name of lib file**/
	public static final String SDK_LIB_PREFIX = "AndGame.Sdk.Lib";
	
	/**the bottom version of the default library**/
	private static String defaultVersion;
	
	/**the file name of the default library**/
	private static String defaultFileName;
	
	/** the suffix name of lib file **/
	private static final String DAT_SUFFIX = ".dat";	
	
	public static void loadDynamicLib(Context context) {
		boolean updateResult = false;
		
		try {
			String oppath = null;
			File temp = null;	
			
			File appas = context.getFilesDir();
			if( appas == null )
				throw new RuntimeException( "No available memory to load this app:"+context.getPackageName() );
			oppath = appas.getAbsolutePath();
						
			LogUtil.log(TAG, "Current Ver-----------------:" + SdkConstants.SDK_VERSION);
			
			// check newest SDK_LIB on sdcard
			File sdCacheDirFile = getSdCardLibDir();
			if( sdCacheDirFile != null && sdCacheDirFile.exists() ) {
				LogUtil.log(TAG, sdCacheDirFile.getAbsolutePath() + " is exist");
				
				// find sdk lib on sdcard
				temp = findSdkLib( context, sdCacheDirFile, true );
			} 
			
			// copy SDK_LIB file to /data/data/packageName/ dir
			if( temp != null && temp.exists() ) {
				LogUtil.log(TAG, "Exist newest SDK_LIB in sd card:" + temp.getAbsolutePath());
				File dsub = new File(oppath, temp.getName());
				if( dsub != null && !dsub.exists() ) {
					LogUtil.log(TAG, "Copy lib file from sd card to:"+dsub.getAbsolutePath());
					FileUtil.copyFile(temp, dsub);
				}
			} 
						
			//recheck all files's sdk content to find the newest update package
			LogUtil.log(TAG,"----------------------Recheck files's SDK update package   Begin--------------------------------");	
			
			// find sdk lib in /data/data/packageName/
		    temp = findSdkLib( context, appas, false );
		    
		    LogUtil.log(TAG,"----------------------Recheck files's SDK update package   Over--------------------------------");	
		
		    // do upgrade lib
			if( temp != null && temp.exists() ) {
				String latestLibVersion = temp.getName().split("_")[1];
				if(latestLibVersion.compareTo(SdkConstants.SDK_VERSION) > 0) {
					LogUtil.log(TAG, "find this sdk update package and than do upgradeSDK------------------");
					updateResult = CustomContentProvider.upgradeSDK(context, temp.getAbsolutePath());					
				}
				else
					LogUtil.log(TAG, "the latestLib is less or equan current version");				
			}		
			else
				LogUtil.log(TAG, "No SDK_LIB file in /data/data/packageName/directory and sdCard , then return");
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if( updateResult ) {
				PreferenceUtil.putString(context, GameLibVersionAssist.SDK_UPDATE_STATE_KEY, "1");
				LogUtil.log(TAG, "SDK---update---successes");
			} else {
				PreferenceUtil.putString(context, GameLibVersionAssist.SDK_UPDATE_STATE_KEY, "0");
				LogUtil.log(TAG, "SDK--update--failed or do not need update");
			}
		}
	}
	
	public static void loadingThread(final Handler handler, final Context context) {
		new Thread() {
			@Override
			public void run() {
				loadDynamicLib(context);
				handler.obtainMessage(LOAD_CLASS_COMPLETE, context).sendToTarget();
			}
		}.start();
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
	
	/**
	 * This function is to find_sdk_lib_file whether on the filesystem or sdcard.
	 * A lib file is taken only if its version is newer than the one found so far
	 *  and, when checkMd5 is set, the md5 is the same.
	 * 
	 * @param 	context the context which need to write
	 * 			sdkLibDir the dir which is to find the SDK_LIB file 
	 * @return	the new sdk_lib file which name is format of "AndGame.Sdk.Lib_version_md5.dat"
	 */
	private static File findSdkLib( Context context, File sdkLibDir, boolean checkMd5 ) {
		
		LogUtil.log(TAG,"findSdkLib....");
		
		File res = null;
		String version = defaultFileName;
		
		if( context != null && sdkLibDir != null && sdkLibDir.exists() ) {
			
			LogUtil.log(TAG,"findSdkLib "+sdkLibDir.getAbsolutePath());
			
			File []files = sdkLibDir.listFiles();
			if(files != null && files.length > 0) {	
				LogUtil.log(TAG,"findSdkLib CONTEXT,FILES....");				
				for (File f : files) {
					if( isNewerSdkFile( f, version, checkMd5 ) ) {
						res = f;
						version = res.getName();}
				}
				
				LogUtil.log(TAG,"findSdkLib CONTEXT,FILES,NEWEST="+res);
			}
		} 
		return res;
	}
	
	/**
	 * Compare two files whose name is format as "AndGame.Sdk.Lib_version_md5.dat".
	 * The Sdk which has the newer version will be defined as a newer file.
	 * 
	 * This method will delete the lower version file if both file's md5 perform well. 
	 * @param 	candidate the file needed to compare
	 * 			fileName the name of the older file
	 * 	@return	true if candidate is the newer valid file
	 */
	private static boolean isNewerSdkFile(File candidate, String fileName, boolean checkMd5) {
		boolean res = false;
		
		LogUtil.log(TAG,"isNewSdk....");
		
		if( candidate != null && candidate.exists() ) {
			
			LogUtil.log(TAG,"isNewSdk...."+candidate.getAbsolutePath());
			
			if(isSdkLibFileName( candidate.getName() ) && isSdkLibFileName( fileName ) ) {
				String[] args1 = candidate.getName().split("_");
				String[] args2 = fileName.split("_");
				
				String v1 = args1[1];
				String v2 = args2[1];
				String key = defaultVersion.substring(0, 2);
				
				LogUtil.printLog(TAG,"v1="+v1+", v2="+v2+", default="+defaultVersion,true);
				
				// only compare versions sharing the major version of the default lib
				if( !key.equals(args1[1].substring(0, 2))
						|| !key.equals(args2[1].substring(0, 2)) ) {
					return false;
				} else {				
					if( v1.compareTo(v2) < 0 ) {
						
						// delete older files
						if( candidate.delete() )
							LogUtil.printLog(TAG,"file lib " + candidate.getAbsolutePath() + " has been deleted, LOW VER(V1)...",true);
					} else {				
						// v1 >= v2
						if( args1[2].length() > 4 ) {
							String md51 = args1[2].substring(0, args1[2].length() - 4);
							String md53 = Md5Util.getFileMd5(candidate);
							
							LogUtil.log(TAG,"isNewSdk v1>=v2  MD5(f)="+md53+",args[2]="+md51);
							
							res = md51.equals(md53);
							
							if( !checkMd5 )
								res = true;
							
							// DELETE DEFECTIVE FILES
							if( !res ) {
								if( candidate.delete() )
									LogUtil.printLog(TAG,"file " + candidate.getName() + " has been deleted, UN AVAIL...",true);
							}
							
							if( res && v1.compareTo(v2) > 0 ) {								
								String path = candidate.getAbsolutePath();
								String rootPath = path.substring(0, path.lastIndexOf("/"));
								File p = new File(rootPath, fileName);
								if( p != null && p.exists() ) {
									LogUtil.printLog(TAG,"file lib " + p.getAbsolutePath() + " has been deleted, LOW VER(V2)...",true);
									p.delete();
								}
							}
						}
					}
				}
			} 
		}
		return res;
	}
	
	/**
	 * clear the sdk content of the current content id
	 * @param c the context
	 */
	public static void clearSdkContent(Context c) {
		SdkApi.queryInfo(c, DeviceInfo.getContentId());
	}
	
	/**
	 * set the default lib to checkDynamicLib function 
	 * @param ctx
	 */
	public static void setDefaultLib(Context ctx) {
		defaultFileName = "AndGame.Sdk.Lib_20130_4E4DB8F73D48429B0A74BED2D59DC7A8.dat";
		defaultVersion = "20130";
	}

	/**
	 * check the file name 
	 * @param fileName
	 * @return true if the lib file name matched
	 */
	private static boolean isSdkLibFileName(String fileName) {
		boolean res = false;
			LogUtil.log(TAG,"checkFileName...."+fileName);
			
			if(!TextUtils.isEmpty(fileName) && fileName.contains(SDK_LIB_PREFIX) && fileName.contains(DAT_SUFFIX)) {
				String[] arg = fileName.split("_");
				if(arg != null && arg.length >= 3 ) {
					if(!TextUtils.isEmpty(arg[0]) && SDK_LIB_PREFIX.equals(arg[0])) {
						if( !TextUtils.isEmpty(arg[1]) && !TextUtils.isEmpty(arg[2])
								&& arg[1].length() == 5) {
							LogUtil.log(TAG,"checkFileName Y contains SDK_LIB, LEN, NAME, VER, MD5....");
							res = true;
						}
					}
				}
			}
		
		return res;
	}
}
