/* Stand-in for Umeng analytics (the served versions lack updateOnlineConfig): keeps sessions on this
 * device and logs them; there is no analytics server, so the online configuration is only asked for. */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static long sessionContinueMillis = 30000;
    private static long lastPause = -1;
    private static int session = 0;

    public static void setSessionContinueMillis(long millis) {
        sessionContinueMillis = millis;
        Log.i(TAG, "session window " + millis + " ms");
    }

    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "online config asked for " + context.getPackageName() + ": no server, current one kept");
    }

    /** A resume less than the session window after the last pause continues that session. */
    public static void onResume(Context context) {
        // The context is unused here; Umeng's onResume records the session for that context's
        // activity.
        long now = SystemClock.elapsedRealtime();
        if (lastPause >= 0 && now - lastPause < sessionContinueMillis) {
            Log.i(TAG, "session " + session + " continued");
        } else {
            session++;
            Log.i(TAG, "session " + session + " started");
        }
    }

    public static void onPause(Context context) {
        lastPause = SystemClock.elapsedRealtime();
        Log.i(TAG, "session " + session + " paused");
    }
}
