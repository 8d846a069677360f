/*
 * Checks FaceAISDKEngine's features and similarity scores on drawn faces. featureOf aligns a
 * picture with FaceAligner and turns the aligned crop into a feature string, which FaceVerifyUtils
 * and the engine then compare. Scores are expected above 0.9 for the same face moved and below 0.8
 * for another face. An empty, flat or unreadable input is expected to score 0.
 */
package com.ai.face.core.engine

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.facesearch.FaceAligner
import app.facesearch.FaceDetectionCallback
import com.ai.face.base.TestFaces
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.google.mlkit.vision.face.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceAISDKEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = FaceAISDKEngine.getInstance(context)

    /** The feature of the aligned face crop of a picture, as the SDK takes it. */
    private fun featureOf(picture: Bitmap): String {
        var aligned: Bitmap? = null
        FaceAligner.getInstance(2).detectFaces(false, picture, object : FaceDetectionCallback {
            override fun onFaceDetected(faceBox: Face?, inputImage: Bitmap?, faceCount: Int) {}
            override fun onFaceAligned(face: Face, alignedBitmap: Bitmap?) { aligned = alignedBitmap }
            override fun onError(message: String) {}
        })
        // The aligned bitmap arrives through the callback, so the main looper is idled before it
        // is read. If no face was aligned, the assert stops the test.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(aligned)
        return engine.croppedBitmap2Feature(aligned!!)!!
    }

    @Test
    fun evaluateFaceSimiByFeatureMatchesOneFaceAndNotAnother() {
        val first = featureOf(TestFaces.face())
        val sameMoved = featureOf(TestFaces.face(cx = 200f, cy = 300f))
        // A different skin colour together with the wide shape makes this a face that must not
        // match the first.
        val other = featureOf(TestFaces.face(skin = Color.rgb(90, 140, 210), wide = true))
        val utils = FaceVerifyUtils()
        val same = utils.evaluateFaceSimiByFeature(context, first, sameMoved)
        val different = utils.evaluateFaceSimiByFeature(context, first, other)
        assertTrue("same face scored $same", same > 0.9f)
        assertTrue("other face scored $different", different < 0.8f)
        assertEquals(0f, utils.evaluateFaceSimiByFeature(context, first, ""), 0f)
    }

    @Test
    fun featuresAreFixedLengthAndUnreadableOnesScoreZero() {
        val flat = engine.croppedBitmap2Embedding(TestFaces.blank())
        assertEquals(FaceAISDKEngine.FEATURE_SIZE, flat.size)
        val face = engine.croppedBitmap2Embedding(TestFaces.face())
        assertEquals(0f, engine.evaluateSimilarityByEmbedding(face, flat), 0f)
        // A face compared with itself must score 1 within 1e-4. A blank picture's embedding still
        // has FEATURE_SIZE entries, yet it scores 0 against a face.
        assertEquals(1f, engine.evaluateSimilarityByEmbedding(face, face), 1e-4f)
        assertEquals(0f, engine.evaluateFaceSimiByFeature("not a feature", engine.croppedBitmap2Feature(TestFaces.face())!!), 0f)
    }
}
