/*
 * Sends the URL as an ACTION_VIEW intent from the uni activity so another app can open it. It
 * returns true once the intent is started, and false for an empty URL, a missing activity or any
 * thrown error.
 */
package uts.sdk.modules.mOpenapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid

val openExternalApp: (url: String) -> Boolean = fun(url: String): Boolean {
	if (url.length == 0) {
		return false
	}
	try {
		val uniActivity: Activity? = UTSAndroid.getUniActivity()
		if (uniActivity == null) {
			return false
		}
		val uri = Uri.parse(url)
		val intent = Intent(Intent.ACTION_VIEW, uri)
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		uniActivity.startActivity(intent)
		return true
	} catch (e: Throwable) {
		return false
	}
}
