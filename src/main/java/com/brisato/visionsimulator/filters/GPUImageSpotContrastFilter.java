/*
 * Changes contrast only inside a disc around a center point. Inside 60% of the radius the contrast
 * uniform applies in full, from there it ramps linearly to 1 (unchanged) at the radius, and
 * outside the image is left as is. Contrast scales each channel's distance from 0.5. The public
 * constructor sets fixed values and locks the aspect ratio at 1.8, which output size changes then
 * leave alone.
 */
package com.brisato.visionsimulator.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 *  Big circle contrast
 */
public class GPUImageSpotContrastFilter extends GPUImageFilter {

    /**
     * Example with contrast 0.7 and radius 0.5: the inner radius is 0.3; at distance 0.4 the
     * factor is 0.7 + 0.5*0.3 = 0.85, so a channel of 0.9 becomes 0.4*0.85 + 0.5 = 0.84.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            "\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform highp vec2 center;\n" +
            " uniform highp float radius;\n" +
            " uniform lowp float contrast;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     highp float dist = length((textureCoordinate - center) * vec2(1.0, aspectRatio));\n" +
            "     highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp float contrastToUse = 1.0;\n" +
            "     lowp float innerRadius = radius * 0.6;\n" +
            "     lowp float outerRadius = radius - innerRadius;\n" +
            "\n" +
            "     if (dist < innerRadius)\n" +
            "     {\n" +
            "         contrastToUse = contrast;\n" +
            "     }\n" +
            "\n" +
            "     else if(dist < radius)\n" +
            "     {\n" +
            "         contrastToUse = (1.0 - ((radius - dist) / outerRadius)) * (contrastToUse - contrast) + contrast;\n" +
            "     }\n" +
            "\n" +
            "     gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrastToUse + vec3(0.5)), textureColor.w);\n" +
            " }\n";

    private int mContrastLocation;
    private int mAspectRatioLocation;
    private int mRadiusLocation;
    private int mCenterLocation;

    private float mContrast = 1f;
    private float mAspectRatio = 1f;
    private float mRadius = 0.25f;
    private PointF mCenter = new PointF(0.5f, 0.5f);
    /**
     * When true, onOutputSizeChanged does not replace the ratio.
     */
    private boolean mHasOverriddenAspectRatio = false;

    /**
     * Only reached through this() from the public constructor.
     */
    private GPUImageSpotContrastFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public GPUImageSpotContrastFilter(PointF center) {
        this();
        mContrast = 0.7f;
        mCenter = center;
        mRadius = 0.5f;
        mHasOverriddenAspectRatio = true;
        // Locked by the flag above, so the shader always receives 1.8 unless setAspectRatio
        // changes it.
        mAspectRatio = 1.8f;
    }

    @Override
    public void onInit() {
        super.onInit();
        mContrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "center");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setContrast(mContrast);
        setRadius(mRadius);
        // A ratio fixed by the constructor or setAspectRatio is not replaced by size changes, so
        // it is pushed here.
        setAspectRatio(mAspectRatio, mHasOverriddenAspectRatio);
        // The PointF is kept by reference, so later changes to it by the caller are not sent to
        // the shader until setCenter runs again.
        setCenter(mCenter);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Only an unlocked ratio follows the output, and zero sizes are skipped to avoid dividing
        // by zero.
        if (!mHasOverriddenAspectRatio && width > 0 && height > 0) {
            mAspectRatio = height / (float) width;
            setAspectRatio(mAspectRatio,false);
        }
        super.onOutputSizeChanged(width, height);
    }

    public void setContrast(float contrast) {
        mContrast = contrast;
        setFloat(mContrastLocation, mContrast);
    }

    /**
     * Locks the given ratio against later output size changes.
     */
    public void setAspectRatio(float aspectRatio) {
        setAspectRatio(aspectRatio,true);
    }

    private void setAspectRatio(float aspectRatio, boolean hasOverriddenAspectRatio) {
        mHasOverriddenAspectRatio = hasOverriddenAspectRatio;
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    private void setRadius(float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, mRadius);
    }

    private void setCenter(PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, mCenter);
    }
}
