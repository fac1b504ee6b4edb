/*
 * Mixes each pixel towards a colour by smoothstep of its distance from a centre, keeping the
 * input's alpha. Centre, colour and both edges are kept in fields and pushed to the shader once
 * the program is initialised. The aspect ratio follows each output size, so distances count in
 * fractions of the output width.
 */
package com.brisato.visionsimulator.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Vignette that fades from the picture into a colour between vignetteStart and vignetteEnd from its
 * centre. Unlike the library's GPUImageVignetteFilter, the distance is measured with the output's
 * aspect ratio, so the vignette is a circle on screen rather than an ellipse stretched with the
 * picture.
 */
public class GPUImageCircleVignetteFilter extends GPUImageFilter {

    /**
     * The y offset is multiplied by height/width, which puts it in the same units as x: on a 1080
     * by 1920 output, 0.1 down and 0.178 across are both 192 px. percent is 0 up to vignetteStart
     * and 1 from vignetteEnd on.
     */
    private static final String FRAGMENT_SHADER = "" +
            " uniform sampler2D inputImageTexture;\n" +
            " varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform highp vec2 vignetteCenter;\n" +
            " uniform lowp vec3 vignetteColor;\n" +
            " uniform highp float vignetteStart;\n" +
            " uniform highp float vignetteEnd;\n" +
            " uniform highp float aspectRatio;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     highp float d = length((textureCoordinate - vignetteCenter) * vec2(1.0, aspectRatio));\n" +
            "     lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
            "     gl_FragColor = vec4(mix(textureColor.rgb, vignetteColor, percent), textureColor.a);\n" +
            " }";

    private int mCenterLocation;
    private int mColorLocation;
    private int mStartLocation;
    private int mEndLocation;
    private int mAspectRatioLocation;

    private PointF mCenter;
    /**
     * This is the caller's own array, not a copy, and it is read when the program is initialised.
     */
    private final float[] mColor;
    private float mStart;
    private float mEnd;
    /**
     * Stays 1 until the first output size arrives, so until then the vignette is round in texture
     * space, which is an ellipse on a non-square output.
     */
    private float mAspectRatio = 1f;

    public GPUImageCircleVignetteFilter(PointF center, float[] color, float start, float end) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mCenter = center;
        mColor = color;
        mStart = start;
        mEnd = end;
    }

    @Override
    public void onInit() {
        super.onInit();
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        mColorLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");
        mStartLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteStart");
        mEndLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteEnd");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    /**
     * Uniform locations exist only after onInit, so the stored values are pushed again here.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setVignetteCenter(mCenter);
        setFloatVec3(mColorLocation, mColor);
        setVignetteStart(mStart);
        setVignetteEnd(mEnd);
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // A zero width or height would give an infinite or zero ratio, so the previous ratio is
        // kept instead.
        if (width > 0 && height > 0) {
            mAspectRatio = height / (float) width;
            setFloat(mAspectRatioLocation, mAspectRatio);
        }
        super.onOutputSizeChanged(width, height);
    }

    public void setVignetteCenter(PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, mCenter);
    }

    public void setVignetteStart(float start) {
        mStart = start;
        setFloat(mStartLocation, mStart);
    }

    public void setVignetteEnd(float end) {
        mEnd = end;
        setFloat(mEndLocation, mEnd);
    }
}
