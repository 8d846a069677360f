/*
 * Stand-in for the uni-app runtime (not served): the Android side that modules reach through
 * UTSAndroid. It hands out the current page Activity (the runtime's UniActivity) and the
 * application context, runs the onAppActivityResult listeners when an activity started for a
 * result finishes, and asks for permissions through the Activity.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object UTSAndroid {
    private var activity: Activity? = null
    private var appContext: Context? = null
    private val resultListeners = ArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()
    private val permissionRequests = HashMap<Int, PermissionRequest>()
    private var nextRequestCode = 0x5500

    private class PermissionRequest(
        val grant: (allGranted: Boolean, granted: List<String>) -> Unit,
        val deny: (doNotAskAgain: Boolean, denied: List<String>) -> Unit
    )

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = appContext

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    /**
     * Asks the user for the permissions that are not granted yet. grant gets the granted ones
     * (allGranted when none is denied); deny gets the denied ones, doNotAskAgain when the system
     * would no longer show its dialog for one of them.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: List<String>,
        grant: (allGranted: Boolean, granted: List<String>) -> Unit,
        deny: (doNotAskAgain: Boolean, denied: List<String>) -> Unit
    ) {
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            grant(true, permissions)
            return
        }
        val requestCode = nextRequestCode++
        permissionRequests[requestCode] = PermissionRequest(grant, deny)
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    /** The page Activity becomes current when it is created or comes to the front. */
    fun attach(page: Activity) {
        activity = page
        appContext = page.applicationContext
    }

    fun detach(page: Activity) {
        if (activity === page) activity = null
    }

    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in ArrayList(resultListeners)) listener(requestCode, resultCode, data)
    }

    fun dispatchPermissionsResult(page: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val request = permissionRequests.remove(requestCode) ?: return
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        val denied = permissions.filter { it !in granted }
        if (granted.isNotEmpty() || denied.isEmpty()) request.grant(denied.isEmpty(), granted)
        if (denied.isNotEmpty()) request.deny(denied.any { !page.shouldShowRequestPermissionRationale(it) }, denied)
    }
}
