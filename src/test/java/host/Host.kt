/*
 * The host's part of the uni-app runtime under Robolectric: loads the four generated AutoRegister
 * entries as the runtime does, shows the page Activity (UniActivity), calls module methods through
 * UTSBridge by module name and method id, and then does what the system and the user do: runs the
 * activities that a module starts for a result until they finish and hands their result back,
 * and allows the permissions that a module asks for.
 */
package host

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UniActivity
import io.dcloud.uts.autoregister.UTSAutoRegisterEntry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

object Host {
    private val entries = listOf("UniFaceAISDK", "MOpenapp", "MPermissionManager", "OhyesAlipayOauth")

    /** Each module's methods in the order of their ids, as the page's side of a module numbers them. */
    val methods = mapOf(
        "FaceAISDK-Core" to listOf("addFaceBySDKCamera", "faceVerify", "livenessVerify", "addFaceBySDKImage",
            "getFaceFeature", "insertFaceFeature", "toastMessage", "deleteFaceFeature", "playTTS", "switchCamera", "goNativeApp"),
        "m-openapp" to listOf("openExternalApp"),
        "m-permission-manager" to listOf("checkPermissionSync", "checkPermissionsSync", "checkPermission", "checkPermissions",
            "requestPermission", "requestPermissions", "openAppSettings", "getSupportedPermissionsSync", "getBluetoothDemoInfoSync"),
        "ohyes-alipay-oauth" to listOf("getUTSAlipayOauthCode")
    )

    lateinit var page: UniActivity
    private var answered: ShadowActivity.PermissionsRequest? = null

    fun start(): UniActivity {
        for (name in entries) {
            val entry = Class.forName("io.dcloud.uts.generated.module.UtsSdkModules${name}AutoRegister")
                .getField("INSTANCE").get(null) as UTSAutoRegisterEntry
            entry.registerComponents()
            entry.registerMethods()
        }
        page = Robolectric.buildActivity(UniActivity::class.java).setup().get()
        return page
    }

    /** Calls module.method (a name of [methods] or a method id), then runs what the call started. */
    fun call(module: String, method: String, vararg args: Any?): Any? {
        val id = methods[module]?.indexOf(method)?.takeIf { it >= 0 } ?: method.toInt()
        val result = UTSBridge.callUTSMethod(module, id, arrayOf(*args))
        settle()
        return result
    }

    fun settle(timeout: Duration = Duration.ofSeconds(60)) {
        val shadowPage = shadowOf(page)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowPage.lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                shadowOf(page.application).grantPermissions(*request.requestedPermissions)
                page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                continue
            }
            val intent = shadowPage.nextStartedActivity ?: return
            val forResult = shadowPage.peekNextStartedActivityForResult()?.takeIf { it.intent.filterEquals(intent) }
            if (forResult != null) shadowPage.nextStartedActivityForResult
            if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue // the dialog answered above
            val requestCode = forResult?.requestCode ?: -1
            val component = intent.component?.takeIf { it.packageName == page.packageName }?.className
            if (component == null) {
                // another app's screen: the user comes back from it with no result
                println("started: ${intent.toUri(0)}")
                if (requestCode >= 0) shadowPage.callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null)
            } else if (requestCode >= 0) {
                val child = runUntilFinished(component, intent, timeout)
                shadowPage.callOnActivityResult(requestCode, shadowOf(child).resultCode, shadowOf(child).resultIntent)
            } else {
                println("started: $component")
                runUntilFinished(component, intent, Duration.ofMillis(200))
            }
        }
    }

    /**
     * Runs the main looper and what it starts until [done] holds and no other thread runs the SDK's
     * or a module's code (the work a call left in the background, such as a delete), twice in a
     * row, or until the timeout passes.
     */
    fun await(timeout: Duration, done: () -> Boolean) {
        val deadline = System.nanoTime() + timeout.toNanos()
        var quiet = 0
        while (quiet < 2 && System.nanoTime() < deadline) {
            Thread.sleep(10)
            settle()
            quiet = if (done() && !working()) quiet + 1 else 0
        }
    }

    private val sdkPackages = listOf("com.ai.face.", "app.facesearch.", "com.faceAI.", "com.norlanex.", "uts.sdk.modules.")

    private fun working() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread !== Thread.currentThread() && stack.any { frame -> sdkPackages.any { frame.className.startsWith(it) } }
    }

    /** Shows the activity until it finishes; past the timeout the user backs out of it. */
    private fun runUntilFinished(className: String, intent: android.content.Intent, timeout: Duration): Activity {
        val controller = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity::class.java), intent).setup()
        val activity = controller.get()
        val deadline = System.nanoTime() + timeout.toNanos()
        while (!activity.isFinishing && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        if (!activity.isFinishing) activity.finish()
        controller.pause().stop().destroy()
        return activity
    }
}
