/*
 * Specializes the generic simulation thumbnail for NVSC; every constructor forwards to the
 * superclass, which does all the work.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSC;

public class NVSCThumbView extends NVSSimulationThumbView<NVSC> {

    public NVSCThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSCThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSCThumbView(Context context) {
        super(context);
    }

    /**
     * Gives the base class the Class object for NVSC, which the erased type parameter cannot
     * supply at run time.
     */
    @Override
    protected Class<NVSC> getType() {
        return NVSC.class;
    }

}
