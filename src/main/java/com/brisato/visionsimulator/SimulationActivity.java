/*
 * Runs the live camera preview through the GPUImage filter of the chosen NVSSimulation, with a
 * severity slider, a header, an about bar and optional accelerometer input. onCreate restores or
 * reads the simulation index and UI state. onResume opens the back camera, picks preview and
 * picture sizes and installs the filter, and onPause releases camera and sensor. mShowLock makes a
 * resume that was not preceded by this activity's own startActivity call or permission request
 * open LockActivity instead. Taps toggle the slider and flings switch simulation. Sharing runs a
 * permission check, autofocus and capture, then a background task that rotates, filters and saves
 * a JPEG and hands it to a share chooser.
 */
package com.brisato.visionsimulator;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.brisato.visionsimulator.helpers.UIHelper;
import com.brisato.visionsimulator.simulations.NVSSimulation;
import com.brisato.visionsimulator.simulations.views.AboutBarView;
import com.brisato.visionsimulator.simulations.views.GestureGLSurfaceView;
import com.brisato.visionsimulator.simulations.views.SimulationHeaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * SimulationActivity
 * <p/>
 * Shows the camera preview with the selected vision simulation applied.
 */

public class SimulationActivity extends AppCompatActivity implements SimulationHeaderView.SimulationHeaderViewListener, SeekBar.OnSeekBarChangeListener, GestureGLSurfaceView.GestureGLSurfaceViewListener, AboutBarView.AboutBarViewListener, SensorEventListener, Camera.AutoFocusCallback, Camera.PictureCallback {

    /**
     * Log tag for camera size choices and file deletion errors.
     */
    private static final String TAG = "SimulationActivity";

    /**
     * Request code matched in onRequestPermissionsResult to tell the storage request apart from
     * others, which are passed to super.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;

    /**
     * Preview size bounds. They are static, so the clamp to the screen in onCreate carries over to
     * later instances in the same process, and the values can only shrink.
     */
    private static int PREVIEW_WIDTH = 1280;
    private static int PREVIEW_HEIGHT = 800;
    /**
     * Wanted picture size: onResume takes the smallest supported picture size with at least this
     * width and height, otherwise the largest one.
     */
    private static final int PIC_WIDTH = 1600;
    private static final int PIC_HEIGHT = 1200;

    /**
     * Requested slider state, set as soon as a show or hide starts rather than when its animation
     * ends; flings are ignored while it is true.
     */
    private boolean mSeekBarIsVisible = false;
    private SeekBar mSeekBar;
    private LinearLayout mSeekBarContainer;
    private TextView mSeekBarLabel;
    private AboutBarView mAboutBarView;
    private SimulationHeaderView mSimulationHeaderView;
    private NVSSimulation mNVSSimulation = null;
    private SensorManager mSensorManager;
    private Sensor mLinearAccelerometer;
    /**
     * Timestamp of the last accelerometer event passed to the simulation, in nanoseconds as the
     * sensor reports it; used to throttle updates.
     */
    private long mLastSensorTimestamp = 0;
    private GestureGLSurfaceView mGLSurfaceView;
    private GPUImage mGPUImage;
    private Camera mCamera;
    private UIHelper mUIHelper;
    /**
     * True until the first onProgressChanged call, so the slider value set during onCreate is not
     * announced to accessibility services.
     */
    private boolean mInit = true;
    /**
     * Set when storage permission is granted. The share then runs at the end of the following
     * onResume, after the camera has been reopened, because shareAction does nothing while mCamera
     * is null.
     */
    private boolean mMustShare = false;
    /**
     * True after a completed resume. If it is still true at the next resume, LockActivity is
     * started instead of opening the camera. startActivity and requestStoragePermission clear it,
     * so this activity's own chooser or permission dialog does not trigger it.
     */
    private boolean mShowLock = false;
    /**
     * Chooses which rotation table the capture task uses; set in onResume from the camera info
     * read for the back-facing camera.
     */
    private boolean mIsFrontCam = false;

    /**
     * Safe access to camera
     *
     * @return Camera
     */
    private static Camera getCameraInstance() {
        // Returns null instead of throwing when the camera cannot be opened; onResume then skips
        // all camera setup and only logs.
        Camera c = null;
        try {
            c = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * onCreate
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulation);

        mUIHelper = new UIHelper();

        // The longer screen side bounds the preview width and the shorter one its height.
        int sw = mUIHelper.getScreenWidth(this);
        int sh = mUIHelper.getScreenHeight(this);
        int max = Math.max(sw, sh);
        int min = Math.min(sw, sh);

        // Example: a 1080x1920 screen gives max 1920 and min 1080, so the bounds stay 1280x800; a
        // 720x1280 screen gives 1280x720.
        PREVIEW_WIDTH = Math.min(max, PREVIEW_WIDTH);
        PREVIEW_HEIGHT = Math.min(min, PREVIEW_HEIGHT);

        int simulationIndex = -1;
        boolean menuIsVisible = false;
        boolean infoIsVisible = false;
        boolean isShowReference = false;
        boolean aboutIsVisible = true;
        int seekBarPos = -1;
        // A saved state is recognised by the simulationIndex key written in onSaveInstanceState.
        // Only then are menu, info, reference, about bar and slider position restored; otherwise
        // the index comes from the launching intent and the defaults above apply.
        if (savedInstanceState != null && savedInstanceState.containsKey("simulationIndex")) {
            simulationIndex = savedInstanceState.getInt("simulationIndex", -1);
            menuIsVisible = savedInstanceState.getBoolean("menuIsVisible", false);
            infoIsVisible = savedInstanceState.getBoolean("infoIsVisible", false);
            isShowReference = savedInstanceState.getBoolean("isShowReference", false);
            aboutIsVisible = savedInstanceState.getBoolean("aboutIsVisible", true);
            seekBarPos = savedInstanceState.getInt("seekBarPos", -1);
        } else {
            simulationIndex = getIntent().getIntExtra("simulationIndex", -1);
        }
        // A missing or out-of-range index finishes the activity before any view is bound, so the
        // fields below stay null.
        if (simulationIndex < 0 || simulationIndex >= NVSSimulation.NVSSimulations.length) {
            finish();
            return;
        }
        mNVSSimulation = NVSSimulation.NVSSimulations[simulationIndex];

        mSimulationHeaderView = findViewById(R.id.simulationHeaderView);
        mSimulationHeaderView.setSimulation(mNVSSimulation);
        mSimulationHeaderView.setSimulationHeaderViewListener(this);

        mSeekBarContainer = findViewById(R.id.seekBarContainer);
        mSeekBarLabel = findViewById(R.id.seekBarLabel);
        mSeekBar = findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        // The slider starts hidden with no animation and is shown later by a tap.
        setSeekbarVisibility(false, true);

        mAboutBarView = findViewById(R.id.aboutBarView);
        mAboutBarView.setSimulation(mNVSSimulation);
        mAboutBarView.setAboutBarViewListener(this);

        // An open menu takes precedence over the info panel, and reopening info also hides the
        // about bar.
        if (menuIsVisible) {
            mSimulationHeaderView.setMenuVisibility(true, true);
        } else if (infoIsVisible) {
            mAboutBarView.setBarVisible(false, true);
            mSimulationHeaderView.setInfoVisibility(true, true);
        }
        if (!aboutIsVisible) {
            mAboutBarView.setBarVisible(false, true);
        }
        if (isShowReference) {
            mSimulationHeaderView.showReference();
        }

        // A seekBarPos of -1 means no saved position. SeekBar calls onProgressChanged only when
        // setProgress changes the value, so a position of zero is passed to onProgressChanged
        // directly to set the label and severity.
        if (seekBarPos > -1) {
            if (seekBarPos > 0) {
                mSeekBar.setProgress(seekBarPos);
            } else {
                onProgressChanged(mSeekBar, 0, false);
            }
        } else if (mNVSSimulation.getDefaultSeverity() > 0) {
            mSeekBar.setProgress(mNVSSimulation.getDefaultSeverity());
        } else {
            onProgressChanged(mSeekBar, 0, false);
        }

        mGLSurfaceView = findViewById(R.id.glSurfaceView);
        mGLSurfaceView.setGestureGLSurfaceViewListener(this);
        // GPUImage draws camera frames with the current filter onto the gesture surface; the
        // camera and the filter are attached in onResume.
        mGPUImage = new GPUImage(this);
        mGPUImage.setGLSurfaceView(mGLSurfaceView);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no linear acceleration sensor.
        mLinearAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        mAboutBarView.setCopyright(R.string.about_copyright);
    }

    /**
     * onSaveInstanceState
     *
     * @param outState Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each key here is read back in onCreate, which restores the others only when
        // simulationIndex is present.
        outState.putInt("simulationIndex", mNVSSimulation.getIndex());
        outState.putBoolean("menuIsVisible", mSimulationHeaderView.hasMenuVisible());
        outState.putBoolean("infoIsVisible", mSimulationHeaderView.hasInfoVisible());
        outState.putBoolean("isShowReference", mSimulationHeaderView.isShowReference());
        outState.putBoolean("aboutIsVisible", mAboutBarView.hasBarVisible());
        outState.putInt("seekBarPos", mSeekBar.getProgress());

        super.onSaveInstanceState(outState);
    }

    /**
     * startActivity
     *
     * @param intent Intent
     */
    @Override
    public void startActivity(Intent intent) {
        // Clearing the lock flag before any launch from this activity, such as the share chooser
        // or LockActivity itself, lets the next onResume reopen the camera instead of showing the
        // lock.
        mShowLock = false;
        super.startActivity(intent);
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        // When the static MainActivity.CLOSE_APP flag is set, this screen finishes on resume
        // without opening the camera.
        if (MainActivity.CLOSE_APP) {
            finish();
            return;
        }
        else if (mShowLock) {
            mShowLock = false;
            startActivity(new Intent(this, LockActivity.class));
            return;
        }

        // Armed here, so a later pause and resume not caused by this activity's own startActivity
        // call or permission request shows the lock.
        mShowLock = true;

        mAboutBarView.resumeAutoHide();

        // The camera is opened on every resume and released in onPause, so mCamera is non-null
        // only between the two and only when opening succeeded.
        mCamera = getCameraInstance();
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous picture focus is set only when the camera lists it; otherwise the
            // camera's current focus mode is kept.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            parameters.setRecordingHint(true);
            Camera.Size chosenSize = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Ascending area order means the loop below stops at the first size covering both
            // preview bounds; if none covers them, chosenSize is left at the largest size.
            Collections.sort(sizes, new SizeComparator());
            for (Camera.Size size : sizes) {
                chosenSize = size;
                Log.d(TAG, "Camera Supported Size : " + chosenSize.width + "x" + chosenSize.height);
                // Example with bounds 1280x800 and sizes 640x480, 1280x720 and 1920x1080: 1280x720
                // fails on height, so 1920x1080 is chosen.
                if (size.width >= PREVIEW_WIDTH && size.height >= PREVIEW_HEIGHT) {
                    break;
                }
            }
            if (chosenSize != null) {
                Log.d(TAG, "Set preview Size : " + chosenSize.width + "x" + chosenSize.height);
                parameters.setPreviewSize(chosenSize.width, chosenSize.height);
            }
            // Reset so that an empty list of picture sizes leaves the picture size untouched
            // instead of reusing the preview size.
            chosenSize = null;
            sizes = parameters.getSupportedPictureSizes();
            Collections.sort(sizes, new SizeComparator());
            for (Camera.Size size : sizes) {
                chosenSize = size;
                Log.d(TAG, "Picture Supported Size : " + chosenSize.width + "x" + chosenSize.height);
                // Same rule for pictures: with bounds 1600x1200, a supported 1600x1200 stops the
                // loop, while a list whose largest size is 1280x960 ends on that size.
                if (size.width >= PIC_WIDTH && size.height >= PIC_HEIGHT) {
                    break;
                }
            }
            if (chosenSize != null) {
                Log.d(TAG, "Set Picture Size : " + chosenSize.width + "x" + chosenSize.height);
                parameters.setPictureSize(chosenSize.width, chosenSize.height);
            }
            // All parameter changes are applied together here, before the camera is handed to
            // GPUImage.
            mCamera.setParameters(parameters);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            // The display rotation in degrees is combined with the camera's mounting angle to get
            // the rotation GPUImage applies to frames.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            mIsFrontCam = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            int orientation;
            // Example: a back camera mounted at 90 with the display at 90 gives (90 - 90 + 360) %
            // 360 = 0; a front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0.
            if (mIsFrontCam) {
                orientation = (info.orientation + degrees) % 360;
            } else {
                orientation = (info.orientation - degrees + 360) % 360;
            }
            // The two false arguments ask GPUImage for no horizontal and no vertical flip;
            // reloadSimulation then installs the filter and the sensor registration.
            mGPUImage.setUpCamera(mCamera, orientation, false, false);
            reloadSimulation();
        } else {
            Log.d("SimActivity", "Camera not found");
        }
        // The simulation name is announced on every resume, including resumes where the camera
        // could not be opened.
        forceTalkback(getString(mNVSSimulation.getName()));

        // A share deferred by a granted permission request runs only now, with the camera open,
        // and the flag is cleared after the call.
        if(mMustShare) {
            shareAction();
            mMustShare = false;
        }
    }

    /**
     * reloadSimulation
     */
    private void reloadSimulation() {
        // Gives GPUImage the filter of the current simulation, then registers for linear
        // acceleration at the fastest rate only if the simulation uses it; otherwise any
        // registration left from the previous simulation is removed. Called from onResume and on
        // every simulation change.
        mGPUImage.setFilter(mNVSSimulation.getFilter(this));

        if (mNVSSimulation.useAccelerometer()) {
            mSensorManager.registerListener(this, mLinearAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();

        mAboutBarView.pauseAutoHide();
        // Sensor events stop with the screen; onResume registers again through reloadSimulation.
        mSensorManager.unregisterListener(this);

        if (mCamera != null) {
           mCamera.setPreviewCallback(null);
            mCamera.release();
            // Nulled so that shareAction and onPostExecute see that the camera is gone until the
            // next resume.
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs also when onCreate finished early because of an invalid index.
        NVSSimulation.destroyAll();
    }

    /**
     * onSimulationHeaderViewChange
     *
     * @param simulation NVSSimulation
     */
    @Override
    public void onSimulationHeaderViewChange(NVSSimulation simulation) {
        // The new simulation is installed and its filter given to GPUImage before the old one is
        // destroyed. The about bar and the slider are then reset to the new simulation's default
        // severity, and its name is announced.
        NVSSimulation oldSim = mNVSSimulation;

        mNVSSimulation = simulation;
        reloadSimulation();

        mAboutBarView.setSimulation(mNVSSimulation);
        mSeekBar.setProgress(mNVSSimulation.getDefaultSeverity());

        if (oldSim != null)
            oldSim.destroy();

        forceTalkback(getString(mNVSSimulation.getName()));
    }

    /**
     * forceTalkback
     */
    private void forceTalkback(String text) {
        // Sends the text as an accessibility announcement, but only from API 16 on, when an
        // accessibility service is enabled and a simulation is loaded; otherwise it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager.isEnabled()) {
                if (mNVSSimulation != null) {
                    AccessibilityEvent e = AccessibilityEvent.obtain();
                    e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    e.setClassName(getClass().getName());
                    e.setPackageName(getPackageName());
                    e.getText().add(text);
                    accessibilityManager.sendAccessibilityEvent(e);
                }
            }
        }
    }

    /**
     * onSimulationHeaderViewAskFinish
     */
    @Override
    public void onSimulationHeaderViewAskFinish() {
        finish();
    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed() {
        // Back closes the menu first, then the info panel, and leaves the activity only when both
        // are closed.
        if (mSimulationHeaderView.hasMenuVisible()) {
            mSimulationHeaderView.setMenuVisibility(false);
        } else if (mSimulationHeaderView.hasInfoVisible()) {
            mSimulationHeaderView.setInfoVisibility(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * onSimulationHeaderShowInfo
     */
    @Override
    public void onSimulationHeaderShowInfo() {
        // Showing the info panel closes the about bar.
        mAboutBarView.setBarVisible(false);
    }

    /**
     * mSeekBarShowAnimListener
     */
    private final Animator.AnimatorListener mSeekBarShowAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // The slider becomes visible as the fade-in starts, and any pending auto-hide from an
            // earlier show is cancelled. The handler is checked because getHandler returns null
            // while the view is detached.
            mSeekBar.setVisibility(View.VISIBLE);
            if (mSeekBar.getHandler() != null) {
                mSeekBar.getHandler().removeCallbacks(mRunnableAutoHideSeekBar);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mSeekBar.getHandler() != null) {
                // After the fade-in the slider hides itself after 3000 ms unless a drag cancels
                // the timer.
                mSeekBar.getHandler().postDelayed(mRunnableAutoHideSeekBar, 3000);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * mSeekBarHideAnimListener
     */
    private final Animator.AnimatorListener mSeekBarHideAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Cancels a pending auto-hide so a hide already in progress is not started again by
            // the timer.
            if (mSeekBar.getHandler() != null) {
                mSeekBar.getHandler().removeCallbacks(mRunnableAutoHideSeekBar);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // INVISIBLE rather than GONE keeps the slider's layout space after it fades out.
            mSeekBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * mRunnableAutoHideSeekBar
     */
    private final Runnable mRunnableAutoHideSeekBar = new Runnable() {
        @Override
        public void run() {
            // Posted on the seek bar's handler 3000 ms after a show or after a drag ends, and
            // fades the slider out.
            if (mSeekBar != null)
                setSeekbarVisibility(false, false);
        }
    };

    /**
     * setSeekbarVisibility
     *
     * @param visible boolean
     * @param instant boolean
     */
    private void setSeekbarVisibility(boolean visible, boolean instant) {
        // The flag and enabled state change at once, so the slider stops taking input as soon as a
        // hide starts. Alpha animates on the container while the listeners switch the bar's own
        // visibility and timer; instant gives 0 ms instead of 300 ms. Showing the slider closes
        // the about bar.
        if (visible) {
            if (mAboutBarView.hasBarVisible()) {
                mAboutBarView.setBarVisible(false);
            }
            mSeekBarIsVisible = true;
            mSeekBar.setEnabled(true);
            mSeekBarContainer.animate().alpha(1.0f).setDuration(instant ? 0 : 300).setListener(mSeekBarShowAnimListener).start();
        } else {
            mSeekBarIsVisible = false;
            mSeekBar.setEnabled(false);
            mSeekBarContainer.animate().alpha(0.0f).setDuration(instant ? 0 : 300).setListener(mSeekBarHideAnimListener).start();
        }
    }

    /**
     * onProgressChanged
     *
     * @param seekBar SeekBar
     * @param progress int
     * @param fromUser boolean
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress picks one of three titles: 0 to 32 the left, 33 to 65 the middle, 66 and up the
        // right; for example, 50 gives the middle title. A title id of 0 clears the label.
        int idStringRes = 0;
        if(progress < 33) {
            idStringRes = mNVSSimulation.getLeftTitle();
            // Every call except the first announces the chosen title, including calls made by code
            // such as a simulation change.
            if(!mInit) forceTalkback(  getString(idStringRes)  );
        } else if (progress < 66) {
            idStringRes = mNVSSimulation.getMiddleTitle();
            if(!mInit) forceTalkback(  getString(idStringRes)  );
        } else {
            idStringRes = mNVSSimulation.getRightTitle();
            if(!mInit) forceTalkback(  getString(idStringRes)  );
        }
        mInit = false;
        if (idStringRes == 0) {
            mSeekBarLabel.setText(null);
        } else {
            mSeekBarLabel.setText(getString(idStringRes));
        }
        // The raw progress value is passed on as the severity of both the simulation and the about
        // bar.
        mNVSSimulation.setSeverity(progress);
        mAboutBarView.setSimulationSeverity(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging keeps the slider on screen by cancelling its pending auto-hide.
        mSeekBar.getHandler().removeCallbacks(mRunnableAutoHideSeekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the drag restarts the 3000 ms countdown.
        mSeekBar.getHandler().postDelayed(mRunnableAutoHideSeekBar, 3000);
    }

    /**
     * onGestureGLSurfaceViewSingleTap
     */
    @Override
    public void onGestureGLSurfaceViewSingleTap() {
        if (mNVSSimulation != null) {
            // A tap toggles the slider, but only a simulation with a slider can show it; for any
            // other simulation a tap always hides it. A tap also closes the info panel.
            setSeekbarVisibility(!mSeekBarIsVisible && mNVSSimulation.hasSlider(), false);
            if (mSimulationHeaderView.hasInfoVisible()) {
                mSimulationHeaderView.setInfoVisibility(false);
            }
        }
    }

    /**
     * onGestureGLSurfaceViewFling
     *
     * @param velocityX float
     */
    @Override
    public void onGestureGLSurfaceViewFling(float velocityX) {
        // Flings switch simulation only while the slider is hidden. A positive X velocity selects
        // the previous simulation, a negative one the next, and zero does nothing; the header
        // moves first, and its simulation is then applied as if chosen there.
        if (!mSeekBarIsVisible) {
            if (velocityX > 0) {
                mSimulationHeaderView.setPreviousSimulation();
                onSimulationHeaderViewChange(mSimulationHeaderView.getSimulation());
            } else if (velocityX < 0) {
                mSimulationHeaderView.setNextSimulation();
                onSimulationHeaderViewChange(mSimulationHeaderView.getSimulation());
            }
        }
    }

    /**
     * onAboutBarViewOpenStateChange
     */
    @Override
    public void onAboutBarViewOpenStateChange() {
        // Any open-state change of the about bar closes the info panel and hides the slider.
        if (mSimulationHeaderView.hasInfoVisible()) {
            mSimulationHeaderView.setInfoVisibility(false);
        }
        if (mSeekBarIsVisible) {
            setSeekbarVisibility(false, false);
        }
    }

    /**
     * onAboutBarViewOCTSizeChange
     */
    @Override
    public void onAboutBarViewOCTSizeChange() {
        if (mSimulationHeaderView.hasInfoVisible()) {
            mSimulationHeaderView.setInfoVisibility(false);
        }
    }

    /**
     * onSensorChanged
     *
     * @param sensorEvent SensorEvent
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only linear acceleration events are processed, and only while the current simulation
        // uses them.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            if (mNVSSimulation != null && mNVSSimulation.useAccelerometer()) {
                // only allow one update every 250ms.
                if (sensorEvent.timestamp - mLastSensorTimestamp < 250000000) {
                    return;
                }
                // Sensor timestamps are in nanoseconds, so 250000000 is 250 ms. The mark moves
                // only when an event passes; with events at 0, 100 and 260 ms, only the first and
                // the last reach the simulation.
                mLastSensorTimestamp = sensorEvent.timestamp;

                // The sensor axis are remapped according to the display rotation.
                //
                // Z must always remain the same.
                //
                // DisplayRotation || | X | Y |
                //-----------------++===+===+
                //       0         || | x | y |
                //      90         || |-y | x |
                //     180         || |-x |-y |
                //     270         || | y |-x |

                float x, y, z;

                // Z is taken unchanged; only X and Y are remapped by the table above.
                z = sensorEvent.values[2];

                int screenRotation = getWindowManager().getDefaultDisplay().getRotation();
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                        x = sensorEvent.values[0];
                        y = sensorEvent.values[1];
                        break;
                    case Surface.ROTATION_90:
                        x = -sensorEvent.values[1];
                        y = sensorEvent.values[0];
                        break;
                    case Surface.ROTATION_180:
                        x = -sensorEvent.values[0];
                        y = -sensorEvent.values[1];
                        break;
                    case Surface.ROTATION_270:
                        x = sensorEvent.values[1];
                        y = -sensorEvent.values[0];
                        break;
                    // Any other rotation value yields zero for X and Y.
                    default:
                        x = 0;
                        y = 0;
                }

                // 1g = 9.80665
                x /= SensorManager.GRAVITY_EARTH;
                y /= SensorManager.GRAVITY_EARTH;
                z /= SensorManager.GRAVITY_EARTH;
                // The values are now in g, so 4.9 m/s² becomes about 0.5; the simulation receives
                // them with this activity as context.
                mNVSSimulation.onAccelerometerChange(this, x, y, z);
            }
        }
    }

    /**
     * onAccuracyChanged
     *
     * @param sensor Sensor
     * @param i int
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * onAboutBarShareButtonClick
     */
    @Override
    public void onAboutBarShareButtonClick() {
        // Permission is requested only when neither storage permission is granted; otherwise
        // capture starts at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestStoragePermission();

        } else {
            shareAction();
        }
    }

    /**
     * shareAction
     */
    private void shareAction() {
        // Does nothing without an open camera or a loaded simulation, so the waiter and
        // orientation lock are never set in that case.
        if (mCamera == null || mNVSSimulation == null)
            return;

        // The orientation is pinned to the current rotation so the capture and the rotation chosen
        // in the background task do not change mid-way; onPostExecute unpins it with
        // SCREEN_ORIENTATION_SENSOR.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }

        // The waiter stays up until onPostExecute, or until a capture failure in onAutoFocus hides
        // it.
        mUIHelper.showWaiter(this, R.string.shooting);

        // Capture waits for autofocus; onAutoFocus takes the picture whatever the focus result.
        mCamera.autoFocus(this);
    }

    /**
     * onAutoFocus
     *
     * @param success boolean
     * @param camera Camera
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        try {
            // Null shutter and raw callbacks mean that only the JPEG data reaches onPictureTaken.
            camera.takePicture(null, null, this);
        } catch (Exception e) {
            e.printStackTrace();
            // As after a save, the waiter is hidden and the orientation released.
            mUIHelper.hideWaiter();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            Toast.makeText(this, getString(R.string.unable_to_screenshot), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onPictureTaken
     *
     * @param data byte[]
     * @param camera Camera
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        mUIHelper.showWaiter(this, R.string.saving);
        // Decoding, rotating, filtering and writing run on a background thread through the task
        // below.
        new ApplyFilterSaveAndShareBitmap().execute(data);
    }

    /**
     * Apply filter, save and share bitmap
     */
    class ApplyFilterSaveAndShareBitmap extends AsyncTask<byte[], Void, File> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Continuous rendering is paused while the task runs and restored in onPostExecute.
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        @Override
        protected File doInBackground(byte[]... data) {
            // Stays null on any failure, so onPostExecute skips the share.
            File file = null;
            try {
                // The name is the current time in milliseconds; the second write below reuses it
                // and replaces the unfiltered file.
                String filename = (new Date()).getTime() + ".jpg";

                Bitmap bitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
                // The unfiltered capture is written first; if that write fails, nothing more is
                // done and the result stays null.
                if(writeFile(filename, bitmap) != null) {

                    // rotateLeft marks the cases where the bitmap is kept without rotation.
                    boolean rotateLeft = false;
                    Matrix matrix = new Matrix();
                    if(mIsFrontCam) {
                        // The rotation is taken from the display rotation at processing time,
                        // which the orientation lock set in shareAction keeps fixed.
                        switch (getWindowManager().getDefaultDisplay().getRotation()) {
                            case Surface.ROTATION_0: // 270 front cam
                                matrix.postRotate(270);
                                break;
                            case Surface.ROTATION_90: // 0 front cam
                                rotateLeft = true;
                                break;
                            case Surface.ROTATION_180: // 90 front cam
                                matrix.postRotate(90);
                                break;
                            case Surface.ROTATION_270: // 180 front cam
                                matrix.postRotate(180);
                                break;
                            default:
                                rotateLeft = true;
                                break;
                        }
                    } else {
                        switch (getWindowManager().getDefaultDisplay().getRotation()) {
                            case Surface.ROTATION_0: // 90 back cam
                                matrix.postRotate(90);
                                break;
                            case Surface.ROTATION_90: // 0 back cam
                                rotateLeft = true;
                                break;
                            case Surface.ROTATION_180: // 270 back cam
                                matrix.postRotate(270);
                                break;
                            case Surface.ROTATION_270: // 180 back cam
                                matrix.postRotate(180);
                                break;
                            default:
                                rotateLeft = true;
                                break;
                        }
                    }
                    if(!rotateLeft) {
                        // A rotated copy replaces the decoded bitmap, which is recycled; the true
                        // flag asks for filtering while transforming.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        bitmap.recycle();
                        bitmap = rotatedBitmap;
                    }

                    // The filter currently held by GPUImage is applied to the full-size picture,
                    // and the result replaces the earlier file under the same name.
                    bitmap = mGPUImage.getBitmapWithFilterApplied(bitmap);
                    file = writeFile(filename, bitmap);
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            // Picture capture stops the preview, so it is restarted here whether or not saving
            // succeeded; a screen left meanwhile has released its camera and restarts it on resume.
            if (mCamera != null)
                mCamera.startPreview();
            // The share starts only when the filtered file was written.
            if(file != null) {
                shareSimulationText(file);
            }
            mUIHelper.hideWaiter();
            // Releases the orientation lock set in shareAction.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        File writeFile(String filename, Bitmap bitmap) {
            // Files go into a ViaOptaSim folder under the public Pictures directory, created on
            // first use; if it can't be created, null is returned.
            File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ViaOptaSim");
            if (storageDir.exists() || storageDir.mkdirs()) {
                File file = new File(storageDir, filename);
                // A file with the same name is deleted first; if deletion fails, this is only
                // logged and the write is still attempted.
                if (file.exists() && !file.delete())
                    Log.i(TAG, getString(R.string.log_file_deletion_error));
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    // JPEG quality is 90. The file is returned only after the stream closes; any
                    // exception is logged and null is returned.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                    return file;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * shareSimulationText
     * @param file File
     */
    private void shareSimulationText(File file) {
        String mimeType = "text/plain";
        // The subject reads like "App - Name - 40%", using the simulation's current severity.
        String subject = getString(R.string.app_name) + " - " + getString(mNVSSimulation.getName()) + " - " + mNVSSimulation.getSeverity() + "%";

        String body = "";
        // The body is built as HTML with <br /> breaks and a bold disclaimer, then converted by
        // UIHelper.parseHTML before it is sent.
        body += getString(mNVSSimulation.getDescription()) + "<br /><br />";
        body += getString(mNVSSimulation.getReferences()) + "<br /><br />";
        body += getString(R.string.app_url) + "<br /><br />";
        body += "<b>" + getString(R.string.disclaimer_mail) + "</b><br /><br />";
        body += getString(R.string.about_copyright_lock);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, UIHelper.parseHTML(body));
        if (file != null) {
            // The image is exposed through the FileProvider authority, and the read grant lets the
            // receiving app open it.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.brisato.visionsimulator.provider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Goes through the overridden startActivity, which clears the lock flag so that returning
        // from the chooser does not show the lock.
        startActivity(Intent.createChooser(intent, getString(R.string.share_image)));
    }

    /**
     * requestStoragePermission
     */
    private void requestStoragePermission() {
        // Below API 23 nothing is requested. The lock flag is cleared because the permission
        // dialog pauses and resumes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mShowLock = false;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * onRequestPermissionsResult
     *
     * @param requestCode int
     * @param permissions String[]
     * @param grantResults int[]
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE as requested
            // first. A grant defers the share to onResume; a denial shows an explanatory dialog
            // and shares nothing.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mMustShare = true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SimulationActivity.this);
                builder.setTitle(R.string.permissions_required).setMessage(R.string.storage_request_permission);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * SizeComparator
     */
    private class SizeComparator implements Comparator<Camera.Size> {
        public int compare(Camera.Size a, Camera.Size b) {
            // Sorts by area in ascending order; for example, 1280x720 (921600) sorts before
            // 1024x1024 (1048576), even though it is wider.
            return a.width * a.height - b.width * b.height;
        }
    }
}
