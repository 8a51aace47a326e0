/*
 * Turns an OkHttpManager GET into a typed result. The body is parsed with JsonUtil into the
 * requested type, and transport, HTTP and parse failures all reach onError as a single message
 * string.
 */
package com.prisaza.bitpocket.utils;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.function.Consumer;

public final class NetworkTools {

    private NetworkTools() {
    }

    public static <T> void get(String url, Consumer<String> onError, Consumer<T> onSuccess, TypeReference<T> type) {
        OkHttpManager.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                T value;
                try {
                    value = JsonUtil.deserialize(body, type);
                } catch (Exception e) {
                    onError.accept(e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                onSuccess.accept(value);
            }

            @Override
            public void onError(int code, String message) {
                // Code -1 marks a failure with no HTTP status, so only the message is passed on; a
                // 404 with body none becomes "404: none".
                onError.accept(code == -1 ? message : code + ": " + message);
            }
        });
    }
}
