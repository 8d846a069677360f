/*
 * Holds a four-colour sequence, black followed by red, green and blue in shuffled order, together
 * with the timing state used to step through it. Each instance shuffles with SecureRandom, so the
 * order differs per instance. shouldRefresh signals a timeout once a sequence has started and
 * while the index has not reached the end.
 */
package app.facesearch;

import android.graphics.Color;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 背景随机色盘
 * <p>第一个颜色为黑色，其后为随机顺序的红、绿、蓝三色。</p>
 */
public final class RandomColorPalette {

    /**
     * 4个颜色，第一个为黑色
     */
    public final int[] colors;

    public final ArrayList<ColorSample> frameHistory = new ArrayList<>(4);
    public final ArrayList<ColorSample> faceHistory = new ArrayList<>(3);

    /**
     * 当前颜色索引，-1 表示尚未开始
     */
    public int currentIndex = -1;

    public long lastFrameTime = -1;
    public long lastRequestTime = -1;
    /**
     * Starts at 0, so until it is set, any currentTime of at least 3000 satisfies the 3 s branch.
     */
    public long lastSwitchTime;

    // 颜色：黑色 -> 三个随机顺序的红、绿、蓝
    public RandomColorPalette() {
        colors = new int[4];
        colors[0] = Color.BLACK;
        List<Integer> shuffled = new ArrayList<>(
                Arrays.asList(Color.RED, Color.GREEN, Color.BLUE)
        );
        Collections.shuffle(shuffled, new SecureRandom());
        colors[1] = shuffled.get(0);
        colors[2] = shuffled.get(1);
        colors[3] = shuffled.get(2);
    }

    // 已开始且未走完全部颜色时，距 lastFrameTime 满 12s 或距 lastSwitchTime 满 3s 则需要刷新
    public final boolean shouldRefresh(long currentTime) {
        // A lastFrameTime of -1 means not started, and currentIndex 4 means every colour has been
        // used. With lastSwitchTime 1000 and currentTime 4000, 3000 ms have passed, so the result
        // is true.
        return lastFrameTime >= 0
                && currentIndex != colors.length
                && (currentTime - lastFrameTime >= 12000
                || currentTime - lastSwitchTime >= 3000);
    }
}
