package com.beldavel.libs.mykcv;

/**
 * Colour formats of a {@link CvImg}; jniCode is the value the native side reads.
 */
public enum CvImgType {
    NV21(0),
    I420(1),
    YV12(2),
    GRAY(3),
    RGBA(4),
    BGR(5);

    public final int jniCode;

    CvImgType(int jniCode) {
        this.jniCode = jniCode;
    }

    public static CvImgType getByJniCode(int jniCode) {
        for (CvImgType type : values()) {
            if (type.jniCode == jniCode) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown jniCode: " + jniCode);
    }
}
