/*
 * Builds a GPU filter chain that warps the image with four bulges, blurs it, draws a scotoma image
 * over it and then five floater images, and retunes all of them from a severity value.
 * createFilter must run first: it picks the random positions and assigns every filter field.
 * setSeverity only touches those fields while center is non-null. destroy calls recycleBitmap on
 * the overlays and clears the fields, so later setSeverity calls change nothing until createFilter
 * runs again. Accelerometer readings go, with the floater array, to the superclass's shared
 * floater animation.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.graphics.PointF;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageAlphaNormalBlendFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;

public class NVSDME extends NVSSimulation {

    private GPUImageBulgeDistortionFilter bulge1;
    private GPUImageBulgeDistortionFilter bulge2;
    private GPUImageBulgeDistortionFilter bulge3;
    private GPUImageBulgeDistortionFilter bulge4;
    private GPUImageGaussianBlurFilter blur;
    /**
     * Floater overlays, added last to the chain; each is built with zero scale and zero alpha, so
     * none shows until setSeverity sizes them.
     */
    private GPUImageAlphaNormalBlendFilter[] mFloaters;
    private GPUImageAlphaNormalBlendFilter scotomaOverlay;

    /**
     * Random start point of the scotoma, kept fixed for the life of the filter; setSeverity
     * recomputes scotomaCenter from it on every call, so the two must stay separate objects.
     */
    private PointF center;
    private PointF scotomaCenter;

    /**
     * Also sets which floaters get hard edges and their alpha ramp, since both divide the index by
     * the floater count.
     */
    private static final int NVSFloaterCount = 5;
    private static final float scotomaCenterInnerRadius = 0.05f;
    private static final float scotomaCenterOuterRadius = 0.15f;

    private static final float bulge1InnerRadius = 0.25f;
    private static final float bulge1OuterRadius = 0.3f;
    private static final float bulge1ScaleInitial = 0.2f;
    /**
     * Each lag becomes the first domain point through getDomainForLag; a lag of 0 gives the domain
     * {0, 0.5, 1}.
     */
    private static final float bulge1ScaleLag = 0.0f;
    private static final float bulge1ScaleMid = 0.3f;
    private static final float bulge1ScaleTerminal = 0.05f;
    private static final float bulge1RadiusInitial = 0.15f;
    private static final float bulge1RadiusLag = 0.0f;
    private static final float bulge1RadiusMid = 0.2f;
    private static final float bulge1RadiusTerminal = 0.1f;

    private static final float bulge2InnerRadius = 0.2f;
    private static final float bulge2OuterRadius = 0.3f;
    /**
     * Bulge 2's scale values {0.0, 0.5, 0.2} are paired with the domain {0.3, 0.65, 1} built from
     * its 0.3 lag.
     */
    private static final float bulge2ScaleInitial = 0.0f;
    private static final float bulge2ScaleLag = 0.3f;
    private static final float bulge2ScaleMid = 0.5f;
    private static final float bulge2ScaleTerminal = 0.2f;
    private static final float bulge2RadiusInitial = 0.1f;
    private static final float bulge2RadiusLag = 0.0f;
    private static final float bulge2RadiusMid = 0.2f;
    private static final float bulge2RadiusTerminal = 0.1f;

    private static final float bulge3InnerRadius = 0.1f;
    private static final float bulge3OuterRadius = 0.2f;
    private static final float bulge3ScaleInitial = 0.0f;
    private static final float bulge3ScaleLag = 0.45f;
    private static final float bulge3ScaleMid = 0.45f;
    private static final float bulge3ScaleTerminal = 0.25f;
    private static final float bulge3RadiusInitial = 0.15f;
    private static final float bulge3RadiusLag = 0.0f;
    private static final float bulge3RadiusMid = 0.2f;
    private static final float bulge3RadiusTerminal = 0.15f;

    private static final float bulge4InnerRadius = 0.0f;
    private static final float bulge4OuterRadius = 0.1f;
    private static final float bulge4ScaleInitial = 0.0f;
    private static final float bulge4ScaleLag = 0.6f;
    private static final float bulge4ScaleMid = 0.3f;
    private static final float bulge4ScaleTerminal = 0.05f;
    private static final float bulge4RadiusInitial = 0.1f;
    private static final float bulge4RadiusLag = 0.0f;
    private static final float bulge4RadiusMid = 0.15f;
    private static final float bulge4RadiusTerminal = 0.1f;

    /**
     * Used both as the blur's starting size at construction and as the initial value in
     * setSeverity.
     */
    private static final float blurSizeInitial = 0.5f;
    private static final float blurSizeLag = 0.0f;
    private static final float blurSizeTerminal = 1.0f;

    /**
     * Scale 0 at construction, so the scotoma overlay starts hidden.
     */
    private static final float scotomaScaleInitial = 0.0f;
    private static final float scotomaScaleMiddle = 0.95f;
    private static final float scotomaScaleTerminal = 1.0f;

    /**
     * These four values are passed unchanged to applyDefaultFloaterAnimation.
     */
    private static final float NVSAccelerationThreshold = 0.001f;
    private static final float NVSAccelerationSensitivity = 1000.0f;
    private static final float NVSFloaterAnimationThreshold = 25.0f;
    private static final int NVSFloaterMovementTime = 250;

    NVSDME() {
        super(SIM_INDEX_DME);
    }

    @Override
    protected GPUImageFilter createFilter(Context context) {
        // The scotoma's start point is drawn between radius 0.05 and 0.15.
        center = getRandomPointFromCenterWithInnerRadius(scotomaCenterInnerRadius, scotomaCenterOuterRadius);

        blur = new GPUImageGaussianBlurFilter(blurSizeInitial);

        // Each bulge gets its own random point between its inner and outer radius. Only radius and
        // scale change later, so the bulge positions stay where they are first placed.
        bulge1 = new GPUImageBulgeDistortionFilter(
                bulge1RadiusInitial, bulge1ScaleInitial, getRandomPointFromCenterWithInnerRadius(bulge1InnerRadius, bulge1OuterRadius));
        bulge2 = new GPUImageBulgeDistortionFilter(
                bulge2RadiusInitial, bulge2ScaleInitial, getRandomPointFromCenterWithInnerRadius(bulge2InnerRadius, bulge2OuterRadius));
        bulge3 = new GPUImageBulgeDistortionFilter(
                bulge3RadiusInitial, bulge3ScaleInitial, getRandomPointFromCenterWithInnerRadius(bulge3InnerRadius, bulge3OuterRadius));
        bulge4 = new GPUImageBulgeDistortionFilter(
                bulge4RadiusInitial, bulge4ScaleInitial, getRandomPointFromCenterWithInnerRadius(bulge4InnerRadius, bulge4OuterRadius));

        scotomaOverlay = new GPUImageAlphaNormalBlendFilter(context, R.drawable.scotoma);
        // Copy of center, so that setSeverity can move scotomaCenter while center keeps the
        // severity-0 position.
        scotomaCenter = new PointF(center.x, center.y);
        scotomaOverlay.setCenterPosition(scotomaCenter);
        scotomaOverlay.setScaleForScreen(scotomaScaleInitial);

        // GPUImageFilterGroup runs filters in the order they are added: the superclass's
        // peripheral group, then the bulges, the blur, the scotoma and the floaters. The scotoma
        // and the floaters are therefore drawn after the blur and are not blurred by it.
        final GPUImageFilterGroup filterGroup = createPeripheralVisionFilter();
        filterGroup.addFilter(bulge1);
        filterGroup.addFilter(bulge2);
        filterGroup.addFilter(bulge3);
        filterGroup.addFilter(bulge4);
        filterGroup.addFilter(blur);
        filterGroup.addFilter(scotomaOverlay);

        mFloaters = new GPUImageAlphaNormalBlendFilter[NVSFloaterCount];
        for (int i = 0; i < NVSFloaterCount; i++) {
            float innerRadius = 0.2f;
            float outerRadius = 0.55f;
            PointF randomPoint = getRandomPointFromCenterWithInnerRadius(innerRadius, outerRadius);
            // i / 5 > 0.75 holds only for i = 4 (0.8), so exactly one of the five floaters is
            // hard-edged; i = 3 gives 0.6.
            boolean withHardEdges = (i / (float) (NVSFloaterCount)) > 0.75f;

            mFloaters[i] = new GPUImageAlphaNormalBlendFilter(context, getRandomFloaterImageWithHardEdges(withHardEdges));
            mFloaters[i].setScaleForScreen(0);
            mFloaters[i].setOffsetPosition(randomPoint);
            mFloaters[i].setAlpha(0f);
            filterGroup.addFilter(mFloaters[i]);
        }

        return filterGroup;
    }

    /**
     * Severity 100 gives an offset of 1.0, so the scale is 0.24 × 1.0638^i: about 0.24 for i = 0
     * and about 0.307 for i = 4. Any severity of 76 or below makes the product zero or negative,
     * which is clamped to 0, so the floaters stay invisible there.
     */
    private float getScaleForFloaterAtIndex(int i, int severity) {
        float offset = severity / 100.0f;
        float scaleGrowthPerIndex = 1.063829787f; // Science magic constant!
        return Math.max(0, (offset - 0.76f) * (float) Math.pow(scaleGrowthPerIndex, i));
    }

    /**
     * Reads mFloaters.length, so it is valid only after createFilter. For the five floaters, i = 0
     * gives percentage 0.2 and a base of 0.49, and i = 4 gives 1.0 and a base of 1.45. The base is
     * the terminal value passed to getValueWithInitial, with an initial value of 0 and a lag of
     * 0.25.
     */
    private float getAlphaForFloaterAtIndex(int i, int severity) {
        float percentage = (i + 1.0f) / mFloaters.length;
        float alphaBase = (float) (percentage * percentage + 0.45);
        return getValueWithInitial(0, alphaBase, severity, 0.25f);
    }

    @Override
    public void destroy() {
        super.destroy();
        scotomaCenter = null;
        center = null;

        // The null checks let destroy run before createFilter or twice. The per-entry check covers
        // an array that was allocated but not completely filled.
        if (mFloaters != null) {
            for (GPUImageAlphaNormalBlendFilter floater : mFloaters) {
                if (floater != null) {
                    floater.recycleBitmap();
                }
            }

            mFloaters = null;
        }

        if (scotomaOverlay != null) {
            scotomaOverlay.recycleBitmap();
            scotomaOverlay = null;
        }

        blur = null;
        bulge1 = null;
        bulge2 = null;
        bulge3 = null;
        bulge4 = null;
    }

    @Override
    public void setSeverity(int severity) {
        super.setSeverity(severity);

        // center is non-null only between createFilter and destroy, and all the filter fields are
        // assigned and cleared together with it, so this single check guards every dereference
        // below.
        if (center != null) {

            // Bulge 1 (lag 0) maps {0, 0.5, 1} to {0.2, 0.3, 0.05}. Bulge 3 and bulge 4 start
            // later, on the domains {0.45, 0.725, 1} and {0.6, 0.8, 1}.
            bulge1.setScale(getValueForInput(severity, getDomainForLag(bulge1ScaleLag), new float[]{bulge1ScaleInitial, bulge1ScaleMid, bulge1ScaleTerminal}));
            bulge2.setScale(getValueForInput(severity, getDomainForLag(bulge2ScaleLag), new float[]{bulge2ScaleInitial, bulge2ScaleMid, bulge2ScaleTerminal}));
            bulge3.setScale(getValueForInput(severity, getDomainForLag(bulge3ScaleLag), new float[]{bulge3ScaleInitial, bulge3ScaleMid, bulge3ScaleTerminal}));
            bulge4.setScale(getValueForInput(severity, getDomainForLag(bulge4ScaleLag), new float[]{bulge4ScaleInitial, bulge4ScaleMid, bulge4ScaleTerminal}));

            // Every radius lag is 0, so all four radii use the domain {0, 0.5, 1}.
            bulge1.setRadius(getValueForInput(severity, getDomainForLag(bulge1RadiusLag), new float[]{bulge1RadiusInitial, bulge1RadiusMid, bulge1RadiusTerminal}));
            bulge2.setRadius(getValueForInput(severity, getDomainForLag(bulge2RadiusLag), new float[]{bulge2RadiusInitial, bulge2RadiusMid, bulge2RadiusTerminal}));
            bulge3.setRadius(getValueForInput(severity, getDomainForLag(bulge3RadiusLag), new float[]{bulge3RadiusInitial, bulge3RadiusMid, bulge3RadiusTerminal}));
            bulge4.setRadius(getValueForInput(severity, getDomainForLag(bulge4RadiusLag), new float[]{bulge4RadiusInitial, bulge4RadiusMid, bulge4RadiusTerminal}));

            blur.setBlurSize(getValueWithInitial(blurSizeInitial, blurSizeTerminal, severity, blurSizeLag));

            // The scotoma scale uses a fixed domain equal to the lag-0 domain, reaching 0.95 at
            // the midpoint.
            scotomaOverlay.setScaleForScreen(getValueForInput(severity, new float[]{0.0f, 0.5f, 1.0f},
                    new float[]{scotomaScaleInitial, scotomaScaleMiddle, scotomaScaleTerminal}));
            // Moves the scotoma in a straight line from center (severity 0) to (0.5, 0.5)
            // (severity 100). For example, center (0.3, 0.6) at severity 40 gives (0.38, 0.56).
            scotomaCenter.x = center.x + (0.5f - center.x) * (severity / 100.0f);
            scotomaCenter.y = center.y + (0.5f - center.y) * (severity / 100.0f);
            scotomaOverlay.setCenterPosition(scotomaCenter);

            for (int i = 0; i < mFloaters.length; i++) {
                GPUImageAlphaNormalBlendFilter floater = mFloaters[i];
                floater.setScaleForScreen(getScaleForFloaterAtIndex(i, severity));
                floater.setAlpha(getAlphaForFloaterAtIndex(i, severity));
            }
        }
    }

    @Override
    public void onAccelerometerChange(Context context, float ax, float ay, float az) {
        super.onAccelerometerChange(context, ax, ay, az);
        applyDefaultFloaterAnimation(context, mFloaters, ax, ay, az,
                NVSAccelerationThreshold, NVSFloaterAnimationThreshold,
                NVSAccelerationSensitivity, NVSFloaterMovementTime);
    }

    /**
     * This builds a three-point input domain from a lag, its middle point halfway between lag and
     * 1. Lag 0 gives {0, 0.5, 1}, and lag 0.3 gives {0.3, 0.65, 1}.
     */
    private float[] getDomainForLag(float lag) {
        return new float[]{lag, lag + (1.0f - lag) / 2.0f, 1.0f};
    }

    @Override
    public int getDefaultSeverity() {
        // At 40, every floater's scale is clamped to 0, and the scotoma sits 40% of the way to the
        // middle.
        return 40;
    }

    @Override
    public int getDescription() {
        return R.string.sim_NVSDME_description;
    }

    @Override
    public int getLeftThumb() {
        // The left, middle and right thumbnails use the mild, moderate and severe drawables.
        return R.drawable.oct_dme_mild;
    }

    @Override
    public int getLeftTitle() {
        return R.string.sim_NVSDME_leftTitle;
    }

    @Override
    public int getMiddleThumb() {
        return R.drawable.oct_dme_moderate;
    }

    @Override
    public int getMiddleTitle() {
        return R.string.sim_NVSDME_middleTitle;
    }

    @Override
    public int getName() {
        return R.string.sim_NVSDME_name;
    }

    @Override
    public int getReferences() {
        return R.string.sim_NVSDME_references;
    }

    @Override
    public int getRightThumb() {
        return R.drawable.oct_dme_severe;
    }

    @Override
    public int getRightTitle() {
        return R.string.sim_NVSDME_rightTitle;
    }

    @Override
    public int getThumb() {
        return R.drawable.nvsdmelacman;
    }

    @Override
    public boolean useAccelerometer() {
        // Opts into accelerometer input, which onAccelerometerChange passes to the floater
        // animation.
        return true;
    }
}
