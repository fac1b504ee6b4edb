/*
 * Builds a GPUImage filter chain for a simulated vision effect and retunes it from a severity
 * percentage. createFilter picks random centers and creates blur, contrast, saturation, two bulge
 * distortions, two image overlays and fourteen floater overlays. It appends them in that order to
 * the group from createPeripheralVisionFilter, filling fields that setSeverity, destroy and
 * onAccelerometerChange share. setSeverity retunes only after createFilter has set center, and
 * destroy recycles overlay bitmaps and clears center, so later setSeverity calls stop after the
 * superclass call. Accelerometer readings move the floaters through the inherited floater
 * animation.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.graphics.PointF;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageAlphaNormalBlendFilter;
import com.brisato.visionsimulator.filters.GPUImageGaussianSpotBlurFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class NVSCRVO extends NVSSimulation {

    /**
     * Passed unchanged to applyDefaultFloaterAnimation on every accelerometer reading.
     */
    private static final int NVSFloaterMovementTime = 250;
    private static final float NVSAccelerationThreshold = .001f;
    private static final float NVSFloaterAnimationThreshold = 25f;
    private static final float NVSAccelerationSensitivity = 1000f;

    /**
     * Length of mFloaters, and also the divisor that spreads each floater's ring radius, scale and
     * alpha by its index.
     */
    private static final int NVSFloaterCount = 14;

    /**
     * setSeverity passes the blur and scotoma constants to getValueWithInitial as initial value,
     * terminal value and lag; the Initial values also seed the filters in createFilter before any
     * setSeverity call.
     */
    private static final float blurSizeInitial = 1.5f;
    private static final float blurRadiusInitial = .45f;
    private static final float blurSizeTerminal = .3f;
    private static final float blurSizeLag = 0f;
    private static final float blurAspectRatio = 1.3f;
    
    private static final float scotomaScaleInitial = 1f;
    private static final float scotomaScaleTerminal = 0.8f;
    private static final float scotomaScaleLag = 0f;
    private static final float scotomaAlphaInitial = 1f;
    private static final float scotomaAlphaTerminal = 0.8f;
    private static final float scotomaAlphaLag = 0f;

    private static final float outerScotomaAlphaInitial = 1f;
    private static final float outerScotomaAlphaTerminal = 0f;
    private static final float outerScotomaAlphaLag = 0f;


    /**
     * Each Initial, Mid and Terminal triple is the three-point range that setSeverity pairs with
     * the domain {0, 0.5, 1}.
     */
    private static final float contrastInitial = 0.7f;
    private static final float contrastMid = 0.9f;
    private static final float contrastTerminal = 1;

    private static final float saturationInitial = 0.8f;
    private static final float saturationMid = 0.9f;
    private static final float saturationTerminal = 1;

    /**
     * setSeverity pairs each bulge triple with getDomainForLag(lag); with lag 0 that domain is {0,
     * 0.5, 1}.
     */
    private static final float bulge1RadiusInitial = .3f;
    private static final float bulge1RadiusMid = .15f;
    private static final float bulge1RadiusTerminal = 0;
    private static final float bulge1RadiusLag = 0;

    private static final float bulge2RadiusInitial = .25f;
    private static final float bulge2RadiusMid = .2f;
    private static final float bulge2RadiusTerminal = 0;
    private static final float bulge2RadiusLag = 0;

    private static final float bulge1ScaleInitial = .2f;
    private static final float bulge1ScaleMid = .15f;
    private static final float bulge1ScaleTerminal = 0;
    private static final float bulge1ScaleLag = 0;

    private static final float bulge2ScaleInitial = .3f;
    private static final float bulge2ScaleMid = 0;
    private static final float bulge2ScaleTerminal = 0;
    /**
     * A lag of 0.3 shifts bulge2's scale domain to {0.3, 0.65, 1}.
     */
    private static final float bulge2ScaleLag = .3f;

    /**
     * Passed as the inner and outer radius to getRandomPointFromCenterWithInnerRadius when each
     * bulge's position is chosen.
     */
    private static final float bulge1InnerRadius = 0;
    private static final float bulge1OuterRadius = .05f;
    private static final float bulge2InnerRadius = .05f;
    private static final float bulge2OuterRadius = .1f;

    /**
     * center holds bulge1's chosen point and also tells setSeverity whether the filters exist;
     * scotomaCenter is a separate point that setSeverity moves.
     */
    private PointF center, scotomaCenter;


    @Override
    protected GPUImageFilter createFilter(Context context) {

        contrast = new GPUImageContrastFilter(contrastInitial);
        saturation = new GPUImageSaturationFilter(saturationInitial);

        spotBlur = new GPUImageGaussianSpotBlurFilter();
        spotBlur.setBlurSize(blurSizeInitial);
        spotBlur.setBlurRadius(blurRadiusInitial);
        spotBlur.setAspectRatio(blurAspectRatio);
        
        PointF bulge1Center = getRandomPointFromCenterWithInnerRadius(bulge1InnerRadius, bulge1OuterRadius);
        bulge1 = new GPUImageBulgeDistortionFilter(bulge1RadiusInitial, bulge1ScaleInitial, bulge1Center);
        PointF randomPoint = getRandomPointFromCenterWithInnerRadius(bulge2InnerRadius, bulge2OuterRadius);
        bulge2 = new GPUImageBulgeDistortionFilter(bulge2RadiusInitial, bulge2ScaleInitial, randomPoint);

        center = bulge1Center;
        // A new PointF rather than center itself, so the severity shift written into scotomaCenter
        // never alters center, which is the same object handed to bulge1.
        scotomaCenter = new PointF(center.x, center.y);
        
        scotomaOverlay = new GPUImageAlphaNormalBlendFilter(context, R.drawable.crvoscotomainner);
        scotomaOverlay.setCenterPosition(scotomaCenter);
        scotomaOverlay.setScaleForScreen(scotomaScaleInitial);
        scotomaOverlay.setAlpha(scotomaAlphaInitial);

        outerScotomaOverlay = new GPUImageAlphaNormalBlendFilter(context, R.drawable.crvoscotomaischemic);
        outerScotomaOverlay.useScaleCenterCrop();
        outerScotomaOverlay.setAlpha(outerScotomaAlphaInitial);

        // A filter group runs its filters in the order they are added, so the floaters appended in
        // the loop below come after both scotoma overlays.
        GPUImageFilterGroup gp = createPeripheralVisionFilter();
        gp.addFilter(spotBlur);
        gp.addFilter(contrast);
        gp.addFilter(saturation);
        gp.addFilter(bulge1);
        gp.addFilter(bulge2);
        gp.addFilter(scotomaOverlay);
        gp.addFilter(outerScotomaOverlay);

        mFloaters = new GPUImageAlphaNormalBlendFilter[NVSFloaterCount];
        // Each floater's offset comes from a ring that shrinks as the index rises: i=0 gives cProg
        // 0 and radii 0.45 to 0.45, i=7 gives 0.225 to 0.25, and i=13 gives about 0.032 to 0.079.
        for (int i = 0; i < NVSFloaterCount; i++) {
            float cProg = i/(float)NVSFloaterCount;
            float cInR = (1f-cProg)*0.45f;
            float cOutR = cInR+0.05f*cProg;
            randomPoint = getRandomPointFromCenterWithInnerRadius(cInR, cOutR);
            mFloaters[i] = new GPUImageAlphaNormalBlendFilter(context, R.drawable.grayfloater);
            // Scale and alpha start at severity 0 here; setSeverity overwrites both later.
            mFloaters[i].setScaleForScreen(getScaleForFloaterAtIndex(i, 0));
            mFloaters[i].setOffsetPosition(randomPoint);
            mFloaters[i].setAlpha(getAlphaForFloaterAtIndex(i, 0));
            gp.addFilter(mFloaters[i]);
        }

        return gp;
    }

    @Override
    public void destroy() {
        super.destroy();

        // With center cleared, later setSeverity calls stop after the superclass call.
        center = null;

        // Each overlay bitmap is recycled before its reference is dropped; the null checks skip
        // filters that were never created or were already cleared.
        if(mFloaters != null) {
            for (GPUImageAlphaNormalBlendFilter f : mFloaters) {
                if(f != null) {
                    f.recycleBitmap();
                }
            }
            mFloaters = null;
        }
        if(scotomaOverlay != null) {
            scotomaOverlay.recycleBitmap();
        }
        scotomaOverlay = null;

        if(outerScotomaOverlay != null) {
            outerScotomaOverlay.recycleBitmap();
        }
        outerScotomaOverlay = null;

        contrast = null;
        saturation = null;
        spotBlur = null;
        bulge1 = null;
        bulge2 = null;
    }

    @Override
    public void onAccelerometerChange(Context context, float x, float y, float z) {
        super.onAccelerometerChange(context, x, y, z);
        // Forwards the raw reading with this class's floater constants; the inherited
        // applyDefaultFloaterAnimation does the actual movement.
        applyDefaultFloaterAnimation(context,
                mFloaters,
                x, y, z,
                NVSAccelerationThreshold,
                NVSFloaterAnimationThreshold,
                NVSAccelerationSensitivity,
                NVSFloaterMovementTime);
    }

    /**
     * Indexes 10 to 13 use the two-point domain {0, 0.4}: index 12 gives cProg 12/14+0.2 ≈ 1.06,
     * capped to 0.8, so its range is {0.8, 0}. Lower indexes use {0, 0.5, 1}: index 3 gives cProg
     * ≈ 0.214 and range {0.3, 0.25, 0}, and index 0 gives {0.1, 0.075, 0}.
     */
    private float getScaleForFloaterAtIndex(int index, int severity) {
        float cProg;

        if(index > 9) {
            cProg = (index/(float)NVSFloaterCount)+0.2f;
            float[] range = {Math.min(0.8f, cProg), 0};
            return getValueForInput(severity, new float[] {0, 0.4f} , range);
        }
        cProg = index/(float)NVSFloaterCount;
        float[] range = { Math.min(0.3f, cProg+0.1f), Math.min(0.25f, cProg+0.075f), 0};
        return getValueForInput(severity, new float[] {0, 0.5f, 1} , range);
    }

    /**
     * The initial value grows with the index: index 0 gives 1/14+0.5 ≈ 0.571 and index 13 gives
     * 1.5. Every floater shares terminal 0 and lag 0.25.
     */
    private float getAlphaForFloaterAtIndex(int index, int severity) {
        float cProg = (index+1)/(float)NVSFloaterCount;
        return getValueWithInitial(cProg+.5f, 0, severity, 0.25f);
    }

    @Override
    public void setSeverity(int percentage) {
        super.setSeverity(percentage);
        if(center == null) return;

        // Integer division halves the input, so 55 becomes 27, and a percentage of 100 reaches the
        // curves below as 50.
        int effectiveSeverity = percentage / 2;
        contrast.setContrast(getValueForInput(effectiveSeverity, new float[]{0,0.5f,1}, new float[]{contrastInitial,contrastMid,contrastTerminal}));
        saturation.setSaturation(getValueForInput(effectiveSeverity, new float[]{0,0.5f,1}, new float[]{saturationInitial,saturationMid,saturationTerminal}));

        bulge1.setScale(getValueForInput(effectiveSeverity, getDomainForLag(bulge1ScaleLag), new float[]{bulge1ScaleInitial, bulge1ScaleMid, bulge1ScaleTerminal}));
        bulge2.setScale(getValueForInput(effectiveSeverity, getDomainForLag(bulge2ScaleLag), new float[]{bulge2ScaleInitial, bulge2ScaleMid, bulge2ScaleTerminal}));

        bulge1.setRadius(getValueForInput(effectiveSeverity, getDomainForLag(bulge1RadiusLag), new float[]{bulge1RadiusInitial, bulge1RadiusMid, bulge1RadiusTerminal}));
        bulge2.setRadius(getValueForInput(effectiveSeverity, getDomainForLag(bulge2RadiusLag), new float[]{bulge2RadiusInitial, bulge2RadiusMid, bulge2RadiusTerminal}));

        spotBlur.setBlurSize(getValueWithInitial(blurSizeInitial, blurSizeTerminal, effectiveSeverity, blurSizeLag));

        scotomaOverlay.setScaleForScreen(getValueWithInitial(scotomaScaleInitial, scotomaScaleTerminal, effectiveSeverity, scotomaScaleLag));
        scotomaOverlay.setAlpha(getValueWithInitial(scotomaAlphaInitial, scotomaAlphaTerminal, effectiveSeverity, scotomaAlphaLag));

        // Moves the scotoma from bulge1's point toward (0.5, 0.5) by effectiveSeverity percent: at
        // 27, an x of 0.52 becomes 0.52 - 0.02*0.27 ≈ 0.5146, and at 50 it sits halfway.
        scotomaCenter.x = center.x+(0.5f-center.x)*(effectiveSeverity/100f);
        scotomaCenter.y = center.y+(0.5f-center.y)*(effectiveSeverity/100f);
        scotomaOverlay.setCenterPosition(scotomaCenter);

        outerScotomaOverlay.setAlpha(getValueWithInitial(outerScotomaAlphaInitial, outerScotomaAlphaTerminal, effectiveSeverity, outerScotomaAlphaLag));

        // Floaters get effectiveSeverity*2 rather than percentage, so an odd input such as 55
        // reaches them as 54.
        for (int i = 0; i < mFloaters.length; i++) {
            GPUImageAlphaNormalBlendFilter cFloater = mFloaters[i];
            cFloater.setScaleForScreen(getScaleForFloaterAtIndex(i, effectiveSeverity * 2));
            cFloater.setAlpha(getAlphaForFloaterAtIndex(i, effectiveSeverity * 2));
        }

    }

    /**
     * Builds a domain that starts at lag and puts its midpoint halfway between lag and 1: lag 0
     * gives {0, 0.5, 1} and lag 0.3 gives {0.3, 0.65, 1}.
     */
    private float[] getDomainForLag(float lag) {
        return new float[] {lag, (1-lag)/2+lag, 1};
    }

    @Override
    public boolean hasSlider() {
        return false;
    }

    /**
     * Filter stages that createFilter fills, setSeverity retunes and destroy clears; all are null
     * before createFilter runs.
     */
    private GPUImageContrastFilter contrast;
    private GPUImageBulgeDistortionFilter bulge1;
    private GPUImageBulgeDistortionFilter bulge2;
    private GPUImageAlphaNormalBlendFilter scotomaOverlay;
    private GPUImageAlphaNormalBlendFilter outerScotomaOverlay;
    private GPUImageAlphaNormalBlendFilter[] mFloaters;
    private GPUImageGaussianSpotBlurFilter spotBlur;
    private GPUImageSaturationFilter saturation;

    /**
     * Package-private constructor that passes SIM_INDEX_CRVO to the superclass.
     */
    NVSCRVO() {
        super(SIM_INDEX_CRVO);
    }




    /**
     * Passed to setSeverity, 55 becomes an effectiveSeverity of 27.
     */
    @Override
    public int getDefaultSeverity() {
        return 55;
    }





    @Override
    public int getDescription() {
        return R.string.sim_NVSCRVO_description;
    }

    @Override
    public int getLeftThumb() {
        return 0;
    }

    @Override
    public int getLeftTitle() {
        return R.string.sim_NVSCRVO_leftTitle;
    }

    @Override
    public int getMiddleThumb() {
        return 0;
    }

    @Override
    public int getMiddleTitle() {
        return R.string.sim_NVSCRVO_middleTitle;
    }

    @Override
    public int getName() {
        return R.string.sim_NVSCRVO_name;
    }

    @Override
    public int getReferences() {
        return R.string.sim_NVSCRVO_references;
    }

    @Override
    public int getRightThumb() {
        return 0;
    }

    @Override
    public int getRightTitle() {
        return R.string.sim_NVSCRVO_rightTitle;
    }

    @Override
    public int getThumb() {
        return R.drawable.nvscrvolacman;
    }

    @Override
    public boolean useAccelerometer() {
        return true;
    }

}
