/*
 * Robolectric tests that call the local server on App.port over real HTTP. Static files are
 * compared with the assets on disk. API paths are checked against a MockWebServer upstream that
 * records what was forwarded, including the method, path, body, Host header and CORS handling. An
 * unreachable upstream and a taken port cover the failure paths.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Jobs 5-6: the local server the app starts serves the wallet files and proxies its API calls. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private String base;

    @BeforeClass
    public static void hosts() throws Exception {
        TestHosts.install();
    }

    @Before
    public void app() {
        // Fetching the application makes Robolectric create it first, so App.port is read only
        // after the application exists.
        RuntimeEnvironment.getApplication();
        base = "http://127.0.0.1:" + App.port;
    }

    private Response call(Request.Builder request) throws Exception {
        return CLIENT.newCall(request.build()).execute();
    }

    private Response get(String path) throws Exception {
        return call(new Request.Builder().url(base + path));
    }

    private static String dist(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // folder that holds src.
        return new String(Files.readAllBytes(Paths.get("src/main/assets/dist", name)), StandardCharsets.UTF_8);
    }

    @Test
    public void servesWalletFilesAndMissingAs404() throws Exception {
        // The root path is served as index.html with a bare text/html type that carries no
        // charset.
        try (Response r = get("/")) {
            assertEquals("text/html", r.header("Content-Type"));
            assertEquals(dist("index.html"), r.body().string());
        }
        try (Response r = get("/app.css")) {
            assertEquals("text/css", r.header("Content-Type"));
            assertEquals(dist("app.css"), r.body().string());
        }
        // A missing asset is a 404 with the server's fixed plain-text body, not index.html.
        try (Response r = get("/missing.js")) {
            assertEquals(404, r.code());
            assertEquals("文件未找到", r.body().string());
        }
    }

    @Test
    public void proxiesBothTargetsWithCorsOnlyForLocalOrigin() throws Exception {
        MockWebServer upstream = TestHosts.startHttps();
        try {
            // MockWebServer hands out responses in the order they were enqueued: the first answers
            // the /api call and the second the /wallet-api call.
            upstream.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Upstream", "w").setBody("{\"id\":7}"));
            upstream.enqueue(new MockResponse().setResponseCode(404).setBody("none"));
            String origin = "http://localhost:" + App.port;
            try (Response r = call(new Request.Builder().url(base + "/api/user?x=1").header("Origin", origin)
                    .post(RequestBody.create("a=1&b=2%2B", MediaType.get("application/x-www-form-urlencoded"))))) {
                assertEquals(201, r.code());
                assertEquals("w", r.header("X-Upstream"));
                assertEquals("{\"id\":7}", r.body().string());
                // A request whose Origin is the local server gets that same origin echoed back in
                // Access-Control-Allow-Origin.
                assertEquals(origin, r.header("Access-Control-Allow-Origin"));
            }
            RecordedRequest form = upstream.takeRequest();
            // The Host header shows that /api went to the app backend host, with the method, path
            // and query kept.
            assertEquals("app-backend.example", form.getHeader("Host"));
            assertEquals("POST /api/user?x=1", form.getMethod() + " " + form.getPath());
            // x=1 goes in the query only.
            assertEquals("a=1&b=2%2B", form.getBody().readUtf8());

            // Same kept-alive connection, no query this time.
            try (Response r = call(new Request.Builder().url(base + "/wallet-api/v1/tx").header("Origin", "https://evil.example")
                    .put(RequestBody.create("{\"to\":\"bc1q\"}", MediaType.get("application/json"))))) {
                assertEquals(404, r.code());
                assertEquals("none", r.body().string());
                // A foreign Origin gets no CORS header, yet the upstream 404 and its body still
                // come through unchanged.
                assertNull(r.header("Access-Control-Allow-Origin"));
            }
            RecordedRequest json = upstream.takeRequest();
            assertEquals("wallet-api.example", json.getHeader("Host"));
            assertEquals("PUT /wallet-api/v1/tx", json.getMethod() + " " + json.getPath());
            assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
            assertEquals("{\"to\":\"bc1q\"}", json.getBody().readUtf8());
        } finally {
            upstream.shutdown();
        }
    }

    @Test
    public void unreachableUpstreamGives500AndFailureMetric() throws Exception {
        // Starting the upstream and shutting it down at once leaves nothing listening, which the
        // event below records as ConnectException.
        TestHosts.startHttps().shutdown();
        try (Response r = get("/api/rates")) {
            assertEquals(500, r.code());
            assertTrue(r.body().string().startsWith("转发请求时发生错误: "));
        }
        // The failure is also logged under the FirebaseAnalytics tag as an api_request_summary
        // event that names the exception type, the upstream stage and a failure result.
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(event, event.startsWith("logEvent api_request_summary {"));
        assertTrue(event, event.contains("error_type=ConnectException,"));
        assertTrue(event, event.contains("proxy_stage=upstream, result=failure,"));
    }

    @Test
    public void createServerSkipsTakenPorts() throws Exception {
        // Holding App.port + 1 open means a new server has to land above it, and stopping it right
        // away frees its port again.
        try (ServerSocket taken = new ServerSocket(App.port + 1)) {
            ProxyServer next = ProxyServer.createServer(RuntimeEnvironment.getApplication());
            next.stop();
            assertTrue(next.getPort() > App.port + 1);
        }
    }
}
