/*
 * Every call here succeeds whatever its arguments, and eglGetError always reports EGL_SUCCESS,
 * unlike a real EGL, which returns false and records an error for bad displays, configs or
 * surfaces.
 */
package com.brisato.visionsimulator.stubs;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL (the GPU): answers EGL10 like a device with one RGBA8888 config
 * with a 16-bit depth buffer, and hands out display, context, window and pbuffer surfaces. No
 * pixels are drawn (GL calls stay Robolectric's no-ops); eglSwapBuffers waits about one 60 Hz
 * frame, as a display does, so a continuously rendering view does not spin.
 */
@Implements(value = EGLImpl.class, isInAndroidSdk = false)
public class ShadowEGLImpl {

    private static final AtomicLong HANDLES = new AtomicLong(1);

    @Implementation
    protected synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return new EGLDisplayImpl(1);
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null && version.length >= 2) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] numConfig) {
        // The attributes are ignored and exactly one config is reported, where a real EGL returns
        // only configs that match attribs.
        if (configs != null && size > 0) {
            configs[0] = ReflectionHelpers.callConstructor(configClass(), ClassParameter.from(long.class, 1L));
        }
        if (numConfig != null) {
            numConfig[0] = 1;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<EGLConfig> configClass() {
        try {
            return (Class<EGLConfig>) Class.forName("com.google.android.gles_jni.EGLConfigImpl", true, ShadowEGLImpl.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        switch (attribute) {
            case EGL10.EGL_RED_SIZE:
            case EGL10.EGL_GREEN_SIZE:
            case EGL10.EGL_BLUE_SIZE:
            case EGL10.EGL_ALPHA_SIZE:
                value[0] = 8;
                break;
            case EGL10.EGL_DEPTH_SIZE:
                value[0] = 16;
                break;
            default:
                value[0] = 0;
        }
        return true;
    }

    @Implementation
    protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribs) {
        // Contexts and surfaces draw from one counter, so their handles never repeat; shareContext
        // and attribs are ignored.
        return new EGLContextImpl(HANDLES.incrementAndGet());
    }

    @Implementation
    protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribs) {
        return new EGLSurfaceImpl(HANDLES.incrementAndGet());
    }

    @Implementation
    protected EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurfaceImpl(HANDLES.incrementAndGet());
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Implementation
    protected int eglGetError() {
        return EGL10.EGL_SUCCESS;
    }
}
