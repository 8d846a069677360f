/*
 * The functions of m-permission-manager that UniUTSMethodRegister dispatches (ids 0-8), with the
 * module's error subject and codes. Checks read the permission state of the app's context; the
 * sync ones return their result and throw a PermissionFailImpl, the others answer through
 * success or fail and then complete. Requests ask through the uni activity: one permission that
 * is denied fails (9010003, or 9010004 once the system no longer asks), several permissions
 * succeed with each one's state and allGranted. openAppSettings starts the app's details settings
 * screen and, when the user comes back, answers with the state of the given permission. An empty
 * permission name is answered with 9010001, a missing context or activity with 9010002.
 */
package uts.sdk.modules.mPermissionManager

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

val uniErrorSubject = "m-permission-manager"

val permissionUniErrors: Map<Number, String> = mapOf(
	9010001 to "The permission name is empty",
	9010002 to "No app context or activity is available",
	9010003 to "The permission was denied",
	9010004 to "The permission was denied and the system no longer asks; grant it in the app settings"
)

// The permissions that the module knows: the camera and media for faces, location and Bluetooth
// for the Bluetooth demo, and notifications.
val supportedPermissions: List<String> = listOf(
	"android.permission.CAMERA",
	"android.permission.RECORD_AUDIO",
	"android.permission.READ_EXTERNAL_STORAGE",
	"android.permission.WRITE_EXTERNAL_STORAGE",
	"android.permission.READ_MEDIA_IMAGES",
	"android.permission.ACCESS_FINE_LOCATION",
	"android.permission.ACCESS_COARSE_LOCATION",
	"android.permission.BLUETOOTH_SCAN",
	"android.permission.BLUETOOTH_CONNECT",
	"android.permission.POST_NOTIFICATIONS"
)

val REQ_CODE_APP_SETTINGS: Int = 9010

// The openAppSettings call that waits for the user to come back from the settings screen.
var pendingAppSettings: OpenAppSettingsOptions? = null

fun appContext(): Context = UTSAndroid.getAppContext() ?: throw PermissionFailImpl(9010002)

fun checkOne(context: Context, permission: String): PermissionCheckResult {
	val granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
	return PermissionCheckResult(permission, if (granted) "granted" else "denied", granted)
}

fun <T : Any> answerSuccess(res: T, success: ((res: T) -> Unit)?, complete: ((res: Any) -> Unit)?) {
	success?.invoke(res)
	complete?.invoke(res)
}

fun answerFail(error: PermissionFail, fail: ((error: PermissionFail) -> Unit)?, complete: ((res: Any) -> Unit)?) {
	fail?.invoke(error)
	complete?.invoke(error)
}

val runBlock1 = run {
	UTSAndroid.onAppActivityResult { requestCode, _, _ ->
		val options = pendingAppSettings
		if (requestCode != REQ_CODE_APP_SETTINGS || options == null) return@onAppActivityResult
		pendingAppSettings = null
		val permission = options.permission
		val res = if (permission == null || permission.length == 0) PermissionCheckResult("", "unknown", false) else checkOne(appContext(), permission)
		answerSuccess(res, options.success, options.complete)
	}
}

val checkPermissionSync: (permission: String) -> PermissionCheckResult = fun(permission: String): PermissionCheckResult {
	if (permission.length == 0) {
		throw PermissionFailImpl(9010001)
	}
	return checkOne(appContext(), permission)
}

val checkPermissionsSync: (permissions: UTSArray<String>) -> CheckPermissionsResult = fun(permissions: UTSArray<String>): CheckPermissionsResult {
	if (permissions.any { it.length == 0 }) {
		throw PermissionFailImpl(9010001)
	}
	val context = appContext()
	val results = UTSArray(permissions.map { checkOne(context, it) })
	return CheckPermissionsResult(results, results.all { it.granted })
}

val checkPermission: (options: CheckPermissionOptions) -> Unit = fun(options: CheckPermissionOptions) {
	try {
		val res = checkPermissionSync(options.permission)
		answerSuccess(res, options.success, options.complete)
	} catch (e: PermissionFailImpl) {
		answerFail(e, options.fail, options.complete)
	}
}

val checkPermissions: (options: CheckPermissionsOptions) -> Unit = fun(options: CheckPermissionsOptions) {
	try {
		val res = checkPermissionsSync(options.permissions)
		answerSuccess(res, options.success, options.complete)
	} catch (e: PermissionFailImpl) {
		answerFail(e, options.fail, options.complete)
	}
}

val requestPermission: (options: RequestPermissionOptions) -> Unit = fun(options: RequestPermissionOptions) {
	val activity: Activity? = UTSAndroid.getUniActivity()
	if (options.permission.length == 0 || activity == null) {
		answerFail(PermissionFailImpl(if (activity == null) 9010002 else 9010001), options.fail, options.complete)
		return
	}
	UTSAndroid.requestSystemPermission(activity, listOf(options.permission), { allGranted, _ ->
		if (allGranted) {
			val res = PermissionGrantResult(options.permission, "granted", true)
			answerSuccess(res, options.success, options.complete)
		}
	}, { doNotAskAgain, _ ->
		answerFail(PermissionFailImpl(if (doNotAskAgain) 9010004 else 9010003), options.fail, options.complete)
	})
}

val requestPermissions: (options: RequestPermissionsOptions) -> Unit = fun(options: RequestPermissionsOptions) {
	val activity: Activity? = UTSAndroid.getUniActivity()
	if (options.permissions.any { it.length == 0 } || activity == null) {
		answerFail(PermissionFailImpl(if (activity == null) 9010002 else 9010001), options.fail, options.complete)
		return
	}
	val answer = fun(denied: List<String>) {
		val results = UTSArray(options.permissions.map { PermissionGrantResult(it, if (it in denied) "denied" else "granted", it !in denied) })
		val res = RequestPermissionsResult(results, denied.isEmpty())
		answerSuccess(res, options.success, options.complete)
	}
	// A partly granted request reaches both handlers; it is answered once, by the denied one.
	UTSAndroid.requestSystemPermission(activity, options.permissions, { allGranted, _ ->
		if (allGranted) answer(listOf())
	}, { _, denied ->
		answer(denied)
	})
}

val openAppSettings: (options: OpenAppSettingsOptions) -> Unit = fun(options: OpenAppSettingsOptions) {
	val activity: Activity? = UTSAndroid.getUniActivity()
	if (activity == null) {
		answerFail(PermissionFailImpl(9010002), options.fail, options.complete)
		return
	}
	pendingAppSettings = options
	val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
	activity.startActivityForResult(intent, REQ_CODE_APP_SETTINGS)
}

val getSupportedPermissionsSync: () -> GetSupportedPermissionsResult = fun(): GetSupportedPermissionsResult {
	return GetSupportedPermissionsResult(UTSArray(supportedPermissions))
}

val getBluetoothDemoInfoSync: () -> BluetoothDemoInfo = fun(): BluetoothDemoInfo {
	val manager = appContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
	val adapter: BluetoothAdapter? = manager?.adapter
	if (adapter == null) {
		return BluetoothDemoInfo(false, false, "unavailable", -1)
	}
	val state = adapter.state
	val stateText = when (state) {
		BluetoothAdapter.STATE_ON -> "on"
		BluetoothAdapter.STATE_TURNING_ON -> "turning_on"
		BluetoothAdapter.STATE_TURNING_OFF -> "turning_off"
		else -> "off"
	}
	return BluetoothDemoInfo(true, adapter.isEnabled, stateText, state)
}
