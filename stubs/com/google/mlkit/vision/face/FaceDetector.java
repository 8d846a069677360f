/*
 * Stand-in for ML Kit's face detector (ML Kit is not served here, and no served package detects
 * faces within this project's limits). A plain pixel rule, not a face model:
 * - the background is the per-channel median of the picture's border pixels;
 * - a face is a 4-connected region of pixels that differ from it (sum of |dR|+|dG|+|dB| > 60),
 *   at least minFaceSize of the picture wide and filling at least 30% of its box; so a plain
 *   picture has no face and separate blobs are several faces;
 * - inside the box, "feature" pixels differ from the region's main colour (> 80) and from the
 *   background (> 60). Their centroid against the box centre gives yaw (Y, 60 degrees per half
 *   width) and pitch (X, 60 per half height, up is positive); the tilt of the region's long axis
 *   gives roll (Z, 0 for an upright or round region);
 * - eye open = height of the features in the upper-left / upper-right zone (x 15-50% / 50-85%,
 *   y 20-55%): 2% of the box height or less gives 0, 10% or more gives 1; smiling = width of the
 *   features in the mouth zone (x 20-80%, y 60-90%): 30% of the box width or less gives 0, 55% or
 *   more gives 1; the lip contours UPPER_LIP_BOTTOM / LOWER_LIP_TOP lie on the top / bottom row of
 *   the mouth features, so their gap is the mouth's height in pixels;
 * - the five landmarks sit at the aligner's template places in the box, turned by the roll.
 * process does the work at once and hands a finished Task of the served play-services-tasks (its
 * listeners run on the main thread, as ML Kit's do); a closed detector answers with a failed task.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FaceDetector {
    private static final float[] TEMPLATE = {
            0.3419f, 0.4616f, 0.6565f, 0.4598f, 0.5002f, 0.6405f, 0.3710f, 0.8247f, 0.6315f, 0.8232f};

    private final FaceDetectorOptions options;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        try {
            Bitmap bitmap = image.bitmap;
            if (image.rotationDegrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(image.rotationDegrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
            return Tasks.forResult(detect(bitmap));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
        closed = true;
    }

    private static int diff(int a, int b) {
        return Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) + Math.abs(((a >> 8) & 255) - ((b >> 8) & 255))
                + Math.abs((a & 255) - (b & 255));
    }

    private List<Face> detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int bg = background(px, w, h);

        // Regions are labelled on a grid of at most 160 cells a side, sampled at cell centres.
        int step = Math.max(1, Math.max(w, h) / 160);
        int gw = (w + step - 1) / step, gh = (h + step - 1) / step;
        int[] label = new int[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int x = Math.min(gx * step + step / 2, w - 1), y = Math.min(gy * step + step / 2, h - 1);
                label[gy * gw + gx] = diff(px[y * w + x], bg) > 60 ? -1 : 0;
            }
        }
        List<Face> faces = new ArrayList<>();
        int[] queue = new int[gw * gh];
        int next = 0;
        for (int start = 0; start < label.length; start++) {
            if (label[start] != -1) continue;
            next++;
            int head = 0, tail = 0, minX = gw, minY = gh, maxX = -1, maxY = -1;
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int c = queue[head++], cx = c % gw, cy = c / gw;
                minX = Math.min(minX, cx); maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy); maxY = Math.max(maxY, cy);
                int[] around = {cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1};
                for (int n : around) {
                    if (n >= 0 && label[n] == -1) {
                        label[n] = next;
                        queue[tail++] = n;
                    }
                }
            }
            int cellsW = maxX - minX + 1, cellsH = maxY - minY + 1;
            Rect box = new Rect(minX * step, minY * step, Math.min(w, (maxX + 1) * step), Math.min(h, (maxY + 1) * step));
            if (tail < 20 || tail < 0.3f * cellsW * cellsH || box.width() < options.minFaceSize * w) continue;
            faces.add(describe(px, w, bg, box, label, gw, step, next));
        }
        return faces;
    }

    private static int background(int[] px, int w, int h) {
        int n = 2 * (w + h);
        int[][] ch = new int[3][n];
        int k = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int p = px[y * w + x];
                ch[0][k] = (p >> 16) & 255; ch[1][k] = (p >> 8) & 255; ch[2][k++] = p & 255;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x : new int[]{0, w - 1}) {
                int p = px[y * w + x];
                ch[0][k] = (p >> 16) & 255; ch[1][k] = (p >> 8) & 255; ch[2][k++] = p & 255;
            }
        }
        for (int[] c : ch) Arrays.sort(c, 0, k);
        return 0xFF000000 | (ch[0][k / 2] << 16) | (ch[1][k / 2] << 8) | ch[2][k / 2];
    }

    private Face describe(int[] px, int w, int bg, Rect box, int[] label, int gw, int step, int id) {
        // Mass centre, second moments and the most common colour (4 bits a channel) of the region.
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        int count = 0;
        int[] hist = new int[4096];
        for (int y = box.top; y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                if (label[(y / step) * gw + x / step] != id) continue;
                int p = px[y * w + x];
                hist[((p >> 12) & 0xF00) | ((p >> 8) & 0xF0) | ((p >> 4) & 0xF)]++;
                count++;
                sx += x; sy += y; sxx += (double) x * x; syy += (double) y * y; sxy += (double) x * y;
            }
        }
        int mode = 0;
        for (int i = 1; i < hist.length; i++) if (hist[i] > hist[mode]) mode = i;
        int main = 0xFF000000 | ((mode & 0xF00) << 12 | 0x080000) | ((mode & 0xF0) << 8 | 0x0800) | ((mode & 0xF) << 4 | 0x08);
        double mx = sx / count, my = sy / count;
        double mu20 = sxx / count - mx * mx, mu02 = syy / count - my * my, mu11 = sxy / count - mx * my;
        double spread = Math.sqrt((mu20 - mu02) * (mu20 - mu02) + 4 * mu11 * mu11);
        float roll = 0;
        if ((mu20 + mu02 + spread) > 1.15 * 1.15 * (mu20 + mu02 - spread)) {
            roll = (float) Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu20 - mu02)) - 90;
            if (roll <= -90) roll += 180;
        }

        float bw = box.width(), bh = box.height(), cx = box.exactCenterX(), cy = box.exactCenterY();
        double fx = 0, fy = 0;
        int features = 0;
        int[] eyeL = {Integer.MAX_VALUE, -1}, eyeR = {Integer.MAX_VALUE, -1};
        int mouthMinX = Integer.MAX_VALUE, mouthMaxX = -1, mouthTop = Integer.MAX_VALUE, mouthBottom = -1;
        for (int y = box.top; y < box.bottom; y++) {
            float ry = (y - box.top) / bh;
            for (int x = box.left; x < box.right; x++) {
                float rx = (x - box.left) / bw;
                if (rx < 0.1f || rx > 0.9f || ry < 0.1f || ry > 0.9f) continue;
                int p = px[y * w + x];
                if (diff(p, main) <= 80 || diff(p, bg) <= 60) continue;
                fx += x; fy += y; features++;
                if (ry >= 0.2f && ry <= 0.55f && rx >= 0.15f && rx <= 0.85f) {
                    int[] eye = rx < 0.5f ? eyeL : eyeR;
                    eye[0] = Math.min(eye[0], y); eye[1] = Math.max(eye[1], y);
                }
                if (ry >= 0.6f && rx >= 0.2f && rx <= 0.8f) {
                    mouthMinX = Math.min(mouthMinX, x); mouthMaxX = Math.max(mouthMaxX, x);
                    mouthTop = Math.min(mouthTop, y); mouthBottom = Math.max(mouthBottom, y);
                }
            }
        }
        if (features < 0.002f * count) {
            fx = mx; fy = my;
        } else {
            fx /= features; fy /= features;
        }
        float yaw = clamp((float) (60 * (fx - cx) / (bw / 2)), -90, 90);
        float pitch = clamp((float) (-60 * (fy - cy) / (bh / 2)), -90, 90);

        Float leftEye = null, rightEye = null, smile = null;
        if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
            leftEye = clamp(((eyeL[1] - eyeL[0] + 1) / bh - 0.02f) / 0.08f, 0, 1);
            rightEye = clamp(((eyeR[1] - eyeR[0] + 1) / bh - 0.02f) / 0.08f, 0, 1);
            smile = clamp(((mouthMaxX - mouthMinX + 1) / bw - 0.3f) / 0.25f, 0, 1);
        }
        List<FaceContour> contours = new ArrayList<>();
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            if (mouthBottom < 0) {
                mouthMinX = mouthMaxX = (int) cx;
                mouthTop = mouthBottom = (int) (box.top + 0.76f * bh);
            }
            contours.add(new FaceContour(FaceContour.UPPER_LIP_BOTTOM, line(mouthMinX, mouthMaxX, mouthTop)));
            contours.add(new FaceContour(FaceContour.LOWER_LIP_TOP, line(mouthMinX, mouthMaxX, mouthBottom)));
        }
        FaceLandmark[] landmarks = null;
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            landmarks = new FaceLandmark[5];
            double cos = Math.cos(Math.toRadians(roll)), sin = Math.sin(Math.toRadians(roll));
            for (int i = 0; i < 5; i++) {
                double dx = box.left + TEMPLATE[2 * i] * bw - cx, dy = box.top + TEMPLATE[2 * i + 1] * bh - cy;
                landmarks[i] = new FaceLandmark(new PointF((float) (cx + dx * cos - dy * sin), (float) (cy + dx * sin + dy * cos)));
            }
        }
        return new Face(box, pitch, yaw, roll, leftEye, rightEye, smile, contours, landmarks);
    }

    private static List<PointF> line(int x0, int x1, int y) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < 5; i++) points.add(new PointF(x0 + (x1 - x0) * i / 4f, y));
        return points;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
