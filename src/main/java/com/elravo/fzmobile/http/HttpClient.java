/*
 * One shared client: execute queues tasks on a single background thread, where they run one after
 * another in order. send makes a blocking request and is meant to be called from such a task.
 * Every request gets 15-second connect and read timeouts, a non-2xx status becomes an
 * HttpStatusException, and the connection is closed in every case.
 */
package com.elravo.fzmobile.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP calls; they run one at a time on the client's own thread (execute). Cookies go
 * through the process's CookieHandler (FzView sets it).
 */
public final class HttpClient {
    private static final int TIMEOUT_MS = 15000;
    private static final HttpClient INSTANCE = new HttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * GET when body is null, else a form POST.
     *
     * @throws HttpStatusException when the answer is not 2xx
     */
    public Response send(String url, String body, HttpHeaders headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The caller's headers are set first, so for a POST the form Content-Type set below
            // replaces any Content-Type given here.
            if (headers != null) {
                for (HttpHeader header : headers) {
                    connection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // The status is checked before the body is read; for example, 404 throws with the
            // message "HTTP 404: " followed by the server's reason.
            if (status < 200 || status > 299) {
                throw new HttpStatusException(status, connection.getResponseMessage());
            }
            return new Response(status, read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096 bytes at a time until the stream ends with -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Bytes are decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    public static final class Response {
        public final int statusCode;
        public final String body;

        Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }
}
