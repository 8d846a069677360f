/*
 * Finds the stored match-log embedding most similar to a feature string by loading all rows,
 * converting the string to an array and scoring each row against it. An empty table or a failed
 * conversion returns score 0, an empty ID and false.
 */
package app.facesearch

import android.content.Context
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.searchByFeature.FeatureSearchResult
import com.ai.face.faceSearch.searchByFeature.IFeatureSearch

class FaceFeatureSearcher(val context: Context) : IFeatureSearch {
    override fun search(faceFeature: String): FeatureSearchResult {
        val dao = FaceDatabase.getInstance(context).matchManyLogDao()
        val list = dao.loadAll()
        if (list.isEmpty()) {
            return FeatureSearchResult(0f, "", false)
        }
        // 计算相似度，返回最大的相似度
        val faceAISDKEngine = FaceAISDKEngine.getInstance(context)
        val featureArray = try {
            faceAISDKEngine.faceFeature2Array(faceFeature)
        } catch (e: Exception) {
            e.printStackTrace()
            // 如果转换失败，返回结果
            return FeatureSearchResult(0f, "", false)
        }
        // Starting at 0 means a row is kept only for a positive score; if no row scores above 0,
        // the result is still marked true but has an empty ID.
        var maxSimilarity = 0f
        var maxFaceID = ""
        for (log in list) {
            val score = faceAISDKEngine.evaluateSimilarityByEmbedding(featureArray, log.embedding)
            if (score > maxSimilarity) {
                maxSimilarity = score
                maxFaceID = log.faceID
            }
        }
        return FeatureSearchResult(maxSimilarity, maxFaceID, true)
    }
}
