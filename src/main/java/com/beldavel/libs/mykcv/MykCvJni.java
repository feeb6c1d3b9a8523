/*
 * Declares the native entry points of the mykcv library, which the static block loads when the
 * class is first used, so every call here or through CvImg depends on that library. The methods
 * take and return CvImg objects or raw plane buffers.
 */
package com.beldavel.libs.mykcv;

import com.beldavel.libs.mykcv.geometry.Quad2d;

import java.nio.ByteBuffer;

public class MykCvJni {
    static {
        System.loadLibrary("mykcv");
    }

    public static native CvImg nativePerspectiveTransform(CvImg src, Quad2d quad);

    public static native void nativeCopyTo(CvImg src, CvImg dst);

    public static native CvImg nativeToYV12(CvImg yuv420Mat);

    public static native CvImg nativeToBGR(CvImg yv12Mat);

    /**
     * Builds an image from three separate planes, each with its own pixel stride, plus the image
     * height and width.
     */
    public static native CvImg nativeYUV420ToRGBA(ByteBuffer yBuffer, int pixelStrideY, ByteBuffer uBuffer, int pixelStrideU, ByteBuffer vBuffer, int pixelStrideV, int height, int width, int ippY, int ippUV);

    public static native CvImg nativeYUV420ToYV12(ByteBuffer yBuffer, int pixelStrideY, ByteBuffer uBuffer, int pixelStrideU, ByteBuffer vBuffer, int pixelStrideV, int height, int width, int ippY, int ippUV);

    public static native CvImg nativeYUV420ToNV21(ByteBuffer yBuffer, int pixelStrideY, ByteBuffer uBuffer, int pixelStrideU, ByteBuffer vBuffer, int pixelStrideV, int height, int width, int ippY, int ippUV);

    public static native void nativeImwrite(CvImg mat, String filePath);

    public static native CvImg nativeImread(String filePath);
}
