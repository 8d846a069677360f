/*
 * Detects faces in a bitmap with ML Kit and warps the widest face onto a fixed five-point template
 * to produce a square crop. getInstance keeps one shared instance per mode and rebuilds the
 * detector when the mode changes. detectFaces reports asynchronously through
 * FaceDetectionCallback. In single-face mode it copies five landmarks into a shared buffer,
 * estimateSimilarity fits a scale, rotation and translation matrix from them to the 112 or 224
 * reference points, and alignFace draws the source through that matrix. The landmark array,
 * matrix, value array and paint are instance fields reused on every call, so overlapping
 * alignments on one instance share them.
 */
package app.facesearch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.Collections;
import java.util.Comparator;

public final class FaceAligner {

    /**
     * Only bounding-box width decides the largest face; height plays no part.
     */
    public static final Comparator<Face> largestFaceComparator = Comparator.comparingInt(
            face -> {
                Rect rect = face.getBoundingBox();
                return rect.width();
            }
    );

    /**
     * Written only under the class lock in getInstance and release; volatile makes the latest
     * value visible to readers.
     */
    public static volatile FaceAligner instance;

    /**
     * 获取单例。以 synchronized 保证多线程安全：
     * 若已有实例且 mode 相同则直接复用；mode 不同则释放旧实例并重建。
     */
    public static FaceAligner getInstance(int mode) {
        synchronized (FaceAligner.class) {
            // Switching mode closes the old detector, so any caller still holding the old instance
            // is left with a closed detector.
            if (instance == null || instance.mode != mode) {
                if (instance != null) instance.release();
                instance = new FaceAligner(mode);
            }
            return instance;
        }
    }

    public final FaceDetector detector;

    /**
     * Stays 112 unless mode is 2; alignFace uses it for both sides of the output bitmap.
     */
    public int outputSize = 112;

    public final int mode;

    public FaceAligner(int mode) {
        this.mode = mode;
        // mode 从 1 开始，0 为非法值
        if (mode == 0) {
            // throw null raises a NullPointerException; unlisted modes such as 3 are accepted and
            // get the default options with 112 output.
            throw null;
        }
        int contourMode = FaceDetectorOptions.CONTOUR_MODE_NONE;
        int classificationMode = FaceDetectorOptions.CLASSIFICATION_MODE_NONE;
        switch (mode) {
            // 模式 1：开启全部轮廓与分类
            case 1:
                contourMode = FaceDetectorOptions.CONTOUR_MODE_ALL;
                classificationMode = FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
                break;
            // 模式 2：对齐输出 224 尺寸
            case 2:
                outputSize = 224;
                break;
        }

        // Landmarks are always on because alignment needs all five; setMinFaceSize(0.2f) skips
        // faces whose width is under 0.2 of the image width.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setContourMode(contourMode)
                .setClassificationMode(classificationMode)
                .setMinFaceSize(0.2f)
                .build();

        detector = FaceDetection.getClient(options);
    }

    /**
     * @param detectManyFaces 为 true 时通过 onFaceDetectedMany 返回全部人脸，否则只处理边框最宽的人脸并对齐
     * @param source          bitmap图片
     * @param callback        结果回调
     */
    public final void detectFaces(boolean detectManyFaces, Bitmap source, FaceDetectionCallback callback) {
        // Rotation 0 treats the bitmap as already upright.
        InputImage inputImage = InputImage.fromBitmap(source, 0);
        detector.process(inputImage).addOnSuccessListener(faces -> {
            // Returning here keeps Collections.max from running on an empty list, where it would
            // throw NoSuchElementException.
            if (faces.isEmpty()) {
                callback.onFaceDetected(null, null, 0);
                callback.onFaceDetectedMany(null, source);
                return;
            }
            Face largestFace = Collections.max(faces, largestFaceComparator);
            // In multi-face mode neither onFaceDetected nor onFaceAligned is called.
            if (detectManyFaces) {
                callback.onFaceDetectedMany(faces, source);
                return;
            }
            callback.onFaceDetected(largestFace, source, faces.size());
            // The shared landmarks buffer is filled by extractLandmarks and read by alignFace
            // within this same callback.
            if (extractLandmarks(largestFace, landmarks)) {
                callback.onFaceAligned(largestFace, alignFace(source, landmarks));
            } else {
                callback.onFaceAligned(largestFace, null);
            }
        }).addOnFailureListener(e -> callback.onError(e.getMessage()));
    }

    /**
     * 提取人脸的5个关键点坐标（左眼、右眼、鼻尖、左嘴角、右嘴角）
     *
     * @param face      人脸对象
     * @param landmarks 输出数组，长度为10，依次存储 [leftEye.x, leftEye.y, rightEye.x, rightEye.y, nose.x, nose.y, mouthLeft.x, mouthLeft.y, mouthRight.x, mouthRight.y]
     * @return 是否成功提取所有关键点
     */
    public static boolean extractLandmarks(Face face, float[] landmarks) {
        PointF leftEye, rightEye, nose, mouthLeft, mouthRight;

        FaceLandmark leftEyeLandmark = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEyeLandmark = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark noseLandmark = face.getLandmark(FaceLandmark.NOSE_BASE);
        FaceLandmark mouthLeftLandmark = face.getLandmark(FaceLandmark.MOUTH_LEFT);
        FaceLandmark mouthRightLandmark = face.getLandmark(FaceLandmark.MOUTH_RIGHT);

        // The method returns before writing anything, so on false the array keeps its earlier
        // contents; on success it needs at least 10 slots.
        if (leftEyeLandmark == null || rightEyeLandmark == null ||
                noseLandmark == null || mouthLeftLandmark == null ||
                mouthRightLandmark == null) {
            return false;
        }

        leftEye = leftEyeLandmark.getPosition();
        rightEye = rightEyeLandmark.getPosition();
        nose = noseLandmark.getPosition();
        mouthLeft = mouthLeftLandmark.getPosition();
        mouthRight = mouthRightLandmark.getPosition();

        landmarks[0] = leftEye.x;
        landmarks[1] = leftEye.y;
        landmarks[2] = rightEye.x;
        landmarks[3] = rightEye.y;
        landmarks[4] = nose.x;
        landmarks[5] = nose.y;
        landmarks[6] = mouthLeft.x;
        landmarks[7] = mouthLeft.y;
        landmarks[8] = mouthRight.x;
        landmarks[9] = mouthRight.y;
        return true;
    }

    /**
     * 使用相似变换对齐人脸到正脸（直接输出目标尺寸）
     *
     * @param sourceBitmap 原始图像
     * @param landmarks    检测到的5个关键点
     * @return 对齐后的图像
     */
    public final Bitmap alignFace(Bitmap sourceBitmap, float[] landmarks) {
        // The 224 template is the 112 template doubled, e.g. 38.2946 × 2 = 76.5892, so both modes
        // frame the face the same way.
        if (mode == 2) {
            estimateSimilarity(landmarks, referencePoints224, transform);
        } else {
            estimateSimilarity(landmarks, referencePoints112, transform);
        }

        // A new bitmap is created on every call, so the caller owns the result.
        Bitmap alignedBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alignedBitmap);
        if (mode == 2) {
            // In other modes, pixels the warped source does not cover keep the new bitmap's
            // initial values.
            canvas.drawColor(Color.LTGRAY);
        }

        // 按变换矩阵直接绘制到目标尺寸
        canvas.drawBitmap(sourceBitmap, transform, paint);

        return alignedBitmap;
    }

    // 参考关键点（112×112 模板）
    public static final float[] referencePoints112 = {
            38.2946f, 51.6963f,  // 左眼
            73.5318f, 51.5014f,  // 右眼
            56.0252f, 71.7366f,  // 鼻尖
            41.5493f, 92.3655f,  // 左嘴角
            70.7299f, 92.2041f   // 右嘴角
    };
    // 参考关键点（224×224 模板）
    public static final float[] referencePoints224 = {
            76.5892f, 103.3926f,  // 左眼
            147.0636f, 103.0028f,  // 右眼
            112.0504f, 143.4732f,  // 鼻尖
            83.0986f, 184.7310f,  // 左嘴角
            141.4598f, 184.4082f   // 右嘴角
    };

    /**
     * 估算相似变换矩阵
     * 使用最小二乘法求解
     *
     * @param src       源点坐标数组
     * @param dst       目标点坐标数组
     * @param outMatrix 输出的变换矩阵
     */
    public final void estimateSimilarity(float[] src, float[] dst, Matrix outMatrix) {
        // Both arrays must hold at least five x, y pairs (10 floats).
        int n = 5;

        // 计算源点和目标点的中心
        float srcCenterX = 0, srcCenterY = 0;
        float dstCenterX = 0, dstCenterY = 0;
        for (int i = 0; i < n; i++) {
            srcCenterX += src[i * 2];
            srcCenterY += src[i * 2 + 1];
            dstCenterX += dst[i * 2];
            dstCenterY += dst[i * 2 + 1];
        }
        srcCenterX /= n;
        srcCenterY /= n;
        dstCenterX /= n;
        dstCenterY /= n;

        // 去中心化并计算协方差
        float srcVar = 0;
        float dotProductA = 0;
        float dotProductB = 0;
        for (int i = 0; i < n; i++) {
            float sx = src[i * 2] - srcCenterX;
            float sy = src[i * 2 + 1] - srcCenterY;
            float dx = dst[i * 2] - dstCenterX;
            float dy = dst[i * 2 + 1] - dstCenterY;

            srcVar += sx * sx + sy * sy;
            dotProductA += sx * dx + sy * dy;
            dotProductB += sx * dy - sy * dx;
        }

        // 防止除零
        if (srcVar < 1e-6f) {
            outMatrix.reset();
            return;
        }

        // 计算相似变换 (scale + rotation)
        // 2D相似变换只有4个自由度：scale*cos(θ), scale*sin(θ), tx, ty
        float a = dotProductA / srcVar;  // scale * cos(θ)
        float b = dotProductB / srcVar;  // scale * sin(θ)

        // 计算平移
        float tx = dstCenterX - (a * srcCenterX - b * srcCenterY);
        float ty = dstCenterY - (b * srcCenterX + a * srcCenterY);

        // 构建仿射变换矩阵
        matrixValues[0] = a;  // scale * cos(θ)
        matrixValues[1] = -b; // -scale * sin(θ)
        matrixValues[2] = tx; // 平移 X
        matrixValues[3] = b;  // scale * sin(θ)
        matrixValues[4] = a;  // scale * cos(θ)
        matrixValues[5] = ty; // 平移 Y
        matrixValues[6] = 0;
        matrixValues[7] = 0;
        matrixValues[8] = 1;

        outMatrix.setValues(matrixValues);
    }

    // ========== 复用对象，避免重复创建 ==========
    public final float[] landmarks = new float[10];
    public final Matrix transform = new Matrix();
    public final float[] matrixValues = new float[9];
    /**
     * FILTER_BITMAP_FLAG gives filtered sampling when the source is scaled or rotated during
     * drawBitmap.
     */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);


    public final void release() {
        if (detector != null) {
            try {
                detector.close();
            } catch (Exception e) {
                Log.e("FaceAIDetector", "release error: " + e.toString());
            }
        }
        // The slot is cleared only if it still points here, so releasing an instance that
        // getInstance has replaced leaves the newer one in place.
        synchronized (FaceAligner.class) {
            if (instance == this) instance = null;
        }
    }
}
