/*
 * Reports the SDK's update status off the calling thread, as UpdateReminder starts it: with
 * isForceDisable the build has expired and the SDK is reported as disabled, otherwise an update
 * is due soon.
 */
package app.facesearch

import android.content.Context
import android.util.Log
import com.ai.face.lib.R

class UpdateStatusThread(private val context: Context, private val isForceDisable: Boolean) : Thread() {
    override fun run() {
        if (isForceDisable) {
            Log.e("FaceAI", context.resources.getString(R.string.update_sdk_dialog_tips))
        } else {
            Log.w("FaceAI", context.resources.getString(R.string.update_sdk_toast_tips))
        }
    }
}
