/*
 * Builds a chain of a peripheral overlay, a Gaussian blur, sepia and haze, then raises their
 * strength with severity. setSeverity changes the filters only after createFilter has built them.
 * destroy drops them again, so a later setSeverity only updates the base class.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;

import com.brisato.visionsimulator.R;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

public class NVSC extends NVSSimulation
{
    private GPUImageGaussianBlurFilter mBlur;
    private GPUImageHazeFilter mHaze;
    private GPUImageSepiaFilter mSepia;

    /**
     * Used as the filter values at creation and as the starting points in setSeverity.
     */
    private final float blurSizeInitial=0.2f;
    private final float sepiaIntensityInitial=0.1f;
    private final float hazeDistanceInitial=0.0f;

    NVSC()
    {
        super(SIM_INDEX_SC);
    }

    @Override
    public GPUImageFilter createFilter(Context inContext)
    {
        mBlur = new GPUImageGaussianBlurFilter(blurSizeInitial);
        mSepia = new GPUImageSepiaFilter(sepiaIntensityInitial);
        mHaze = new GPUImageHazeFilter();
        mHaze.setDistance(hazeDistanceInitial);
        // Filters run in the order added, so the blur, sepia and haze act on the output of the
        // peripheral stage.
        GPUImageFilterGroup filterGroup = createPeripheralVisionFilter(); // Start with periphery (outer vision) overlay
        filterGroup.addFilter(mBlur);
        filterGroup.addFilter(mSepia);
        filterGroup.addFilter(mHaze);
        return filterGroup;
    }

    @Override
    public void destroy()
    {
        super.destroy();
        mBlur = null;
        mSepia = null;
        mHaze = null;
    }

    @Override
    public void setSeverity(int inSeverity)
    {
        super.setSeverity(inSeverity);

        // The three filters are created and cleared together, so checking mSepia covers mBlur and
        // mHaze.
        if(mSepia != null)
        {
            // Sepia goes from 0.1 toward 0.99 and blur from 0.2 toward 1.5, both with no lag.
            mSepia.setIntensity(getValueWithInitial(sepiaIntensityInitial, 0.99f, inSeverity, 0.0f));
            mBlur.setBlurSize(getValueWithInitial(blurSizeInitial, 1.5f, inSeverity, 0.0f));
            // Haze uses the two-array form, with distances 0 and 0.1 at domain points 0 and 0.5
            // only.
            mHaze.setDistance(getValueForInput(inSeverity, new float[]{0f, 0.5f}, new float[]{0.0f, 0.1f}));
        }
    }

    @Override
    public int getDefaultSeverity()
    {
        return 80;
    }

    @Override
    public int getDescription()
    {
        return R.string.sim_NVSC_description;
    }

    @Override
    public int getLeftThumb()
    {
        // The same drawable serves as the left, middle and right thumb.
        return R.drawable.oct_cataract;
    }

    @Override
    public int getLeftTitle()
    {
        return R.string.sim_NVSC_leftTitle;
    }

    @Override
    public int getMiddleThumb()
    {
        return R.drawable.oct_cataract;
    }

    @Override
    public int getMiddleTitle()
    {
        return R.string.sim_NVSC_middleTitle;
    }

    @Override
    public int getName()
    {
        return R.string.sim_NVSC_name;
    }

    @Override
    public int getReferences()
    {
        return R.string.sim_NVSC_references;
    }

    @Override
    public int getRightThumb()
    {
        return R.drawable.oct_cataract;
    }

    @Override
    public int getRightTitle()
    {
        return R.string.sim_NVSC_rightTitle;
    }

    @Override
    public int getThumb()
    {
        return R.drawable.nvsclacman;
    }
}
