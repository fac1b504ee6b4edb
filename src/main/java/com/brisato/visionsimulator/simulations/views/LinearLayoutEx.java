/*
 * LinearLayout whose width and height can be capped by maxWidth and maxHeight attributes, which
 * init reads once; onMeasure shrinks the parent's offered size before normal measuring.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brisato.visionsimulator.R;

/**
 * LinearLayoutEx subclass of {@link LinearLayout} which provides max width and max height setup.
 */
public class LinearLayoutEx extends LinearLayout {
    private int mMaxWidth;

    private int mMaxHeight;

    public LinearLayoutEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public LinearLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LinearLayoutEx(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Without attributes, both limits stay at 0, which means no limit.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Values come back in pixels with 0 as the default, and the TypedArray is recycled
            // once both are read.
            TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.LinearLayoutEx);
            mMaxWidth = values.getDimensionPixelSize(R.styleable.LinearLayoutEx_maxWidth, 0);
            mMaxHeight = values.getDimensionPixelSize(R.styleable.LinearLayoutEx_maxHeight, 0);
            values.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A limit applies only when it is positive and smaller than the offered size, and the
        // parent's mode is kept. With maxWidth 600, AT_MOST 1080 becomes AT_MOST 600, EXACTLY 1080
        // becomes EXACTLY 600, and an offered 400 stays 400.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (mMaxWidth > 0 && mMaxWidth < widthSize) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (mMaxHeight > 0 && mMaxHeight < heightSize) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    };
}
