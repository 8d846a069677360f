/*
 * Sends tip 2 (a face is found and is being searched) before FaceSearchJob scores it.
 */
package app.facesearch

suspend fun PrepareSearchCoroutine(session: SingleFaceSearchProcessor) {
    session.processBuilder3.callBack.onProcessTips(2)
}
