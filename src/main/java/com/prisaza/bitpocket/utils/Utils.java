/*
 * Unrelated static helpers: looking up the app version, checking the build flavor, opening the
 * terms page in H5Activity, copying to the clipboard, and comparing dotted version strings as
 * numbers.
 */
package com.prisaza.bitpocket.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.prisaza.bitpocket.BuildConfig;
import com.prisaza.bitpocket.Constants;
import com.prisaza.bitpocket.H5Activity;
import com.prisaza.bitpocket.R;

public final class Utils {
    private static final String TAG = "Utils";

    private Utils() {
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure, or a missing versionName, yields an empty string rather than null.
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            Log.e(TAG, "getAppVersion failed", e);
            return "";
        }
    }

    public static boolean isGoogleFlavor(Context context) {
        return "google".equals(BuildConfig.FLAVOR);
    }

    public static void openTermsOfService(Activity activity) {
        H5Activity.start(activity, Constants.TERMS_OF_SERVICE_URL, activity.getString(R.string.terms_of_use));
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static int compareVersions(String a, String b) {
        // Null counts as an empty version; compareVersions(null, "0") is 0 because missing parts
        // read as zero.
        String[] partsA = a == null ? new String[0] : a.split("\\.");
        String[] partsB = b == null ? new String[0] : b.split("\\.");
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            // Shorter versions are padded with zeros. So 1.2 against 1.2.0 gives 0, and 1.10
            // against 1.9 gives 1, because parts compare as numbers rather than text.
            long va = i < partsA.length ? parsePart(partsA[i]) : 0;
            long vb = i < partsB.length ? parsePart(partsB[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        try {
            // Non-numeric parts such as 3-beta count as 0, and so does the empty middle part that
            // 1..2 splits into.
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
