/*
 * Moves each pixel's texture lookup towards or away from a centre by an amount that falls smoothly
 * to nothing at the radius. Radius, scale, centre and aspect ratio are held in fields and pushed
 * to uniforms once the program exists. The aspect ratio follows each non-zero output size.
 */
package com.brisato.visionsimulator.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The library's bulge distortion with a smooth fall-off: the distortion fades out towards its
 * radius with zero slope instead of ending at a hard edge. Negative scales pinch.
 */
public class GPUImageSmoothBulgeDistortionFilter extends GPUImageFilter {

    /**
     * Only the distance test uses y stretched about 0.5 by the aspect ratio (with ratio 2, y 0.75
     * becomes 1.0); the lookup itself moves in plain texture coordinates. weight runs from 1 at
     * the centre to 0 at the radius, and percent = (1 - weight * scale)^2. A scale of 0.5 reads
     * the centre from 0.25 of its distance, which magnifies, while -0.5 gives 2.25 and pinches.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform highp float aspectRatio;\n" +
            "uniform highp vec2 center;\n" +
            "uniform highp float radius;\n" +
            "uniform highp float scale;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
            "    highp float dist = distance(center, textureCoordinateToUse);\n" +
            "    textureCoordinateToUse = textureCoordinate;\n" +
            "\n" +
            "    if (dist < radius)\n" +
            "    {\n" +
            "        highp float weight = 1.0 - smoothstep(0.0, radius, dist);\n" +
            "        highp float percent = 1.0 - weight * scale;\n" +
            "        percent = percent * percent;\n" +
            "        textureCoordinateToUse = (textureCoordinateToUse - center) * percent + center;\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
            "}\n";

    private int mScaleLocation;
    private int mRadiusLocation;
    private int mCenterLocation;
    private int mAspectRatioLocation;

    private float mScale;
    private float mRadius;
    /**
     * Fixed at construction; no setter changes it.
     */
    private final PointF mCenter;
    /**
     * Stays 1 until the first non-zero output size, when it becomes height/width, e.g. 1920 / 1080
     * = 1.78.
     */
    private float mAspectRatio = 1f;

    public GPUImageSmoothBulgeDistortionFilter(float radius, float scale, PointF center) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mRadius = radius;
        mScale = scale;
        mCenter = center;
    }

    @Override
    public void onInit() {
        super.onInit();
        mScaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    /**
     * Pushes again the values that were stored before the uniform locations were known.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setScale(mScale);
        setRadius(mRadius);
        setPoint(mCenterLocation, mCenter);
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        if (width > 0 && height > 0) {
            mAspectRatio = height / (float) width;
            setFloat(mAspectRatioLocation, mAspectRatio);
        }
        super.onOutputSizeChanged(width, height);
    }

    /**
     * Stores the value too, so a later re-initialisation pushes the current scale.
     */
    public void setScale(float scale) {
        mScale = scale;
        setFloat(mScaleLocation, mScale);
    }

    public void setRadius(float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, mRadius);
    }
}
