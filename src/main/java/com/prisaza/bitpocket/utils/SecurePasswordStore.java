/*
 * Keeps one password string in a private preferences file of its own. Saving rejects null or empty
 * input and writes synchronously, and verification compares the input with the stored value.
 */
package com.prisaza.bitpocket.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class SecurePasswordStore {
    private static final String PREFS_NAME = "bitpocket_secure_password";
    private static final String KEY_PASSWORD = "password";

    private SecurePasswordStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean savePassword(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        // commit returns whether the write succeeded, and that value becomes the result of the
        // save.
        return prefs(context).edit().putString(KEY_PASSWORD, password).commit();
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, null);
    }

    public static boolean verifyPassword(Context context, String input) {
        if (input == null) {
            return false;
        }
        String saved = getPassword(context);
        // While nothing is stored, every input fails, including an empty string.
        return saved != null && saved.equals(input);
    }
}
