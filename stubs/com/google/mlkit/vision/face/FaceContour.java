/*
 * Stand-in for ML Kit's FaceContour (ML Kit is not served here): a typed list of points. The
 * detector stand-in gives the lip lines UPPER_LIP_BOTTOM (9) and
 * LOWER_LIP_TOP (10) that the mouth-open check reads.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

public final class FaceContour {
    public static final int UPPER_LIP_BOTTOM = 9;
    public static final int LOWER_LIP_TOP = 10;

    private final int type;
    private final List<PointF> points;

    FaceContour(int type, List<PointF> points) {
        this.type = type;
        this.points = points;
    }

    public int getFaceContourType() {
        return type;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
