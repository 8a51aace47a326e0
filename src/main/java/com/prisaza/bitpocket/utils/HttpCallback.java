/*
 * Receives OkHttpManager outcomes on the main thread: a body, or a code with a message.
 */
package com.prisaza.bitpocket.utils;

public interface HttpCallback {
    void onSuccess(String body);

    void onError(int code, String message);
}
