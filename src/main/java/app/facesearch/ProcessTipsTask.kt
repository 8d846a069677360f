/*
 * When run, sends tip code -1 to the processor's builder callback.
 */
package app.facesearch

class ProcessTipsTask(
    private val controller: FaceSearchProcessor,
) {
    fun run() {
        controller.processBuilder2.callBack.onProcessTips(-1)
    }
}
