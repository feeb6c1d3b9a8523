/*
 * Holds an image as a direct, native-order byte buffer with its shape, type and pixel size, and
 * hands it to native code for conversion and copying. The constructor derives buffer rows and
 * channels from the type, so planar YUV types get extra rows for chroma. fromBitmap and copy both
 * create their images through that constructor, and copyTo checks type and size before passing
 * both buffers to the native copy.
 */
package com.beldavel.libs.mykcv;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

public class CvImg {
    private static final String ERROR_MSG_SHAPE_NOT_NULL = "Shape must be not null";
    private static final String ERROR_MSG_SHAPE_NON_NEGATIVE = "Shape elements must be non negative";

    /**
     * Sized to shape[0] * shape[1] * shape[2] bytes at construction; the native calls read and
     * write it directly.
     */
    public final ByteBuffer data;
    public final int[] shape;
    public final CvImgType type;
    /**
     * This is the visible height as passed in; for YUV types it is smaller than shape[0], which
     * also counts the chroma rows.
     */
    public final int h;
    public final int w;

    public int[] shape() {
        return Arrays.copyOf(shape, shape.length);
    }

    public int typeJniCode() {
        return type.jniCode;
    }

    public long numel() {
        return numel(shape);
    }

    public static long numel(int[] shape) {
        checkShape(shape);
        // Multiplies every dimension, so an empty shape gives 1 and any zero dimension gives 0.
        int numel = 1;
        for (int i : shape) {
            numel *= i;
        }
        return numel;
    }

    private static void checkArgument(
            boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        if (!expression) {
            throw new IllegalArgumentException(
                    String.format(Locale.US, errorMessageTemplate, errorMessageArgs));
        }
    }

    private static void checkShape(int[] shape) {
        checkArgument(shape != null, ERROR_MSG_SHAPE_NOT_NULL);
        for (int i : shape) {
            checkArgument(i >= 0, ERROR_MSG_SHAPE_NON_NEGATIVE);
        }
    }

    public static ByteBuffer allocateByteBuffer(int capacity) {
        // The buffer is direct so native code can reach the memory without a copy, and it uses the
        // platform's byte order.
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    public CvImg(int h, int w, CvImgType type) {
        int imgH = h;
        switch (type) {
            case NV21:
            case I420:
            case YV12:
                // YUV 4:2:0 layouts need half again as many rows, rounded up: h=480 gives
                // (1440+1)>>1 = 720 rows, and h=5 gives 8.
                imgH = (h * 3 + 1) >> 1;
                break;
            default:
        }
        // Three channels is the default for every type not listed below, such as BGR; a 480x640
        // NV21 image ends up as 720*640*1 = 460800 bytes.
        int c = 3;
        switch (type) {
            case NV21:
            case I420:
            case YV12:
            case GRAY:
                c = 1;
                break;
            case RGBA:
                c = 4;
                break;
            default:
        }
        this.h = h;
        this.w = w;
        this.type = type;
        this.data = allocateByteBuffer(imgH * w * c);
        this.shape = new int[]{imgH, w, c};
    }

    public CvImg(int h, int w, int jniCode) {
        this(h, w, CvImgType.getByJniCode(jniCode));
    }


    public CvImg toBGR() {
        return MykCvJni.nativeToBGR(this);
    }

    public CvImg toYV12() {
        return MykCvJni.nativeToYV12(this);
    }

    public void copyTo(CvImg mat) {
        if (!mat.type.equals(this.type)) {
            throw new IllegalArgumentException("目标图片格式不一致");
        }
        if (mat.h != this.h || mat.w != w) {
            throw new IllegalArgumentException("图片宽高不一致");
        }
        MykCvJni.nativeCopyTo(this, mat);
    }

    public CvImg copy() {
        // Allocating from this image's h, w and type means copyTo's checks pass.
        CvImg mat = new CvImg(this.h, this.w, this.type);
        this.copyTo(mat);
        return mat;
    }

    /**
     * 从Bitmap生成CvImg
     *
     * @param bitmap 需要使用{@link Bitmap.Config#ARGB_8888}.
     * @return 颜色格式为{@link CvImgType#RGBA}的CvImg.
     */
    public static CvImg fromBitmap(final Bitmap bitmap) {
        if (!bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
            throw new IllegalArgumentException("Bitmap config must be ARGB_8888");
        }
        CvImg mat = new CvImg(bitmap.getHeight(), bitmap.getWidth(), CvImgType.RGBA);
        bitmap.copyPixelsToBuffer(mat.data);
        return mat;
    }

}
