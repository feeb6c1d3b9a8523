/*
 * Keeps a list of points together with their bounding box, built either from a list or from a flat
 * coordinate array.
 */
package com.beldavel.libs.mykcv.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * 点组成的形状
 */
public class Arc2d {
    public List<Point2d> pts;
    public Rect2d box;

    public Arc2d(List<Point2d> pts) {
        this.pts = pts;
        // The box is computed only here, so later changes to pts leave it stale.
        this.box = Rect2d.Companion.bounding(this.pts);
    }

    public static Arc2d fromArray(float[] pts) {
        int size = pts.length;
        // Rejects empty and odd-length arrays, although the message names only evenness.
        if (size == 0 || size % 2 != 0) {
            throw new IllegalArgumentException("points length must be even, actual: " + pts.length);
        }

        List<Point2d> arc2d = new ArrayList<>();
        // Coordinates are interleaved: {1, 2, 3, 4} yields the points (1, 2) and (3, 4).
        for (int i = 0; i < size; i += 2) {
            arc2d.add(new Point2d(pts[i], pts[i + 1]));
        }
        return new Arc2d(arc2d);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Arc2d{ ");
        for (Point2d p : pts) {
            str.append(p.toString()).append(" ");
        }
        str.append("}");
        return str.toString();
    }

}
