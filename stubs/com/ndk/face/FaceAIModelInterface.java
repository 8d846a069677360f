/*
 * Stand-in for the SDK's native model library (com.ndk.face, a native .so that is not to be had
 * and does not load on the JVM). loadAIModel only transforms its input one way: the lower-case
 * hex SHA-256 digest of its UTF-8 bytes; it decodes nothing. checkModel has no model or licence
 * to check without the native library, so it always refuses (false).
 */
package com.ndk.face;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FaceAIModelInterface {
    private FaceAIModelInterface() {
    }

    public static boolean checkModel(String license) {
        return false;
    }

    public static String loadAIModel(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(input).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
