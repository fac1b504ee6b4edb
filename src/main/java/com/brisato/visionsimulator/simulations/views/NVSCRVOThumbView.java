/*
 * Ties NVSSimulationThumbView to the NVSCRVO simulation. Its constructors only forward their
 * arguments, and the behaviour stays in the generic base view.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSCRVO;

public class NVSCRVOThumbView extends NVSSimulationThumbView<NVSCRVO> {

    public NVSCRVOThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSCRVOThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSCRVOThumbView(Context context) {
        super(context);
    }

    /**
     * Returns the class object that matches the generic type argument, which erasure removes at
     * run time.
     */
    @Override
    protected Class<NVSCRVO> getType() {
        return NVSCRVO.class;
    }

}
