/*
 * Turns detected foot contours into measurements against a landing area: heel and toe positions
 * from the contours' bounding boxes, and a distance scaled from the area's range. The constructor
 * computes every value from the transformed contours and keeps the untransformed ones only for
 * reference. heelLine turns the results into a vertical marker.
 */
package com.beldavel.libs.mykcv.jump;

import com.beldavel.libs.mykcv.geometry.Arc2d;
import com.beldavel.libs.mykcv.geometry.Line2d;
import com.beldavel.libs.mykcv.geometry.Point2d;
import com.beldavel.libs.mykcv.geometry.Rect2d;

public class JumpFootInfo {

    public JumpArea area;

    public JumpFootArc origin;
    public JumpFootArc crop;

    /**
     * 相对于落区的距离
     */
    public float distance;
    public float heelY;
    public float heelX;
    public float toeY;
    public float toeX;

    public JumpFootInfo(JumpFootArc origin, JumpFootArc arc, JumpArea area) {
        this.origin = origin;
        this.crop = arc;
        this.area = area;
        heelX = calcHeelX(arc, area.rtl);
        // This call must follow calcHeelX, since the distance is derived from heelX.
        distance = calcDistance(heelX, area);
        heelY = calcHeelY(arc);
        toeX = calcToeX(arc, area.rtl);
        toeY = calcToeY(arc);
    }

    public static float calcHeelX(JumpFootArc jumpFootArc, boolean rtl) {
        Arc2d heel1 = jumpFootArc.heel1;
        Rect2d heelBox1 = heel1.box;
        // The heel edge is the box side nearest the start of the area: left to right, heel boxes
        // with left 120 and 110 give 110, and with rtl the largest right wins.
        float heelX = rtl ? heelBox1.right : heelBox1.left;
        if (jumpFootArc.heel2 != null) {
            Rect2d heelBox2 = jumpFootArc.heel2.box;
            if (rtl) {
                if (heelBox2.right > heelX) {
                    heelX = heelBox2.right;
                }
            } else {
                if (heelBox2.left < heelX) {
                    heelX = heelBox2.left;
                }
            }
        }
        return heelX;
    }

    public static float calcHeelY(JumpFootArc jumpFootArc) {
        Arc2d heel1 = jumpFootArc.heel1;
        float heelY = heel1.box.bottom;
        if (jumpFootArc.heel2 != null) {
            float heel2Y = jumpFootArc.heel2.box.bottom;
            if (heel2Y > heelY) {
                heelY = heel2Y;
            }
        }
        return heelY;
    }

    public static float calcDistance(float heelX, JumpArea area) {
        // With width 400, range 300, offset 0 and heelX 201, the result is 300*200/400 = 150;
        // offset 20 gives 320*200/400 - 20 = 140, and with rtl a heelX of 199 first becomes 201.
        float bandWidth = area.quad.getPerspectiveSize().getWidth();
        // rtl视为heelX为image起始点, 方便计算
        float currentLeftBound = area.rtl ? bandWidth - heelX : heelX;
        // 按落区宽度比例换算为距离
        return (area.range + area.offset) * (currentLeftBound - 1f) / bandWidth - area.offset;
    }

    public static float calcToeX(JumpFootArc jumpFootArc, boolean rtl) {
        if (jumpFootArc.toe == null) {
            // -1 marks a missing toe, and heelLine checks for it.
            return -1f;
        } else {
            Rect2d toeBox = jumpFootArc.toe.box;
            return rtl ? toeBox.left : toeBox.right;
        }
    }

    public static float calcToeY(JumpFootArc jumpFootArc) {
        if (jumpFootArc.toe == null) {
            return -1f;
        } else {
            return jumpFootArc.toe.box.bottom;
        }
    }

    public Line2d heelLine() {
        float lineTop = heelY;
        // The line runs from y 0 to the larger of heelY and toeY: heelY 80 and toeY 95 give 95,
        // while a toeY of -1 leaves 80.
        if (toeY >= 0 && toeY > heelY) {
            lineTop = toeY;
        }
        return new Line2d(new Point2d(heelX, 0f), new Point2d(heelX, lineTop));
    }

    @Override
    public String toString() {
        return "JumpFootInfo{ distance: " + distance + ", heel: [" + heelX + ", " + heelY + "], toe: [" + toeX + ", " + toeY + "]}";
    }
}
