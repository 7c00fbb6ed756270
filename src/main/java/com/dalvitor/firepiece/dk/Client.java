/*
 * Chooses at launch between the bundled native game library and a downloaded replacement, then
 * ties Umeng analytics and the platform SDK to the activity lifecycle. The first onCreate resolves
 * the version name, checks it against the stored version file and loads the update copy or the
 * bundled library. apkInit then removes stale updates when the bundled library is used and
 * rewrites the version file. The platform manager receives resume, pause and destroy calls.
 */
package com.dalvitor.firepiece.dk;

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
     * Static reference set in onCreate; it stays null before the first creation.
     */
    public static Activity mActivity = null;
    
    private PlatformSDKManager platformManager;
    private AndroidUtil androidUtil;
    
    /**
     * Static fields shared by loadSo, isUsingOriginSo and apkInit; because soloaded is static, a
     * recreated activity skips loading.
     */
    private static boolean soloaded = false;
    private static String CURRENT_VERTION = null;
    private static String packageDataPath = null;
    private static boolean usingOriginSo;
    
    /**
     * On NameNotFoundException the version stays null, so no stored version can match it.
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
			packageDataPath = "/data/data/" + context.getPackageName() + "/files";
			usingOriginSo = isUsingOriginSo();
			// Example: version file "2.0" with app "2.1" loads the bundled library; a matching
			// file loads update/libgame.so if present, and otherwise the bundled one.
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
    	// loadSo sets usingOriginSo, which apkInit relies on, so this order must hold.
    	loadSo(this);
	    super.onCreate(savedInstanceState);
		apkInit();
		// Resumes within 10000 ms of a pause count as one Umeng session.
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
		
		// Forces portrait orientation before the superclass resume runs.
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
		// The platform manager gets no stop call here, only pause and destroy.
		super.onStop();	
	}   

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this); 
    	// Requests 5/6/5 colour bits, no alpha, 16-bit depth and 8-bit stencil.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);    	
    	return glSurfaceView;
	}
	
	/**
	 * Only an existing version file whose text equals the current version, ignoring case, yields
	 * false; a missing file or a read error keeps true.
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
				// Sizes the buffer by available() and decodes the bytes as UTF-8.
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
	 * Clearing update when the bundled library runs keeps an old download from loading later under
	 * a matching version file.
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
	 * Recursive delete: false if the path doesn't exist or a direct file can't be removed, and the
	 * directory itself is removed only when every direct file went. The caller ignores the result.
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
	 * Uses the default charset; errors, including a null Fstr, are only logged.
	 */
	public void writeFile(String Fname, String Fstr)
	{
		try
		{
			// MODE_PRIVATE overwrites any previous content.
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
