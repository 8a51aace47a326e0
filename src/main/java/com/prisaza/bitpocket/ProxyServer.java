/*
 * A local HTTP server that serves a bundled web app from the app's assets and forwards the app's
 * backend calls to two remote hosts. createServer binds a port counting up from 18080 and starts
 * listening. serve then routes each request by path: /wallet-api/ goes to one backend, /api/,
 * /stat/ and /h5/ go to the other, and anything else is read from the assets under dist.
 * forwardRequest replays the method, headers, query and body over HttpURLConnection and buffers
 * the whole reply. It then copies the reply's headers, adds CORS headers only for the server's own
 * origin, and records the call in an AppTelemetry proxy metric.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.res.AssetManager;

import com.prisaza.bitpocket.telemetry.AppTelemetry;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyServer extends NanoHTTPD {

    /**
     * This is the first port tried; createServer steps up by one after each failure, so ports
     * 18080 through 18089 are tried.
     */
    private static final int PORT = 18080;
    private static final String WALLET_API_TARGET = "https://wallet-api.example";
    private static final String BITBOOM_TARGET = "https://app-backend.example";
    /**
     * The port actually bound, which can be above PORT; isLocalOrigin builds the allowed origins
     * from it.
     */
    private Context context;
    private int port;

    private ProxyServer(Context context, int port) throws IOException {
        super(port);
        this.context = context;
        this.port = port;
    }

    /**
     * Each attempt builds a server and calls start, which throws IOException when the port is
     * taken, and the loop then moves to the next port. For example, if 18080 and 18081 are busy,
     * the server ends up on 18082. After ten failures the method gives up and throws.
     */
    public static ProxyServer createServer(Context context) throws IOException {
        int port = PORT;
        int maxRetries = 10;

        for (int i = 0; i < maxRetries; i++) {
            try {
                ProxyServer server = new ProxyServer(context, port);
                // The first argument is the socket read timeout in milliseconds (two minutes);
                // false starts a non-daemon server thread.
                server.start(120000, false);
                System.out.println("服务器已启动，监听端口：" + port);
                return server;
            } catch (IOException e) {
                port++;
                System.out.println("端口 " + (port - 1) + " 被占用，尝试端口：" + port);
            }
        }

        throw new IOException("尝试了" + maxRetries + "个端口后，仍无法启动服务器");
    }

    public int getPort() {
        return port;
    }

    /**
     * The order of checks matters: the root is mapped to index.html first, and the proxy prefixes
     * are tested before assets. Because of that, no asset whose path starts with one of those
     * prefixes can be served.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();

        // 处理根路径请求
        if ("/".equals(uri)) {
            uri = "/index.html";
        }

        // 转发 /wallet-api 请求到钱包后端
        if (uri.startsWith("/wallet-api/")) {
            return forwardRequest(session, WALLET_API_TARGET);
        }

        // 转发 /api、/stat、/h5 请求到后端
        if (uri.startsWith("/api/") || uri.startsWith("/stat/") || uri.startsWith("/h5/")) {
            return forwardRequest(session, BITBOOM_TARGET);
        }

        // 从 assets 目录提供静态文件
        try {
            AssetManager assetManager = context.getAssets();
            // The asset path is dist followed by the raw URI, so /js/app.js opens dist/js/app.js.
            // A missing file throws IOException and yields the 404 below.
            String assetPath = "dist" + uri;

            InputStream inputStream = assetManager.open(assetPath);
            String mimeType = getMimeTypeForFile(uri);

            // A chunked response is used because the length of an asset stream is not known up
            // front.
            return newChunkedResponse(Response.Status.OK, mimeType, inputStream);

        } catch (IOException e) {
            e.printStackTrace();
            return newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    "text/plain",
                    "文件未找到"
            );
        }
    }

    /**
     * 转发HTTP请求到目标服务器
     */
    private Response forwardRequest(IHTTPSession session, String targetBaseUrl) {
        // metric stays null until the target URL parses, so the catch block only finishes a metric
        // that was started.
        HttpURLConnection connection = null;
        AppTelemetry.ProxyRequestMetric metric = null;

        try {
            // 构建目标URL
            String targetUrl = targetBaseUrl + session.getUri();
            // NanoHTTPD keeps the last query string on a kept-alive connection: only this request's
            // own parameters mean a query.
            if (!session.getParameters().isEmpty() && session.getQueryParameterString() != null
                    && !session.getQueryParameterString().isBlank()) {
                // For example, /api/list?page=2 becomes the target base followed by
                // /api/list?page=2, and a request with no parameters gets no question mark.
                targetUrl += "?" + session.getQueryParameterString();
            }

            URL url = new URL(targetUrl);
            // The request size starts at zero and is updated below only when a body is actually
            // written.
            metric = AppTelemetry.getInstance().startProxyMetric(url, session.getMethod().name(), 0);
            connection = (HttpURLConnection) url.openConnection();

            // 设置请求方法
            connection.setRequestMethod(session.getMethod().name());
            // Redirects are returned to the caller rather than followed, so the browser sees the
            // 3xx status and its Location header.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            // 转发请求头
            Map<String, String> headers = session.getHeaders();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // The key is lower-cased only for the filter, and the original key is forwarded.
                // Host, Connection, Content-Length and Expect are left to HttpURLConnection or set
                // by this method. Copying the browser's values would name the local server or no
                // longer match the rebuilt body.
                String key = header.getKey().toLowerCase();

                // 过滤可能引起问题的头部
                if (key.equals("host") ||
                        key.equals("connection") ||
                        key.equals("content-length") ||
                        key.equals("expect")) {
                    continue;
                }

                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // 设置连接头
            connection.setRequestProperty("Connection", "close");

            // 覆盖 User-Agent
            connection.setRequestProperty("User-Agent", "Android/AssetsServer");

            // 请求不压缩的响应
            connection.setRequestProperty("Accept-Encoding", "identity");

            // 转发 Origin 头
            String origin = headers.get("origin");
            // The lookup uses the lower-case key, the form in which NanoHTTPD stores request
            // headers.
            if (origin != null) {
                connection.setRequestProperty("Origin", origin);
            }

            // 处理 OPTIONS 预检请求
            if (session.getMethod() == Method.OPTIONS) {
                // The browser's preflight headers are re-sent, with empty strings when it omitted
                // them.
                connection.setRequestProperty("Access-Control-Request-Method",
                        headers.getOrDefault("access-control-request-method", ""));
                connection.setRequestProperty("Access-Control-Request-Headers",
                        headers.getOrDefault("access-control-request-headers", ""));
            }

            // 处理请求体
            if (session.getMethod() == Method.POST ||
                    session.getMethod() == Method.PUT ||
                    session.getMethod() == Method.PATCH) {

                // This must come before getOutputStream, which the branches below call to send the
                // body.
                connection.setDoOutput(true);

                // parseBody fills files: a non-form POST body is placed as text under postData,
                // and a PUT body is saved to a temporary file whose path goes under content.
                Map<String, String> files = new HashMap<>();
                Map<String, String> bodyParams = new HashMap<>();

                // If parseBody throws, both maps stay empty, so the request goes out with no body.
                try {
                    // 解析请求体
                    session.parseBody(files);
                    bodyParams = session.getParms();
                    // getParms 也含查询参数，它们已随 URL 转发，不再写入请求体
                    if (url.getQuery() != null) {
                        // For example, with a query of page=2 and a form field name=x, getParms
                        // holds both page and name; removing the query keys leaves only name for
                        // the body.
                        bodyParams.keySet().removeAll(decodeParameters(url.getQuery()).keySet());
                    }
                } catch (Exception e) {
                    // 解析失败时仅记录错误
                    System.err.println("解析请求体时出错: " + e.getMessage());
                }

                // 处理POST数据
                if (files.containsKey("postData")) {
                    String postData = files.get("postData");
                    // The body is re-encoded as UTF-8 and written in one piece; no Content-Length
                    // is set on this path.
                    byte[] postDataBytes = postData.getBytes("UTF-8");
                    connection.getOutputStream().write(postDataBytes);
                    metric.setRequestSize(postDataBytes.length);
                } else if (files.containsKey("content")) {
                    // parseBody keeps a PUT body in a temporary file
                    byte[] content = java.nio.file.Files.readAllBytes(new java.io.File(files.get("content")).toPath());
                    connection.getOutputStream().write(content);
                    metric.setRequestSize(content.length);
                } else if (!bodyParams.isEmpty()) {
                    // 处理表单参数
                    StringBuilder postData = new StringBuilder();
                    boolean first = true;
                    for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                        if (!first) {
                            postData.append("&");
                        }
                        first = false;
                        postData.append(java.net.URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append("=")
                                .append(java.net.URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }

                    byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                    connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                    connection.getOutputStream().write(postDataBytes);
                    metric.setRequestSize(postDataBytes.length);
                }
            }

            // 获取响应
            int responseCode = connection.getResponseCode();

            // 获取响应头
            Map<String, List<String>> responseHeaders = connection.getHeaderFields();

            // 获取内容类型
            String contentType = connection.getContentType();
            // When upstream sends no Content-Type, the reply is labelled as UTF-8 JSON.
            if (contentType == null) {
                contentType = "application/json; charset=UTF-8";
            }

            // 根据响应码确定状态
            Response.Status status = Response.Status.lookup(responseCode);
            // A code with no matching NanoHTTPD Status is sent to the browser as 200 OK, while the
            // metric still records the real code.
            if (status == null) {
                status = Response.Status.OK;
            }

            // 读取响应内容
            InputStream inputStream;
            // HttpURLConnection throws from getInputStream for 4xx and 5xx codes, so the error
            // stream is read for those. The error stream can be null when the reply has no body.
            if (responseCode >= 400) {
                inputStream = connection.getErrorStream();
            } else {
                inputStream = connection.getInputStream();
            }

            String result = responseCode < 400 ? "success" : "http_error";
            String errorType = responseCode < 400 ? null : "http_" + responseCode;
            // With no body stream, the browser gets an empty body with the upstream status and
            // content type.
            if (inputStream == null) {
                metric.finish(responseCode, 0, result, errorType);
                return newFixedLengthResponse(status, contentType, "");
            }

            // 将响应体完整读入字节数组
            java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
            // The body is buffered whole so that its exact length is known, both for the
            // fixed-length response and for the metric. This means the entire reply is held in
            // memory.
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            inputStream.close();
            byte[] responseBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            metric.finish(responseCode, responseBytes.length, result, errorType);

            // 使用读取到的数据创建新的输入流
            java.io.ByteArrayInputStream byteArrayInputStream = new java.io.ByteArrayInputStream(responseBytes);

            // 创建响应并使用固定长度
            Response nanoResponse = newFixedLengthResponse(
                    status,
                    contentType,
                    byteArrayInputStream,
                    responseBytes.length
            );

            // 设置响应头
            for (Map.Entry<String, List<String>> headerEntry : responseHeaders.entrySet()) {
                // Upstream Content-Length, Connection and Transfer-Encoding headers are dropped
                // because NanoHTTPD writes its own for the buffered body. Upstream
                // Access-Control-Allow-* headers are dropped so that only the CORS headers added
                // below apply.
                String headerName = headerEntry.getKey();
                if (headerName == null) continue; // 跳过状态行

                // 过滤可能冲突的头部
                if (headerName.equalsIgnoreCase("content-length") ||
                        headerName.equalsIgnoreCase("connection") ||
                        headerName.equalsIgnoreCase("transfer-encoding") ||
                        headerName.toLowerCase().startsWith("access-control-allow-")) {
                    continue;
                }

                List<String> headerValues = headerEntry.getValue();
                for (String headerValue : headerValues) {
                    nanoResponse.addHeader(headerName, headerValue);
                }
            }

            // 添加 CORS 头，仅允许本地服务器自身的来源跨域访问
            if (origin == null || isLocalOrigin(origin)) {
                nanoResponse.addHeader("Access-Control-Allow-Origin", origin != null ? origin : "*");
                nanoResponse.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, PATCH");
                nanoResponse.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization, X-Requested-With, Accept, Origin, Referer, User-Agent");
                nanoResponse.addHeader("Access-Control-Allow-Credentials", "true");
                nanoResponse.addHeader("Access-Control-Max-Age", "3600");
            }

            return nanoResponse;

        } catch (Exception e) {
            e.printStackTrace();
            if (metric != null) {
                // The status code is null because no reply was obtained, and the exception's class
                // name serves as the error type.
                metric.finish(null, 0, "failure", e.getClass().getSimpleName());
            }
            return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    "text/plain; charset=UTF-8",
                    "转发请求时发生错误: " + e.getMessage()
            );
        } finally {
            if (connection != null) {
                // Runs on every exit path; together with Connection: close, it releases the
                // upstream connection after each forwarded request.
                connection.disconnect();
            }
        }
    }

    private boolean isLocalOrigin(String origin) {
        return origin.equalsIgnoreCase("http://localhost:" + port)
                || origin.equalsIgnoreCase("http://127.0.0.1:" + port);
    }

    /**
     * The type comes from the text after the last dot, lower-cased, so /logo.PNG gives image/png.
     * No dot or an unknown extension gives application/octet-stream. A dot in a directory name, as
     * in /a.b/file, yields the extension .b/file and therefore the default. The map is rebuilt on
     * every call.
     */
    public static String getMimeTypeForFile(String uri) {
        Map<String, String> MIME_TYPES = new HashMap<>();

        MIME_TYPES.put(".html", "text/html");
        MIME_TYPES.put(".htm", "text/html");
        MIME_TYPES.put(".css", "text/css");
        MIME_TYPES.put(".js", "application/javascript");
        MIME_TYPES.put(".json", "application/json");
        MIME_TYPES.put(".png", "image/png");
        MIME_TYPES.put(".jpg", "image/jpeg");
        MIME_TYPES.put(".jpeg", "image/jpeg");
        MIME_TYPES.put(".gif", "image/gif");
        MIME_TYPES.put(".svg", "image/svg+xml");
        MIME_TYPES.put(".ico", "image/x-icon");

        int lastDot = uri.lastIndexOf('.');
        String extension = "";
        if (lastDot >= 0) {
            extension = uri.substring(lastDot);
        }
        return MIME_TYPES.getOrDefault(
                extension.toLowerCase(),
                "application/octet-stream"
        );
    }
}
