package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayoutWithResizeListener subclass of {@link LinearLayout} that overrides the
 * method {@link #onSizeChanged(int, int, int, int)} and has a {@link ChildSizeChangeListener}
 * which informs the listener when the size of this layout has been changed.
 */
public class LinearLayoutWithResizeListener extends LinearLayout {

    /**
     * Takes no arguments; listeners must read the new size from the layout.
     */
    public interface ChildSizeChangeListener {
        public void onSizeChanged();
    }

    private ChildSizeChangeListener mChildSizeChangeListener;

    public LinearLayoutWithResizeListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayoutWithResizeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithResizeListener(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mChildSizeChangeListener != null) {
            mChildSizeChangeListener.onSizeChanged();
        }
    }

    /**
     * @return the mChildSizeChangeListener
     */
    public ChildSizeChangeListener getChildSizeChangeListener() {
        return mChildSizeChangeListener;
    }

    /**
     * @param mChildSizeChangeListener the mChildSizeChangeListener to set
     */
    public void setChildSizeChangeListener(ChildSizeChangeListener mChildSizeChangeListener) {
        this.mChildSizeChangeListener = mChildSizeChangeListener;
    }
}
