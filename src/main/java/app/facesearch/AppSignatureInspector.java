/*
 * Computes an SHA-1 of the app's first signing certificate as colon-separated uppercase hex and
 * reads build identifiers from android.os.Build.
 */
package app.facesearch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public abstract class AppSignatureInspector {

    // 计算签名 SHA1 并读取设备信息，结果未被使用
    public static void printSignatureSha1(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed; a failure here or in the digest is caught and
            // printed.
            byte[] certBytes = packageInfo.signatures[0].toByteArray();

            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] sha = md.digest(certBytes);

            StringBuilder sb = new StringBuilder();
            for (byte b : sha) {
                // Masking with 0xFF stops negative bytes from printing as ffffffxx, and one-digit
                // values get a leading 0, so 0x0A becomes 0A.
                String hex = Integer.toHexString(b & 0xFF).toUpperCase(Locale.US);
                if (hex.length() == 1) sb.append("0");
                sb.append(hex).append(":");
            }
            // Dropping the trailing colon gives 59 characters for SHA-1's 20 bytes: 40 hex digits
            // and 19 colons.
            String sha1 = sb.toString().substring(0, sb.length() - 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // These reads sit outside the try, so they still run when hashing fails.
        String fingerprint = android.os.Build.FINGERPRINT;
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
    }
}
