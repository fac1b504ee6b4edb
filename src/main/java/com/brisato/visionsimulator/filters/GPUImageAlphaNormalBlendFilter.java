/*
 * Draws a bitmap over the input image with the shader's alpha-over blend, weighted by an opacity
 * uniform. The overlay's position is a base center point plus a pixel offset, turned into a
 * fraction of the output size. An offset can also be animated: the target and start time are
 * stored, and each onDraw sets the offset for the elapsed share of the duration. Scale is either
 * center-crop, covering the output, or a requested scale times the output's longest side divided
 * by 1024. The opacity uniform's location is read in onInit and its value pushed in onInitialized
 * and by setAlpha.
 */
package com.brisato.visionsimulator.filters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Date;

/**
 * Blends a second image (set with setBitmap) over the input image,
 * with adjustable opacity, offset and scale.
 */
public class GPUImageAlphaNormalBlendFilter extends GPUImageTwoInputOldFilter {

    /**
     * c1 is the overlay (second texture) and c2 the input. Example: opacity 0.5 and c1.a = c2.a =
     * 1 give rgb 0.5*c1 + 0.5*c2 and alpha 0.5 + 1*0.5 = 1.
     */
    static final String NORMAL_BLEND_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform lowp float opacity;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 c2 = texture2D(inputImageTexture, textureCoordinate);\n" +
            "\t lowp vec4 c1 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "     \n" +
            "     lowp vec4 outputColor;\n" +
            "     \n" +
            "     outputColor.r = c1.r * opacity + c2.r * c2.a * (1.0 - c1.a * opacity);\n" +
            "\n" +
            "     outputColor.g = c1.g * opacity + c2.g * c2.a * (1.0 - c1.a * opacity);\n" +
            "     \n" +
            "     outputColor.b = c1.b * opacity + c2.b * c2.a * (1.0 - c1.a * opacity);\n" +
            "     \n" +
            "     outputColor.a = c1.a * opacity + c2.a * (1.0 - c1.a * opacity);\n" +
            "     \n" +
            "     gl_FragColor = outputColor;\n" +
            " }";
    private int mOpacityLocation;

    private float mOpacity = 1.f;
    /**
     * Last offset applied, in output pixels; mToX and mToY hold the target of a running animation.
     */
    private float mOX = 0f;
    private float mOY = 0f;
    private float mToX = 0f;
    private float mToY = 0f;
    /**
     * Animation duration in milliseconds; nonzero while an offset animation runs.
     */
    private int mOffsetDelay = 0;
    private long mStartAnimOffset = 0;

    /**
     * Base center in output fractions; mCenterOffsetPosition is one reused object holding base
     * plus offset.
     */
    private PointF mCenterPosition = new PointF(0f, 0f);
    private final PointF mCenterOffsetPosition = new PointF(0f, 0f);

    private boolean mUseScaleCenterCrop = false;
    /**
     * Scale asked for by callers, kept apart from mScreenScale so a size change can reapply it.
     */
    private float mCurrentScale = 1f;
    private float mScreenScale = 1f;

    public GPUImageAlphaNormalBlendFilter(Context context, int bitmapResourceId) {
        setBitmap(BitmapFactory.decodeResource(context.getResources(), bitmapResourceId));
        useImageSize();
    }

    @Override
    public void onInit() {
        super.onInit();
        mOpacityLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the opacity stored before the program existed, since setFloat needs the uniform
        // location read in onInit.
        setAlpha(mOpacity);
    }

    public void setAlpha(float alpha) {
        mOpacity = alpha;
        setFloat(mOpacityLocation, mOpacity);
    }

    public void setOffsetPosition(PointF position) {
        // The caller's PointF is kept by reference, and the offset is reset to zero.
        mCenterPosition = position;
        setOffsetPosition(0, 0, 0);
    }

    public void useScaleCenterCrop() {
        mUseScaleCenterCrop = true;
        useImageSize();
        // Half of each axis centers the crop.
        mCenterPosition = new PointF(0.5f, 0.5f);
        setCenterPosition(mCenterPosition);
        refreshScaleCenterCrop();
    }

    private void refreshScaleCenterCrop() {
        refreshScaleCenterCrop(getOutputWidth(), getOutputHeight());
    }

    /**
     * Takes the larger of the two ratios so the bitmap covers the output on both axes. Example:
     * output 1080x1920 and bitmap 1024x1024 give 1.05 and 1.875, so 1.875 is used and the width
     * overflows.
     */
    private void refreshScaleCenterCrop(int width, int height) {
        if (getBitmap() == null || width <= 0 || height <= 0)
            return;

        // Bitmap size at the system display density, not its raw pixel count.
        final int bitmapWidth = getBitmap().getScaledWidth(Resources.getSystem().getDisplayMetrics());
        final int bitmapHeight = getBitmap().getScaledHeight(Resources.getSystem().getDisplayMetrics());

        if (bitmapWidth <= 0 || bitmapHeight <= 0)
            return;

        final float scaleX = width / (float) bitmapWidth;
        final float scaleY = height / (float) bitmapHeight;
        final float scale = Math.max(scaleX, scaleY);
        setScale(scale);
    }

    public void setScaleForScreen(float scale) {
        mCurrentScale = scale;
        // The stored scale is the unmultiplied value; only the product reaches the superclass.
        super.setScale(scale * mScreenScale);
    }

    @Override
    void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        // A new bitmap has different dimensions, so the crop scale is recomputed.
        if (mUseScaleCenterCrop)
            refreshScaleCenterCrop();
    }

    public void setOffsetPosition(float offsetX, float offsetY, int offsetDurationMillis) {
        // A zero duration applies the offset now. Example: 108 px on a 1080 px wide output is 0.1,
        // so a base x of 0.5 becomes 0.6.
        if (offsetDurationMillis == 0) {
            mOX = offsetX;
            mOY = offsetY;
            // Stays zero while the output size is unknown, leaving the overlay on the base center.
            float relativeOffsetX = 0, relativeOffsetY = 0;

            if (getOutputWidth() > 0 && getOutputWidth() > 0) {
                relativeOffsetX = mOX / getOutputWidth();
                relativeOffsetY = mOY / getOutputHeight();
            }

            mCenterOffsetPosition.x = mCenterPosition.x + relativeOffsetX;
            mCenterOffsetPosition.y = mCenterPosition.y + relativeOffsetY;
            super.setCenterPosition(mCenterOffsetPosition);
        } else if (mOffsetDelay == 0) {
            mStartAnimOffset = new Date().getTime();
            mOffsetDelay = offsetDurationMillis;
            mToX = offsetX;
            mToY = offsetY;
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Interpolates from zero to the target, not from the current offset. Example: 500 ms
        // duration after 250 ms gives percent 0.5, half the target.
        if (mOffsetDelay > 0) {
            long now = new Date().getTime();
            if (now > mStartAnimOffset + mOffsetDelay) {
                // Once the duration passes, the exact target is applied and the animation stops.
                mOffsetDelay = 0;
                setOffsetPosition(mToX, mToY, 0);
            } else {
                float percent = (now - mStartAnimOffset) / (float) mOffsetDelay;
                setOffsetPosition(mToX * percent, mToY * percent, 0);
            }
        }

        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        if (mUseScaleCenterCrop)
            refreshScaleCenterCrop(width, height);

        super.onOutputSizeChanged(width, height);

        if (!mUseScaleCenterCrop && width > 0 && height > 0) {
            // Example: 1920x1080 gives 1920/1024 = 1.875, so a requested scale of 1 reaches the
            // superclass as 1.875.
            float longestSide = Math.max(width, height);
            mScreenScale = longestSide / 1024.f;
            setScaleForScreen(mCurrentScale);
        }

        // A pixel offset is a different fraction at the new size, so it is converted again.
        if (mOX != 0 || mOY != 0)
            setOffsetPosition(mOX, mOY, 0);
    }
}
