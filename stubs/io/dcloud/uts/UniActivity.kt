/*
 * Stand-in for the uni-app runtime (not served): the Activity that shows the app's pages. It is
 * UTSAndroid's current Activity while it lives and hands activity and permission results on to
 * UTSAndroid.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class UniActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.attach(this)
    }

    override fun onResume() {
        super.onResume()
        UTSAndroid.attach(this)
    }

    override fun onDestroy() {
        UTSAndroid.detach(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.dispatchPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
