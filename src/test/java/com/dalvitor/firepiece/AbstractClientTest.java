/*
 * Checks one app's Client activity under Robolectric against a shared set of expectations. Each
 * subclass passes in the Client class, the Application class it should run under, and whether
 * onStop reaches the platform SDK. Tests read outcomes from files under the data folder, from
 * fields read by reflection, and from the log lines that the stubbed SDKs write, matched by tag.
 * start() rebuilds the data folder and resets the Client's static soloaded field before each
 * launch. removeData() wipes the package folder after every test, so no files carry over between
 * tests.
 */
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

/** What one app's Client does, run as the host runs it; each app's test names its classes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AbstractClientTest {
    /**
     * The version the Client is expected to write to files/version on start; the library choice
     * below turns on whether files/version equals it exactly.
     */
    private static final String VERSION = "1.0";
    private final Class<? extends Cocos2dxActivity> client;
    private final Class<?> application;
    /**
     * False when the Client does not pass onStop on to PlatformSDKManager, which drops onStopSDK
     * from the expected call sequence.
     */
    private final boolean forwardsStop;
    /** The data folder as the Client writes it, /data/data/PACKAGE/files. */
    private final File data;
    /**
     * Where a downloaded game library sits; start() copies the packaged library here to stand for
     * an update.
     */
    private final Path update;

    protected AbstractClientTest(Class<? extends Cocos2dxActivity> client, Class<?> application, boolean forwardsStop) {
        this.client = client;
        this.application = application;
        this.forwardsStop = forwardsStop;
        // Built from the Client's Java package; the first test checks that this is also the app's
        // package name.
        data = new File("/data/data/" + client.getPackage().getName() + "/files");
        update = new File(data, "update/libgame.so").toPath();
    }

    @After
    public void removeData() {
        // Deletes /data/data/PACKAGE as a whole, not just files, so the next test starts with no
        // version file or update folder.
        delete(data.getParentFile());
    }

    /** Starts the Client as a new process does, with files/version and files/update as given. */
    private ActivityController<? extends Cocos2dxActivity> start(String version, boolean updateLibrary) throws IOException {
        // Clearing first also lets Files.copy below succeed, since it fails when update/libgame.so
        // already exists.
        removeData();
        // A nested, non-empty folder inside update lets the packaged-library test check that the
        // whole update tree is removed.
        new File(data, "update/sub").mkdirs();
        Files.writeString(new File(data, "update/sub/part").toPath(), "x");
        if (version != null) {
            Files.writeString(new File(data, "version").toPath(), version);
        }
        if (updateLibrary) {
            // Treats java.library.path as a single folder that must hold libgame.so; if the file
            // is missing, Files.copy throws.
            Files.copy(new File(System.getProperty("java.library.path"), "libgame.so").toPath(), update);
        }
        // Resets the Client's static soloaded field to false, the state a fresh process starts
        // with.
        ReflectionHelpers.setStaticField(client, "soloaded", false);
        // Clearing the log means log() afterwards sees only this launch, which matters when one
        // test calls start() several times and checks contains().
        ShadowLog.clear();
        return Robolectric.buildActivity(client).setup();
    }

    private static List<String> log(String tag) {
        // Keeps only the message text, dropping level and tag.
        return ShadowLog.getLogsForTag(tag).stream().map(entry -> entry.msg).collect(Collectors.toList());
    }

    private static void delete(File file) {
        // listFiles() gives null for a plain file or a missing path, so a missing folder is a
        // no-op; children go first because File.delete() fails on a non-empty folder, and its
        // result is ignored.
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
        // Runs the full lifecycle through destroy, so the asserts below check what is left after
        // the activity has finished.
        Activity activity = controller.pause().stop().destroy().get();
        String pkg = activity.getPackageName();

        assertEquals(client.getPackage().getName(), pkg);
        assertEquals(application, activity.getApplication().getClass());
        assertEquals(VERSION, Files.readString(new File(activity.getFilesDir(), "version").toPath()));
        assertSame(activity, client.getField("mActivity").get(null));
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // Tests only the keep-screen-on bit of the window flags; other flags may be set too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // containsAll ignores order and any other SDK log lines.
        assertTrue(log("PlatformSDKManager").containsAll(Arrays.asList(
                "create " + pkg + " version " + VERSION, "initSDK " + pkg + " version " + VERSION)));
    }

    @Test
    public void libraryChoiceFollowsVersionFileAndUpdateLibrary() throws Exception {
        // The version matches and the update library exists, so the update is loaded and left in
        // place.
        start(VERSION, true);
        assertTrue(log("WU").contains("The so file exist, load the so:" + update));
        assertTrue(Files.exists(update));

        start(VERSION, false);
        assertTrue(log("WU").contains("The so file doesn't exist."));

        // The trailing newline makes the file differ from 1.0, so the packaged library is used;
        // the next case, with no version file, ends the same way.
        start(VERSION + "\n", true);
        assertTrue(log("WU").contains("using origin so"));

        start(null, true);
        assertTrue(log("WU").contains("using origin so"));
    }

    @Test
    public void packagedLibraryClearsUpdateAndVersionIsReplaced() throws Exception {
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "version").toPath(), "0.9 and more");
        // Version 0.9 differs from 1.0, so the Client is expected to keep the packaged library,
        // delete the update folder with its contents and write 1.0 to files/version.
        Activity activity = start("0.9", true).get();

        assertFalse(new File(data, "update").exists());
        assertEquals(VERSION, Files.readString(new File(activity.getFilesDir(), "version").toPath()));
    }

    @Test
    public void lifecycleIsHandedOnAndPortraitForced() throws Exception {
        ActivityController<? extends Cocos2dxActivity> controller = Robolectric.buildActivity(client).setup();
        // Asks for landscape after setup; the pause and resume that follow must put portrait back.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        controller.pause().stop().destroy();

        // setup gives create, initSDK and the first onResumeSDK; the pause/resume pair and the
        // final pause add the next three; stop and destroy add onStopSDK and deinitSDK.
        List<String> calls = new ArrayList<>(Arrays.asList(
                "create", "initSDK", "onResumeSDK", "onPauseSDK", "onResumeSDK", "onPauseSDK", "onStopSDK", "deinitSDK"));
        if (!forwardsStop) {
            calls.remove("onStopSDK");
        }
        // Each message reads "call package version v", so its first word is the call name, and the
        // whole sequence must match in order.
        assertEquals(calls, log("PlatformSDKManager").stream().map(msg -> msg.split(" ")[0]).collect(Collectors.toList()));
    }

    @Test
    public void resumeWithinTenSecondsContinuesTheSession() {
        ActivityController<? extends Cocos2dxActivity> controller = Robolectric.buildActivity(client).setup();
        controller.pause();
        // Pause at 0 and resume at 5 s: the 5000 ms gap is inside the window, so the stub logs
        // continued; clearing the log first makes that resume line entry 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        ShadowLog.clear();
        controller.resume().pause();
        assertTrue(log("MobclickAgent").get(0).endsWith("continued"));

        // The second pause was at 5 s and this resume is at 15 s, a 10000 ms gap, which the stub's
        // strict less-than counts as a new session for any window of 10000 ms or less.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        ShadowLog.clear();
        controller.resume();
        assertTrue(log("MobclickAgent").get(0).endsWith("started"));
    }

    @Test
    public void gameViewHasTheGivenEglConfig() {
        Activity activity = Robolectric.buildActivity(client).setup().get();
        // Reads GLSurfaceView's private mEGLConfigChooser and its size fields by name, so this
        // depends on those names in the framework classes Robolectric loads.
        Object chooser = ReflectionHelpers.getField(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), "mEGLConfigChooser");
        // Expected red 5, green 6, blue 5, alpha 0, depth 16, stencil 8.
        assertEquals(Arrays.asList(5, 6, 5, 0, 16, 8), Stream.of("mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize")
                .map(name -> ReflectionHelpers.getField(chooser, name)).collect(Collectors.toList()));
    }

    @Test
    public void writeFileReplacesAndLogsFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(client).setup().get();
        // writeFile must be public and take a file name, resolved in the files folder, and its
        // content.
        Method writeFile = client.getMethod("writeFile", String.class, String.class);
        writeFile.invoke(activity, "version", "2");
        assertEquals("2", Files.readString(new File(activity.getFilesDir(), "version").toPath()));

        // A null content must not throw out of invoke; the Client is expected to log the failure
        // under tag WU instead.
        writeFile.invoke(activity, "version", null);
        assertTrue(log("WU").contains("witreFile fail :version"));
    }
}
