/*
 * Facts about the running app and device that FaceEnvGuard checks: whether it runs on an
 * emulator, the SHA-1 of the app's signing certificate as colon-separated uppercase hex, and the
 * SHA-256 of the installed APK file as lowercase hex.
 */
package app.facesearch

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.Locale

object EnvInfo {

    @JvmStatic
    fun isEmulator(context: Context): Boolean {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.PRODUCT.startsWith("sdk") || Build.MANUFACTURER.contains("Genymotion")
    }

    /** SHA-1 of the first signing certificate, e.g. "25:18:E6:...", or "" when there is none. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun signatureOf(context: Context): String {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val cert = info.signatures?.firstOrNull() ?: return ""
            MessageDigest.getInstance("SHA1").digest(cert.toByteArray())
                .joinToString(":") { String.format(Locale.US, "%02X", it.toInt() and 0xFF) }
        } catch (e: Exception) {
            ""
        }
    }

    /** SHA-256 of the app's APK file, or "" when it cannot be read. */
    @JvmStatic
    fun digestOf(context: Context): String {
        return try {
            val apk = File(context.applicationInfo.sourceDir ?: return "")
            val md = MessageDigest.getInstance("SHA-256")
            apk.inputStream().use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            md.digest().joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 0xFF) }
        } catch (e: Exception) {
            ""
        }
    }
}
