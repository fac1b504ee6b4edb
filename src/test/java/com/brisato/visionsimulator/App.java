package com.brisato.visionsimulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts, over the given activity, the next activity it asked for; null when there is none. */
    static ActivityController<? extends Activity> startNext(ActivityController<? extends Activity> below) throws ClassNotFoundException {
        Intent intent = shadowOf(below.get()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        below.pause().stop();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Closes the finished top activity and brings the one below back to the front. */
    static void back(ActivityController<? extends Activity> top, ActivityController<? extends Activity> below) {
        top.pause().stop().destroy();
        below.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG under target/screens/. */
    static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
