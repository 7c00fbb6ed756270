/*
 * Picks at startup between the packaged native game library and a downloaded copy, then hooks
 * Umeng analytics and the platform SDK into the activity lifecycle. loadSo reads the app's version
 * name, compares it with a stored version file and loads either files/update/libgame.so or the
 * packaged library. apkInit then clears the update folder if the packaged library was chosen and
 * stores the current version. Resume, pause, stop and destroy are forwarded to the platform
 * manager.
 */
package com.dalvitor.firepiece.baidu;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.platform.AndroidUtil;
import org.platform.PlatformSDKManager;

public class Client extends Cocos2dxActivity{
	
    private static final String TAG = "WU";
        
    /**
     * Assigned in onCreate, so it is null until the activity is first created.
     */
    public static Activity mActivity = null;
    
    private PlatformSDKManager platformManager;
    private AndroidUtil androidUtil;
    
    /**
     * Static state shared by loadSo, isUsingOriginSo and apkInit; soloaded limits the library
     * choice to once per process, even if the activity is recreated.
     */
    private static boolean soloaded = false;
    private static String CURRENT_VERTION = null;
    private static String packageDataPath = null;
    private static boolean usingOriginSo;
    
    /**
     * If the lookup fails, CURRENT_VERTION stays null, the version comparison then fails and the
     * packaged library is loaded.
     */
    private static void getCurrentVersion(ContextWrapper context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			CURRENT_VERTION = pinfo.versionName;
			Log.d(TAG, "version name:" + CURRENT_VERTION + "version code:" + pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    private static void loadSo(ContextWrapper context){
    	if(!soloaded){			
			soloaded = true;
			getCurrentVersion(context);
			// Must be set before isUsingOriginSo, which builds the version file path from it.
			packageDataPath = "/data/data/" + context.getPackageName() + "/files";
			usingOriginSo = isUsingOriginSo();
			// Example: stored "1.2" with app "1.3" loads the packaged library; stored "1.3" loads
			// the update by absolute path if it exists, and otherwise falls back to the packaged
			// library.
			if(usingOriginSo){
				Log.i(TAG, "using origin so");
				System.loadLibrary("game");
			}
			else{
	            String updateSoPath = packageDataPath + "/update/libgame.so";
	            if(new File(updateSoPath).exists()){
					Log.d(TAG, "The so file exist, load the so:" + updateSoPath);
					System.load(updateSoPath);		
	            }
	            else{
	    			Log.d(TAG, "The so file doesn't exist.");
	    			System.loadLibrary("game");			
	            }
			}		    	
    	}
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	Log.i(TAG, "onCreate");
    	// apkInit must come after loadSo because it reads usingOriginSo.
    	loadSo(this);
	    super.onCreate(savedInstanceState);
		apkInit();
		// Umeng treats a return within 10000 ms after a pause as the same session.
		MobclickAgent.setSessionContinueMillis(10000);
		MobclickAgent.updateOnlineConfig(this);    
	    mActivity = this;
	    platformManager = PlatformSDKManager.create(this, CURRENT_VERTION);
	    platformManager.initSDK();
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
	    androidUtil = AndroidUtil.create(this);
    }
    @Override
	protected void onDestroy(){
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		if(platformManager != null){
			platformManager.deinitSDK();
		}
	}
	@Override
	protected void onStart(){
		Log.i(TAG, "onStart");		
		super.onStart();	

	}	
	
	@Override
	protected void onRestart(){
		Log.i(TAG, "onRestart");		
		super.onRestart();		

	}	

	@Override
	protected void onResume(){
		MobclickAgent.onResume(this);
		
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	
		super.onResume();
		Log.i(TAG, "onResume"); 
		if(platformManager != null){
			platformManager.onResumeSDK();
		}
	}
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause"); 
		MobclickAgent.onPause(this);
		
		super.onPause();		
		
		if(platformManager != null){
			platformManager.onPauseSDK();
		}
	}	

	@Override
	protected void onStop(){
		Log.i(TAG, "onStop");
		super.onStop();	
		
		if(platformManager != null){
			platformManager.onStopSDK();
		}
	}   

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this); 
    	// RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);    	
    	return glSurfaceView;
	}
	
	/**
	 * Returns false only when the version file exists and its text equals the current version,
	 * ignoring case; a missing file or an IOException keeps the default true.
	 */
	private static boolean isUsingOriginSo(){
		boolean usingOriginRet = true;
		File fVer = new File(packageDataPath + "/version");
		if (!fVer.exists()){
			usingOriginRet = true;
		}
		else{
			try {
				FileInputStream fin = new FileInputStream(fVer);
				byte[] buffer = new byte[fin.available()];
				fin.read(buffer);
				fin.close();
				String strVer = EncodingUtils.getString(buffer,"UTF-8");
				if (!strVer.equalsIgnoreCase(CURRENT_VERTION)){
					Log.i(TAG, "current version is not equal to origin，so using new apk so");
					Log.i(TAG, "doc version:" + strVer + " app version:" + CURRENT_VERTION);
					usingOriginRet = true;
				}
				else{
					usingOriginRet = false;
					Log.i(TAG, "current vertion is equal to origin");
				}
			} catch(IOException e) {
			    e.printStackTrace();
			}
		}
		return usingOriginRet;
	}
	
	/**
	 * Deleting the update here stops a copy kept from an older version from being loaded once the
	 * rewritten version file matches.
	 */
	private void apkInit(){
		if(usingOriginSo){
			try {
				String updateDirPath = packageDataPath + "/update";
				Log.i(TAG, "delete files:" + updateDirPath);
				deleteDir(updateDirPath);
			} catch (Exception e) {
				Log.e(TAG, "delete dir fail:" + packageDataPath + "/update");
				e.printStackTrace();
			}					
		}	
		writeFile("version", CURRENT_VERTION);
	}
	
	/**
	 * Empties the directory recursively; returns false if the path is missing or a direct file
	 * won't delete, and removes the directory only on success. Failures inside subdirectories
	 * don't change the result.
	 */
	private boolean deleteDir(String path) {
		boolean bSuccess = true;
		File dir = new File(path);
		if(dir.exists())
		{
			File[] files = dir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if(files[i].isDirectory()){
						deleteDir(files[i].getPath());
					}
					else{
						if(!files[i].delete()){
							bSuccess = false;
						}
					}
				}
			}		
		}
		else{
			bSuccess = false;
		}
		
		if(bSuccess){
			dir.delete();
		}
		
		return bSuccess;
	}
	
	/**
	 * Any failure is logged and swallowed, including a null Fstr when the version lookup failed.
	 */
	public void writeFile(String Fname, String Fstr)
	{
		try
		{
			// MODE_PRIVATE replaces any existing file, not appending to it.
			FileOutputStream f = openFileOutput(Fname, MODE_PRIVATE);

			f.write(Fstr.getBytes());
			f.close();

		}
		catch (Exception e)
		{
			Log.e(TAG, "witreFile fail :" + Fname);
			e.printStackTrace();
		}
	}
}
