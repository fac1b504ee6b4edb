package com.brisato.visionsimulator;

import android.app.Activity;

import com.brisato.visionsimulator.stubs.Device;
import com.brisato.visionsimulator.stubs.GLTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, as a user starts it from the launcher:
 * `mvn -B -q test -Dtest=AppLauncher`. Writes a PNG of each screen it shows under target/screens/
 * and prints which screen is on top.
 */
@RunWith(GLTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Device.setUp();
        ActivityController<? extends Activity> main = App.launch();
        ActivityController<? extends Activity> top = App.startNext(main);
        // With no activity started from the main screen, the main screen itself is what is on top.
        if (top == null) {
            top = main;
        }
        System.out.println("On top: " + top.get().getClass().getSimpleName() + " over "
                + main.get().getClass().getSimpleName());
        // The top screen is saved as "lock" even when it is the main screen, so that file always
        // holds whatever is on top.
        System.out.println("Screens: " + App.screenshot(top.get(), "lock") + ", " + App.screenshot(main.get(), "main"));
    }
}
