/*
 * Runs face search end to end on drawn faces. A library of red, green and blue features is stored
 * through FaceSearchFeatureManger, FaceSearchEngine is started from a SearchProcessBuilder, and
 * frames are fed until the shared callback reports a match, a list of matches or a tip. Every wait
 * goes through until, which idles the main looper for up to 8 s so that callbacks posted from
 * worker threads land. The library is emptied before each test, and the search process is stopped
 * after it.
 */
package com.ai.face.faceSearch.search

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import app.facesearch.FaceDatabase
import com.ai.face.base.TestFaces
import com.ai.face.faceSearch.utils.FaceSearchResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceSearchTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val manager get() = FaceSearchFeatureManger.getInstance(ctx)
    private val red = TestFaces.face(skin = Color.rgb(220, 40, 40))
    private val green = TestFaces.face(skin = Color.rgb(40, 200, 60), wide = true)
    private val blue = TestFaces.face(skin = Color.rgb(40, 60, 220))
    private val tips = ArrayList<Int>()
    private var similar: String? = null
    private var matched: List<FaceSearchResult>? = null
    private val callBack = object : SearchProcessCallBack() {
        override fun onMostSimilar(faceID: String?, score: Float, bitmap: Bitmap?, liveness: Float) {
            similar = faceID
        }

        override fun onFaceMatched(results: List<FaceSearchResult>, bitmap: Bitmap?, liveness: Float) {
            matched = ArrayList(results)
        }

        override fun onProcessTips(code: Int) {
            tips.add(code)
        }
    }

    @Before
    fun emptyLibrary() = FaceDatabase.getInstance(ctx).matchManyLogDao().clearAll()

    @After
    fun stop() = FaceSearchEngine.instance.stopSearchProcess()

    /**
     * Polls cond every 5 ms, idling the main looper each time. It checks cond once more after the
     * 8 s deadline, so a success that arrives late still counts.
     */
    private fun until(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 8000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return cond()
    }

    private fun feature(bitmap: Bitmap): String {
        var result: String? = null
        Image2FaceFeature.getInstance(ctx).getFaceFeatureByBitmap(bitmap, "x", object : Image2FaceFeature.Callback {
            override fun onSuccess(bitmap: Bitmap?, faceID: String?, faceFeature: String?) {
                result = faceFeature
            }

            override fun onFailed(msg: String?) {
                // Failure sets an empty string rather than leaving null, so the wait ends and the
                // caller gets an empty feature.
                result = ""
            }
        })
        assertTrue(until { result != null })
        return result!!
    }

    private fun library() {
        for ((id, face) in listOf("red.jpg" to red, "green.jpg" to green, "blue.jpg" to blue)) {
            // Stores each face under its ID with time 0 and null tags; the count check confirms
            // that all three went in.
            manager.insertFaceFeature(id, feature(face), 0L, null, null)
        }
        assertEquals(3, manager.getFaceSearchLibCount())
    }

    private fun start(type: SearchProcessBuilder.SearchType, threshold: Float = 0.85f, timeOut: Long = 3000L, nir: Boolean = false) {
        FaceSearchEngine.instance.initSearchParams(
            SearchProcessBuilder.Builder(ctx).setProcessCallBack(callBack).setSearchType(type)
                .setThreshold(threshold).setSearchTimeOut(timeOut).setNeedNIRLiveness(nir).create()
        )
        // start returns only after the callback has reported tip 1, so the searches below begin
        // after that point.
        assertTrue(until { tips.contains(1) })
    }

    /**
     * Feeds the same frame again on every poll until done holds, because one frame may not be
     * enough for the process to answer.
     */
    private fun search(frame: Bitmap, done: () -> Boolean) = until {
        FaceSearchEngine.instance.runSearchWithBitmap(frame)
        done()
    }

    @Test
    fun aFourthPictureFindsItsPersonInTheLibrary() {
        library()
        val probe = TestFaces.face(cx = 260f, cy = 300f, skin = Color.rgb(40, 200, 60), wide = true)
        // The probe is green's wide face drawn at a shifted centre. A direct search of its feature
        // must find green.jpg above 0.9 before the frame search is tried.
        val byFeature = FaceSearchEngine.instance.getFeatureSearcher(ctx).search(feature(probe))
        assertEquals("green.jpg", byFeature.faceID)
        assertTrue(byFeature.maxSimilarity > 0.9f)

        start(SearchProcessBuilder.SearchType.N_SEARCH_1)
        assertTrue(search(probe) { similar != null })
        assertEquals("green.jpg", similar)
    }

    @Test
    fun aStrangerGivesNoMatchAndTimesOut() {
        library()
        // The 50 ms timeout lets the search give up quickly on the yellow stranger. Tip -2 ends
        // the wait, and no similar ID may have been reported.
        start(SearchProcessBuilder.SearchType.N_SEARCH_1, timeOut = 50L)
        val stranger = TestFaces.face(skin = Color.rgb(250, 230, 40))
        assertTrue(search(stranger) { tips.contains(-2) })
        assertNull(similar)
    }

    @Test
    fun deleteAndClearChangeTheCount() {
        library()
        manager.deleteFaceFaceFeature("red.jpg")
        assertTrue(until { manager.getFaceSearchLibCount() == 2 })
        assertNull(manager.queryFaceFeatureByID("red.jpg"))
        assertEquals(setOf("green.jpg", "blue.jpg"), manager.queryAllFaceFaceFeature().map { it.faceID }.toSet())
        manager.clearAllFaceFaceFeature()
        assertTrue(until { manager.getFaceSearchLibCount() == 0 })
    }

    @Test
    fun aFailedDetectionLetsTheNextFrameIn() {
        library()
        start(SearchProcessBuilder.SearchType.N_SEARCH_1, nir = true)
        feature(red) // the picture's aligner replaces the search's one and closes its detector
        FaceSearchEngine.instance.runSearchWithIR(red, red)
        // Even after the picture's aligner has replaced the search's one, the IR search must clear
        // processing so that later frames can come in.
        assertTrue(until { !FaceSearchEngine.instance.faceSearchProcess!!.processing })
    }

    @Test
    fun everyFaceOfAFrameIsNamed() {
        library()
        val two = Bitmap.createBitmap(960, 640, Bitmap.Config.ARGB_8888)
        // Red fills the left half and blue the right half of a 960 by 640 frame. The names are
        // sorted before they are compared, so their order in the results does not matter.
        Canvas(two).apply { drawBitmap(red, 0f, 0f, null); drawBitmap(blue, 480f, 0f, null) }
        start(SearchProcessBuilder.SearchType.N_SEARCH_M)
        assertTrue(search(two) { !matched.isNullOrEmpty() })
        assertEquals(listOf("blue.jpg", "red.jpg"), matched!!.map { it.faceName }.sorted())
    }

    @Test
    fun aThresholdOutOfRangeSearchesNothing() {
        library()
        start(SearchProcessBuilder.SearchType.N_SEARCH_M, threshold = 0.95f)
        assertTrue(search(red) { tips.contains(5) })
        assertNull(matched)
    }

    @Test
    fun jsonImportSkipsBadEntries() {
        assertEquals(0, manager.insertFeatures("not json"))
        val good = feature(red)
        // Of the three entries only the third is stored: the first has an empty ID and the second
        // a feature that cannot be read. The stored entry gets the tag default.
        val json = """[{"faceID":"","faceFeature":"$good"},{"faceID":"b","faceFeature":"%%"},{"faceID":"a","faceFeature":"$good"}]"""
        assertEquals(1, manager.insertFeatures(json))
        assertTrue(until { manager.getFaceSearchLibCount() == 1 })
        assertEquals("default", manager.queryFaceFeatureByID("a")!!.tag)
    }

    @Test
    fun theOverlayDrawsEachResultBox() {
        val overlay = GraphicOverlay(ctx, null)
        overlay.layout(0, 0, 480, 640)
        // The camera is 640 by 480 on a 480 by 640 view. The box from (100, 200) to (300, 400)
        // must come out green on its left and bottom edges, while its inside stays transparent.
        overlay.setCameraInfo(640, 480, false)
        overlay.updateTransformation()
        overlay.drawRect(listOf(FaceSearchResult(Rect(100, 200, 300, 400), "red.jpg", 0.9f, "", "")))
        val canvas = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(canvas))
        assertEquals(Color.GREEN, canvas.getPixel(100, 300))
        assertEquals(Color.GREEN, canvas.getPixel(200, 400))
        assertEquals(0, canvas.getPixel(200, 300))
    }
}
