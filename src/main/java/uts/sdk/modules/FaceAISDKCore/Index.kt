/*
 * Connects script-side callers to a native face SDK on Android. The camera flows (add face, verify
 * and liveness) go through launchActivity. It stores one pending callback and face ID in top-level
 * variables, then starts an activity for result. The listener set up in runBlock1 turns the
 * returned Intent extras into a ResultJSON, clears both variables, then calls that callback. The
 * image add, existence check and feature insert flows call FaceAISDKNative directly and wrap its
 * UTSJSONObject reply through buildNativeResult. Every entry point except playTTS posts its work
 * to the current uni activity's UI thread and does nothing when there is no activity.
 */
package uts.sdk.modules.FaceAISDKCore

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.faceAI.demo.FaceSDKConfig
import com.faceAI.demo.base.utils.BitmapUtils
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.uniFaceAISDK.FaceAISDKNative

/** 回调函数收到的 ResultJSON 属性：
 * 		// Int 错误码
 * 		code
 * 		// String 提示文字
 * 		msg
 *      // String 人脸 ID
 *      faceID
 * 		// Float 活体率，配合 faceVerify()(人脸识别（登录、消费）) 和 livenessVerify()(仅活体检测（非登录等场景）) 方法返回真实值，其它方法可以忽略此参数。
 * 		liveness
 * 		// Float 人脸相似度，配合 faceVerify()(人脸识别（登录、消费）) 使用。
 * 		similarity
 * 		// String 人脸特征，调用 insertFaceFeature() 方法时需要填入。
 * 		faceFeature
 *      // String 人脸图片 Base64
 * 		faceBase64
 */
typealias OnResultCallback = (result: ResultJSON) -> Unit


/**
 * Holds only one pending camera request. If a second launch happens before the first result
 * arrives, it overwrites this value, and the earlier caller's callback is never invoked.
 */
var currentCallback: OnResultCallback? = null

// 常量定义
val REQ_CODE_ADD_FACE: Number = 10086
/**
 * These constants are typed Number but hold Int values. That is why the `as Int` casts at the
 * launch sites succeed, and why the Int requestCode in the listener matches them by equals.
 */
val REQ_CODE_VERIFY: Number = 10087
val REQ_CODE_LIVENESS: Number = 10088

// 临时存储的 faceID，用于在回调中识别是谁的操作
var currentFaceID: String = "" 

// 全局回调监听 
val runBlock1 = run {
    // This listener is registered as a side effect of initializing runBlock1. Results for any
    // request code in the host app reach it, which is why it checks for a pending callback and
    // filters request codes before doing anything.
    UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
        // 防空拦截
        if (currentCallback == null) return@onAppActivityResult

        // 过滤不属于自己的请求码
        if (requestCode !in arrayOf(REQ_CODE_ADD_FACE, REQ_CODE_VERIFY, REQ_CODE_LIVENESS)) {
            // Results with a foreign request code return here and leave currentCallback and
            // currentFaceID untouched, so a pending camera flow can still complete.
            return@onAppActivityResult
        }

        // 默认结果：code, msg, faceID, liveness, similarity, faceFeature, faceBase64
        val finalResult = ResultJSON(
            0,
            "-",
            currentFaceID, // 只要执行载入，就可以带回 ID
            0,
            0,
            "",
            "?"
        )

        // 提取公共字段
        if (data != null) {
            // If the "code" extra is absent, the code stays 0. If data is null, as when the screen
            // returns no Intent, the caller gets the defaults: code 0, msg "-" and faceBase64 "?".
            finalResult.code = data.getIntExtra("code", 0)
            // The native screen sends its text under "message", which is copied into msg. If that
            // extra is absent, the default "-" is kept.
            finalResult.msg = data.getStringExtra("message") ?: finalResult.msg
            
            // 根据 requestCode 分别处理
            when (requestCode) {
                REQ_CODE_ADD_FACE -> {
                    // This flow only fills faceFeature. Liveness and similarity keep their default
                    // of 0.
                    finalResult.faceFeature = data.getStringExtra("faceFeature") ?: ""
                    // code 不为 0 时取回录入的人脸图片
                    if (finalResult.code != 0) {
                        // When code is not 0, the image is read from the base-face cache directory
                        // joined with the stored face ID. For example, face ID "u1" reads
                        // CACHE_BASE_FACE_DIR + "u1". When code is 0, faceBase64 keeps the default
                        // "?".
                        finalResult.faceBase64 = BitmapUtils.bitmapToBase64(FaceSDKConfig.CACHE_BASE_FACE_DIR + currentFaceID)
                    }
                }
                REQ_CODE_VERIFY -> {
                    finalResult.similarity = data.getFloatExtra("similarity", 0.0f)
                    finalResult.liveness = data.getFloatExtra("livenessValue", 0.0f)
                    // The cached verify image is attached only when code equals 1. Any other code
                    // sends an empty string, so callers can tell this case apart from the "?"
                    // default.
                    if (finalResult.code != 1) {
                        finalResult.faceBase64 = ""
                    }else {
                        finalResult.faceBase64 = BitmapUtils.bitmapToBase64(FaceSDKConfig.CACHE_FACE_LOG_DIR + "verifyBitmap")
                    }
                }
                REQ_CODE_LIVENESS -> {
                    finalResult.liveness = data.getFloatExtra("livenessValue", 0.0f)
                    // The liveness flow uses 10 as its success check. Only then is the cached
                    // liveBitmap image attached.
                    if (finalResult.code != 10) {
                        finalResult.faceBase64 = ""
                    }else {
                        finalResult.faceBase64 = BitmapUtils.bitmapToBase64(FaceSDKConfig.CACHE_FACE_LOG_DIR + "liveBitmap")
                    }
                }
            }
        }
        
        // 1. 回调前清理现场
        val callback = currentCallback!!
        currentCallback = null
        // The variables are cleared before the callback runs, so a camera flow that the callback
        // starts keeps its own callback and face ID. A later result with one of these request
        // codes but no pending callback is dropped by the first check.
        currentFaceID = ""

        // 2. 抛向外层回调函数
        callback(finalResult)
    }
}

/**
 * The shared state is set inside the UI-thread block, immediately before startActivityForResult,
 * so the listener can find it when the result comes back. putExtrasParams runs after the class
 * name is set. It can add extras but does not choose the target activity.
 */
fun launchActivity(targetClassName: String, requestCode: Int, faceID: String, callback: OnResultCallback, putExtrasParams: (intent: Intent) -> Unit) {
    val activity = UTSAndroid.getUniActivity()
    activity?.runOnUiThread(fun(){
		val appCtx = UTSAndroid.getUniActivity() as Activity
		// The camera flows initialize FaceSDKConfig with the Activity. Several flows below pass
		// the Application context instead.
		FaceSDKConfig.init(appCtx)
		currentCallback = callback
		currentFaceID = faceID
		val intent = Intent()
		intent.setClassName(appCtx, targetClassName)
        putExtrasParams(intent)
		appCtx.startActivityForResult(intent, requestCode)
	})
}

/** 底层调用原生 SDK 自带相机界面，录入人脸 
 * @param faceID 人脸ID，一个用户一个 ID，不能重复。
 * @param callback (result:ResultJSON)=>{} 回调函数，属性参考上面的 ResultJSON 属性。
 * @param performanceMode 人脸录入表现模式：1：Common 模式，2：Secure 模式，3：Top Secure 模式
 * @param needConfirm true:单独录入，需要二次确认，false:连续录入，不需要二次确认
*/
val addFaceBySDKCamera = fun(faceID:String, performanceMode:Number, needConfirm:Boolean, callback: OnResultCallback): Unit {
    // The face ID is used twice: as the pending ID for the result and as the USER_FACE_ID_KEY
    // extra. performanceMode is truncated by toInt, so 2.7 becomes 2.
    launchActivity("com.faceAI.demo.SysCamera.addFace.AddFaceFeatureActivity", REQ_CODE_ADD_FACE as Int, faceID, callback) { intent-> 
        intent.putExtra("ADD_FACE_IMAGE_TYPE_KEY", "FACE_VERIFY")
        intent.putExtra("USER_FACE_ID_KEY", faceID)
        intent.putExtra("NEED_CONFIRM_ADD_FACE", needConfirm)
        intent.putExtra("ADD_FACE_PERFORMANCE_MODE", performanceMode.toInt())
    }
}

/** 原生 SDK 自带相机界面，人脸识别。用户可能会在这个页面停留很久，请注意释放内存。
 * @param faceID 人脸ID，一个用户一个 ID，不能重复。
 * @param faceVerifyThreshold 人脸相识度，0~1 小数。
 * @param livenessType 活体检测类型 0：not Detection，1：RGB Motion,
 * @param motionLivenessTypes RGB配合动作逗号拼接字符串，如:"0,1,2" 表示 张嘴，眨单眼,摇头，faceLivenessType 为 1 时有效, "0" 表示眨单眼，"1" 表示张嘴，"2" 表示摇头
 * @param motionTimeout 动作检测超时时间，单位 秒，
 * @param motionStepSize 动作检测次数
 * @param allowMultiFacesDetection 是否允许多人脸检测
 * @param callback (result:ResultJSON)=>{} 回调函数，属性参考上面的 ResultJSON 属性，主要关注相似度和活体值
 */
val faceVerify = fun(faceID:String, faceVerifyThreshold:Number, livenessType:Number, motionLivenessTypes:String, motionTimeout:Number, motionStepSize:Number, allowMultiFacesDetection:Boolean, callback: OnResultCallback): Unit {
    launchActivity("com.faceAI.demo.SysCamera.verify.FaceVerificationActivity", REQ_CODE_VERIFY as Int, faceID, callback) { intent-> 
        intent.putExtra("USER_FACE_ID_KEY", faceID)
        // The threshold is sent as a Float, for example 0.85, while the other numeric options are
        // truncated to Int.
        intent.putExtra("THRESHOLD_KEY", faceVerifyThreshold.toFloat())
        intent.putExtra("FACE_LIVENESS_TYPE", livenessType.toInt())
        intent.putExtra("MOTION_LIVENESS_TYPES", motionLivenessTypes)
        intent.putExtra("MOTION_TIMEOUT", motionTimeout.toInt())
        intent.putExtra("MOTION_STEP_SIZE", motionStepSize.toInt())
        intent.putExtra("ALLOW_MULTI_FACES", allowMultiFacesDetection)
    }
}

/** 原生 SDK 自带相机界面，活体检测。用户可能会在这个页面停留很久，请注意释放内存。
 * @param livenessType 活体检测类型 0：not Detection，1：RGB Motion,
 * @param motionLivenessTypes RGB配合动作逗号拼接字符串，如:"0,1,2" 表示 张嘴，眨单眼,摇头，faceLivenessType 为 1 时有效, "0" 表示眨单眼，"1" 表示张嘴，"2" 表示摇头
 * @param motionTimeout 动作检测超时时间，单位 秒，
 * @param motionStepSize 动作检测次数
 * @param allowMultiFacesDetection 是否允许多人脸检测
 * @param callback (result:ResultJSON)=>{} 回调函数，属性参考上面的 ResultJSON 属性，主要关注活体值
 */
val livenessVerify = fun(livenessType:Number, motionLivenessTypes:String, motionTimeout:Number, motionStepSize:Number, allowMultiFacesDetection:Boolean, callback: OnResultCallback): Unit {
    // An empty face ID is passed here, so the faceID in a liveness result is always "".
    launchActivity("com.faceAI.demo.SysCamera.verify.LivenessDetectActivity", REQ_CODE_LIVENESS as Int, "", callback) { intent-> 
        intent.putExtra("FACE_LIVENESS_TYPE", livenessType.toInt())
        intent.putExtra("MOTION_LIVENESS_TYPES", motionLivenessTypes)
        intent.putExtra("MOTION_TIMEOUT", motionTimeout.toInt())
        intent.putExtra("MOTION_STEP_SIZE", motionStepSize.toInt())
        intent.putExtra("ALLOW_MULTI_FACES", allowMultiFacesDetection)
    }
}

// 把原生回调结果包装成 ResultJSON：code, msg, faceID, liveness, similarity, faceFeature, faceBase64
fun buildNativeResult(result: UTSJSONObject, faceID: String): ResultJSON {
    // A missing code becomes -1 and a missing msg becomes the fallback text. Liveness and
    // similarity are fixed at 0, and faceBase64 is "?", the same placeholder the camera listener
    // uses by default.
    return ResultJSON(
        result.getNumber("code") ?: -1,
        result.getString("msg") ?: "操作完成，未返回提示",
        faceID,
        0,
        0,
        result.getString("faceFeature") ?: "",
        "?"
    )
}

/** 底层调用原生 SDK 识别一张图片，如果有人脸，提取特征中转给 insertFaceFeature 方法入库。
 * @param faceID 人脸ID，一个用户一个 ID，不能重复。
 * @param imageBase64 人脸图片的 Base64 编码
 * @param callback (result:ResultJSON)=>{} 回调函数，属性参考上面的 ResultJSON 属性
*/
val addFaceBySDKImage = fun(faceID:String, imageBase64: String, callback: OnResultCallback): Unit {
    val activity = UTSAndroid.getUniActivity()
    activity?.runOnUiThread(fun(){
        val appCtx = UTSAndroid.getUniActivity() as Activity
        FaceSDKConfig.init(appCtx)
        // The callback is invoked whenever the native method calls back, and it receives the
        // faceID passed in here, not the stored currentFaceID. No shared state is touched in this
        // flow, so it can run alongside a camera flow.
        FaceAISDKNative.getFaceFeatureByImageNative(appCtx, faceID, imageBase64) { innerResult ->
            callback(buildNativeResult(innerResult, faceID))
        }
    })
}

/** 底层调用原生 SDK 判断是否有人脸数据
 * @param faceID 人脸ID，一个用户一个 ID，不能重复。
 * @param callback (result:ResultJSON)=>{} 回调函数，属性参考上面的 ResultJSON 属性
 */
val getFaceFeature = fun(faceID:String, callback: OnResultCallback): Unit {
    val activity = UTSAndroid.getUniActivity()
    activity?.runOnUiThread(fun(){
        // This flow uses the Application context, unlike addFaceBySDKImage, which passes the
        // Activity.
        val appCtx = UTSAndroid.getAppContext() as Application
		FaceSDKConfig.init(appCtx)
        FaceAISDKNative.isFaceExistKotlin(appCtx, faceID) { innerResult ->
            callback(buildNativeResult(innerResult, faceID))
        }
    })
}

/** 底层调用原生 SDK 将人脸特征入库
 * @param faceID 人脸ID，一个用户一个 ID，不能重复。
 * @param faceFeature 人脸特征数据，在 addFaceBySDKImage 或者 addFaceBySDKCamera 回调中获取。
 * @param callback (result:ResultJSON)=>{} 回调函数，属性参考上面的 ResultJSON 属性
 */
val insertFaceFeature = fun(faceID:String, faceFeature: String, callback: OnResultCallback): Unit {
    val activity = UTSAndroid.getUniActivity()
    activity?.runOnUiThread(fun(){
        val appCtx = UTSAndroid.getAppContext() as Application
		FaceSDKConfig.init(appCtx)
        // The argument order here is (faceID, feature, context), which differs from the (context,
        // faceID, ...) order of the two calls above.
        FaceAISDKNative.insertFaceKotlin(faceID, faceFeature, appCtx) { innerResult ->
            callback(buildNativeResult(innerResult, faceID))
        }
    })
}

/** 原生弹出吐司提示
 * @param msg 提示文字
 */
val toastMessage = fun(msg:String): Unit {
	val activity = UTSAndroid.getUniActivity()
	activity?.runOnUiThread(fun(){
		val appCtx = UTSAndroid.getUniActivity() as Activity
		FaceSDKConfig.init(appCtx)
		FaceAISDKNative.toastMessage(appCtx, msg)
	})
}

/** 原生删除人脸特征
 * @param faceID 人脸ID，一个用户一个 ID，不能重复。
 */
val deleteFaceFeature = fun(faceID: String): Unit {
	val activity = UTSAndroid.getUniActivity()
	activity?.runOnUiThread(fun(){
		val appCtx = UTSAndroid.getAppContext() as Application
		FaceSDKConfig.init(appCtx)
		// No callback is taken, so the caller gets no confirmation that the deletion finished.
		FaceSDKConfig.deleteFaceVerifyData(appCtx, faceID)
	})
}

/** 原生播放提示语
 * @param text 播放提示语
 */
val playTTS = fun(text: String) {
	// This runs on the caller's thread, without an activity check or FaceSDKConfig.init.
	FaceAISDKNative.playTTS(text)
}

/** 设置摄像头
 * @param cameraID 0 后置，1 前置 ， 2 外界的拓展摄像头
 */
val switchCamera = fun(cameraID: Number) {
	val activity = UTSAndroid.getUniActivity()
	activity?.runOnUiThread(fun(){
		val appCtx = UTSAndroid.getAppContext() as Application
		FaceSDKConfig.init(appCtx)
		// cameraID is truncated by toInt before it is stored, so 1.0 becomes 1.
		FaceSDKConfig.setCameraID(appCtx, cameraID.toInt())
	})
}

/** 唤起原生界面演示 */
val goNativeApp = fun(): Unit {
    val activity = UTSAndroid.getUniActivity()
    activity?.runOnUiThread(fun(){
        val uniActivity = UTSAndroid.getUniActivity() as Activity
        val intent = Intent()
        intent.setClassName(uniActivity, "com.faceAI.demo.FaceAINaviActivity")
        // The activity is started with startActivity rather than for result, so the listener never
        // sees it and no callback state is set. This is also the only UI-thread flow that skips
        // FaceSDKConfig.init.
        uniActivity.startActivity(intent)
    })
}
