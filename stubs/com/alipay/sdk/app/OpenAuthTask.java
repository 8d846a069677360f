/*
 * Stand-in for the Alipay SDK's OpenAuthTask (a sign-in service, not served): no Alipay app or
 * server is reached. execute answers the request on the main thread with a result bundle made
 * from it: app_id, scope and state from the auth URL's query, an auth_code derived from the
 * request, and the success code; a request whose URL names no app_id is answered with a
 * parameter error and no auth_code.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.Map;

public class OpenAuthTask {
    private static final int OK = 9000;
    private static final int PARAMS_ERROR = 4001;

    public enum BizType { AccountAuth }

    public interface Callback {
        void onResult(int resultCode, String memo, Bundle result);
    }

    private final Activity activity;

    public OpenAuthTask(Activity activity) {
        this.activity = activity;
    }

    public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean showLoading) {
        Uri url = Uri.parse(params.get("url"));
        String appId = url.getQueryParameter("app_id");
        Bundle result = new Bundle();
        int code = PARAMS_ERROR;
        String memo = "app_id missing";
        if (appId != null && !appId.isEmpty()) {
            result.putString("app_id", appId);
            result.putString("scope", url.getQueryParameter("scope"));
            result.putString("state", url.getQueryParameter("state"));
            result.putString("auth_code", digest(activity.getPackageName() + "|" + scheme + "|" + bizType + "|" + url));
            result.putString("result_code", "SUCCESS");
            result.putString("authStatus", "SUCCESS");
            code = OK;
            memo = "";
        }
        final int resultCode = code;
        final String resultMemo = memo;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(resultCode, resultMemo, result));
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
