/*
 * GL surface view that passes every touch event through a GestureDetector and reports single taps
 * and flings to one optional listener. The inner GestureListener reads the listener field when
 * each event arrives, so the listener can be swapped or cleared at any time.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureGLSurfaceView extends GLSurfaceView {

    public interface GestureGLSurfaceViewListener {
        public void onGestureGLSurfaceViewSingleTap();

        public void onGestureGLSurfaceViewFling(float velocityX);
    }

    private GestureDetector mGestureDetector;

    private GestureGLSurfaceViewListener mGestureGLSurfaceViewListener = null;

    public GestureGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public GestureGLSurfaceViewListener getGestureGLSurfaceViewListener() {
        return mGestureGLSurfaceViewListener;
    }

    public void setGestureGLSurfaceViewListener(GestureGLSurfaceViewListener gestureGLSurfaceViewListener) {
        mGestureGLSurfaceViewListener = gestureGLSurfaceViewListener;
    }

    /**
     * Returns the detector's result in place of normal view handling, so touches reach the app
     * only as these gestures.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Claiming the down event makes the detector report true, so the view keeps getting the
         * gesture's later events; without this, no tap or fling would be detected.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mGestureGLSurfaceViewListener != null) {
                mGestureGLSurfaceViewListener.onGestureGLSurfaceViewSingleTap();
            }
            return super.onSingleTapUp(e);
        }

        /**
         * Only the horizontal velocity, in pixels per second, is passed on.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mGestureGLSurfaceViewListener != null) {
                mGestureGLSurfaceViewListener.onGestureGLSurfaceViewFling(velocityX);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

}
