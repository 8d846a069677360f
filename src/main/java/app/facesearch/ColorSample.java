/*
 * Colour statistics of a face region: mean RGB and luma of the valid pixels, and the ratios of
 * valid and saturated pixels (see ColorStats).
 */
package app.facesearch;

public final class ColorSample {
    public final double red;
    public final double green;
    public final double blue;
    public final int luma;
    public final float validRatio;
    public final float saturatedRatio;

    public ColorSample(double red, double green, double blue, int luma, float validRatio, float saturatedRatio) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.luma = luma;
        this.validRatio = validRatio;
        this.saturatedRatio = saturatedRatio;
    }
}
