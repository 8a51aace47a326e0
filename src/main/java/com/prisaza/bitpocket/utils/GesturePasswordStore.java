/*
 * Keeps a drawn gesture as a hex SHA-256 digest plus an enabled flag, in a private preferences
 * file of its own; the pattern text itself is not written. Saving sets both values and clearing
 * removes the digest and lowers the flag. The enabled state only counts while a digest exists.
 */
package com.prisaza.bitpocket.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GesturePasswordStore {
    private static final String TAG = "GesturePasswordStore";
    private static final String PREFS_NAME = "bitpocket_gesture_password";
    private static final String KEY_DIGEST = "gesture_digest";
    private static final String KEY_ENABLED = "gesture_enabled";

    private GesturePasswordStore() {
    }

    /**
     * Going through the application context means any Context, even a short-lived activity,
     * reaches the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so the digest string is always 64
                // characters long; a negative byte such as -1 prints as ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SHA-256 unavailable", e);
            return null;
        }
    }

    public static boolean saveGesturePassword(Context context, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return false;
        }
        String digest = sha256(pattern);
        if (digest == null) {
            return false;
        }
        // commit writes synchronously and returns whether the write succeeded, and that value
        // becomes the result of the save.
        return prefs(context).edit()
                .putString(KEY_DIGEST, digest)
                .putBoolean(KEY_ENABLED, true)
                .commit();
    }

    public static boolean verifyGesturePassword(Context context, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return false;
        }
        String stored = prefs(context).getString(KEY_DIGEST, null);
        if (stored == null) {
            return false;
        }
        String digest = sha256(pattern);
        // MessageDigest.isEqual compares the two digest strings as bytes without stopping at the
        // first byte that differs.
        return digest != null && MessageDigest.isEqual(
                stored.getBytes(StandardCharsets.UTF_8), digest.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean hasGesturePassword(Context context) {
        return !TextUtils.isEmpty(prefs(context).getString(KEY_DIGEST, null));
    }

    public static boolean isGestureEnabled(Context context) {
        // Both parts are needed, so a flag left true with no digest stored still reads as
        // disabled.
        return prefs(context).getBoolean(KEY_ENABLED, false) && hasGesturePassword(context);
    }

    public static void setGestureEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    public static void clearGesturePassword(Context context) {
        prefs(context).edit()
                .remove(KEY_DIGEST)
                .putBoolean(KEY_ENABLED, false)
                .commit();
    }
}
