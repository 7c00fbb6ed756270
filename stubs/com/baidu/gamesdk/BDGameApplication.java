/* Stand-in for the Baidu game SDK's application class (sign-in and payment are not rebuilt here):
 * an Application that logs that it started. */
package com.baidu.gamesdk;

import android.app.Application;
import android.util.Log;

public class BDGameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BDGameApplication", "onCreate " + getPackageName());
    }
}
