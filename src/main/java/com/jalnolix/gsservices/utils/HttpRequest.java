/*
 * The setters store data and contentType, and run reads them later on the background thread, so
 * call setters before send. Both setters write the same two fields, so the last one called wins.
 * run writes a body only when data is set, then checks the status. Any non-2xx status or any
 * exception ends the request through onError, so onSuccess is reached only after the whole body
 * has been read.
 */
package com.jalnolix.gsservices.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request on a background thread: GET, or POST of form data (setData) or a JSON body
 * (setBody). The answer reaches the callback on that thread, decoded with Hasher when asked.
 */
public class HttpRequest {
    public final String url;
    /**
     * Null means no body: run then skips setDoOutput and the request stays a GET.
     */
    public String data = null;
    public String contentType = null;

    public HttpRequest(String url) {
        this.url = url;
    }

    public HttpRequest setData(String formData) {
        data = formData;
        contentType = "application/x-www-form-urlencoded";
        return this;
    }

    public HttpRequest setBody(String json) {
        data = json;
        contentType = "application/json";
        return this;
    }

    public void execute(boolean decode, HttpCallback callback) {
        send(decode, callback);
    }

    public void send(boolean decode, HttpCallback callback) {
        new BackgroundTask(() -> run(decode, callback));
    }

    private void run(boolean decode, HttpCallback callback) {
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class. For example, 200 and 204 give 2 and
            // pass, while 304 gives 3 and 404 gives 4. Both of those fail as "HTTP 304" or "HTTP
            // 404" without the body being read.
            if (code / 100 != 2) {
                connection.disconnect();
                callback.onError("HTTP " + code);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                body = bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            Logger2.warn("HttpRequest: " + url + " failed: " + e);
            // String.valueOf makes a null exception message the text "null", so onError still gets
            // a string.
            callback.onError(String.valueOf(e.getMessage()));
            return;
        }
        // Decoding runs outside the try, so a Hasher failure reaches onSuccess as "" rather than
        // onError.
        callback.onSuccess(decode ? Hasher.decode(body) : body);
    }
}
