/*
 * Represents unimpaired vision. It supplies only UI string and thumbnail resources and keeps the
 * base createFilter, so its filter is the two stacked peripheral selective blurs from
 * createPeripheralVisionFilter.
 */
package com.brisato.visionsimulator.simulations;

import com.brisato.visionsimulator.R;

public class NVSNormal extends NVSSimulation {

	/**
	 * The base creates its one shared instance with SIM_INDEX_NORMAL, which is -1.
	 */
	NVSNormal(int i) {
		super(i);
	}

	@Override
	public int getDefaultSeverity() {
		return 0;
	}

	@Override
	public int getDescription() {
		return R.string.sim_NVSNormal_description;
	}

	@Override
	public int getLeftThumb() {
		return 0;
	}

	@Override
	public int getLeftTitle() {
		return R.string.sim_NVSNormal_leftTitle;
	}

	@Override
	public int getMiddleThumb() {
		return 0;
	}

	@Override
	public int getMiddleTitle() {
		return R.string.sim_NVSNormal_middleTitle;
	}

	@Override
	public int getName() {
		return R.string.sim_NVSNormal_name;
	}

	@Override
	public int getReferences() {
		return R.string.sim_NVSNormal_references;
	}

	@Override
	public int getRightThumb() {
		return 0;
	}

	@Override
	public int getRightTitle() {
		return R.string.sim_NVSNormal_rightTitle;
	}

	@Override
	public int getThumb() {
		return R.drawable.nvsnormallacman;
	}

	@Override
	public boolean hasSlider() {
		// Returns false where the base returns true, marking this simulation as having no severity
		// slider.
		return false;
	}
}
