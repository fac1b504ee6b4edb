package com.brisato.visionsimulator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brisato.visionsimulator.simulations.NVSSimulation;
import com.brisato.visionsimulator.simulations.views.SimulationHeaderView;
import com.brisato.visionsimulator.stubs.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Drives the app as the system does for a user: starts the launcher activity from the manifest,
 * starts what an activity starts on top of it, and brings the one below back when the top one
 * finishes.
 */
final class App {

    private App() {
    }

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Takes the launcher activity from the manifest's launch intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts, over the given activity, the next activity it asked for; null when there is none. */
    static ActivityController<? extends Activity> startNext(ActivityController<? extends Activity> below) throws ClassNotFoundException {
        // Taking the intent consumes it, so each started activity is driven only once.
        Intent intent = shadowOf(below.get()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        // The activity below is paused and stopped, as when another activity covers it.
        below.pause().stop();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Closes the finished top activity and brings the one below back to the front. */
    static void back(ActivityController<? extends Activity> top, ActivityController<? extends Activity> below) {
        top.pause().stop().destroy();
        // Same order as the system's: restart, start, resume. The idle then runs the work they
        // posted.
        below.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app, enters through the lock screen and returns the main screen. */
    static ActivityController<? extends Activity> enter() throws ClassNotFoundException {
        ActivityController<? extends Activity> main = launch();
        // The main screen starts the lock screen, and entering finishes it.
        ActivityController<? extends Activity> lock = startNext(main);
        lock.get().findViewById(R.id.buttonEnter).performClick();
        back(lock, main);
        return main;
    }

    /**
     * From the main screen, with the camera permission granted, taps a condition's thumbnail and
     * shows the simulation screen, its preview surface created and its filter chain initialised.
     */
    static ActivityController<? extends Activity> openSimulation(int thumbId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<? extends Activity> main = enter();
        main.get().findViewById(thumbId).performClick();
        ActivityController<? extends Activity> sim = startNext(main);
        // The filter chain is initialised only once the surface exists, so this must come before
        // waitForFilter.
        Device.showSurface(sim.get(), R.id.glSurfaceView);
        waitForFilter(sim.get());
        return sim;
    }

    static NVSSimulation simulationOf(Activity activity) {
        return ((SimulationHeaderView) activity.findViewById(R.id.simulationHeaderView)).getSimulation();
    }

    /** Waits until the GL thread has initialised the current simulation's filter chain. */
    static void waitForFilter(Activity activity) throws InterruptedException {
        GPUImageFilter filter = simulationOf(activity).getFilter(activity);
        waitFor(filter::isInitialized);
    }

    /** Polls the condition, running the main looper, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 polls of 50 ms, ten seconds at most. The main looper is idled on each poll so
        // results posted back from the GL thread are run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last run and check, so a condition met during the final sleep still passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger's tap on the view. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap. The 400 ms idle runs delayed
        // handlers, such as a single tap confirmed after the double-tap timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(400);
    }

    /** A quick horizontal swipe over the view: dx < 0 to the left, dx > 0 to the right. */
    static void fling(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = 160;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        for (int i = 1; i <= 4; i++) {
            // Four even steps in 50 ms, fast enough for a fling: dx = -200 moves from x 160 to
            // -40.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 200, 0));
        idle(400);
    }

    /** Draws the activity's window into a PNG under target/screens/. */
    static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1 px, because createBitmap rejects a zero size, as the view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the test's working directory.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
