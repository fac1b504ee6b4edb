package com.brisato.visionsimulator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's hardware: OpenGL ES 2.0, one back camera whose sensor is mounted at 90
 * degrees, a linear-acceleration sensor, external storage holding the public folders, and the
 * window system's part of creating and sizing a
 * GLSurfaceView's surface.
 */
public final class Device {

    private Device() {
    }

    public static void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);

        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));

        // On a device the public folders lie inside the external storage; Robolectric keeps them
        // apart.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    /** Creates and sizes the surface of the activity's GLSurfaceView, as the window system does. */
    public static void showSurface(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!(view instanceof GLSurfaceView)) {
            return;
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        // Each callback here gets surfaceChanged right after its own surfaceCreated, while
        // SurfaceView calls surfaceCreated on every callback before surfaceChanged on any.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }
}
