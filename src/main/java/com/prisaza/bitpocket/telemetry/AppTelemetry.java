/*
 * Turns app and WebView telemetry into Firebase analytics events, non-fatal Crashlytics reports
 * and HTTP performance traces. Every path first passes its parameters through
 * AppTelemetryCore.sanitizeParameters, so only allowlisted, redacted values reach Firebase. Bridge
 * and legacy JSON are parsed here and routed to logEvent or reportH5Error. logEvent then adds
 * platform, environment and current network type. ProxyRequestMetric is created per upstream
 * request by startProxyMetric and must be closed by one finish call, which stops the trace and,
 * for failed or slow requests, logs an api_request_summary event through the same logEvent path.
 */
package com.prisaza.bitpocket.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.prisaza.bitpocket.App;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Firebase delivery adapter for analytics, crash and performance telemetry.
 */
public final class AppTelemetry {
    /**
     * Lowercase letter first, then up to 39 lowercase letters, digits or underscores, so names are
     * 1 to 40 characters long.
     */
    private static final Pattern EVENT_NAME = Pattern.compile("^[a-z][a-z0-9_]{0,39}$");
    private static final AppTelemetry INSTANCE = new AppTelemetry();

    private AppTelemetry() {
    }

    public static AppTelemetry getInstance() {
        return INSTANCE;
    }

    /**
     * A thin WebView bridge envelope. Every parameter is filtered by AppTelemetryCore.
     */
    public void handleBridgeEnvelope(String envelope) {
        try {
            // Malformed JSON throws here and the catch below drops the whole envelope without
            // reporting anything.
            JSONObject body = new JSONObject(envelope);
            String type = body.optString("type", "");
            String name = body.optString("name", "");
            // The name is checked for every type, so a screen or error envelope with a missing or
            // invalid name is dropped even though only the event type uses it.
            if (!EVENT_NAME.matcher(name).matches()) return;
            // A missing or non-object "parameters" becomes an empty map; the callees sanitize
            // again, which keeps them safe to call directly.
            Map<String, Object> params = AppTelemetryCore.sanitizeParameters(jsonObjectToMap(body.optJSONObject("parameters")));
            if ("event".equals(type)) {
                logEvent(name, params);
            } else if ("screen".equals(type)) {
                logEvent("screen_view", params);
            } else if ("error".equals(type)) {
                // Any type other than event, screen or error falls through and is ignored.
                reportH5Error(params);
            }
        } catch (Exception ignored) {
        }
    }

    public void handleLegacyError(String json) {
        try {
            JSONObject wrapper = new JSONObject(json);
            // errorData holds JSON encoded as a string, so it is parsed a second time; a missing
            // field parses the "{}" default and every value falls back to its default.
            JSONObject error = new JSONObject(wrapper.optString("errorData", "{}"));
            Map<String, Object> params = new HashMap<>();
            params.put("error_type", error.optString("type", "javascript"));
            params.put("error_message", error.optString("message", "unknown_error"));
            params.put("component", error.optString("componentName", "unknown"));
            reportH5Error(params);
        } catch (Exception ignored) {
        }
    }

    public void logEvent(String name, Map<String, ?> rawParams) {
        Map<String, Object> safe = AppTelemetryCore.sanitizeParameters(rawParams);
        // Added after sanitizing, so platform, environment and network_type from the caller are
        // overwritten by the current values.
        safe.putAll(commonParameters());
        FirebaseAnalytics.getInstance(App.getInstance()).logEvent(name, toBundle(safe));
    }

    public void reportH5Error(Map<String, ?> rawParams) {
        Map<String, Object> safe = AppTelemetryCore.sanitizeParameters(rawParams);
        // The defaults apply when the key was absent or removed by sanitizing; error_message
        // arrives redacted and at most 100 characters long.
        String type = String.valueOf(safe.getOrDefault("error_type", "javascript"));
        String message = String.valueOf(safe.getOrDefault("error_message", "unknown_error"));
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("h5_error_type", type);
        Object component = safe.get("component");
        // The h5_component key is set only when a component is given; otherwise it is left as it
        // was.
        if (component != null) {
            crashlytics.setCustomKey("h5_component", String.valueOf(component));
        }
        crashlytics.log("H5 non-fatal: " + type);
        crashlytics.recordException(new H5TelemetryException(message));
    }

    public ProxyRequestMetric startProxyMetric(URL upstreamUrl, String method, long requestSize) {
        return new ProxyRequestMetric(upstreamUrl, method, requestSize);
    }

    private Map<String, Object> commonParameters() {
        Map<String, Object> values = new HashMap<>();
        values.put("platform", "android");
        values.put("environment", environmentName());
        values.put("network_type", networkType());
        return values;
    }

    private static String environmentName() {
        return "mainnet";
    }

    private static String networkType() {
        // Wi-Fi is tested before cellular and VPN last, so a network that carries both Wi-Fi and
        // VPN transports reports "wifi".
        ConnectivityManager manager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return "unknown";
        Network network = manager.getActiveNetwork();
        if (network == null) return "offline";
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) return "unknown";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        return "other";
    }

    private static Map<String, Object> jsonObjectToMap(JSONObject object) {
        Map<String, Object> values = new HashMap<>();
        if (object == null) return values;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values keep their JSON types; nested objects, arrays and JSONObject.NULL are later
            // dropped by sanitizeParameters.
            values.put(key, object.opt(key));
        }
        return values;
    }

    private static Bundle toBundle(Map<String, Object> values) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                // Sanitized numbers are already rounded longs; values of any other type are left
                // out of the bundle.
                bundle.putLong(entry.getKey(), ((Number) value).longValue());
            }
        }
        return bundle;
    }

    private static final class H5TelemetryException extends Exception {
        H5TelemetryException(String message) {
            super(message);
        }
    }

    /**
     * Inner (non-static) so finish can call the enclosing logEvent; startedAt is taken at
     * construction, so the measured duration includes any time before the trace starts.
     */
    public final class ProxyRequestMetric {
        private final long startedAt = System.currentTimeMillis();
        private final String endpoint;
        private final String hostCategory;
        private final HttpMetric metric;
        private boolean stopped;

        private ProxyRequestMetric(URL upstreamUrl, String method, long requestSize) {
            // Computed outside the try, so a null upstreamUrl throws to the caller, while any
            // failure in creating the Firebase trace (including a null method) only leaves metric
            // null.
            this.endpoint = AppTelemetryCore.normalizedEndpoint(upstreamUrl.getPath());
            this.hostCategory = hostCategory(upstreamUrl.getHost());
            HttpMetric created = null;
            try {
                URL normalized = AppTelemetryCore.normalizedUrl(upstreamUrl);
                created = FirebasePerformance.getInstance().newHttpMetric(
                        normalized.toString(), method.toUpperCase());
                created.setRequestPayloadSize(Math.max(0L, requestSize));
                created.putAttribute("endpoint", endpoint);
                created.putAttribute("host_category", hostCategory);
                created.putAttribute("network_type", networkType());
                created.start();
            } catch (Exception ignored) {
            }
            this.metric = created;
        }

        /**
         * Synchronized with a stopped flag so only the first call stops the trace and logs; later
         * calls return at once.
         */
        public synchronized void finish(Integer statusCode, long responseSize, String result, String errorType) {
            if (stopped) return;
            stopped = true;
            if (metric != null) {
                if (statusCode != null) metric.setHttpResponseCode(statusCode);
                metric.setResponsePayloadSize(Math.max(0L, responseSize));
                metric.putAttribute("result", result);
                metric.stop();
            }

            long duration = System.currentTimeMillis() - startedAt;
            // Fast successes are skipped: a "success" after 2500 ms logs status_group "2xx" for
            // status 200 and duration_bucket "2s_5s", while one after 1500 ms logs nothing.
            if ("success".equals(result) && duration < 2000L) return;
            Map<String, Object> params = new HashMap<>();
            params.put("endpoint", endpoint);
            params.put("host_category", hostCategory);
            params.put("result", result);
            params.put("error_type", errorType == null ? "none" : errorType);
            params.put("status_group", AppTelemetryCore.statusGroup(statusCode));
            params.put("duration_bucket", AppTelemetryCore.durationBucket(duration));
            params.put("proxy_stage", "upstream");
            logEvent("api_request_summary", params);
        }

        public synchronized void setRequestSize(long requestSize) {
            // Ignored once finish has run or if the trace could not be created.
            if (stopped || metric == null) return;
            metric.setRequestPayloadSize(Math.max(0L, requestSize));
        }

        /**
         * Matches substrings of the lowercased host, and the first match wins.
         * "api.prisaza.network" gives "prisaza_api".
         */
        private String hostCategory(String host) {
            if (host == null) return "unknown";
            String value = host.toLowerCase();
            if (value.contains("prisaza.network")) return "prisaza_api";
            if (value.contains("superdid") || value.contains("ccpic")) return "did_api";
            if (value.contains("mempool.space")) return "mempool_api";
            return "external_api";
        }
    }
}
