/*
 * One face box seen by FaceMotionDetector: its centre, its size and when it was seen.
 */
package app.facesearch;

public final class FaceBoxSample {
    public final float centerX;
    public final float centerY;
    public final int width;
    public final int height;
    public final long timestamp;

    public FaceBoxSample(float centerX, float centerY, int width, int height, long timestamp) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }
}
