/*
 * Builds a filter chain of Gaussian blur, contrast, saturation and one scotoma overlay, appended
 * to the group from createPeripheralVisionFilter, and retunes those stages from a severity
 * percentage. createFilter places the scotoma at a random point, starts blur size and scotoma
 * scale at 0, and starts contrast and saturation at 1. setSeverity passes the full percentage to
 * getValueWithInitial for each stage. center marks that the filters exist: setSeverity does
 * nothing beyond the superclass call until createFilter sets it, and destroy clears it after
 * recycling the overlay bitmap.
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

public class NVSDAMD extends NVSSimulation {

    private PointF center;

    @Override
    public int getDefaultSeverity() {
        return 45;
    }

    @Override
    public int getDescription() {
        return R.string.sim_NVSDAMD_description;
    }

    @Override
    public int getLeftThumb() {
        return 0;
    }

    @Override
    public int getLeftTitle() {
        return R.string.sim_NVSDAMD_leftTitle;
    }

    @Override
    public int getMiddleThumb() {
        return R.drawable.oct_damd_intermediate;
    }

    @Override
    public int getMiddleTitle() {
        return R.string.sim_NVSDAMD_middleTitle;
    }

    @Override
    public int getName() {
        return R.string.sim_NVSDAMD_name;
    }

    @Override
    public int getReferences() {
        return R.string.sim_NVSDAMD_references;
    }

    @Override
    public int getRightThumb() {
        return R.drawable.oct_damd_advanced;
    }

    @Override
    public int getRightTitle() {
        return R.string.sim_NVSDAMD_rightTitle;
    }

    @Override
    public int getThumb() {
        return R.drawable.nvsdamdlacman;
    }

    @Override
    protected GPUImageFilter createFilter(Context context) {
        // The scotoma position is drawn with inner radius 0.05 and outer radius 0.15, and
        // setSeverity never moves it.
        center = getRandomPointFromCenterWithInnerRadius(0.05f, 0.15f);
        contrast = new GPUImageContrastFilter(contrastInitial);
        saturation = new GPUImageSaturationFilter(saturationInitial);
        blur = new GPUImageGaussianBlurFilter(blurSizeInitial);
        scotomaOverlay = new GPUImageAlphaNormalBlendFilter(context, R.drawable.damdscotoma);
        scotomaOverlay.setCenterPosition(center);
        scotomaOverlay.setScaleForScreen(scotomaScaleInitial);

        GPUImageFilterGroup gp = createPeripheralVisionFilter();
        gp.addFilter(blur);
        gp.addFilter(contrast);
        gp.addFilter(saturation);
        gp.addFilter(scotomaOverlay);
        return gp;
    }


    @Override
    public void destroy() {
        super.destroy();
        center = null;
        contrast = null;
        saturation = null;
        blur = null;
        // The bitmap is recycled before the reference is dropped; the null check skips an overlay
        // that was never created.
        if(scotomaOverlay != null) {
            scotomaOverlay.recycleBitmap();
        }
        scotomaOverlay = null;
    }

    private GPUImageContrastFilter contrast;
    private GPUImageSaturationFilter saturation;
    private GPUImageGaussianBlurFilter blur;
    private GPUImageAlphaNormalBlendFilter scotomaOverlay;
    /**
     * These values seed the filters in createFilter and are the starting points that setSeverity
     * passes to getValueWithInitial.
     */
    private final float contrastInitial = 1f;
    private final float saturationInitial = 1f;
    private final float blurSizeInitial = 0f;
    private final float scotomaScaleInitial = 0f;

    NVSDAMD() {
        super(SIM_INDEX_DAMD);
    }

    @Override
    public void setSeverity(int percentage) {
        super.setSeverity(percentage);
        if(center == null) return;
        // Uses the full percentage, unlike NVSCRVO, which halves it. The targets are contrast 0.6,
        // saturation 0.7, blur size 1.5 and scotoma scale 1, with lag 0.5 for the first three and
        // 0.4 for the scotoma.
        contrast.setContrast(getValueWithInitial(contrastInitial, 0.6f, percentage, 0.5f));
        saturation.setSaturation(getValueWithInitial(saturationInitial, 0.7f, percentage, 0.5f));
        blur.setBlurSize(getValueWithInitial(blurSizeInitial, 1.5f, percentage, 0.5f));
        scotomaOverlay.setScaleForScreen(getValueWithInitial(scotomaScaleInitial, 1f, percentage, 0.4f));
    }

}
