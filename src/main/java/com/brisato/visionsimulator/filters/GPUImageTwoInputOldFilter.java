package com.brisato.visionsimulator.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Draws a second image (the bitmap) over the input, centred on a chosen point and scaled. The
 * overlay's texture coordinates are computed in the vertex shader from its centre and its size
 * relative to the output; the texture gets a transparent border, so outside the overlay's
 * rectangle the input shows unchanged.
 */
public class GPUImageTwoInputOldFilter extends GPUImageFilter {

    /**
     * Maps the output so that overlayCenter lands on the overlay's middle and overlaySize spans
     * its whole texture. With centre 0.5 and size 0.5, output x 0.25 reads overlay x 0 and 0.75
     * reads 1.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "uniform highp vec2 overlayCenter;\n" +
            "uniform highp vec2 overlaySize;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = (inputTextureCoordinate.xy - overlayCenter) / overlaySize + 0.5;\n" +
            "}";

    /** Smallest relative size pushed to the shader; a scale of 0 moves the overlay out of sight. */
    private static final float MIN_SIZE = 0.0001f;

    private int mTexture2 = OpenGlUtils.NO_TEXTURE;
    private int mInputTexture2Location;
    private int mCenterLocation;
    private int mSizeLocation;

    private Bitmap mBitmap;
    private boolean mUseImageSize = false;
    private float mScale = 1f;
    private PointF mCenter = new PointF(0.5f, 0.5f);

    public GPUImageTwoInputOldFilter() {
        super(VERTEX_SHADER, GPUImageAlphaNormalBlendFilter.NORMAL_BLEND_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mInputTexture2Location = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "overlayCenter");
        mSizeLocation = GLES20.glGetUniformLocation(getProgram(), "overlaySize");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Locations exist only after onInit, so the stored values and the bitmap are pushed again.
        setCenterPosition(mCenter);
        setScale(mScale);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            setBitmap(mBitmap);
        }
    }

    void setBitmap(final Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        mBitmap = bitmap;
        setScale(mScale);
        // Uploads on the GL thread at the next draw and reads mBitmap then, so a later setBitmap
        // replaces this one. A bitmap recycled meanwhile is skipped.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (mBitmap == null || mBitmap.isRecycled()) {
                    return;
                }
                // A one-pixel transparent border on every side, so sampling beyond the overlay
                // repeats transparency instead of its edge pixels.
                Bitmap bordered = Bitmap.createBitmap(mBitmap.getWidth() + 2, mBitmap.getHeight() + 2, Bitmap.Config.ARGB_8888);
                new Canvas(bordered).drawBitmap(mBitmap, 1, 1, null);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                // Reuses the existing texture once there is one, and recycles only the bordered
                // copy, not mBitmap.
                mTexture2 = OpenGlUtils.loadTexture(bordered, mTexture2, true);
            }
        });
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The texture already uploaded stays until onDestroy.
     */
    public void recycleBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    /**
     * The overlay keeps its own pixel size relative to the output instead of stretching over it.
     */
    public void useImageSize() {
        mUseImageSize = true;
        setScale(mScale);
    }

    public void setScale(float scale) {
        mScale = scale;
        float width = scale;
        float height = scale;
        if (mUseImageSize && mBitmap != null && getOutputWidth() > 0 && getOutputHeight() > 0) {
            // A 200 px wide bitmap on a 1000 px wide output at scale 1 gives 0.2.
            width = scale * mBitmap.getWidth() / getOutputWidth();
            height = scale * mBitmap.getHeight() / getOutputHeight();
        }
        // The vertex shader divides by this size.
        setFloatVec2(mSizeLocation, new float[]{Math.max(MIN_SIZE, width), Math.max(MIN_SIZE, height)});
    }

    public void setCenterPosition(PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, mCenter);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The relative size depends on the output size, so it is computed again.
        setScale(mScale);
    }

    @Override
    protected void onDrawArraysPre() {
        // Until the first upload no overlay texture is bound; unit 3 is reserved for it.
        if (mTexture2 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2);
            GLES20.glUniform1i(mInputTexture2Location, 3);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mTexture2}, 0);
        mTexture2 = OpenGlUtils.NO_TEXTURE;
    }
}
