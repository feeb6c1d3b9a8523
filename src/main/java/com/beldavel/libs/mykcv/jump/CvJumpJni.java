/*
 * Wraps the native long-jump image routines of the mykcv library. Before each native call it
 * checks in Java that the inputs are BGR and that their sizes agree with the motion frame, and it
 * throws IllegalArgumentException if they are not. The measure methods chain detection with
 * JumpFootInfo: measureJumpFoot detects foot contours on the full image and then transforms them
 * with the area, while measureCropJumpFoot uses a native detector whose single result serves as
 * both contour sets. The draw methods return nothing and take the BGR image to draw on.
 */
package com.beldavel.libs.mykcv.jump;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;
import com.beldavel.libs.mykcv.geometry.Line2d;
import com.beldavel.libs.mykcv.motion.MotionFrame;

public class CvJumpJni {
    static {
        System.loadLibrary("mykcv");
    }

    /**
     * 获取背景图片
     *
     * @param r1        原图1
     * @param r2        原图2
     * @param transpose 方向. 原点在左下为true,在左上为false
     * @return 背景
     */
    public static CvImg extractBg(CvImg r1, CvImg r2, boolean transpose) {
        // Both inputs must be BGR, so YUV images need converting first, for example with
        // CvImg.toBGR.
        if (!r1.type.equals(CvImgType.BGR) || !r2.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("两张原图必须为BGR格式");
        }
        if (r1.h != r2.h || r1.w != r2.w) {
            throw new IllegalArgumentException("两张图片宽高不一致");
        }
        return nativeExtractBg(r1, r2, transpose);
    }

    public static native CvImg nativeExtractBg(CvImg r1, CvImg r2, boolean transpose);

    /**
     * 检测跳远落区边线
     *
     * @param origin 原始图片
     * @param frame  运动帧
     * @return 脚边线的图片
     */
    public static CvImg detectJumpEdge(CvImg origin, MotionFrame frame) {
        if (!origin.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        // Only the frame's bgr image is compared, so the frame must carry that image.
        if (origin.h != frame.bgr.h || origin.w != frame.bgr.w) {
            throw new IllegalArgumentException("图片宽高不一致");
        }
        return nativeDetectJumpEdge(origin, frame);
    }

    public static native CvImg nativeDetectJumpEdge(CvImg origin, MotionFrame frame);

    /**
     * 检测跳远落区脚印轮廓
     *
     * @param origin 原始图片
     * @param frame  运动帧
     * @param area   跳远落区
     * @return 脚轮廓数组
     */
    public static JumpFootArc detectJumpFootArc(CvImg origin, MotionFrame frame, JumpArea area) {
        if (!origin.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        if (origin.h != frame.bgr.h || origin.w != frame.bgr.w) {
            throw new IllegalArgumentException("图片宽高不一致");
        }
        return nativeDetectJumpFootArc(origin, frame, area);
    }

    /**
     * Returns null when no foot is detected; otherwise all heel, toe and distance values are
     * computed at once in the JumpFootInfo constructor.
     */
    public static JumpFootInfo measureJumpFoot(CvImg origin, MotionFrame frame, JumpArea area) {
        if (!origin.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        if (origin.h != frame.bgr.h || origin.w != frame.bgr.w) {
            throw new IllegalArgumentException("图片宽高不一致");
        }
        // Null, meaning nothing was found, is passed on as a null result.
        JumpFootArc arc = nativeDetectJumpFootArc(origin, frame, area);
        if (arc == null) {
            return null;
        }
        // Converts the contours using the area; JumpFootInfo measures from this result and keeps
        // the untransformed contours as origin.
        JumpFootArc cropArc = nativeTransformJumpFootArc(arc, area);
        return new JumpFootInfo(arc, cropArc, area);
    }

    public static JumpFootInfo measureCropJumpFoot(CvImg origin, MotionFrame frame, JumpArea area) {
        if (!origin.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        if (origin.h != frame.bgr.h || origin.w != frame.bgr.w) {
            throw new IllegalArgumentException("图片宽高不一致");
        }
        JumpFootArc arc = nativeDetectCropJumpFootArc(origin, frame, area);
        if (arc == null) {
            return null;
        }
        // The crop detector's result is used as both origin and crop, so no transform step
        // follows.
        return new JumpFootInfo(arc, arc, area);
    }

    public static native JumpFootArc nativeDetectJumpFootArc(CvImg origin, MotionFrame frame, JumpArea area);

    public static native JumpFootArc nativeDetectCropJumpFootArc(CvImg origin, MotionFrame frame, JumpArea area);

    public static native JumpFootArc nativeTransformJumpFootArc(JumpFootArc arc, JumpArea area);

    /**
     * 检测跳远落脚点
     *
     * @param origin 原始图片
     * @param frame  已检测跳远落脚边线的跳远运动帧
     * @return 脚印起点列组
     */
    public static CvImg detectJumpHeel(CvImg origin, MotionFrame frame, JumpArea area) {
        if (!origin.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        if (origin.h != frame.bgr.h || origin.w != frame.bgr.w) {
            throw new IllegalArgumentException("图片宽高不一致");
        }
        return nativeDetectJumpHeel(origin, frame, area);
    }

    public static native CvImg nativeDetectJumpHeel(CvImg bgrMat, MotionFrame frame, JumpArea area);

    public static void drawJumpArea(CvImg r, JumpArea area, Line2d line) {
        if (!r.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        nativeDrawJumpArea(r, area, line);
    }

    public static native void nativeDrawJumpArea(CvImg r, JumpArea area, Line2d line);

    public static void drawJumpFootArc(CvImg r, JumpFootArc arc) {
        if (!r.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }
        // The format check runs first, so a non-BGR image throws even when there is nothing to
        // draw.
        if (arc == null) return;
        nativeDrawJumpFootArc(r, arc);
    }

    public static native void nativeDrawJumpFootArc(CvImg r, JumpFootArc arc);
}
