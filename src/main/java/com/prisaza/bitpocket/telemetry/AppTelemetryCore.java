/*
 * Holds the pure rules the Firebase adapter relies on to strip user data: URL and path
 * normalization, status and duration bucketing, and parameter and string sanitizing. Parameters
 * survive only if their key is on the allowlist and contains no sensitive word, and strings are
 * then redacted and capped. Path segments are tested whole against identifier patterns, while free
 * text is scanned for embedded matches.
 */
package com.prisaza.bitpocket.telemetry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Small framework-free rules for keeping telemetry useful without sending user data.
 */
public final class AppTelemetryCore {
    private static final Set<String> ALLOWED_PARAMETERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "action", "asset_type", "backup_type", "component", "covered_by_element",
                    "direction", "display_state", "duration_bucket", "duration_ms",
                    "element_bottom", "element_height", "element_top", "element_width",
                    "endpoint", "environment", "error_message", "error_type", "flow",
                    "font_scale", "h5_version", "host_category", "inside_viewport",
                    "language", "method", "network_type", "os_version", "platform",
                    "proxy_stage", "response_size_bucket", "result", "screen_height",
                    "screen_name", "screen_width", "source", "stage", "status_group",
                    "target", "viewport_height", "wallet_type", "webview_version")));

    /**
     * Applied with find, so a word anywhere in the key counts; the dot in "api.?key" also matches
     * "api_key" and "api-key".
     */
    private static final Pattern SENSITIVE_KEY = Pattern.compile(
            "address|amount|api.?key|authorization|balance|body|device.?id|invoice|" +
            "mnemonic|password|private.?key|psbt|preimage|response(?!_size_bucket)|signature|token|txid|" +
            "udid|wallet.?id|xpub", Pattern.CASE_INSENSITIVE);
    /**
     * These anchored patterns judge one whole path segment; redact uses separate unanchored forms
     * to find the same shapes inside text.
     */
    private static final Pattern BECH32_OR_INVOICE = Pattern.compile(
            "^(?:bc1|tb1|bcrt1|lnbc)[a-z0-9]{16,}$", Pattern.CASE_INSENSITIVE);
    private static final Pattern LEGACY_BTC_ADDRESS = Pattern.compile(
            "^[13][a-km-zA-HJ-NP-Z1-9]{25,34}$");
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG_HEX = Pattern.compile("^[a-f0-9]{32,}$", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG_NUMBER = Pattern.compile("^[0-9]{6,}$");
    private static final Pattern LONG_OPAQUE_ID = Pattern.compile("^[A-Za-z0-9_-]{32,}$");
    private static final int MAX_STRING_LENGTH = 100;

    private AppTelemetryCore() {
    }
    public static URL normalizedUrl(URL source) throws MalformedURLException {
        int port = source.getPort();
        // Built from path only, so query, fragment and user info are dropped; a port of -1 keeps
        // the protocol default.
        return new URL(source.getProtocol(), source.getHost(), port, normalizedEndpoint(source.getPath()));
    }

    public static String normalizedEndpoint(String rawPath) {
        if (rawPath == null || rawPath.isEmpty()) return "/";
        // Raw strings may carry a query or fragment, so everything from the first ? or # is cut
        // off before splitting.
        String path = rawPath.split("[?#]", 2)[0];
        String[] segments = path.split("/", -1);
        StringBuilder out = new StringBuilder();
        for (String segment : segments) {
            // Empty segments from leading, trailing or doubled slashes are skipped: "//a//" gives
            // "/a".
            if (segment.isEmpty()) continue;
            // For example "/api/tx/" followed by 64 hex digits and "/status" becomes
            // "/api/tx/redacted/status"; other segments keep at most 80 characters.
            out.append('/').append(isSensitivePathSegment(segment) ? "redacted" : limit(segment, 80));
        }
        return out.length() == 0 ? "/" : limit(out.toString(), MAX_STRING_LENGTH);
    }

    private static boolean isSensitivePathSegment(String segment) {
        return BECH32_OR_INVOICE.matcher(segment).matches()
                || LEGACY_BTC_ADDRESS.matcher(segment).matches()
                || UUID.matcher(segment).matches()
                || LONG_HEX.matcher(segment).matches()
                || LONG_NUMBER.matcher(segment).matches()
                || LONG_OPAQUE_ID.matcher(segment).matches();
    }

    public static String statusGroup(Integer statusCode) {
        if (statusCode == null) return "none";
        // Integer division keeps the hundreds digit: 503 gives "5xx".
        return (statusCode / 100) + "xx";
    }

    public static String durationBucket(long durationMs) {
        // Each lower bound is inclusive, so 300 gives "300_500ms" and 2000 gives "2s_5s"; negative
        // durations fall into "lt_300ms".
        if (durationMs < 300) return "lt_300ms";
        if (durationMs < 500) return "300_500ms";
        if (durationMs < 1000) return "500ms_1s";
        if (durationMs < 2000) return "1s_2s";
        if (durationMs < 5000) return "2s_5s";
        return "gte_5s";
    }

    public static Map<String, Object> sanitizeParameters(Map<String, ?> raw) {
        Map<String, Object> safe = new HashMap<>();
        if (raw == null) return safe;
        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A key must be on the allowlist and must also contain no sensitive word anywhere in
            // it ("response" in response_size_bucket is not one). The check uses find and ignores
            // case. A null key is skipped.
            if (!ALLOWED_PARAMETERS.contains(key) || SENSITIVE_KEY.matcher(key).find()) continue;
            if (value instanceof String) {
                safe.put(key, redact((String) value));
            } else if (value instanceof Boolean) {
                safe.put(key, value);
            } else if (value instanceof Number) {
                // Math.round(double) yields a long, so 2.5 becomes 3 and the value reaches the
                // Bundle as a long.
                safe.put(key, Math.round(((Number) value).doubleValue()));
            }
        }
        return safe;
    }

    public static String redact(String raw) {
        if (raw == null) return "";
        // Truncating to 500 first bounds the cost of the regex passes below.
        String value = limit(raw, 500);
        // URLs go first, so an address or hex inside a URL is replaced together with the URL.
        value = value.replaceAll("(?i)https?://\\S+", "[redacted-url]");
        value = value.replaceAll("(?i)\\b(?:bc1|tb1|bcrt1)[a-z0-9]{20,90}\\b", "[redacted]");
        value = value.replaceAll("\\b[13][a-km-zA-HJ-NP-Z1-9]{25,34}\\b", "[redacted]");
        value = value.replaceAll("(?i)\\blnbc[a-z0-9]{20,}\\b", "[redacted]");
        value = value.replaceAll("(?i)\\b[a-f0-9]{48,}\\b", "[redacted]");
        // Matches runs of 12 to 24 words of three or more letters separated by spaces or commas,
        // case-insensitively, so ordinary prose of that length is replaced too.
        value = value.replaceAll("(?i)(?:\\b[a-z]{3,}\\b[\\s,]+){11,23}\\b[a-z]{3,}\\b", "[redacted]");
        // The final 100-character cap is applied after replacement, so markers count toward it
        // rather than the original long values.
        return limit(value, MAX_STRING_LENGTH);
    }

    private static String limit(String value, int maxLength) {
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
