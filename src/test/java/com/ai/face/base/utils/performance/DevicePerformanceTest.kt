/*
 * Checks that DevicePerformance rates the device once into the device_performance_cache
 * preferences and afterwards answers the stored perf_level, by writing values into those
 * preferences directly.
 */
package com.ai.face.base.utils.performance

import android.app.Application
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicePerformanceTest {
    @Test
    fun levelIsRatedOnceAndThenReadFromTheCache() {
        val context = RuntimeEnvironment.getApplication()
        val level = DevicePerformance.getDevicePerformance(context)
        assertTrue(level in DevicePerformance.DEVICE_PERFORMANCE_LOW..DevicePerformance.DEVICE_PERFORMANCE_HIGH)
        val prefs = context.getSharedPreferences("device_performance_cache", Context.MODE_PRIVATE)
        assertEquals(level, prefs.getInt("perf_level", -9))
        // a cached level of the current version is answered as stored; another version is rated again
        prefs.edit().putInt("perf_level", 7).commit()
        assertEquals(7, DevicePerformance.getDevicePerformance(context))
        // Writing cache_version 1 makes the cached 7 count as another version's, so the level is
        // rated again and matches the first rating. reEvaluatePerformance rates anew even over a
        // freshly written 7.
        prefs.edit().putInt("cache_version", 1).commit()
        assertEquals(level, DevicePerformance.getDevicePerformance(context))
        prefs.edit().putInt("perf_level", 7).commit()
        assertEquals(level, DevicePerformance.reEvaluatePerformance(context))
    }
}
