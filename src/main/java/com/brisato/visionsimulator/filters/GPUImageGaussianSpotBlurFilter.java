package com.brisato.visionsimulator.filters;

import android.graphics.PointF;

/**
 * The opposite spot of GPUImageGaussianSelectiveBlurFilter: blurred inside an ellipse of blurRadius
 * around blurCenter and sharp outside it, the ellipse set by a fixed aspect ratio.
 */
public class GPUImageGaussianSpotBlurFilter extends GPUImageGaussianSelectiveBlurFilter {

    public GPUImageGaussianSpotBlurFilter() {
        // True swaps the pictures, so the blur lies inside the circle.
        super(true);
    }

    public void setBlurCenter(PointF blurCenter) {
        setExcludeCirclePoint(blurCenter);
    }

    public void setBlurRadius(float blurRadius) {
        setExcludeCircleRadius(blurRadius);
    }

    /**
     * A fixed ratio, kept across size changes instead of following the output.
     */
    public void setAspectRatio(float aspectRatio) {
        setFixedAspectRatio(aspectRatio);
    }
}
