package com.prisaza.bitpocket.telemetry;

import static com.prisaza.bitpocket.telemetry.AppTelemetryCore.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Job 13's rules: allow-list, redaction, endpoint, status and duration. */
public class AppTelemetryCoreTest {
    private static final String BECH32 = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq";
    private static final String HEX64 = "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90";

    @Test
    public void sanitizeKeepsOnlyAllowedKeysAndPlainValues() {
        Map<String, Object> raw = new HashMap<>();
        raw.put("action", "open " + BECH32);
        raw.put("address", "x");
        raw.put("wallet_id", "x");
        raw.put("duration_ms", 2.5);
        raw.put("element_top", 1.4);
        raw.put("inside_viewport", true);
        raw.put("flow", Arrays.asList("a"));
        raw.put("stage", null);
        assertEquals("{action=open [redacted], duration_ms=3, element_top=1, inside_viewport=true}",
                new java.util.TreeMap<>(sanitizeParameters(raw)).toString());
        assertEquals(0, sanitizeParameters(null).size());
    }

    @Test
    public void redactHidesUrlsAddressesInvoicesHexAndPhrases() {
        assertEquals("at [redacted-url] to [redacted] or [redacted]",
                redact("at https://x.example/a?b=1 to " + BECH32 + " or 1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa"));
        assertEquals("pay [redacted] tx [redacted]",
                redact("pay lnbc2500u1pvjluezpp5qqqsyqcyq5rqwzqf tx " + HEX64));
        assertEquals("[redacted]", redact("abandon ability able about above absent absorb abstract absurd abuse access accident"));
        assertEquals("plain short message", redact("plain short message"));
        assertEquals(100, redact(new String(new char[300]).replace('\0', 'x')).length());
    }

    @Test
    public void endpointRedactsIdsAndDropsEmptySegmentsAndQuery() {
        assertEquals("/api/tx/redacted", normalizedEndpoint("/api/tx/" + HEX64));
        assertEquals("/blocks/redacted/v2/12345", normalizedEndpoint("//blocks/123456//v2/12345/"));
        assertEquals("/address/redacted/utxo", normalizedEndpoint("/address/" + BECH32 + "/utxo?x=1#f"));
        assertEquals("/", normalizedEndpoint(""));
        assertEquals("/", normalizedEndpoint("/?a=1"));
    }

    @Test
    public void statusGroupAndDurationBucketBounds() {
        assertEquals("none", statusGroup(null));
        assertEquals("4xx", statusGroup(404));
        assertEquals("lt_300ms", durationBucket(299));
        assertEquals("300_500ms", durationBucket(300));
        assertEquals("1s_2s", durationBucket(1999));
        assertEquals("2s_5s", durationBucket(2000));
        assertEquals("2s_5s", durationBucket(4999));
        assertEquals("gte_5s", durationBucket(5000));
    }
}
