/*
 * Thumbnail view for the NVSDME simulation, made by fixing the generic base view's type argument;
 * its constructors only pass through to the superclass.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSDME;

public class NVSDMEThumbView extends NVSSimulationThumbView<NVSDME> {

    public NVSDMEThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSDMEThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSDMEThumbView(Context context) {
        super(context);
    }

    /**
     * Reports NVSDME as the runtime class, which erasure leaves the base class unable to recover.
     */
    @Override
    protected Class<NVSDME> getType() {
        return NVSDME.class;
    }

}
