/*
 * Binds the generic simulation thumbnail view to the NVSBRVO simulation. All behaviour comes from
 * NVSSimulationThumbView, and the three constructors just forward to it.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSBRVO;

public class NVSBRVOThumbView extends NVSSimulationThumbView<NVSBRVO> {

    public NVSBRVOThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSBRVOThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSBRVOThumbView(Context context) {
        super(context);
    }

    /**
     * Supplies the runtime class of the type argument, which erasure hides at run time.
     */
    @Override
    protected Class<NVSBRVO> getType() {
        return NVSBRVO.class;
    }

}
