/*
 * Sends tip 0 only if the engine has a builder and callback.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchEngine

suspend fun StartTipCoroutine(engine: FaceSearchEngine) {
    engine.searchProcessBuilder?.callBack?.onProcessTips(0)
}
