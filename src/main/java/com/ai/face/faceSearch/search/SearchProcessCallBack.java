/*
 * What a 1:N search reports to the app: tips (codes), the faces of each frame, the matches and the
 * log line of a search. Each method does nothing unless overridden.
 */
package com.ai.face.faceSearch.search;

import android.graphics.Bitmap;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.List;

public abstract class SearchProcessCallBack {
    /** 1:1 search: the best match above the threshold, with the frame and its liveness score. */
    public void onMostSimilar(String faceID, float score, Bitmap bitmap, float liveness) {
    }

    /** The matches of a frame (every match above the threshold when callBackAllMatch is set). */
    public void onFaceMatched(List<FaceSearchResult> matchedResults, Bitmap bitmap, float liveness) {
    }

    /** The faces of the last frame, with their boxes, for GraphicOverlay. */
    public void onFaceDetected(List<FaceSearchResult> results) {
    }

    public void onProcessTips(int code) {
    }

    public void onLog(String log) {
    }
}
