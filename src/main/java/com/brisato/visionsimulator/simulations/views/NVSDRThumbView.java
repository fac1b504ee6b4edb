/*
 * Fixes NVSSimulationThumbView to the NVSDR simulation; its constructors simply delegate, and the
 * base class handles everything else.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSDR;

public class NVSDRThumbView extends NVSSimulationThumbView<NVSDR> {

    public NVSDRThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSDRThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSDRThumbView(Context context) {
        super(context);
    }

    /**
     * Returns NVSDR.class so the erased type argument is available at run time.
     */
    @Override
    protected Class<NVSDR> getType() {
        return NVSDR.class;
    }

}
