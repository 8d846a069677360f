/*
 * Drives the SDK's expiry check and environment check under Robolectric, then reads back the
 * dialog, the started activities, the toasts and the stored values they leave. checkExpiry is
 * called with two times in seconds taken around now. The steps of the first test depend on their
 * order: the second call on the application only warns because the first one's notice still
 * stands.
 */
package app.facesearch

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.ai.face.base.FaceCameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnvGuardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Seconds, the unit the checkExpiry times use here: now - 10 and now - 5 both lie in the past,
     * while now + 100 and now + 200 both lie ahead.
     */
    private val now = System.currentTimeMillis() / 1000

    @Test
    fun expiredSdkStopsTheAppAndANearExpiryOnlyWarns() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateReminder.checkExpiry(activity, now - 10, now - 5)
        // If no dialog was shown, getLatestAlertDialog gives null and the cast to the non-null
        // AlertDialog fails the test.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work that the click posted to the main looper before the started activity is
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        UpdateReminder.checkExpiry(app, now - 10, now - 5)
        // With the application as the context, the expired check starts FaceCameraActivity instead
        // of showing a dialog.
        assertEquals(FaceCameraActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // while the notice stands, later checks fall through to the warning
        UpdateReminder.checkExpiry(app, now - 10, now - 5)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNotNull(ShadowToast.getLatestToast())

        ShadowToast.reset()
        UpdateReminder.checkExpiry(app, now + 100, now + 200)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun environmentCheckRecordsFirstRunAndIsThrottled() {
        FaceEnvGuard.getInstance(app, true)
        FaceEnvGuard.checkEnvironment(app, null)
        val store = FaceEnvGuard.sInstance!!.store
        // Both stored values must be positive and no later than the current time in seconds, which
        // shows that the first check wrote them.
        assertTrue(store.getLong("0OO0oOo0", 0) in 1..System.currentTimeMillis() / 1000)
        assertTrue(store.getLong("0OO0oOoO", 0) in 1..System.currentTimeMillis() / 1000)
        val count = store.getInt("0OO0oOOo", 0)
        assertTrue(count >= 1)
        FaceEnvGuard.checkEnvironment(app, null)
        assertEquals(count, store.getInt("0OO0oOOo", 0))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
