/*
 * Describes a landing area by its quad, direction flag, range and offset;
 * JumpFootInfo.calcDistance uses these to turn pixel positions into distances.
 */
package com.beldavel.libs.mykcv.jump;

import com.beldavel.libs.mykcv.geometry.Quad2d;

public class JumpArea {
    public static int DEFAULT_RANGE = 300;
    public static int DEFAULT_OFFSET = 0;
    /**
     * These fields are set from the statics at construction, so changing DEFAULT_RANGE or
     * DEFAULT_OFFSET affects only areas created afterwards.
     */
    public int range = DEFAULT_RANGE;
    public int offset = DEFAULT_OFFSET;
    public Quad2d quad;
    public boolean rtl;

    public JumpArea() {
    }

    public JumpArea(Quad2d quad) {
        this(quad, false);
    }

    public JumpArea(Quad2d quad, boolean rtl) {
        this(quad, rtl, DEFAULT_RANGE, DEFAULT_OFFSET);
    }

    public JumpArea(Quad2d quad, boolean rtl, int range, int offset) {
        this.quad = quad;
        this.rtl = rtl;
        this.range = range;
        this.offset = offset;
    }
}
