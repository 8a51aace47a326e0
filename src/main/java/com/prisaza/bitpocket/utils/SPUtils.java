/*
 * Singleton over the app's general preferences file, tied to the application context. It offers
 * plain string access plus a few named settings, and every write is asynchronous through apply.
 */
package com.prisaza.bitpocket.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    private static final String PREFS_NAME = "bitpocket_prefs";
    private static final String KEY_WALLET_COUNT = "wallet_count";
    private static final String KEY_BIOMETRIC_AUTH_ENABLED = "biometric_auth_enabled";

    private static SPUtils instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    private SPUtils(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SPUtils getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // A different application context, such as a fresh Application in a test, rebuilds the
        // instance, so reads do not go through an old context.
        if (instance == null || instance.appContext != appContext) {
            instance = new SPUtils(appContext);
        }
        return instance;
    }

    public void putString(String key, String value) {
        // apply returns at once and writes in the background, so a failed write is not reported;
        // reads in the same process see the new value straight away.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void updateWalletCount(int count) {
        prefs.edit().putInt(KEY_WALLET_COUNT, count).apply();
    }

    public void setBiometricAuthEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_AUTH_ENABLED, enabled).apply();
    }

    public boolean isBiometricAuthEnabled() {
        return prefs.getBoolean(KEY_BIOMETRIC_AUTH_ENABLED, false);
    }
}
