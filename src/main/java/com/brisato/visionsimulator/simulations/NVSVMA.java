/*
 * Builds a simulation of spot-centred distortion and a scotoma as a chain of GPU filters, then
 * retunes that chain from one severity value. createFilter picks one random point near the screen
 * centre and hands it to the blur, swirl, bulge and scotoma overlay, so every effect lands on the
 * same spot; it keeps each filter in a field. setSeverity maps the severity through per-effect
 * curves onto those fields, so it does nothing before createFilter has run or after destroy. The
 * remaining getters return resource ids for the descriptive screens.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.graphics.PointF;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageAlphaNormalBlendFilter;
import com.brisato.visionsimulator.filters.GPUImageGaussianSpotBlurFilter;
import com.brisato.visionsimulator.filters.GPUImageSmoothBulgeDistortionFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;

public class NVSVMA extends NVSSimulation {

	/**
	 * Constants are grouped by suffix: Initial values also seed the filters in createFilter, Lag
	 * is passed to getDomainForLag, and Initial, Mid and Terminal form the value array that goes
	 * with that domain to getValueForInput.
	 */
	private static final float	bulge1RadiusInitial	= 0.00f;
	private static final float	bulge1RadiusLag		= 0.28f;
	private static final float	bulge1RadiusMid		= 0.30f;
	private static final float	bulge1RadiusTerminal	= 0.01f;
	private static final float	bulge1ScaleInitial	= 0.00f;
	private static final float	bulge1ScaleLag		= 0.28f;
	private static final float	bulge1ScaleMid		= -0.5f;
	private static final float	bulge1ScaleTerminal	= -0.45f;
	/**
	 * These two bounds go to getRandomPointFromCenterWithInnerRadius to pick the shared effect
	 * point.
	 */
	private static final float	bulge1InnerRadius	= 0.00f;
	private static final float	bulge1OuterRadius	= 0.10f;

	private static final float	blurSizeInitial		= 0.00f;
	private static final float	blurSizeLag			= 0.28f;
	private static final float	blurSizeMid			= 0.70f;
	private static final float	blurSizeTerminal		= 0.00f;
	private static final float	blurRadiusInitial	= 0.00f;
	private static final float	blurRadiusLag		= 0.28f;
	private static final float	blurRadiusMid		= 0.20f;
	private static final float	blurRadiusTerminal	= 0.01f;

	private static final float	swirlRadiusInitial	= 0.00f;
	private static final float	swirlRadiusLag		= 0.28f;
	private static final float	swirlRadiusMid		= 0.25f;
	private static final float	swirlRadiusTerminal	= 0.05f;
	/**
	 * Used only at construction; setSeverity changes the swirl's radius but never its angle.
	 */
	private static final float	swirlAngleInitial	= 0.1f;

	/**
	 * Contrast, saturation and scotoma scale use the two-value getValueWithInitial with a lag
	 * instead of a three-point curve.
	 */
	private static final float	contrastInitial		= 1.00f;
	private static final float	contrastLag			= 0.25f;
	private static final float	contrastTerminal		= 0.70f;
	private static final float	saturationInitial	= 1.00f;
	private static final float	saturationLag		= 0.25f;
	private static final float	saturationTerminal	= 0.70f;

	private static final float	scotomaScaleInitial	= 0.0f;
	private static final float	scotomaScaleLag		= 0.77f;
	private static final float	scotomaScaleTerminal	= 1.0f;

	/**
	 * Kept after createFilter so that setSeverity retunes the same filter instances that sit in
	 * the returned group.
	 */
	private GPUImageSmoothBulgeDistortionFilter		bulge1;
	private GPUImageGaussianSpotBlurFilter			blur;
	private GPUImageSwirlFilter						swirl;
	private GPUImageContrastFilter					contrast;
	private GPUImageSaturationFilter				saturation;
	
	private GPUImageAlphaNormalBlendFilter			scotomaOverlay;

	protected NVSVMA() {
		super(SIM_INDEX_VMA);
	}

	@Override
	protected GPUImageFilter createFilter(Context context) {
		PointF center = getRandomPointFromCenterWithInnerRadius(bulge1InnerRadius, bulge1OuterRadius);
		// The offset changes the PointF that is then handed to every effect below, so they all
		// receive the shifted point.
		center.y -=0.075f;

		blur = new GPUImageGaussianSpotBlurFilter();
		blur.setBlurCenter(center);
		blur.setBlurSize(blurSizeInitial);
		blur.setBlurRadius(blurRadiusInitial);

		swirl = new GPUImageSwirlFilter(swirlRadiusInitial, swirlAngleInitial, center);

		bulge1 = new GPUImageSmoothBulgeDistortionFilter(bulge1RadiusInitial, bulge1ScaleInitial, center);

		contrast = new GPUImageContrastFilter(contrastInitial);
		saturation = new GPUImageSaturationFilter(saturationInitial);

		scotomaOverlay = new GPUImageAlphaNormalBlendFilter(context, R.drawable.vmascotoma);
		scotomaOverlay.setCenterPosition(center);
		scotomaOverlay.setScaleForScreen(scotomaScaleInitial);

		// Effects are appended after the peripheral vision filter, and a GPUImageFilterGroup runs
		// its filters in insertion order, so the scotoma overlay is drawn last, over the distorted
		// and desaturated image.
		GPUImageFilterGroup g = createPeripheralVisionFilter();
		g.addFilter(bulge1);
		g.addFilter(blur);
		g.addFilter(contrast);
		g.addFilter(saturation);
		g.addFilter(swirl);
		g.addFilter(scotomaOverlay);
		return g;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// The overlay's bitmap is recycled explicitly; nulling the field also sends later
		// setSeverity calls into its no-op branch.
		if (scotomaOverlay != null) {
			scotomaOverlay.recycleBitmap();
			scotomaOverlay = null;
		}
		bulge1 = null;
		blur = null;
		contrast = null;
		saturation = null;
		swirl = null;
	}
	
	@Override
	public void setSeverity(int severity) {
		super.setSeverity(severity);
		// scotomaOverlay is null before createFilter and after destroy, and the other filter
		// fields are set and cleared alongside it, so this one check guards them all.
		if (scotomaOverlay != null) {
			// With bulge1ScaleLag 0.28 the domain is {0.28, 0.64, 1.0}, paired with the values
			// {0.00, -0.5, -0.45}.
			bulge1.setScale(getValueForInput(severity, getDomainForLag(bulge1ScaleLag),
					new float[] { bulge1ScaleInitial, bulge1ScaleMid, bulge1ScaleTerminal }));
			bulge1.setRadius(getValueForInput(severity, getDomainForLag(bulge1RadiusLag),
					new float[] { bulge1RadiusInitial, bulge1RadiusMid, bulge1RadiusTerminal }));

			blur.setBlurSize(getValueForInput(severity, getDomainForLag(blurSizeLag), new float[] {
					blurSizeInitial, blurSizeMid, blurSizeTerminal }));
			blur.setBlurRadius(getValueForInput(severity, getDomainForLag(blurRadiusLag),
					new float[] { blurRadiusInitial, blurRadiusMid, blurRadiusTerminal }));

			swirl.setRadius(getValueForInput(severity, getDomainForLag(swirlRadiusLag),
					new float[] { swirlRadiusInitial, swirlRadiusMid, swirlRadiusTerminal}));
			
			contrast.setContrast(getValueWithInitial(contrastInitial, contrastTerminal, severity, contrastLag));
			
			saturation.setSaturation(getValueWithInitial(saturationInitial, saturationTerminal, severity, saturationLag));
			
			scotomaOverlay.setScaleForScreen(getValueWithInitial(scotomaScaleInitial, scotomaScaleTerminal, severity, scotomaScaleLag));
        }
	}
	
	// Three-point domain: the lag, halfway from the lag to 1, and 1.
	private float[] getDomainForLag(float lag) {
		// For lag 0.28 the middle point is 0.28 + (1 - 0.28) / 2 = 0.64, giving {0.28, 0.64, 1.0};
		// a lag of 1 collapses all three points to 1.
		return new float[] { lag, lag + (1.0f - lag) / 2, 1.0f };
	}
	
	@Override
	public int getDescription() {
		return R.string.sim_NVSVMA_description;
	}
	
	@Override
	public int getLeftThumb() {
		return R.drawable.oct_vmt_asymptomatic;
	}
	
	@Override
	public int getLeftTitle() {
	     return R.string.sim_NVSVMA_leftTitle;
	}
	
	@Override
	public int getMiddleThumb() {
		return R.drawable.oct_vmt_macular_hole;
	}
	
	@Override
	public int getMiddleTitle() {
		return R.string.sim_NVSVMA_middleTitle;
	}
	
	@Override
	public int getName() {
		return R.string.sim_NVSVMA_name;
	}

	@Override
	public int getRightThumb() {
		return R.drawable.oct_vmt_vitreomacular_traction;
	}

	@Override
	public int getRightTitle() {
		return R.string.sim_NVSVMA_rightTitle;
	}
	
	@Override
	public int getReferences() {
		return R.string.sim_NVSVMA_references;
	}

	@Override
	public int getDefaultSeverity() {
		// Starting severity reported to callers; the getters around it return only resource ids.
		return 85;
	}

	@Override
	public int getThumb() {
		return R.drawable.nvsvmalacman;
	}
}
