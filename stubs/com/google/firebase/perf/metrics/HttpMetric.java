// Stand-in for Firebase Performance HttpMetric (not served here): keeps its values and logs them on stop().
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class HttpMetric {
    private static final String TAG = "FirebasePerformance";

    private final String url;
    private final String method;
    private final Map<String, String> attributes = new TreeMap<>();
    private long requestPayloadSize = -1L;
    private long responsePayloadSize = -1L;
    private int httpResponseCode = -1;
    private long startedAt = -1L;

    public HttpMetric(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void setRequestPayloadSize(long bytes) {
        this.requestPayloadSize = bytes;
    }

    public void putAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void start() {
        startedAt = System.currentTimeMillis();
    }

    public void setHttpResponseCode(int code) {
        this.httpResponseCode = code;
    }

    public void setResponsePayloadSize(long bytes) {
        this.responsePayloadSize = bytes;
    }

    public void stop() {
        long duration = startedAt < 0 ? -1L : System.currentTimeMillis() - startedAt;
        Log.i(TAG, "httpMetric " + method + " " + url
                + " code=" + httpResponseCode
                + " requestSize=" + requestPayloadSize
                + " responseSize=" + responsePayloadSize
                + " durationMs=" + duration
                + " attributes=" + attributes);
    }
}
