package com.ai.face.base.baseImage;

import android.graphics.Bitmap;

/**
 * Results of BaseImageDispose. onProcessTips gets the tip codes of each frame; once a steady face
 * is found both onCompleted forms are called, so an app overrides the one it needs: the frame with
 * the liveness score, and in the second form also the frame's average brightness.
 */
public interface BaseImageCallBack {
    void onProcessTips(int tipsCode);

    default void onCompleted(Bitmap bitmap, float silentLiveValue) {
    }

    default void onCompleted(Bitmap bitmap, float silentLiveValue, float brightness) {
    }
}
