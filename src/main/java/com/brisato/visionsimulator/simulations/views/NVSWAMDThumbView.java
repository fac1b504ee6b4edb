/*
 * Thumbnail tile for the NVSWAMD simulation. It keeps the default layout and title styling of
 * NVSSimulationThumbView, and getType selects the simulation instance that supplies the thumb and
 * the name.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSWAMD;

public class NVSWAMDThumbView extends NVSSimulationThumbView<NVSWAMD> {

    public NVSWAMDThumbView(Context context) {
        super(context);
    }

    public NVSWAMDThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSWAMDThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Class<NVSWAMD> getType() {
        return NVSWAMD.class;
    }

}
