/*
 * Mixes the input texture toward the second texture according to distance from a circle. Inside
 * radius minus blur size the first texture shows, beyond the radius the second, with a smoothstep
 * ramp between. The y coordinate is stretched by the height-to-width ratio so that distances are
 * measured in units of output width. Uniform locations are read in onInit, the circle values are
 * pushed in onInitialized, and the ratio is set on each output size change.
 */
package com.brisato.visionsimulator.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

class GPUImageSelectiveBlendFilter extends GPUImageTwoInputFilter {

    /**
     * Example: ratio 1920/1080 = 1.778 keeps y 0.5 at 0.5 but maps y 0.6 to 0.678. With the
     * defaults, the mix weight is 0 below distance 0.09375 and 1 from 0.1875 on.
     */
    private static final String FRAGMENT_STRING =
                    "varying highp vec2 textureCoordinate;\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform sampler2D inputImageTexture2;\n" +
                    "\n" +
                    "uniform highp float excludeCircleRadius;\n" +
                    "uniform highp vec2 excludeCirclePoint;\n" +
                    "uniform highp float excludeBlurSize;\n" +
                    "uniform highp float aspectRatio;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                        "highp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "highp vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                        "\n" +
                        "highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                        "highp float distanceFromCenter = distance(excludeCirclePoint, textureCoordinateToUse);\n" +
                        "\n" +
                        "gl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(excludeCircleRadius - excludeBlurSize, excludeCircleRadius, distanceFromCenter));\n" +
                    "}\n";

    private int mExcludeCircleRadiusLocation;
    private int mExcludeCirclePointLocation;
    private int mExcludeBlurSizeLocation;

    /**
     * Radius and blur width are in fractions of the output width; the default center is the
     * middle.
     */
    private float mExcludeCircleRadius = 0.1875f;
    private PointF mExcludeCirclePoint = new PointF(0.5f, 0.5f);
    private float mExcludeBlurSize = 0.09375f;

    private int mAspectRatioLocation;
    /**
     * Height divided by width, as set in onOutputSizeChanged.
     */
    private float mAspectRatio = 1f;

    /**
     * The passed filter is not stored or used; the caller hands the picture to mix toward in as the
     * second texture (mFilterSourceTexture2).
     */
    public GPUImageSelectiveBlendFilter(GPUImageFilter filter) {
        super(FRAGMENT_STRING);
    }

    @Override
    public void onInit() {
        super.onInit();
        mExcludeCircleRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCircleRadius");
        mExcludeCirclePointLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCirclePoint");
        mExcludeBlurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "excludeBlurSize");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setExcludeCircleRadius(mExcludeCircleRadius);
        setExcludeCirclePoint(mExcludeCirclePoint);
        // The aspect ratio is not pushed here; it is sent when the output size is set.
        setExcludeBlurSize(mExcludeBlurSize);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Example: 1080 wide by 1920 high gives 1.778.
        mAspectRatio = height / (float)width;
        setAspectRatio(mAspectRatio);
        super.onOutputSizeChanged(width, height);
    }

    void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    void setExcludeCircleRadius(float excludeCircleRadius) {
        mExcludeCircleRadius = excludeCircleRadius;
        setFloat(mExcludeCircleRadiusLocation, excludeCircleRadius);
    }

    void setExcludeCirclePoint(PointF excludeCirclePoint) {
        mExcludeCirclePoint = excludeCirclePoint;
        setPoint(mExcludeCirclePointLocation, mExcludeCirclePoint);
    }

    void setExcludeBlurSize(float excludeBlurSize) {
        mExcludeBlurSize = excludeBlurSize;
        setFloat(mExcludeBlurSizeLocation, mExcludeBlurSize);
    }
}
