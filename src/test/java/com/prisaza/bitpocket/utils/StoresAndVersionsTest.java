package com.prisaza.bitpocket.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under job 8 (secrets, gesture lock) and the update check (version order). */
@RunWith(RobolectricTestRunner.class)
public class StoresAndVersionsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionsCompareByNumber() {
        assertEquals(1, Utils.compareVersions("1.10.0", "1.9.9"));
        assertEquals(0, Utils.compareVersions("1.4", "1.4.0"));
        assertEquals(-1, Utils.compareVersions("1.4.2", "1.4.3"));
    }

    @Test
    public void gestureIsKeptAsDigest() {
        assertTrue(GesturePasswordStore.saveGesturePassword(context, "01258"));
        for (Object value : context.getSharedPreferences("bitpocket_gesture_password", 0).getAll().values()) {
            assertFalse(String.valueOf(value).contains("01258"));
        }
        assertTrue(GesturePasswordStore.verifyGesturePassword(context, "01258"));
        assertFalse(GesturePasswordStore.verifyGesturePassword(context, "01257"));
    }

    @Test
    public void passwordVerifiesOnlyWhenSaved() {
        assertFalse(SecurePasswordStore.verifyPassword(context, "pw"));
        SecurePasswordStore.savePassword(context, "pw");
        assertTrue(SecurePasswordStore.verifyPassword(context, "pw"));
        assertFalse(SecurePasswordStore.verifyPassword(context, "pw2"));
    }
}
