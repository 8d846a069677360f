/*
 * Starts an Alipay account-auth request from the current uni Activity and settles the caller's
 * resolve/reject pair with a UTSAlipayOAuthResponse. The option's url goes into the business map,
 * and scheme is passed straight to execute. The SDK callback reads fields out of its result
 * bundle, and only the presence of auth_code decides success. Any throw before the request starts,
 * or while reading the result, becomes a reject with resultCode -1 and an error text.
 */
package uts.sdk.modules.ohyesAlipayOauth

import com.alipay.sdk.app.OpenAuthTask
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

val getUTSAlipayOauthCode: (option: UTSAlipayOAuthOptions) -> Unit = @Suppress("DEPRECATION")
fun (option: UTSAlipayOAuthOptions) {
    try {
        // 1. 获取 Activity 上下文，Auth 需要 Activity 来启动授权流程
        val context = UTSAndroid.getUniActivity()!!

        // 2. 构造业务参数
        // 注意：SDK 要求传递一个 Map，这里我们需要把 url 包装进去
        val bizParams = HashMap<String, String>()
        bizParams["url"] = option.url

        // 3. 发起授权请求
        // 这里使用 OpenAuthTask.Callback
        OpenAuthTask(context).execute(
            option.scheme, // 传入 UTS 中定义的 scheme
            OpenAuthTask.BizType.AccountAuth, // 固定业务类型
            bizParams,
            OpenAuthTask.Callback { resultCode, memo, result ->
                try {
                    // If result is null, these calls throw and the inner catch rejects; a key
                    // absent from the bundle reads as null, so the response may carry null fields.
                    val appId = result.getString("app_id");
                    val authCode = result.getString("auth_code");
                    val resultCodeAuth = result.getString("result_code");
                    val scope = result.getString("scope");
                    val state = result.getString("state");
                    val authStatus = result.getString("authStatus");

                    // 4. 整合数据返回给 UTS
                    val response = UTSAlipayOAuthResponse(
                        resultCode,
                        appId,
                        resultCodeAuth,
                        scope,
                        state,
                        authCode,
                        authStatus
                    )

                    // Success depends only on auth_code: a present auth_code resolves whatever
                    // resultCode says, and a reject still carries every field that was read.
                    if (authCode == null) {
                        option.reject(response)
                    } else {
                        option.resolve(response)
                    }

                } catch (e: Throwable) {
                    // 解析结果出错
                    option.reject(
                        UTSAlipayOAuthResponse(
                            error = "SDK 回调错误",
                            resultCode = -1
                        )
                    )
                }
            },
            true
        )

    } catch (e: Throwable) {
        console.error("Alipay Auth Error:", e)
        option.reject(
            UTSAlipayOAuthResponse(
                error = "SDK 错误",
                resultCode = -1
            )
        )
    }
}
