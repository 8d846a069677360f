/*
 * Rates the device low, middle or high from total memory, CPU core count, peak CPU frequency and
 * SDK level, caching the level in shared preferences under a version number. Core count and
 * frequency come from sysfs, with /proc/cpuinfo and the runtime as fallbacks, and the probes catch
 * their errors and fall back to defaults. getGpuName separately reads the GL renderer string
 * through a temporary EGL pbuffer context, or guesses from build hardware and board names.
 */
package com.ai.face.base.utils.performance

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES20
import android.os.Build
import app.facesearch.EglCore
import app.facesearch.EglPbufferSurface
import app.facesearch.EglSurfaceBase
import java.io.File

object DevicePerformance {
    /**
     * computePerformanceLevel returns only LOW, MIDDLE or HIGH; UNKNOWN is never produced there.
     */
    const val DEVICE_PERFORMANCE_UNKNOWN: Int = -1
    const val DEVICE_PERFORMANCE_LOW: Int = 0
    const val DEVICE_PERFORMANCE_MIDDLE: Int = 1
    const val DEVICE_PERFORMANCE_HIGH: Int = 2

    fun getDevicePerformance(context: Context): Int {
        val prefs =
            context.getSharedPreferences("device_performance_cache", Context.MODE_PRIVATE)
        val cachedVersion = prefs.getInt("cache_version", -1)
        val currentVersion = 2
        // The cache is used only when cache_version equals 2; a missing or different version
        // recomputes and stores the level with version 2.
        if (cachedVersion == currentVersion) {
            return prefs.getInt("perf_level", DEVICE_PERFORMANCE_MIDDLE)
        }
        val level = computePerformanceLevel(context)
        prefs.edit().putInt("perf_level", level).putInt("cache_version", currentVersion)
            .apply()

        return level
    }

    /**
     * 重新评估设备性能并更新缓存
     */
    fun reEvaluatePerformance(context: Context): Int {
        // Recomputes without consulting the cache, then overwrites both keys.
        val level = computePerformanceLevel(context)
        context.getSharedPreferences("device_performance_cache", Context.MODE_PRIVATE)
            .edit()
            .putInt("perf_level", level)
            .putInt("cache_version", 2)
            .apply()
        return level
    }

    private fun computePerformanceLevel(context: Context): Int {
        // 1) 内存（MB）
        val mem = getTotalMemory(context) // MB
        // Memory jumps from tier 2 to 4 above 6000 MB; a failed read of -1 lands in tier 0.
        val memTier = when {
            mem <= 2000 -> 0
            mem <= 4000 -> 1
            mem <= 6000 -> 2
            else -> 4
        }

        // 2) CPU 核心数
        val cores = getCpuCoreCount()
        val coreTier = if (cores <= 4) 0 else 1

        // 3) 最大频率（MHz）
        val mhz = getMaxCpuFreqMHz()
        val freqTier = when {
            // A frequency of 0, meaning nothing could be read, scores the middle tier 1.
            mhz <= 0 -> 1
            mhz <= 1800 -> 0
            mhz <= 2200 -> 1
            mhz <= 2600 -> 2
            else -> 3
        }

        val sdk = Build.VERSION.SDK_INT
        val sdkTier = when {
            sdk >= 29 -> 2
            sdk >= 26 -> 1
            else -> 0
        }

        // 4) 综合评分
        val score = 0.4f * memTier + 0.5f * (coreTier + freqTier) + 0.1f * sdkTier

        // Example: 8192 MB (4), 8 cores (1), 3000 MHz (3), SDK 33 (2) give 0.4*4+0.5*4+0.1*2=3.8,
        // HIGH; 3000 MB (1), 4 cores (0), 2000 MHz (1), SDK 28 (1) give 1.0, LOW.
        return when {
            score < 1.5f -> DEVICE_PERFORMANCE_LOW
            score < 3.0f -> DEVICE_PERFORMANCE_MIDDLE
            else -> DEVICE_PERFORMANCE_HIGH // 3 → HIGH
        }
    }

    private fun getMaxCpuFreqMHz(): Int {
        // Kept in kHz throughout; the largest per-core maximum wins, and integer division on
        // return truncates, e.g. 2841600 kHz gives 2841 MHz.
        var maxKHz = 0L
        try {
            val coreCount = getCpuCoreCount()
            for (i in 0 until coreCount) {
                val khz = getCpuMaxFreqKHz(i)
                if (khz > maxKHz) maxKHz = khz
            }
        } catch (e: Throwable) {
            e.message?.let { }
        }
        if (maxKHz <= 0L) {
            try {
                // Reads only the whole-MHz digits of each cpu MHz entry and multiplies by 1000
                // into kHz, e.g. 2400.000 becomes 2400000.
                val cpuInfo = File("/proc/cpuinfo").readText()
                val regex = Regex("cpu MHz\\s*:\\s*(\\d+)")
                val matches = regex.findAll(cpuInfo)
                var maxF = 0L
                for (match in matches) {
                    val freqMHz = match.groupValues[1].toLongOrNull() ?: 0L
                    val freqKHz = freqMHz * 1000L
                    if (freqKHz > maxF) maxF = freqKHz
                }
                maxKHz = if (maxF > 0L) maxF else 0L

                if (maxKHz == 0L) {
                    // Last resort estimates kHz as BogoMIPS × 500, e.g. 38.40 gives 19200 kHz,
                    // which returns as 19 MHz.
                    val bogoRegex = Regex("BogoMIPS\\s*:\\s*([\\d.]+)")
                    val bogoMatches = bogoRegex.findAll(cpuInfo)
                    for (match in bogoMatches) {
                        val bogoMIPS = match.groupValues[1].toDoubleOrNull() ?: 0.0
                        val estimatedKHz = (bogoMIPS * 500.0).toLong()
                        if (estimatedKHz > maxKHz) maxKHz = estimatedKHz
                    }
                }
            } catch (e: Throwable) {
            }
        }

        // 返回 KHz 转 MHz（整数）
        return (maxKHz / 1000L).toInt()
    }


    @Deprecated("Use getMaxCpuFreqMHz() instead", ReplaceWith("getMaxCpuFreqMHz().toLong() * 1000"))
    fun getMaxCpuFreq(): Long {
        // Rebuilds kHz from whole MHz, so 2841600 comes back as 2841000.
        val mhz = getMaxCpuFreqMHz()
        return mhz.toLong() * 1000L
    }

    /**
     * 获取指定核心的最大 CPU 频率（返回 KHz）
     */
    private fun getCpuMaxFreqKHz(cpuIndex: Int): Long {
        // cpuinfo_max_freq is tried before scaling_max_freq; the first readable positive value
        // wins, else 0.
        val paths = arrayOf(
            "/sys/devices/system/cpu/cpu$cpuIndex/cpufreq/cpuinfo_max_freq",
            "/sys/devices/system/cpu/cpu$cpuIndex/cpufreq/scaling_max_freq",
        )

        for (path in paths) {
            try {
                val file = java.io.File(path)
                if (file.exists() && file.canRead()) {
                    val content = file.readText().trim()
                    val khz = content.toLongOrNull()
                    if (khz != null && khz > 0) {
                        return (khz)
                    }
                }
            } catch (_: Exception) {
            }
        }

        return 0L
    }


    fun getTotalMemory(context: Context): Long {
        return try {
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(
                memoryInfo
            )
            // totalMem is in bytes; ushr 20 gives MiB, e.g. 8589934592 becomes 8192, written back
            // into the MemoryInfo before it is returned.
            memoryInfo.totalMem = (memoryInfo.totalMem ushr 20)
            memoryInfo.totalMem
        } catch (e: Throwable) {
            e.message?.let { }
            -1
        }
    }

    private fun isCpuCoreDir(file: File): Boolean {
        val name = file.name
        // Only cpu followed by digits matches, so cpufreq and cpuidle are not counted.
        return name.matches(Regex("cpu\\d+"))
    }

    fun getCpuCoreCount(): Int {
        return try {
            val cpuDir = File("/sys/devices/system/cpu/")
            // Every path returns at least 1, using availableProcessors when the listing is null or
            // throws.
            val files = cpuDir.listFiles { file -> isCpuCoreDir(file) }
            if (files != null) {
                val count = files.size
                if (count >= 1) count else 1
            } else {
                // sysfs 读取失败时保底：用 CPU.availableprocessors
                val processors = Runtime.getRuntime().availableProcessors()
                if (processors >= 1) processors else 1
            }
        } catch (e: Throwable) {
            val processors = Runtime.getRuntime().availableProcessors()
            if (processors >= 1) processors else 1
        }
    }


    fun getGpuName(): String {
        var gpuName = ""
        var eglSurfaceBase: EglSurfaceBase? = null
        var eglCore: EglCore? = null
        try {
            eglCore = EglCore()
            // glGetString needs a current context, so a pbuffer surface is made current first.
            eglSurfaceBase = EglPbufferSurface(eglCore)
            eglSurfaceBase.eglCore.makeCurrent(eglSurfaceBase.eglSurface)
            val nameStr = GLES20.glGetString(GLES20.GL_RENDERER)
            // A null renderer string gives an empty name; only an exception falls back to
            // inferGpuFromHardware.
            gpuName = nameStr ?: ""
        } catch (e: Exception) {
            e.message
            gpuName = inferGpuFromHardware()
        } finally {
            // 静默释放 EGL 资源
            try {
                // The surface is released before the core, each in its own try so one failure does
                // not skip the other.
                eglSurfaceBase?.releaseSurface()
            } catch (ignored: Exception) {
            }
            try {
                eglCore?.release()
            } catch (ignored: Exception) {
            }
        }
        return gpuName
    }

    /**
     * 根据硬件厂商和型号推断 GPU（兜底方案）
     */
    private fun inferGpuFromHardware(): String {
        val hardware = Build.HARDWARE.lowercase()
        val board = Build.BOARD.lowercase()
        val combined = "$hardware $board"

        // The first matching branch wins; the Adreno branch matches any text containing sm, and
        // anything unmatched returns an empty string.
        return when {
            // 联发科芯片
            combined.contains("mt6") && (combined.contains("mt6735") || combined.contains("mt6737")
                    || combined.contains("mt6739") || combined.contains("mt6580")) -> "PowerVR Rogue (inferred)"
            // 三星 Exynos 按系列区分
            combined.contains("exynos7") || combined.contains("s5e7") -> "Mali-G (inferred)"
            // 高通芯片对应 Adreno
            combined.contains("qcom") || combined.contains("msm") || combined.contains("sm") -> "Adreno (inferred)"
            // 海思芯片对应 Mali
            combined.contains("kirin") -> "Mali (inferred)"

            else -> ""
        }
    }


}
