/* Stand-in for the channel platform SDK layer (sign-in and payment, not in this repository): each
 * call logs itself with the package and the version that create was given. */
package org.platform;

import android.app.Activity;
import android.util.Log;

public class PlatformSDKManager {
    private final Activity activity;
    private final String version;

    private PlatformSDKManager(Activity activity, String version) {
        this.activity = activity;
        this.version = version;
        log("create");
    }

    public static PlatformSDKManager create(Activity activity, String version) {
        return new PlatformSDKManager(activity, version);
    }

    public void initSDK() { log("initSDK"); }

    public void onResumeSDK() { log("onResumeSDK"); }

    public void onPauseSDK() { log("onPauseSDK"); }

    public void onStopSDK() { log("onStopSDK"); }

    public void deinitSDK() { log("deinitSDK"); }

    private void log(String call) {
        Log.i("PlatformSDKManager", call + " " + activity.getPackageName() + " version " + version);
    }
}
