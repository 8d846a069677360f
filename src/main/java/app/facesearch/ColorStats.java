/*
 * Computes colour statistics for a frame of packed ARGB pixels and decides whether the frame is
 * usable. computeStats samples every fourth array element, averages RGB and luma over pixels that
 * are neither near-black nor saturated, and reports what fraction of samples were valid or
 * saturated. isValid checks a resulting ColorSample against fixed ranges.
 */
package app.facesearch;

public abstract class ColorStats {

    /**
     * 根据ColorSample判断该帧是否为有效色彩帧
     * 排除：
     * 数值越界的异常帧
     * 全黑帧
     * 有效像素过少或饱和像素过多的帧
     *
     * @param sample ColorSample色彩特征：RGB、亮度、有效像素占比、饱和像素占比等
     * @return true为有效帧，false为无效帧
     */
    public static boolean isValid(ColorSample sample) {

        if (sample == null)
            return false;

        // RGB 范围合法
        if (sample.red < 0 || sample.red > 255)
            return false;
        if (sample.green < 0 || sample.green > 255)
            return false;
        if (sample.blue < 0 || sample.blue > 255)
            return false;

        // 防止全黑帧（最大通道值过低）
        int maxRGB = (int) Math.max(sample.red, Math.max(sample.green, sample.blue));
        // The cast truncates, so channel means of 1.9 give 1 and the frame is rejected.
        if (maxRGB < 2)
            return false;

        // 亮度范围合法
        if (sample.luma < 0 || sample.luma > 255)
            return false;

        // 有效像素不能太少（避免统计偏差），且占比不超过 1
        if (!(sample.validRatio >= 0.05f && sample.validRatio <= 1.0f))
            return false;

        // 饱和像素占比必须合法，超过 0.2 视为强闪白异常帧
        if (!(sample.saturatedRatio >= 0f && sample.saturatedRatio <= 0.2f))
            return false;

        return true;
    }

    /**
     * 统计像素数据的平均 RGB 与亮度，每 4 个元素取一个像素采样
     *
     * @param pixels 像素数据，每个元素为一个 ARGB 颜色值
     * @return ColorSample {R, G, B, Luma, validRatio, saturatedRatio}
     */
    public static ColorSample computeStats(int[] pixels) {

        // An empty array yields an all-zero sample, which isValid rejects because validRatio 0 is
        // below 0.05; returning here also avoids dividing by a zero pixel count.
        if (pixels.length == 0) return new ColorSample(0, 0, 0, 0, 0f, 0f);

        long sumR = 0, sumG = 0, sumB = 0, sumLuma = 0;
        int validCount = 0; // 最大通道值在 [2, 255) 之间的像素数量
        int saturatedCount = 0; // 饱和白点数量
        int totalPixels = 0;

        // For 10 elements, indices 0, 4 and 8 are read, so totalPixels is 3.
        for (int i = 0; i < pixels.length; i += 4) {
            int argb = pixels[i];
            totalPixels++;

            int r = (argb >> 16) & 0xFF;
            int g = (argb >> 8) & 0xFF;
            int b = (argb) & 0xFF;

            int maxV = Math.max(r, Math.max(g, b));
            // A single channel at 255 marks the pixel saturated even if the others are dark, e.g.
            // (255, 0, 0).
            if (maxV >= 255) {
                // 饱和像素单独统计，不加入 RGB/luma 均值
                saturatedCount++;
                continue;
            }
            if (maxV < 2) continue;   // 近黑像素不计入

            // 标准 YUV 亮度公式
            int luma = (299 * r + 587 * g + 114 * b) / 1000;

            sumR += r;
            sumG += g;
            sumB += b;
            sumLuma += luma;
            validCount++;
        }

        float validRatio = validCount / (float) totalPixels;
        float satRatio = saturatedCount / (float) totalPixels;

        // With no valid pixel, the colour means are zero but the ratios are kept, so isValid fails
        // on maxRGB.
        if (validCount == 0) return new ColorSample(0f, 0f, 0f, 0, validRatio, satRatio);

        return new ColorSample(sumR / (double) validCount, sumG / (double) validCount, sumB / (double) validCount, (int) (sumLuma / validCount), validRatio, satRatio);
    }
}
