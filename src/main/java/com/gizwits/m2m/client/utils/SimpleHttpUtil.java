/*
 * Sends GET or form-encoded POST requests with HttpURLConnection and returns status code and body
 * together. Both public methods go through doRetry, which retries only on IOException. An HTTP
 * error status is returned as a Response and is not retried.
 */
package com.gizwits.m2m.client.utils;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 基于 {@link HttpURLConnection} 的简单 http 请求, I/O 失败时重试
 */
public final class SimpleHttpUtil {

    private static final int MAX_ATTEMPTS = 3;

    /**
     * Applied to connect and read separately, so one attempt can wait about 10 s before failing.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private SimpleHttpUtil() {
    }

    public static Response doRetryGet(String url) throws IOException {
        return doRetry(url, "GET", null);
    }

    /**
     * @param formBody application/x-www-form-urlencoded 请求体
     */
    public static Response doRetryPost(String url, String formBody) throws IOException {
        return doRetry(url, "POST", formBody);
    }

    private static Response doRetry(String url, String method, String formBody) throws IOException {
        IOException last = null;
        // Three attempts back to back with no delay; last is set on every failure, so it is
        // non-null whenever the loop finishes.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                return doRequest(url, method, formBody);
            } catch (IOException e) {
                GLog.w(String.format("%s %s failure, attempt %d: %s", method, url, attempt, e));
                last = e;
            }
        }
        throw last;
    }

    private static Response doRequest(String url, String method, String formBody) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            // A null body means no output stream is opened, so GET sends no body.
            if (formBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // 错误应答的响应体同样读取, 调用方可能需要解析
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Response(code, read(in));
        } finally {
            // disconnect runs after the body has been read, and also when reading fails.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when the error response has no body; that case yields an
        // empty string.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return new String(ByteStreams.toByteArray(input), StandardCharsets.UTF_8);
        }
    }

    /**
     * http 应答
     */
    @Getter
    @AllArgsConstructor
    public static class Response {
        private final int code;

        private final String body;

        public boolean httpSuccess() {
            // Only 2xx counts as success: 204 passes, while 304 or 404 is a failure.
            return code >= 200 && code < 300;
        }

        public boolean httpFailure() {
            return !httpSuccess();
        }
    }
}
