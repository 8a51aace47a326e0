package com.prisaza.bitpocket;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a WebView shadow that keeps every script evaluated in the WebView and answers the
 * evaluateJavascript callback, on the main looper, as the web wallet would: with the value set in
 * {@link #answers} for the script's prefix, else "null" (a function that returns nothing).
 * Clear {@link #answers} before each test.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final Map<String, String> answers = new LinkedHashMap<>();
    private final List<String> scripts = new ArrayList<>();
    /** The last value the app gave WebView.setWebContentsDebuggingEnabled. */
    public static boolean debuggingEnabled;

    public static RecordingWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    public List<String> scripts() {
        return scripts;
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback == null) {
            return;
        }
        String value = "null";
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            if (script.startsWith(answer.getKey())) {
                value = answer.getValue();
                break;
            }
        }
        String result = value;
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
    }
}
