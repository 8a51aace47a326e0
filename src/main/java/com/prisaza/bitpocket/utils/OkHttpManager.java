/*
 * Process-wide holder of one HTTP client. Requests are built on the caller's thread, OkHttp runs
 * them asynchronously, and every outcome is posted back to the main looper through HttpCallback.
 * Failures without an HTTP status, such as a bad URL or a network error, are reported with code -1
 * and the exception message. Non-2xx responses report their status and the body text.
 */
package com.prisaza.bitpocket.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpManager {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static OkHttpManager instance;

    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpManager() {
        // The 15-second connect, read and write limits bound how long a call can hang before
        // onFailure fires.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized OkHttpManager getInstance() {
        if (instance == null) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    public void get(String url, Map<String, String> params, HttpCallback callback) {
        // A null or unparsable URL is reported through the callback, still on the main thread,
        // instead of being thrown.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            postError(callback, -1, "Invalid URL: " + url);
            return;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter encodes each key and value, so a value such as a&b stays one
                // parameter.
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        enqueue(request, callback);
    }

    public void postJson(String url, String jsonBody, HttpCallback callback) {
        Request request;
        try {
            // A null body is sent as an empty JSON body. Request.Builder.url throws on a malformed
            // or null URL, and that is caught and reported as code -1.
            RequestBody body = RequestBody.create(jsonBody == null ? "" : jsonBody, JSON);
            request = new Request.Builder().url(url).post(body).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            postError(callback, -1, messageOf(e));
            return;
        }
        enqueue(request, callback);
    }

    private void enqueue(Request request, HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callback, -1, messageOf(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String body;
                // The body is read in full here, off the main thread, and closed by the try block;
                // only the resulting string crosses over to the main handler.
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    postError(callback, -1, messageOf(e));
                    return;
                }
                if (response.isSuccessful()) {
                    mainHandler.post(() -> callback.onSuccess(body));
                } else {
                    postError(callback, code, body);
                }
            }
        });
    }

    private void postError(HttpCallback callback, int code, String message) {
        mainHandler.post(() -> callback.onError(code, message));
    }

    private static String messageOf(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
