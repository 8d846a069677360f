/*
 * Orders FaceSearchResult objects by face score, highest first, by passing the second argument to
 * compareValues before the first.
 */
package app.facesearch;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FaceScoreComparator implements Comparator {
    public FaceScoreComparator() {
    }

    // 按分数降序
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((FaceSearchResult) second).getFaceScore(), ((FaceSearchResult) first).getFaceScore());
    }
}
