/*
 * Blends each pixel between its luminance grey and its own colour by a factor. That factor equals
 * the set saturation near a centre and rises to 1, meaning no change, at the radius. Only the
 * saturation can change after construction. Radius 0.5 and aspect ratio 1.8 are fixed and pushed
 * once the program is initialised; the ratio is not taken from the output size.
 */
package com.brisato.visionsimulator.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Big circle saturation, the twin of GPUImageSpotContrastFilter: full strength within 60 % of the
 * radius, fading to no change at the radius; the distance is taken with y scaled by the aspect
 * ratio.
 */
public class GPUImageSpotSaturationFilter extends GPUImageFilter {

    /**
     * With radius 0.5, innerRadius is 0.3 and outerRadius, the width of the ramp, is 0.2. Between
     * them the factor goes linearly from saturation to 1: with 0.8 at distance 0.4 it is (1 - 0.1
     * / 0.2) * 0.2 + 0.8 = 0.9. A factor of 0 gives grey, 1 the original and above 1 more
     * saturation; alpha is kept.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            "\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform highp vec2 center;\n" +
            " uniform highp float radius;\n" +
            " uniform lowp float saturation;\n" +
            "\n" +
            " const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     highp float dist = length((textureCoordinate - center) * vec2(1.0, aspectRatio));\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp float saturationToUse = 1.0;\n" +
            "     highp float innerRadius = radius * 0.6;\n" +
            "     highp float outerRadius = radius - innerRadius;\n" +
            "\n" +
            "     if (dist < innerRadius)\n" +
            "     {\n" +
            "         saturationToUse = saturation;\n" +
            "     }\n" +
            "     else if (dist < radius)\n" +
            "     {\n" +
            "         saturationToUse = (1.0 - ((radius - dist) / outerRadius)) * (1.0 - saturation) + saturation;\n" +
            "     }\n" +
            "\n" +
            "     lowp vec3 greyScaleColor = vec3(dot(textureColor.rgb, luminanceWeighting));\n" +
            "     gl_FragColor = vec4(mix(greyScaleColor, textureColor.rgb, saturationToUse), textureColor.w);\n" +
            " }\n";

    private int mSaturationLocation;
    private int mAspectRatioLocation;
    private int mRadiusLocation;
    private int mCenterLocation;

    /**
     * Values below 1 desaturate the spot; the default 0.8 keeps 80 % of each colour's difference
     * from grey inside the inner radius.
     */
    private float mSaturation = 0.8f;
    private final float mAspectRatio = 1.8f;
    private final float mRadius = 0.5f;
    private final PointF mCenter;

    public GPUImageSpotSaturationFilter(PointF center) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mCenter = center;
    }

    @Override
    public void onInit() {
        super.onInit();
        mSaturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "center");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setSaturation(mSaturation);
        setFloat(mAspectRatioLocation, mAspectRatio);
        setFloat(mRadiusLocation, mRadius);
        setPoint(mCenterLocation, mCenter);
    }

    /**
     * The value is stored as well as pushed, so onInitialized can push it again when the program
     * is rebuilt.
     */
    public void setSaturation(float saturation) {
        mSaturation = saturation;
        setFloat(mSaturationLocation, mSaturation);
    }
}
