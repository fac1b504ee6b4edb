/*
 * Exercises the simulation screen: opening it from a thumbnail, the camera preview and its filter,
 * the severity slider, switching by menu or fling, the info panel, back handling, photo sharing,
 * storage and camera permissions, motion-driven floaters, and state kept across rotation. Most
 * tests use App.openSimulation to reach a running SimulationActivity and App.simulationOf to read
 * which simulation it shows. Private fields such as mCamera and floater positions are read with
 * ReflectionHelpers. The NVSSimulations entries are shared, so severities set in one step stay
 * visible through those objects. Permission results are handed to the activity directly with
 * request code 1, because the shadow only records the request.
 */
package com.brisato.visionsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.Surface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisato.visionsimulator.helpers.HtmlTagHandler;
import com.brisato.visionsimulator.simulations.NVSSimulation;
import com.brisato.visionsimulator.simulations.views.AboutBarView;
import com.brisato.visionsimulator.simulations.views.SimulationHeaderView;
import com.brisato.visionsimulator.stubs.Device;
import com.brisato.visionsimulator.stubs.GLTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 to 13 of the simulation screen, through the activities as the app joins them. */
@RunWith(GLTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimulationJobsTest {

    @Before
    public void setUp() {
        // The static close flag is reset so every test starts with the same value.
        Device.setUp();
        MainActivity.CLOSE_APP = false;
    }

    @Test
    public void seeTheSimulation() throws Exception {
        AccessibilityManager accessibility = (AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility is switched on first so the screen's spoken announcement is recorded by
        // the shadow manager.
        shadowOf(accessibility).setEnabled(true);
        ActivityController<? extends Activity> sim = App.openSimulation(R.id.mNVSGThumbView);
        Activity activity = sim.get();
        // Index 8 is the entry the glaucoma thumbnail opens; later tests reuse that index.
        NVSSimulation glaucoma = NVSSimulation.NVSSimulations[8];
        assertEquals(glaucoma, App.simulationOf(activity));
        // The camera is read from the activity's private field so the shadow can report preview
        // and release.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertNotNull(camera);
        // The filter is checked only after the preview has started.
        App.waitFor(() -> shadowOf(camera).isPreviewing());
        assertTrue(glaucoma.getFilter(activity).isInitialized());
        assertEquals(activity.getString(R.string.sim_NVSG_name),
                ((TextView) activity.findViewById(R.id.viewSimChoice0)).getText().toString());
        App.screenshot(activity, "simulation");
        // Only the first announcement event is checked, and it must carry the simulation's name.
        AccessibilityEvent announcement = shadowOf(accessibility).getSentAccessibilityEvents().stream()
                .filter(e -> e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT).findFirst().get();
        assertEquals(activity.getString(R.string.sim_NVSG_name), announcement.getText().get(0).toString());
        sim.pause();
        // Pausing the activity must release the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void openSimulationFromThumbnail() throws Exception {
        ActivityController<? extends Activity> main = App.enter();
        main.get().findViewById(R.id.mNVSDMEThumbView).performClick();
        // Without the camera permission it is asked for first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The test delivers the granted result itself; the activity must then start
        // SimulationActivity with the DME thumbnail's index, which is 1.
        main.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SimulationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("simulationIndex", -1));
    }

    @Test
    public void deniedCameraExplainsWhy() throws Exception {
        ActivityController<? extends Activity> main = App.enter();
        main.get().findViewById(R.id.mNVSDMEThumbView).performClick();
        main.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, a dialog explaining the need for the camera must be showing.
        assertDialog(main.get(), R.string.camera_request_permission);
        // The permission request is the app's own: coming back from it shows no lock.
        main.pause().resume();
        // Every started intent is drained; each must be implicit, so neither the lock nor any
        // other screen of the app was started.
        for (Intent started; (started = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void indexOutsideTheListClosesTheScreen() {
        // Both -1 and the list length fall just outside the valid indices 0 to length-1, and each
        // must finish the activity during create.
        for (int index : new int[]{-1, NVSSimulation.NVSSimulations.length}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimulationActivity.class).putExtra("simulationIndex", index);
            assertTrue(Robolectric.buildActivity(SimulationActivity.class, intent).create().get().isFinishing());
        }
    }

    @Test
    public void changeSeverity() throws Exception {
        Activity activity = App.openSimulation(R.id.mNVSGThumbView).get();
        View seekBarContainer = activity.findViewById(R.id.seekBarContainer);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The slider starts at 50, which is this simulation's starting value.
        assertEquals(50, seekBar.getProgress());
        // A tap on the preview brings the slider in at full opacity.
        App.tap(activity.findViewById(R.id.glSurfaceView));
        assertEquals(1f, seekBarContainer.getAlpha(), 0f);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Progress 80 sets the shared simulation's severity to 80, shows the right-hand label and
        // picks the severe OCT image.
        seekBar.setProgress(80);
        assertEquals(activity.getString(R.string.sim_NVSG_rightTitle), label(activity));
        assertEquals(80, NVSSimulation.NVSSimulations[8].getSeverity());
        ImageView oct = activity.findViewById(R.id.imageViewOCT3);
        assertEquals(R.drawable.oct_glaucoma_severe, shadowOf(oct.getDrawable()).getCreatedFromResId());
        // After 3.5 s of idle time the slider fades to zero opacity and is made invisible.
        App.idle(3500);
        assertEquals(0f, seekBarContainer.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
    }

    @Test
    public void severityBandsAndHiddenSlider() throws Exception {
        Activity activity = App.openSimulation(R.id.mNVSDMEThumbView).get();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Pairs of progress and expected label: 32 is the last left value, 33 to 65 are middle, 66
        // starts the right band, and 0 goes back to left.
        int[][] bands = {{32, R.string.sim_NVSDME_leftTitle}, {33, R.string.sim_NVSDME_middleTitle},
                {65, R.string.sim_NVSDME_middleTitle}, {66, R.string.sim_NVSDME_rightTitle}, {0, R.string.sim_NVSDME_leftTitle}};
        for (int[] band : bands) {
            seekBar.setProgress(band[0]);
            assertEquals(activity.getString(band[1]), label(activity));
        }
        // Branch retinal vein occlusion has no slider: a tap leaves the bar hidden.
        ((SimulationHeaderView) activity.findViewById(R.id.simulationHeaderView)).setSimulation(NVSSimulation.NVSSimulations[4]);
        ((SimulationActivity) activity).onSimulationHeaderViewChange(NVSSimulation.NVSSimulations[4]);
        App.tap(activity.findViewById(R.id.glSurfaceView));
        // The tap leaves the container at zero opacity because this simulation has no slider.
        assertEquals(0f, activity.findViewById(R.id.seekBarContainer).getAlpha(), 0f);
    }

    @Test
    public void switchSimulationFromTheMenu() throws Exception {
        Activity activity = App.openSimulation(R.id.mNVSGThumbView).get();
        activity.findViewById(R.id.btnSwitchChoicesFromTop).performClick();
        // The menu lists nine choices, all visible, and their tags must be nine distinct
        // simulations that exclude the current index 8.
        int[] choices = {R.id.viewSimChoice1, R.id.viewSimChoice2, R.id.viewSimChoice3, R.id.viewSimChoice4,
                R.id.viewSimChoice5, R.id.viewSimChoice6, R.id.viewSimChoice7, R.id.viewSimChoice8, R.id.viewSimChoice9};
        Set<Object> others = new HashSet<>();
        for (int id : choices) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            others.add(activity.findViewById(id).getTag());
        }
        assertEquals(9, others.size());
        assertFalse(others.contains(NVSSimulation.NVSSimulations[8]));
        TextView choice = activity.findViewById(R.id.viewSimChoice1);
        // The tag of a choice is the simulation it switches to.
        NVSSimulation picked = (NVSSimulation) choice.getTag();
        choice.performClick();
        assertSwitchedTo(activity, picked);
    }

    @Test
    public void flingSwitchesAndWrapsAround() throws Exception {
        Activity activity = App.openSimulation(R.id.mNVSDAMDThumbView).get();
        View preview = activity.findViewById(R.id.glSurfaceView);
        // Starting from the DAMD thumbnail, a fling of +150 moves to index 9 and -150 moves
        // forward, so index 9 is followed by 0 and then 1.
        App.fling(preview, 150);
        assertSwitchedTo(activity, NVSSimulation.NVSSimulations[9]);
        App.fling(preview, -150);
        assertSwitchedTo(activity, NVSSimulation.NVSSimulations[0]);
        App.fling(preview, -150);
        assertSwitchedTo(activity, NVSSimulation.NVSSimulations[1]);
    }

    /**
     * A switch must show the new simulation's name at the top, and reset both the slider and the
     * shared severity to that simulation's default.
     */
    private static void assertSwitchedTo(Activity activity, NVSSimulation simulation) throws InterruptedException {
        assertEquals(simulation, App.simulationOf(activity));
        // The filter is waited on before the UI is read, so the switch has been applied.
        App.waitForFilter(activity);
        assertEquals(activity.getString(simulation.getName()),
                ((TextView) activity.findViewById(R.id.viewSimChoice0)).getText().toString());
        assertEquals(simulation.getDefaultSeverity(), ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals(simulation.getDefaultSeverity(), simulation.getSeverity());
    }

    @Test
    public void readAboutTheCondition() throws Exception {
        Activity activity = App.openSimulation(R.id.mNVSCThumbView).get();
        SimulationHeaderView header = activity.findViewById(R.id.simulationHeaderView);
        activity.findViewById(R.id.btnShowInfos).performClick();
        assertTrue(header.hasInfoVisible());
        String definition = ((TextView) activity.findViewById(R.id.textViewDefinition)).getText().toString();
        // The definition must be the resource's HTML parsed by HtmlTagHandler, with no bold tag
        // left in the text.
        assertEquals(HtmlTagHandler.parseHTML(activity.getString(R.string.sim_NVSC_description)).toString(), definition);
        assertFalse(definition.contains("<b>"));
        // References replace the definition: one scroll view becomes visible and the other
        // invisible.
        activity.findViewById(R.id.textViewBtnReferences).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollViewReferences).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollViewDefinition).getVisibility());
        // A tap on the preview closes the info panel, and so does the hide button.
        App.tap(activity.findViewById(R.id.glSurfaceView));
        assertFalse(header.hasInfoVisible());
        activity.findViewById(R.id.btnShowInfos).performClick();
        activity.findViewById(R.id.btnHideInfos).performClick();
        assertFalse(header.hasInfoVisible());
    }

    @Test
    public void leaveByHomeAndBackInOrder() throws Exception {
        Activity activity = App.openSimulation(R.id.mNVSCThumbView).get();
        SimulationHeaderView header = activity.findViewById(R.id.simulationHeaderView);
        activity.findViewById(R.id.btnShowInfos).performClick();
        activity.findViewById(R.id.btnSwitchChoicesFromTop).performClick();
        assertTrue(header.hasMenuVisible());
        // Back closes the topmost layer first: the menu, then the info panel, and only a third
        // back finishes the activity.
        activity.onBackPressed();
        assertFalse(header.hasMenuVisible());
        activity.findViewById(R.id.btnShowInfos).performClick();
        activity.onBackPressed();
        assertFalse(header.hasInfoVisible());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        Activity other = App.openSimulation(R.id.mNVSCThumbView).get();
        other.findViewById(R.id.btnSwitchChoicesFromTop).performClick();
        // The home choice in the menu finishes the screen directly.
        other.findViewById(R.id.viewSimChoiceHome).performClick();
        assertTrue(other.isFinishing());
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.seekBarLabel)).getText().toString();
    }

    /**
     * Package-private so other tests in this package can use it; it reads the latest shadow
     * dialog, which must be showing with the given message text.
     */
    static void assertDialog(Activity activity, int messageRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void shareASimulatedPhoto() throws Exception {
        ActivityController<? extends Activity> sim = App.openSimulation(R.id.mNVSGThumbView);
        Activity activity = sim.get();
        // Storage is granted up front so the share starts at once instead of asking for
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        activity.findViewById(R.id.btnShare).performClick();
        // The share shows a waiting dialog and asks the camera to autofocus before taking the
        // picture.
        Dialog waiter = ShadowDialog.getLatestDialog();
        assertTrue(waiter.isShowing());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // The device focuses and hands the activity its picture: a 160x120 JPEG.
        Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // A solid red 160x120 JPEG at quality 90 stands in for the camera's picture.
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ((Camera.PictureCallback) activity).onPictureTaken(jpeg.toByteArray(), camera);
        // The filtered photo is processed off the test thread, so the test waits for the chooser
        // to be started.
        App.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject includes the simulation name and its severity, 50 percent at the start.
        assertEquals("Vision Simulator - Glaucoma - 50%", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(activity.getString(R.string.disclaimer_mail)));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The photo is shared through the app's content provider, so the stream is read back
        // through the content resolver.
        assertEquals("com.brisato.visionsimulator.provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            // Turned for the portrait display: the back camera's sensor lies at 90 degrees.
            assertEquals(120, saved.getWidth());
            assertEquals(160, saved.getHeight());
        }
        // Once shared, the waiting dialog is gone and the preview is running again.
        assertFalse(waiter.isShowing());
        assertTrue(shadowOf(camera).isPreviewing());

        // Leaving while the next picture is filtered and saved releases the camera; the share
        // still opens.
        activity.findViewById(R.id.btnShare).performClick();
        ((Camera.PictureCallback) activity).onPictureTaken(jpeg.toByteArray(), camera);
        // The pause lands while the second picture is still being processed.
        sim.pause();
        App.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storagePermissionDeniedOrGranted() throws Exception {
        ActivityController<? extends Activity> sim = App.openSimulation(R.id.mNVSGThumbView);
        SimulationActivity activity = (SimulationActivity) sim.get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        activity.findViewById(R.id.btnShare).performClick();
        // Without storage permission, share asks for write storage first.
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying both storage permissions shows the explaining dialog.
        assertDialog(activity, R.string.storage_request_permission);

        activity.findViewById(R.id.btnShare).performClick();
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The pause and resume come from the permission prompt, and they must not start the lock.
        sim.pause().resume();
        // The share goes on after resume, with the reopened camera, and no lock comes up.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        // The autofocus request on the reopened camera shows the pending share went on.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void floatersFollowMotion() throws Exception {
        Activity activity = App.openSimulation(R.id.mNVSBRVOThumbView).get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The activity itself is registered as the sensor listener while the BRVO simulation is
        // open.
        assertTrue(shadowOf(sensors).hasListener((SensorEventListener) activity));
        // The floaters are read from the shared simulation at index 4, and the second one is
        // followed.
        Object floater = ((Object[]) ReflectionHelpers.getField(NVSSimulation.NVSSimulations[4], "mFloaters"))[1];
        float dp = activity.getResources().getDisplayMetrics().density;
        // Standard gravity converts g values into the m/s² values the sensor reports.
        float g = 9.80665f;

        // 0.05 g along x moves the second floater by 0.05 * 1000 / 1 + 1 dp.
        accelerate(activity, floater, 1_000_000_000L, 0.05f * g, 0);
        // With x at 0.05 g and y at 0, the target is 51 dp across and 1 dp down, scaled by display
        // density.
        assertEquals(51f * dp, (float) ReflectionHelpers.getField(floater, "mToX"), 0.1f);
        assertEquals(1f * dp, (float) ReflectionHelpers.getField(floater, "mToY"), 0.1f);
        // Within 250 ms of the last update an event is ignored; after it, it is taken.
        accelerate(activity, floater, 1_100_000_000L, -0.05f * g, 0);
        assertEquals(51f * dp, (float) ReflectionHelpers.getField(floater, "mToX"), 0.1f);
        // At 1.3 s, 300 ms after the last taken update, -0.05 g gives -50 + 1 = -49 dp.
        accelerate(activity, floater, 1_300_000_000L, -0.05f * g, 0);
        assertEquals(-49f * dp, (float) ReflectionHelpers.getField(floater, "mToX"), 0.1f);
        // With the display turned by 90 degrees, the sensor's y axis is the screen's -x.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // At 1.6 s, sensor y of 0.05 g becomes screen x of -0.05 g, so x is again -49 dp and y is
        // 0 + 1 = 1 dp.
        accelerate(activity, floater, 1_600_000_000L, 0, 0.05f * g);
        assertEquals(-49f * dp, (float) ReflectionHelpers.getField(floater, "mToX"), 0.1f);
        assertEquals(1f * dp, (float) ReflectionHelpers.getField(floater, "mToY"), 0.1f);
    }

    /** Sends a linear acceleration once the floater's last move has been drawn to its end. */
    private static void accelerate(Activity activity, Object floater, long timestamp, float x, float y) throws InterruptedException {
        // The wait for mOffsetDelay to reach zero keeps the next event from landing during the
        // last move's animation.
        App.waitFor(() -> (int) ReflectionHelpers.getField(floater, "mOffsetDelay") == 0);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Only the linear acceleration sensor is sent, with z always zero.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION))
                .setValues(new float[]{x, y, 0}).setTimestamp(timestamp).build());
    }

    @Test
    public void comeBackShowsTheLockAndRotationKeepsTheState() throws Exception {
        ActivityController<? extends Activity> sim = App.openSimulation(R.id.mNVSGThumbView);
        // A full stop and restart of the simulation starts the lock, as on the main screen.
        sim.pause().stop().restart().start().resume();
        assertEquals(LockActivity.class.getName(), shadowOf(sim.get()).getNextStartedActivity().getComponent().getClassName());

        ((SeekBar) sim.get().findViewById(R.id.seekBar)).setProgress(70);
        sim.get().findViewById(R.id.btnSwitchChoicesFromTop).performClick();
        sim.get().findViewById(R.id.btnSwitch).performClick();
        sim.recreate();
        Activity activity = sim.get();
        assertEquals(NVSSimulation.NVSSimulations[8], App.simulationOf(activity));
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals(70, NVSSimulation.NVSSimulations[8].getSeverity());
        assertTrue(((SimulationHeaderView) activity.findViewById(R.id.simulationHeaderView)).hasMenuVisible());
        assertFalse(((AboutBarView) activity.findViewById(R.id.aboutBarView)).hasBarVisible());

        // Back closes the menu; the info panel and its references then open and must survive a
        // second recreate.
        activity.onBackPressed();
        activity.findViewById(R.id.btnShowInfos).performClick();
        activity.findViewById(R.id.textViewBtnReferences).performClick();
        sim.recreate();
        SimulationHeaderView header = sim.get().findViewById(R.id.simulationHeaderView);
        assertTrue(header.hasInfoVisible());
        assertTrue(header.isShowReference());
        // No lock is started, so a recreate does not count as coming back from outside.
        assertNull(shadowOf(sim.get()).getNextStartedActivity());
    }

    @Test
    public void aboutBarSwitchAndOctSize() throws Exception {
        Activity activity = App.openSimulation(R.id.mNVSGThumbView).get();
        AboutBarView aboutBar = activity.findViewById(R.id.aboutBarView);
        assertTrue(aboutBar.hasBarVisible());
        // Each btnSwitch click toggles the about bar, hiding it and then showing it again.
        activity.findViewById(R.id.btnSwitch).performClick();
        assertFalse(aboutBar.hasBarVisible());
        activity.findViewById(R.id.btnSwitch).performClick();
        assertTrue(aboutBar.hasBarVisible());
        View container = activity.findViewById(R.id.frameLayoutOCTContainer);
        // Clicks on the second OCT image toggle the container's height, first to the normal size
        // and then back to the small size.
        activity.findViewById(R.id.imageViewOCT2).performClick();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.otc_height_normal), container.getLayoutParams().height);
        activity.findViewById(R.id.imageViewOCT2).performClick();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.otc_height_small), container.getLayoutParams().height);
    }
}
