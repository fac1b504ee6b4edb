/*
 * Specializes NVSSimulationThumbView for the NVSMCNV simulation. The three constructors pass
 * straight through, and the base class supplies all behaviour.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSMCNV;

public class NVSMCNVThumbView extends NVSSimulationThumbView<NVSMCNV> {

    public NVSMCNVThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSMCNVThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSMCNVThumbView(Context context) {
        super(context);
    }

    /**
     * Returns the concrete class for the type argument, which is not kept at run time because of
     * erasure.
     */
    @Override
    protected Class<NVSMCNV> getType() {
        return NVSMCNV.class;
    }

}
