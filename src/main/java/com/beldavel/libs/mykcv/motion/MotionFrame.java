/*
 * Wraps a BGR image together with gray and HSV images that native code produces from it; create
 * checks the input format before handing the image to nativeCreate.
 */
package com.beldavel.libs.mykcv.motion;

import com.beldavel.libs.mykcv.CvImg;
import com.beldavel.libs.mykcv.CvImgType;

/**
 * 动作检测帧的抽象，包含原始图像以及供分析的预处理图像。
 */
public class MotionFrame {

    public CvImg hsv;
    public CvImg bgr;
    public CvImg gray;

    /**
     * 传入 BGR 格式的图像，其他格式抛出 IllegalArgumentException。
     */
    public static MotionFrame create(CvImg mat) {
        // Only BGR passes; a null mat throws NullPointerException when its type is read.
        if (!mat.type.equals(CvImgType.BGR)) {
            throw new IllegalArgumentException("原图必须为BGR格式");
        }

        return nativeCreate(mat);
    }

    /**
     * Parameter order is bgr, gray, hsv, which differs from the order the fields are declared in.
     */
    private MotionFrame(CvImg bgr, CvImg gray, CvImg hsv) {
        this.hsv = hsv;
        this.bgr = bgr;
        this.gray = gray;
    }

    public static native MotionFrame nativeCreate(CvImg mat);
}
