package com.dalvitor.firepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of one app's Client, run as the host runs them; each app's test names its classes. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientJobs {
    private static final String VERSION = "1.0";
    private final Class<? extends Cocos2dxActivity> client;
    private final Class<?> application;
    private final boolean forwardsStop;
    /** The data folder as the Client writes it, /data/data/PACKAGE/files. */
    private final File data;
    private final Path update;

    protected ClientJobs(Class<? extends Cocos2dxActivity> client, Class<?> application, boolean forwardsStop) {
        this.client = client;
        this.application = application;
        this.forwardsStop = forwardsStop;
        data = new File("/data/data/" + client.getPackage().getName() + "/files");
        update = new File(data, "update/libgame.so").toPath();
    }

    @After
    public void removeData() {
        delete(data.getParentFile());
    }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(entry -> entry.msg).collect(Collectors.toList());
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File each : files) {
                delete(each);
            }
        }
        file.delete();
    }

    @Test
    public void startLeavesVersionGameViewAndSdk() throws Exception {
        ActivityController<? extends Cocos2dxActivity> controller = Robolectric.buildActivity(client).setup();
        Activity activity = controller.pause().stop().destroy().get();
        String pkg = activity.getPackageName();

        assertEquals(client.getPackage().getName(), pkg);
        assertEquals(application, activity.getApplication().getClass());
        assertEquals(VERSION, Files.readString(new File(activity.getFilesDir(), "version").toPath()));
        assertSame(activity, client.getField("mActivity").get(null));
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(log("PlatformSDKManager").containsAll(Arrays.asList(
                "create " + pkg + " version " + VERSION, "initSDK " + pkg + " version " + VERSION)));
    }
}
