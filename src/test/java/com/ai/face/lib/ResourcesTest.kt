/*
 * Checks that R.string.threshold_scope_tips resolves to a non-empty text and that
 * R.array.EncrolBase resolves to an empty array in the test build.
 */
package com.ai.face.lib

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The build joins: the resources that the code reads through com.ai.face.lib.R resolve. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun stringsAndArraysOfTheLibraryResolve() {
        val res = RuntimeEnvironment.getApplication().resources
        assertFalse(res.getString(R.string.threshold_scope_tips).isEmpty())
        assertArrayEquals(emptyArray<String>(), res.getStringArray(R.array.EncrolBase))
    }
}
