/*
 * Builds a GPUImage filter chain that places a blurred, low-contrast, desaturated spot with two
 * bulge distortions and a scotoma image overlay, either up-left or down-right of the middle, and
 * adds four floater overlays that move with the accelerometer. createFilter must run first: it
 * builds every filter and sets mCenter. setSeverity returns early while mCenter is null, and
 * otherwise retunes every filter from the severity. destroy recycles the overlay bitmaps and
 * clears the fields, so setSeverity goes back to doing nothing until createFilter runs again.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.graphics.PointF;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageAlphaNormalBlendFilter;
import com.brisato.visionsimulator.filters.GPUImageGaussianSpotBlurFilter;
import com.brisato.visionsimulator.filters.GPUImageSpotContrastFilter;
import com.brisato.visionsimulator.filters.GPUImageSpotSaturationFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class NVSBRVO extends NVSSimulation
{
    // SATURATION / CONTRAST
    final public static float sSaturationInitial = 0.8f;
    /**
     * Mid and terminal saturation are equal, so the last two control values handed to
     * getValueForInput in setSeverity are the same.
     */
    final private static float sSaturationMid = 1f;
    final private static float sSaturationTerminal = 1f;
    final public static float sSaturationRadiusInitial = .5f;
    final public static float sSaturationAspectRatio = 1.8f;

    final public static float sContrastInitial = 0.7f;
    final private static float sContrastMid = 1f;
    final private static float sContrastTerminal = 1f;
    final public static float sContrastRadiusInitial = .5f;
    final public static float sContrastAspectRatio = 1.8f;


    // BULGE 1
    final private static float sBulge1ScaleLag = 0f;
    final private static float sBulge1ScaleInitial = .2f;
    final private static float sBulge1ScaleMid = .1f;
    final private static float sBulge1ScaleTerminal = .05f;

    final private static float sBulge1RadiusLag = 0f;
    final private static float sBulge1RadiusInitial = .2f;
    final private static float sBulge1RadiusMid = .1f;
    final private static float sBulge1RadiusTerminal = .05f;

    final private static float sBulge1InnerRadius = 0f;
    final private static float sBulge1OuterRadius = .05f;


    // BULGE 2
    final private static float sBulge2ScaleLag = 0.3f;
    final private static float sBulge2ScaleInitial = .15f;
    final private static float sBulge2ScaleMid = 0f;
    final private static float sBulge2ScaleTerminal = 0f;

    final private static float sBulge2RadiusLag = 0f;
    final private static float sBulge2RadiusInitial = .2f;
    final private static float sBulge2RadiusMid = .15f;
    final private static float sBulge2RadiusTerminal = 0f;

    /**
     * Passed as the inner and outer radius to getRandomPointFromCenterWithInnerRadius when
     * createFilter places bulge 2.
     */
    final private static float sBulge2InnerRadius = .02f;
    final private static float sBulge2OuterRadius = .08f;


    // GAUSSIANSPOTBLUR
    final private static float sBlurSizeLag = 0f;
    final private static float sBlurSizeInitial = 1.5f;
    final private static float sBlurSizeTerminal = .3f;

    final private static float sBlurRadiusLag = 0f;
    final private static float sBlurRadiusInitial = .4f;
    final private static float sBlurRadiusTerminal = .2f;

    final private static float sBlurAspectRatio = 1.8f;


    // FLOATER (NORMALBLENDFILTER)
    final private static int sNVSFloaterCount = 4;
    /**
     * These four values are handed unchanged to applyDefaultFloaterAnimation in
     * onAccelerometerChange.
     */
    final private static int sNVSFloaterMovementTime = 250;
    final private static float sNVSAccelerationThreshold = 0.001f;
    final private static float sNVSAccelerationSensitivity = 1000f;
    final private static float sNVSFloaterAnimationThreshold = 25f;

    final private static float sFloaterAlphaLag = 0.25f;
    final private static float sFloaterAlphaInitial = 0.9f;
    final private static float sFloaterAlphaTerminal = 0f;

    final private static float sScotomaScaleLag = 0f;
    final private static float sScotomaScaleInitial = 1f;
    final private static float sScotomaScaleTerminal = .85f;

    final private static float sScotomaAlphaLag = 0f;
    final private static float sScotomaAlphaInitial = 1f;
    final private static float sScotomaAlphaTerminal = .85f;

    /**
     * Also acts as the built flag: createFilter sets it, destroy clears it, and setSeverity checks
     * it before touching any filter.
     */
    private PointF mCenter;
    private GPUImageSpotSaturationFilter mSaturation;
    private GPUImageSpotContrastFilter mContrast;
    private GPUImageGaussianSpotBlurFilter mSpotblur;
    private GPUImageBulgeDistortionFilter mBulge1;
    private GPUImageBulgeDistortionFilter mBulge2;
    private GPUImageAlphaNormalBlendFilter mScotomaOverlay;

    /**
     * One overlay per floater, filled in index order by createFilter; setSeverity and
     * onAccelerometerChange read it.
     */
    private GPUImageAlphaNormalBlendFilter mFloaters [];

    NVSBRVO()
    {
        super(SIM_INDEX_BRVO);
    }

    @Override
    public void setSeverity(int inSeverity)
    {
        super.setSeverity(inSeverity);

        // These filters are null until createFilter is called. Ignore this call until then.
        if (mCenter == null)
        {
            return;
        }

        // Bulges use getDomainForLag instead, which returns this same array when the lag is 0.
        float[] inputDomain = {0, 0.5f, 1};

        // Contrast/Saturation
        mContrast.setContrast(getValueForInput(inSeverity, inputDomain, sContrastInitial, sContrastMid, sContrastTerminal));
        mSaturation.setSaturation(getValueForInput(inSeverity, inputDomain, sSaturationInitial, sSaturationMid, sSaturationTerminal));

        // Bulges
        mBulge1.setScale(getValueForInput(inSeverity, getDomainForLag(sBulge1ScaleLag), sBulge1ScaleInitial, sBulge1ScaleMid, sBulge1ScaleTerminal));
        mBulge2.setScale(getValueForInput(inSeverity, getDomainForLag(sBulge2ScaleLag), sBulge2ScaleInitial, sBulge2ScaleMid, sBulge2ScaleTerminal));
        mBulge1.setRadius(getValueForInput(inSeverity, getDomainForLag(sBulge1RadiusLag), sBulge1RadiusInitial, sBulge1RadiusMid, sBulge1RadiusTerminal));
        mBulge2.setRadius(getValueForInput(inSeverity, getDomainForLag(sBulge2RadiusLag), sBulge2RadiusInitial, sBulge2RadiusMid, sBulge2RadiusTerminal));

        // Blur
        mSpotblur.setBlurSize(getValueWithInitial(sBlurSizeInitial, sBlurSizeTerminal, inSeverity, sBlurSizeLag));
        mSpotblur.setBlurRadius(getValueWithInitial(sBlurRadiusInitial, sBlurRadiusTerminal, inSeverity, sBlurRadiusLag));

        //Scotoma
        mScotomaOverlay.setScaleForScreen(getValueWithInitial(sScotomaScaleInitial, sScotomaScaleTerminal , inSeverity,sScotomaScaleLag));
        mScotomaOverlay.setAlpha(getValueWithInitial(sScotomaAlphaInitial, sScotomaAlphaTerminal, inSeverity,sScotomaAlphaLag));
        // Floaters
        for(int i = 0; i < mFloaters.length; i++)
        {
            // Each floater gets a scale from its index, but all floaters share one alpha.
            GPUImageAlphaNormalBlendFilter floater = mFloaters[i];
            floater.setScaleForScreen(getScaleForFloaterAtIndex(i, inSeverity));
            floater.setAlpha(getAlphaForFloaters(inSeverity));
        }
    }

    /**
     * Alpha shared by every floater: from 0.9 toward 0 with lag 0.25.
     */
    private float getAlphaForFloaters(int inSeverity)
    {
        return getValueWithInitial(sFloaterAlphaInitial, sFloaterAlphaTerminal, inSeverity, sFloaterAlphaLag);
    }

    /**
     * Example: i = 0 gives factor 0, minScale 0.25, maxScale 0.075. For i = 1 to 3 the factor is
     * at least 0.25, so both caps apply: minScale 0.4, maxScale 0.2. These are the values at
     * inputs 0 and 0.5, and the value at input 1 is 0.
     */
    private float getScaleForFloaterAtIndex(int i, int severity)
    {
        float factor = ((float) i) / sNVSFloaterCount;
        float minScale = Math.min(0.4f, 0.25f + factor);
        float maxScale = Math.min(0.2f, 0.075f + factor);
        return getValueForInput(severity, new float[]{0f, 0.5f, 1f}, minScale, maxScale, 0.0f);
    }

    @Override
    protected GPUImageFilter createFilter(Context inContext)
    {
        // One coin flip picks the center, (0.4, 0.3) or (0.6, 0.7), and the matching scotoma
        // drawable.
        boolean onTop = Math.random() > 0.5;

        float centerX = (float) (onTop ? .4 : .6);
        float centerY = (float) (onTop ? .3 : .7);

        mCenter = new PointF(centerX, centerY);
        mContrast = new GPUImageSpotContrastFilter(mCenter);
        mSaturation = new GPUImageSpotSaturationFilter(mCenter);

        mSpotblur = new GPUImageGaussianSpotBlurFilter();
        // The blur center moves 0.1 further from the middle in y, to 0.2 when on top or 0.8 below.
        mSpotblur.setBlurCenter(new PointF(centerX, centerY + (onTop ? -0.1f : 0.1f)));
        mSpotblur.setBlurSize(sBlurSizeInitial);
        mSpotblur.setBlurRadius(sBlurRadiusInitial);
        mSpotblur.setAspectRatio(sBlurAspectRatio);

        PointF p1 = getRandomPointFromCenterWithInnerRadius(sBulge1InnerRadius, sBulge1OuterRadius);
        // Shifts the random point by (mCenter - 0.5) on each axis, for example by (-0.1, -0.2)
        // when on top, so a point near (0.5, 0.5) ends up near mCenter.
        p1.x -= (0.5f - mCenter.x);
        p1.y -= (0.5f - mCenter.y);
        mBulge1 = new GPUImageBulgeDistortionFilter(sBulge1RadiusInitial, sBulge1ScaleInitial, p1);

        PointF p2 = getRandomPointFromCenterWithInnerRadius(sBulge2InnerRadius, sBulge2OuterRadius);
        p2.x -= (0.5f - mCenter.x);
        p2.y -= (0.5f - mCenter.y);
        mBulge2 = new GPUImageBulgeDistortionFilter(sBulge2RadiusInitial, sBulge2ScaleInitial, p2);

        mScotomaOverlay = new GPUImageAlphaNormalBlendFilter(inContext,onTop ? R.drawable.brvoscotomatop : R.drawable.brvoscotomabottom);
        mScotomaOverlay.setCenterPosition(mCenter);
        mScotomaOverlay.setScaleForScreen(sScotomaScaleInitial);
        mScotomaOverlay.setAlpha(sScotomaAlphaInitial);

        // The group applies filters in the order they are added, so the floaters, added last in
        // the loop, are drawn over everything else.
        GPUImageFilterGroup filterGroup = createPeripheralVisionFilter();
        filterGroup.addFilter(mSpotblur);
        filterGroup.addFilter(mContrast);
        filterGroup.addFilter(mSaturation);
        filterGroup.addFilter(mBulge1);
        filterGroup.addFilter(mBulge2);
        filterGroup.addFilter(mScotomaOverlay);

        mFloaters = new GPUImageAlphaNormalBlendFilter[sNVSFloaterCount];
        for(int i = 0; i < mFloaters.length; i++)
        {
            // Radii per index: i = 0 gives 0.45 to 0.45, i = 1 gives 0.3375 to 0.35, i = 2 gives
            // 0.225 to 0.3, and i = 3 gives 0.1125 to 0.3. The max keeps the outer radius at 0.3
            // or above.
            float f = (float) i / sNVSFloaterCount;
            float inRadius = (1.0f - f) * 0.45f;
            float outRadius = Math.max(inRadius + f * 0.05f, 0.3f);

            PointF floaterOffset = getRandomPointFromCenterWithInnerRadius(inRadius, outRadius);
            GPUImageAlphaNormalBlendFilter floater = new GPUImageAlphaNormalBlendFilter(inContext, R.drawable.grayfloater);

            // Built with the severity-0 values; setSeverity overwrites them later.
            floater.setScaleForScreen(getScaleForFloaterAtIndex(i, 0));
            floater.setOffsetPosition(floaterOffset);
            floater.setAlpha(getAlphaForFloaters(0));

            mFloaters[i] = floater;
            filterGroup.addFilter(floater);
        }
        return filterGroup;
    }


    /**
     * Spreads the remaining input range evenly after the lag; lag 0.25 gives {0.25, 0.625, 1}.
     */
    private float [] getDomainForLag(float lag)
    {
        float remainingTime = ((1.0f - lag) / 2.0f);
        float laggedDomainMid = remainingTime + lag;
        float laggedDomainTerminal = 1.0f;

        return new float[] {lag, laggedDomainMid, laggedDomainTerminal};
    }

    @Override
    public void destroy()
    {
        // Null checks let destroy run before createFilter or run twice. Clearing mCenter turns
        // setSeverity back into a no-op.
        super.destroy();
        mCenter = null;

        if(mFloaters != null)
        {
            for(GPUImageAlphaNormalBlendFilter filter : mFloaters)
            {
                if(filter != null)
                {
                    filter.recycleBitmap();
                }
            }
            mFloaters = null;
        }

        if(mScotomaOverlay!=null)
        {
            mScotomaOverlay.recycleBitmap();
            mScotomaOverlay = null;
        }

        mContrast = null;
        mSaturation = null;
        mSpotblur = null;
        mBulge1 = null;
        mBulge2 = null;
    }

    @Override
    public int getDescription() {
        return R.string.sim_NVSBRVO_description;
    }

    /**
     * Returns 0 in place of a drawable resource id, as the other two thumb getters also do.
     */
    @Override
    public int getLeftThumb() {
        return 0;
    }

    @Override
    public int getLeftTitle() {
        return R.string.sim_NVSBRVO_leftTitle;
    }

    @Override
    public int getMiddleThumb() {
        return 0;
    }

    @Override
    public int getMiddleTitle() {
        return R.string.sim_NVSBRVO_middleTitle;
    }

    @Override
    public int getName() {
        return R.string.sim_NVSBRVO_name;
    }

    @Override
    public int getReferences() {
        return R.string.sim_NVSBRVO_references;
    }

    @Override
    public int getRightThumb() {
        return 0;
    }

    @Override
    public int getRightTitle() {
        return R.string.sim_NVSBRVO_rightTitle;
    }

    @Override
    public int getThumb() {
        return R.drawable.nvsbrvolacman;
    }

    /**
     * Returning true opts this simulation into onAccelerometerChange calls, which animate the
     * floaters.
     */
    @Override
    public boolean useAccelerometer() {
        return true;
    }

    @Override
    public void onAccelerometerChange(Context inContext, float inX, float inY, float inZ)
    {
        super.onAccelerometerChange(inContext, inX, inY, inZ);
        applyDefaultFloaterAnimation(inContext, mFloaters, inX, inY, inZ, sNVSAccelerationThreshold, sNVSFloaterAnimationThreshold, sNVSAccelerationSensitivity, sNVSFloaterMovementTime);
    }

    @Override
    public int getDefaultSeverity()
    {
        // Severity used when the simulation starts, on the same scale setSeverity receives.
        return 40;
    }

    @Override
    public boolean hasSlider()
    {
        return false;
    }
}
