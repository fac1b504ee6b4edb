/*
 * Adds contrast, saturation and a circular vignette after the peripheral vision group, and moves
 * each from a milder setting toward a fixed terminal setting as severity rises. The filters are
 * constructed at their terminal values, so the chain shows the terminal look until setSeverity
 * runs. setSeverity is guarded on mContrast being non-null, and destroy just clears the fields.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageCircleVignetteFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class NVSG extends NVSSimulation {
    private GPUImageContrastFilter mContrast;
    private GPUImageSaturationFilter mSaturation;
    private GPUImageCircleVignetteFilter mVignette;

    /**
     * The terminal values are instance fields because createFilter uses them for construction and
     * setSeverity uses them as targets; the initial values are locals in setSeverity.
     */
    private final float contrastTerminal = 0.6f;
    private final float saturationTerminal = 0.7f;
    private final float vignetteCenterXTerminal = 0.5f;
    private final float vignetteCenterYTerminal = 0.5f;
    private final float vignetteStartTerminal = 0.0f;
    private final float vignetteEndTerminal = 0.25f;

    protected NVSG(){
        super(SIM_INDEX_SG);
    }

    @Override
    public GPUImageFilter createFilter(Context context) {
        Log.d("NVSG", "createFilter");

        mContrast = new GPUImageContrastFilter(contrastTerminal);
        mSaturation = new GPUImageSaturationFilter(saturationTerminal);
        // The vignette starts centered at (0.5, 0.5), with start 0 and end 0.25.
        mVignette = new GPUImageCircleVignetteFilter(new PointF(vignetteCenterXTerminal, vignetteCenterYTerminal),
                new float[]{0.0f, 0.0f, 0.0f}, vignetteStartTerminal, vignetteEndTerminal);
        final GPUImageFilterGroup filterGroup = createPeripheralVisionFilter();
        filterGroup.addFilter(mContrast);
        filterGroup.addFilter(mSaturation);
        filterGroup.addFilter(mVignette);
        return filterGroup;
    }

    @Override
    public void destroy() {
        super.destroy();
        mContrast = null;
        mSaturation = null;
        mVignette = null;
    }

    @Override
    public void setSeverity(int severity) {
        super.setSeverity(severity);
        // mContrast is assigned and cleared together with the other two filters, so it guards all
        // three.
        if (mContrast != null) {
            final float contrastInitial = 0.9f;
            final float saturationInitial = 1.0f;
            // As severity rises, the vignette center moves from (0.2, 0.2) to (0.5, 0.5). Start
            // moves from 1.5 to 0, and end moves from 1.5 to 0.25.
            final float vignetteCenterXInitial = 0.2f;
            final float vignetteCenterYInitial = 0.2f;
            final float vignetteStartInitial = 1.5f;
            final float vignetteEndInitial = 1.5f;

            // Every value here uses a lag of 0.
            mContrast.setContrast(getValueWithInitial(contrastInitial, contrastTerminal, severity, 0));
            mSaturation.setSaturation(getValueWithInitial(saturationInitial, saturationTerminal, severity, 0));
            mVignette.setVignetteCenter(new PointF(getValueWithInitial(vignetteCenterXInitial, vignetteCenterXTerminal, severity, 0),
                    getValueWithInitial(vignetteCenterYInitial, vignetteCenterYTerminal, severity, 0)));
            mVignette.setVignetteStart(getValueWithInitial(vignetteStartInitial, vignetteStartTerminal, severity, 0));
            mVignette.setVignetteEnd(getValueWithInitial(vignetteEndInitial, vignetteEndTerminal, severity, 0));
        }
    }

    @Override
    public int getDefaultSeverity() {
        return 50;
    }

    @Override
    public int getDescription() {
        return R.string.sim_NVSG_description;
    }

    @Override
    public int getLeftThumb() {
        return R.drawable.oct_glaucoma_mild;
    }

    @Override
    public int getLeftTitle() {
        return R.string.sim_NVSG_leftTitle;
    }

    @Override
    public int getMiddleThumb() {
        return R.drawable.oct_glaucoma_moderate;
    }

    @Override
    public int getMiddleTitle() {
        return R.string.sim_NVSG_middleTitle;
    }

    @Override
    public int getName() {
        return R.string.sim_NVSG_name;
    }

    @Override
    public int getReferences() {
        return R.string.sim_NVSG_references;
    }

    @Override
    public int getRightThumb() {
        return R.drawable.oct_glaucoma_severe;
    }

    @Override
    public int getRightTitle() {
        return R.string.sim_NVSG_rightTitle;
    }

    @Override
    public int getThumb() {
        return R.drawable.nvsglacman;
    }

}
