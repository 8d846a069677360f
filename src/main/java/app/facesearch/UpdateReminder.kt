/*
 * Compares the current Unix time in seconds with expireTime and warnTime. Once expired, and only
 * while no dialog is flagged, the behaviour depends on the context. An Activity gets a
 * non-cancelable dialog whose button clears the flag and opens a browser page. An Application
 * instead launches FaceCameraActivity. Either way, a force-disabling UpdateStatusThread is then
 * started and the method returns. Past warnTime only, it starts a non-forcing UpdateStatusThread
 * and shows a toast.
 */
package app.facesearch

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.ai.face.base.FaceCameraActivity
import com.ai.face.lib.R

open class UpdateReminder {
  companion object {
    private var updateDialogShown = false
    fun checkExpiry(mContext: Context, warnTime: Long, expireTime: Long) {
        // currentTimeMillis is divided by 1000, so both thresholds are compared in seconds.
        if (System.currentTimeMillis() / 1000 > expireTime && !updateDialogShown) {
            // 过期 更新Dialog
            updateDialogShown = true
            // 显示 通知更新 dialog
            if (mContext is Activity) {
                AlertDialog.Builder(mContext)
                    .setTitle(R.string.update_sdk_tips_title)
                    .setMessage(R.string.update_sdk_dialog_tips)
                    .setCancelable(false)
                    .setPositiveButton(" Go ") { dialog, _ ->
                        updateDialogShown = false

                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        val content_url =
                            "https://sdk-update.example/notice"
                        intent.data = Uri.parse(content_url)
                        mContext.startActivity(intent)
                    }
                    .show()
            } else if (mContext is Application) {
                updateDialogShown = true
                val intent = Intent(
                    mContext,
                    FaceCameraActivity::class.java,
                )
                // NEW_TASK is required when starting an activity from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext.startActivity(intent)
            }
            // This starts for any context type, including one that is neither an Activity nor an
            // Application.
            UpdateStatusThread(mContext, isForceDisable = true).start()
            return
        }
        // Also reached after expiry while the dialog flag is still set, so such calls take the
        // warning path instead.
        if (System.currentTimeMillis() / 1000 > warnTime) {
            // 更新
            UpdateStatusThread(mContext, isForceDisable = false).start()
            Toast.makeText(mContext, R.string.update_sdk_toast_tips, Toast.LENGTH_SHORT)
                .show()
            val string =
                mContext.resources.getString(R.string.update_sdk_toast_tips)
        }
    }
}
}
