/*
 * Each test builds a fresh UniActivity, registers the module's methods and calls them by numeric
 * id through UTSBridge. Ids 0, 1, 7 and 8 return their result directly, while the others answer
 * through success, fail and complete callbacks in an options object. Permissions are granted on
 * the shadow application, and a request is answered by replaying the last recorded dialog into
 * onRequestPermissionsResult. Every asynchronous answer is checked right after the call or the
 * replay, with no waiting, so the module must answer within that call.
 */
package uts.sdk.modules.mPermissionManager

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniActivity
import io.dcloud.uts.generated.module.UtsSdkModulesMPermissionManagerAutoRegister
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** m-permission-manager as a page calls it: through UTSBridge by module name and method id. */
@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private lateinit var activity: UniActivity
    /**
     * Holds each callback answer in arrival order, as the callback's name and its first argument.
     */
    private val answers = ArrayList<Pair<String, Any?>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UniActivity::class.java).setup().get()
        UtsSdkModulesMPermissionManagerAutoRegister.registerMethods()
    }

    private fun call(id: Int, vararg args: Any?): Any? = UTSBridge.callUTSMethod("m-permission-manager", id, arrayOf(*args))

    private fun options(key: String, value: Any?): UTSJSONObject {
        val o = UTSJSONObject(mapOf(key to value))
        // All three callbacks are set on every options object, so that only can check that nothing
        // but the expected pair arrived.
        for (name in listOf("success", "fail", "complete")) o[name] = UTSCallback { answers.add(name to it[0]) }
        return o
    }

    /**
     * Robolectric reports a permission as denied until it is granted here.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** Answers the system dialog of the last request, granting the given permissions. */
    private fun answerDialog(vararg granted: String) {
        val request = shadowOf(activity).lastRequestedPermission
        // The grant comes before the result is delivered, so a state the module reads back after
        // the dialog agrees with the answer.
        grant(*granted)
        // Each requested permission is answered granted if it is listed in granted and denied
        // otherwise, keeping the request's order and code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (it in granted) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray())
    }

    private fun only(name: String): Any? {
        // Exactly two answers must have come, the named one and then complete, and both must carry
        // the same object.
        assertEquals(listOf(name, "complete"), answers.map { it.first })
        assertSame(answers[0].second, answers[1].second)
        return answers[0].second
    }

    @Test
    fun checkPermissionSyncReadsTheAppState() {
        assertFalse((call(0, CAMERA) as PermissionCheckResult).granted)
        grant(CAMERA)
        val res = call(0, CAMERA) as PermissionCheckResult
        assertEquals(CAMERA to "granted", res.permission to res.status)
        assertTrue(res.granted)
    }

    @Test
    fun checkPermissionsSyncGivesEachStateAndAllGranted() {
        grant(CAMERA)
        // Results keep the order of the array: CAMERA is granted and RECORD_AUDIO is not, so
        // allGranted is false.
        val res = call(1, UTSArray(listOf(CAMERA, RECORD_AUDIO))) as CheckPermissionsResult
        assertEquals(listOf("granted", "denied"), res.results.map { it.status })
        assertFalse(res.allGranted)
    }

    @Test
    fun checkPermissionAnswersSuccessThenComplete() {
        call(2, options("permission", CAMERA))
        assertEquals("denied", (only("success") as PermissionCheckResult).status)
    }

    @Test
    fun checkPermissionsAnswersAllGranted() {
        grant(CAMERA, RECORD_AUDIO)
        call(3, options("permissions", UTSArray(listOf(CAMERA, RECORD_AUDIO))))
        assertTrue((only("success") as CheckPermissionsResult).allGranted)
    }

    @Test
    fun requestPermissionAsksTheActivityAndAnswersGranted() {
        call(4, options("permission", CAMERA))
        // Nothing is answered while the dialog is open.
        assertTrue(answers.isEmpty())
        answerDialog(CAMERA)
        val res = only("success") as PermissionGrantResult
        assertEquals(CAMERA to true, res.permission to res.granted)
    }

    @Test
    fun requestPermissionDeniedFailsWithItsCode() {
        // With the rationale flag on, a denial fails with 9010003 and the message
        // permissionUniErrors gives for that code.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        call(4, options("permission", CAMERA))
        answerDialog()
        val error = only("fail") as PermissionFail
        assertEquals(9010003, error.errCode)
        assertEquals(permissionUniErrors[9010003], error.errMsg)
        // Cleared so that only sees the second request's answers alone.
        answers.clear()
        // Once the system no longer shows its dialog, the page is sent to the settings (a new
        // page: Android answers a second request of one page while the first one is open).
        setUp()
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, false)
        call(4, options("permission", CAMERA))
        answerDialog()
        assertEquals(9010004, (only("fail") as PermissionFail).errCode)
    }

    @Test
    fun requestPermissionsPartlyGrantedAnswersOnceWithEachState() {
        call(5, options("permissions", UTSArray(listOf(CAMERA, RECORD_AUDIO))))
        answerDialog(CAMERA)
        val res = only("success") as RequestPermissionsResult
        // One success carries every permission's state in request order, even though RECORD_AUDIO
        // was refused.
        assertEquals(listOf(true, false), res.results.map { it.granted })
        assertFalse(res.allGranted)
    }

    @Test
    fun openAppSettingsAnswersWithTheStateOnReturn() {
        call(6, options("permission", CAMERA))
        // The settings page is opened for a result and aimed at this app's package.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.action)
        assertEquals("package:" + activity.packageName, started.intent.dataString)
        assertTrue(answers.isEmpty())
        grant(CAMERA)
        // The module answers when the settings page returns, whatever its result code, with the
        // state read at that moment; CAMERA was granted while the page was open.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue((only("success") as PermissionCheckResult).granted)
    }

    @Test
    fun getSupportedPermissionsSyncListsTheKnownOnes() {
        val res = call(7) as GetSupportedPermissionsResult
        assertTrue(res.permissions.containsAll(listOf(CAMERA, RECORD_AUDIO)))
    }

    @Test
    fun getBluetoothDemoInfoSyncReadsTheAdapter() {
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // State and enabled flag are set separately on the shadow adapter; the module must report
        // both, along with the text "on" and the raw state code.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val info = call(8) as BluetoothDemoInfo
        assertEquals(listOf<Any>(true, true, "on", BluetoothAdapter.STATE_ON), listOf(info.available, info.enabled, info.stateText, info.stateCode))
    }

    @Test
    fun emptyPermissionNameIsTheModulesError() {
        call(2, options("permission", ""))
        val error = only("fail") as PermissionFail
        // An empty name fails with the module's name as errSubject. In a list, one empty name
        // fails the whole request, and the sync check throws PermissionFailImpl with the same
        // code.
        assertEquals("m-permission-manager" to 9010001, error.errSubject to error.errCode)
        answers.clear()
        call(5, options("permissions", UTSArray(listOf(CAMERA, ""))))
        assertEquals(9010001, (only("fail") as PermissionFail).errCode)
        try {
            call(0, "")
            fail()
        } catch (e: PermissionFailImpl) {
            assertEquals(9010001, e.errCode)
        }
    }
}
