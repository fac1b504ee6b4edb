/*
 * Hosts the simulation thumbnails and the about bar, and shows the lock screen from onResume
 * whenever mShowLock is true. Every launch through the overridden startActivity clears mShowLock,
 * so returning from the lock, a simulation, the share chooser or the permission dialog skips the
 * lock; that resume then sets it back to true, so any other resume shows the lock again. A
 * thumbnail tap stores the view, then opens SimulationActivity either at once or from
 * onRequestPermissionsResult after the camera permission is granted. CLOSE_APP is a static flag
 * the lock screen sets to make this activity finish on its next resume.
 */
package com.brisato.visionsimulator;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brisato.visionsimulator.helpers.HtmlTagHandler;
import com.brisato.visionsimulator.simulations.NVSSimulation;
import com.brisato.visionsimulator.simulations.views.AboutBarView;
import com.brisato.visionsimulator.simulations.views.NVSSimulationThumbView;

public class MainActivity extends Activity implements View.OnClickListener, AboutBarView.AboutBarViewListener {

    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private AboutBarView mAboutBarView;
    private NVSSimulationThumbView<NVSSimulation> mSimulationThumbView;
    /**
     * True means the next onResume starts LockActivity.
     */
    private boolean mShowLock = true;
    /**
     * Static so LockActivity can set it without a reference to this activity; it survives across
     * instances until onResume clears it.
     */
    public static boolean CLOSE_APP = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // All thumbnails share this listener; onClick acts only on views that are
        // NVSSimulationThumbView instances.
        findViewById(R.id.mNVSNormalThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSDAMDThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSCRVOThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSWAMDThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSBRVOThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSMCNVThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSDRThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSVMAThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSDMEThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSGThumbView).setOnClickListener(this);
        findViewById(R.id.mNVSCThumbView).setOnClickListener(this);

        mAboutBarView = findViewById(R.id.aboutBarView);
        mAboutBarView.setCopyright(R.string.about_copyright);
        boolean visible = true;
        if (savedInstanceState != null) {
            visible = savedInstanceState.getBoolean("aboutBarIsVisible", true);
            // onSaveInstanceState stores false here, so a recreated activity skips the lock on its
            // first resume.
            mShowLock = savedInstanceState.getBoolean("showLock", true);
        }
        if (!visible) {
            // Restores a bar that was hidden before recreation; with no saved state it stays as
            // laid out.
            mAboutBarView.setBarVisible(false, true);
        }
        mAboutBarView.setAboutBarViewListener(this);
        mAboutBarView.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mAboutBarView != null) {
            outState.putBoolean("aboutBarIsVisible", mAboutBarView.hasBarVisible());
            outState.putBoolean("showLock", false);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Auto-hide is resumed in onResume only on the branch that does not start the lock.
        mAboutBarView.pauseAutoHide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(CLOSE_APP) {
            // Cleared before finishing because the static value would otherwise close a later
            // instance at once.
            CLOSE_APP = false;
            finish();
            return;
        }

        // Example: returning from LockActivity finds mShowLock false (startActivity cleared it),
        // so this takes the else branch and sets it back to true.
        if(mShowLock) {
            Intent intent = new Intent(this, LockActivity.class);
            startActivity(intent);
        } else {
            mShowLock = true;
            mAboutBarView.resumeAutoHide();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Cleared on every launch from here, including the lock itself, so returning to this
        // activity does not show the lock.
        mShowLock = false;
        super.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view instanceof NVSSimulationThumbView) {
            mAboutBarView.setBarVisible(false, true);
            //noinspection unchecked
            mSimulationThumbView = (NVSSimulationThumbView<NVSSimulation>) view;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                openSimulationActivity();
            }
        }
    }

    private void openSimulationActivity() {
        // The field is not saved in the instance state, so after recreation a permission result
        // can arrive with it still null.
        if(mSimulationThumbView != null) {
            Intent intent = new Intent(MainActivity.this, SimulationActivity.class);
            // The chosen simulation is identified to SimulationActivity only by this index extra.
            intent.putExtra("simulationIndex", mSimulationThumbView.getNVSSimulation().getIndex());
            startActivity(intent);
        }
    }

    @Override
    public void onAboutBarViewOpenStateChange() {

    }

    @Override
    public void onAboutBarViewOCTSizeChange() {

    }

    @Override
    public void onAboutBarShareButtonClick() {
        final String appName = getString(R.string.app_name);
        String shareText = getString(R.string.app_share, getString(R.string.app_url));
        shareText = shareText + "<br /><br />";
        shareText = shareText + getString(R.string.about_copyright_lock);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
        shareIntent.putExtra(Intent.EXTRA_TEXT, HtmlTagHandler.parseHTML(shareText));
        // Goes through the override, so coming back from the share target does not show the lock.
        startActivity(shareIntent);
    }


    private void requestCameraPermission() {
        // Runtime permission requests exist only from API 23; below that, camera permission is
        // granted at install, so onClick normally takes the direct path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Cleared so that returning from the system permission dialog does not show the lock.
            mShowLock = false;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only one permission is requested, so a result of exactly one granted entry opens the
            // simulation; an empty result, as from an interrupted request, shows the dialog.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openSimulationActivity();
            } else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permissions_required)
                        .setMessage(R.string.camera_request_permission);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        } else {
            // Other request codes are not handled here and go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
