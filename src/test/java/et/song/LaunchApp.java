/*
 * Runs the app by hand rather than checking it. The custom Runner chooses Robolectric's graphics
 * mode from the CPU architecture before the base runner starts. launch() builds the launcher
 * activity from the MAIN/LAUNCHER intent and, with launch.click, opens the activity a launcher
 * button starts. It then advances the main looper in step with the wall clock and draws the top
 * window to a PNG only in NATIVE mode. Afterwards it destroys the launcher and stops the drone if
 * one was started.
 */
package et.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.valdelix.baselibrary.utils.LogUtils;

import drone.Drone;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command, not part of the test run: starts the drone stand-in (unless
 * launch.drone=false) and the app's launcher activity under Robolectric, keeps the main looper running for launch.seconds while the app's log lines go to
 * the console, then writes a screenshot of the screen on top where NATIVE graphics load (x86).
 *   mvn -B test -Dtest=LaunchApp [-Dlaunch.seconds=10] [-Dlaunch.click=Help] [-Dlaunch.drone=false]
 */
@RunWith(LaunchApp.Runner.class)
public class LaunchApp {

    /**
     * True only for the amd64 and x86_64 values of os.arch.
     */
    static final boolean NATIVE = "amd64".equals(System.getProperty("os.arch"))
            || "x86_64".equals(System.getProperty("os.arch"));

    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            // Java allows no statement before super(), so the static helper sets the property
            // while passing the class through.
            super(graphics(testClass));
        }

        private static Class<?> graphics(Class<?> testClass) {
            System.setProperty("robolectric.graphicsMode", NATIVE ? "NATIVE" : "LEGACY");
            return testClass;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // Sends android.util.Log output to standard output.
        ShadowLog.stream = System.out;
        // parseBoolean is true only for "true" in any case, so any other value, such as "no", runs
        // without a drone.
        Drone drone = Boolean.parseBoolean(System.getProperty("launch.drone", "true")) ? new Drone().start() : null;
        int seconds = Integer.parseInt(System.getProperty("launch.seconds", "5"));
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // as a debug build: MyApplication shows LogUtils' lines only where the app is debuggable
        LogUtils.setShowLog(true);
        // resolveActivity gives null when no activity matches, which fails here with a
        // NullPointerException.
        String name = context.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        System.out.println("[launch] application " + context.getClass().getName() + ", launcher " + name);
        // The launch intent, now with an explicit class, is handed over so the activity receives
        // it as its starting intent.
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(name), main.setClassName(context, name)).setup();
        Activity top = launcher.get();
        String click = System.getProperty("launch.click");
        if (click != null) {
            top = open(top, click);
        }
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Each round advances looper time 16 ms and sleeps 16 ms of wall time, keeping posted work
        // roughly in step with real-time threads; 5 s allows at most about 312 rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
        if (NATIVE) {
            View decor = top.getWindow().getDecorView();
            // createBitmap throws when the decor view has not been laid out to a non-zero size.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            dir.mkdirs();
            File file = new File(dir, "launch.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[launch] screenshot " + file.getAbsolutePath());
        } else {
            System.out.println("[launch] no screenshot: NATIVE graphics do not load on " + System.getProperty("os.arch"));
        }
        launcher.pause().stop().destroy();
        if (drone != null) {
            drone.stop();
        }
    }

    /** Clicks the launcher's button with the given word and starts the activity it asks for. */
    @SuppressWarnings("unchecked")
    private static Activity open(Activity launcher, String word) throws Exception {
        // The cast needs the launcher to be MainActivity; StartTest.button throws when no button
        // has the word.
        StartTest.button((MainActivity) launcher, word).performClick();
        // The click only records the intent; getNextStartedActivity returns null when nothing was
        // started.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("[launch] " + word + " opens " + next.getComponent().getClassName());
        // Landscape qualifiers are set before building, so an activity declared sensor-landscape
        // loads its landscape resources.
        if (launcher.getPackageManager().getActivityInfo(next.getComponent(), 0).screenOrientation
                == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                next.getComponent().getClassName()), next).setup().get();
    }
}
