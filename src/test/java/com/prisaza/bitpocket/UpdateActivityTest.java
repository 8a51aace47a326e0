/*
 * Serves a version record from the local TLS MockWebServer and checks that UpdateActivity requests
 * it and shows an update dialog only when the served version is newer than 1.4.3. The shared check
 * helper starts the server, builds the activity and verifies the request. It then polls the main
 * looper until either a dialog appears or XUpdate logs a line.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Job 7: UpdateActivity fetches the update URL and prompts only for a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @BeforeClass
    public static void hosts() throws Exception {
        // Must run before the app's OkHttp client is built, so that the client trusts the test
        // certificate.
        TestHosts.install();
    }

    /** Runs the check against a served version; returns the update dialog, or null when the check ended without one. */
    private static AlertDialog check(String version) throws Exception {
        MockWebServer server = TestHosts.startHttps();
        try {
            // Only appVersionName changes between the tests; description is what the dialog is
            // expected to show as its message.
            server.enqueue(new MockResponse().setBody("{\"data\":{\"appId\":1,\"appVersionName\":\"" + version
                    + "\",\"description\":\"notes\",\"downloadPath\":\"https://www.updates.example/app.apk\","
                    + "\"forceUpdate\":false,\"publishDate\":\"2026-01-01\",\"status\":1,\"sysVersion\":\"10\"}}"));
            ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
            // Waits up to 10 s for the fetch; on timeout takeRequest returns null and the next
            // line fails.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("GET /android_version.txt", request.getMethod() + " " + request.getPath());
            // The Host header shows the request was made to the fixed update host, which TestHosts
            // maps onto this local server.
            assertEquals("www.updates.example", request.getHeader("Host"));
            AlertDialog dialog = null;
            // The check ends with the dialog, or with XUpdate's log line (no new version / failure).
            for (int i = 0; i < 50 && dialog == null && ShadowLog.getLogsForTag("XUpdate").isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowAlertDialog.getLatestAlertDialog();
            }
            controller.destroy();
            return dialog;
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void newerVersionShowsPromptWithNotes() throws Exception {
        AlertDialog dialog = check("9.9.9");
        assertTrue(dialog.isShowing());
        assertEquals("notes", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        assertNull(check("1.4.3"));
        // An equal version ends with no dialog, and the first XUpdate log line reads no new
        // version.
        assertEquals("no new version", ShadowLog.getLogsForTag("XUpdate").get(0).msg);
    }
}
