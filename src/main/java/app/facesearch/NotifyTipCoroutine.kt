/*
 * Sends process tip 5 to the search builder's callback.
 */
package app.facesearch

suspend fun NotifyTipCoroutine(controller: DefaultSearchEngine) {
    controller.searchProcessBuilder.callBack.onProcessTips(5)
}
