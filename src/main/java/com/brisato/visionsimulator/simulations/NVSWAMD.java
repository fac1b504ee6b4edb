/*
 * Builds a simulation with clustered warping, a centre distortion and a scotoma as a GPU filter
 * chain, then retunes it from a severity value. createFilter picks a random centre, places four
 * bulge filters diagonally 0.05 away from it, adds a fifth bulge fixed at the screen middle and a
 * scotoma overlay on the random centre, and keeps each filter in a field. setSeverity moves every
 * filter from its initial value towards a hard-coded terminal value through getValueWithInitial,
 * each with its own lag, and acts only while center is set, between createFilter and destroy.
 */
package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.graphics.PointF;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageAlphaNormalBlendFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class NVSWAMD extends NVSSimulation {

	/**
	 * Random effect point; it also marks that the filter fields exist.
	 */
	private PointF center;
	private GPUImageContrastFilter contrast;
	private GPUImageSaturationFilter saturation;
	private GPUImageBulgeDistortionFilter bulge1;
	private GPUImageBulgeDistortionFilter bulge2;
	private GPUImageBulgeDistortionFilter bulge3;
	private GPUImageBulgeDistortionFilter bulge4;
	private GPUImageBulgeDistortionFilter centerBulge;
	private GPUImageAlphaNormalBlendFilter scotomaOverlay;

	/**
	 * Start values, used both to build the filters and as the first argument of
	 * getValueWithInitial; each diagonally opposite pair (bulge1 with bulge2, bulge3 with bulge4)
	 * has one negative and one positive scale.
	 */
	private final float bulge1RadiusInitial = 0.1f;
	private final float bulge1ScaleInitial = -0.1f;
	private final float bulge2RadiusInitial = 0.1f;
	private final float bulge2ScaleInitial = 0.05f;
	private final float bulge3RadiusInitial = 0.1f;
	private final float bulge3ScaleInitial = -0.05f;
	private final float bulge4RadiusInitial = 0.1f;
	private final float bulge4ScaleInitial = 0.05f;
	private final float centerBulgeRadiusInitial = 0.0f;
	private final float contrastInitial = 1.00f;
	private final float saturationInitial = 1.00f;
	private final float scotomaScaleInitial = 0.00f;

	protected NVSWAMD() {
		super(SIM_INDEX_WAMD);
	}
	
	@Override
	public GPUImageFilter createFilter(Context context) {
		// Inner 0.05 and outer 0.15 bound the random offset from the screen centre; with a centre
		// of (0.5, 0.4), bulge1 sits at (0.55, 0.35) and bulge2 at (0.45, 0.45).
		center = getRandomPointFromCenterWithInnerRadius(0.05f, 0.15f);
		bulge1 = new GPUImageBulgeDistortionFilter(
				bulge1RadiusInitial,
				bulge1ScaleInitial,
				new PointF(center.x + 0.05f, center.y - 0.05f));
		bulge2 = new GPUImageBulgeDistortionFilter(
				bulge2RadiusInitial,
				bulge2ScaleInitial, 
				new PointF(center.x - 0.05f, center.y + 0.05f));
		bulge3 = new GPUImageBulgeDistortionFilter(
				bulge3RadiusInitial,
				bulge3ScaleInitial,
				new PointF(center.x + 0.05f, center.y + 0.05f));
		bulge4 = new GPUImageBulgeDistortionFilter(
				bulge4RadiusInitial,
				bulge4ScaleInitial,
				new PointF(center.x - 0.05f, center.y - 0.05f));

		// Fixed at (0.5, 0.5) rather than the random centre, with radius and scale both 0 until
		// setSeverity raises them.
		centerBulge = new GPUImageBulgeDistortionFilter(
				centerBulgeRadiusInitial,
				0.0f,
				new PointF(0.5f, 0.5f));

		contrast = new GPUImageContrastFilter(contrastInitial);
		saturation = new GPUImageSaturationFilter(saturationInitial);

		scotomaOverlay = new GPUImageAlphaNormalBlendFilter(context,
				R.drawable.scotoma);
		scotomaOverlay.setCenterPosition(center);
		scotomaOverlay.setScaleForScreen(scotomaScaleInitial);
		
		// Filters run in insertion order: colour changes first, then the four bulges and the
		// centre bulge, and the scotoma overlay last so it is not warped by them.
		GPUImageFilterGroup g = createPeripheralVisionFilter();
		g.addFilter(saturation);
		g.addFilter(contrast);
		g.addFilter(bulge4);
		g.addFilter(bulge1);
		g.addFilter(bulge2);
		g.addFilter(bulge3);
		g.addFilter(centerBulge);
		g.addFilter(scotomaOverlay);
		return g;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		center = null;
		contrast = null;
		saturation = null;
		bulge1 = null;
		bulge2 = null;
		bulge3 = null;
		bulge4 = null;
		centerBulge = null;
		// The overlay's bitmap is recycled explicitly; center is already null at this point, so
		// later setSeverity calls are ignored.
		if (scotomaOverlay != null) {
			scotomaOverlay.recycleBitmap();
			scotomaOverlay = null;
		}
	}

	@Override
	public void setSeverity(int severity) {
		super.setSeverity(severity);
		// center is set only by createFilter and cleared by destroy, so this check guards every
		// filter field.
		if (center != null) {
			// Scales get a lag of 0.0 while radii get lags from 0.65 to 0.80; each terminal scale
			// keeps its bulge's initial sign, such as bulge1 going from -0.1 to -0.2.
			bulge1.setScale(getValueWithInitial(bulge1ScaleInitial, -0.2f,
					severity, 0.0f));
			bulge2.setScale(getValueWithInitial(bulge2ScaleInitial, 0.15f,
					severity, 0.0f));
			bulge3.setScale(getValueWithInitial(bulge3ScaleInitial, -0.25f,
					severity, 0.0f));
			bulge4.setScale(getValueWithInitial(bulge4ScaleInitial, 0.20f,
					severity, 0.0f));

			bulge1.setRadius(getValueWithInitial(bulge1RadiusInitial, 0.20f,
					severity, 0.80f));
			bulge2.setRadius(getValueWithInitial(bulge2RadiusInitial, 0.35f,
					severity, 0.65f));
			bulge3.setRadius(getValueWithInitial(bulge3RadiusInitial, 0.25f,
					severity, 0.75f));
			bulge4.setRadius(getValueWithInitial(bulge4RadiusInitial, 0.30f,
					severity, 0.70f));

			// The centre bulge uses its radius start value 0.0 as the start for its scale too, so
			// both run from 0 to 0.35 with the same lag 0.65.
			centerBulge.setScale(getValueWithInitial(centerBulgeRadiusInitial,
					0.35f, severity, 0.65f));
			centerBulge.setRadius(getValueWithInitial(centerBulgeRadiusInitial,
					0.35f, severity, 0.65f));

			contrast.setContrast(getValueWithInitial(contrastInitial, 0.70f,
					severity, 0.20f));

			saturation.setSaturation(getValueWithInitial(saturationInitial,
					0.80f, severity, 0.20f));

			// The scotoma grows from scale 0 to a terminal scale of 2.0 with lag 0.50.
			scotomaOverlay
					.setScaleForScreen(getValueWithInitial(scotomaScaleInitial,
							2.0f, severity, 0.50f));
		}
	}

	@Override
	public int getDefaultSeverity() {
		// Starting severity reported to callers.
		return 60;
	}
	
	@Override
	public int getDescription() {
		return R.string.sim_NVSWAMD_description;
	}
	
	@Override
	public int getLeftThumb() {
		// Returns 0 here and for the middle thumb instead of a drawable id, unlike the right
		// thumb.
		return 0;
	}
	
	@Override
	public int getLeftTitle() {
		return R.string.sim_NVSWAMD_leftTitle;
	}
	
	@Override
	public int getMiddleThumb() {
		return 0;
	}
	
	@Override
	public int getMiddleTitle() {
		return R.string.sim_NVSWAMD_middleTitle;
	}
	
	@Override
	public int getName() {
		return R.string.sim_NVSWAMD_name;
	}
	
	@Override
	public int getReferences() {
		return R.string.sim_NVSWAMD_references;
	}

	@Override
	public int getRightThumb() {
		return R.drawable.oct_wamd_late;
	}

	@Override
	public int getRightTitle() {
		return R.string.sim_NVSWAMD_rightTitle;
	}
	
	@Override
	public int getThumb() {
		return R.drawable.nvswamdlacman;
	}
}
