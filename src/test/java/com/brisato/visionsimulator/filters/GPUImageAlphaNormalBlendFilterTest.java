/*
 * Checks, through the private mScale and mCenter fields, how screen scale, pixel offsets, centre
 * crop and offset animation become the overlay's scale and relative centre for each output size.
 */
package com.brisato.visionsimulator.filters;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.stubs.GLTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Where the overlay filter places its image over the output. */
@RunWith(GLTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPUImageAlphaNormalBlendFilterTest {

    private final GPUImageAlphaNormalBlendFilter overlay =
            new GPUImageAlphaNormalBlendFilter(RuntimeEnvironment.getApplication(), R.drawable.scotoma);

    /**
     * Reads private fields by name, so renaming mScale or mCenter in the filter breaks these tests
     * only at run time, not at compile time.
     */
    private float scale() {
        return ReflectionHelpers.getField(overlay, "mScale");
    }

    private PointF center() {
        return ReflectionHelpers.getField(overlay, "mCenter");
    }

    @Test
    public void scaleFollowsTheScreenOnOutputSizeChange() {
        overlay.setScaleForScreen(0.5f);
        assertEquals(0.5f, scale(), 1e-6f);
        overlay.onOutputSizeChanged(1024, 2048);
        // The expected values equal 0.5 × height / width: 0.5 × 2048 / 1024 = 1 here, then 0.5 ×
        // 256 / 512 = 0.25 below.
        assertEquals(1f, scale(), 1e-6f);
        overlay.onOutputSizeChanged(512, 256);
        assertEquals(0.25f, scale(), 1e-6f);
    }

    @Test
    public void pixelOffsetsBecomeARelativeCentre() {
        overlay.setOffsetPosition(new PointF(0.3f, 0.4f));
        overlay.onOutputSizeChanged(1000, 500);
        overlay.setOffsetPosition(100f, 50f, 0);
        // The base centre plus offset over output size gives 0.3 + 100 / 1000 = 0.4 and 0.4 + 50 /
        // 500 = 0.5; after the resize, 100 / 500 and 50 / 250 give 0.5 and 0.6.
        assertEquals(0.4f, center().x, 1e-6f);
        assertEquals(0.5f, center().y, 1e-6f);
        // Offsets stay in pixels, so a new output size moves the relative centre.
        overlay.onOutputSizeChanged(500, 250);
        assertEquals(0.5f, center().x, 1e-6f);
        assertEquals(0.6f, center().y, 1e-6f);
    }

    @Test
    public void centreCropOffsetsFromTheMiddle() {
        overlay.useScaleCenterCrop();
        overlay.onOutputSizeChanged(1000, 500);
        overlay.setOffsetPosition(100f, 50f, 0);
        // The offsets start from the middle, 0.5, so 0.5 + 100 / 1000 and 0.5 + 50 / 500 both give
        // 0.6.
        assertEquals(0.6f, center().x, 1e-6f);
        assertEquals(0.6f, center().y, 1e-6f);
    }

    @Test
    public void offsetAnimationReachesItsTarget() throws InterruptedException {
        overlay.setOffsetPosition(new PointF(0.5f, 0.5f));
        overlay.onOutputSizeChanged(1000, 1000);
        overlay.setOffsetPosition(200f, -100f, 40);
        overlay.onDraw(0, null, null);
        float partway = center().x;
        Thread.sleep(60);
        overlay.onDraw(0, null, null);
        // The targets are 0.5 + 200 / 1000 = 0.7 and 0.5 − 100 / 1000 = 0.4; the second draw comes
        // after a 60 ms sleep, longer than the 40 given as duration, and must land exactly on
        // them.
        assertEquals(0.7f, center().x, 1e-6f);
        assertEquals(0.4f, center().y, 1e-6f);
        assertEquals(true, partway < 0.7f);
    }
}
