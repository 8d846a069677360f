/*
 * Keeps one guard object that holds an encrypted MMKV store. On each throttled call it uses stored
 * timestamps, the app's package name, its signing value and the FaceProcessBuilder settings to
 * choose the two bounds it passes to checkExpiry. getInstance must run first: createInstance fills
 * the shared companion fields and opens the store, and checkEnvironment reads those fields and
 * dereferences sInstance without a null test. Inside checkEnvironment, a first-run timestamp sets
 * alertMode and the interval, and a last-check timestamp throttles the rest. After that, a counter
 * path runs for packages outside the allowed list, and a lookup over fixed package values follows.
 */
package app.facesearch

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import com.tencent.mmkv.MMKV

/**
 * The instance carries only the store; every other piece of state sits in the companion object, so
 * it is shared by the whole process and survives across instances.
 */
class FaceEnvGuard : UpdateReminder() {

    /**
     * Set once in createInstance before the guard is published; reading it earlier throws
     * UninitializedPropertyAccessException. checkEnvironment keeps a first-run time under
     * "0OO0oOo0", a last-check time under "0OO0oOoO" and a counter under "0OO0oOOo" here.
     */
    lateinit var store: MMKV

    companion object {
        /**
         * Monitor for the second, locked null test in getInstance.
         */
        val lock = Object()
        /**
         * Volatile so a thread that skips the lock still sees a fully built guard once another
         * thread has published it.
         */
        @Volatile
        var sInstance: FaceEnvGuard? = null
        /**
         * Minimum gap in minutes between full runs of checkEnvironment. createInstance may double
         * it twice (15 → 30 → 60), and checkEnvironment may later overwrite it with 1 or 2.
         */
        var checkIntervalMinutes = 15
        /**
         * Appended to by createInstance without clearing, so a second createInstance call adds
         * duplicates; the membership test in checkEnvironment gives the same answer either way.
         */
        val allowedList = ArrayList<String>()
        /**
         * Holds the loadAIModel output for the context's package name, which is compared against
         * allowedList entries and the literal case values in checkEnvironment.
         */
        var packageName: String = ""
        /**
         * Starts at -7, which neither counter test matches; checkEnvironment sets 1 or 2 from the
         * elapsed time since first run.
         */
        var alertMode: Int = -7
        /**
         * Filled by createInstance; some cases in checkEnvironment dereference it with !!, so it
         * must be set before they run.
         */
        var appDigest: String? = null
        /**
         * Used as the MMKV store ID, but only after createInstance has replaced it with the
         * loadAIModel output.
         */
        var storeName: String = "Lili0loO" + "20260511"
        /**
         * Only ever tested with contains, so each literal fragment in checkEnvironment just has to
         * appear somewhere inside it.
         */
        var signatureHash: String = ""

        /**
         * Double-checked locking: the unlocked test avoids the monitor once built, and the locked
         * test stops two threads from both creating a guard. extendedCheck only has an effect on
         * the call that actually creates the guard.
         */
        @JvmStatic
        fun getInstance(context: Context, extendedCheck: Boolean): FaceEnvGuard {
            return sInstance ?: synchronized(lock) {
                sInstance ?: createInstance(context, extendedCheck).also { sInstance = it }
            }
        }

        /**
         * Called before checkEnvironment on each verification reset: makes sure the guard exists,
         * as getInstance does, so the check that follows runs; it turns no check off.
         */
        @JvmStatic
        fun setEnabled(context: Context, extendedCheck: Boolean) {
            getInstance(context, extendedCheck)
        }

        /**
         * Has no locking of its own and does not set sInstance, so calling it directly yields a
         * guard that checkEnvironment never reads.
         */
        fun createInstance(context: Context, extendedCheck: Boolean): FaceEnvGuard {
            val guard = FaceEnvGuard()
            // Feeds the current storeName plus the emulator Boolean as text ("true" or "false")
            // through loadAIModel. Because storeName is a companion var, a second call would
            // transform the already-replaced value.
            storeName = FaceAIModelInterface.loadAIModel(storeName + EnvInfo.isEmulator(context))
            if (extendedCheck) {
                // extendedCheck doubles the interval and adds two more resource arrays to the
                // allowed names.
                checkIntervalMinutes *= 2
                allowedList.addAll(listOf(*context.resources.getStringArray(R.array.EncrolBase)))
                allowedList.addAll(listOf(*context.resources.getStringArray(R.array.AndroidMessageSearch)))
            }
            // This array is added whether or not extendedCheck is set.
            allowedList.addAll(listOf(*context.resources.getStringArray(R.array.OneTimeVerify)))
            // The package name is compared only in this transformed form, so allowedList entries
            // and case values must be in the same form.
            packageName = FaceAIModelInterface.loadAIModel(context.packageName)
            signatureHash = FaceAIModelInterface.loadAIModel(EnvInfo.signatureOf(context))
            // Unlike the package and signature values, the digest is stored exactly as EnvInfo
            // returns it.
            appDigest = EnvInfo.digestOf(context)
            // Example: with extendedCheck on an emulator, 15 becomes 30 and then 60 minutes.
            if (EnvInfo.isEmulator(context)) {
                checkIntervalMinutes *= 2
            }
            // Must run before mmkvWithID, which needs MMKV initialised.
            MMKV.initialize(context)
            val storeKey = FaceAIModelInterface.loadAIModel(storeName + EnvInfo.isEmulator(context))
            // Mode 1 is MMKV's single-process mode, and the third argument is the crypt key.
            guard.store = MMKV.mmkvWithID(storeName, 1, storeKey)
            // For a matching package, the first-run entry is overwritten with a fixed value every
            // time a guard is created.
            if (packageName.contains("0af76db301645511e26e5adc958c2")) {
                guard.store.putLong("0OO0oOo0", 1701301917)
            }
            // Repeats the same test, and it must stay after the store write: the next line
            // replaces packageName, so the write would no longer be reached if it came later.
            if (packageName.contains("0af76db301645511e26e5adc958c2")) {
                packageName = FaceAIModelInterface.loadAIModel("app.release")
                signatureHash = FaceAIModelInterface.loadAIModel("25:18:E6:15:17:3A:5C:18:63:64:8D:68:08:55:53:40:0C:04:03:71")
            }
            return guard
        }

        // Runs at most once per check interval; sets the validity window through checkExpiry
        // depending on the stored first-run time, the package and its signature.
        @JvmStatic
        fun checkEnvironment(context: Context, builder: FaceProcessBuilder?) {
            // sInstance!! throws NullPointerException unless getInstance has already run.
            val installTime = sInstance!!.store.getLong("0OO0oOo0", 0)
            // On the first call only the current time in seconds is stored, so alertMode and the
            // interval stay as createInstance left them.
            if (installTime == 0L) {
                sInstance!!.store.putLong("0OO0oOo0", System.currentTimeMillis() / 1000)
            } else {
                val elapsedSeconds = System.currentTimeMillis() / 1000 - installTime
                // The larger limit must be tested first, since any value above it is also above
                // the smaller one. Example: 10,000,000 elapsed seconds gives alertMode 1 and a
                // 2-minute interval, while 11,000,000 gives alertMode 2 and a 1-minute interval.
                when {
                    elapsedSeconds > 10604799L -> {
                        checkIntervalMinutes = 1
                        alertMode = 2
                    }
                    elapsedSeconds > 9999999L -> {
                        alertMode = 1
                        checkIntervalMinutes = 2
                    }
                }
            }

            // The default of 0 makes the elapsed value huge, so the first call always passes the
            // throttle.
            val lastCheckTime = sInstance!!.store.getLong("0OO0oOoO", 0)
            val elapsedSinceLastCheck = System.currentTimeMillis() / 1000 - lastCheckTime

            // The interval is converted to seconds as a Long; the default 15 minutes means 900
            // seconds.
            if (elapsedSinceLastCheck > checkIntervalMinutes * 60L) {
                // Stored before any later test, so this run counts against the throttle even when
                // a branch returns early.
                sInstance!!.store.putLong("0OO0oOoO", System.currentTimeMillis() / 1000)
                // Membership is exact string equality against the resource entries.
                if (packageName !in allowedList) {
                    // Only logs and shows a toast, then carries on with the counter.
                    if (Build.VERSION.SDK_INT > 37) {
                        Log.e("FaceAI", context.resources.getString(R.string.incompatible_version_tips))
                        Toast.makeText(context, R.string.incompatible_version_tips, Toast.LENGTH_SHORT).show()
                    }
                    // checkCount is the value before the increment, and the tests below use that
                    // value.
                    val checkCount = sInstance!!.store.getInt("0OO0oOOo", 0)
                    sInstance!!.store.putInt("0OO0oOOo", checkCount + 1)

                    val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    // Debuggable builds get a much higher threshold than release builds.
                    val threshold = if (isDebuggable) 55 else 6

                    // Example: a release build (threshold 6) with alertMode 2 and a stored count
                    // of 10 gives 10 > 9, so both bounds are set to one second before now.
                    if (checkCount > threshold + 3 && alertMode == 2) {
                        val expiredTime = System.currentTimeMillis() / 1000 - 1
                        checkExpiry(context, expiredTime, expiredTime)
                        return
                    }

                    // Example: alertMode 1 with a stored count of 7 in a release build gives 7 >
                    // 6, so the toast shows and the run ends. With alertMode -7 neither test
                    // fires, and control falls through to the second when.
                    if (checkCount > threshold && alertMode == 1) {
                        Toast.makeText(context, R.string.update_sdk_toast_tips, Toast.LENGTH_LONG).show()
                        return
                    }
                } else when (packageName) {
                    "46b4f0b0d6bd405b58b9735ee2f1a926736af6dd1b5dd7ad3c44a6b00c10a432" -> {
                        // A missing signature fragment selects the first pair, then a missing
                        // digest fragment the second, and only both present reach the third.
                        if (!signatureHash.contains("c2ee19f155fc723f12b6ba50227e0211229893c7d9f00fd9127dae2")) {
                            checkExpiry(context, 1750152085, 1839575645)
                        } else if (!appDigest!!.contains("c790d690fc72e15e3ff0946c8f3b990420")) {
                            checkExpiry(context, 1750152081, 2939575645)
                        } else {
                            checkExpiry(context, 2939575645, 3050471435)
                        }
                        return
                    }
                    "e01c79c5a59d7aa52c83bb908c5cbfac" -> {
                        // After the signature test, builder!! throws if builder is null. Reaching
                        // the last pair needs cameraType 1 and livenessType NONE.
                        if (!signatureHash.contains("b767ae37ea3f4fd94bbcf3d2449e925fabb691d9635769d33439b70a00485")) {
                            checkExpiry(context, 1756284825, 1799630425)
                            return
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1763952147, 1796630425)
                            return
                        } else if (builder.livenessType != FaceLivenessType.NONE) {
                            checkExpiry(context, 1756284825, 1798930425)
                            return
                        } else {
                            checkExpiry(context, 1783396052, 1785124052)
                            return
                        }
                    }
                    "b949e3e456a5a21b18476d1c4fce0493" -> {
                        // Same cascade as the previous case, with a different fragment and final
                        // pair.
                        if (!signatureHash.contains("980235443a21068fcce02c2b9d363d3054c")) {
                            checkExpiry(context, 1756284825, 1799630425)
                            return
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1763952147, 1796630425)
                            return
                        } else if (builder.livenessType != FaceLivenessType.NONE) {
                            checkExpiry(context, 1756284825, 1798930425)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "784842f13f8f994663740677586e766c" -> {
                        // Here the builder test is livenessOnly rather than the camera or liveness
                        // type.
                        if (!signatureHash.contains("184c494a582f8a6aba2cc8d7ad4660b3b8723776f1209a838c5")) {
                            checkExpiry(context, 1786890364, 1883462614)
                            return
                        } else if (!builder!!.livenessOnly) {
                            checkExpiry(context, 1782890364, 1889962614)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052471425)
                            return
                        }
                    }
                    "87f5043340978819a4898d4ae89ea436b1c52faa1d89cf7114585e8d35058c97" -> {
                        // Only the signature fragment decides between the two pairs.
                        if (!signatureHash.contains("43b4fcc2028c3c35dad1bb74e78395fbe52acee73620c577b6d5")) {
                            checkExpiry(context, 1756284825, 1756630425)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "11b71d4b1f8e566ab7f40303035443a05edf0bcdfd6fdb7b3a800061d8b5b05e" -> {
                        // All three outcomes return through the shared return below.
                        if (!signatureHash.contains("25701dd002a2c0a31f88edd915bacf768b9c229b551a11dcab50e")) {
                            checkExpiry(context, 1786890364, 1882462614)
                        } else if (!builder!!.livenessOnly) {
                            checkExpiry(context, 1782890364, 1882462614)
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                        }
                        return
                    }
                    "6745664a5d3f30669f8c138d1603f36b" -> {
                        // Camera type 1 is needed, after the signature fragment, for the final
                        // pair.
                        if (!signatureHash.contains("4ec1172cf92cdca75ec2e8646a2a18d5b6c27ab95")) {
                            checkExpiry(context, 1791561614, 1882462614)
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1791562614, 1882462614)
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                        }
                        return
                    }
                }
                // Reached in two ways: when packageName is outside the allowed list and neither
                // counter test returned, or when it is inside but matched none of the earlier
                // cases, which all return.
                when (packageName) {
                    "130ba165537bc76f0ca941775761a50f" -> {
                        // A missing fragment and a camera type other than 1 lead to the same pair.
                        if (!signatureHash.contains("4fa8e140cdf64a71fa4d3eb84d5c0bad43fbef8dc8d1e0e26f4")) {
                            checkExpiry(context, 1763952147, 1882462614)
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1763952147, 1882462614)
                        } else {
                            checkExpiry(context, 2711499672, 2741499672)
                        }
                        return
                    }
                    "6e2f483418d102742b64b5c7150e85293af6ad610a19adb4ae2fd98eebcd365f" -> {
                        // Same signature-then-livenessOnly cascade as in the earlier when.
                        if (!signatureHash.contains("47a9d821d7cd601ac9c6f6d489118030acef7693b29199f321")) {
                            checkExpiry(context, 1786890364, 1882462614)
                        } else if (!builder!!.livenessOnly) {
                            checkExpiry(context, 1782890364, 1889962614)
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                        }
                        return
                    }
                    "c3800c2b029af4179667bda067d1fb4f9a3d0cdfda08a94fc731e0a50f304621" -> {
                        // The fallback pair applies only when neither fragment is present; either
                        // one alone reaches the second pair.
                        if (!signatureHash.contains("86e79e2dd3a3e6054e226d7d69dbc3323d167c11fd685f41ea4f") && !signatureHash.contains("6e68669fe86107e5eb9891ef74cd")) {
                            checkExpiry(context, 1756284825, 1766630425)
                            return
                        } else {
                            checkExpiry(context, 2939575645, 3050470564)
                            return
                        }
                    }
                    "88667fb2c81af870650496fe5552f17e74f4ae06beebeabfb05b48d96f211015" -> {
                        // checkExpiry is called unconditionally first and may be called again by
                        // the tests below in the same run.
                        checkExpiry(context, 2395015081, 2395015081)
                        if (!signatureHash.contains("fac2981e7f21a6fd218e573d9a113783333e4682bd8f37e56bf22b7a5940715c3c")) {
                            checkExpiry(context, 1747965481, 1763863081)
                        }
                        // Tests the release string as text. Example: "9" matches, while "14" does
                        // not and triggers another call.
                        if (!Build.VERSION.RELEASE.contains("9")) {
                            checkExpiry(context, 1747965481, 1763863081)
                            return
                        }
                        return
                    }
                    "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab" -> {
                        // The signature fragment is tested before the API range.
                        if (!signatureHash.contains("9f51eb10775cd7da6b377ba930c52fa45c385a32da90486e")) {
                            checkExpiry(context, 1756433607, 1776433607)
                            return
                        }
                        // API levels 24 through 34 inclusive get the later pair.
                        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 34) {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        } else {
                            checkExpiry(context, 1756433607, 1795918407)
                            return
                        }
                    }
                    "8618b66ad58cdccf24425b36322ff140832ce44102d4b607b8b9a181cbc54d95" -> {
                        // A fixed pair, with no signature or builder test.
                        checkExpiry(context, 1798508019, 1801359219)
                        return
                    }
                    "e49a46d9ac504441a034d494896427be01ad8840a99e75c50dbc4b8b86d209bd" -> {
                        // As in the earlier two-fragment case, the first pair applies only when
                        // both fragments are absent.
                        if (!signatureHash.contains("b752bc33b966015b09b81c92c9ea1e3cc0915a703") && !signatureHash.contains("5c95bd8a18db9a2e6382e09698b51787b5ccd887bfaf62")) {
                            checkExpiry(context, 1775552768, 1775639168)
                            return
                        } else {
                            checkExpiry(context, 2949575645, 3050479564)
                            return
                        }
                    }
                    "e463af320daf4b4673eb6b03f445367b" -> {
                        // A camera type other than 1 gets the same pair as a signature miss.
                        if (!signatureHash.contains("3ccc1110f0ce2c03927df9c6a097595e4f5d4fd6e98f3aa")) {
                            checkExpiry(context, 1756284825, 1796630425)
                            return
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1756284825, 1796630425)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "7dcd1691b3a4d7ed69662457f72b0d755969125b6bf8f2e055812e4efde8ec6d" -> {
                        if (!signatureHash.contains("15be704ac934d9f571236268387a8eca1d5003fa7733c11e76")) {
                            checkExpiry(context, 1756284825, 1799630425)
                            return
                        } else if (builder!!.livenessType != FaceLivenessType.MOTION) {
                            checkExpiry(context, 1756284825, 1798930425)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33" -> {
                        // A fixed pair for this package.
                        checkExpiry(context, 1775165711, 1786844111)
                        val nowSeconds = System.currentTimeMillis() / 1000
                        return
                    }
                    "195dc5162e005c49d48be7f399c5a9a7b4772f0bac2ab09b2e20c0c8ecd7f0e8" -> {
                        // Same shape as the MOTION case above, with a different fragment.
                        if (!signatureHash.contains("0baf3c99585d68e317e8f96946dafca4")) {
                            checkExpiry(context, 1756284825, 1796630425)
                            return
                        } else if (builder!!.livenessType != FaceLivenessType.MOTION) {
                            checkExpiry(context, 1756284825, 1796630425)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "ed45e2fd124e3ffb0c89ce0e6f2d7357dc82b1ed6fb2db79b47591854f3e43ea" -> {
                        // A fixed pair, with no further tests.
                        checkExpiry(context, 1799279574, 1808005977)
                        return
                    }
                    "9ee1f478d2c8883f7878f920e50d87a5" -> {
                        // A fixed pair, with no further tests.
                        checkExpiry(context, 1799327429, 1833563429)
                        return
                    }
                    "cb99b728063f0bc5d83d2cae69a6edee" -> {
                        // Like the earlier unconditional case, a missing fragment adds a second
                        // call in the same run.
                        checkExpiry(context, 2151330172, 2559106172)
                        if (!signatureHash.contains("0b2b913b8556404f088cb15d7337a42662718afb8be74d2a55")) {
                            checkExpiry(context, 1751435772, 1756792572)
                            return
                        }
                        return
                    }
                    "7d90494983ca32af3d864e07b9eb7e77" -> {
                        // livenessOnly must be true, after the signature, for the final pair.
                        if (!signatureHash.contains("71fbe6980aede2bdc2fa00f849033b4b20f52aab8b333cfe1b16")) {
                            checkExpiry(context, 1786269172, 1799461614)
                            return
                        } else if (!builder!!.livenessOnly) {
                            checkExpiry(context, 1786269179, 1799461634)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "c1f48d1ed502758fba61f584574964c07016472f90210abbcb5b4a5be90459f0" -> {
                        // With no !! here, a null builder is handled: it gets the later pair,
                        // while a non-null builder gets the same pair as a signature miss.
                        if (!signatureHash.contains("08b28143de8194e70edeb3bafd53a85")) {
                            checkExpiry(context, 1789891268, 1799125894)
                        } else if (builder == null) {
                            checkExpiry(context, 2998765225, 3052471425)
                        } else {
                            checkExpiry(context, 1789891268, 1799125894)
                        }
                        return
                    }
                    "69c6e554898225b3e29f034ab23eae9e" -> {
                        // Camera type 1 is required after the signature fragment.
                        if (!signatureHash.contains("fe8b64903c5e8eb5cba24885a6a3530a82bc42f6a7d6474")) {
                            checkExpiry(context, 1776418695, 1779010695)
                            return
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1776428695, 1779010695)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "89c0ac01c9250caf6259b12ada8a293e" -> {
                        // For the final pair this needs camera type 1, API 28 through 37 inclusive
                        // and MOTION liveness, in that order.
                        if (!signatureHash.contains("ea074059405dce7f5c29d7f6cc8ce3cec75f")) {
                            checkExpiry(context, 1756284825, 1799630425)
                            return
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1763952147, 1796630425)
                            return
                        } else if (Build.VERSION.SDK_INT <= 37 && Build.VERSION.SDK_INT >= 28) {
                            if (builder.livenessType != FaceLivenessType.MOTION) {
                                checkExpiry(context, 1756284825, 1798930425)
                                return
                            } else {
                                checkExpiry(context, 2998765225, 3052470425)
                                return
                            }
                        } else {
                            checkExpiry(context, 1757755251, 1799545625)
                            return
                        }
                    }
                    "d3dd8d6eb636d0e16f6715e7c73d2c0c0e783504f9890b9e0599b5a0a1c89989" -> {
                        // For API 35 and below, builder!! is dereferenced without a signature
                        // test; above 35 a single pair applies.
                        if (Build.VERSION.SDK_INT <= 35) {
                            if (builder!!.cameraType != 1) {
                                checkExpiry(context, 1763952147, 1796630425)
                                return
                            }
                            if (builder.livenessType == FaceLivenessType.SILENT_LIVE && builder.livenessType == FaceLivenessType.NONE) {
                                checkExpiry(context, 2939575645, 3050471435)
                                return
                            } else {
                                checkExpiry(context, 1756284825, 1796630425)
                                return
                            }
                        } else {
                            checkExpiry(context, 1757755251, 2929545625)
                            return
                        }
                    }
                    "0759f049698ec8bb5a2bb7e2070508aa" -> {
                        // Same null-builder handling as the earlier case of this shape.
                        if (!signatureHash.contains("e62c4c3f2e5c029469cad5c44a187f1235c762a670d3dc629")) {
                            checkExpiry(context, 1789891268, 1799125894)
                        } else if (builder == null) {
                            checkExpiry(context, 2998765225, 3052471425)
                        } else {
                            checkExpiry(context, 1789891268, 1799125894)
                        }
                        return
                    }
                    "bf80a092eb3e5b2d3ddda30e1142225c" -> {
                        // The same livenessOnly cascade as the earlier cases, with different first
                        // bounds.
                        if (!signatureHash.contains("aab65342d0742ac98ffbb2b2133b7a520d17e")) {
                            checkExpiry(context, 1786269172, 1794461614)
                            return
                        } else if (!builder!!.livenessOnly) {
                            checkExpiry(context, 1786269179, 1793461634)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "95cd9a6754598a776a144c763f7389ae" -> {
                        // A missing signature fragment and a camera type other than 1 share one
                        // pair.
                        if (!signatureHash.contains("cf5b2e25ec04dd512589e65fac21394b455c5149b58d2a2a9")) {
                            checkExpiry(context, 1793598580, 1882462614)
                            return
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1793598580, 1882462614)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "afdcbdd1ec37390128d05a3bb8ad23b0e27b59140e64d57de0119b1fc7e8c169" -> {
                        // The signature-then-livenessOnly cascade again.
                        if (!signatureHash.contains("35be92494de78c90d71d270b42de489a2de8ab806fd08155d6c")) {
                            checkExpiry(context, 1786890364, 1883462614)
                            return
                        } else if (!builder!!.livenessOnly) {
                            checkExpiry(context, 1782890364, 1889962614)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052471425)
                            return
                        }
                    }
                    "596a5e6e650161ce4781614b10449c68c34e2e5f2ff26d8b5c90138b89c9211c" -> {
                        // The camera-type cascade, with slightly different bounds for each miss.
                        if (!signatureHash.contains("6e68669fe86107e5eb9891ef74cdbec741b82a486b4b54ac49e")) {
                            checkExpiry(context, 1791800110, 1797030110)
                            return
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1791800110, 1798030110)
                            return
                        } else {
                            checkExpiry(context, 2998765225, 3052470425)
                            return
                        }
                    }
                    "4b5807e61a09ffc0940a5f6233db812321de26c0b33b3a97f745207868a96ab4" -> {
                        // Here the final pair is reached only with the fragment present and camera
                        // type 1.
                        if (!signatureHash.contains("7641ff34d30e1b7f2ef604da0eefe10e2feffd3e74214ff95e62408cd56815")) {
                            checkExpiry(context, 1763952147, 1796630425)
                            return
                        } else if (builder!!.cameraType != 1) {
                            checkExpiry(context, 1763952147, 1796630425)
                            return
                        } else {
                            checkExpiry(context, 3000070425, 3052470425)
                            return
                        }
                    }
                    else -> {
                        // Unmatched packages return without calling checkExpiry, so this run sets
                        // no bounds for them.
                        return
                    }
                }
            }
        }
    }
}
