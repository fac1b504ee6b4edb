/*
 * Narrows the generic thumbnail view to the NVSG simulation, with constructors that just forward
 * to NVSSimulationThumbView.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSG;

public class NVSGThumbView extends NVSSimulationThumbView<NVSG> {

    public NVSGThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSGThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSGThumbView(Context context) {
        super(context);
    }

    /**
     * Hands over the runtime class for NVSG, information that erasure removes from the type
     * parameter.
     */
    @Override
    protected Class<NVSG> getType() {
        return NVSG.class;
    }

}
