/*
 * Builds a GPU filter chain that blurs the image, lowers its contrast and saturation, and lays
 * fourteen floater images over it, all tuned by severity. createFilter assigns every filter and
 * must come before setSeverity, which does nothing while mFloaters is null. destroy calls
 * recycleBitmap on each floater and clears the fields. Accelerometer readings go, with the floater
 * array, to the superclass's shared floater animation.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.graphics.PointF;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageAlphaNormalBlendFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class NVSDR extends NVSSimulation {
    private GPUImageGaussianBlurFilter blur;
    private GPUImageContrastFilter contrast;
    private GPUImageSaturationFilter saturation;
    private GPUImageAlphaNormalBlendFilter[] mFloaters;

    /**
     * Also sets the floater radii, the hard-edge cutoff and the alpha ramp, which all divide the
     * index by this count.
     */
    private static final int NVSFloaterCount = 14;
    private static final float contrastInitial = 1.0f;
    /**
     * All three effects use the same 0.75 lag as their fourth argument to getValueWithInitial.
     */
    private static final float contrastLag = 0.75f;
    private static final float contrastTerminal = 0.6f;
    private static final float blurSizeInitial = 0.0f;
    private static final float blurSizeLag = 0.75f;
    private static final float blurSizeTerminal = 1.5f;
    private static final float saturationInitial = 1.0f;
    private static final float saturationLag = 0.75f;
    private static final float saturationTerminal = 0.75f;

    private static final float NVSAccelerationThreshold = 0.001f;
    private static final float NVSAccelerationSensitivity = 1000.0f;
    private static final float NVSFloaterAnimationThreshold = 25.0f;
    private static final int NVSFloaterMovementTime = 250;

    NVSDR() {
        super(SIM_INDEX_DR);
    }

    @Override
    protected GPUImageFilter createFilter(Context context) {
        contrast = new GPUImageContrastFilter(contrastInitial);
        saturation = new GPUImageSaturationFilter(saturationInitial);
        blur = new GPUImageGaussianBlurFilter(blurSizeInitial);

        // The group runs the superclass's filters, then blur, contrast and saturation. The
        // floaters are added after these, so the blur does not soften them.
        final GPUImageFilterGroup filterGroup = createPeripheralVisionFilter();

        filterGroup.addFilter(blur);
        filterGroup.addFilter(contrast);
        filterGroup.addFilter(saturation);

        mFloaters = new GPUImageAlphaNormalBlendFilter[NVSFloaterCount];
        for (int i = 0; i < NVSFloaterCount; i++) {
            // Later floaters are drawn nearer the middle. i = 0 gives inner = outer = 0.45, while
            // i = 13 (percentage ≈ 0.929) gives inner ≈ 0.032 and outer ≈ 0.079.
            float percentage = i / (float) NVSFloaterCount;
            float innerRadius = 0.45f * (1 - percentage);
            float outerRadius = innerRadius + 0.05f * percentage;
            PointF randomPoint = getRandomPointFromCenterWithInnerRadius(innerRadius, outerRadius);
            // i / 14 > 0.75 holds for i = 11, 12 and 13 (10/14 ≈ 0.714), so three floaters are
            // hard-edged.
            boolean withHardEdges = percentage > 0.75f;

            mFloaters[i] = new GPUImageAlphaNormalBlendFilter(context, getRandomFloaterImageWithHardEdges(withHardEdges));
            mFloaters[i].setScaleForScreen(0);
            mFloaters[i].setOffsetPosition(randomPoint);
            mFloaters[i].setAlpha(0f);
            filterGroup.addFilter(mFloaters[i]);
        }

        return filterGroup;
    }

    /**
     * 1.12^13 ≈ 4.36, so at severity 100 the last floater's scale is about 0.24 × 4.36 ≈ 1.05,
     * against 0.24 for the first. A severity of 76 or below clamps every scale to 0.
     */
    private float getScaleForFloaterAtIndex(int i, int severity) {
        float offset = severity / 100.0f;
        float scaleGrowthPerIndex = 1.12f; // Science magic constant!
        return Math.max(0, (offset - 0.76f) * (float) Math.pow(scaleGrowthPerIndex, i));
    }

    /**
     * For fourteen floaters, i = 0 gives a base of about 0.455 and i = 13 gives 1.45.
     */
    private float getAlphaForFloaterAtIndex(int i, int severity) {
        float percentage = (i + 1.0f) / mFloaters.length;
        float alphaBase = (float) (percentage * percentage + 0.45);
        return getValueWithInitial(0, alphaBase, severity, 0.25f);
    }

    @Override
	public void setSeverity(int severity) {
        super.setSeverity(severity);

        // mFloaters is non-null only between createFilter and destroy, which also assign and clear
        // the three effect filters.
        if(mFloaters != null) {
            contrast.setContrast(getValueWithInitial(contrastInitial, contrastTerminal, severity, contrastLag));
            saturation.setSaturation(getValueWithInitial(saturationInitial, saturationTerminal, severity, saturationLag));
            blur.setBlurSize(getValueWithInitial(blurSizeInitial, blurSizeTerminal, severity, blurSizeLag));

            for (int i = 0; i < mFloaters.length; i++) {
                GPUImageAlphaNormalBlendFilter floater = mFloaters[i];
                floater.setScaleForScreen(getScaleForFloaterAtIndex(i, severity));
                floater.setAlpha(getAlphaForFloaterAtIndex(i, severity));
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        if(mFloaters != null) {
            for (GPUImageAlphaNormalBlendFilter floater : mFloaters) {
                if (floater != null) {
                    floater.recycleBitmap();
                }
            }
            mFloaters = null;
        }

        contrast = null;
        saturation = null;
        blur = null;
    }

    @Override
    public void onAccelerometerChange(Context context, float ax, float ay, float az) {
        super.onAccelerometerChange(context, ax, ay, az);
        applyDefaultFloaterAnimation(context, mFloaters, ax, ay, az,
                NVSAccelerationThreshold, NVSFloaterAnimationThreshold,
                NVSAccelerationSensitivity, NVSFloaterMovementTime);
    }

    @Override
    public int getDefaultSeverity() {
        // At 80, floater scales are 0.04 × 1.12^i, so the first floater is 0.04 and the last is
        // about 0.17.
        return 80;
    }

    @Override
    public int getDescription() {
        return R.string.sim_NVSDR_description;
    }

    @Override
    public int getLeftThumb() {
        // Returns 0 for the left, middle and right thumbnails, although the titles have resource
        // ids.
        return 0;
    }

    @Override
    public int getLeftTitle() {
        return R.string.sim_NVSDR_leftTitle;
    }

    @Override
    public int getMiddleThumb() {
        return 0;
    }

    @Override
    public int getMiddleTitle() {
        return R.string.sim_NVSDR_middleTitle;
    }

    @Override
    public int getName() {
        return R.string.sim_NVSDR_name;
    }

    @Override
    public int getReferences() {
        return R.string.sim_NVSDR_references;
    }

    @Override
    public int getRightThumb() {
        return 0;
    }

    @Override
    public int getRightTitle() {
        return R.string.sim_NVSDR_rightTitle;
    }

    @Override
    public int getThumb() {
        return R.drawable.nvsdrlacman;
    }

    @Override
    public boolean useAccelerometer() {
        return true;
    }

}
