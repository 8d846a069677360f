/*
 * Callback of a verification or liveness session built with FaceProcessBuilder. The app overrides
 * the methods it needs: the match outcome, the liveness-only outcome, tip codes, the colour to
 * flash (-1 hides it) and the countdown progress from 0 to 1.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

public abstract class ProcessCallBack {
    public void onVerifyMatched(boolean isMatched, float similarity, float silentLivenessScore, Bitmap bitmap) {
    }

    public void onLivenessDetected(float silentLivenessScore, Bitmap bitmap) {
    }

    public void onProcessTips(int code) {
    }

    public void onColorFlash(int color) {
    }

    public void onTimeCountDown(float percent) {
    }
}
