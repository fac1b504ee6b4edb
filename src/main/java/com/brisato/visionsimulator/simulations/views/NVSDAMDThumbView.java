/*
 * Pairs NVSSimulationThumbView with the NVSDAMD simulation type. Apart from naming that type, it
 * only forwards its three constructors to the base view.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSDAMD;

public class NVSDAMDThumbView extends NVSSimulationThumbView<NVSDAMD> {

    public NVSDAMDThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSDAMDThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSDAMDThumbView(Context context) {
        super(context);
    }

    /**
     * Provides the concrete class for the type parameter, since erasure drops it at run time.
     */
    @Override
    protected Class<NVSDAMD> getType() {
        return NVSDAMD.class;
    }

}
