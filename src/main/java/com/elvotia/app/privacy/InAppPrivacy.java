package com.elvotia.app.privacy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Checks that the installed package is signed with the app's release certificate.
 */
public class InAppPrivacy {

    private static final String TAG = "InAppPrivacy";

    /**
     * SHA-256 of the release signing certificate, upper-case hex without separators. The certificate
     * is not part of this source tree, so it is left empty here, and while it is empty no signature
     * is taken as valid.
     */
    private static final String RELEASE_CERTIFICATE_SHA256 = "";

    /** True when one of the package's signing certificates has the release certificate's SHA-256. */
    public static boolean isValidSignature(Context context) {
        if (RELEASE_CERTIFICATE_SHA256.isEmpty()) {
            Log.w(TAG, "isValidSignature: no release certificate digest is configured");
            return false;
        }
        try {
            for (Signature signature : signingCertificates(context)) {
                if (RELEASE_CERTIFICATE_SHA256.equals(sha256(signature.toByteArray()))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(TAG, "isValidSignature: " + e.getMessage());
        }
        return false;
    }

    private static Signature[] signingCertificates(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) {
                return new Signature[0];
            }
            Signature[] signatures = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
            return signatures != null ? signatures : new Signature[0];
        }
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        return info.signatures != null ? info.signatures : new Signature[0];
    }

    private static String sha256(byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }
}
