/*
 * Holds the settings for a face verification and liveness run, copied from a mutable Builder whose
 * constructor supplies defaults and whose setters return the Builder for chaining. Most fields are
 * final once create runs. livenessStepSize, compareDurationTime and motionLivenessTypes keep
 * setters, so FaceVerifyUtils.setDetectorParams can replace out-of-range values on the built
 * object before it creates the processor. The liveness step list starts as a default int array and
 * can be replaced from a comma-separated string parsed by the Builder.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;

import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;

/**
 * 人脸核身
 * 初始化SDK配置参数
 */

final public class FaceProcessBuilder {

    public final ProcessCallBack processCallBack;
    public final Context context;
    public final MotionLivenessMode livenessDetectionMode;
    public final FaceLivenessType livenessType;
    public final float silentLivenessThreshold;
    public final boolean livenessOnly;
    public final boolean stopVerifyNoFaceRealTime;
    public final int cameraType;
    public final float threshold;
    public final String faceFeature;
    /**
     * Not final, because setDetectorParams resets a step size outside 0 to 2 to 1.
     */
    public int livenessStepSize;
    /**
     * Not final, because setDetectorParams resets values outside 3000 to 6000 to 5000.
     */
    public int compareDurationTime;
    public final int motionLivenessTimeOut;
    /**
     * Not final, because setDetectorParams swaps in {1, 2, 3, 4, 5} when fewer than three entries
     * are present.
     */
    public int[] motionLivenessTypes;

    public FaceProcessBuilder(Builder builder) {
        this.cameraType = builder.cameraType;
        this.context = builder.context;
        this.livenessDetectionMode = builder.livenessDetectionMode;
        this.faceFeature = builder.faceFeature;
        this.processCallBack = builder.processCallBack;
        this.threshold = builder.threshold;
        this.motionLivenessTimeOut=builder.motionLivenessTimeOut;
        this.livenessStepSize = builder.livenessStepSize;
        this.silentLivenessThreshold = builder.silentLivenessThreshold;
        this.livenessType = builder.livenessType;
        this.livenessOnly = builder.livenessOnly;
        this.stopVerifyNoFaceRealTime = builder.stopVerifyNoFaceRealTime;
        this.compareDurationTime = builder.compareDurationTime;
        // The array is shared with the Builder, not copied, so changing its elements through
        // either object changes both.
        this.motionLivenessTypes=builder.motionLivenessTypes;
    }

    public final int getCameraType() {
        return this.cameraType;
    }

    public final int getCompareDurationTime() {
        return this.compareDurationTime;
    }

    public final Context getContext() {
        return this.context;
    }

    public final String getFaceFeature() {
        return this.faceFeature;
    }

    public final String getLicense() {
        // Always returns the same fixed string, which setDetectorParams passes to the model check
        // before any other step.
        return "FaceAISDK";
    }

    public final MotionLivenessMode getLivenessDetectionMode() {
        return this.livenessDetectionMode;
    }

    /**
     * 动作活体步骤间的帧数
     *
     * @see Builder#setMotionLivenessStepSize(int)
     */
    public final int getLivenessStepSize() {
        return this.livenessStepSize;
    }

    public final FaceLivenessType getLivenessType() {
        return this.livenessType;
    }

    /**
     * 动作活体超时
     */
    public final int getMotionLivenessTimeOut() {
        return this.motionLivenessTimeOut;
    }


    public final int[] getMotionLivenessTypes() {
        // Returns the stored array itself, so callers can change its elements in place.
        return this.motionLivenessTypes;
    }
    public final ProcessCallBack getProcessCallBack() {
        return this.processCallBack;
    }

    public final float getSilentLivenessThreshold() {
        return this.silentLivenessThreshold;
    }

    public final float getThreshold() {
        return this.threshold;
    }

    public final boolean isLivenessOnly() {
        return this.livenessOnly;
    }

    public final boolean isStopVerifyNoFaceRealTime() {
        return this.stopVerifyNoFaceRealTime;
    }

    public final void setCompareDurationTime(int compareDurationTime) {
        this.compareDurationTime = compareDurationTime;
    }

    /**
     * @see Builder#setMotionLivenessStepSize(int)
     */
    public final void setLivenessStepSize(int stepSize) {
        this.livenessStepSize = stepSize;
    }

    /**
     * @see Builder#setMotionLivenessTypes(String)
     */
    public final void setMotionLivenessTypes(int[] types) {
        this.motionLivenessTypes = types;
    }
    public static class Builder {
        public ProcessCallBack processCallBack;
        public final Context context;
        public MotionLivenessMode livenessDetectionMode;
        public FaceLivenessType livenessType;
        public float silentLivenessThreshold;
        public boolean livenessOnly;
        public boolean stopVerifyNoFaceRealTime;
        public float threshold;
        public String faceFeature;
        public int livenessStepSize;
        public int compareDurationTime;
        public int cameraType;
        public int motionLivenessTimeOut;
        public int[] motionLivenessTypes;
        public final FaceProcessBuilder create() {
            return new FaceProcessBuilder(this);
        }

        public final Builder setCameraType(int cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public final Builder setCompareDurationTime(int compareDurationTime) {
            this.compareDurationTime = compareDurationTime;
            return this;
        }

        public final Builder setFaceFeature(String faceFeature) {
            this.faceFeature = faceFeature;
            return this;
        }

        @Deprecated
        public final Builder setLivenessDetectionMode(MotionLivenessMode mode) {
            this.livenessDetectionMode = mode;
            return this;
        }

        public final Builder setLivenessOnly(boolean livenessOnly) {
            this.livenessOnly = livenessOnly;
            return this;
        }

        public final Builder setLivenessType(FaceLivenessType type) {
            this.livenessType = type;
            return this;
        }

       /**
        * Stored unchanged; setDetectorParams later resets anything above 2 or below 0 to 1.
        */
       public final Builder setMotionLivenessStepSize(int stepSize) {
           //动作活体步骤间的帧数
           livenessStepSize=stepSize;
           return this;
        }


        /**
         * Stored unchanged; setDetectorParams only shows a warning when it is above 22 or below 3,
         * and it keeps the value.
         */
        public final Builder setMotionLivenessTimeOut(int timeOutSeconds) {
            //动作活体超时
            motionLivenessTimeOut=timeOutSeconds;
            return this;
        }

        /**
         * A null or blank string leaves the current list untouched, which is {1, 2, 3, 4, 5} by
         * default.
         */
        public final Builder setMotionLivenessTypes(String types) {
            //动作活体流程配置
            if (types != null && ! types.trim().isEmpty()) {
                // Example: " 1, 3,5 " trims to "1, 3,5", splits into "1", " 3" and "5", and parses
                // to {1, 3, 5}. split drops a trailing empty item, so "1,2," gives {1, 2}, but an
                // empty middle item as in "1,,3" makes Integer.parseInt throw
                // NumberFormatException.
                String[] typesStr = types.trim().split(",");
                int[] typesInt = new int[typesStr.length];
                for (int i = 0; i < typesStr.length; i++) {
                    typesInt[i] = Integer.parseInt(typesStr[i].trim());
                }
                motionLivenessTypes=typesInt;
            }
            return this;

        }

        public final Builder setProcessCallBack(ProcessCallBack callBack) {
            this.processCallBack = callBack;
            return this;
        }

        /**
         * 静默活体阈值，范围 0.66~0.90
         */
        @Deprecated
        public final Builder setSilentLivenessThreshold(float silentLivenessThreshold) {
            // Stored as given; setDetectorParams warns outside 0.66 to 0.90 but keeps the value.
            this.silentLivenessThreshold = silentLivenessThreshold;
            return this;
        }

        public final Builder setStopVerifyNoFaceRealTime(boolean stopVerifyNoFaceRealTime) {
            this.stopVerifyNoFaceRealTime = stopVerifyNoFaceRealTime;
            return this;
        }

        public final Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }


        /**
         * The defaults pass every range check in setDetectorParams: threshold 0.85, silent
         * threshold 0.88, step size 1, compare time 3000, timeout 8 and five liveness types.
         * livenessType, processCallBack and faceFeature stay null until set.
         */
        public Builder(Context context) {
            this.livenessDetectionMode = MotionLivenessMode.ACCURACY;
            this.livenessOnly = false;
            this.motionLivenessTimeOut=8;
            this.livenessStepSize = 1;
            this.compareDurationTime=3000;
            this.threshold = 0.85F;
            this.silentLivenessThreshold = 0.88F;
            this.cameraType = 1;
            this.stopVerifyNoFaceRealTime = false;
            this.motionLivenessTypes= new int[]{1, 2, 3, 4, 5};
            this.context = context;
        }
    }
}
