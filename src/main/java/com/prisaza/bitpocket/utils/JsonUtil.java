/*
 * Wraps one shared Jackson mapper that ignores unknown JSON properties. Serializing logs any
 * failure and returns null, while deserializing lets the exception reach the caller.
 */
package com.prisaza.bitpocket.utils;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtil {
    private static final String TAG = "JsonUtil";

    /**
     * With FAIL_ON_UNKNOWN_PROPERTIES off, fields the target type lacks are skipped instead of
     * failing the whole parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtil() {
    }

    public static String serialize(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "serialize failed", e);
            return null;
        }
    }

    public static <T> T deserialize(String json, TypeReference<T> type) throws JsonProcessingException {
        return MAPPER.readValue(json, type);
    }
}
