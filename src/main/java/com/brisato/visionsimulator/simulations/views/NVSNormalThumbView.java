/*
 * Thumbnail tile for the NVSNormal simulation. It reuses the tile that NVSSimulationThumbView
 * builds and changes only the title box, to white text on a mid-dark grey background.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.helpers.UIHelper;
import com.brisato.visionsimulator.simulations.NVSNormal;

public class NVSNormalThumbView extends NVSSimulationThumbView<NVSNormal> {

    public NVSNormalThumbView(Context context) {
        super(context);
    }

    public NVSNormalThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVSNormalThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This runs from the base constructor. super.init must come first because it creates
     * mTextView, and this override then recolours it, replacing the white_85 background and dark
     * text set there.
     */
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        mTextView.setBackgroundColor(UIHelper.getColor(getContext(), R.color.grey_mid_dark));
        mTextView.setTextColor(Color.WHITE);
    }

    @Override
    protected Class<NVSNormal> getType() {
        return NVSNormal.class;
    }

}
