/*
 * Stores four boundary points labelled n, e, s and w, either given together or all set to the
 * sentinel P_OUT at (-1, -1).
 */
package com.beldavel.libs.mykcv.geometry;

/**
 * 从各个方向看到的图形边界
 */
public class Bound2d {
    public static Point2d P_OUT = new Point2d(-1f, -1f);

    public Point2d n;
    public Point2d e;
    public Point2d s;
    public Point2d w;

    public Bound2d() {
        // All four fields share the same P_OUT instance.
        this.n = P_OUT;
        this.e = P_OUT;
        this.s = P_OUT;
        this.w = P_OUT;
    }

    public Bound2d(Point2d n, Point2d e, Point2d s, Point2d w) {
        this.n = n;
        this.e = e;
        this.s = s;
        this.w = w;
    }

    @Override
    public String toString() {
        return "Bound2d{[ " + n + ", " + e + ", " + s + ", " + w + " ]}";
    }
}
