package com.prisaza.bitpocket.telemetry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.prisaza.bitpocket.BaseWebViewActivity;
import com.prisaza.bitpocket.MainActivity;
import com.prisaza.bitpocket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Job 13: the wallet page's telemetry and logError calls reach the Firebase stand-ins, filtered. */
@RunWith(RobolectricTestRunner.class)
public class AppTelemetryTest {
    @Test
    public void bridgeTelemetryLogsFilteredEventsAndH5Errors() {
        BaseWebViewActivity.messageCacheList.clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BaseWebViewActivity.WebAppInterface bridge = (BaseWebViewActivity.WebAppInterface)
                shadowOf((WebView) main.get().findViewById(R.id.webView)).getJavascriptInterface("AndroidInterface");
        String params = "\"parameters\":{\"action\":\"open\",\"address\":\"bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq\","
                + "\"error_message\":\"see https://x.example/a\"}}";
        bridge.telemetry("{\"type\":\"event\",\"name\":\"WalletOpen\"," + params);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        bridge.telemetry("{\"type\":\"event\",\"name\":\"wallet_open\"," + params);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(1, events.size());
        assertTrue(events.get(0).msg, events.get(0).msg.matches("logEvent wallet_open \\{action=open, environment=mainnet, "
                + "error_message=see \\[redacted-url\\], network_type=\\w+, platform=android\\}"));

        assertTrue(bridge.logError("{\"errorData\":\"{\\\"type\\\":\\\"js\\\",\\\"message\\\":\\\"boom\\\"}\"}"));
        List<ShadowLog.LogItem> crash = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        assertEquals("setCustomKey h5_error_type=js", crash.get(0).msg);
        assertEquals("setCustomKey h5_component=unknown", crash.get(1).msg);
        assertEquals("log H5 non-fatal: js", crash.get(2).msg);
        assertEquals("boom", crash.get(3).throwable.getMessage());
        main.destroy();
    }
}
