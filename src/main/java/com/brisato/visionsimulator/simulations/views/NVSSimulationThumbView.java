/*
 * Base class for simulation thumbnail tiles. Each subclass names its simulation class through
 * getType, and init, which every constructor runs, fetches that class's instance with
 * NVSSimulation.getInstance and builds the tile from it. The tile is the simulation's thumb
 * drawable filling the whole view. When the simulation has a name, a fixed-size bold title box is
 * laid over it at the top-start corner. Subclasses can override init to restyle mTextView after
 * calling super.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.helpers.UIHelper;
import com.brisato.visionsimulator.simulations.NVSLogo;
import com.brisato.visionsimulator.simulations.NVSSimulation;

public abstract class NVSSimulationThumbView<T extends NVSSimulation> extends FrameLayout {

    /**
     * Package-visible so that subclasses can restyle it. It stays null when the simulation's name
     * id is 0.
     */
    TextView mTextView;
    private T mNVSSimulation;

    public NVSSimulationThumbView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public NVSSimulationThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public NVSSimulationThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @SuppressWarnings("unchecked")
    void init(Context context, AttributeSet attrs, int defStyle) {
        // getType is called here during the superclass constructor, before any subclass field is
        // assigned, so overrides must return a constant.
        mNVSSimulation = (T) NVSSimulation.getInstance(getType());

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(mNVSSimulation.getThumb());
        // The logo's whole image is kept inside the tile. Every other thumb is scaled to fill the
        // tile and cropped.
        if(getType() == NVSLogo.class) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(imageView);


        int padding = context.getResources().getDimensionPixelSize(R.dimen.sim_thumb_view_title_padding);
        int titleWidth = context.getResources().getDimensionPixelSize(R.dimen.sim_thumb_view_title_width);
        int titleHeight = context.getResources().getDimensionPixelSize(R.dimen.sim_thumb_view_title_height);

        // A name id of 0 means no title: no box is added and mTextView stays unset.
        if(mNVSSimulation.getName() != 0) {
            mTextView = new TextView(context);
            mTextView.setText(mNVSSimulation.getName());
            mTextView.setBackgroundColor(UIHelper.getColor(getContext(), R.color.white_85));
            mTextView.setTextColor(UIHelper.getColor(getContext(), R.color.grey_full_dark));
            mTextView.setPadding(padding,padding,padding,padding);
            mTextView.setGravity(Gravity.START | Gravity.BOTTOM);
            mTextView.setLayoutParams(new LayoutParams(titleWidth, titleHeight, Gravity.START | Gravity.TOP));
            mTextView.setTypeface(null, Typeface.BOLD);
            // The size is read as a pixel dimension, so COMPLEX_UNIT_PX keeps it from being scaled
            // again as sp.
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.sim_thumb_view_title_textsize));
            addView(mTextView);
        }
    }

    protected abstract Class<T> getType();

    public T getNVSSimulation() {
        return mNVSSimulation;
    }
}
