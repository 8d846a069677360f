package com.ai.face.base.addFace;

import android.graphics.Bitmap;

/**
 * Results of AddFaceDispose and CaptureFaceDispose. onProcessTips gets the tip codes of each
 * frame; once a face is taken both onCompleted forms are called, so an app overrides the one it
 * needs: the aligned face with the liveness score, and in the second form also the whole frame.
 */
public interface AddFaceCallBack {
    void onProcessTips(int tipsCode);

    default void onCompleted(Bitmap faceBitmap, float silentLiveValue) {
    }

    default void onCompleted(Bitmap faceBitmap, float silentLiveValue, Bitmap originBitmap) {
    }
}
