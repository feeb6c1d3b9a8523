/*
 * Groups up to three contours: two heels and a toe. JumpFootInfo requires heel1 but handles a null
 * heel2 or toe, and toString prints absent contours as null.
 */
package com.beldavel.libs.mykcv.jump;

import com.beldavel.libs.mykcv.geometry.Arc2d;

import java.util.Objects;

public class JumpFootArc {
    public Arc2d heel1;
    public Arc2d heel2;
    public Arc2d toe;

    public JumpFootArc(Arc2d heel1, Arc2d heel2, Arc2d toe) {
        this.heel1 = heel1;
        this.heel2 = heel2;
        this.toe = toe;
    }

    @Override
    public String toString() {
        return "JumpFootArc{ heel1: " + Objects.toString(this.heel1) + ", heel2: " + Objects.toString(this.heel2)
                + ", toe: " + Objects.toString(this.toe) + "}";
    }
}
