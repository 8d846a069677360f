package app.facesearch;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.google.mlkit.vision.face.Face;

import java.util.List;

/**
 * detectFaces 的结果回调。
 */
public interface FaceDetectionCallback {

    /**
     * 单脸检测（detectManyFaces=false）检测到人脸时调用，未检测到人脸时也会调用。
     *
     * @param faceBox    边框最宽的人脸；未检测到人脸时为 null
     * @param inputImage 原始输入图像；未检测到人脸时为 null
     * @param faceCount  检测到的人脸总数；未检测到人脸时为 0
     */
    void onFaceDetected(@Nullable Face faceBox, @Nullable Bitmap inputImage, int faceCount);

    // 未检测到人脸时（单脸、多脸检测相同）：
    // onFaceDetected(null, null, 0)
    //  → 然后立刻 onFaceDetectedMany(null, inputImage)

    /**
     * 多脸检测（detectManyFaces=true）检测到人脸时调用；
     * 未检测到人脸时紧随 onFaceDetected 调用。
     *
     * @param faces      检测到的所有人脸；未检测到人脸时为 null
     * @param inputImage 原始输入图像
     */
    default void onFaceDetectedMany(@Nullable List<Face> faces, Bitmap inputImage) {
    }


    /**
     * 单脸检测时在 onFaceDetected 之后调用。
     *
     * @param face          边框最宽的人脸
     * @param alignedBitmap 按五个关键点对齐后的人脸 Bitmap；关键点不全时为 null
     */
    void onFaceAligned(Face face, @Nullable Bitmap alignedBitmap);

    /**
     * 人脸检测失败时调用。
     *
     * @param message 异常信息
     */
    void onError(String message);
}
