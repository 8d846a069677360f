/*
 * Sends tip 5 (search threshold out of range, so nothing is searched) to the processor's callback.
 */
package app.facesearch

import kotlinx.coroutines.CoroutineScope

class SearchFailTask(private val processor: FaceSearchProcessor) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        processor.processBuilder2.callBack.onProcessTips(5)
    }
}
