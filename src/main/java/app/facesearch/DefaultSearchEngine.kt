/*
 * The search process for any search type other than N_SEARCH_1 and N_SEARCH_M: every face of a
 * frame is searched on its own, one frame at a time (isBusy), and the matches are reported through
 * ReportResultsCoroutine.
 */
package app.facesearch

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class DefaultSearchEngine(processBuilder: SearchProcessBuilder) : FaceSearchProcess(processBuilder) {
    val searchProcessBuilder = processBuilder
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun onFrameResult(rgbBitmap: Bitmap, irBitmap: Bitmap?) {
        if (isBusy || !canProcessNow()) return
        isBusy = true
        faceAligner.detectFaces(true, rgbBitmap, FaceDetectorCallback(this, System.currentTimeMillis(), rgbBitmap))
    }

    override fun prepareBitmap(imageProxy: ImageProxy, rotation: Int) {
        if (isBusy) {
            imageProxy.close()
            return
        }
        super.prepareBitmap(imageProxy, rotation)
        DataConvertUtils.imageProxy2Bitmap(imageProxy, reusableBitmap)
        onFrameResult(reusableBitmap, null)
    }

    override fun release() {
        super.release()
        scope.cancel()
    }
}
