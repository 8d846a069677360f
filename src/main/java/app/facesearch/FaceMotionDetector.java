/*
 * Classifies a stream of face boxes using a sliding 500 ms window. Each update stores the box's
 * centre and size and drops samples older than 500 ms. The window is also cleared when time goes
 * backwards or jumps by more than 500 ms. Once three samples are present, the spread of the
 * centres and sizes, relative to the average box size, decides between stable and moving.
 */
package app.facesearch;

import java.util.ArrayDeque;

public final class FaceMotionDetector {

    public final ArrayDeque<FaceBoxSample> samples = new ArrayDeque<>();

    /**
     * Long.MIN_VALUE marks that there is no previous sample, so the first call never clears the
     * window.
     */
    public long lastTimestamp = Long.MIN_VALUE;

    /**
     * @return 1：人脸框无效或 500ms 内样本不足 3 个；2：稳定；3：有移动或尺寸抖动
     */
    public final int update(int left, int top, int right, int bottom, long timestamp) {
        int width = right - left;
        int height = bottom - top;

        // A zero or negative width or height clears all state, so the next valid box starts a
        // fresh window.
        if (width <= 0 || height <= 0) {
            reset();
            return 1;
        }

        if (lastTimestamp != Long.MIN_VALUE &&
                (timestamp < lastTimestamp || timestamp - lastTimestamp > 500L)
        ) {
            samples.clear();
        }
        lastTimestamp = timestamp;

        FaceBoxSample sample = new FaceBoxSample((left + right) / 2.0F, (top + bottom) / 2.0F, width, height, timestamp);
        samples.addLast(sample);

        // A sample exactly 500 ms old is kept, because only timestamps below the cutoff are
        // removed.
        long cutoff = timestamp - 500L;
        while (!samples.isEmpty() && samples.peekFirst().timestamp < cutoff) {
            samples.removeFirst();
        }

        if (samples.size() < 3) return 1;

        float minCenterX = Float.MAX_VALUE, maxCenterX = -Float.MAX_VALUE;
        float minCenterY = Float.MAX_VALUE, maxCenterY = -Float.MAX_VALUE;
        float minWidth = Float.MAX_VALUE, maxWidth = -Float.MAX_VALUE;
        float minHeight = Float.MAX_VALUE, maxHeight = -Float.MAX_VALUE;
        float totalWidth = 0.0F;
        float totalHeight = 0.0F;

        for (FaceBoxSample sampleItem : samples) {
            minCenterX = Math.min(minCenterX, sampleItem.centerX);
            maxCenterX = Math.max(maxCenterX, sampleItem.centerX);
            minCenterY = Math.min(minCenterY, sampleItem.centerY);
            maxCenterY = Math.max(maxCenterY, sampleItem.centerY);
            minWidth = Math.min(minWidth, sampleItem.width);
            maxWidth = Math.max(maxWidth, sampleItem.width);
            minHeight = Math.min(minHeight, sampleItem.height);
            maxHeight = Math.max(maxHeight, sampleItem.height);
            totalWidth += sampleItem.width;
            totalHeight += sampleItem.height;
        }

        float avgWidth = totalWidth / (float) samples.size();
        float avgHeight = totalHeight / (float) samples.size();
        // With an average width of 100, centre X ranging over 40..50 gives 10 / 100 = 0.1 > 0.08,
        // so the result is 3; widths of 95..105 give 0.1, which does not exceed 0.1.
        boolean unstable = (maxCenterX - minCenterX) / avgWidth > 0.08F || (maxCenterY - minCenterY) / avgHeight > 0.08F;
        boolean largeJitter = (maxWidth - minWidth) / avgWidth > 0.1F || (maxHeight - minHeight) / avgHeight > 0.1F;

        return unstable || largeJitter ? 3 : 2;
    }

    public final void reset() {
        samples.clear();
        lastTimestamp = Long.MIN_VALUE;
    }
}
