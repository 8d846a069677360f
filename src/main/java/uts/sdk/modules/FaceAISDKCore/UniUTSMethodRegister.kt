/*
 * Routes calls from the UTS bridge into this module's Kotlin functions by registering one
 * dispatcher under the module name "FaceAISDK-Core". The bridge passes a numeric methodId and a
 * positional argument array. The dispatcher checks the argument count for that id, casts each
 * argument by position, and calls the matching function. Callback arguments are turned into Kotlin
 * lambdas before the call. Any id outside 0 to 10 ends in a UTSError.
 */
package uts.sdk.modules.FaceAISDKCore

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		/**
		 * Must run before the bridge can dispatch any call for this module, since it installs the
		 * only handler for "FaceAISDK-Core".
		 */
		public fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("FaceAISDK-Core", fun(methodId, args): Unit {
				// Ids are compared with numberEquals rather than ==, so a numeric id of any boxed
				// type matches; each branch returns the result of its target call.
				if (numberEquals(methodId, 0)) {
					// The count must match exactly; for example three arguments here throw
					// "addFaceBySDKCamera parameters length error, got 3 parameters" before any
					// cast runs.
					if (args.size != 4) {
						throw UTSError(("addFaceBySDKCamera parameters length error, got " + args.size).toString() + " parameters");
					}
					// Casts are positional and unchecked beyond Kotlin's own cast, so a value of
					// the wrong type fails here with a cast exception.
					val id = args[0] as String;
					val performanceMode = args[1] as Number;
					val needConfirm = args[2] as Boolean;
					val callback = args[3] as UTSCallback;
					// The lambda wrapping the JS callback is cached on the UTSCallback, so later
					// calls with the same callback reuse one function object instead of creating a
					// new one.
					var fnJS = callback.fnJS;
					if (fnJS == null) {
						fnJS = { json:ResultJSON->
							callback.invoke(json)
						};
						callback.fnJS = fnJS;
					}
					return addFaceBySDKCamera(
						id,
						performanceMode,
						needConfirm,
						fnJS as (json:ResultJSON)->Unit
					)
				} else if (numberEquals(methodId, 1)) {
					// faceVerify takes the most arguments of any branch: five values, a flag and,
					// last, the callback.
					if (args.size != 8) {
						throw UTSError(("faceVerify parameters length error, got " + args.size).toString() + " parameters");
					}
					val id = args[0] as String;
					val threshold = args[1] as Number;
					val livenessType = args[2] as Number;
					val motionLivenessTypes = args[3] as String;
					val motionTimeout = args[4] as Number;
					val motionStepSize = args[5] as Number;
					val allowMultiFacesDetection = args[6] as Boolean;
					val callback = args[7] as UTSCallback;
					var fnJS = callback.fnJS;
					if (fnJS == null) {
						fnJS = { json:ResultJSON->
							callback.invoke(json)
						};
						callback.fnJS = fnJS;
					}
					return faceVerify(
						id,
						threshold,
						livenessType,
						motionLivenessTypes,
						motionTimeout,
						motionStepSize,
						allowMultiFacesDetection,
						fnJS as (json:ResultJSON)->Unit
					)
				} else if (numberEquals(methodId, 2)) {
					if (args.size != 6) {
						throw UTSError(("livenessVerify parameters length error, got " + args.size).toString() + " parameters");
					}
					// Unlike the other branches, livenessVerify takes no face ID; its first
					// argument is the liveness type.
					val livenessType = args[0] as Number;
					val motionLivenessTypes = args[1] as String;
					val motionTimeout = args[2] as Number;
					val motionStepSize = args[3] as Number;
					val allowMultiFacesDetection = args[4] as Boolean;
					val callback = args[5] as UTSCallback;
					var fnJS = callback.fnJS;
					if (fnJS == null) {
						fnJS = { json:ResultJSON->
							callback.invoke(json)
						};
						callback.fnJS = fnJS;
					}
					return livenessVerify(
						livenessType,
						motionLivenessTypes,
						motionTimeout,
						motionStepSize,
						allowMultiFacesDetection,
						fnJS as (json:ResultJSON)->Unit
					)
				} else if (numberEquals(methodId, 3)) {
					// Image-based enrolment needs no performance mode or flag, only an id, a
					// Base64 image and a callback.
					if (args.size != 3) {
						throw UTSError(("addFaceBySDKImage parameters length error, got " + args.size).toString() + " parameters");
					}
					val id = args[0] as String;
					val imageBase64 = args[1] as String;
					val callback = args[2] as UTSCallback;
					var fnJS = callback.fnJS;
					if (fnJS == null) {
						fnJS = { json:ResultJSON->
							callback.invoke(json)
						};
						callback.fnJS = fnJS;
					}
					return addFaceBySDKImage(
						id,
						imageBase64,
						fnJS as (json:ResultJSON)->Unit
					)
				} else if (numberEquals(methodId, 4)) {
					if (args.size != 2) {
						throw UTSError(("getFaceFeature parameters length error, got " + args.size).toString() + " parameters");
					}
					val id = args[0] as String;
					val callback = args[1] as UTSCallback;
					var fnJS = callback.fnJS;
					if (fnJS == null) {
						fnJS = { json:ResultJSON->
							callback.invoke(json)
						};
						callback.fnJS = fnJS;
					}
					return getFaceFeature(
						id,
						fnJS as (json:ResultJSON)->Unit
					)
				} else if (numberEquals(methodId, 5)) {
					if (args.size != 3) {
						throw UTSError(("insertFaceFeature parameters length error, got " + args.size).toString() + " parameters");
					}
					val id = args[0] as String;
					val feature = args[1] as String;
					val callback = args[2] as UTSCallback;
					var fnJS = callback.fnJS;
					if (fnJS == null) {
						fnJS = { json:ResultJSON->
							callback.invoke(json)
						};
						callback.fnJS = fnJS;
					}
					return insertFaceFeature(
						id,
						feature,
						fnJS as (json:ResultJSON)->Unit
					)
				} else if (numberEquals(methodId, 6)) {
					// Ids 6 to 10 take no callback, so no lambda is built for them and their
					// arguments go straight to the call.
					if (args.size != 1) {
						throw UTSError(("toastMessage parameters length error, got " + args.size).toString() + " parameters");
					}
					val message = args[0] as String;
					return toastMessage(
						message
					)
				} else if (numberEquals(methodId, 7)) {
					if (args.size != 1) {
						throw UTSError(("deleteFaceFeature parameters length error, got " + args.size).toString() + " parameters");
					}
					val id = args[0] as String;
					return deleteFaceFeature(
						id
					)
				} else if (numberEquals(methodId, 8)) {
					if (args.size != 1) {
						throw UTSError(("playTTS parameters length error, got " + args.size).toString() + " parameters");
					}
					val msg = args[0] as String;
					return playTTS(
						msg
					)
				} else if (numberEquals(methodId, 9)) {
					if (args.size != 1) {
						throw UTSError(("switchCamera parameters length error, got " + args.size).toString() + " parameters");
					}
					val cameraID = args[0] as Number;
					return switchCamera(
						cameraID
					)
				} else if (numberEquals(methodId, 10)) {
					// goNativeApp accepts no arguments, so any non-empty array is rejected.
					if (args.size != 0) {
						throw UTSError(("goNativeApp parameters length error, got " + args.size).toString() + " parameters");
					}
					return goNativeApp(

					)
				}
				//  无匹配的方法
				throw UTSError(("methodId " + methodId.toString(10)).toString() + " not found in module FaceAISDK-Core");
			})
		}
	}
}
