/*
 * Thumbnail view for the NVSLogo simulation, built on NVSSimulationThumbView. It forwards its
 * constructors and overrides init, and otherwise relies entirely on the base class.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisato.visionsimulator.simulations.NVSLogo;

public class NVSLogoThumbView extends NVSSimulationThumbView<NVSLogo> {

    public NVSLogoThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NVSLogoThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSLogoThumbView(Context context) {
        super(context);
    }

    /**
     * Only calls the superclass init, so setup is the same as in the other thumbnail views.
     */
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
    }

    /**
     * Returns NVSLogo.class, the runtime class that erasure hides.
     */
    @Override
    protected Class<NVSLogo> getType() {
        return NVSLogo.class;
    }

}
