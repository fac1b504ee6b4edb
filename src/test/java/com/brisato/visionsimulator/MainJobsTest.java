/*
 * Checks the lock screen and the thumbnail main screen as reached from the launcher, plus sharing
 * and when the lock shows again. Every test runs after Device.setUp and with
 * MainActivity.CLOSE_APP set back to false. The tests chain controllers through App: launch gives
 * the main screen, startNext builds the activity the given one last started, and back is called
 * once the upper screen is finishing. Views are reached by id or by the recursive find helper.
 * Started intents are read from Robolectric's shadow queue, where an empty queue means nothing
 * else was opened.
 */
package com.brisato.visionsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisato.visionsimulator.simulations.views.AboutBarView;
import com.brisato.visionsimulator.simulations.views.NVSLogoThumbView;
import com.brisato.visionsimulator.simulations.views.NVSSimulationThumbView;
import com.brisato.visionsimulator.stubs.Device;
import com.brisato.visionsimulator.stubs.GLTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 2, 3, 12 and 13 of the lock and main screens, started from the launcher. */
@RunWith(GLTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainJobsTest {

    @Before
    public void setUp() {
        Device.setUp();
        // The flag is static, so it is reset here to stop one test's value from carrying into the
        // next; backOnTheLockClosesTheApp expects it to stay false.
        MainActivity.CLOSE_APP = false;
    }

    @Test
    public void startShowsTheLockThenTheThumbnails() throws Exception {
        ActivityController<? extends Activity> main = App.launch();
        assertTrue(main.get() instanceof MainActivity);
        // The main screen starts the lock at once, so the next started activity must be
        // LockActivity, not a later screen.
        ActivityController<? extends Activity> lock = App.startNext(main);
        assertTrue(lock.get() instanceof LockActivity);
        assertEquals(1, ((FrameLayout) lock.get().findViewById(R.id.lock_container)).getChildCount());
        assertEquals(1, ((FrameLayout) lock.get().findViewById(R.id.lock_footer)).getChildCount());
        // Enter only finishes the lock; App.back then hands control back to the main screen.
        lock.get().findViewById(R.id.buttonEnter).performClick();
        assertTrue(lock.get().isFinishing());
        App.back(lock, main);

        // All eleven thumbnails must be shown, and each one's title must come from its own
        // simulation's name resource.
        int[] thumbs = {R.id.mNVSNormalThumbView, R.id.mNVSDAMDThumbView, R.id.mNVSWAMDThumbView, R.id.mNVSDMEThumbView,
                R.id.mNVSDRThumbView, R.id.mNVSCRVOThumbView, R.id.mNVSBRVOThumbView, R.id.mNVSMCNVThumbView,
                R.id.mNVSVMAThumbView, R.id.mNVSGThumbView, R.id.mNVSCThumbView};
        for (int id : thumbs) {
            NVSSimulationThumbView<?> thumb = main.get().findViewById(id);
            assertTrue(thumb.isShown());
            // The title is the thumbnail's second child; a change in the thumbnail's child order
            // breaks this cast.
            TextView title = (TextView) thumb.getChildAt(1);
            assertEquals(main.get().getString(thumb.getNVSSimulation().getName()), title.getText().toString());
        }
        // The logo thumbnail is searched from the decor view, so it counts wherever the layout
        // places it; exactly one is allowed.
        assertEquals(1, find((ViewGroup) main.get().getWindow().getDecorView(), NVSLogoThumbView.class).size());
        assertEquals(main.get().getString(R.string.about_copyright),
                ((TextView) main.get().findViewById(R.id.about_bar_address)).getText().toString());
        // After the lock is passed, the main screen must not start anything else, such as a second
        // lock.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** The views of the given type below the group, in layout order. */
    private static <T> List<T> find(ViewGroup group, Class<T> type) {
        // Depth-first: a matching child is added and its own children are not searched, while a
        // non-matching ViewGroup is walked. An empty group gives an empty list.
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                found.add(type.cast(group.getChildAt(i)));
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                found.addAll(find((ViewGroup) group.getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void backOnTheLockClosesTheApp() throws Exception {
        ActivityController<? extends Activity> main = App.launch();
        ActivityController<? extends Activity> lock = App.startNext(main);
        // Back on the lock must close the lock and then the main screen too, yet leave CLOSE_APP
        // false.
        lock.get().onBackPressed();
        assertTrue(lock.get().isFinishing());
        App.back(lock, main);
        assertTrue(main.get().isFinishing());
        assertFalse(MainActivity.CLOSE_APP);
    }

    @Test
    public void termsOpenFromTheLockAndBackReturnsToIt() throws Exception {
        ActivityController<? extends Activity> lock = App.startNext(App.launch());
        lock.get().findViewById(R.id.tosBtn).performClick();
        ActivityController<? extends Activity> terms = App.startNext(lock);
        assertTrue(terms.get() instanceof PdfActivity);
        // The first ImageView under the decor view is taken as the rendered page.
        ImageView page = find((ViewGroup) terms.get().getWindow().getDecorView(), ImageView.class).get(0);
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // Every second pixel in both directions is sampled, so a quarter of the bitmap is read. A
        // sample counts as dark when its red channel is below 128, and more than 100 dark samples
        // show that text was drawn.
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                dark += Color.red(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        assertTrue("the document's text is drawn", dark > 100);
        App.screenshot(terms.get(), "terms");
        terms.get().onBackPressed();
        assertTrue(terms.get().isFinishing());
        App.back(terms, lock);
        // Back from the terms must leave the lock open beneath it.
        assertFalse(lock.get().isFinishing());
    }

    @Test
    public void shareTheApp() throws Exception {
        ActivityController<? extends Activity> main = App.enter();
        main.get().findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Vision Simulator", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text.contains("https://www.example.com/"));
        assertTrue(text.contains(main.get().getString(R.string.about_copyright_lock)));
        // The text must be plain, with no HTML line breaks left from the resource.
        assertFalse(text.contains("<br"));
        // Coming back from the app's own share shows no lock.
        main.pause().stop().restart().start().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void comingBackFromOutsideShowsTheLock() throws Exception {
        ActivityController<? extends Activity> main = App.enter();
        // A full stop and restart stands for leaving the app and returning, which must start the
        // lock again.
        main.pause().stop().restart().start().resume();
        assertEquals(LockActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // A rotation is no return from outside.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aboutBarHidesItselfAfterStart() throws Exception {
        ActivityController<? extends Activity> main = App.enter();
        AboutBarView aboutBar = main.get().findViewById(R.id.aboutBarView);
        assertTrue(aboutBar.hasBarVisible());
        // App.idle(5100) advances the clock by 5.1 s, after which the bar must be hidden and moved
        // down, since translationY is then positive.
        App.idle(5100);
        assertFalse(aboutBar.hasBarVisible());
        assertTrue(aboutBar.getTranslationY() > 0);
    }
}
