/*
 * Suspend task that sends tip code 0 to the engine's search callback, doing nothing when the
 * builder or callback is null.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchEngine
import kotlinx.coroutines.CoroutineScope

class SearchStartTipsTask(val engine: FaceSearchEngine) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        engine.searchProcessBuilder?.callBack?.onProcessTips(0)
    }
}
