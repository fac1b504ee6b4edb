/*
 * Thumbnail tile for the NVSVMA simulation. All layout and styling come unchanged from
 * NVSSimulationThumbView; getType alone decides which simulation instance the tile shows.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSVMA;

public class NVSVMAThumbView extends NVSSimulationThumbView<NVSVMA> {

    public NVSVMAThumbView(Context context) {
        super(context);
    }

    public NVSVMAThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSVMAThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Class<NVSVMA> getType() {
        return NVSVMA.class;
    }
}
