package com.brisato.visionsimulator.filters;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Gaussian blur of blurSize outside a sharp circle of excludeCircleRadius around the centre, with a
 * soft edge of excludeBlurSize; the circle is corrected for the output's aspect ratio.
 * <p/>
 * The input is copied into a frame buffer of its own, blurred there in the blur's two passes, and
 * both pictures are mixed by GPUImageSelectiveBlendFilter into the frame buffer bound by the
 * caller. It is a plain filter, not a GPUImageFilterGroup, so an enclosing group draws it whole
 * instead of merging its passes.
 */
public class GPUImageGaussianSelectiveBlurFilter extends GPUImageFilter {

    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /** Maps each vertex to the same place in a frame buffer, so every pass keeps the picture. */
    private static final float[] FRAME_BUFFER_COORDINATES = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /** Exposes the blur's own pending tasks (a new blur size), which only its group draw runs. */
    private static class GaussianBlur extends GPUImageGaussianBlurFilter {
        void runPendingTasks() {
            runPendingOnDrawTasks();
        }
    }

    private final GPUImageFilter mCopy = new GPUImageFilter();
    private final GaussianBlur mBlur = new GaussianBlur();
    private final GPUImageSelectiveBlendFilter mBlend = new GPUImageSelectiveBlendFilter(mBlur);
    /** Swaps the two pictures: blurred inside the circle and sharp outside it. */
    private final boolean mBlurInside;
    /**
     * Direct buffers in native order, 4 bytes per float, as GL reads them.
     */
    private final FloatBuffer mCubeBuffer = toBuffer(CUBE);
    private final FloatBuffer mFrameBufferCoordinates = toBuffer(FRAME_BUFFER_COORDINATES);
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    /** The frame buffer bound by the caller, read on each draw. */
    private final int[] mTarget = new int[1];
    /** A ratio fixed by the caller; null follows the output's own height/width. */
    private Float mFixedAspectRatio;

    public GPUImageGaussianSelectiveBlurFilter() {
        this(false);
    }

    GPUImageGaussianSelectiveBlurFilter(boolean blurInside) {
        mBlurInside = blurInside;
        // Affects only the blend's second input's texture coordinates.
        mBlend.setRotation(Rotation.NORMAL, false, true);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    @Override
    public void onInit() {
        super.onInit();
        mCopy.init();
        mBlur.init();
        mBlend.init();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        mCopy.onOutputSizeChanged(width, height);
        mBlur.onOutputSizeChanged(width, height);
        mBlend.onOutputSizeChanged(width, height);
        if (mFixedAspectRatio != null) {
            // The blend's own size change resets its ratio to height/width, so a fixed ratio is
            // applied again after it.
            mBlend.setAspectRatio(mFixedAspectRatio);
        }
        destroyFrameBuffers();
        // Frame buffer 0 holds the sharp copy of the input, 1 the first blur pass and 2 the fully
        // blurred result. They are recreated at the new size on every size change, after the old
        // ones are deleted.
        mFrameBuffers = new int[3];
        mFrameBufferTextures = new int[3];
        GLES20.glGenFramebuffers(3, mFrameBuffers, 0);
        GLES20.glGenTextures(3, mFrameBufferTextures, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
            // Null data allocates the texture's storage without uploading pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Leaves no texture or frame buffer of this filter bound for the caller.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        // Draws nothing until onOutputSizeChanged has created the frame buffers.
        if (!isInitialized() || mFrameBuffers == null) {
            return;
        }
        // Read before the passes rebind, so the blend can draw into the caller's frame buffer
        // last.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mTarget, 0);
        // The group's own onDraw is never called, so a new blur size would not apply without this.
        mBlur.runPendingTasks();
        List<GPUImageFilter> passes = mBlur.getFilters();
        drawInto(0, mCopy, textureId, cubeBuffer, textureBuffer);
        // Later passes read this filter's frame buffer textures with FRAME_BUFFER_COORDINATES, so
        // the caller's texture coordinates apply once, in the copy.
        drawInto(1, passes.get(0), mFrameBufferTextures[0], mCubeBuffer, mFrameBufferCoordinates);
        drawInto(2, passes.get(1), mFrameBufferTextures[1], mCubeBuffer, mFrameBufferCoordinates);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTarget[0]);
        int sharp = mFrameBufferTextures[0];
        int blurred = mFrameBufferTextures[2];
        // mBlurInside swaps which picture is the blend's base and which is its second input.
        mBlend.mFilterSourceTexture2 = mBlurInside ? sharp : blurred;
        mBlend.onDraw(mBlurInside ? blurred : sharp, mCubeBuffer, mFrameBufferCoordinates);
    }

    private void drawInto(int frameBuffer, GPUImageFilter filter, int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[frameBuffer]);
        GLES20.glClearColor(0, 0, 0, 0);
        filter.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    private void destroyFrameBuffers() {
        if (mFrameBuffers != null) {
            GLES20.glDeleteTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
            mFrameBufferTextures = null;
        }
    }

    @Override
    public void onDestroy() {
        destroyFrameBuffers();
        mCopy.destroy();
        mBlur.destroy();
        // The second texture is one of this filter's frame buffers, already deleted above.
        mBlend.mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        mBlend.destroy();
        super.onDestroy();
    }

    public void setBlurSize(float blurSize) {
        mBlur.setBlurSize(blurSize);
    }

    public void setExcludeBlurSize(float excludeBlurSize) {
        mBlend.setExcludeBlurSize(excludeBlurSize);
    }

    public void setExcludeCircleRadius(float excludeCircleRadius) {
        mBlend.setExcludeCircleRadius(excludeCircleRadius);
    }

    void setExcludeCirclePoint(android.graphics.PointF point) {
        mBlend.setExcludeCirclePoint(point);
    }

    /**
     * Follows the output's own height/width, as the blend computes it on each size change.
     */
    public void setAspectRatio() {
        mFixedAspectRatio = null;
        // Before the first size change the width is 0; the ratio is then set when the blend's size
        // changes.
        if (getOutputWidth() > 0) {
            mBlend.setAspectRatio(getOutputHeight() / (float) getOutputWidth());
        }
    }

    void setFixedAspectRatio(float aspectRatio) {
        mFixedAspectRatio = aspectRatio;
        mBlend.setAspectRatio(aspectRatio);
    }
}
