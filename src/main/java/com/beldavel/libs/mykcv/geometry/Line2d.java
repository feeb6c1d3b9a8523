/*
 * Holds the two endpoints of a line; the no-argument constructor leaves both null.
 */
package com.beldavel.libs.mykcv.geometry;

/**
 * 平面上的一条线
 */
public class Line2d {
    public Point2d p1;
    public Point2d p2;

    public Line2d(){}

    public Line2d(Point2d p1, Point2d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
