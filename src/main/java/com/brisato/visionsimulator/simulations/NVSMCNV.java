/*
 * Builds and drives a GPU filter chain: a peripheral blur, four bulge distortions placed around a
 * random point near the image middle, a whole-image blur, contrast and saturation reductions, and
 * a scotoma image overlay. The base class getFilter calls createFilter, which builds the chain and
 * picks the point, and then calls setSeverity. setSeverity maps the 0–100 severity onto each
 * filter parameter through getValueWithInitial and slides the overlay toward the middle. destroy
 * drops every filter reference, so the next getFilter rebuilds the chain around a new random
 * point.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.graphics.PointF;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageAlphaNormalBlendFilter;
import com.brisato.visionsimulator.filters.GPUImageGaussianSelectiveBlurFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class NVSMCNV extends NVSSimulation {
  // Filters
	private GPUImageBulgeDistortionFilter bulge1;
	private GPUImageBulgeDistortionFilter bulge2;
	private GPUImageBulgeDistortionFilter bulge3;
	private GPUImageBulgeDistortionFilter bulge4;
	private GPUImageGaussianBlurFilter blur;
	private GPUImageContrastFilter contrast;
	private GPUImageSaturationFilter saturation;
	private GPUImageAlphaNormalBlendFilter scotomaOverlay;

	private GPUImageGaussianSelectiveBlurFilter peripheralBlur;

	/**
	 * Each parameter has an Initial value at severity 0, a Terminal value at severity 100 and a
	 * Lag; severities up to lag*100 keep the Initial value. With contrast lag 0.25 at severity 50,
	 * alpha = (1/0.75)*(0.5-1)+1 = 1/3, so contrast = 1 + (0.7-1)/3 = 0.9.
	 */
	private static final float blurSizeInitial = 0.0f;
	private static final float contrastInitial = 1.0f;
	private static final float saturationInitial = 1.0f;
	private static final float scotomaScaleInitial = 0.0f;
	private static final float saturationTerminal = 0.70f;
	private static final float saturationLag = 0.25f;
	private static final float contrastTerminal = 0.70f;
	private static final float contrastLag = 0.25f;
	private static final float scotomaScaleTerminal = 1.0f;
	private static final float scotomaScaleLag = 0.20f;
	private static final float blurSizeTerminal = 1.0f;
	private static final float blurSizeLag = 0.5f;
	private static final float bulge1ScaleInitial =  0.10f;
	private static final float bulge2ScaleInitial =  -0.20f;
	private static final float bulge3ScaleInitial =  0.20f;
	private static final float bulge4ScaleInitial =  -0.10f;
	private static final float bulge1ScaleTerminal =  0.0f;
	private static final float bulge2ScaleTerminal =  0.0f;
	private static final float bulge3ScaleTerminal =  0.0f;
	private static final float bulge4ScaleTerminal =  0.0f;
	/**
	 * A lag of zero makes the change linear in severity: bulge1 scale at severity 50 is 0.10 +
	 * 0.5*(0-0.10) = 0.05, and it reaches 0 at 100, so the distortions fade as severity rises.
	 */
	private static final float bulge1ScaleLag =  0.0f;
	private static final float bulge2ScaleLag =  0.0f;
	private static final float bulge3ScaleLag =  0.0f;
	private static final float bulge4ScaleLag =  0.0f;
	private static final float bulge1RadiusInitial =  0.10f;
	private static final float bulge2RadiusInitial =  0.10f;
	private static final float bulge3RadiusInitial =  0.10f;
	private static final float bulge4RadiusInitial =  0.20f;
	/**
	 * Only bulge2 and bulge4 have their radius changed by setSeverity; bulge1 and bulge3 keep
	 * their initial radius.
	 */
	private static final float bulge2RadiusTerminal =  0.0f;
	private static final float bulge4RadiusTerminal =  0.0f;
	private static final float bulge2RadiusLag =  0.0f;
	private static final float bulge4RadiusLag =  0.0f;

	/**
	 * Ring radii in normalized 0–1 image coordinates around (0.5, 0.5), so the random center lies
	 * 0.05 to 0.10 from the image middle.
	 */
	private static final float centerInnerRadius = 0.05f;
	private static final float centerOuterRadius = 0.10f;
	private static final float bulgesCenterOffset = 0.05f;

	public static final float peripheralBlurAspectRatioInitial = 1.0f;
	private static final float peripheralBlurExcludeBlurSizeInitial = 0.2f;
	private static final float peripheralBlurBlurSizeInitial = 2.0f;
	private static final float peripheralBlurExcludeCircleRadiusInitial = 0.3f;

	/**
	 * Set by createFilter and cleared by destroy, so it is non-null only while the filter fields
	 * exist.
	 */
	private PointF center;
	/**
	 * A separate point, so moving the scotoma leaves center as the fixed start of its path.
	 */
	private PointF scotomaCenter;

	NVSMCNV() {
		super(SIM_INDEX_CNV);
	}

	@Override
	protected GPUImageFilter createFilter(Context context) {
		// A new random center is picked each time the chain is rebuilt after destroy.
		center = getRandomPointFromCenterWithInnerRadius(centerInnerRadius,
				centerOuterRadius);

		peripheralBlur = new GPUImageGaussianSelectiveBlurFilter();
		peripheralBlur.setBlurSize(peripheralBlurBlurSizeInitial);
		peripheralBlur.setExcludeBlurSize(peripheralBlurExcludeBlurSizeInitial);
		peripheralBlur.setExcludeCircleRadius(peripheralBlurExcludeCircleRadiusInitial);
		peripheralBlur.setAspectRatio();

		scotomaOverlay = new GPUImageAlphaNormalBlendFilter(context,
				R.drawable.scotoma);

		// Each bulge sits bulgesCenterOffset away from center on both axes, with the sign of each
		// offset set per bulge.
		bulge1 = new GPUImageBulgeDistortionFilter(bulge1RadiusInitial, bulge1ScaleInitial, new PointF(center.x + bulgesCenterOffset, center.y + bulgesCenterOffset));
		bulge2 = new GPUImageBulgeDistortionFilter(bulge2RadiusInitial, bulge2ScaleInitial, new PointF(center.x - bulgesCenterOffset, center.y - bulgesCenterOffset));
		bulge3 = new GPUImageBulgeDistortionFilter(bulge3RadiusInitial, bulge3ScaleInitial, new PointF(center.x - bulgesCenterOffset, center.y - bulgesCenterOffset));
		bulge4 = new GPUImageBulgeDistortionFilter(bulge4RadiusInitial, bulge4ScaleInitial, new PointF(center.x - bulgesCenterOffset, center.y + bulgesCenterOffset));
		blur = new GPUImageGaussianBlurFilter(blurSizeInitial);
		contrast = new GPUImageContrastFilter(contrastInitial);
		saturation = new GPUImageSaturationFilter(saturationInitial);

		scotomaCenter = new PointF(center.x, center.y);
		scotomaOverlay.setCenterPosition(scotomaCenter);
		// Starts at scale 0; getFilter calls setSeverity right after this method, which sets the
		// real scale.
		scotomaOverlay.setScaleForScreen(scotomaScaleInitial);

		// The group applies its filters in the order they are added, so the overlay goes last and
		// is drawn over the blurred and color-adjusted image.
		GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
		filterGroup.addFilter(peripheralBlur);
		filterGroup.addFilter(bulge1);
		filterGroup.addFilter(bulge2);
		filterGroup.addFilter(bulge3);
		filterGroup.addFilter(bulge4);
		filterGroup.addFilter(blur);
		filterGroup.addFilter(contrast);
		filterGroup.addFilter(saturation);
		filterGroup.addFilter(scotomaOverlay);
		return filterGroup;
	}

	@Override
	public void destroy() {
		// The base clears the cached filter and resets severity to the default of 50.
		super.destroy();

		// With center null, setSeverity only stores the severity and leaves the released filters
		// alone.
		center = null;
		scotomaCenter = null;

    peripheralBlur = null;
		blur = null;
		contrast = null;
		saturation = null;

    bulge1 = null;
    bulge2 = null;
    bulge3 = null;
    bulge4 = null;
		
		// Null check because destroyAll may reach this simulation before createFilter ever ran.
		if (scotomaOverlay != null) {
			scotomaOverlay.recycleBitmap();
			scotomaOverlay = null;
		}
	}

	@Override
	public void setSeverity(int severity) {
		super.setSeverity(severity);
		// Before the chain exists, only the base stores the severity; getFilter applies it once
		// the filters are built.
		if (center != null) {
			bulge1.setScale(getValueWithInitial(bulge1ScaleInitial,
					bulge1ScaleTerminal, severity, bulge1ScaleLag));
			bulge2.setScale(getValueWithInitial(bulge2ScaleInitial,
					bulge2ScaleTerminal, severity, bulge2ScaleLag));
			bulge3.setScale(getValueWithInitial(bulge3ScaleInitial,
					bulge3ScaleTerminal, severity, bulge3ScaleLag));
			bulge4.setScale(getValueWithInitial(bulge4ScaleInitial,
					bulge4ScaleTerminal, severity, bulge4ScaleLag));
			bulge2.setRadius(getValueWithInitial(bulge2RadiusInitial,
					bulge2RadiusTerminal, severity, bulge2RadiusLag));
			bulge4.setRadius(getValueWithInitial(bulge4RadiusInitial,
					bulge4RadiusTerminal, severity, bulge4RadiusLag));
      // Blur lag 0.5 keeps the blur at 0 through severity 50; at severity 75, alpha = 2*(0.75-1)+1
      // = 0.5, giving a blur size of 0.5.
      blur.setBlurSize(getValueWithInitial(blurSizeInitial, blurSizeTerminal,
          severity, blurSizeLag));
			contrast.setContrast(getValueWithInitial(contrastInitial,
					contrastTerminal, severity, contrastLag));
			saturation
					.setSaturation(getValueWithInitial(saturationInitial,
							saturationTerminal, severity, saturationLag));
			// Scotoma lag 0.2: at severity 50, alpha = 1.25*(0.5-1)+1 = 0.375, so the overlay
			// scale is 0.375.
			scotomaOverlay.setScaleForScreen(getValueWithInitial(
					scotomaScaleInitial, scotomaScaleTerminal, severity,
					scotomaScaleLag));
			// move the scotoma from its random center towards the image center
			scotomaCenter.x = center.x + (0.5f - center.x) * (severity / 100f);
			scotomaCenter.y = center.y + (0.5f - center.y) * (severity / 100f);
			scotomaOverlay.setCenterPosition(scotomaCenter);
		}
	}

	@Override
	public int getDefaultSeverity() {
		// The base also uses this value as the starting severity and as the value destroy resets
		// to.
		return 50;
	}

	/* *************************************************************** */
	/* String resources used by the user interface. */
	/* *************************************************************** */

	@Override
	public int getDescription() {
		return R.string.sim_NVSMCNV_description;
	}

	@Override
	public int getLeftThumb() {
		return 0;
	}

	@Override
	public int getLeftTitle() {
		return R.string.sim_NVSMCNV_leftTitle;
	}

	@Override
	public int getMiddleThumb() {
		return 0;
	}

	@Override
	public int getMiddleTitle() {
		return R.string.sim_NVSMCNV_middleTitle;
	}

	@Override
	public int getName() {
		return R.string.sim_NVSMCNV_name;
	}

	@Override
	public int getReferences() {
		return R.string.sim_NVSMCNV_references;
	}

	@Override
	public int getRightThumb() {
		return 0;
	}

	@Override
	public int getRightTitle() {
		return R.string.sim_NVSMCNV_rightTitle;
	}

	@Override
	public int getThumb() {
		return R.drawable.nvsmcnvlacman;
	}
}
