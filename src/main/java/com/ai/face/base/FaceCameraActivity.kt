/*
 * The screen that UpdateReminder starts from an Application context once the SDK build has
 * expired: it tells the user to update the SDK.
 */
package com.ai.face.base

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.ai.face.lib.R

class FaceCameraActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.update_sdk_tips_title)
        setContentView(TextView(this).apply {
            setText(R.string.update_sdk_dialog_tips)
            setPadding(48, 48, 48, 48)
        })
    }
}
