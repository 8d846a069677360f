/*
 * Sends tip 0 when a frame comes before a search process is running, if the engine has a builder
 * and callback.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchEngine
import kotlinx.coroutines.CoroutineScope

class SearchFallbackTask(val engine: FaceSearchEngine) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        engine.searchProcessBuilder?.callBack?.onProcessTips(0)
    }
}
