package com.brisato.visionsimulator.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

/**
 * Stand-in for GPUImage's native library (libgpuimage-library.so, built for Android only): loads
 * nothing and converts the camera's NV21 preview frames in Java, so a frame reaches the renderer.
 */
@Implements(value = GPUImageNativeLibrary.class, isInAndroidSdk = false)
public class ShadowGPUImageNativeLibrary {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** NV21 to ints whose bytes in memory are R, G, B, A, as GL_RGBA texture uploads read them. */
    @Implementation
    protected static void YUVtoRBGA(byte[] yuv, int width, int height, int[] out) {
        convert(yuv, width, height, out, true);
    }

    /** NV21 to ARGB ints, as Bitmap pixels. */
    @Implementation
    protected static void YUVtoARBG(byte[] yuv, int width, int height, int[] out) {
        convert(yuv, width, height, out, false);
    }

    private static void convert(byte[] yuv, int width, int height, int[] out, boolean rgba) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (0xff & yuv[j * width + i]) - 16);
                int v = (0xff & yuv[uvp + (i & ~1)]) - 128;
                int u = (0xff & yuv[uvp + (i & ~1) + 1]) - 128;
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                out[j * width + i] = rgba
                        ? 0xff000000 | (b << 16) | (g << 8) | r
                        : 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return Math.min(262143, Math.max(0, value)) >> 10;
    }
}
