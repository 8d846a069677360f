/*
 * Suspend task that sends tip code -1 through the holder's process-builder callback, with no null
 * checks on builder or callback.
 */
package app.facesearch

import kotlinx.coroutines.CoroutineScope

class ProcessTipsResetTask(val holder: DefaultSearchEngine) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        holder.searchProcessBuilder.callBack.onProcessTips(-1)
    }
}
