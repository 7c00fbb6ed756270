/* Stand-in for the channel platform SDK layer's helper (not in this repository): holds its activity. */
package org.platform;

import android.app.Activity;

public class AndroidUtil {
    private final Activity activity;

    private AndroidUtil(Activity activity) {
        this.activity = activity;
    }

    public static AndroidUtil create(Activity activity) {
        return new AndroidUtil(activity);
    }
}
