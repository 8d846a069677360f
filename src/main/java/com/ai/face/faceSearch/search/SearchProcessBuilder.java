/*
 * Holds the settings for a face search run as final fields, copied once from a mutable Builder.
 * The Builder's constructor supplies defaults, and each setter returns the Builder so calls can be
 * chained. create copies the Builder's current values into a new instance, so later Builder
 * changes do not reach an instance already made. The getters only return the stored fields.
 */
package com.ai.face.faceSearch.search;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

/**
 * Process for Face Identify
 * 人脸识别流程配置
 */

final public class SearchProcessBuilder {

    public final SearchProcessCallBack callBack;
    public final float threshold;
    public final long searchIntervalTime;
    public final long searchTimeOut;
    public final  Context context;
    public final SearchType searchType;
    public final LifecycleOwner owner;
    public final boolean needFaceLiveness;
    public final boolean needNIRLiveness;
    public final boolean callBackAllMatch;
    public final boolean imageFlipped;
    public final int cameraType;
    public final boolean mirror;

    /**
     * Copies field by field; the Context, callback and lifecycle owner are shared by reference,
     * not cloned.
     */
    public SearchProcessBuilder(Builder builder) {
        this.searchType = builder.searchType;
        this.context = builder.context;
        this.callBack = builder.callBack;
        this.threshold = builder.threshold;
        this.owner = builder.owner;
        this.searchIntervalTime = builder.searchIntervalTime;
        this.searchTimeOut = builder.searchTimeOut;
        this.cameraType = builder.cameraType;
        // mirror and imageFlipped are copied separately, so a Builder that only called the
        // deprecated setImageFlipped still yields mirror false.
        this.mirror=builder.mirror;
        this.imageFlipped=builder.imageFlipped;
        this.needFaceLiveness = builder.needFaceLiveness;
        this.needNIRLiveness = builder.needNIRLiveness;
        this.callBackAllMatch = builder.callBackAllMatch;
    }

    public final SearchProcessCallBack getCallBack() {
        return this.callBack;
    }

    public final int getCameraType() {
        return this.cameraType;
    }

    public final Context getContext() {
        return this.context;
    }

    public final boolean getNeedFaceLiveness() {
        return this.needFaceLiveness;
    }

    public final LifecycleOwner getOwner() {
        return this.owner;
    }

    public final long getSearchIntervalTime() {
        return this.searchIntervalTime;
    }

    public final long getSearchTimeOut() {
        return this.searchTimeOut;
    }

    public final SearchType getSearchType() {
        return this.searchType;
    }

    public final float getThreshold() {
        return this.threshold;
    }

    public final boolean isCallBackAllMatch() {
        return this.callBackAllMatch;
    }

    @Deprecated
    public final boolean isImageFlipped() {
        // Returns only the deprecated imageFlipped flag; it does not reflect setMirror.
        return this.imageFlipped;
    }

    public final boolean isMirror() {
        return this.mirror;
    }
    public final boolean isNeedNIRLiveness() {
        return this.needNIRLiveness;
    }

    public enum SearchType {
        N_SEARCH_1,
        N_SEARCH_M,
        SINGLE_IMAGE;

        private SearchType() {
        }
    }

    public static class Builder {
        /**
         * These fields are public and writable, so they can also be set directly before create,
         * bypassing the setters.
         */
        public SearchType searchType;
        public SearchProcessCallBack callBack;
        public float threshold;
        public LifecycleOwner owner;
        public boolean needFaceLiveness;
        public boolean needNIRLiveness;
        public long searchIntervalTime;
        public long searchTimeOut;
        public int cameraType;
        public boolean imageFlipped;
        public boolean mirror;
        public boolean callBackAllMatch;
        public final Context context;

        /**
         * Each call makes a separate snapshot of the Builder's values at that moment, so one
         * Builder can produce several differing instances.
         */
        public final SearchProcessBuilder create() {
            return new SearchProcessBuilder(this);
        }

        public final Builder setCallBackAllMatch(boolean callBackAllMatch) {
            this.callBackAllMatch = callBackAllMatch;
            return this;
        }

        public final Builder setCameraType(int cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public final Builder setFaceGroup(String faceGroup) {
            return this;
        }

        public final Builder setFaceTag(String faceTag) {
            return this;
        }

        /**
         * @see  #setMirror(boolean)
         * 镜像处理
         */
        @Deprecated
        public final Builder setImageFlipped(Boolean mirror) {
            // The parameter is a boxed Boolean, so passing null throws NullPointerException when
            // it is unboxed into the primitive field.
            this.imageFlipped = mirror;
            return this;
        }

        public final Builder setLifecycleOwner(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }

        public final Builder setMirror(boolean mirror) {
            // Sets only mirror; imageFlipped keeps whatever value it had.
            this.mirror = mirror;
            return this;
        }


        public final Builder setNeedFaceLiveness(boolean needLiveness) {

            this.needFaceLiveness = needLiveness;
            return this;
        }

        public final Builder setNeedNIRLiveness(boolean needNIRLiveness) {
            this.needNIRLiveness = needNIRLiveness;
            return this;
        }

        public final Builder setProcessCallBack(SearchProcessCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public final Builder setSearchIntervalTime(long intervalTime) {
            this.searchIntervalTime = intervalTime;
            return this;
        }

        public final Builder setSearchTimeOut(long searchTimeOut) {
            this.searchTimeOut = searchTimeOut;
            return this;
        }

        public final Builder setSearchType(SearchType searchType) {
            this.searchType = searchType;
            return this;
        }

        public final Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * The Context is the only value required up front. callBack and owner stay null, and
         * mirror, imageFlipped and callBackAllMatch stay false until they are set.
         */
        public Builder(Context context) {
            this.searchType = SearchType.N_SEARCH_1;//默认搜索类型
            // Other defaults: threshold 0.85, search interval 2000 and timeout 3000, both face and
            // NIR liveness off, camera type 1.
            this.threshold = 0.85F;
            this.needFaceLiveness = false;
            this.needNIRLiveness = false;
            this.searchIntervalTime = 2000L;
            this.searchTimeOut = 3000L;
            this.cameraType = 1;
            this.context = context;
        }
    }
}
