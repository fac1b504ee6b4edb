package com.brisato.visionsimulator.simulations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.text.Spanned;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.filters.GPUImageAlphaNormalBlendFilter;
import com.brisato.visionsimulator.filters.GPUImageGaussianSelectiveBlurFilter;
import com.brisato.visionsimulator.helpers.HtmlTagHandler;

import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public abstract class NVSSimulation {
	// Simulation identifiers used by the program.
	static final int SIM_INDEX_LOGO = -2;
	private static final int SIM_INDEX_NORMAL = -1;

	// identifiers used to represent each simulation
	static final int SIM_INDEX_DAMD = 0;
	static final int SIM_INDEX_DME = 1;
	static final int SIM_INDEX_CRVO = 2;
	static final int SIM_INDEX_WAMD = 3;
	static final int SIM_INDEX_BRVO = 4;
	static final int SIM_INDEX_CNV = 5;
	static final int SIM_INDEX_DR = 6;
	static final int SIM_INDEX_VMA = 7;
	static final int SIM_INDEX_SG = 8;
	static final int SIM_INDEX_SC = 9;

	private static final float blur1BlurSizeInitial = 1.3f;
	private static final float blur1ExcludeBlurSizeInitial = 0.2f;
	private static final float blur1ExcludeCircleRadiusInitial = 0.7f;
	private static final float blur2BlurSizeInitial = 0.8f;
	private static final float blur2ExcludeBlurSizeInitial = 0.2f;
	private static final float blur2ExcludeCircleRadiusInitial = 0.45f;

	private static final NVSNormal sNVSNormal = new NVSNormal(SIM_INDEX_NORMAL);
	private static final NVSLogo sNVSLogo = new NVSLogo();
	private static HashMap<String, Integer> sSimIndexByClass = null;

	// How often device motion should be sent to NVSSimulation subclasses.
	public static final double NVSDeviceMotionUpdateInterval = 1 / 4.0 * 1000000000.0;

	/**
	 * Maps a class to its shared instance; the lookup table is built lazily from NVSSimulations,
	 * so the array must be filled before the first call.
	 */
	static public <T> T getInstance(Class<T> c) {
		if (sSimIndexByClass == null) {
			sSimIndexByClass = new HashMap<String, Integer>();
			for (int i = 0; i < NVSSimulations.length; i++) {
				sSimIndexByClass.put(NVSSimulations[i].getClass().getName(), i);
			}
		}
		Integer simIndex = sSimIndexByClass.get(c.getName());
		if (simIndex != null) {
			return (T) NVSSimulations[simIndex];
		} else {
			// Classes outside the list resolve to the logo instance if they match it, and to the
			// normal instance otherwise.
			if (c.getName().equals(sNVSLogo.getClass().getName())) {
				return (T) sNVSLogo;
			}
			return (T) sNVSNormal;
		}
	}
	
	static public void destroyAll() {
		for (NVSSimulation sim : NVSSimulations) {
			sim.destroy();
		}
	}

	// All the vision simulations this program supports.
	public static final NVSSimulation[] NVSSimulations = new NVSSimulation[] {
			new NVSDAMD(), new NVSDME(), new NVSCRVO(), new NVSWAMD(),
			new NVSBRVO(), new NVSMCNV(), new NVSDR(), new NVSVMA(),
			new NVSG(), new NVSC() };

	/* *************************************************************** */
	/* Instance variables */
	/* *************************************************************** */

	private GPUImageFilter mGPUImageFilter = null;
	private int mIndex = 0;
	/**
	 * This runs during construction, before the subclass body, so getDefaultSeverity must return a
	 * constant that needs no subclass fields.
	 */
	private int mCurrentSeverity = getDefaultSeverity();

	NVSSimulation(int index) {
		mIndex = index;
	}


	public int getIndex() {
		return mIndex;
	}
	
	public void destroy() {
		mGPUImageFilter = null;
		mCurrentSeverity = getDefaultSeverity();
	}

	/**
	 * @return whether the simulation needs the accelerometer to operate.
	 */
	public boolean useAccelerometer() {
		return false;
	}

	// The description string resource is parsed as HTML.
	public Spanned getDescriptionAsHTML(Context context) {
		return HtmlTagHandler.parseHTML(context.getString(getDescription()));
	}

	abstract public int getDescription();

	// The references string resource is parsed as HTML.
	public Spanned getReferencesAsHTML(Context context) {
		return HtmlTagHandler.parseHTML(context.getString(getReferences()));
	}

	abstract public int getReferences();

	abstract public int getDefaultSeverity();

	/* *************************************************************** */
	/* Optional abilities of simulations. */
	/* *************************************************************** */

	public boolean hasSlider() {
		return true;
	}

	public void onAccelerometerChange(Context context, float x, float y, float z) {
	}

	/**
	 * Two stacked selective blurs that blur the periphery of the image.
	 */
	GPUImageFilterGroup createPeripheralVisionFilter() {
		GPUImageGaussianSelectiveBlurFilter blur1 = new GPUImageGaussianSelectiveBlurFilter();
		blur1.setBlurSize(3.25f);
		blur1.setExcludeBlurSize(blur1ExcludeBlurSizeInitial);
		blur1.setExcludeCircleRadius(blur1ExcludeCircleRadiusInitial);

		GPUImageGaussianSelectiveBlurFilter blur2 = new GPUImageGaussianSelectiveBlurFilter();
		blur2.setBlurSize(2.0f);
		blur2.setExcludeBlurSize(blur2ExcludeBlurSizeInitial);
		blur2.setExcludeCircleRadius(blur2ExcludeCircleRadiusInitial);

		GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
		filterGroup.addFilter(blur1);
		filterGroup.addFilter(blur2);
		return filterGroup;
	}

	/* *************************************************************** */
	/* Convenience wrappers around instance and class variables. */
	/* *************************************************************** */

	GPUImageFilter createFilter(Context context) {
		return createPeripheralVisionFilter();
	}

	/**
	 * @param severity
	 *            percentage of impairment to simulate.
	 */
	public void setSeverity(int severity) {
		mCurrentSeverity = severity;
	}

	/**
	 * @return severity in which this program will use to simulate vision
	 *         impairments.
	 */
	public int getSeverity() {
		return mCurrentSeverity;
	}

	abstract public int getLeftTitle();

	abstract public int getLeftThumb();

	abstract public int getMiddleTitle();

	abstract public int getMiddleThumb();

	abstract public int getRightTitle();

	abstract public int getRightThumb();

	/**
	 * @return descriptive title of current simulation
	 */

	abstract public int getName();

	/**
	 * @return resource id of current simulation's thumbnail
	 */
	abstract public int getThumb();

	/**
	 * Generate a random point near the center of the image view.
	 * 
	 * @param innerRadius
	 *            inner radius of the ring the random point is taken from.
	 * @param outerRadius
	 *            outer radius of the ring the random point is taken from.
	 * @return PointF with top-left origin and points ranging from 0.0f to
	 *         1.0f, offset from the view's center.
	 */
	PointF getRandomPointFromCenterWithInnerRadius(float innerRadius,
			float outerRadius) {
		// Angle uniform over a full turn; drawing squared distances uniformly makes points evenly
		// spread over the ring's area.
		double angle = Math.random() * Math.PI * 2.0;
		double distance = Math.sqrt((innerRadius * innerRadius)
				+ Math.random() * (outerRadius * outerRadius - innerRadius
						* innerRadius));

		double x = Math.cos(angle) * distance;
		double y = Math.sin(angle) * distance;

		// Points more than 0.2 below center (y grows downward) are pulled back up by a random 0.1
		// to 0.3.
		if (y > 0.2f) {
			y -= Math.random() * (0.3 - 0.1) + 0.1;
		}

		return new PointF((float) x + 0.5f, (float) y + 0.5f);
	}

	/**
	 * @param initialValue
	 *            starting value
	 * @param terminalValue
	 *            ending value
	 * @param severity
	 *            percentage of impairment to simulate
	 * @param lag
	 *            manually add inflection point (as percent of range) to value
	 *            to achieve where more sensitivity is desired.
	 * @return interpolated value representing severity between start and end
	 */
	float getValueWithInitial(float initialValue, float terminalValue,
			int severity, float lag) {
		// Maps severity to a 0..1 fraction whose start is delayed by lag: with lag 0.25, severity
		// 25 gives 0 and 100 gives 1; below the lag it goes negative and the clamps below hold the
		// initial value.
		float alpha = 1 / (1 - lag) * ((severity / 100f) - 1) + 1;
		// Clamping is done between the two ends in either direction, so decreasing ranges such as
		// contrast falling from 1.0 to 0.70 are bounded too.
		if (initialValue < terminalValue) {
			return Math.max(initialValue, Math.min(terminalValue, initialValue
					+ alpha * (terminalValue - initialValue)));
		}
		return Math.max(terminalValue, Math.min(initialValue, initialValue
				+ alpha * (terminalValue - initialValue)));
	}

	/**
	 * @param value
	 *            percentage to interpolate
	 * @param xValues
	 *            must be the same length as yValues and be a subset of
	 *            [0.0f,100.0f] previously mapped to a subset of [0.0f,1.0f]
	 * @param yValues
	 *            must be the same length as xValues.
	 * @return the y that results
	 */
	float getValueForInput(float value, float xValues[], float... yValues) {
		// Lagrange polynomial through every (x, y) pair; inputs outside the first or last x return
		// the end y values instead of extrapolating. xValues must be distinct or the division
		// yields infinity or NaN.
		final float x = value / 100.0f;
		int i, j;
		if (x < xValues[0]) {
			return yValues[0];
		}
		if (x > xValues[xValues.length - 1]) {
			return yValues[yValues.length - 1];
		}
		float y = 0.0f;
		for (i = 0; i < xValues.length; i++) {
			float l = 1.0f;
			for (j = 0; j < yValues.length; j++) {
				if (i != j) {
					l *= (x - xValues[j]) / (xValues[i] - xValues[j]);
				}
			}
			y += l * yValues[i];
		}
		return y;
	}

	private static boolean SMALL = false;

	int getRandomFloaterImageWithHardEdges(boolean hardEdges) {
		// r % 11 selects one of 11 images per set, and the parity of r decides hard edges, so the
		// hardEdges argument only affects SMALL.
		long r = Math.round((Math.random() * Integer.MAX_VALUE));
		int thisFloater = (int) (r % 11);
		// SMALL starts false and this can only keep it false, so only the large image sets are
		// reached.
		SMALL = (!hardEdges) && SMALL;
		hardEdges = ((r % 2) == 0);

		if (SMALL && hardEdges) {
			switch (thisFloater) {
			case 0:
				return R.drawable.smallfloaterhard0;
			case 1:
				return R.drawable.smallfloaterhard1;
			case 2:
				return R.drawable.smallfloaterhard2;
			case 3:
				return R.drawable.smallfloaterhard3;
			case 4:
				return R.drawable.smallfloaterhard4;
			case 5:
				return R.drawable.smallfloaterhard5;
			case 6:
				return R.drawable.smallfloaterhard6;
			case 7:
				return R.drawable.smallfloaterhard7;
			case 8:
				return R.drawable.smallfloaterhard8;
			case 9:
				return R.drawable.smallfloaterhard9;
			case 10:
				return R.drawable.smallfloaterhard10;
			}
		} else if (hardEdges) {
			switch (thisFloater) {
			case 0:
				return R.drawable.floaterhard0;
			case 1:
				return R.drawable.floaterhard1;
			case 2:
				return R.drawable.floaterhard2;
			case 3:
				return R.drawable.floaterhard3;
			case 4:
				return R.drawable.floaterhard4;
			case 5:
				return R.drawable.floaterhard5;
			case 6:
				return R.drawable.floaterhard6;
			case 7:
				return R.drawable.floaterhard7;
			case 8:
				return R.drawable.floaterhard8;
			case 9:
				return R.drawable.floaterhard9;
			case 10:
				return R.drawable.floaterhard10;
			}
		} else if (SMALL) {
			switch (thisFloater) {
			case 0:
				return R.drawable.smallfloater0;
			case 1:
				return R.drawable.smallfloater1;
			case 2:
				return R.drawable.smallfloater2;
			case 3:
				return R.drawable.smallfloater3;
			case 4:
				return R.drawable.smallfloater4;
			case 5:
				return R.drawable.smallfloater5;
			case 6:
				return R.drawable.smallfloater6;
			case 7:
				return R.drawable.smallfloater7;
			case 8:
				return R.drawable.smallfloater8;
			case 9:
				return R.drawable.smallfloater9;
			case 10:
				return R.drawable.smallfloater10;
			}
		} else {
			switch (thisFloater) {
			case 0:
				return R.drawable.floater0;
			case 1:
				return R.drawable.floater1;
			case 2:
				return R.drawable.floater2;
			case 3:
				return R.drawable.floater3;
			case 4:
				return R.drawable.floater4;
			case 5:
				return R.drawable.floater5;
			case 6:
				return R.drawable.floater6;
			case 7:
				return R.drawable.floater7;
			case 8:
				return R.drawable.floater8;
			case 9:
				return R.drawable.floater9;
			case 10:
				return R.drawable.floater10;
			}
		}
		return 0;
	}

	/* *************************************************************** */
	/* Getters for derived and persistent data. */
	/* *************************************************************** */

	/**
	 * The unique filter prepared with a blend of various filtering techniques
	 * to simulate the current state of vision impairment.
	 * 
	 * @return filter that simulates this.getSeverity() percentage of vision
	 *         impairment.
	 */
	public final GPUImageFilter getFilter(Context context) {
		// The filter is built once and cached until destroy; the stored severity is then reapplied
		// so a rebuilt filter matches the slider.
		if (mGPUImageFilter == null) {
			mGPUImageFilter = createFilter(context);
			setSeverity(mCurrentSeverity);
		}
		return mGPUImageFilter;
	}

	private float dpToPx(Context context, float dp) {
		Resources r = context.getResources();
		return dp * r.getDisplayMetrics().density;
	}

	void applyDefaultFloaterAnimation(Context context,
			GPUImageAlphaNormalBlendFilter[] floaters, float xAccel,
			float yAccel, float zAccel, float motionThreshold,
			float moveThreshold, float moveMultiplier, int animationTime) {
		float updatedXAccel = xAccel;
		float updatedYAccel = yAccel;
		// Readings inside motionThreshold on both axes leave the images where they are.
		if ((Math.abs(updatedXAccel) > motionThreshold)
				|| (Math.abs(updatedYAccel) > motionThreshold)) {
			// Scale movement of all the circles to a reasonable maximum
			updatedXAccel = Math.min(75.0f, Math.abs(updatedXAccel)
					* moveMultiplier);
			updatedYAccel = Math.min(75.0f, Math.abs(updatedYAccel)
					* moveMultiplier);
			if (xAccel < 0.0f) {
				updatedXAccel *= -1.0f;
			}
			if (yAccel < 0.0f) {
				updatedYAccel *= -1.0f;
			}

			float xOrigin;
			float yOrigin;
			if (floaters != null
					&& (Math.abs(updatedXAccel) > moveThreshold || Math
							.abs(updatedYAccel) > moveThreshold)) {
				for (int i = 0; i < floaters.length; i++) {
					// The first image always gets offset 0, which also avoids dividing by zero.
					if (i == 0) {
						xOrigin = 0.0f;
					} else {
						xOrigin = updatedXAccel / i + i;
					}
					if (i == 0) {
						yOrigin = 0.0f;
					} else {
						yOrigin = updatedYAccel / i + i;
					}
					// Offset of the i'th image: the motion divided by i, so
					// images further down the array move less, plus a
					// spacing that grows with i.
					floaters[i].setOffsetPosition(dpToPx(context, xOrigin),
							dpToPx(context, yOrigin), animationTime);
				}
			}
		}
	}
}
