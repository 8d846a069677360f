/*
 * Calls method 0 of m-openapp through UTSBridge with a URL. A non-empty URL returns true and
 * starts an ACTION_VIEW intent carrying exactly that URL, while an empty one returns false and
 * starts nothing. Host.start returns the page, and its shadow records the activities it starts.
 */
package uts.sdk.modules.mOpenapp

import android.content.Intent
import host.Host
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenExternalAppTest {
    @Test
    fun openExternalAppStartsViewIntentWithUrl() {
        val page = Host.start()
        assertEquals(true, UTSBridge.callUTSMethod("m-openapp", 0, arrayOf("alipays://platformapi/startapp?appId=1")))
        val started = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("alipays://platformapi/startapp?appId=1", started.dataString)
    }

    @Test
    fun emptyUrlStartsNothing() {
        val page = Host.start()
        assertEquals(false, UTSBridge.callUTSMethod("m-openapp", 0, arrayOf("")))
        assertNull(shadowOf(page).nextStartedActivity)
    }
}
