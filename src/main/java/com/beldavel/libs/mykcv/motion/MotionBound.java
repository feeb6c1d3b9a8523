/*
 * Holds two public, mutable Bound2d values for a moving object, filled in directly or through the
 * two-argument constructor, and prints both in toString.
 */
package com.beldavel.libs.mykcv.motion;

import com.beldavel.libs.mykcv.geometry.Bound2d;

/**
 * 运动物体的边界。
 */
public class MotionBound {
    public Bound2d outer;
    public Bound2d real;

    /**
     * Leaves both bounds null until a caller assigns them.
     */
    public MotionBound() {
    }

    public MotionBound(Bound2d outer, Bound2d real) {
        this.outer = outer;
        this.real = real;
    }

    @Override
    public String toString() {
        return "MotionBound{" +
                "outer: " + outer +
                ", real: " + real +
                '}';
    }
}
