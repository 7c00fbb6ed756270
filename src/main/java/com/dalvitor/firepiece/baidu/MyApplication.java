/*
 * An application class that only runs the Baidu game SDK's base setup.
 */
package com.dalvitor.firepiece.baidu;

import com.baidu.gamesdk.BDGameApplication;

public class MyApplication extends BDGameApplication {
	@Override
	public void onCreate(){
		super.onCreate();
	}
}
